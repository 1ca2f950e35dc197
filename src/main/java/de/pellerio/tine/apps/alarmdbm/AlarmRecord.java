package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.tine.alarmUtils.CasDb;

import java.util.ArrayList;

/**
 * Editable row of the alarm database. The changed, actionItemsChanged and extraSystemsChanged
 * flags record what needs writing back. loaded becomes true only after both the extra alarm
 * systems and the action items have been loaded.
 */
public class AlarmRecord {
	//==============================================================================================
	//  Fields
	//==============================================================================================
	/** Context name */
	private String context;
	/** Monitored target data */
	private String deviceServer;
	/** extension */
	private String extension;
	/** subsystem */
	private String subsystem;
	/** severity level */
	private int severityLevel;
	/** archive level */
	private int archiveLevel;
	/** retention level */
	private int retention;
	/** alarm level */
	private int alarmLevel;
	/** alarm system */
	private int alarmSystem;
	/** extra alarm systems */
	private ArrayList<Integer> extraAlarmSystems;
	/** indicates if the extra alarm systems are loaded */
	private boolean extraAlarmSystemsLoaded;
	/** action items */
	private ArrayList<ActionItem> actionItems;
	/** indicates if the action items are loaded */
	private boolean actionItemsLoaded;
	/** off line flag */
	private boolean offline;
	/** running flag */
	private boolean running;
	/** name not null */
	private String name;
	/** changed or not */
	private boolean changed;
	/** changed action items or not */
	private boolean actionItemsChanged;
	/** changed extra alarm systems or not */
	private boolean extraSystemsChanged;
	/** loaded or not */
	private boolean loaded;
	/** local or not */
	private boolean local;
	private boolean deleted;

	//==============================================================================================
	//  Constructors
	//==============================================================================================

	/**
	 * Instantiates a new alarm record.
	 */
	public AlarmRecord() {
		extraAlarmSystems = new ArrayList<>();
		extraAlarmSystemsLoaded = false;
		actionItems = new ArrayList<>();
		actionItemsLoaded = false;
		deleted = false;
		context = "";
		deviceServer = "";
		extension = "";
		subsystem = "";
		severityLevel = 1;
		archiveLevel = 0;
		retention = 0;
		// Default alarm level 9 is the same code as AlarmLevel.ERROR.
		alarmLevel = 9;
		alarmSystem = 0;
		offline = false;
		running = false;
		name = "";
		changed = false;
		loaded = false;
		// A record built with this constructor counts as local; one built from a CasDb does not.
		local = true;
	}

	public AlarmRecord(final CasDb cdb) {
		extraAlarmSystems = new ArrayList<>();
		extraAlarmSystemsLoaded = false;
		actionItems = new ArrayList<>();
		actionItemsLoaded = false;
		deleted = false;
		context = cdb.getContext().trim();
		deviceServer = cdb.getServer().trim();
		extension = cdb.getArcExt().trim();
		subsystem = cdb.getSubsystem().trim();
		severityLevel = cdb.getSeverityLevel();
		archiveLevel = cdb.getArchiveLevel();
		retention = cdb.getRetention();
		alarmLevel = cdb.getAlarmLevel();
		alarmSystem = cdb.getAlarmSystem();
		// The database offline field is a bit set: bit 0x01 is offline and bit 0x02 is running.
		// toCasDb packs them back the same way.
		offline = (cdb.getOffline() & 0x01) != 0;
		running = (cdb.getOffline() & 0x02) != 0;
		// The name is "/context/server" built from the trimmed values, e.g. "/HERA/MAGNETS".
		name = new StringBuilder(70).append('/').append(getContext()).append('/').append(getDeviceServer()).toString();
		changed = false;
		loaded = false;
		local = false;
	}

	//==============================================================================================
	//  Interface
	//==============================================================================================

	/**
	 * @return the database context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @return the monitored target context
	 */
	public String getDeviceServer() {
		return deviceServer;
	}

	/**
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @return the subsystem
	 */
	public String getSubsystem() {
		return subsystem;
	}

	/**
	 * @return the severity level
	 */
	public int getSeverityLevel() {
		return severityLevel;
	}

	/**
	 * @return the archive level
	 */
	public int getArchiveLevel() {
		return archiveLevel;
	}

	/**
	 * @return the retention
	 */
	public int getRetention() {
		return retention;
	}

	/**
	 * @return the alarm level
	 */
	public int getAlarmLevel() {
		return alarmLevel;
	}

	/**
	 * @return the alarm system
	 */
	public int getAlarmSystem() {
		return alarmSystem;
	}

	/**
	 * @return the extraAlarmSystems
	 */
	public int[] getExtraAlarmSystems() {
		int[] array = new int[extraAlarmSystems.size()];
		for (int i = 0; i < extraAlarmSystems.size(); i++) {
			array[i] = extraAlarmSystems.get(i).intValue();
		}
		return array;
	}

