/*
 * Builds the System tab of the about dialog. Captions sit in column 0 and values in column 1 of a
 * grid, and the values come from JVM system properties. The constructor first lays out components
 * obtained through lazy getters, then initializeData reads the properties field and writes the OS,
 * the Java version and vendor, java.home and the classpath into those same components. Each getter
 * creates its component on first call and returns that instance afterwards, so layout and data
 * filling always work on one shared set of widgets.
 */
package de.pellerio.tine.apps.common.beans.about;

import com.cosylab.gui.components.HyperLinkLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * the SystemTab class is responsible for presentation of system information, as OS and Java platform.
 */
public class SystemTabPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JLabel systemOSPropertyLabel;
	/**
	 * Shows the Java version and vendor as text, and its hyperlink points at the vendor URL taken
	 * from the system properties.
	 */
	private HyperLinkLabel systemJavaPropertyLabel;
	private JTextArea systemJavaClasspathPropertyArea;
	private JTextArea systemJavaDirPropertyArea;
	/**
	 * Scroll panes wrapping the directory and classpath text areas, so long paths can be scrolled
	 * instead of widening the dialog.
	 */
	private JScrollPane classpathScroll, dirScroll;

	/** Information for the system view */
	private Properties properties = System.getProperties();

	/**
	 * Creates the system information presenting panel
	 */
	public SystemTabPanel() {
		initialize();
		// Replaces the placeholder texts "os" and "Java Version" that the getters set when they
		// create the labels.
		initializeData();
	}

	/**
	 * This method initializes the panel.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());

		JLabel titleLabel = new JLabel("System Information");
		titleLabel.setFont(titleLabel.getFont().deriveFont(18f));

		add(
				titleLabel,
				new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(11, 11, 5, 11), 0, 0));
		add(new JLabel("Operating System:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 11, 5, 5), 0, 0));
		add(new JLabel("Java Version:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 11, 5, 5), 0, 0));
		add(new JLabel("Java Directory:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 11, 5, 5), 0, 0));
		// This caption row and the classpath scroll pane both have weighty 1.0, so the classpath
		// row takes all spare vertical space while the rows above keep their preferred height.
		add(new JLabel("Java Classpath:"), new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 11, 5, 5), 0, 0));

		add(getSystemOSPropertyLabel(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
		add(getSystemJavaPropertyLabel(), new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
		// Fills its cell in both directions but has weighty 0.0, so the java.home area grows only
		// horizontally.
		add(getDirScroll(), new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 11), 0, 0));
		add(getClasspathScroll(), new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 11, 11), 0, 0));
	}

	private JScrollPane getDirScroll() {
		if (dirScroll == null) {
			dirScroll = new JScrollPane(getSystemJavaDirPropertyArea());
		}
		return dirScroll;
	}

	private JScrollPane getClasspathScroll() {
		if (classpathScroll == null) {
			classpathScroll = new JScrollPane(getSystemJavaClasspathPropertyArea());
		}
		return classpathScroll;
	}

	private JLabel getSystemOSPropertyLabel() {
		if (systemOSPropertyLabel == null) {
			systemOSPropertyLabel = new JLabel();
			systemOSPropertyLabel.setText("os");
		}
		return systemOSPropertyLabel;
	}

	private HyperLinkLabel getSystemJavaPropertyLabel() {
		if (systemJavaPropertyLabel == null) {
			systemJavaPropertyLabel = new HyperLinkLabel();
			try {
				// If the vendor URL property is not a valid URI, the exception is printed and the
				// label keeps its text without a working link.
				systemJavaPropertyLabel.setHyperLink(getVendorURI());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			systemJavaPropertyLabel.setText("Java Version");
		}
		return systemJavaPropertyLabel;
	}

	private JTextArea getSystemJavaClasspathPropertyArea() {
		if (systemJavaClasspathPropertyArea == null) {
			systemJavaClasspathPropertyArea = new JTextArea();
			systemJavaClasspathPropertyArea.setBounds(0, 0, 160, 120);
			systemJavaClasspathPropertyArea.setMargin(new Insets(1, 3, 1, 3));
			// Read-only, but the text can still be selected and copied.
			systemJavaClasspathPropertyArea.setEditable(false);
		}
		return systemJavaClasspathPropertyArea;
	}
	
	private JTextArea getSystemJavaDirPropertyArea() {
		if (systemJavaDirPropertyArea == null) {
			systemJavaDirPropertyArea = new JTextArea();
			systemJavaDirPropertyArea.setBounds(0, 0, 160, 120);
			systemJavaDirPropertyArea.setMargin(new Insets(1, 3, 1, 3));
			systemJavaDirPropertyArea.setEditable(false);
		}
		return systemJavaDirPropertyArea;
	}

	//---------------------------------------------------------------
	// Helper methods
	//---------------------------------------------------------------

	private String getVendorURI() {
		// Each helper returns null when the property is missing, and string concatenation in
		// initializeData then shows the word "null".
		return properties.getProperty("java.vendor.url");
	}

	private String getOSName() {
		return properties.getProperty("os.name");
	}

	private String getOSVersion() {
		return properties.getProperty("os.version");
	}

	private String getOSArch() {
		return properties.getProperty("os.arch");
	}

	private String getJavaVersion() {
		return properties.getProperty("java.version");
	}

	private String getJavaVendor() {
		return properties.getProperty("java.vendor");
	}

	private String getJavaClasspath() {
		return properties.getProperty("java.class.path");
	}

	private String getJavaDir() {
		return properties.getProperty("java.home");
	}

	private void initializeData() {
		getSystemOSPropertyLabel().setText(getOSName() + " " + getOSVersion() + " (" + getOSArch() + ")");
		getSystemJavaPropertyLabel().setText("Java " + getJavaVersion() + " by " + getJavaVendor());
		// The path separator is used as a regular expression, so with ":" a value such as
		// "a.jar:b.jar" turns into "a.jar" and "b.jar" on separate lines.
		getSystemJavaClasspathPropertyArea().setText(
				getJavaClasspath().replaceAll(System.getProperty("path.separator"), "\n"));
		
		getSystemJavaDirPropertyArea().setText(getJavaDir());
		
		// Set the scrolls to the initial position
		getClasspathScroll().getHorizontalScrollBar().setValue(0);
		// setText may move the caret and scroll the view, so both bars are reset to 0 after the
		// text is set.
		getClasspathScroll().getVerticalScrollBar().setValue(0);
		getDirScroll().getHorizontalScrollBar().setValue(0);
		getDirScroll().getVerticalScrollBar().setValue(0);
	}
}
