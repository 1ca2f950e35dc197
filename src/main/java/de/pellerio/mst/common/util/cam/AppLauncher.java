/*
 * Turns an application description into launch commands and starts the application, either as a
 * local process or through DaemonMonitor on a daemon. Both constructors copy the description's
 * fields and then build two command strings. launchingCommand, prefixed with the launcher, is used
 * for a local exec. remoteLaunchingCommand, without the launcher, is packed by prepareForLaunch
 * into an Application structure along with the geometry and identity. The constructor that takes a
 * ConsoleApplicationInfo gives a local launcher with port -1 and no daemon.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationInfo;

import java.util.Map;

public class AppLauncher {
	
	private Process process;
	private final String path;
	private final int port;
	private final boolean jnlpType;
	private final boolean exeType;
	private final boolean linkType;
	
	private String launchingCommand;
	private String remoteLaunchingCommand;
	private final String daemon;
	private final String launcher;
	private final String arguments;
	private final String title;
	private final String workingdir;
	private final FrameGeometry geom;
	private final boolean isLocal;
	/**
	 * Host passed to JNLP apps as CAMHOST. It is LOCALHOST when CAMMainForm.HOSTNAME is null at
	 * class load.
	 */
	private final static String THIS_HOST;
	private McsAppInfo info;
	
	static {
		final String host = CAMMainForm.HOSTNAME;
		if(host == null)
			THIS_HOST = "LOCALHOST"; 
		else
			THIS_HOST = host;
	}

	public AppLauncher(ConsoleApplicationInfo cai) {
		this.path = cai.getApplicationPath();
		this.arguments = cai.getArguments();
		this.jnlpType = cai.getFileType().equalsIgnoreCase("jnlp");
		// The file types exe and legacy are both treated as exe.
		this.exeType = cai.getFileType().equalsIgnoreCase("exe") ||
						cai.getFileType().equalsIgnoreCase("legacy");
		this.linkType = cai.getFileType().equalsIgnoreCase("lnk");
		this.port = -1;
		// With a null daemon, no CAMPORT or CAMHOST JVM options are added for JNLP files.
		this.daemon = null; // not used for local apps
		this.launcher = cai.getLauncher();	
		this.title = cai.getTitle();
		this.workingdir = cai.getWorkingDirectory();
		this.geom = null;
		this.isLocal = true;
		this.buildLaunchingCommand();
	}

	AppLauncher(McsAppInfo mcsAppInfo, int port) {
		this.path = mcsAppInfo.getPath();
		this.arguments = mcsAppInfo.getArguments();
		this.jnlpType = mcsAppInfo.isJnlpType();
		this.exeType = mcsAppInfo.isExeType();
		this.linkType = mcsAppInfo.isLinkType();
		this.port = port;
		this.daemon = mcsAppInfo.getDaemon(); 
		this.title = mcsAppInfo.getTitle();
		this.workingdir = mcsAppInfo.getWorkingDirectory();
		this.launcher = mcsAppInfo.getLauncher();
		// Only the first stored frame configuration, if any, becomes the window geometry sent to
		// the daemon.
		this.geom = mcsAppInfo.getStoredFramesConfiguration().isEmpty() ? null : (FrameGeometry) mcsAppInfo.getStoredFramesConfiguration().get(0);
		this.isLocal = mcsAppInfo.isLocal();
		this.info = mcsAppInfo;
		this.buildLaunchingCommand();
	}
	
	private static final String linkLauncherSuffix = "\"";
	
	/**
	 * For JNLP files on daemon localhost, two -J-D options carrying the port and host are placed
	 * before the path. Example: launcher L, port 5001, path p and arguments a give L
	 * -J-Djnlp.CAMPORT=5001 -J-Djnlp.CAMHOST=host p a. Link files end with a lone quote instead of
	 * arguments. Both strings are trimmed, which drops the spaces left around empty parts.
	 */
	private void buildLaunchingCommand() {	
		if(this.jnlpType) {
			String jvmOptions = "";
			
			if("localhost".equalsIgnoreCase(this.daemon)) {
				StringBuilder sb = new StringBuilder ();
				sb.append(" -J-Djnlp.").append("CAMPORT").append('=').append(this.port);
				sb.append(" -J-Djnlp.").append("CAMHOST").append('=').append(AppLauncher.THIS_HOST);
				jvmOptions = sb.toString();
			}
			
			if(port > -1) {
				remoteLaunchingCommand = jvmOptions + " " + path + " " + arguments;
				this.launchingCommand = launcher + jvmOptions + " " + path + " " + arguments;
			} else {
				remoteLaunchingCommand = jvmOptions + " " + path + " " + arguments;			
				this.launchingCommand = launcher + jvmOptions + " " + path + " " + arguments;
			}
		} else if(this.linkType) {
			remoteLaunchingCommand = path + " " + linkLauncherSuffix;			
			this.launchingCommand = launcher + " " + path + " " + linkLauncherSuffix;
		} else {
			remoteLaunchingCommand = path + " " + arguments;			
			this.launchingCommand = launcher + " " + path + " " + arguments;
		}
		this.launchingCommand = this.launchingCommand.trim();
		this.remoteLaunchingCommand = this.remoteLaunchingCommand.trim();
	}
	
	/**
	 * Copies the current environment as KEY=VALUE strings and appends CAMPORT with this launcher's
	 * port. The resulting array is one longer than the environment.
	 */
	private String[] buildStartingEnv() {
		Map<String, String> ev = System.getenv();
		@SuppressWarnings("unchecked")
		Map.Entry<String, String> [] o = (Map.Entry<String, String>[]) ev.entrySet().toArray(new Map.Entry[ev.size()]);
		String[] s = new String[o.length + 1];
		for(int i=0; i<o.length; i++) {
			Map.Entry<String, String> e = o[i];
			s[i] = e.getKey() + "=" + e.getValue();
		}
		s[o.length] = "CAMPORT=" + port;
		return s;
	}

	/**
	 * Only JNLP and exe types get the launcher as path and the remote command as parameters; for
	 * other types both fields stay empty. The port is used as the app id. Unknown window states
	 * become NORMAL through forValue.
	 */
	public Application prepareForLaunch() {
		Application application = new Application();
		if(this.jnlpType) {
			application.setPath(launcher);
			application.setParameters(this.remoteLaunchingCommand);
		} else if(this.exeType) {
			application.setPath(launcher);
			application.setParameters(this.remoteLaunchingCommand);
		}
		if(geom != null) {
			application.setX(geom.x);
			application.setY(geom.y);
			application.setWidth(geom.width);
			application.setHeight(geom.height);
			Application.WindowState state = Application.WindowState.forValue(geom.getState());
			application.setWindowState(state);
		}
		application.setAppId(port);
		application.setProcessName(title);
		application.setWorkingDirectory(workingdir);	
		application.setAssociate(info);
		return application;
	}
	
	/**
	 * A local launch execs the full command with the extended environment. A remote launch hands
	 * the prepared Application to DaemonMonitor. Any exception is printed and reported as a
	 * RunningAppInfo with a null process and port -1.
	 */
	public RunningAppInfo launch() {

		try {
			System.out.println("Launching command: " + this.launchingCommand);
			if(isLocal) {
				String[] envp = buildStartingEnv();
				process = Runtime.getRuntime().exec(this.launchingCommand, envp);
			} else {
				DaemonMonitor.getInstance().startApplication(daemon, this.prepareForLaunch());
			}
		} catch (Exception ex) {
			System.out.println("--ERROR: starting app: " + this.path + " failed. Error: " + ex);
			return new RunningAppInfo(null, -1);
		}
		return new RunningAppInfo(process, this.port);
	}
}
