/*
 * Holds the editable settings of one event step, loaded either with defaults or from a DASQS
 * record, and writes them back with toDASQS. Every setter skips a value equal to the current one.
 * Otherwise it stores the value and calls setChanged, which recomputes the changed flag by
 * comparing all fields with the kept DASQS snapshot, then notifies the parent Trigger. The parent
 * must therefore be non-null before any setter runs. Enabling and inhibiting the step are stored
 * as bit 0x4000 of the access mode, not as a separate field.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.eventArchive.DASQS;

import java.io.Serializable;
import java.util.Objects;

/** A single step of an event definition, belonging to a {@link Trigger}.
 * 
 * <p> The enabled/inhibited state is kept in the access mode.
 * 
 */
public class EventStep implements Cloneable, Serializable {
	private static final long serialVersionUID = -1159611104229535959L;
   
	/** Containing Trigger */
	private transient Trigger parentTrigger;
	/** TINE context of the device */
	private String context;
	/** TINE server of the device */
	private String server;
	/** TINE property of the device */
	private String property;
	/** TINE device name */
	private String device;	
	/** TINE property the data shall be stored to  */
	private String archiveProperty;
	/** TINE server the data shall be stored to */
	private String archiveServer;
	/** Input file name */
	private String inputFile;
	/** Data tag */
	private String dataTag;
	/** Input data tag */
	private String inputDataTag;
	/** Data size */
	private int dataSize;
	/** DataFormat for Output property value */
	private int dataFormat;
	/**
	 * Defaults to 255 for a new step; a DASQS-loaded step takes the record's value.
	 */
	private int inputDataFormat;
	private int timeout;
	/** Property access mode */
	private int accessMode;
	private int wait;
	private int value;
	/**
	 * The monitoring fields are assigned again by both constructors, so these initializers never
	 * decide the final value.
	 */
	private int monitoringMode = 0;
	private int monitoringRate = 0;
	private int monitoringTime = 0;
	private float scale;
	private float shift;
	/**
	 * True when no snapshot exists or any persisted field differs from it; recomputed by
	 * setChanged, not simply set.
	 */
	private boolean changed = false;
	
	/**
	 * Snapshot used by sameAsOriginal; transient, so it is null after deserialization or cloning,
	 * and every later setter on such a step then marks it changed.
	 */
	private transient DASQS original;
	
	/**
	 * Create a new Event step with default values
	 * @param parent
	 */
	public EventStep(Trigger parent) {
		// The parent is assigned before setChanged on the last line, because setChanged calls into
		// it.
		this.parentTrigger = parent;
		this.context = "";
		this.server = "";
		this.property = "";
		this.device = "";
		this.archiveServer = "";
		this.archiveProperty = "";
		this.inputFile = "";
		this.dataTag = "";
		this.inputDataTag = "";
		this.dataSize = 0;
		this.dataFormat = 0;
		this.inputDataFormat = 255;
		this.accessMode = 0;
		this.wait = 0;
		this.timeout = 0;
		this.value = 0;
		this.monitoringMode = 0;
		this.monitoringRate = 0;
		this.monitoringTime = 0;
		this.scale = 0;
		this.shift = 0;
		// With no snapshot, sameAsOriginal returns false, so a fresh step starts as changed and
		// the parent is told so.
		setChanged();
	}
	
