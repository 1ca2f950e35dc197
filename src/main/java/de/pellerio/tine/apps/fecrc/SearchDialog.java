/*
 * Shows two linked lists, device servers and FECs, limited to the engine's selected subsystems,
 * and lets the user jump to the chosen entry. Each call to setVisible, and each "fecData" change
 * while the dialog is visible, runs update(), which hands a fresh DataHandler to the engine's
 * executor. The handler fills the list matching the engine's mode with the engine's own data and
 * fills the other list from a TQuery call. Selecting a row in either list selects the matching row
 * in the other, guarded by the shared adjusting flag, and shows that entry's description and
 * version. The search fields scroll each list to a prefix match, and the button passes the
 * selection to engine.setSelectedFEC.
 */
package de.pellerio.tine.apps.fecrc;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.tools.CaseInsensitiveComparator;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.util.RunnableTask;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;

@AutoScalable
public class SearchDialog extends JDialog {
	
	/**
	 * Translucent tint (alpha 30 of 255) painted behind the row that the matching search field
	 * last found.
	 */
	private static final Color LIGHT_BLUE = new Color(0, 0, 100, 30);

	private static final long serialVersionUID = 1L;
	
	private JLabel serverNameLabel;
	private JLabel fecNameLabel;
	private JLabel infoLabel;
	private JLabel subsystemLabel;
	private JLabel subsystem;
	private JLabel descriptionLabel;
	private JTextArea description;
	private JPanel infoPanel;
	private JPanel information;
	private JPanel subsystemPanel;
	private JPanel descriptionPanel;
	/**
	 * Both lists use an AcopComboBoxModel so that DataHandler can replace their whole contents
	 * with setElements.
	 */
	private JList<TableData> serverList;
	private JList<TableData> fecList;
	private JPanel listPanel;
	private JPanel contentPane;
	
	/**
	 * Fills the server and FEC lists: the list matching the current mode gets the
	 * engine's data, the other one is queried from TINE.
	 */
	private class DataHandler implements RunnableTask {
		/**
		 * Set at the end of run even when filling failed, so ping() stops aborting the task once
		 * it has finished.
		 */
		private boolean isDone = false;
		/**
		 * Checked only after the TQuery call returns, so an abort during the query yields an empty
		 * array rather than query results.
		 */
		private boolean aborted = false;
		private boolean fecMode;
		private TableData[] fecData;
		private String[] subsystems;
		private String context;
		private String importance;
		
		public DataHandler(boolean fecMode, TableData[] fecData, String[] subsystems, String context, String importance) {
			this.fecMode = fecMode;
			this.fecData = fecData;
			this.subsystems = subsystems;
			this.context = context;
			this.importance = importance;
		}

		/**
		 * Queries the device servers of the context and keeps those whose subsystem equals one of
		 * the selected subsystems, one pass per subsystem. Each kept entry becomes a TableData
		 * with the xref as third and the name as fourth constructor argument. The final
		 * case-insensitive sort merges the per-subsystem passes into one order.
		 */
		private TableData[] getServers() {
			try { 
				ArrayList<TableData> fecData = new ArrayList<TableData>();
				ServerQuery[] fecs = TQuery.getDeviceServersEx(this.context, "ALL", this.importance); 
				if (this.aborted) {
					return new TableData[0];
				}
				if (fecs != null) {
					for (String s : this.subsystems) {		
						Arrays.stream(fecs).filter(x -> s.equals(x.getSubsystem()))
								.map(mod -> new TableData(mod.getName(), this.context, mod.getXref(), mod.getName(), mod.getSubsystem(), mod))
								.forEach(fecData::add);
					}
				}
				Collections.sort(fecData, CaseInsensitiveComparator.getDefault());
				return fecData.toArray(new TableData[fecData.size()]);
			} catch (Exception e) {
				// Any failure is reported and becomes an empty list, so run still fills the other
				// list.
				engine.reportException(e);
				return new TableData[0];
			}
		}
		
		/**
		 * Same filtering and sorting as getServers, but the data comes from getServersEx, and the
		 * name and xref fill the third and fourth constructor arguments in the reverse order.
		 */
		private TableData[] getFECs() {
			try { 
				ArrayList<TableData> fecData = new ArrayList<TableData>();
				ServerQuery[] fecs = TQuery.getServersEx(this.context, "ALL", this.importance); 
				if (this.aborted) {
					return new TableData[0];
				}
				if (fecs != null) {
					for (String s : this.subsystems) {		
						Arrays.stream(fecs).filter(x -> s.equals(x.getSubsystem()))
								.map(mod -> new TableData(mod.getName(), this.context, mod.getName(), mod.getXref(), mod.getSubsystem(), mod))
								.forEach(fecData::add);
					}
				}
				Collections.sort(fecData, CaseInsensitiveComparator.getDefault());
				return fecData.toArray(new TableData[fecData.size()]);
			} catch (Exception e) {
				engine.reportException(e);
				return new TableData[0];
			}
		}
		

