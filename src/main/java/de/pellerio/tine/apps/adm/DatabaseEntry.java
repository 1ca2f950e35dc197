package de.pellerio.tine.apps.adm;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.DAQRec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A data class that represents a database record. It has
 * analogous fields. Additionally, it has fields for structure value and error
 * message.
 */
public class DatabaseEntry implements Cloneable
{

    /**
     * Defines the active state for the database entry.
     */
    public enum EntryActiveState
    {
        /**
         * Enum order does not follow the flag values, so rely on getFlag, not ordinal.
         */
        DISABLED(-1), ENABLED(1), DEFUNCT(0);

        private final int flag;

        private EntryActiveState(int flag)
        {
            this.flag = flag;
        }

        public int getFlag()
        {
            return flag;
        }

        /**
         * Flag 0 maps to DEFUNCT, any positive flag to ENABLED, and null or any negative flag to
         * DISABLED. So forFlag(5).getFlag() returns 1, not 5.
         */
        public static EntryActiveState forFlag(Integer flag)
        {
            if (flag == null)
                return DISABLED;
            if (flag == 0)
                return DEFUNCT;
            if (flag > 0)
                return ENABLED;
            return DISABLED;
        }

        @Override
        public String toString()
        {
            if (this == DISABLED)
                return "Disabled";
            if (this == ENABLED)
                return "Enabled";
            if (this == DEFUNCT)
                return "Defunct";
            return "Unknown";
        }
    }

    /**
     * All column names of this record.
     */
    public final static String[] NAMES =
    { "Index", "Active", "Device Server", "Device Name",
            "Device Property" };
    /**
     * All column classes of this record.
     */
    public final static Class[] CLASSES =
    { Integer.class, DatabaseEntry.EntryActiveState.class, String.class,
            String.class, String.class };
    /**
     * Column descriptor: A database index.
     */
    public final static int INDEX = 0;
    /**
     * Column descriptor: Active state.
     */
    public final static int ACTIVE = 1;
    /**
     * Column descriptor: Device Server.
     */
    public final static int DEVICE_SERVER = 2;
    /**
     * Column descriptor: Device Name.
     */
    public final static int DEVICE_NAME = 3;
    /**
     * Column descriptor: Device Property.
     */
    public final static int DEVICE_PROPERTY = 4;
    /**
     * Delimiter for concatenation.
     */
    private static final String DELIM = ",";
    /**
     * A status tag for an entry.
     */
    private Status status;
    // These values mirror the fields of the database record
    private String deviceProperty;
    private String deviceName;
    private String deviceServer;
    private int index;
    private int active;
    private String deviceContext;
    private int dataLength;
    private TFormat format;
    private String dataInputOrTagName;
    private int heartbeat;
    private int pollingRate;
    private String archive;
    private String structure;
    private String responsibility;

    /**
     * Status of an entry relative to the loaded database.
     */
    public enum Status
    {
        NORMAL, CHANGED, ADDED
    }

    private List<StructureEntry> structureData = new ArrayList<StructureEntry>();
    private String inputData;
    private TFormat inputFormat;
    /**
     * A flag that indicates whether the data stored in the input file has been
     * changed locally.
     */
    private boolean inputDataChanged = false;
    private boolean structuresLoaded = false;
    /**
     * The error string.
     */
    private String error;

    /**
     * The relation to the entry in the DB
     */
    private DAQRec daqRecord;

