/*
 * Builds a read-only two-column table with one fixed row for each label in ROWS. setData writes a
 * formatted value into column 1 of every row, and clearData blanks that column again. The labels
 * in column 0 are set once in the constructor and are never rewritten. A NaN double shows as "-";
 * any other double shows with at most three decimals.
 */
package de.pellerio.acop.video.displayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the results of the image analysis as numbers: image size, region of interest, threshold,
 * the Gaussian statistics of both side profiles and the 2-D moments.
 */
public class NumericDataDisplayer extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Row i receives v[i] in setData, so this order must match the order of the array built there;
	 * both hold 12 entries.
	 */
	private static final String[] ROWS = { "Image width x height", "ROI x, y", "ROI width x height", "Threshold",
			"Mean X / Y", "Std X / Y", "Amplitude X / Y", "Constant X / Y", "Std A / B (2-D)", "Angle (2-D)",
			"Amplitude (2-D)", "Constant (2-D)" };

	/**
	 * "0.###" drops trailing zeros and keeps up to three decimals: 2.0 gives "2", 1.50 gives
	 * "1.5", 0.12345 gives "0.123".
	 */
	private final DecimalFormat format = new DecimalFormat("0.###");
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Quantity", "Value" }, 0) {
		private static final long serialVersionUID = 1L;

		// Returning false for every cell keeps users from typing over the shown values.
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public NumericDataDisplayer() {
		super(new BorderLayout());
		for (String r : ROWS) {
			model.addRow(new Object[] { r, "" });
		}
		JTable table = new JTable(model);
		// The viewport is made tall enough for all 12 rows, so the table shows without scrolling
		// at its preferred size.
		table.setPreferredScrollableViewportSize(new Dimension(300, table.getRowHeight() * ROWS.length));
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setData(int imageW, int imageH, int roiX, int roiY, int roiW, int roiH, double threshold, double meanX,
			double stdX, double amplitudeX, double constX, double meanY, double stdY, double amplitudeY, double constY,
			double stdA, double stdB, double angle2D, double amplitude2D, double const2D) {
		// X and Y share one cell; for example meanX 12.5 and meanY NaN give "12.5 / -". The image
		// and ROI integers are not passed through f.
		String[] v = { imageW + " x " + imageH, roiX + ", " + roiY, roiW + " x " + roiH, f(threshold),
				f(meanX) + " / " + f(meanY), f(stdX) + " / " + f(stdY), f(amplitudeX) + " / " + f(amplitudeY),
				f(constX) + " / " + f(constY), f(stdA) + " / " + f(stdB), f(angle2D), f(amplitude2D), f(const2D) };
		for (int i = 0; i < v.length; i++) {
			model.setValueAt(v[i], i, 1);
		}
	}

	public void clearData() {
		for (int i = 0; i < ROWS.length; i++) {
			model.setValueAt("", i, 1);
		}
	}

	private String f(double d) {
		return Double.isNaN(d) ? "-" : format.format(d);
	}
}
