package de.pellerio.mst.libs.framework.mstapp.security;

/**
 * This class provides the different security roles.
 */
public class SecurityRole {

	public static final SecurityRole GUEST = new SecurityRole("Guest", 0);
	public static final SecurityRole OPERATEUR = new SecurityRole("Operateur", 1);
	public static final SecurityRole DEVELOPER = new SecurityRole("Developer", 2);

	public static final SecurityRole[] VALUES = new SecurityRole[] { GUEST, OPERATEUR, DEVELOPER };

	/**
	 * The name
	 */
	public final String name;

	/**
	 * The index
	 */
	public final int index;

	/**
	 * This constructor is private, so GUEST, OPERATEUR and DEVELOPER are the only instances. That
	 * lets callers compare roles with ==.
	 */
	private SecurityRole(final String name, final int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * ValueOf method for the enum.
	 * 
	 * @param name
	 *            name of the enum
	 * 
	 * @return the value of the enum or null
	 */
	public final static SecurityRole valueOf(final String name) {
		for (int index = 0; index < VALUES.length; index++) {
			// The match is exact and case-sensitive: "Developer" finds DEVELOPER, but "developer"
			// or null returns null.
			if (VALUES[index].name.equals(name)) {
				return VALUES[index];
			}
		}
		return null;
	}

	/**
	 * Provides the hash code.
	 * 
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#hashCode()
	 */

	@Override
	public int hashCode() {
		// The hash comes from toString, so it depends only on name.
		return toString().hashCode();
	}

	/**
	 * Provides the string representative.
	 * 
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Sicherheits Rolle [" + name + "]";
	}

}
