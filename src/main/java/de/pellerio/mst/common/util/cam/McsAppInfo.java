package de.pellerio.mst.common.util.cam;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One application managed by CAM: how it is launched (path, arguments, launcher, file type), on
 * which host (daemon), its stored window layout, and while it runs its status, port, process and
 * controller. Listeners learn of status changes under the property RUNNING_STATUS.
 */
public class McsAppInfo {

	/**
	 * Running state of an application.
	 */
	public enum Info {
		RUN, STOPPED, LAUNCHED, ERROR;

		/**
		 * @return true if the application may be started: it is STOPPED or ended in ERROR.
		 */
		public boolean isRunnable() {
			return this == STOPPED || this == ERROR;
		}
	}

	public static final String RUNNING_STATUS = "runningStatus";

	/** The type attribute of a saved McsAppInfo; AppGroup reads any other type as a console app. */
	static final String TYPE = "MscAppInfo";

	/** The class that starts jnlp files when no other launcher is given. */
	private static final String JNLP_STARTER = "de.pellerio.mst.libs.ser.jaws.Starter";

	protected String path = "";
	protected String daemon = "";
	protected String title = "";
	protected String description = "";
	protected String iconPath = "";
	protected String arguments = "";
	protected String workingDirectory = "";
	protected String launcher = "";
	protected String fileType = "";

	private final List<FrameGeometry> storedFrames = new ArrayList<FrameGeometry>();

	private volatile Info runningStatus = Info.STOPPED;
	private Process process;
	private int port = -1;
	private AppController controller;
	private boolean selected;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	protected McsAppInfo() {
	}

	/**
	 * An application file picked by the user, e.g. a jnlp file.
	 */
	public McsAppInfo(File file) {
		this(file.getAbsolutePath());
	}

	/**
	 * A jnlp file on a web server: title, description and icon are read from it.
	 */
	public McsAppInfo(URL url) {
		path = url.toString();
		fileType = "jnlp";
		launcher = defaultLauncher(fileType);
		readJnlp(url);
	}

	/**
	 * An application path; the file type follows from its extension. A jnlp file (local or http)
	 * is read for title, description and icon.
	 */
	public McsAppInfo(String path) {
		this.path = path == null ? "" : path.trim();
		fileType = fileTypeOf(this.path);
		launcher = defaultLauncher(fileType);
		if (isJnlpType()) {
			try {
				URL url = this.path.contains("://") ? new URL(this.path) : new File(this.path).toURI().toURL();
				readJnlp(url);
			} catch (MalformedURLException e) {
				System.out.println("--ERROR: bad jnlp location " + this.path + ": " + e);
			}
		}
		if (title.isEmpty()) {
			title = new File(this.path).getName();
		}
	}