	public int[] getExtraAlarmSystemsForWriting() {
		// The primary alarm system is written first, followed by the extras. Example: alarmSystem
		// 4 with extras [7, 9] gives [4, 7, 9].
		int[] array = new int[extraAlarmSystems.size() + 1];
		array[0] = alarmSystem;
		for (int i = 0; i < extraAlarmSystems.size(); i++) {
			array[i + 1] = extraAlarmSystems.get(i).intValue();
		}
		return array;
	}

	/**
	 * @return the off line indicator
	 */
	public boolean getOffline() {
		return offline;
	}

	/**
	 * @return the running indicator
	 */
	public boolean getRunning() {
		return running;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the changed status
	 */
	public boolean isChanged() {
		return changed;
	}

	public boolean isChangedInAnyWay() {
		return changed || actionItemsChanged || extraSystemsChanged;
	}

	/**
	 * @return the actionItemsChanged
	 */
	public boolean areActionItemsChanged() {
		return actionItemsChanged;
	}

	/**
	 * @return the extraSystemsChanged
	 */
	public boolean areExtraSystemsChanged() {
		return extraSystemsChanged;
	}

	/**
	 * @return the loaded status
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * @return the local flag
	 */
	public boolean isLocal() {
		return local;
	}

	public ActionItem[] getActionItems() {
		return actionItems.toArray(new ActionItem[actionItems.size()]);
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(final String context) {
		this.context = context;
		change();
	}

	/**
	 * @param deviceServer the server to set
	 */
	public void setDeviceServer(final String deviceServer) {
		this.deviceServer = deviceServer;
		// A severity level of 0 is raised to 1 whenever a server is assigned. Other values are
		// kept.
		if (severityLevel == 0) {
			severityLevel = 1;
		}
		change();
	}

	/**
	 * @param extension the extension to set
	 */
	public void setExtension(final String extension) {
		this.extension = extension;
		change();
	}

	/**
	 * @param subsystem the subsystem to set
	 */
	public void setSubsystem(final String subsystem) {
		this.subsystem = subsystem;
		change();
	}

	/**
	 * @param severityLevel the severity level to set
	 */
	public void setSeverityLevel(final int severityLevel) {
		this.severityLevel = severityLevel;
		change();
	}

	/**
	 * @param archiveLevel the archive level to set
	 */
	public void setArchiveLevel(final int archiveLevel) {
		this.archiveLevel = archiveLevel;
		change();
	}

	/**
	 * @param retention the retention to set
	 */
	public void setRetention(final int retention) {
		this.retention = retention;
		change();
	}

	/**
	 * @param alarmLevel the alarm level to set
	 */
	public void setAlarmLevel(final int alarmLevel) {
		this.alarmLevel = alarmLevel;
		change();
	}

	/**
	 * @param alarmSystem the alarm system to set
	 */
	public void setAlarmSystem(final int alarmSystem) {
		this.alarmSystem = alarmSystem;
		change();
	}

	/**
	 * @param extraAlarmSystems the extra alarm systems to set
	 */
	public void setExtraAlarmSystems(final int[] extraAlarmSystems) {

		// Replacing an empty list with null or an empty array is a no-op, so the extra-systems
		// flag stays unset. A null argument on a non-empty list clears it and marks it changed.
		if (this.extraAlarmSystems.size() == 0 && (extraAlarmSystems == null || extraAlarmSystems.length == 0)) {
			return;
		}
		this.extraAlarmSystems.clear();
		if (extraAlarmSystems != null) {
			for (int i : extraAlarmSystems) {
				this.extraAlarmSystems.add(i);
			}
		}
		changeExtraAlarmSystems();
	}

	/**
	 * @param extraAlarmSystems the extra alarm systems to set
	 */
	public void loadExtraAlarmSystems(final int[] extraAlarmSystems) {

		// Loading replaces the list without setting any changed flag. Unlike setExtraAlarmSystems,
		// a null array is not accepted here.
		this.extraAlarmSystems.clear();
		for (int i : extraAlarmSystems) {
			this.extraAlarmSystems.add(i);
		}
		load(0);
	}

	/**
	 * @param offline the off line to set
	 */
	public void setOffline(final boolean offline) {
		this.offline = offline;
		change();
	}

	/**
	 * @param running the running to set
	 */
	public void setRunning(final boolean running) {
		this.running = running;
		change();
	}

	public void setName(final String name) {
		this.name = name;
		change();
	}

	/**
	 * @param actions the actionItems to set
	 */
	public void setActionItems(final ActionItem[] actions) {
		if (actionItems.size() == 0 && (actions == null || actions.length == 0)) {
			return;
		}

		actionItems.clear();
		if (actions != null) {
			for (ActionItem i : actions) {
				actionItems.add(i);
			}
		}
		changeActionItems();
	}

	/**
	 * @param actions the actionItems to set
	 */
	public void loadActionItems(final ActionItem[] actions) {
		// Same as setActionItems, but it marks the items as loaded instead of changed. A null
		// array leaves the list empty.
		actionItems.clear();
		if (actions != null) {
			for (ActionItem i : actions) {
				actionItems.add(i);
			}
		}
		load(1);
	}

	/** sets list changed */
	public void change() {
		changed = true;
	}

	/** sets a not changed list */
	public void setNotChanged() {
		changed = false;
	}

	/** sets the extra alarm systems changed */
	private void changeExtraAlarmSystems() {
		extraSystemsChanged = true;
	}

	/** sets the action items changed */
	private void changeActionItems() {
		actionItemsChanged = true;
	}

	/**
	 * Index 0 marks the extra alarm systems as loaded and index 1 the action items. Any other
	 * index only rechecks the combined flag.
	 */
	private void load(final int index) {
		switch (index) {
			case 0:
				extraAlarmSystemsLoaded = true;
				break;
			case 1:
				actionItemsLoaded = true;
			default:
				break;
		}
		// loaded never goes back to false here, so once both parts are loaded it stays set.
		if (extraAlarmSystemsLoaded && actionItemsLoaded) {
			loaded = true;
		}
	}

	//==============================================================================================
	//  Overridden Methods
	//==============================================================================================

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An empty name falls back to "/context/server" built from the current fields.
		if (getName().isEmpty()) {
			sb.append('/');
			sb.append(getContext());
			sb.append('/');
			sb.append(getDeviceServer());
		} else {
			sb.append(getName());
		}
		return sb.toString();
	}

	public CasDb toCasDb() {
		int off = 0;
		off = offline ? off | 0x01 : off;
		off = running ? off | 0x02 : off;
		// Deletion overrides both flag bits: the whole offline field becomes -1 regardless of
		// offline and running.
		if (deleted) {
			off = -1;
		}
		CasDb db = new CasDb();
		db.setContext(context);
		db.setServer(deviceServer);
		db.setArcExt(extension);
		db.setSubsystem(subsystem);
		db.setSeverityLevel(severityLevel);
		db.setArchiveLevel(archiveLevel);
		db.setRetention(retention);
		db.setAlarmLevel(alarmLevel);
		db.setAlarmSystem(alarmSystem);
		db.setOffline(off);
		return db;
	}

	/**
	 * @see Object#clone()
	 */
	@Override
	protected AlarmRecord clone() {
		// The copy keeps the no-argument constructor's values for name, deleted and the two
		// list-changed flags. All other state, including local, is copied.
		AlarmRecord newRecord = new AlarmRecord();
		newRecord.context = new String(context);
		newRecord.deviceServer = new String(deviceServer);
		newRecord.extension = new String(extension);
		newRecord.subsystem = new String(subsystem);
		newRecord.severityLevel = severityLevel;
		newRecord.archiveLevel = archiveLevel;
		newRecord.retention = retention;
		newRecord.alarmLevel = alarmLevel;
		newRecord.alarmSystem = alarmSystem;
		newRecord.extraAlarmSystems = new ArrayList<>();
		for (Integer i : this.extraAlarmSystems) {
			newRecord.extraAlarmSystems.add(new Integer(i.intValue()));
		}
		newRecord.extraAlarmSystemsLoaded = extraAlarmSystemsLoaded;
		newRecord.actionItems = new ArrayList<>();
		for (ActionItem ai : actionItems) {
			// Action items are cloned one by one, so edits to the copy's items do not reach this
			// record.
			newRecord.actionItems.add(ai.clone());
		}
		newRecord.actionItemsLoaded = actionItemsLoaded;
		newRecord.offline = offline;
		newRecord.running = running;
		newRecord.changed = changed;
		newRecord.loaded = loaded;
		newRecord.local = local;
		return newRecord;
	}

	public void addExtraAlarmSystem(int systemCode) {
		// Sets only the general changed flag, not extraSystemsChanged.
		extraAlarmSystems.add(Integer.valueOf(systemCode));
		change();
	}

	/**
	 * The argument is a list position, not a system code: the int overload of remove deletes by
	 * index. -1 stands for "nothing selected".
	 */
	public void removeSelectedExtraAlarmSystem(final int index) {
		if (index == -1) {
			return;
		}
		extraAlarmSystems.remove(index);
		change();
	}

	public void addActionItem(final ActionItem item) {
		actionItems.add(item);
		change();
	}

	/**
	 * Removes the first item equal to val. The record is marked changed even when no item matched.
	 */
	public void removeActionItem(final ActionItem val) {
		if (val == null) {
			return;
		}
		actionItems.remove(val);
		change();
	}

	public void delete() {
		deleted = true;
		change();
	}
}
