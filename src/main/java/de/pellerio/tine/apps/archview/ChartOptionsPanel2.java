/*
 * Adds chart display choices to the inherited options panel: a tolerance check box and two
 * exclusive radio buttons that pick absolute or normalized trace scale. Each choice is held in a
 * boolean field kept in step with its control, and each change fires a bound property event, so
 * listeners react the same way to a click or a setter call.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class ChartOptionsPanel2 extends ChartOptionsPanel {

   private static final long serialVersionUID = 1L;

   private JRadioButton absoluteViewButton;
   private JRadioButton normalizedViewButton;
   private JCheckBox showToleranceCheck;

   private boolean absoluteView;
   private boolean showTolerance;

   public ChartOptionsPanel2() {
      // initialize must run first because setAbsoluteView touches the buttons; absoluteView starts
      // false, so setAbsoluteView(true) passes its guard, selects the absolute button and fires
      // one event.
      initialize();
      setAbsoluteView(true);
      setAllowDefaultLineMode(true);
   }

   public boolean isAbsoluteView() {
      return absoluteView;
   }

   public void setAbsoluteView(boolean absolute) {
      // Returning on an unchanged value ends the loop that setSelected starts by calling back into
      // this method through the item listener.
      if (absoluteView == absolute) {
         return;
      }
      absoluteView = absolute;

      if (absoluteView) {
         absoluteViewButton.setSelected(true);
      }
      else {
         normalizedViewButton.setSelected(true);
      }
      // The old value is the negation of the new one because the flag has just flipped.
      firePropertyChange("absoluteView", !absoluteView, absoluteView);
   }

   public boolean isShowTolerance() {
      return showTolerance;
   }

   public void setShowTolerance(boolean tolerance) {
      if (showTolerance == tolerance) {
         return;
      }
      showTolerance = tolerance;
      showToleranceCheck.setSelected(tolerance);
      firePropertyChange("showTolerance", !showTolerance, showTolerance);
   }

   private void initialize() {

      showToleranceCheck = new JCheckBox("Show Tolerance");
      showToleranceCheck.addItemListener(e -> setShowTolerance(showToleranceCheck.isSelected()));
      showToleranceCheck.setToolTipText("Show Tolerance Values of the Selected Trace");

      absoluteViewButton = new JRadioButton("Abs. View");
      // Only this button needs a listener: choosing the normalized button makes the group deselect
      // this one, which reports false and switches to normalized view.
      absoluteViewButton.addItemListener(e -> setAbsoluteView(absoluteViewButton.isSelected()));
      Utilities.setFixedSize(absoluteViewButton, dim);
      absoluteViewButton.setToolTipText("Shows Traces in Absolute Scale");

      normalizedViewButton = new JRadioButton("Norm. View");
      Utilities.setFixedSize(normalizedViewButton, dim);
      normalizedViewButton.setToolTipText("Shows Traces Normalized between Min and Max");

      ButtonGroup bg = new ButtonGroup();
      bg.add(absoluteViewButton);
      bg.add(normalizedViewButton);

      add(showToleranceCheck, Utilities.gbc(0, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 4, 0, 4));

      add(absoluteViewButton, Utilities.gbc(0, 8, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 4, 0, 4));

      add(normalizedViewButton, Utilities.gbc(0, 9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 4, 4, 4));
   }

   @Override
   public void setEnabled(boolean enabled) {
      // The child controls are switched too, since disabling a Swing container leaves its children
      // clickable.
      super.setEnabled(enabled);
      absoluteViewButton.setEnabled(enabled);
      normalizedViewButton.setEnabled(enabled);
      showToleranceCheck.setEnabled(enabled);
   }

}
