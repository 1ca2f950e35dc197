package de.pellerio.tine.apps.adm;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists database entries found by a search. Picking one selects it in the owning DETable, first
 * relaxing the engine's hide filters when the entry is disabled or defunct.
 */
@AutoScalable
public class DESelectorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String TITLE = "Select the desired entry";

	private static final String PROMPT = "Database List Search";

	private DETable comp;
	/**
	 * Must stay in the same order as the list model. The selected list index is used directly as
	 * an index into this array.
	 */
	private DatabaseEntry[] entries;
	private JList<DatabaseEntry> list;
	private final ADMEngine engine;

	/**
	 * Creates a selection dialog for the chosen {@link DETable}.
	 * 
	 * @param comp
	 *            The {@link DETable} that demands this dialog.
	 * @param engine
	 *            The engine whose record filters are relaxed when a hidden entry is selected.
	 */
	public DESelectorDialog(DETable comp, ADMEngine engine) {
		// Not made modal, so showSelectionDialog returns as soon as the dialog is shown.
		super(JOptionPane.getFrameForComponent(comp), TITLE);
		setIconImage(Utilities.getImage("archivedatabasemanager.png"));
		this.comp = comp;
		this.engine = engine;
		initialize();
	}

	/**
	 * This method initializes this class.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		add(createContentPanel(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		setSize(650, 350);
	}

	/**
	 * This method creates the content panel.
	 * 
	 * @return The content panel for the dialog
	 */
	private JPanel createContentPanel() {
		JPanel panel = new JPanel();
		JPanel labelPanel;
		JButton cancelButton;
		JPanel buttonPanel;

		panel.setLayout(new BorderLayout());

		labelPanel = new JPanel();
		labelPanel.add(new JLabel(PROMPT));
		panel.add(labelPanel, BorderLayout.NORTH);

		panel.add(new JScrollPane(getList()), BorderLayout.CENTER);

		buttonPanel = new JPanel(new GridBagLayout());
		cancelButton = new JButton("Close");
		cancelButton.addActionListener(e -> dispose());
		buttonPanel.add(cancelButton, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 0, 0, 0));
		panel.add(buttonPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * This method returns the JList that contains all the {@link DatabaseEntry}s that matched the search.
	 * 
	 * @return The {@link JList} that will be used in the selection dialog.
	 */
	private JList<DatabaseEntry> getList() {
		if (list == null) {
			list = new JList<>(new AcopComboBoxModel(DatabaseEntry.class));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Any entry whose state is not ENABLED is drawn in red.
			list.setCellRenderer(DefaultListRenderer.with(v -> (DatabaseEntry) v , v -> v, (c,v,i,s,f) -> {
				if(v.getActiveState() != EntryActiveState.ENABLED) {
					c.setForeground(Color.RED);
				}
			}));
			list.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
				int index = getList().getSelectedIndex();

				// The index is -1 when the selection is cleared, for example when new elements
				// replace the list.
				if (index < 0)
					return;

				// The filters are relaxed before asking the table to select the entry, so that a
				// disabled or defunct row can be shown and found.
				if (entries[index].getActiveState() == EntryActiveState.DISABLED)
					engine.setHideDisabledRecords(false);

				if (entries[index].getActiveState() == EntryActiveState.DEFUNCT)
					engine.setHideDefunctRecords(false);

				// A false result means the table did not select the entry. The user is told
				// instead, and the dialog stays open.
				if (!comp.setSelectedDatabaseEntry(entries[index])) {
					JOptionPane.showMessageDialog(DESelectorDialog.this,
							"Selected entry is not visible in the table.\nPlease, check defunct and disabled records.",
							"Record Not Found", JOptionPane.INFORMATION_MESSAGE);
				}
			}));
		}
		return list;
	}

	/**
	 * This method sets the {@link DatabaseEntry}s that will be displayed on the list and shows the {@link JDialog} relative to the table's frame.
	 * 
	 * @param entries
	 *            The array of {@link DatabaseEntry}s that contain the records.
	 */
	public void showSelectionDialog(DatabaseEntry[] entries) {
		// Stored before the model is filled, so any selection event raised by setElements already
		// sees the matching array.
		this.entries = entries;
		((AcopComboBoxModel)getList().getModel()).setElements(entries);
		setLocationRelativeTo(JOptionPane.getFrameForComponent(comp));
		setVisible(true);
	}
}
