package de.pellerio.tine.addrUtils;

/**
 * What the name server holds about a front end: description, location, hardware, responsible
 * person, version and operating system.
 */
public class FECInfo {

	private final String desc;
	private final String loc;
	private final String hdw;
	private final String resp;
	private final String ver;
	private final String os;

	/** The argument order of the callers (AddFecWindow, DoocsEntry): without a version. */
	public FECInfo(String os, String desc, String loc, String hdw, String resp) {
		this(os, desc, loc, hdw, "", resp);
	}

	public FECInfo(String os, String desc, String loc, String hdw, String ver, String resp) {
		this.desc = desc;
		this.loc = loc;
		this.hdw = hdw;
		this.resp = resp;
		this.ver = ver;
		this.os = os;
	}

	public String getDesc() {
		return desc;
	}

	public String getDescription() {
		return desc;
	}

	public String getLoc() {
		return loc;
	}

	public String getLocation() {
		return loc;
	}

	public String getHdw() {
		return hdw;
	}

	public String getHardware() {
		return hdw;
	}

	public String getResp() {
		return resp;
	}

	public String getResponsible() {
		return resp;
	}

	public String getVer() {
		return ver;
	}

	public String getVersion() {
		return ver;
	}

	public String getOs() {
		return os;
	}

	public String toString() {
		return "Description : " + desc + "\nLocation : " + loc + "\nHardware : " + hdw + "\nResponsible : " + resp
				+ "\nVersion : " + ver + "\nOperating System : " + os;
	}
}
