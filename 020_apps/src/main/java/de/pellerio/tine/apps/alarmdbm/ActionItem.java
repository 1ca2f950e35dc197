package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.tine.alarmUtils.CasAction;

import java.util.Objects;

/**
 * Extended CasAction (Tine Interface) for easier GUI operations.
 * 
 */
public class ActionItem implements Cloneable {

	private String email;
	private String context;
	private String server;
	private String property;
	private String archiveContext;
	private String actionSignal;
	private int actionSignalFormat;
	private AlarmDefinition alarmDefinition;
	/**
	 * Every setter raises this flag, and nothing here clears it. The CasAction constructor starts
	 * it at false, and clone copies it as is.
	 */
	boolean changed;
	
	/**
	 * Creates an empty ActionItem
	 */
	public ActionItem() {
		
	}
	
	/**
	 * copies basic information from CasAction, to edit an extra alarmDefinition
	 * (every ActionItem will be related to one specific AlarmDefinition)
	 * 
	 * @param action
	 * @param definition
	 */
	public ActionItem(CasAction action, AlarmDefinition definition) {
		email = action.getEmail();
		context = action.getContext();
		server = action.getServer();
		property = action.getProperty();
		// The CasAction device field is held here as archiveContext; toCasAction writes it back
		// with setDevice, so the two must stay paired.
		archiveContext = action.getDevice();
		actionSignal = action.getActionSignal();
		actionSignalFormat = action.getActionSignalFormat();
		alarmDefinition = definition;
		changed = false;
	}

	public String getEmail() {
		return email;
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

	public String getArchiveContext() {
		return archiveContext;
	}

	public String getActionSignal() {
		return actionSignal;
	}

	public int getActionSignalFormat() {
		return actionSignalFormat;
	}
	
	public AlarmDefinition getAlarmDefinition() {
		return alarmDefinition;
	}
	
	public boolean isChanged() {
		return changed;
	}

	public void setEmail(String email) {
		this.email = email;
		change();
	}

	public void setContext(String archiveContext) {
		this.context = archiveContext;
		change();
	}

	public void setServer(String server) {
		this.server = server;
		change();
	}

	public void setProperty(String property) {
		this.property = property;
		change();
	}

	public void setArchiveContext(String archiveContext) {
		this.archiveContext = archiveContext;
		change();
	}

	public void setActionSignal(String actionSignal) {
		this.actionSignal = actionSignal;
		change();
	}

	public void setActionSignalFormat(int actionSignalFormat) {
		this.actionSignalFormat = actionSignalFormat;
		change();
	}
	
	public void setAlarmDefinition(AlarmDefinition alarmDefinition) {
		this.alarmDefinition = alarmDefinition;
		change();
	}
	
	private void change() {
		changed = true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(actionSignal, actionSignalFormat, alarmDefinition, archiveContext, changed, context, email,
				property, server);
	}

	/**
	 * Equality and hashCode both include the changed flag, so an edited item never equals an
	 * unedited copy with the same data. Any setter call changes the hash.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ActionItem))
			return false;
		ActionItem other = (ActionItem) obj;
		return Objects.equals(actionSignal, other.actionSignal)
				&& Objects.equals(actionSignalFormat, other.actionSignalFormat)
				&& Objects.equals(alarmDefinition, other.alarmDefinition)
				&& Objects.equals(archiveContext, other.archiveContext) && Objects.equals(changed, other.changed)
				&& Objects.equals(context, other.context) && Objects.equals(email, other.email)
				&& Objects.equals(property, other.property) && Objects.equals(server, other.server);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(alarmDefinition);
		sb.append("] ");
		// An empty email marks an event-trigger item, so the archive context is shown instead of
		// an address.
		if (email.isEmpty()) {
			sb.append("event: ");
			sb.append(getArchiveContext());
		}
		else {
			sb.append("mailto: ");
			sb.append(getEmail());
		}
		return sb.toString();
	}

	/**
	 * for cloning just this object (note: AlarmDefinitions is *not* cloned, because there should be no clone, and only one internal representation of the alarm record)
	 */
	@Override
	public ActionItem clone() {
		ActionItem item = new ActionItem();
		item.email = new String(email); // copy the strings instead of sharing the references
		item.context = new String(context);
		item.server = new String(server);
		item.property = new String(property);
		item.archiveContext = new String(archiveContext);
		item.actionSignal = new String(actionSignal);
		item.actionSignalFormat = actionSignalFormat;
		// Every clone shares this AlarmDefinition reference with the original.
		item.alarmDefinition = alarmDefinition; // this is *not* cloned, as said above
		item.changed = changed;
		
		return item;
	}
	
	/**
	 * method to get the CasAction representation of the ActionItem+AlarmDefinition combination. This omits the changed flag.
	 * @return The Tine Interface Class CasAction with all set data
	 */
	public CasAction toCasAction() {
		CasAction result = new CasAction();
		result.setEmail(email);
		result.setContext(context);
		result.setServer(server);
		result.setProperty(property);
		result.setDevice(archiveContext);
		result.setActionSignal(actionSignal);
		result.setActionSignalFormat(actionSignalFormat);
		// alarmDefinition must be set before this call, since its code becomes the alarm code of
		// the CasAction.
		result.setAlarmCode(alarmDefinition.getCode());
		return result;
	}
}
