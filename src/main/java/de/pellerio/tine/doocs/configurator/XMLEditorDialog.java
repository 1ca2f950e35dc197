/*
 * Shows a modal Swing dialog in which the user picks properties in a PropertySelectorPanel and
 * turns them into one of two small XML formats, or reads such XML back to preselect properties.
 * The mca flag, set through setMCA, picks the format for both directions, so it should be set
 * before setXML is called or OK is pressed. OK stores the generated text in the xml field and
 * closes only when generation returned text, while Cancel clears it. Callers read the result with
 * getXML once the modal dialog returns.
 */
package de.pellerio.tine.doocs.configurator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLEditorDialog extends JDialog {

	private static final String TAG_PSCHED = "PSCHED";
	private static final String TAG_PROP = "PROP";
	private static final String TAG_LIST = "LIST";
	private static final String TAG_MCAP = "MCAP";
	private static final String TAG_NAME = "NAME";
	private static final String TAG_TYPE = "TYPE";

	private static final long serialVersionUID = 7589355686225648895L;
	private PropertySelectorPanel selectorPanel;
	/**
	 * Result of the last successful OK; null until then and after Cancel.
	 */
	private String xml;
	/**
	 * True selects MCAP, false (the default) selects PSCHED, for both generating and parsing.
	 */
	private boolean mca;

	public XMLEditorDialog() {
		// Being modal, setVisible(true) blocks the caller until OK or Cancel disposes the dialog.
		setModal(true);
		setSize(600, 400);
		setTitle("Select Properties and Generate XML");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initialize();
	}

	private void initialize() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		selectorPanel = new PropertySelectorPanel();
		// The selector spans both columns and takes all extra space; the two buttons sit below it
		// in row 1.
		contentPanel.add(selectorPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null result (empty selection or a type that cannot be mapped) keeps the dialog
				// open so the user can change the selection.
				xml = mca ? generateMCAXML() : generatePSCHEDXML();
				if (xml != null) {
					dispose();
				}
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears any earlier result so getXML reports that nothing was chosen.
				xml = null;
				dispose();
			}
		});
		// OK alone takes the horizontal weight and anchors east, which pushes both buttons to the
		// right edge.
		contentPanel.add(okButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		contentPanel.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		setContentPane(contentPanel);
	}

	/**
	 * Generates MCAP xml for the selected properties
	 * 
	 * <pre>
	 * &lt;LIST&gt;
	 * &lt;MCAP&gt;
	 *   &lt;NAME&gt;P&lt;/NAME&gt;&lt;TYPE&gt;FLOAT&lt;/TYPE&gt;
	 *   &lt;NAME&gt;STATUS_HW&lt;/NAME&gt;&lt;TYPE&gt;INT&lt;/TYPE&gt;
	 *   &lt;NAME&gt;IO_STATUS&lt;/NAME&gt;&lt;TYPE&gt;INT&lt;/TYPE&gt;
	 *   &lt;NAME&gt;IO_STATUS_INSTR&lt;/NAME&gt;&lt;TYPE&gt;INT&lt;/TYPE&gt;
	 * &lt;/MCAP&gt;
	 * &lt;/LIST&gt;
	 * </pre>
	 * 
	 * @return the xml, or null if nothing is selected or a property cannot be processed
	 */
	String generateMCAXML() {
		// Counts the properties fully written; it is only incremented after a property's TYPE
		// element, so after a failure it points at the property that failed, e.g. index 2 when the
		// third one fails.
		int index = 0;
		Property[] properties = selectorPanel.getSelectedProperties();
		if (properties.length == 0) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder(5000);
			sb.append('<').append(TAG_LIST).append(">\n");
			sb.append('<').append(TAG_MCAP).append(">\n");
			for (Property p : properties) {
				sb.append('<').append(TAG_NAME).append('>');
				sb.append(p.getName());
				sb.append("</").append(TAG_NAME).append('>');
				sb.append('<').append(TAG_TYPE).append('>');
				// getXMLType may throw UnsupportedOperationException for a type it cannot map; the
				// catch below reports it and the method returns null.
				sb.append(Utilities.getXMLType(p.getType()));
				sb.append("</").append(TAG_TYPE).append(">\n");
				index++;
			}
			sb.append("</").append(TAG_MCAP).append(">\n");
			sb.append("</").append(TAG_LIST).append(">");
			// The generated text is also echoed to standard output.
			System.out.println(sb.toString());
			return sb.toString();
		} catch (UnsupportedOperationException e) {
			JOptionPane.showMessageDialog(this,
					"Error processing property " + properties[index] + ".\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}

	/**
	 * Generates PSCHED xml for the selected properties
	 * 
	 * <pre>
	 * &lt;PSCHED&gt;&lt;PROP&gt;X,Y,X1&lt;/PROP&gt;&lt;/PSCHED&gt;
	 * </pre>
	 * 
	 * @return the xml, or null if nothing is selected or a property cannot be processed
	 */
	String generatePSCHEDXML() {
		int index = 0;
		Property[] properties = selectorPanel.getSelectedProperties();
		if (properties.length == 0) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder(1000);
			sb.append('<').append(TAG_PSCHED).append('>');
			sb.append('<').append(TAG_PROP).append('>');
			for (Property p : properties) {
				sb.append(p.getName());
				index++;
				// The comma goes only between names, so A, B and C give "A,B,C" with no trailing
				// comma.
				if (index < properties.length) {
					sb.append(',');
				}
			}
			sb.append("</").append(TAG_PROP).append('>');
			sb.append("</").append(TAG_PSCHED).append('>');
			System.out.println(sb.toString());
			return sb.toString();
		} catch (UnsupportedOperationException e) {
			JOptionPane.showMessageDialog(this,
					"Error processing property " + properties[index] + ".\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}

	/**
	 * @return the xml
	 */
	public String getXML() {
		return xml;
	}

	public void select(String facility, String device, String location) {
		HashMap<String, String> selection = new HashMap<String, String>();
		selection.put("facility", facility);
		selection.put("device", device);
		selection.put("location", location);
		// The preset uses the keys facility, device and location; reload makes the panel apply it.
		selectorPanel.selector.setPredefinedSelection(selection);
		selectorPanel.reload();
	}

	public void setMCA(boolean mca) {
		this.mca = mca;
	}

	/**
	 * Parses a fixed MCAP sample and prints every child of the root element, including the
	 * whitespace text nodes between the tags.
	 */
	public static void main(String[] args) throws Exception {
		String xml = "<LIST>\r" + "<MCAP>\r" + " <NAME>P</NAME><TYPE>FLOAT</TYPE>\r"
				+ " <NAME>STATUS_HW</NAME><TYPE>INT</TYPE>\r"
				+ " <NAME>IO_STATUS</NAME><TYPE>INT</TYPE>\r"
				+ " <NAME>IO_STATUS_INSTR</NAME><TYPE>INT</TYPE>\r" + " </MCAP>\r" + " </LIST>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		doc.getDocumentElement().normalize();
		Node n = doc.getFirstChild();
		NodeList list = n.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node m = list.item(i);
			System.out.println(m);
		}
	}

	/**
	 * Parses the given xml and selects the properties it lists.
	 * 
	 * @param xml
	 */
	public void setXML(String xml) {
		// Null or blank input clears the selection by passing null to the panel.
		if (xml == null || xml.trim().isEmpty()) {
			selectorPanel.setSelectedProperties(null);
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no DTDs, so no external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			// With the doctype feature set above, any DOCTYPE makes parse throw, which ends in the
			// catch below.
			doc.getDocumentElement().normalize();
			// Looks for a top-level LIST and then its first MCAP child, matching tag names
			// case-insensitively.
			if (mca) {
				NodeList children = doc.getChildNodes();
				NodeList props = null;
				// find MCAP tag
				listLoop: for (int i = 0; i < children.getLength(); i++) {
					Node list = children.item(i);
					if (list.getNodeName().equalsIgnoreCase(TAG_LIST)) {
						NodeList tagList = list.getChildNodes();
						for (int j = 0; j < tagList.getLength(); j++) {
							Node mcap = tagList.item(j);
							if (mcap.getNodeName().equalsIgnoreCase(TAG_MCAP)) {
								props = mcap.getChildNodes();
								break listLoop;
							}
						}
					}
				}
				ArrayList<Property> properties = new ArrayList<Property>();
				String lastName = null;
				// Pairs each TYPE with the NAME read most recently; whitespace text nodes match
				// neither branch. For example, NAME P followed by TYPE FLOAT yields one Property
				// named P with the DOOCS type for FLOAT, while a TYPE with no NAME before it
				// yields a null name.
				for (int i = 0; i < props.getLength(); i++) {
					Node n = props.item(i);
					if (n.getNodeName().equalsIgnoreCase(TAG_NAME)) {
						lastName = n.getTextContent();
					} else if (n.getNodeName().equalsIgnoreCase(TAG_TYPE)) {
						properties.add(
								new Property("", "", "", lastName, Utilities.getDOOCSType(n.getTextContent()), null));
						lastName = null;
					}
				}
				selectorPanel.setSelectedProperties(properties.toArray(new Property[properties.size()]));
				return;
			}
			// Takes the text of the first PROP inside a top-level PSCHED element.
			String propText = null;
			NodeList list = doc.getChildNodes();
			// find PROP tag
			pschedLoop: for (int i = 0; i < list.getLength(); i++) {
				Node psched = list.item(i);
				if (psched.getNodeName().equalsIgnoreCase(TAG_PSCHED)) {
					NodeList pschedList = psched.getChildNodes();
					for (int j = 0; j < pschedList.getLength(); j++) {
						Node prop = pschedList.item(j);
						if (prop.getNodeName().equalsIgnoreCase(TAG_PROP)) {
							propText = prop.getTextContent();
							break pschedLoop;
						}
					}
				}
			}
			String[] properties = new String[0];
			if (propText != null && propText.length() > 0) {
				// Splits on commas, so "X,Y,X1" gives three names; spaces around names are kept,
				// and String.split drops trailing empty entries, so "A,B," gives two.
				properties = propText.split("[,]");
			}
			Property[] props = new Property[properties.length];
			for (int i = 0; i < props.length; i++) {
				// PSCHED carries only names, so the other fields stay empty and the type is -1.
				props[i] = new Property("", "", "", properties[i], -1, null);
			}
			selectorPanel.setSelectedProperties(props);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Cannot parse the xml. " + e.getMessage(), "Parsing Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
