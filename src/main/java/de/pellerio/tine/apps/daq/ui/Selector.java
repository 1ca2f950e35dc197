/*
 * A Swing panel for picking data channels and passing their DAQ names to the service's
 * addChannels. applyDescriptors groups the service's descriptors by the first two slash-separated
 * segments of each DAQ name into the shared facilities map. The facility combo then fills the
 * device combo, and the device combo fills a multi-select list. The same map also feeds a tree
 * dialog that is built on first use. Service property events are handled on the event thread, and
 * every control is enabled only while the state machine reports NORMAL.
 */
package de.pellerio.tine.apps.daq.ui;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.StateMachineEvent;
import de.pellerio.tine.apps.common.StateMachineListener;
import de.pellerio.tine.apps.daq.DAQService;
import de.pellerio.tine.apps.daq.data.ChannelDescriptor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Selector extends JPanel {

	private static final long serialVersionUID = 1L;

	private JButton addButton;
	private JButton treeButton;
	private JButton refreshButton;
	private final DAQService service;
	private AcopComboBoxModel<String> experimentModel;
	private AcopComboBoxModel<ChannelDescriptor> descriptorModel;
	private AcopComboBoxModel<String> facilityModel;
	private AcopComboBoxModel<String> deviceModel;
	private JComboBox<String> facilityCombo;
	private JComboBox<String> deviceCombo;
	private JComboBox<String> experimentCombo;
	private JList<ChannelDescriptor> descriptorsList;
	/**
	 * Maps facility to device to descriptors; LinkedHashMap keeps the order keys were first seen
	 * in the sorted input. applyDescriptors replaces it as a whole, and the combo listeners read
	 * it.
	 */
	private Map<String, Map<String, List<ChannelDescriptor>>> facilities;

	/**
	 * Root of the tree dialog, named after the experiment selected when applyDescriptors last ran.
	 */
	private TreeNode rootNode;

	/**
	 * Stays null until getTreeView first needs the dialog, then is reused.
	 */
	private TreeView treeView;

	/**
	 * A node holds either a descriptor (a leaf) or a plain group name, never both; a non-null
	 * descriptor is how the tree's add action tells leaves from groups.
	 */
	private class TreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;

		private final ChannelDescriptor descriptor;
		private final String name;

		public TreeNode(final ChannelDescriptor descriptor) {
			this.descriptor = descriptor;
			this.name = null;
		}

		public TreeNode(final String name) {
			this.name = name;
			this.descriptor = null;
		}

		@Override
		public String toString() {
			// JTree uses toString as the node label.
			return this.descriptor != null ? this.descriptor.toString() : this.name;
		}
	}

	private class TreeView extends JDialog {
		private static final long serialVersionUID = 1L;

		private JTree tree;
		private DefaultTreeModel model;

		private JButton addButton;

		public TreeView() {
			super();
			this.setSize(400, 600);
			this.setTitle("DAQ Tree Selector");
			this.setLocationRelativeTo(Selector.this);

			this.setContentPane(this.getContentPanel());
		}

		private JPanel getContentPanel() {
			JPanel contentPanel = new JPanel(new GridBagLayout());

			this.addButton = new JButton("Add");
			this.addButton.setToolTipText("Add Selected Channels");
			this.addButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					addSelectedChannels();
				}
			});

			// The model starts with no root; setTree supplies one after each applyDescriptors.
			this.model = new DefaultTreeModel(null);
			this.tree = new JTree(this.model);
			this.tree.setRootVisible(true);

			contentPanel.add(new JScrollPane(this.tree), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

			contentPanel.add(this.addButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

			return contentPanel;
		}

		public void setTree(final TreeNode root) {
			this.model.setRoot(root);
		}

		/**
		 * Only the button and tree are toggled, and super.setEnabled is not called, so the dialog
		 * window itself stays enabled.
		 */
		@Override
		public void setEnabled(final boolean b) {
			this.addButton.setEnabled(b);
			this.tree.setEnabled(b);
		}

		/**
		 * Only selected leaves with a descriptor are collected, so selected facility or device
		 * nodes are skipped; if only such nodes are selected, an empty array is still passed on.
		 */
		private void addSelectedChannels() {
			TreePath[] paths = this.tree.getSelectionPaths();
			if (paths != null) {
				ArrayList<String> list = new ArrayList<String>();
				for (TreePath p : paths) {
					Object o = p.getLastPathComponent();
					if (o instanceof TreeNode && ((TreeNode) o).descriptor != null)
						list.add(((TreeNode) o).descriptor.getDAQName());
				}
				service.addChannels(list.toArray(new String[list.size()]), false, null);
			}
		}
	}

	public Selector(final DAQService service) {
		super();
		this.service = service;
		// initialize must run first: the listeners and initial sync in initializeConnections use
		// the components it creates.
		this.initialize();
		this.initializeConnections();
	}

	private void initializeConnections() {
		this.service.getStateMachine().addStateMachineListener(new StateMachineListener() {
			public void stateChanged(final StateMachineEvent e) {
				// Any state other than NORMAL disables every control here; getTreeView may create
				// the dialog just to disable it.
				boolean enable = e.getState().getMachineState() == State.ApplicationState.NORMAL;
				descriptorsList.setEnabled(enable);
				addButton.setEnabled(enable);
				refreshButton.setEnabled(enable);
				facilityCombo.setEnabled(enable);
				deviceCombo.setEnabled(enable);
				experimentCombo.setEnabled(enable);
				treeButton.setEnabled(enable);
				getTreeView().setEnabled(enable);
			}
		});
		this.service.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(final PropertyChangeEvent evt) {
				String property = evt.getPropertyName();
				// Service events may come from any thread, so the work is moved onto the event
				// dispatch thread; the property name is read before that.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if ("channelDescriptors".equals(property)) {
							applyDescriptors(service.getChannelDescriptors());
						} else if ("selectedExperiment".equals(property)) {
							experimentCombo.setSelectedItem(service.getSelectedExperiment());
						} else if ("availableExperiments".equals(property)) {
							experimentModel.setElements(service.getAvailableExperiments());
						}
					}
				});
			}
		});
		// Initial sync, since the listeners only report later changes; descriptors are applied
		// first, so the tree root takes the experiment selected at this point.
		this.applyDescriptors(this.service.getChannelDescriptors());
		this.experimentModel.setElements(this.service.getAvailableExperiments());
		this.experimentCombo.setSelectedItem(this.service.getSelectedExperiment());
	}

	@SuppressWarnings("unchecked")
	private void initialize() {
		this.experimentModel = new AcopComboBoxModel<String>(String.class);
		this.experimentCombo = new JComboBox<String>(this.experimentModel);
		// Both user picks and setSelectedItem calls from the property listener fire SELECTED, and
		// each is forwarded to the service.
		this.experimentCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					service.setSelectedExperiment((String) experimentCombo.getSelectedItem());
				}
			}
		});

		this.facilityModel = new AcopComboBoxModel<String>(String.class);
		this.facilityCombo = new JComboBox<String>(this.facilityModel);
		// Picking a facility refills the device combo and selects its first device, which lets the
		// device listener fill the list; for example facility A with devices x and y shows x, y
		// and then x's descriptors.
		this.facilityCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String facility = (String) facilityCombo.getSelectedItem();
					Map<String, List<ChannelDescriptor>> devices = facilities.get(facility);
					if (devices != null) {
						deviceModel.setElements(devices.keySet().toArray(new String[devices.size()]));
						if (devices.size() > 0)
							deviceCombo.setSelectedIndex(0);
						else
							deviceCombo.setSelectedIndex(-1);
					} else {
						deviceModel.setElements(new String[0]);
						deviceCombo.setSelectedIndex(-1);
					}
				}
			}
		});
		this.deviceModel = new AcopComboBoxModel<String>(String.class);
		this.deviceCombo = new JComboBox<String>(this.deviceModel);
		this.deviceCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// The descriptor list is filled from facilities under the selected facility
					// and device; a miss at either level ends in an empty list.
					String location = (String) deviceCombo.getSelectedItem();
					String device = (String) facilityCombo.getSelectedItem();
					Map<String, List<ChannelDescriptor>> locations = facilities.get(device);
					if (locations != null) {
						List<ChannelDescriptor> properties = locations.get(location);
						if (properties != null) {
							descriptorModel.setElements(properties.toArray(new ChannelDescriptor[properties.size()]));
							if (properties.size() > 0)
								descriptorsList.setSelectedIndex(0);
							return;
						}
					}
					descriptorModel.setElements(new ChannelDescriptor[0]);
				}
			}
		});
		this.descriptorModel = new AcopComboBoxModel<ChannelDescriptor>(ChannelDescriptor.class);
		this.descriptorsList = new JList<ChannelDescriptor>(this.descriptorModel);
		// Multiple intervals let one Add pass several DAQ names at once.
		this.descriptorsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.descriptorsList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				ChannelDescriptor d = (ChannelDescriptor) value;

				// Each entry is shown without its facility and device segments.
				String[] daqNames = d.getDAQName().split("/");

				// skip the facility and device parts of the name
				int start = daqNames[0].length() + daqNames[1].length() + 2;

				// A name no longer than the skipped prefix, such as "FAC/DEV" (length 7 < 8), is
				// rendered unchanged.
				if (d.getDAQName().length() >= start)
					return super.getListCellRendererComponent(list, d.getDAQName().substring(start), index, isSelected,
							cellHasFocus);
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
		this.descriptorsList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				// A left double-click adds the current selection, the same as the Add button.
				if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e))
					addSelectedChannels();
			}
		});

		this.refreshButton = new JButton("Refresh");
		this.refreshButton.setToolTipText("Refresh List of Available Channels");
		this.refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// New descriptors arrive later through the channelDescriptors property event,
				// which calls applyDescriptors.
				service.loadChannelNames();
			}
		});

		this.addButton = new JButton("Add");
		this.addButton.setToolTipText("Add Selected Channels");
		this.addButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				addSelectedChannels();
			}
		});

		this.setLayout(new GridBagLayout());

		this.treeButton = new JButton("Tree");
		this.treeButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The same dialog instance is shown each time; getTreeView creates it on the first
				// click.
				getTreeView().setVisible(true);
			}
		});

		JPanel topPanel = new JPanel(new GridBagLayout());

		topPanel.add(new JLabel("Experiment:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
		topPanel.add(new JLabel("Facility:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
		topPanel.add(new JLabel("Device:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));

		topPanel.add(this.experimentCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		topPanel.add(this.facilityCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		topPanel.add(this.deviceCombo, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		// Row 0 holds the combos, the list in row 1 takes all extra height, and the Refresh column
		// takes the extra width, which keeps Tree at the left and Add at the right.
		this.add(topPanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		this.add(new JScrollPane(this.descriptorsList), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		this.add(this.treeButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
		this.add(this.refreshButton, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
		this.add(this.addButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
	}

	private TreeView getTreeView() {
		if (this.treeView == null)
			this.treeView = new TreeView();
		return this.treeView;
	}

	/**
	 * Sends every selected descriptor's DAQ name in list order; with nothing selected, an empty
	 * array is sent.
	 */
	private void addSelectedChannels() {
		List<ChannelDescriptor> d = this.descriptorsList.getSelectedValuesList();
		if (d != null) {
			String[] descriptors = new String[d.size()];
			for (int i = 0; i < descriptors.length; ++i)
				descriptors[i] = d.get(i).getDAQName();
			this.service.addChannels(descriptors, false, null);
		}
	}

	private void applyDescriptors(final ChannelDescriptor[] descriptors) {
		// A new map is built on each call, so stale groups from an earlier descriptor set do not
		// survive.
		this.facilities = new LinkedHashMap<String, Map<String, List<ChannelDescriptor>>>();

		if (descriptors != null) {
			// Sorts the passed array in place; this needs ChannelDescriptor elements to be
			// Comparable, or Arrays.sort throws ClassCastException.
			Arrays.sort(descriptors);

			for (ChannelDescriptor d : descriptors) {
				String[] names = d.getDAQName().split("/");
				// Names with fewer than two segments, such as "X", are left out of both the combos
				// and the tree; "A/B/C" is filed under facility A and device B.
				if (names.length >= 2) {
					Map<String, List<ChannelDescriptor>> devices = this.facilities.get(names[0]);
					if (devices == null) {
						devices = new LinkedHashMap<String, List<ChannelDescriptor>>();
						this.facilities.put(names[0], devices);
					}
					List<ChannelDescriptor> properties = devices.get(names[1]);
					if (properties == null) {
						properties = new ArrayList<ChannelDescriptor>();
						devices.put(names[1], properties);
					}
					properties.add(d);
				}
			}
			// Facility order follows the first appearance in the sorted descriptors.
			this.facilityModel.setElements(this.facilities.keySet().toArray(new String[this.facilities.size()]));
		} else {
			this.facilityModel.setElements(new String[0]);
		}
		// Selecting index 0 starts the facility, device, list cascade; -1 clears the selection
		// when there is nothing to show.
		if (this.facilities.size() > 0)
			this.facilityCombo.setSelectedIndex(0);
		else
			this.facilityCombo.setSelectedIndex(-1);

		// The tree mirrors facilities in three levels (facility, device, descriptor leaves), so it
		// lists the same channels as the combos.
		this.rootNode = new TreeNode(this.service.getSelectedExperiment());
		for (Map.Entry<String, Map<String, List<ChannelDescriptor>>> e : this.facilities.entrySet()) {
			TreeNode node = new TreeNode(e.getKey());
			for (Map.Entry<String, List<ChannelDescriptor>> d : e.getValue().entrySet()) {
				TreeNode dnode = new TreeNode(d.getKey());
				for (ChannelDescriptor cd : d.getValue())
					dnode.add(new TreeNode(cd));
				node.add(dnode);
			}
			this.rootNode.add(node);
		}
		// The dialog is created here if needed, so the tree is current whenever it is first
		// opened.
		this.getTreeView().setTree(this.rootNode);
	}

}
