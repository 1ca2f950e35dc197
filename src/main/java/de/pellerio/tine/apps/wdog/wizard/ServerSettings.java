/*
 * Holds the settings of a watchdog server, each with a key, a help text (_H) and a default (_D)
 * constant, and every field starts at its default. generateConfiguration writes the values as
 * "KEY: value" lines, and parseLine reads one such line back through Utilities.splitSetting. The
 * saved flag is switched only by package code and is left out of equals and hashCode, so two
 * objects with the same values compare equal whatever their saved state.
 */
package de.pellerio.tine.apps.wdog.wizard;

import java.util.Objects;

/**
 * A POJO storing the settings of a watchdog server.
 */
public class ServerSettings
{
	/**
	 * The _H texts serve as tooltips and the _D values as defaults in ServerSettingsPanel.
	 */
	public static final String SERVER = "SERVER";
	public static final String SERVER_H = "The name of the watchdog TINE server.";
	public static final String SERVER_D = "WD_<COMPUTER_NAME>";

	public static final String FEC = "FEC";
	public static final String FEC_H = "The FEC name identifying the Front End Computer and which all registered equipment modules are bound to.";
	public static final String FEC_D = "<COMPUTER_NAME>.<PORT_OFFSET>";

	public static final String SUBSYSTEM = "SUBSYSTEM";
	public static final String SUBSYSTEM_H = "The subsystem to which the watchdog server belong.";
	public static final String SUBSYSTEM_D = "WDOG";

	public static final String CONTEXT = "CONTEXT";
	public static final String CONTEXT_H = "32-character string giving the context of all registered equipment modules.";
	public static final String CONTEXT_D = "SERVICE";

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DESCRIPTION_H = "64-character description of the FECs server duties.";
	public static final String DESCRIPTION_D = "Watchdog for host <COMPUTER_NAME>";

	public static final String LOCATION = "LOCATION";
	public static final String LOCATION_H = "32-character string giving the physical location of the FEC.";
	public static final String LOCATION_D = "n/a";

	public static final String HARDWARE = "HARDWARE";
	public static final String HARDWARE_H = "32-character brief description of the IO hardware found on the FEC.";
	public static final String HARDWARE_D = "None";

	public static final String RESPONSIBLE = "RESPONSIBLE";
	public static final String RESPONSIBLE_H = "32-character string listing the developer(s) responsible for the FEC.";
	public static final String RESPONSIBLE_D = "Admin";

	public static final String PORT_OFFSET = "PORT_OFFSET";
	public static final String PORT_OFFSET_H = "The Port Offset to be applied to the FEC.";
	public static final int PORT_OFFSET_D = 20;

	/**
	 * Because every field starts at its default, a new object generates a file in which all nine
	 * lines are commented out.
	 */
	private String server = SERVER_D;
	private String fec = FEC_D;
	private String subsystem = SUBSYSTEM_D;
	private String context = CONTEXT_D;
	private String description = DESCRIPTION_D;
	private String location = LOCATION_D;
	private String hardware = HARDWARE_D;
	private String responsible = RESPONSIBLE_D;
	private int portOffset = PORT_OFFSET_D;

	/**
	 * Starts false; setSaved and setDirty are package-private, so only wizard code changes it.
	 */
	private boolean saved = false;

	/**
	 * Create a {@code ServerSettings} with default values.
	 */
	public ServerSettings()
	{
		//nothing
	}

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public String getFec()
	{
		return fec;
	}

	public void setFec(String fec)
	{
		this.fec = fec;
	}

	public String getSubsystem()
	{
		return subsystem;
	}