	/**
	 * Create a new EventStep from the data given in a {@link DASQS}
	 * @param parent 
	 * @param d A {@link DASQS} that contains an event step 
	 */
	public EventStep(Trigger parent, DASQS d) {
		// Keeping the record lets later edits be compared against it; the step starts unchanged
		// and, unlike the other constructor, does not notify the parent.
		this.original = d;
		this.parentTrigger = parent;
		this.context = d.getContext();
		this.server = d.getServer();
		this.property = d.getProperty();
		this.device = d.getDevice();
		this.archiveServer = d.getServerArchiveName();
		this.archiveProperty = d.getPropertyArchiveName();
		this.inputFile = d.getInputFileName();
		this.dataTag = d.getDataTag();
		this.inputDataTag = d.getInputDataTag();
		this.dataSize = d.getDataSize();
		this.dataFormat = d.getDataFormat();
		this.inputDataFormat = d.getInputDataFormat();
		this.accessMode = d.getAccess();
		this.wait = d.getWait();
		this.timeout = d.getTimeout();
		this.value = d.getValue();
		this.monitoringMode = d.getMode();
		this.monitoringRate = d.getMonitorRate();
		this.monitoringTime = d.getMonitorTime();
		this.scale = d.getScale();
		this.shift = d.getShift();
		this.changed = false;
	}
	
	/**
	 * Compares the 21 persisted fields (9 strings, 10 ints, 2 floats) against the snapshot, so
	 * reverting an edit clears the flag: setWait(5) from 0 marks the step changed, and setWait(0)
	 * makes this true again. Archive names are compared raw, without the fallback that toDASQS
	 * applies.
	 */
	boolean sameAsOriginal() {
		if (original == null)
			return false;
		
		return Objects.equals(context, original.getContext()) 
				&& Objects.equals(server, original.getServer()) 
				&& Objects.equals(property, original.getProperty()) 
				&& Objects.equals(device, original.getDevice()) 
				&& Objects.equals(archiveServer, original.getServerArchiveName()) 
				&& Objects.equals(archiveProperty, original.getPropertyArchiveName()) 
				&& Objects.equals(inputFile, original.getInputFileName()) 
				&& Objects.equals(dataTag, original.getDataTag()) 
				&& Objects.equals(inputDataTag, original.getInputDataTag()) 
				&& dataSize == original.getDataSize() 
				&& dataFormat == original.getDataFormat() 
				&& inputDataFormat == original.getInputDataFormat() 
				&& accessMode == original.getAccess() 
				&& wait == original.getWait() 
				&& timeout == original.getTimeout() 
				&& value == original.getValue() 
				&& monitoringMode == original.getMode() 
				&& monitoringRate == original.getMonitorRate()
				&& monitoringTime == original.getMonitorTime() 
				&& scale == original.getScale() 
				&& shift == original.getShift();
	}

	@Override 
	public String toString() {
		// Builds "/ctx/srv/dev[prp] -> /ctx/archSrv/dev[archPrp] <access>"; with context C, server
		// S, device D, property P and an empty archive server and property, the result is
		// "/C/S/D[P] -> /C//D[] <…>", since no fallback is applied here.
		StringBuilder sb = new StringBuilder("/");
		String access = '<' + DASQS.getAccessString(accessMode) + '>';
		sb.append(getContext())
		  .append('/')
		  .append(getServer())
		  .append('/')
		  .append(getDevice())
		  .append('[')
		  .append(getProperty())
		  .append("] -> /")
		  .append(getContext())
		  .append('/')
		  .append(getArchiveServer())
		  .append('/')
		  .append(getDevice())
		  .append('[')
		  .append(getArchiveProperty())
		  .append("] ").append(access);
		return sb.toString();
	}
	
	/**
	 * Creates a new record from the current fields; it does not touch the snapshot or the changed
	 * flag.
	 */
	public DASQS toDASQS() {
		DASQS data = new DASQS();
		data.setContext(getContext());
		data.setDataFormat(getDataFormat());
		data.setDataSize(getDataSize());
		data.setDataTag(getDataTag());
		data.setDevice(getDevice());
		data.setInputDataFormat(getInputDataFormat());
		data.setInputDataTag(getInputDataTag());
		data.setInputFileName(getInputFile());
		data.setMode(getMonitoringMode());
		data.setMonitorRate(getMonitoringRate());
		data.setMonitorTime(getMonitoringTime());
		data.setProperty(getProperty());
		// An empty or null archive property falls back to the device property, e.g. property "P"
		// with archive property "" is written as "P"; the archive server below does the same with
		// the server.
		String prp = getArchiveProperty();
		if (prp == null || prp.isEmpty())
			prp = getProperty();
		data.setPropertyArchiveName(prp);
		data.setScale(getScale());
		data.setServer(getServer());
		data.setShift(getShift());
		data.setTimeout(getTimeout());
		data.setValue(getValue());
		data.setWait(getWait());
		data.setAccess(getAccessMode());
		String srv = getArchiveServer();
		if (srv == null || srv.isEmpty())
			srv = getServer();
		data.setServerArchiveName(srv);
		return data;
	}
	
