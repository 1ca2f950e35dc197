package de.pellerio.tine.apps.ensadmin;

import java.util.Objects;

/**
 * A group of the group name server. A group made in this application is new until its first
 * member has been added, because the group server knows a group only by its members.
 */
public class Group {

	public final String name;
	private boolean isNew;

	public Group(String name) {
		this(name, false);
	}

	public Group(String name, boolean isNew) {
		this.name = name;
		this.isNew = isNew;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Group && Objects.equals(name, ((Group) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