	public void setSubsystem(String subsystem)
	{
		this.subsystem = subsystem;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getHardware()
	{
		return hardware;
	}

	public void setHardware(String hardware)
	{
		this.hardware = hardware;
	}

	public String getResponsible()
	{
		return responsible;
	}

	public void setResponsible(String responsible)
	{
		this.responsible = responsible;
	}

	public int getPortOffset()
	{
		return portOffset;
	}

	public void setPortOffset(int portOffset)
	{
		this.portOffset = portOffset;
	}

	void setSaved()
	{
		this.saved = true;
	}

	void setDirty()
	{
		this.saved = false;
	}

	/**
	 * Return whether these settings have been saved.
	 *
	 * @return true if the settings have been saved
	 */
	public boolean isSaved()
	{
		return saved;
	}

	@Override
	public int hashCode()
	{
		// Covers the same nine values as equals and omits saved, keeping the two consistent.
		return Objects.hash(context, server, subsystem, fec, hardware, location, description, responsible, portOffset);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServerSettings other = (ServerSettings) obj;

		return Objects.equals(context, other.context)
			&& Objects.equals(server, other.server)
			&& Objects.equals(subsystem, other.subsystem)
			&& Objects.equals(fec, other.fec)
			&& Objects.equals(hardware, other.hardware)
			&& Objects.equals(location, other.location)
			&& Objects.equals(description, other.description)
			&& Objects.equals(responsible, other.responsible)
			&& portOffset == other.portOffset;
	}

	/**
	 * Generates a wdog config file which can be uploaded to the watchdog
	 * or written to a file.
	 *
	 * @return a configuration file able to be understood by the watchdog
	 */
	public String generateConfiguration()
	{
		final StringBuilder sb = new StringBuilder(270);

		// Null or empty values are skipped. A value equal to its default, ignoring case, is still
		// written but with a '#' prefix, so context "service" gives "#CONTEXT: service" while
		// "MYCTX" gives "CONTEXT: MYCTX". Lines come in the order context, server, subsystem, FEC,
		// responsible, location, hardware, description, port offset.
		if (!Utilities.isNullOrEmpty(context)) {
			if (CONTEXT_D.equalsIgnoreCase(context)) {
				sb.append('#');
			}
			sb.append(CONTEXT).append(':').append(' ').append(context).append('\n');
		}

		if (!Utilities.isNullOrEmpty(server)) {
			if (SERVER_D.equalsIgnoreCase(server)) {
				sb.append('#');
			}
			sb.append(SERVER).append(':').append(' ').append(server).append('\n');
		}

		if (!Utilities.isNullOrEmpty(subsystem)) {
			if (SUBSYSTEM_D.equalsIgnoreCase(subsystem)) {
				sb.append('#');
			}
			sb.append(SUBSYSTEM).append(':').append(' ').append(subsystem).append('\n');
		}

		if (!Utilities.isNullOrEmpty(fec)) {
			if (FEC_D.equalsIgnoreCase(fec)) {
				sb.append('#');
			}
			sb.append(FEC).append(':').append(' ').append(fec).append('\n');
		}

		if (!Utilities.isNullOrEmpty(responsible)) {
			if (RESPONSIBLE_D.equalsIgnoreCase(responsible)) {
				sb.append('#');
			}
			sb.append(RESPONSIBLE).append(':').append(' ').append(responsible).append('\n');
		}

		if (!Utilities.isNullOrEmpty(location)) {
			if (LOCATION_D.equalsIgnoreCase(location)) {
				sb.append('#');
			}
			sb.append(LOCATION).append(':').append(' ').append(location).append('\n');
		}
		if (!Utilities.isNullOrEmpty(hardware)) {
			if (HARDWARE_D.equalsIgnoreCase(hardware)) {
				sb.append('#');
			}
			sb.append(HARDWARE).append(':').append(' ').append(hardware).append('\n');
		}

		if (!Utilities.isNullOrEmpty(description)) {
			if (DESCRIPTION_D.equalsIgnoreCase(description)) {
				sb.append('#');
			}
			sb.append(DESCRIPTION).append(':').append(' ').append(description).append('\n');
		}

		// The port offset is an int, so its line is always written; the default 20 gives
		// "#PORT_OFFSET: 20".
		if (portOffset == PORT_OFFSET_D) {
			sb.append('#');
		}
		sb.append(PORT_OFFSET).append(':').append(' ').append(portOffset).append('\n');

		return sb.toString();
	}

	/**
	 * Returns true when the line set one field, and false when splitSetting rejects it or its key
	 * is unknown.
	 */
	public boolean parseLine(String line)
	{
		final String[] data = Utilities.splitSetting(line);
		if (data == null) {
			return false;
		}

		// data[0] is the key and the trimmed data[1] the value. Keys are matched by prefix, so a
		// key such as "SERVER_NAME" also sets server. No listed key is a prefix of another, so the
		// order of the checks does not change which field a known key sets.
		final String value = data[1].trim();
		if (data[0].startsWith(CONTEXT)) {
			setContext(value);
			return true;
		}
		if (data[0].startsWith(SERVER)) {
			setServer(value);
			return true;
		}
		if (data[0].startsWith(SUBSYSTEM)) {
			setSubsystem(value);
			return true;
		}
		if (data[0].startsWith(FEC)) {
			setFec(value);
			return true;
		}
		if (data[0].startsWith(DESCRIPTION)) {
			setDescription(value);
			return true;
		}
		if (data[0].startsWith(LOCATION)) {
			setLocation(value);
			return true;
		}
		if (data[0].startsWith(HARDWARE)) {
			setHardware(value);
			return true;
		}
		if (data[0].startsWith(RESPONSIBLE)) {
			setResponsible(value);
			return true;
		}
		if (data[0].startsWith(PORT_OFFSET)) {
			// Integer.parseInt throws NumberFormatException for a non-numeric value, which leaves
			// this method instead of returning false.
			setPortOffset(Integer.parseInt(value));
			return true;
		}
		
		// An unknown key changes no field.
		return false;
	}
}
