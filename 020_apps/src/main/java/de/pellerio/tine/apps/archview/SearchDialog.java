/*
 * Shows a dialog listing property names and passes the one the user picks to a history selector.
 * The list is created once, and its selection listener reads the entries and selector fields, so
 * showSelectionDialog must set both before the user can select anything. Each call to
 * showSelectionDialog replaces the entries and selector, refills the list and shows the dialog.
 * Close disposes the dialog.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

@AutoScalable
public class SearchDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String TITLE = "Select the desired property";
	private static final String PROMPT = "Property Search";
	/**
	 * The list model is filled from this same array, so a list index is also an index into it.
	 */
	private String[] entries;
	private JList<String> list;

	private final ArchiverEngine engine;
	private CentralHistorySelector<?> selector;

	public SearchDialog(ArchiverEngine engine) {
		super(engine.getApplication(), TITLE);
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		add(createContentPanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		setSize(450, 350);
		setLocationRelativeTo(engine.getApplication());
	}

	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		JPanel labelPanel = new JPanel();
		labelPanel.add(new JLabel(PROMPT));
		contentPanel.add(labelPanel, BorderLayout.NORTH);

		contentPanel.add(new JScrollPane(getList()), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridBagLayout());

		JButton cancelButton = new JButton("Close");
		cancelButton.addActionListener(e -> dispose());

		buttonPanel.add(cancelButton,
				Utilities.gbc(0, 0, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 0, 0, 0));

		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		return contentPanel;
	}

	/**
	 * Creates the list on first call only, so the selection listener is attached only once.
	 */
	private JList<String> getList() {
		if (list == null) {
			list = new JList<>(new AcopComboBoxModel(String.class));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
				int index = getList().getSelectedIndex();
				// An index of -1 means nothing is selected. The upper bound keeps the index inside
				// entries.
				if (index > -1 && index < entries.length) {
					selector.selectProperty(entries[index]);
				}
			}));
		}
		return list;
	}

	public void showSelectionDialog(String[] entries, CentralHistorySelector<?> selector) {
		this.entries = entries;
		this.selector = selector;
		((AcopComboBoxModel) getList().getModel()).setElements(entries);
		setVisible(true);
	}
}