    /**
     * DatabaseEntry constructor
     *
     * @param index
     * @param active
     * @param deviceServer
     * @param deviceName
     * @param deviceProperty
     * @param context
     * @param dataLength
     * @param format
     * @param dataInput
     * @param heartbeat
     * @param pollingRate
     * @param archive
     * @param structure
     * @param responsibility
     * @param structureData
     * @param inputData
     * @param status
     * @param error
     * @param inputFormat
     */
    public DatabaseEntry(int index, int active, String deviceServer, String deviceName, String deviceProperty,
                         String context, int dataLength, TFormat format, String dataInput, int heartbeat, int pollingRate,
                         String archive, String structure, String responsibility, List<StructureEntry> structureData,
                         String inputData, Status status, String error, TFormat inputFormat)
    {
        this.index = index;
        this.active = active;
        // Server, name, property and context are never null after construction; archive, structure
        // and the other strings may still be.
        this.deviceServer = deviceServer == null ? "" : deviceServer;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.deviceProperty = deviceProperty == null ? "" : deviceProperty;
        this.deviceContext = context == null ? "" : context;
        this.dataLength = dataLength;
        this.format = format;
        this.dataInputOrTagName = dataInput;
        this.heartbeat = heartbeat;
        this.pollingRate = pollingRate;
        this.archive = archive;
        // The archive value is stored trimmed, so equality checks compare it without surrounding
        // blanks.
        if (this.archive != null)
            this.archive = this.archive.trim();
        this.structure = structure;
        this.responsibility = responsibility;
        // The list is copied, so later changes to the caller's list do not reach this entry; a
        // null list throws here.
        this.structureData.addAll(structureData);
        this.inputData = inputData;
        this.status = status;
        this.error = error;
        this.daqRecord = new DAQRec();
        this.inputFormat = inputFormat;

        this.daqRecord.setDevice(this.deviceName);
        this.daqRecord.setServer(this.deviceServer);
        this.daqRecord.setProperty(this.deviceProperty);
        this.daqRecord.setContext(this.deviceContext);
        this.daqRecord.setRecordNumber(index);
        this.daqRecord.setActiveFlag(active);
        this.daqRecord.setLength(dataLength);
        // A null format skips this call and leaves the record's format as DAQRec sets it by
        // default; the first-run constructor relies on this.
        if (format != null)
            this.daqRecord.setFormat(format.getValue());
        if (inputFormat != null)
            this.daqRecord.setInputFormat(inputFormat.getValue());
        this.daqRecord.setInputFileName(dataInput);
        this.daqRecord.setHeartbeat(this.heartbeat);
        this.daqRecord.setTimer(this.pollingRate);
        this.daqRecord.setKeyFileName(structure);

        // Entries built by this constructor count as already loaded, so
        // addStructureEntriesFromServer is ignored for them, including clones.
        this.structuresLoaded = true;
    }

    /**
     * DatabaseEntry constructor
     *
     * @param daqRec
     * @param structureData
     * @param inputData
     * @param error
     */
    public DatabaseEntry(DAQRec daqRec, List<StructureEntry> structureData, String inputData, String error)
    {
        this(
                daqRec.getRecordNumber(),
                daqRec.getActiveFlag(),
                daqRec.getServer(),
                daqRec.getDevice(),
                daqRec.getProperty(),
                daqRec.getContext(),
                daqRec.getLength(),
                TFormat.valueOf((short) daqRec.getFormat()),
                daqRec.getInputFileName(),
                daqRec.getHeartbeat(),
                daqRec.getTimer(),
                String.valueOf(daqRec.getFilterOption()),
                daqRec.getKeyFileName(),
                System.getProperty("user.name"),
                structureData,
                inputData,
                Status.NORMAL,
                error,
                TFormat.valueOf((short) daqRec.getInputFormat())
        );

        // The record passed in replaces the one the delegated constructor built, so later setters
        // write through to the caller's DAQRec. Clearing structuresLoaded lets
        // addStructureEntriesFromServer accept entries exactly once for this entry.
        this.daqRecord = daqRec;
        this.structuresLoaded = false;
    }


    /**
     * DatabaseEntry constructor for a "first run" entry
     *
     * @param index   The database index
     * @param context The database context
     */
    public DatabaseEntry(int index, String context)
    {
        // The defaults are: enabled, heartbeat 900, polling rate 1000, no output format, the first
        // entry of ADMHelper.getTineFormats() as input format, and the current OS user as
        // responsible person.
        this(index, 1, "", "", "", context, 0, null, "", 900, 1000, "", "",
                System.getProperty("user.name"), new ArrayList<StructureEntry>(0), "", Status.NORMAL, null,
                ADMHelper.getTineFormats()[0]);
    }

