/*
 * A dialog that lists every channel of a ScatterChart, each shown with its description and a
 * filled square in its colour. The constructor subscribes to the chart's "channels" property and
 * refills the list on each change, and fillList always does its work later on the Swing event
 * thread, so it may be called from any thread. The content panel, list and model are built lazily
 * on first use, and the renderer keeps one icon per channel.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class LegendDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	private JList legendList;
	private DefaultListModel model;
	private JButton closeButton;
	private ScatterChart<?> chart;

	private class CellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		private class DotIcon implements Icon {

			private Color color;

			private DotIcon(Color color) {
				this.color = color;
			}

			public int getIconHeight() {
				return 16;
			}

			public int getIconWidth() {
				return 16;
			}

			/**
			 * Restores the caller's colour after filling so other painting on the same Graphics is
			 * unaffected.
			 */
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Color col = g.getColor();
				g.setColor(color);
				g.fillRect(x, y, 16, 16);
				g.setColor(col);

			}
		}

		/**
		 * The colour is captured on first render, so a later colour change on the same channel is
		 * not shown; entries are never removed while the renderer lives.
		 */
		private HashMap<ScatterChannel, Icon> cache = new HashMap<ScatterChannel, Icon>();

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// Values that are not channels keep the default text from the superclass.
			if (value instanceof ScatterChannel && c instanceof JLabel) {
				ScatterChannel consumer = (ScatterChannel) value;
				JLabel l = (JLabel) c;
				l.setText(consumer.getDescription());

				l.setIcon(getCachedIcon(consumer));
			}
			return c;
		}

		private Icon getCachedIcon(ScatterChannel consumer) {
			Icon icon = cache.get(consumer);
			if (icon == null) {
				icon = new DotIcon(consumer.getColor());
				cache.put(consumer, icon);
			}
			return icon;
		}
	}

	public LegendDialog(ScatterChart<?> chart) {
		this.chart = chart;
		// Registered before initialize; the lazy model getter lets fillList work regardless of
		// order, and the listener is not removed when the dialog is disposed.
		chart.addPropertyChangeListener("channels", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				fillList(LegendDialog.this.chart.getChannels());
			}
		});
		initialize();
		fillList(this.chart.getChannels());
	}

	private void initialize() {
		setSize(500, 500);
		setLocationRelativeTo(chart);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(getContentPanel());
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			JScrollPane scroll = new JScrollPane(getLegendList());
			contentPanel.add(
					scroll,
					new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

			closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			contentPanel.add(
					closeButton,
					new GridBagConstraints(0, 1, 1, 1, 1, 0,
							GridBagConstraints.EAST, GridBagConstraints.NONE,
							new Insets(5, 5, 5, 5), 0, 0));
		}
		return contentPanel;
	}

	private JList getLegendList() {
		if (legendList == null) {
			legendList = new JList(getListModel());
			legendList.setCellRenderer(new CellRenderer());
		}
		return legendList;
	}

	private DefaultListModel getListModel() {
		if (model == null) {
			model = new DefaultListModel();
		}
		return model;
	}

	/**
	 * The array is captured now but read later on the event thread; clearing first means the list
	 * always shows exactly the latest array.
	 */
	private void fillList(final ScatterChannel[] consumers) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				getListModel().clear();
				for (ScatterChannel c : consumers) {
					getListModel().addElement(c);
				}
			}
		});
	}
}