	/**
	 * An application as save(IndentFileWriter) wrote it. Unknown tags are ignored.
	 */
	public McsAppInfo(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element e = (Element) child;
				String tag = e.getTagName();
				String text = e.getTextContent().trim();
				if (tag.equalsIgnoreCase("path")) {
					path = text;
				} else if (tag.equalsIgnoreCase("daemon")) {
					daemon = text;
				} else if (tag.equalsIgnoreCase("title")) {
					title = text;
				} else if (tag.equalsIgnoreCase("description")) {
					description = text;
				} else if (tag.equalsIgnoreCase("icon")) {
					iconPath = text;
				} else if (tag.equalsIgnoreCase("arguments")) {
					arguments = text;
				} else if (tag.equalsIgnoreCase("workingDirectory")) {
					workingDirectory = text;
				} else if (tag.equalsIgnoreCase("launcher")) {
					launcher = text;
				} else if (tag.equalsIgnoreCase("fileType")) {
					fileType = text;
				} else if (tag.equalsIgnoreCase("frame")) {
					FrameGeometry fg = new FrameGeometry(e.getAttribute("id"));
					fg.x = intAttribute(e, "x");
					fg.y = intAttribute(e, "y");
					fg.width = intAttribute(e, "width");
					fg.height = intAttribute(e, "height");
					fg.setState(intAttribute(e, "state"));
					storedFrames.add(fg);
				}
			}
		}
		if (fileType.isEmpty()) {
			fileType = fileTypeOf(path);
		}
	}

	private static int intAttribute(Element e, String name) {
		try {
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static String fileTypeOf(String path) {
		String name = path.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || name.contains(" ")) {
			return "exe";
		}
		return name.substring(dot + 1).toLowerCase();
	}

	/**
	 * jnlp files are started by the jaws starter of this installation; other files run themselves.
	 */
	private static String defaultLauncher(String fileType) {
		if (!"jnlp".equalsIgnoreCase(fileType)) {
			return "";
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return java + " -cp " + System.getProperty("java.class.path") + " " + JNLP_STARTER;
	}

	/**
	 * Takes the title, the first description and the default (or first) icon of the jnlp.
	 */
	private void readJnlp(URL url) {
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(in);
			Element root = doc.getDocumentElement();
			title = firstText(root, "title");
			description = firstText(root, "description");
			NodeList icons = root.getElementsByTagName("icon");
			String href = "";
			for (int i = 0; i < icons.getLength(); i++) {
				Element icon = (Element) icons.item(i);
				if (href.isEmpty() || icon.getAttribute("kind").isEmpty() || "default".equals(icon.getAttribute("kind"))) {
					href = icon.getAttribute("href");
				}
			}
			if (!href.isEmpty() && !href.contains("://")) {
				String codebase = root.getAttribute("codebase");
				if (codebase.isEmpty()) {
					codebase = url.toString().substring(0, url.toString().lastIndexOf('/'));
				}
				href = codebase + (codebase.endsWith("/") || href.startsWith("/") ? "" : "/") + href;
			}
			iconPath = href;
		} catch (IOException e) {
			System.out.println("--ERROR: cannot read jnlp " + url + ": " + e);
		} catch (Exception e) {
			System.out.println("--ERROR: cannot parse jnlp " + url + ": " + e);
		}
	}

	private static String firstText(Element root, String tag) {
		NodeList list = root.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	/**
	 * The type attribute written by save.
	 */
	String getType() {
		return TYPE;
	}

	/**
	 * Writes an application element that McsAppInfo(Element) (or AppGroup, by the type) reads back.
	 * The layout of the running application's frames replaces the stored one.
	 */
	void save(IndentFileWriter fw) {
		AppController c = controller;
		if (c != null) {
			FrameGeometry[] current = c.getFramesGeometry();
			if (current.length > 0) {
				storedFrames.clear();
				for (FrameGeometry fg : current) {
					storedFrames.add(fg);
				}
			}
		}
		try {
			fw.write("<application type=\"" + getType() + "\">\r\n");
			fw.indentInc();
			writeTag(fw, "path", path);
			writeTag(fw, "daemon", daemon);
			writeTag(fw, "title", title);
			writeTag(fw, "description", description);
			writeTag(fw, "icon", iconPath);
			writeTag(fw, "arguments", arguments);
			writeTag(fw, "workingDirectory", workingDirectory);
			writeTag(fw, "launcher", launcher);
			writeTag(fw, "fileType", fileType);
			for (FrameGeometry fg : storedFrames) {
				fw.write("<frame id=\"" + escapeXml(fg.getFrameId()) + "\" x=\"" + fg.x + "\" y=\"" + fg.y + "\" width=\""
						+ fg.width + "\" height=\"" + fg.height + "\" state=\"" + fg.getState() + "\"/>\r\n");
			}
			fw.indentDec();
			fw.write("</application>\r\n");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private static void writeTag(IndentFileWriter fw, String tag, String value) throws IOException {
		fw.write("<" + tag + ">" + escapeXml(value) + "</" + tag + ">\r\n");
	}

	private static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Pushes the stored window layout to the running application.
	 */
	void applyDefaultSettings() {
		AppController c = controller;
		if (c != null && !storedFrames.isEmpty()) {
			c.setFramesGeometry(storedFrames.toArray(new FrameGeometry[storedFrames.size()]));
		}
	}

	public List<FrameGeometry> getStoredFramesConfiguration() {
		return storedFrames;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	public Info getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(Info status) {
		Info old = runningStatus;
		runningStatus = status;
		pcs.firePropertyChange(RUNNING_STATUS, old, status);
	}

	public void setRunningInfo(RunningAppInfo info) {
		if (info == null) {
			setRunningInfo(null, -1);
		} else {
			setRunningInfo(info.getProcess(), info.getPort());
		}
	}

	public synchronized void setRunningInfo(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	public synchronized int getPort() {
		return port;
	}

	public synchronized Process getProcess() {
		return process;
	}

	public AppController getController() {
		return controller;
	}

	public void setController(AppController controller) {
		this.controller = controller;
	}

	public String getPath() {
		return path;
	}

	public String getDaemon() {
		return daemon;
	}

	public void setDaemon(String daemon) {
		this.daemon = daemon == null ? "" : daemon;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getArguments() {
		return arguments;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public String getLauncher() {
		return launcher;
	}

	public String getFileType() {
		return fileType;
	}

	public boolean isJnlpType() {
		return "jnlp".equalsIgnoreCase(fileType);
	}

	/** An executable, or a legacy application that runs like one. */
	public boolean isExeType() {
		return "exe".equalsIgnoreCase(fileType) || "legacy".equalsIgnoreCase(fileType);
	}

	public boolean isLinkType() {
		return "lnk".equalsIgnoreCase(fileType);
	}

	/** No daemon, or the local host: CAM itself launches the application. */
	public boolean isLocal() {
		return daemon == null || daemon.isEmpty() || "localhost".equalsIgnoreCase(daemon);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return title + " (" + path + (daemon.isEmpty() ? "" : " @" + daemon) + ")";
	}
}
