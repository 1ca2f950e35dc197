/*
 * Shows a one-line summary next to a bold "Summary:" label. It states whether FECs or servers are
 * listed, the selected context, whether the subsystem selection is narrowed, and any importance
 * filter. Each of four engine property changes rebuilds the whole text through composeText.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class DescriptionPanel extends JPanel {

   private static final long serialVersionUID = 1L;
   private JLabel titleLabel;
   private JTextArea label;
   private final FECEngine engine;
   /**
    * Listeners are added after init so that composeText finds the text area already created. No
    * text appears until one of the watched properties first changes.
    */
   public DescriptionPanel(FECEngine engine) {
      this.engine = engine;
      init();
      initListeners();
   }

   private void init() {
      titleLabel = new JLabel("Summary: ");
      titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
      label = new JTextArea();
      label.setFont(label.getFont().deriveFont(Font.PLAIN));
      label.setEditable(false);
      label.setWrapStyleWord(true);
      label.setLineWrap(true);
      label.setBackground(titleLabel.getBackground());
      setLayout(new GridBagLayout());
      add(titleLabel, Utilities.gbc(0, 0, 1, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 0,
            4));
      add(label, Utilities.gbc(1, 0, 1, 1, 1., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
   }

   private void initListeners() {
      engine.addPropertyChangeListener("selectedContext", e -> composeText());
      engine.addPropertyChangeListener("fecImportance", e -> composeText());
      engine.addPropertyChangeListener("fecMode", e -> composeText());
      engine.addPropertyChangeListener("subsystemsSelection", e -> composeText());
   }

   private void composeText() {
      Map<String, Boolean> subsystems = engine.getSubsystemsSelection();
      Iterator<Map.Entry<String, Boolean>> it = subsystems.entrySet().iterator();
      // all stays true only if every subsystem except one named "test" (in any case) is selected.
      // An empty map counts as all.
      boolean all = true;
      while (it.hasNext()) {
         Map.Entry<String, Boolean> entry = it.next();
         if ("test".equalsIgnoreCase(entry.getKey())) {
            continue;
         }
         all = all && entry.getValue().booleanValue();
      }
      StringBuilder summary = new StringBuilder();
      summary.append(engine.isFecMode() ? "FECs in " : "Servers in ");
      summary.append(engine.getSelectedContext());
      if (!all) {
         summary.append(" for the selected subsystems");
      }
      String importance = engine.getFecImportance();
      // Importance is appended only when it differs from the first FEC_IMPORTANCE entry. For
      // example, this gives "Servers in CTX for the selected subsystems with Importance = high".
      if (!FECEngine.FEC_IMPORTANCE[0].equals(importance)) {
         summary.append(" with Importance = ");
         summary.append(importance);
      }
      label.setText(summary.toString());
   }
}
