/*
 * Offers two radio buttons that switch traces between absolute and min-max-normalized scaling,
 * held in absoluteView and published as the "absoluteView" property. setAbsoluteView keeps the
 * field, the button group and the property change in step.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ViewPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private JRadioButton absoluteViewButton, normalizedViewButton;
  private boolean absoluteView, showTolerance;

  public ViewPanel() {
    super();
    initialize();
    // absoluteView starts false, so this call selects the absolute button and fires the initial
    // property change.
    setAbsoluteView(true);
  }

  public boolean isAbsoluteView() {
    return absoluteView;
  }

  public void setAbsoluteView(boolean absolute) {
    if (absoluteView == absolute) {
      return;
    }
    // The field is set before the button is selected, so a call back from the item listener with
    // the same value stops at the equality check.
    absoluteView = absolute;
    if (absoluteView) {
      absoluteViewButton.setSelected(true);
    } else {
      normalizedViewButton.setSelected(true);
    }
    firePropertyChange("absoluteView", !absoluteView, absoluteView);
  }

  public boolean isShowTolerance() {
    return showTolerance;
  }

  private void initialize() {
    setLayout(new GridBagLayout());
    absoluteViewButton = new JRadioButton("Absolute View");
    absoluteViewButton.addItemListener(ItemListenerAdapter.stateChanged(this::setAbsoluteView));
    absoluteViewButton.setToolTipText("Shows Traces in Absolute Scale");
    normalizedViewButton = new JRadioButton("Normalized View");
    normalizedViewButton.setToolTipText("Shows Traces Normalized between Min and Max");
    // layout
    AdvancedButtonGroup.of(new AbstractButton[] { absoluteViewButton, normalizedViewButton });
    add(absoluteViewButton, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 4));
    add(normalizedViewButton, Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    absoluteViewButton.setEnabled(enabled);
    normalizedViewButton.setEnabled(enabled);
  }

}