		@Override
		public void abort() {
			this.aborted = true;
		}

		@Override
		public boolean isAborted() {
			return this.aborted;
		}

		@Override
		public boolean isDone() {
			return this.isDone;
		}

		/**
		 * A ping on an unfinished task aborts it, and a finished task ignores it.
		 */
		@Override
		public void ping() {
			if (this.isDone) {
				return;
			}
			this.abort();
		}

		@Override
		public String getName() {
			if (this.fecMode) {
				return "FEC - getDeviceServersEx";
			}
			return "FEC - getServersEx";
		}

		/**
		 * In FEC mode the FEC list takes the engine's data and the server list is queried;
		 * otherwise the roles swap. The engine's data is set before the query, so that list fills
		 * without waiting for it.
		 */
		@Override
		public void run() {
			try {
				if (this.fecMode) {
					((AcopComboBoxModel<TableData>)getFECList().getModel()).setElements(this.fecData);
					((AcopComboBoxModel<TableData>)getServersList().getModel()).setElements(getServers());
				} else {
					((AcopComboBoxModel<TableData>)getServersList().getModel()).setElements(this.fecData);
					((AcopComboBoxModel<TableData>)getFECList().getModel()).setElements(getFECs());
				}
			} catch (Exception e) {
				engine.reportException(e);
			}
			this.isDone = true;
		}
	};
	
	/**
	 * True while a list's selection listener selects a row in the other list, so the other
	 * listener returns early instead of selecting back.
	 */
	private boolean adjusting = false;
	private JButton selectButton;
	private FECEngine engine;
	private JTextField fecSearchField;
	private JTextField deviceServerSearchField;
	
	public SearchDialog(Frame owner, FECEngine engine) {
		super(owner);
		this.engine = engine;
		// A hidden dialog skips the refresh here and catches up through update() on the next
		// setVisible.
		this.engine.addPropertyChangeListener("fecData", e -> {
			if (this.isVisible()) {
				this.update();
			}
		});
		this.initialize();
	}

	private void initialize() {
		this.setSize(700, 400);
		this.setTitle("Find a Server");
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setIconImage(Utilities.getImage("fecremotecontrol.png"));
		this.setContentPane(this.getJContentPane());
	}
	
	/**
	 * In FEC mode the selected FEC is the target, otherwise the selected server is. If a server
	 * row is also selected, its DS name is passed along. With no target selected the button does
	 * nothing. In server mode both values are the same row.
	 */
	private JButton getSelectButton() {
		if (this.selectButton == null) {
			this.selectButton = new JButton("Go To Server");
			Utilities.setFixedSize(this.selectButton, new Dimension(110, 21));
			this.selectButton.addActionListener(e -> {
				TableData fecData;
				if (this.engine.isFecMode()) {
					fecData = this.getFECList().getSelectedValue();
				} else {
					fecData  = this.getServersList().getSelectedValue();
				}
				if (fecData != null) {
					TableData deviceServerData  = this.getServersList().getSelectedValue();
					if (deviceServerData != null) {
						this.engine.setSelectedFEC(fecData, deviceServerData.getDSName());
					} else {
						this.engine.setSelectedFEC(fecData);	
					}
				}
			});
		}
		return this.selectButton;
	}
	
	private JPanel getInfoPanel() {
		if (this.infoPanel == null) {
			this.infoPanel = new JPanel(new BorderLayout());
			this.infoLabel = new JLabel("FEC information");
			this.infoPanel.add(this.infoLabel, BorderLayout.NORTH);
			this.information = new JPanel(new GridLayout(2,1));
			this.information.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			this.information.add(this.getSubsystemPanel());
			this.information.add(this.getDescriptionPanel());
			this.infoPanel.add(this.information , BorderLayout.CENTER);
			this.infoPanel.setMinimumSize(new Dimension(180,150));
			this.infoPanel.setPreferredSize(new Dimension(180,150));
		}
		return this.infoPanel;
	}
	
