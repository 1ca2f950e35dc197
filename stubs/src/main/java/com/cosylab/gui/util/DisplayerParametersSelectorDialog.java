/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.util.DisplayerParametersSelectorDialog), written from the callers of this tree.
 */
package com.cosylab.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A modal dialog that lets the user pick one of several dropped items.
 */
public class DisplayerParametersSelectorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JList<String> list = new JList<>();
	private int selected = -1;

	/**
	 * @param owner a component in the window that owns the dialog
	 * @param title the dialog title
	 * @param label the text above the list
	 */
	public DisplayerParametersSelectorDialog(Component owner, String title, String label) {
		super(owner instanceof Window ? (Window) owner : owner == null ? null : SwingUtilities.getWindowAncestor(owner),
				title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(8);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
					close(list.getSelectedIndex());
				}
			}
		});
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> close(list.getSelectedIndex()));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close(-1));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel(label), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Shows the options and waits until the user picks one.
	 * @return the index of the picked option, -1 when the user cancelled
	 */
	public int showSelectionDialog(Component c, String[] options) {
		selected = -1;
		list.setListData(options);
		if (options.length > 0) {
			list.setSelectedIndex(0);
		}
		pack();
		setLocationRelativeTo(c);
		setVisible(true);
		return selected;
	}

	private void close(int index) {
		selected = index;
		setVisible(false);
	}
}
