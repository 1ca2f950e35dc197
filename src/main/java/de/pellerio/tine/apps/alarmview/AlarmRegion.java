/*
 * Holds one alarm region's name, ids, its fatal, error and warning counts, and its selected and
 * suppressed flags, firing property change events when these change. The reported severity follows
 * the counts in order of precedence. Suppression clears the selection and blocks selecting until
 * lifted. Equality and hashing use only id and name, so counts and flags never affect them.
 */
package de.pellerio.tine.apps.alarmview;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;

import java.util.Objects;

public class AlarmRegion extends PropertyChangeSupportAdapter {

	private final String name;
	private final int id;
	private final int continuousId;
	private int fatalAlarms;
	private int errorAlarms;
	private int warningAlarms;
	private boolean selected;
	private boolean suppressed;

	public AlarmRegion(String name, int id, int continuousId) {
		super(false);
		this.name = name;
		this.id = id;
		this.continuousId = continuousId;
	}

	/**
	 * @return the continuousId
	 */
	public int getContinuousId() {
		return continuousId;
	}

	public Severity getSeverity() {
		// Highest count level wins: counts 0, 2 and 5 give Error.
		if (fatalAlarms > 0)
			return Severity.Fatal;
		if (errorAlarms > 0)
			return Severity.Error;
		if (warningAlarms > 0)
			return Severity.Warning;
		return Severity.NoAlarm;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getFatalAlarms() {
		return fatalAlarms;
	}

	public int getErrorAlarms() {
		return errorAlarms;
	}

	public int getWarningAlarms() {
		return warningAlarms;
	}

	public void setAlarms(int fatalAlarms, int errorAlarms, int warningAlarms) {
		// Identical counts fire no event.
		if ((this.fatalAlarms == fatalAlarms) && (this.errorAlarms == errorAlarms) && (this.warningAlarms == warningAlarms))
			return;
		this.fatalAlarms = fatalAlarms;
		this.errorAlarms = errorAlarms;
		this.warningAlarms = warningAlarms;
		firePropertyChange("alarms", null, this);
	}

	public String getTooltip() {
		// Counts follow as fatal/error/warning, for example "(0/2/5)".
		return new StringBuilder(50).append(name).append(' ').append(getSeverity()).append(" (").append(fatalAlarms).append('/')
				.append(errorAlarms).append('/').append(warningAlarms).append(')').toString();
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		// Selecting is ignored while suppressed; deselecting still works.
		if (this.suppressed && selected)
			return;
		if (this.selected == selected)
			return;
		this.selected = selected;
		firePropertyChange("selected", !selected, selected);
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected && !suppressed;
	}

	/**
	 * @param suppressed the suppressed to set
	 */
	public void setSuppressed(boolean suppressed) {
		if (this.suppressed == suppressed)
			return;
		this.suppressed = suppressed;
		// Suppressing deselects and lifting suppression reselects; the selected event fires before
		// the suppressed event.
		setSelected(!suppressed);
		firePropertyChange("suppressed", !suppressed, suppressed);
	}

	/**
	 * @return the suppressed
	 */
	public boolean isSuppressed() {
		return suppressed;
	}

	public String getAlarmText() {
		return new StringBuilder(50).append(fatalAlarms).append('/').append(errorAlarms).append('/').append(warningAlarms).toString();
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, keeping hash codes consistent with equality.
		return Objects.hash(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AlarmRegion other = (AlarmRegion) obj;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}
}
