/*
 * Holds one alarm action as an editable item: it is built from a CasAction plus the
 * AlarmDefinition it belongs to, and toCasAction turns it back into a CasAction carrying that
 * definition's code. Every public setter marks the item as changed, while the constructors and
 * setEmailSilently do not. That flag takes part in equals, hashCode and clone. toString picks a
 * mail, annotate or event label from the fields.
 */
package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.tine.alarmUtils.CasAction;

import java.util.Objects;

public class ActionItem implements Cloneable {
	public static final String ANNOTATE = "ANNOTATE";

	private String email;
	private String context;
	private String server;
	private String property;
	private String device;
	private String actionSignal;
	private String actionFilter;
	private int actionSignalFormat;
	private AlarmDefinition alarmDefinition;
	/**
	 * Stays false after either constructor and becomes true through any public setter; it is never
	 * reset to false here.
	 */
	private boolean changed;

	public ActionItem() {
		super();
	}

	/**
	 * The definition comes from the caller, not from the action, and the new item starts with
	 * changed false.
	 */
	public ActionItem(CasAction a, AlarmDefinition definition) {
		super();
		this.email = a.getEmail();
		this.context = a.getContext();
		this.server = a.getServer();
		this.property = a.getProperty();
		this.device = a.getDevice();
		this.actionSignal = a.getActionSignal();
		this.actionSignalFormat = a.getActionSignalFormat();
		this.alarmDefinition = definition;
		this.actionFilter = a.getActionFilter();
		this.changed = false;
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

	public String getDevice() {
		return device;
	}

	public String getActionSignal() {
		return actionSignal;
	}

	public int getActionSignalFormat() {
		return actionSignalFormat;
	}

	public String getActionFilter() {
		return actionFilter;
	}

	public AlarmDefinition getAlarmDefinition() {
		return alarmDefinition;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setEmail(final String email) {
		setEmailSilently(email);
		change();
	}

	/**
	 * Package-private variant of setEmail that stores the value without marking the item changed.
	 */
	void setEmailSilently(final String email) {
		this.email = email;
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

	public void setDevice(String device) {
		this.device = device;
		change();
	}

	public void setActionFilter(String filter) {
		this.actionFilter = filter;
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
		this.changed = true;
	}

	@Override
	public int hashCode() {
		// The changed flag is hashed too, so hashCode agrees with equals.
		return Objects.hash(actionSignal, actionSignalFormat, actionFilter, alarmDefinition, device, changed, context,
				email, property, server);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ActionItem)) {
			return false;
		}
		final ActionItem other = (ActionItem) obj;
		// Two items with the same data but different changed flags are not equal; the int format
		// is boxed for Objects.equals.
		return Objects.equals(this.actionSignal, other.actionSignal)
				&& Objects.equals(this.actionSignalFormat, other.actionSignalFormat)
				&& Objects.equals(this.actionFilter, other.actionFilter)
				&& Objects.equals(this.alarmDefinition, other.alarmDefinition)
				&& Objects.equals(this.device, other.device) && Objects.equals(this.changed, other.changed)
				&& Objects.equals(this.context, other.context) && Objects.equals(this.email, other.email)
				&& Objects.equals(this.property, other.property) && Objects.equals(this.server, other.server);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Result looks like "[def] mailto: addr" when email is non-empty; otherwise "[def]
		// annotate: prop" when actionSignal is ANNOTATE in any letter case, for example
		// "annotate"; otherwise "[def] event: device".
		sb.append('[').append(alarmDefinition).append(']').append(' ');
		if (!email.isEmpty()) {
			sb.append("mailto: ").append(getEmail());
		} else if (ANNOTATE.equalsIgnoreCase(actionSignal)) {
			sb.append("annotate: ").append(getProperty());
		} else {
			sb.append("event: ").append(getDevice());
		}
		return sb.toString();
	}

	@Override
	public ActionItem clone() {
		// Copies through the no-arg constructor rather than super.clone(); the copy shares the
		// same AlarmDefinition instance and keeps the changed flag as it is.
		ActionItem item = new ActionItem();
		item.email = email;
		item.context = context;
		item.server = server;
		item.property = property;
		item.device = device;
		item.actionSignal = actionSignal;
		item.actionSignalFormat = actionSignalFormat;
		item.alarmDefinition = alarmDefinition;
		item.actionFilter = actionFilter;
		item.changed = changed;
		return item;
	}

	public CasAction toCasAction() {
		CasAction r = new CasAction();
		r.setEmail(this.email);
		r.setContext(this.context);
		r.setServer(this.server);
		r.setProperty(this.property);
		r.setDevice(this.device);
		r.setActionSignal(this.actionSignal);
		r.setActionSignalFormat(this.actionSignalFormat);
		// Only the definition's code goes into the CasAction, so alarmDefinition must be set by
		// this point; the changed flag is not carried over.
		r.setAlarmCode(this.alarmDefinition.getCode());
		r.setActionFilter(this.actionFilter);
		return r;
	}

}