    /**
     * Comma separated text representation of the record.
     *
     * @return
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        // The field order here is not the column order of NAMES: context follows the index, and
        // property comes before name.
        String res = getIndex() + DELIM + getDeviceContext() + DELIM
                + getDeviceServer() + DELIM + getDeviceProperty() + DELIM
                + getDeviceName() + DELIM + getDataLength() + DELIM
                + getFormat() + DELIM + getDataInputOrTagName() + DELIM
                + getHeartbeat() + DELIM + getPollingRate() + DELIM
                + getArchive() + DELIM + getStructure() + DELIM + getActive()
                + DELIM + getResponsibility();
        return res;
    }

    /**
     * Hashcode of this {@link DatabaseEntry}.
     *
     * @return
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Only fields that equals compares are mixed in.
        int hash = Objects.hash(archive, dataInputOrTagName, dataLength, deviceContext, heartbeat, inputData,
                inputFormat, pollingRate, responsibility, format, structure,
                deviceName, deviceProperty, deviceServer, index, active);
        final int prime = 31;
        // Structure entries are folded in list order with multiplier 31, so the same entries in
        // another order usually give a different hash.
        for (StructureEntry e : structureData)
            hash = prime * hash + ((e == null) ? 0 : e.hashCode());
        return hash;
    }

    /**
     * Indicates whether some other {@link DatabaseEntry} is equal to this one.
     *
     * @param obj
     * @return
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof DatabaseEntry))
            return false;
        DatabaseEntry en = (DatabaseEntry) obj;
        // Equality also needs the same index, exact structure name and active flag, on top of the
        // shared device and settings fields.
        return Objects.equals(en.getIndex(), getIndex()) && Objects.equals(en.getStructure(), getStructure())
                && Objects.equals(en.getActive(), getActive()) && areAlmostEquals(en);
    }

    /**
     * Indicates whether some other {@link DatabaseEntry} is (almost) equal to
     * this one - useful for uniqueness test. Structure name comparison is also
     * performed respecting the CSV completion.
     *
     * @param en
     * @return
     */
    public boolean isIdentical(DatabaseEntry en)
    {
        if (en == null)
            return false;
        if (en == this)
            return true;
        // Only a lowercase ".csv" suffix is stripped, so "Beam.csv" and "Beam" match but
        // "Beam.CSV" and "Beam" do not. Index and active state are not compared here.
        String str = structure.endsWith(".csv") ? structure.substring(0, structure.length() - 4) : structure;
        String str2 = en.structure.endsWith(".csv") ? en.structure.substring(0, en.structure.length() - 4)
                : en.structure;
        return areAlmostEquals(en) && Objects.equals(str, str2);
    }

    /**
     * Performs a simple test of equality of two database entries w/o checking
     * of indexes and structure names.
     *
     * @param en
     * @return
     */
    private boolean areAlmostEquals(DatabaseEntry en)
    {
        // Index, structure name, active state, status and error are left out, so two rows for the
        // same device, property and settings compare equal here. Structure entries are compared in
        // order.
        return Objects.equals(en.getDeviceServer(), getDeviceServer())
                && Objects.equals(en.getDeviceName(), getDeviceName())
                && Objects.equals(en.getDeviceProperty(), getDeviceProperty())
                && Objects.equals(en.getDeviceContext(), getDeviceContext())
                && Objects.equals(en.getDataLength(), getDataLength()) && Objects.equals(en.getFormat(), getFormat())
                && Objects.equals(en.getDataInputOrTagName(), getDataInputOrTagName())
                && Objects.equals(en.getHeartbeat(), getHeartbeat()) && Objects.equals(en.getPollingRate(), getPollingRate())
                && Objects.equals(en.getArchive(), getArchive()) && Objects.equals(en.getResponsibility(), getResponsibility())
                && Objects.equals(en.getStructureDataSize(), getStructureDataSize())
                && Objects.deepEquals(en.structureData, structureData)
                && Objects.deepEquals(en.getInputData(), getInputData())
                && Objects.deepEquals(en.getInputDataFormat(), getInputDataFormat());
    }

    /**
     * Performs a copy of the instance with cloned structure entries.
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public DatabaseEntry clone()
    {
        // Structure entries are cloned one by one, so editing keywords or formats on the copy
        // leaves the original alone.
        List<StructureEntry> data =
                Arrays.stream(this.getStructureData())
                        .map(e -> e.clone())
                        .collect(Collectors.toList());
        // The copy gets a new DAQRec built from the current fields, and its input-changed flag
        // starts false whatever the original's is.
        DatabaseEntry res = new DatabaseEntry(
                getIndex(),
                getActive(),
                getDeviceServer(),
                getDeviceName(),
                getDeviceProperty(),
                getDeviceContext(),
                getDataLength(),
                getFormat(),
                getDataInputOrTagName(),
                getHeartbeat(),
                getPollingRate(),
                getArchive(),
                getStructure(),
                getResponsibility(),
                data,
                getInputData(),
                getStatus(),
                getError(),
                getInputDataFormat()
        );
        return res;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
        this.daqRecord.setRecordNumber(index);
    }

    public int getActive()
    {
        return active;
    }

    public EntryActiveState getActiveState()
    {
        return EntryActiveState.forFlag(getActive());
    }

    public void setActive(int act)
    {
        this.active = act;
        this.daqRecord.setActiveFlag(act);
    }

    public String getDeviceServer()
    {
        return deviceServer;
    }

    /**
     * Sets the new device server.
     *
     * @param deviceServer
     */
    public void setDeviceServer(String deviceServer)
    {
        this.deviceServer = deviceServer;
        this.daqRecord.setServer(deviceServer);
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    /**
     * Sets the new device name.
     *
     * @param deviceName
     */
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
        this.daqRecord.setDevice(deviceName);
    }

