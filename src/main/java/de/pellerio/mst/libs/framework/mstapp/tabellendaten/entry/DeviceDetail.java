/*
 * Abstract entry for per-device detail data, keyed by a DeviceDetailKey built from group number,
 * device number and a user key.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

public abstract class DeviceDetail extends AEntry<DeviceDetailKey> {
	final DeviceDetailKey key;

	public DeviceDetail(DeviceDetailKey key) {
		super();
		this.key = key;
	}

	/**
	 * The third argument becomes the key's userKey.
	 */
	public DeviceDetail(int devGrNr, int devNo, int gruppe) {
		this(new DeviceDetailKey(devGrNr, devNo, gruppe));
	}

	@Override
	public DeviceDetailKey getKey() {
		return key;
	}

	public final int getDevGrNr() {
		return getKey().getDevGrNr();
	}

	public final int getDevNo() {
		return getKey().getDevNo();
	}

	public final int getUserKey() {
		return getKey().getUserKey();
	}

	/**
	 * Equal values here means equal keys only; fields added by subclasses are not compared.
	 */
	@Override
	public boolean inSeinenWertenGleich(AEntry<DeviceDetailKey> otherEntry) {
		if (otherEntry instanceof DeviceDetail) {
			DeviceDetail other = (DeviceDetail) otherEntry;
			return this.key.equals(other.key);
		} else {
			return false;
		}
	}
}
