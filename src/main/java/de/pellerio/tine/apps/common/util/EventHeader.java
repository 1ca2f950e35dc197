package de.pellerio.tine.apps.common.util;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.eventArchive.DHS;

import java.util.Objects;

/**
 * Identifies an archived event by its event number and channel name. The DHS may be null, in which
 * case the path it was reached by stands in.
 */
public class EventHeader {
	private DHS dhs;
	private int event;
	// how the header was reached
	private String context, server, device, property;
	// a description for the gui
	private String description;

	/**
	 * 
	 * 
	 * @param dhs
	 * @param event
	 * @param context
	 * @param server
	 * @param device
	 * @param property
	 * @param description used for gui rendering
	 */
	public EventHeader(DHS dhs, int event, String context, String server, String device, String property,
			String description) {
		this.dhs = dhs;
		this.event = event;
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = property;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public DHS getDhs() {
		return dhs;
	}

	public int getEvent() {
		return event;
	}

	public String getContext() {
		return context;
	}

	public String getDevice() {
		return device;
	}

	public String getProperty() {
		return property;
	}

	public String getServer() {
		return server;
	}

	/**
	 * The DHS.channelID is used to identify arrays; without a header the remote
	 * name is used
	 * 
	 * @return context/server/channel/property
	 */
	public String getChannelName() {
		if (dhs != null) {
			// channelID is trimmed, e.g. context CTX, server SRV, channelID "CH1  " and property P
			// give "CTX/SRV/CH1/P". The device is not part of this name.
			return context + "/" + server + "/" + (dhs.channelID).trim() + "/" + property;
		} else {
			return getRemoteName();
		}
	}

	public String getRemoteName() {
		return context + "/" + server + "/" + device + "/" + property;
	}

	/**
	 * Hashes the same two values that equals compares, so headers for the same event and channel
	 * match in sets and maps.
	 */
	@Override
	public int hashCode() {
		// need to compare events
		return Objects.hash(event, getChannelName());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if ((obj != null) && (obj instanceof EventHeader)) {
			// need to compare events
			return (getChannelName().equals(((EventHeader) obj).getChannelName())
					&& (event == ((EventHeader) obj).getEvent()));
		}

		return false;
	}

	public boolean isVideo() {
		if (dhs == null) {
			return false;
		}
		return (dhs.datatype == 55);
	}

	@Override
	public String toString() {
		// Without a header only the event and remote name are given. Array size falls back to arraysize,
		// as the connector does.
		if (dhs == null) {
			return "Event: " + event + "\nChannel: " + getRemoteName();
		}
		StringBuilder sb = new StringBuilder(200);
		sb.append("ChannelID: ").append(dhs.channelID);
		sb.append("\nEvent Code: ").append(dhs.eventCode);
		sb.append("\nArray Size: ").append(dhs.datalength > 0 ? dhs.datalength : dhs.arraysize);
		sb.append("\nData Type: ").append(TFormat.toString(dhs.datatype));
		sb.append("\nSampling Rate: ").append(dhs.SamplingRate);
		sb.append("\nnPreTrigVals: ").append(dhs.numPreTriggerValues);
		sb.append("\nTime Offset: ").append(dhs.TimeOffset);
		sb.append("\nLow Count: ").append(dhs.LowCount);
		sb.append("\nHigh Count: ").append(dhs.HighCount);
		sb.append("\nEGU: ").append(dhs.egu);
		sb.append("\nLow EGU: ").append(dhs.LowEGU);
		sb.append("\nHigh EGU: ").append(dhs.HighEGU);
		sb.append("\nComment: ").append(dhs.comment);
		return sb.toString();
	}
}