    public String getDeviceProperty()
    {
        return deviceProperty;
    }

    /**
     * Sets the new device property.
     *
     * @param deviceProperty
     */
    public void setDeviceProperty(String deviceProperty)
    {
        this.deviceProperty = deviceProperty;
        this.daqRecord.setProperty(deviceProperty);
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * Sets the status. The rule is that "added" status is preserved after
     * DatabaseEntry changing.
     *
     * @param status
     */
    public void setStatus(Status status)
    {
        // An entry added in this session stays ADDED when edited, so it is still treated as new.
        // This early return also leaves inputDataChanged as it was.
        if (this.status == Status.ADDED && status == Status.CHANGED)
            return;
        this.status = status;
        // Any accepted status change resets the input-changed flag, so setting NORMAL after saving
        // marks the input data as unchanged.
        this.inputDataChanged = false;
    }

    public String getArchive()
    {
        return archive;
    }

    /**
     * Sets the archive filter option on the daqRecord.
     *
     * @param mask
     */
    public void setArchiveOnRecord(int mask)
    {
        this.daqRecord.setFilterOption(mask);
        // The archive text is the mask in decimal, so mask 5 gives "5", the same form the DAQRec
        // constructor builds from the filter option.
        this.archive = String.valueOf(mask);
    }

    public String getDataInputOrTagName()
    {
        return dataInputOrTagName;
    }

    /**
     * Sets the new input filename.
     *
     * @param dataInput
     */
    public void setDataInputOrTagName(String dataInput)
    {
        this.dataInputOrTagName = dataInput;
        this.daqRecord.setInputFileName(dataInput);
    }

    public int getDataLength()
    {
        return dataLength;
    }

    public void setDataLength(int dataLength)
    {
        this.dataLength = dataLength;
        this.daqRecord.setLength(dataLength);
    }

    public String getDeviceContext()
    {
        return deviceContext;
    }

    /**
     * Sets the new context.
     *
     * @param deviceContext
     */
    public void setDeviceContext(String deviceContext)
    {
        this.deviceContext = deviceContext;
        this.daqRecord.setContext(deviceContext);
    }

    public int getHeartbeat()
    {
        return heartbeat;
    }

    public void setHeartbeat(int heartbeat)
    {
        this.heartbeat = heartbeat;
        this.daqRecord.setHeartbeat(heartbeat);
    }

    public int getPollingRate()
    {
        return pollingRate;
    }

    public void setPollingRate(int pollingRate)
    {
        // Zero is replaced by 1000 before it is stored and mirrored; negative values pass through
        // unchanged.
        if (pollingRate == 0)
            pollingRate = 1000;
        this.pollingRate = pollingRate;
        this.daqRecord.setTimer(pollingRate);
    }

    public String getResponsibility()
    {
        return responsibility;
    }

    public void setResponsibility(String responsibility)
    {
        // Responsibility is kept only in this object; the DAQRec has no counterpart to update.
        this.responsibility = responsibility;
    }

    public TFormat getFormat()
    {
        return format;
    }

    /**
     * Sets the new format.
     *
     * @param format
     */
    public void setFormat(TFormat format)
    {
        this.format = format;
        // The field is assigned before the call, so a null format throws only after the entry
        // already holds null.
        this.daqRecord.setFormat(format.getValue());
    }

    public String getStructure()
    {
        return structure;
    }

    /**
     * Sets the new structure name
     *
     * @param structure
     */
    public void setStructure(String structure)
    {
        // A null name is stored as "", so isEmpty checks like the one in setStructureData do not
        // need a null test.
        if (structure == null)
            structure = "";
        this.structure = structure;
        this.daqRecord.setKeyFileName(structure);
    }

    public StructureEntry[] getStructureData()
    {
        // The array is a fresh copy of the list, but the StructureEntry objects inside are shared
        // with this entry.
        return structureData.toArray(new StructureEntry[0]);
    }

    /**
     * Sets the structure data for the structure under the
     * {@link DatabaseEntry}.
     *
     * @param structureData
     */
    public void setStructureData(List<StructureEntry> structureData)
    {
        // The current entries are dropped before the new ones are copied in; the list passed in is
        // not kept.
        this.structureData.clear();
        this.structureData.addAll(structureData);
        // A structure name is taken from the first entry's keyword only when none is set yet; an
        // existing name is kept.
        if (!structureData.isEmpty() && (this.structure == null || this.structure.isEmpty()))
            setStructure(structureData.get(0).getKeyword());
    }

    /**
     * Structure data size.
     *
     * @return
     */
    public int getStructureDataSize()
    {
        return structureData.size();
    }

    /**
     * Adds the structure entries loaded from the server. The call is silently
     * ignored if the structures have already been loaded.
     *
     * @param structureData
     */
    public void addStructureEntriesFromServer(StructureEntry[] structureData)
    {
        // Only the first call takes effect; later calls, even with different data, are dropped
        // without notice.
        if (this.structuresLoaded)
            return;
        this.structureData.addAll(Arrays.asList(structureData));
        this.structuresLoaded = true;
    }

    /**
     * Indicates whether the structure data has been already loaded.
     *
     * @return
     */
    public boolean isStructuresLoaded()
    {
        return structuresLoaded;
    }

    /**
     * Gets the input data assigned to this database entry.
     *
     * @return
     */
    public String getInputData()
    {
        return inputData;
    }

    /**
     * Sets a new input data and marks it as changed.
     *
     * @param inputData
     */
    public void setInputData(String inputData)
    {
        // Setting the same value again (null included) does not mark the input data as changed.
        if (Objects.equals(this.inputData, inputData))
            return;
        this.inputData = inputData;
        this.inputDataChanged = true;
    }

    /**
     * Fills the input data without the entry being marked changed.
     *
     * @param inputData
     */
    public void setInputDataFromServer(String inputData)
    {
        // Data loaded from the server replaces the local value and clears the changed flag.
        this.inputData = inputData;
        this.inputDataChanged = false;
    }

    /**
     * Sets the input data length on the datarecord.
     * @param length
     */
    public void setInputDataLength(int length)
    {
        // Input length is kept only on the DAQRec; this entry has no field for it.
        this.daqRecord.setInputLength(length);
    }

    /**
     * Indicates whether the input data has been changed by the user.
     *
     * @return
     * @see #setInputData(String)
     */
    public boolean isInputDataChanged()
    {
        return inputDataChanged;
    }

    public String getError()
    {
        return error;
    }

    /**
     * Returns the DB relation.
     *
     * @return
     */
    public DAQRec getRecord()
    {
        return daqRecord;
    }

    /**
     * Updates the entry. Replaces the first occurrence of the old pattern with
     * the new one in each keyword.
     *
     * @param oldPattern
     * @param newPattern
     */
    public void updateEntry(String oldPattern, String newPattern)
    {
        String oldPatternUpper = oldPattern.toUpperCase();
        int oldLength = oldPattern.length();
        for (StructureEntry se : structureData)
        {
            // The search ignores case, but the replacement is inserted as given. For example,
            // keyword "DevA_X" with old "deva" and new "DevB" becomes "DevB_X". An empty old
            // pattern matches at 0 and puts the new pattern in front of every keyword.
            int idx = se.getKeyword().toUpperCase().indexOf(oldPatternUpper);
            if (idx >= 0)
            {
                String newKeyword = se.getKeyword().substring(0, idx) + newPattern
                        + se.getKeyword().substring(idx + oldLength);
                se.setKeyword(newKeyword);
            }
        }
    }

    /**
     * Appends the string appendix to the keyword if
     * it doesn't end with the string in all structureData entries.
     *
     * @param appendix
     */
    public void appendToKeywords(String appendix)
    {
        // Keywords that already end with the appendix are left alone, so repeated calls do not
        // stack it. For example, with "_A", "X" becomes "X_A" and "X_A" stays as it is.
        structureData.stream()
                .filter(e -> !e.getKeyword().endsWith(appendix))
                .forEach(e -> e.setKeyword(e.getKeyword() + appendix));
    }

    public TFormat getInputDataFormat()
    {
        return inputFormat;
    }

    public void setInputDataFormat(TFormat format)
    {
        this.inputFormat = format;
        this.daqRecord.setInputFormat(format.getValue());
    }

    /**
     * Sets all formats in this DatabaseEntry to new value. Resulting formats of every
     * StructureEntry within this DatabaseEntry are updated.
     *
     * @param format
     */
    public void setFormatToAll(TFormat format)
    {
        // Input format, output format and every structure entry all receive the same format, in
        // that order.
        this.setInputDataFormat(format);
        this.setFormat(format);
        this.structureData.forEach(d -> d.setFormat(format));
    }

    /**
     * Obtains the first keyword from this entry
     *
     * @return The keyword as String or null if the keyword array is empty
     */
    public String getKeywordExample()
    {
        // The result is null for an entry without structure data.
        return structureData.isEmpty() ? null : structureData.get(0).getKeyword();
    }
}