	/** Check the inhibit flag (0x4000) in the access mode
	 * @return True if the inhibit flag is not set
	 */
	public boolean isEnabled() {
	    return ((this.accessMode & 0x4000) == 0);
	}

	/** Change access mode to inhibit/enable event step.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		// Only bit 0x4000 is flipped and other bits are kept, e.g. 0x0001 disabled gives 0x4001.
		// Going through setAccessMode means that only a real change re-evaluates the changed flag.
		if(enabled)
			this.setAccessMode(this.accessMode & ~0x4000);
		else
			this.setAccessMode(this.accessMode | 0x4000);
	}

	public String getContext() {
		return context;
	}

	public String getServer() {
		return server;
	}

	public String getProperty() {
		return property;
	}

	public String getDevice() {
		return device;
	}	

	public String getArchiveServer() {
		return archiveServer;
	}

	public String getArchiveProperty() {
		return archiveProperty;
	}
	
	public String getInputFile() {
		return inputFile;
	}

	public String getDataTag() {
		return dataTag;
	}
	
	public String getInputDataTag() {
		return inputDataTag;
	}
	
	public int getDataSize() {
		return dataSize;
	}
	
	public int getDataFormat() {
		return dataFormat;
	}
	
	public int getInputDataFormat() {
		return inputDataFormat;
	}
	
	public int getAccessMode() {
		return accessMode;
	}
	
	public int getWait() {
		return wait;
	}

	public int getTimeout() {
		return timeout;
	}
	
	public int getValue() {
		return value;
	}
	
	public int getMonitoringMode() {
		return monitoringMode;
	}
	
	public int getMonitoringRate() {
		return monitoringRate;
	}
	
	public int getMonitoringTime() {
		return monitoringTime;
	}
	
	public float getScale() {
		return scale;
	}
	
	public float getShift() {
		return shift;
	}

	public void setContext(String context) {
		// String setters store null as "", keeping fields non-null. A null argument skips the
		// early return, so it re-evaluates changed even when the field is already "".
		if(context!=null && context.equals(this.context)) return;
		if(context==null) context = "";
		this.context = context;
		this.setChanged();
	}

	public void setServer(String server) {
		if(server!=null && server.equals(this.server)) return;
		if(server==null) server = "";
		this.server = server;
		this.setChanged();
	}

	public void setProperty(String property) {
		if(property!=null && property.equals(this.property)) return;
		if(property==null) property = "";
		this.property = property;
		this.setChanged();
	}

	public void setDevice(String device) {
		if(device!=null && device.equals(this.device)) return;
		if(device==null) device = "";
		this.device = device;
		this.setChanged();
	}

	public void setArchiveServer(String archiveServer) {
		if(archiveServer!=null && archiveServer.equals(this.archiveServer)) return;
		if(archiveServer==null) archiveServer = "";
		this.archiveServer = archiveServer;
		this.setChanged();
	}

	public void setArchiveProperty(String archiveProperty) {
		if(archiveProperty!=null && archiveProperty.equals(this.archiveProperty)) return;
		if(archiveProperty==null) archiveProperty = "";
		this.archiveProperty = archiveProperty;
		this.setChanged();
	}
	
	public void setInputFile(String inputFile) {
		if(inputFile!=null && inputFile.equals(this.inputFile)) return;
		if(inputFile==null) inputFile = "";
		this.inputFile = inputFile;
		this.setChanged();
	}

	public void setDataTag(String dataTag) {
		if(dataTag!=null && dataTag.equals(this.dataTag)) return;
		if(dataTag==null) dataTag = "";
		this.dataTag = dataTag;
		this.setChanged();
	}
	
	public void setInputDataTag(String inputDataTag) {
		if(inputDataTag!=null && inputDataTag.equals(this.inputDataTag)) return;
		if(inputDataTag==null) inputDataTag = "";
		this.inputDataTag = inputDataTag;
		this.setChanged();
	}
	
	public void setDataSize(int dataSize) {
		// Integer setters return early on an equal value, so repeated UI updates with the same
		// number do not notify the parent.
		if(dataSize == this.dataSize) return;
		this.dataSize = dataSize;
		this.setChanged();
	}
	
	public void setDataFormat(int dataFormat) {
		if(dataFormat == this.dataFormat) return;
		this.dataFormat = dataFormat;
		this.setChanged();
	}
	
	public void setInputDataFormat(int inputDataFormat) {
		if(inputDataFormat == this.inputDataFormat) return;
		this.inputDataFormat = inputDataFormat;
		this.setChanged();
	}
	
	public void setAccessMode(int accessMode) {
		if(accessMode == this.accessMode) return;
		this.accessMode = accessMode;
		this.setChanged();
	}
	
	public void setWait(int wait) {
		if(wait == this.wait) return;
		this.wait = wait;
		this.setChanged();
	}

	public void setTimeout(int timeout) {
		if(timeout == this.timeout) return;
		this.timeout = timeout;
		this.setChanged();
	}
	
	public void setValue(int value) {
		if(value == this.value) return;
		this.value = value;
		this.setChanged();
	}
	
	public void setMonitoringMode(int monitoringMode) {
		if(monitoringMode == this.monitoringMode) return;
		this.monitoringMode = monitoringMode;
		this.setChanged();
	}
	
	public void setMonitoringRate(int monitoringRate) {
		if(monitoringRate == this.monitoringRate) return;
		this.monitoringRate = monitoringRate;
		this.setChanged();
	}

	public void setMonitoringTime(int monitoringTime) {
		if(monitoringTime == this.monitoringTime) return;
		this.monitoringTime = monitoringTime;
		this.setChanged();
	}
	
	public void setScale(float scale) {
		// The float setters compare with ==, so only an exactly equal value is skipped.
		if(scale == this.scale) return;
		this.scale = scale;
		this.setChanged();
	}

	public void setShift(float shift) {
		if(shift == this.shift) return;
		this.shift = shift;
		this.setChanged();
	}

	/**
	 * Check if a value has changed
	 * 
	 * @return True if this item has changed
	 */
	public boolean isChanged() {
		return changed;
	}
	
