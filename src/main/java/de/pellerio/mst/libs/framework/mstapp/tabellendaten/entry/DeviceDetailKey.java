package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

import de.pellerio.mst.libs.framework.mstapp.tabellendaten.CompositeKey;

/**
 * The composite parts are held in this order: 0 = devGrNr, 1 = devNo, 2 = userKey. Equality, hash
 * and ordering all delegate to CompositeKey.
 */
public class DeviceDetailKey implements Comparable<DeviceDetailKey> {
	private final CompositeKey key;

	/**
	 * Erzeugt einen DefaultKey für <code>key</code>.<br/>
	 * devNo wird hier auf {@link Device#RESERVED_DEV_NO_FOR_DEFAULT} gesetzt, Gruppe und
	 * {@link DeviceDetailKey#getUserKey()}-Wert werden von <code>key</code> übernommen.
	 * 
	 * @see CompositeKey
	 */
	public static DeviceDetailKey createDefaultKey(DeviceDetailKey key) {
		// For example, (5, 12, 3) becomes (5, -61, 3).
		return new DeviceDetailKey(key.getDevGrNr(), getMagicKeyValue(), key.getUserKey());
	}

	/**
	 * Wie {@link #createDefaultKey(DeviceDetailKey)}, nur dass hier sowohl devNo als auch
	 * {@link DeviceDetailKey#getUserKey()}-Wert gleich {@link Device#RESERVED_DEV_NO_FOR_DEFAULT} gesetzt wird.
	 * 
	 * @see CompositeKey
	 */
	public static DeviceDetailKey createSuperDefaultKey(DeviceDetailKey key) {
		// For example, (5, 12, 3) becomes (5, -61, -61).
		return new DeviceDetailKey(key.getDevGrNr(), getMagicKeyValue(), getMagicKeyValue());
	}

	public DeviceDetailKey(int devGrNr, int devNo, int userKey) {
		this.key = new CompositeKey(devGrNr, devNo, userKey);
	}

	public DeviceDetailKey(DeviceDetail deviceDetail) {
		this(deviceDetail.getDevGrNr(), deviceDetail.getDevNo(), deviceDetail.getUserKey());
	}

	public final int getDevGrNr() {
		// Assumes CompositeKey returns the Integer it was built from at this index.
		return (Integer) key.getKey(0);
	}

	public final int getDevNo() {
		return (Integer) key.getKey(1);
	}

	public final int getUserKey() {
		return (Integer) key.getKey(2);
	}

	public final boolean isDefaultKey() {
		return getDevNo() == getMagicKeyValue();
	}

	public final boolean isSuperDefaultKey() {
		// A super-default key is always also a default key.
		return isDefaultKey() && getUserKey() == getMagicKeyValue();
	}

	@Override
	public int compareTo(DeviceDetailKey other) {
		return key.compareTo(other.key);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DeviceDetailKey)) {
			return false;
		}
		return key.equals(((DeviceDetailKey) other).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key.toString();
	}

	private static int getMagicKeyValue() {
		return Device.RESERVED_DEV_NO_FOR_DEFAULT;
	}
}
