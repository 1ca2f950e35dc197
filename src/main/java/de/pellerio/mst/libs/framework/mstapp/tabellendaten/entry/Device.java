/*
 * Table entry for one device, keyed by its device number, with its name as second key and the
 * number of its device group.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

public class Device extends AEntry2<Integer, String> {
	public final static String FIELD_DEV_GR_NR = "devGrNr";
	public final static String FIELD_DEV_NO = "devNo";
	public final static String FIELD_DEV_NAME = "devName";
	
	/**
	 * Negative value kept for default entries; DeviceDetailKey puts it in the devNo slot to form
	 * default keys.
	 */
	public static final int RESERVED_DEV_NO_FOR_DEFAULT = -61;

	public final int devGrNr;
	public final int devNo;
	public final String devName;

	public Device(int devGrNr, int devNo, String devName) {
		super();
		if (devNo < 0) {
			// Sonst wird der Sondereintrag zum Default überschrieben
			throw new IllegalArgumentException("Device Xtor: devN0 darf nicht kleiner Null sein.");
		} else if (devName == null) {
			throw new NullPointerException("Device Xtor: devName darf nicht null sein.");
		}
		this.devGrNr = devGrNr;
		this.devNo = devNo;
		this.devName = devName;

		// This runs inside the superclass constructor, so a subclass's getDevGrNoSoll is called
		// before that subclass's own fields are set, and its result must not depend on them.
		if (this instanceof IDeviceGenauEinerGruppe) {
			handleIDGEG((IDeviceGenauEinerGruppe) this);
		}
	}

	/**
	 * Gibt die Nr. der {@link DeviceGruppe} zurück, zu dieser das Device gehört.
	 */
	public int getDevGrNo() {
		return devGrNr;
	}

	public int getDevNo() {
		return devNo;
	}

	public String getDevName() {
		return new String(devName);
	}

	/**
	 * Combines this device's group and number with the given userKey into the key used by
	 * DeviceDetail entries.
	 */
	public DeviceDetailKey getDeviceDetailKey(int userKey) {
		return new DeviceDetailKey(getDevGrNo(), getDevNo(), userKey);
	}

	@Override
	public boolean inSeinenWertenGleich(AEntry<Integer> otherEntry) {
		if (otherEntry instanceof Device) {
			Device other = (Device) otherEntry;
			return this.devGrNr == other.devGrNr && this.devNo == other.devNo
					&& this.devName.equals(other.devName);
		} else {
			return false;
		}
	}

	@Override
	public String getKey2() {
		return getDevName();
	}

	@Override
	public Integer getKey() {
		return getDevNo();
	}

	/**
	 * A mismatch is only logged, and the device is still created with the group number it was
	 * given.
	 */
	private void handleIDGEG(IDeviceGenauEinerGruppe iDGEG) {
		int devGrNoSoll = iDGEG.getDevGrNoSoll();
		if (devGrNr != devGrNoSoll) {
			String msg = "Schlechte Device Gruppen Nr.: Erwartet " + devGrNoSoll + ". " + "Bekommen " + devGrNr + ". ";
			Logger.SWFW.error(msg);
		}
	}
}
