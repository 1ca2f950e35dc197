/*
 * Dialog that collects twelve text values describing a front-end computer and one of its servers,
 * then exports them to the ENS in a single call. Each index in `LABELS` is the same index in
 * `labels` and `fields`, and `sendToENS`, `setFields`, `setType` and `requestFocus` all address
 * fields by that index. `sendToENS` copies the texts on the event thread and builds `FECAddr`,
 * `FECInfo` and `SrvAddr` on the engine's executor. It passes them to `engine.exportToENS`, and
 * the outcome text is posted back to `sendToENSLabel`. Version and responsible person are not
 * fields; they are kept from the last `setFields` call and read at export time.
 */
package de.pellerio.tine.apps.ensadmin;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.addrUtils.FECAddr;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

@AutoScalable
public class AddFecWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	public static enum Type {
		FEC, SERVER, ALIAS
	};

	/**
	 * Fixed size given to every text field in both parameter panels.
	 */
	private final Dimension DIM = new Dimension(110, 20);

	/**
	 * The order of these labels fixes the field indices used everywhere, for example 2 is the port
	 * offset and 9 the export name, so reordering them changes what `sendToENS`, `setFields` and
	 * `setType` read or write.
	 */
	private static final String[] LABELS = new String[] { "FEC Name:",
			"IP Addr:", "Port Offset:", "MAC Addr:", "OS:", "Location:",
			"Subsystem:", "Hardware:", "Context:", "Export Name:",
			"Local Name:", "Description:" };

	private JPanel newFecParametersPanel;
	private JPanel newServerParametersPanel;
	private JLabel[] labels;
	private JTextField[] fields;

	private JButton sendToENSButton;
	private JButton cancelButton;
	private JLabel sendToENSLabel;
	private JPanel contentPanel;

	private ENSAdminEngine engine;

	public AddFecWindow(ENSAdminEngine engine) {
		super();
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		setTitle("Add FEC to ENS");
		setContentPane(getContentPanel());
		pack();
		setIconImage(Utilities.getImage("ensadministration.png"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();

			// Both arrays must exist before the two panel getters below run, because those getters
			// index into them.
			labels = Arrays.stream(LABELS).map(JLabel::new)
					.toArray(JLabel[]::new);
			fields = Arrays.stream(LABELS).map(l -> new JTextField())
					.toArray(JTextField[]::new);

			contentPanel.setLayout(new GridBagLayout());

			contentPanel.add(getNewFecParametersPanel(), Utilities.gbc(0, 0, 1,
					3, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, 11, 11, 11, 3));
			contentPanel
					.add(getNewServerParametersPanel(),
							Utilities.gbc(1, 0, 1, 1, 1.0, 1.0,
									GridBagConstraints.NORTHWEST,
									GridBagConstraints.BOTH, 11, 3, 11, 11));

			sendToENSButton = new JButton("Send");
			sendToENSButton.addActionListener(e -> sendToENS());

			cancelButton = new JButton("Close");
			cancelButton.addActionListener(e -> dispose());

			JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
			Utilities.addToGridPanel(buttonPanel, new Component[] { sendToENSButton, cancelButton });

			contentPanel.add(buttonPanel, Utilities.gbc(1, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 11,
					3, 11, 11));

			sendToENSLabel = new JLabel("");
			contentPanel.add(sendToENSLabel, Utilities.gbc(1, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, 11, 3,
					11, 11));
		}
		return contentPanel;
	}

	private void sendToENS() {

		// Runs on the engine's executor, so the export does not block the event thread. Field
		// values are read on the event thread first, and the result label is updated there.
		final String[] texts = Arrays.stream(fields).map(JTextField::getText)
				.toArray(String[]::new);
		engine.getExecutorService().execute(() -> {
			try {
				FECAddr fecAddr = new FECAddr();
				fecAddr.setFecName(texts[0]);
				fecAddr.setIpAddr(texts[1]);
				// A blank port offset leaves the `FECAddr` default; non-numeric text such as "abc"
				// makes `parseInt` throw, which the catch below turns into a "failed" label.
				if ((texts[2] != null)
						&& (texts[2].trim().length() > 0)) {
					fecAddr.setPortOffset(Integer.parseInt(texts[2].trim()));
				}

				FECInfo fecInfo = null;
				// The constructor that takes a version is used only when `fecVersion` is
				// non-blank; with the initial "" the five-argument form is chosen.
				if ((fecVersion != null) && !fecVersion.trim().isEmpty()) {
					// The arguments come in the order OS (4), description (11), location (5),
					// hardware (7), which differs from the field order.
					fecInfo = new FECInfo(texts[4],
							texts[11], texts[5],
							texts[7], fecVersion, fecResponsible);
				} else {
					fecInfo = new FECInfo(texts[4],
							texts[11], texts[5],
							texts[7], fecResponsible);
				}

				// The MAC address (field 3) is never read when building the export.
				SrvAddr devAddr = new SrvAddr(fecAddr);
				devAddr.subSystem = texts[6];
				devAddr.eqmContext = texts[8];
				devAddr.expName = texts[9];
				devAddr.eqmName = texts[10];

				// The return code is turned into readable text, and the label is set on the event
				// thread because this code runs on the executor.
				int cc = engine.exportToENS(devAddr, fecInfo);
				String s = "Send '" + texts[0] + "' to ENS: "
						+ TErrorList.toString(cc);
				SwingUtilities.invokeLater(() -> sendToENSLabel.setText(s));
			} catch (Exception e) {
				engine.reportException(e);
				SwingUtilities.invokeLater(() -> sendToENSLabel.setText("Send '" + texts[0]
						+ "' to ENS: failed"));
			}
		});

	}

	protected JPanel getNewFecParametersPanel() {
		if (newFecParametersPanel == null) {
			newFecParametersPanel = new JPanel();
			newFecParametersPanel.setBorder(new TitledBorder("FEC Parameters"));
			newFecParametersPanel.setLayout(new GridBagLayout());

			// the MAC address field (index 3) is not shown
			for (int i = 0; i < 8; i++) {
				if (i != 3) {
					newFecParametersPanel.add(labels[i], Utilities.gbc(0, i, 1,
							1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, 2));

					Utilities.setFixedSize(fields[i], DIM);
					newFecParametersPanel.add(fields[i], Utilities.gbc(1, i, 1,
							1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, 2));
				}
			}
		}
		return newFecParametersPanel;
	}

	protected JPanel getNewServerParametersPanel() {
		if (newServerParametersPanel == null) {
			newServerParametersPanel = new JPanel();
			newServerParametersPanel.setBorder(new TitledBorder(
					"Server Parameters"));
			newServerParametersPanel.setLayout(new GridBagLayout());

			// Rows 0 to 3 of this panel hold fields 8 to 11 (context, export name, local name,
			// description).
			for (int i = 0; i < 4; i++) {
				newServerParametersPanel.add(labels[i + 8], Utilities.gbc(0, i,
						1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, 2));

				Utilities.setFixedSize(fields[i + 8], DIM);
				newServerParametersPanel.add(fields[i + 8], Utilities.gbc(1, i,
						1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, 2));
			}
		}
		return newServerParametersPanel;
	}

	private String fecVersion = "";
	private String fecResponsible = "";

	/**
	 * The first twelve parameters follow the `LABELS` order; `version` and `responsible` are
	 * stored for the next `sendToENS`, and may be null, which selects the constructor without a
	 * version.
	 */
	public void setFields(String fecName, String ip, String port, String mac,
			String os, String location, String subsystem, String hardware,
			String context, String export, String local, String description,
			String version, String responsible) {
		fields[0].setText(fecName);
		fields[1].setText(ip);
		fields[2].setText(port);
		fields[3].setText(mac);
		fields[4].setText(os);
		fields[5].setText(location);
		fields[6].setText(subsystem);
		fields[7].setText(hardware);
		fields[8].setText(context);
		fields[9].setText(export);
		fields[10].setText(local);
		fields[11].setText(description);

		fecVersion = version;
		fecResponsible = responsible;
	}

	/**
	 * Index 3 is ignored because the MAC field is never added to a panel and cannot take focus.
	 */
	public void requestFocus(int fieldIndex) {
		if (fieldIndex == 3)
			return;
		fields[fieldIndex].requestFocus();
	}

	/**
	 * With FEC every field is editable; with SERVER only 3, 8, 9, 10 and 11 stay editable; with
	 * ALIAS only 3, 8 and 9. `server` is used only in the ALIAS title, and a null type changes
	 * nothing.
	 */
	public void setType(Type type, String server) {
		if (type == Type.FEC) {
			for (int i = 0; i < fields.length; i++)
				fields[i].setEditable(true);
			setTitle("Add FEC to ENS");
		} else if (type == Type.SERVER) {
			for (int i = 0; i < fields.length; i++) {
				if ((i != 9) && (i != 8) && (i != 3) && (i != 10) && (i != 11)) {
					fields[i].setEditable(false);
				} else {
					fields[i].setEditable(true);
				}
			}
			setTitle("Add Server to ENS");
		} else if (type == Type.ALIAS) {
			for (int i = 0; i < fields.length; i++) {
				if ((i != 9) && (i != 8) && (i != 3)) {
					fields[i].setEditable(false);
				} else {
					fields[i].setEditable(true);
				}
			}
			setTitle("Add an Alias of the Server " + server);
		}
	}
}
