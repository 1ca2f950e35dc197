/*
 * Describes one application as a fixed-layout tagged structure named DaemonApp, which is what is
 * sent to a daemon. Strings are kept in fixed-size char arrays and numbers in one-element arrays.
 * All of them are registered as named fields in initStructure, so the setters write into the
 * registered storage instead of replacing it. Equality and hashing look only at the app id and the
 * trimmed path.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.tine.structUtils.TTaggedStructure;

import java.util.Arrays;

public class Application extends TTaggedStructure {
	
	/**
	 * Not registered as a structure field, and the copy constructor does not copy it.
	 */
	private McsAppInfo associate;

	public enum WindowState {
		
		NORMAL,
		MINIMIZED,
		MAXIMIZED;
		
		/**
		 * Maps 0, 1 and 2 to NORMAL, MINIMIZED and MAXIMIZED by ordinal, and any other value, e.g.
		 * -1 or 3, to NORMAL. The order of the constants is therefore part of the stored values.
		 */
		public static WindowState forValue(int val) {
			if ( val > -1 && val < 3 )
				return values()[val];
			
			// default to normal window
			return NORMAL;
		}
	}
	
	public void setAssociate(McsAppInfo associate) {
		this.associate = associate;
	}
	
	public McsAppInfo getAssociate() {
		return this.associate;
	}

	/**
	 * Fixed capacities: 32 characters for the name, 256 for path and working directory, and 1024
	 * for parameters. Longer strings are cut to fit.
	 */
	private char[] name = new char[32];
	private int[] appId = new int[1]; // default value 0
	private int[] pid = new int[1];
	private short[] windowState = new short[1];
	private char[] path = new char[256];
	private char[] workingDirectory = new char[256];
	private char[] parameters = new char[1024];
	private short[] x = new short[1];
	private short[] y = new short[1];
	private short[] width = new short[1];
	private short[] height = new short[1];

	/**
	 * Both constructors call this right after super. Fields are registered as strings first, then
	 * ids and window state, then geometry.
	 */
	private void initStructure() {
		this.addField(this.name, "name");
		this.addField(this.path, "path");
		this.addField(this.workingDirectory, "workDir");
		this.addField(this.parameters, "parameters");

		this.addField(this.appId, "appId");
		this.addField(this.pid, "pid");
		this.addField(this.windowState, "windowState");

		this.addField(this.x, "x");
		this.addField(this.y, "y");
		this.addField(this.width, "width");
		this.addField(this.height, "height");
		this.initDone();
	}
	
	public WindowState getWindowState() {
		return WindowState.forValue(this.windowState[0]);
	}

	public void setWindowState(WindowState windowState) {
		this.windowState[0] = (short) windowState.ordinal();
	}
	
	public Application() {
		super("DaemonApp");
		this.initStructure();
	}

	/**
	 * Copies through getters and setters, so strings are trimmed and truncated again. The
	 * associate is not copied.
	 */
	public Application(Application a) {
		super("DaemonApp");
		this.initStructure();
		this.setParameters(a.getParameters());
		this.setProcessName(a.getProcessName());
		this.setPath(a.getPath());
		this.setWorkingDirectory(a.getWorkingDirectory());

		this.setHeight(a.getHeight());
		this.setWidth(a.getWidth());
		this.setWindowState(a.getWindowState());
		this.setX(a.getX());
		this.setY(a.getY());

		this.setAppId(a.getAppId());
		this.setPid(a.getPid());
	}

	/**
	 * Reads up to the first NUL, e.g. a, b, NUL, c gives ab. A full array without a NUL yields all
	 * of its characters.
	 */
	private static String charToString(char[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++)
			if (array[i] != '\0')
				sb.append(array[i]);
			else
				break;
		return sb.toString();
	}

	public int getPid() {
		return this.pid[0];
	}

	public void setPid(int pid) {
		this.pid[0] = pid;
	}

	public int getAppId() {
		return this.appId[0];
	}

	public String getProcessName() {
		return charToString(this.name).trim();
	}

	public String getPath() {
		return charToString(this.path).trim();
	}

	public String getParameters() {
		return charToString(this.parameters).trim();
	}

	public String getWorkingDirectory() {
		return charToString(this.workingDirectory).trim();
	}

	public int getX() {
		return this.x[0];
	}

	public int getY() {
		return this.y[0];
	}

	public int getWidth() {
		return this.width[0];
	}

	public int getHeight() {
		return this.height[0];
	}

	public void setAppId(int appId) {
		this.appId[0] = appId;
	}
	
	public void setProcessName(String processName) {
		// A null name is stored as an empty string. The other string setters do the same.
		if (processName == null)
			pushChars("", this.name);
		else
			pushChars(processName, this.name);
	}

	public void setPath(String path) {
		if (path == null)
			pushChars("", this.path);
		else
			pushChars(path, this.path);
	}

	public void setWorkingDirectory(String workingDirectory) {
		if (workingDirectory == null)
			pushChars("", this.workingDirectory);
		else
			pushChars(workingDirectory, this.workingDirectory);
	}

	public void setParameters(String parameters) {
		if (parameters == null)
			pushChars("", this.parameters);
		else
			pushChars(parameters, this.parameters);
	}

	public void setX(int x) {
		// Coordinates and sizes are cast to short, so values outside -32768 to 32767 wrap.
		this.x[0] = (short) x;
	}

	public void setY(int y) {
		this.y[0] = (short) y;
	}

	public void setWidth(int width) {
		this.width[0] = (short) width;
	}

	public void setHeight(int height) {
		this.height[0] = (short) height;
	}

	/**
	 * Clears the array, then copies at most c.length characters. For example, a 40-character name
	 * keeps its first 32 characters and has no NUL terminator, which charToString handles by
	 * reading to the end of the array.
	 */
	private static void pushChars(String s, char[] c) {
		Arrays.fill(c, '\0');
		if (s == null)
			s = "";
		int len = s.length();
		Arrays.fill(c, '\0');
		if (len > c.length)
			len = c.length;
		s.getChars(0, len, c, 0);
	}

	@Override
	public int hashCode() {
	    // Uses the trimmed path, as equals does, so structures with the same id and path hash
	    // alike.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + Arrays.hashCode(this.appId);
	    result = prime * result + getPath().hashCode();
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
	    Application other = (Application) obj;
	    if (!Arrays.equals(this.appId, other.appId))
	        return false;
	    if (!getPath().equals(other.getPath()))
	        return false;
	    return true;
	}
	
}