	/**
	 * Clears the flag without replacing the snapshot or notifying the parent, so the next setter
	 * compares against the old snapshot again and may set the flag once more.
	 */
	public void setNotChanged() {
		changed = false;
	}

	void setChanged() {
		// The parent is notified whatever the result, even when the step now matches its snapshot;
		// a null parent here throws a NullPointerException.
		this.changed = !sameAsOriginal();
		this.parentTrigger.setChanged();
	}
	
	public Trigger getParentTrigger() {
		return parentTrigger;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, including the changed flag, and leaves out the parent
		// and the snapshot, so two steps with equal settings but different flags hash apart.
		return Objects.hash(accessMode, archiveProperty, archiveServer, changed, context, dataFormat, dataSize, dataTag,
				device, inputDataFormat, inputDataTag, inputFile, monitoringMode, monitoringRate, monitoringTime,
				property, scale, server, shift, timeout, value, wait);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EventStep))
			return false;
		EventStep other = (EventStep) obj;
		// Primitives are boxed by Objects.equals; for scale and shift, Float.equals compares bit
		// patterns, so 0.0f and -0.0f differ while NaN equals NaN.
		return Objects.equals(accessMode, other.accessMode) && Objects.equals(archiveProperty, other.archiveProperty)
				&& Objects.equals(archiveServer, other.archiveServer) && changed == other.changed
				&& Objects.equals(context, other.context) && Objects.equals(dataFormat, other.dataFormat)
				&& Objects.equals(dataSize, other.dataSize) && Objects.equals(dataTag, other.dataTag)
				&& Objects.equals(device, other.device) 
				&& Objects.equals(inputDataFormat, other.inputDataFormat) 
				&& Objects.equals(dataTag, other.dataTag)
				&& Objects.equals(inputDataTag, other.inputDataTag) 
				&& Objects.equals(inputFile, other.inputFile)
				&& Objects.equals(monitoringMode, other.monitoringMode)
				&& Objects.equals(monitoringRate, other.monitoringRate)
				&& Objects.equals(monitoringTime, other.monitoringTime) 
				&& Objects.equals(property, other.property)
				&& Objects.equals(scale, other.scale) 
				&& Objects.equals(server, other.server) 
				&& Objects.equals(shift, other.shift)
				&& Objects.equals(timeout, other.timeout) 
				&& Objects.equals(value, other.value) 
				&& Objects.equals(wait, other.wait);
	}

	@Override
	public EventStep clone() {
		// Built through the defaults constructor, which already notifies the shared parent before
		// the fields are copied. The copied changed flag then overrides the one that constructor
		// computed, and the snapshot is not carried over.
		EventStep step = new EventStep(parentTrigger);
		step.changed = this.changed;
		step.accessMode = this.accessMode;
		step.archiveProperty = this.archiveProperty;
		step.archiveServer = this.archiveServer;
		step.context = this.context;
		step.dataFormat = this.dataFormat;
		step.dataSize = this.dataSize;
		step.dataTag = this.dataTag;
		step.device = this.device;
		step.inputDataFormat = this.inputDataFormat;
		step.inputDataTag = this.inputDataTag;
		step.inputFile = this.inputFile;
		step.monitoringMode = this.monitoringMode;
		step.monitoringRate = this.monitoringRate;
		step.monitoringTime = this.monitoringTime;
		step.property = this.property;
		step.scale = this.scale;
		step.server = this.server;
		step.shift = this.shift;
		step.timeout = this.timeout;
		step.value = this.value;
		step.wait = this.wait;
		return step;
	}
	
	public EventStep clone(Trigger parent) {
		// Same copy as clone(), but attached to the given parent, which the constructor notifies;
		// that parent must be non-null.
		EventStep step = new EventStep(parent);
		step.changed = this.changed;
		step.accessMode = this.accessMode;
		step.archiveProperty = this.archiveProperty;
		step.archiveServer = this.archiveServer;
		step.context = this.context;
		step.dataFormat = this.dataFormat;
		step.dataSize = this.dataSize;
		step.dataTag = this.dataTag;
		step.device = this.device;
		step.inputDataFormat = this.inputDataFormat;
		step.inputDataTag = this.inputDataTag;
		step.inputFile = this.inputFile;
		step.monitoringMode = this.monitoringMode;
		step.monitoringRate = this.monitoringRate;
		step.monitoringTime = this.monitoringTime;
		step.property = this.property;
		step.scale = this.scale;
		step.server = this.server;
		step.shift = this.shift;
		step.timeout = this.timeout;
		step.value = this.value;
		step.wait = this.wait;
		return step;
	}

	/**
	 * Reattaches the step, e.g. after deserialization has left the transient parent null, and
	 * notifies the new trigger through setChanged.
	 */
	void setParentTrigger(Trigger trigger) {
		parentTrigger = trigger;
		setChanged();
	}

}
