/*
 * Panel of three check boxes that choose whether the main, correlation and array charts are shown,
 * each exposed as a bound property. A change to a box calls the matching setter, which stores the
 * flag, syncs the box and fires a property change only when the value actually changes. That early
 * return stops the setter's own setSelected call from looping back. The main box starts selected,
 * so mainSelected is true once construction ends.
 */
package de.pellerio.tine.apps.archview;

import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.setFixedSize;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.HORIZONTAL;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DisplayWindowPanel extends JPanel
{

	private static final long serialVersionUID = 1L;
	private JPanel chartSelectionPanel;
	private JCheckBox mainCheckBox;
	private JCheckBox correlationCheckBox;
	private JCheckBox arrayCheckBox;

	/**
	 * Fixed 140 by 21 size applied to each box.
	 */
	private static final Dimension DIM = new Dimension(140, 21);

	private boolean correlationSelected;
	private boolean mainSelected;
	private boolean arraySelected;

	/**
	 * Gates the array box in setEnabled.
	 */
	private boolean enableArrayChart = true;

	public DisplayWindowPanel()
	{
		initialize();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The array box is enabled only when both the requested state and enableArrayChart are
		// true; for example, setEnabled(true) with enableArrayChart false leaves it disabled.
		arrayCheckBox.setEnabled(enabled && enableArrayChart);
	}

	private void initialize()
	{
		setLayout(new GridBagLayout());
		add(getChartSelectionPanel(), gbc(0, 0, 1, 1, 1, 0, CENTER, HORIZONTAL));
	}

	/**
	 * This method initializes chartSelectionPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getChartSelectionPanel()
	{
		if (chartSelectionPanel == null)
		{
			chartSelectionPanel = new JPanel(new GridLayout(3, 1));

			mainCheckBox = new JCheckBox("Main Chart");
			mainCheckBox.addItemListener(e -> setMainSelected(mainCheckBox.isSelected()));

			// Selected after the listener is attached, so the item event runs
			// setMainSelected(true) and mainSelected starts true; no outside listener can be
			// registered yet to see that change.
			mainCheckBox.setSelected(true);
			setFixedSize(mainCheckBox, DIM);
			mainCheckBox.setToolTipText("Shows Main Chart");

			correlationCheckBox = new JCheckBox("Correlation Chart");
			correlationCheckBox.addItemListener(e -> setCorrelationSelected(correlationCheckBox.isSelected()));
			setFixedSize(correlationCheckBox, DIM);
			correlationCheckBox.setToolTipText("Shows Correlation Chart");

			arrayCheckBox = new JCheckBox("Array Chart");
			arrayCheckBox.addItemListener(e -> setArraySelected(arrayCheckBox.isSelected()));
			setFixedSize(arrayCheckBox, DIM);
			arrayCheckBox.setToolTipText("Shows Array Chart and Enables Kino Feature");

			addToGridPanel(chartSelectionPanel, mainCheckBox, correlationCheckBox, arrayCheckBox);
			chartSelectionPanel.setBorder(BorderFactory.createTitledBorder("Charts"));
		}
		return chartSelectionPanel;
	}

	public void setMainSelected(boolean visible)
	{
		// Returning on an unchanged value ends the round trip: setSelected below fires the box's
		// item listener, which calls back here with the same value.
		if (mainSelected == visible)
			return;
		boolean oldMainSelected = mainSelected;
		mainSelected = visible;
		mainCheckBox.setSelected(mainSelected);
		firePropertyChange("mainSelected", oldMainSelected, mainSelected);
	}

	public boolean isMainSelected()
	{
		return mainSelected;
	}

	public boolean isCorrelationSelected()
	{
		return correlationSelected;
	}

	public void setCorrelationSelected(boolean selected)
	{
		if (correlationSelected == selected)
			return;
		boolean oldCorrelationSelected = correlationSelected;
		correlationSelected = selected;
		correlationCheckBox.setSelected(correlationSelected);
		firePropertyChange("correlationSelected", oldCorrelationSelected, correlationSelected);
	}

	public boolean isArraySelected()
	{
		return arraySelected;
	}

	public void setArraySelected(boolean selected)
	{
		if (arraySelected == selected)
			return;
		arraySelected = selected;
		arrayCheckBox.setSelected(arraySelected);
		// The guard above ensures the value flipped, so the old value is its negation; for
		// example, passing true when the flag was false fires false to true.
		firePropertyChange("arraySelected", !arraySelected, arraySelected);
	}
}