	private JPanel getSubsystemPanel() {
		if (this.subsystemPanel == null) {
			this.subsystemPanel = new JPanel(new GridBagLayout());
			this.subsystemLabel = new JLabel("Ver:");
			this.subsystemPanel.add(this.subsystemLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 2, 1, 1));
			this.subsystem = new JLabel();
			this.subsystem.setFont(this.subsystem.getFont().deriveFont(Font.PLAIN));
			this.subsystemPanel.add(this.subsystem, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 1));
		}
		return this.subsystemPanel;
	}
	
	private JPanel getDescriptionPanel() {
		if (this.descriptionPanel == null) {
			this.descriptionPanel = new JPanel(new GridBagLayout());
			this.descriptionLabel = new JLabel("Description:");
			this.descriptionPanel.add(this.descriptionLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 1, 2, 1, 1));
			this.description = new JTextArea();
			// Matching the dialog background makes the read-only, word-wrapped area look like a
			// label.
			this.description.setBackground(this.getBackground());
			this.description.setLineWrap(true);
			this.description.setWrapStyleWord(true);
			this.description.setEditable(false);
			this.description.setFont(this.description.getFont().deriveFont(Font.PLAIN));
			this.descriptionPanel.add(new JScrollPane(this.description), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 1));
		}
		return this.descriptionPanel;
	}
	
	private JPanel getJContentPane(){
		if (this.contentPane  == null) {
			this.contentPane = new JPanel(new GridBagLayout());
			this.contentPane.add(this.getListPanel(), Utilities.gbc(0, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
			this.contentPane.add(this.getInfoPanel(), Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
			this.contentPane.add(this.getSelectButton(), Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 0, 5, 5, 5));
		}
		return this.contentPane;
	}
	
	/**
	 * Builds three stacked rows of equal two-cell grids: titles, search fields, then the lists.
	 * Servers sit on the left and FECs on the right, so each search field lines up with its list.
	 */
	private JPanel getListPanel() {
		if (this.listPanel == null) {
			this.listPanel = new JPanel(new GridBagLayout());
			this.serverNameLabel = new JLabel("Servers in context");
			this.fecNameLabel = new JLabel("FEC names");
			JPanel labels = new JPanel(new GridLayout(1,2,10,5));
			labels.add(this.serverNameLabel);
			labels.add(this.fecNameLabel);
			this.listPanel.add(labels, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 0, 1, 1, 0));
			
			JPanel search = new JPanel(new GridLayout(1,2,10,5));
			JPanel searchPanelds = new JPanel(new GridBagLayout());
			searchPanelds.add(new JLabel("Search:"), Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
			searchPanelds.add(this.getDeviceServerSearchField(), Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 3, 1, 1));
			JPanel searchPanelfec = new JPanel(new GridBagLayout());
			searchPanelfec.add(new JLabel("Search:"), Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
			searchPanelfec.add(this.getFECSearchField(), Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 3, 1, 1));
			search.add(searchPanelds);
			search.add(searchPanelfec);
			this.listPanel.add(search, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 0, 1, 1, 0));
			
			JPanel lists = new JPanel(new GridLayout(1,2,10,5));
			JScrollPane serverScroll = new JScrollPane(this.getServersList()); 
			lists.add(serverScroll);
			JScrollPane fecScroll = new JScrollPane(this.getFECList());
			lists.add(fecScroll);
			this.listPanel.add(lists, Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 1, 0, 0, 0));
		}
		return this.listPanel;
	}
	
	private JList<TableData> getServersList() {
		if (this.serverList == null) {
			this.serverList = new JList<TableData>(new AcopComboBoxModel<TableData>(TableData.class));
			// Selecting a server selects the FEC whose name equals the server's FEC name, then
			// shows that entry's description and version.
			this.serverList.getSelectionModel().addListSelectionListener(e -> {
				if (this.adjusting) {
					return;
				}
				Object o = this.serverList.getSelectedValue();
				if (o != null) {
					String fec = ((TableData)o).getFECName();
					this.adjusting = true;
					this.selectValue(this.getFECList(), fec);
					this.adjusting = false;
					this.description.setText(((TableData)o).getFecInfo().getDesc());
					this.subsystem.setText(((TableData)o).getFecInfo().getVer());
				}
			});
			// Tints row i only when it is the index the server search last matched.
			this.serverList.setCellRenderer(DefaultListRenderer.with(v -> (TableData) v, v -> v.getName(), (c, v, i, s, f) -> {
				if (this.serverSearchIndex == i) {
					c.setBackground(LIGHT_BLUE);
				}
			}));
		}
		return this.serverList;
	}
	
	/**
	 * Does nothing when the current selection already has this name, which avoids a needless
	 * selection event. Otherwise it selects the first element with that name and scrolls to it, or
	 * clears the selection when none matches. The name must not be null.
	 */
	private void selectValue(JList<TableData> list, String name) {
		Object o = list.getSelectedValue();
		if (o != null && name.equals(((TableData)o).getName())) {
			return;
		}
		ListModel<TableData> model = list.getModel();
		for (int i=0; i < model.getSize(); i++) {
			o = model.getElementAt(i);
			if (o != null && name.equals(((TableData)o).getName())) {
				list.setSelectedValue((TableData)o, true);
				return;
			}
		}
		list.setSelectedIndex(-1);
	}
	
	/**
	 * Mirrors the server list: selecting an FEC selects the server whose name equals its DS name,
	 * and its tint follows fecSearchIndex.
	 */
	private JList<TableData> getFECList() {
		if (this.fecList == null) {
			this.fecList = new JList<TableData>(new AcopComboBoxModel<TableData>(TableData.class));
			this.fecList.getSelectionModel().addListSelectionListener(e-> {
				if (this.adjusting) {
					return;
				}
				Object o = this.fecList.getSelectedValue();
				if (o != null) {
					String ds = ((TableData)o).getDSName();
					this.adjusting = true;
					this.selectValue(this.getServersList(), ds);
					this.adjusting = false;
					this.description.setText(((TableData)o).getFecInfo().getDesc());
					this.subsystem.setText(((TableData)o).getFecInfo().getVer());
				}
			});
			this.fecList.setCellRenderer(DefaultListRenderer.with(v -> (TableData) v, v -> v.getName(), (c, v, i, s, f) -> {
				if (i == this.fecSearchIndex) {
					c.setBackground(LIGHT_BLUE);
				}
			}));
		}
		return this.fecList;
	}
	
	/**
	 * Snapshots the engine's mode, data, subsystems, context and importance into a new handler on
	 * every call. The context label changes at once, while the lists fill only when the handler
	 * runs.
	 */
	private void update() {
		this.engine.execute(new DataHandler(
				this.engine.isFecMode(), 
				this.engine.getFECData(), 
				this.engine.getOnlySelectedSubsystem(), 
				this.engine.getSelectedContext(), 
				this.engine.getFecImportance())
				, 5000);
		this.serverNameLabel.setText("Servers in context " + this.engine.getSelectedContext());
	}
	
	/**
	 * The refresh also runs when the dialog is being hidden.
	 */
	@Override
	public void setVisible(boolean b) {
		this.update();
		super.setVisible(b);
	}
	
	/**
	 * Only the two lists and the button are toggled; the dialog itself and both search fields stay
	 * as they were.
	 */
	@Override
	public void setEnabled(boolean b) {
		Arrays.asList(this.getServersList(),this.getFECList(), this.getSelectButton() ).forEach(c -> c.setEnabled(b));
	}
	
	/**
	 * -1 until a search first matches. A later search that finds nothing keeps the previous value,
	 * so the old row stays tinted.
	 */
	private int serverSearchIndex = -1;
	private int fecSearchIndex = -1;
	
	private JTextField getDeviceServerSearchField() {
		if (this.deviceServerSearchField == null) {
			this.deviceServerSearchField = new JTextField();
			// Runs on every caret move, typing included; empty text leaves the list and the tint
			// untouched.
			this.deviceServerSearchField.addCaretListener(e -> {
				String text = this.deviceServerSearchField.getText();
				if (text == null || text.isEmpty()) {
					return;
				} 
				text = text.toLowerCase();
				AcopComboBoxModel<TableData> model = (AcopComboBoxModel<TableData>)this.getServersList().getModel();
				TableData[] vals = model.getElements();
				// scroll to the end first so the match ends up at the top of the view
				this.getServersList().ensureIndexIsVisible(model.getSize() - 1);
				// Takes only the first case-insensitive prefix match: typing "ab" over "Abc",
				// "xab" matches index 0, because "abc" starts with "ab".
				for (int i = 0; i < vals.length; i++) {
					if (vals[i].getName().toLowerCase().startsWith(text)) {
						this.serverSearchIndex = i;
						this.getServersList().ensureIndexIsVisible(i);
						break;
					}
				}
			});
		}
		return this.deviceServerSearchField;
	}
	
	private JTextField getFECSearchField() {
		if (this.fecSearchField == null) {
			this.fecSearchField = new JTextField();
			// Same search as the server field, applied to the FEC list and fecSearchIndex.
			this.fecSearchField.addCaretListener(e -> {
				String text = this.fecSearchField.getText();
				if (text == null || text.isEmpty()) {
					return;
				} 
				text = text.toLowerCase();
				AcopComboBoxModel<TableData> model = (AcopComboBoxModel<TableData>)this.getFECList().getModel();
				TableData[] vals = model.getElements();
				// scroll to the end first so the match ends up at the top of the view
				this.getFECList().ensureIndexIsVisible(model.getSize() - 1);
				for (int i = 0; i < vals.length; i++) {
					if (vals[i].getName().toLowerCase().startsWith(text)) {
						this.fecSearchIndex = i;
						this.getFECList().ensureIndexIsVisible(i);
						break;
					}
				}
			});
		}
		return this.fecSearchField;
	}
}
