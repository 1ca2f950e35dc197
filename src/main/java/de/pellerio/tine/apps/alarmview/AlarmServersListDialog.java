/*
 * Shows a read-only, scrollable list of server names, one per line, in a 200 by 200 dialog titled
 * with the given context and system and placed relative to the parent; a Close button disposes it.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@AutoScalable
public class AlarmServersListDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public AlarmServersListDialog(Component parent, String context, String system, String[] servers) {
        setTitle("Servers in " + context + "/" + system);
        setIconImage(Utilities.getImage("alarmviewer.png"));

        JTextArea area = new JTextArea();
        area.setEditable(false);
        StringBuilder sb = new StringBuilder(1000);
        // A null array shows a placeholder, while an empty array leaves the area blank.
        if (servers == null) {
            sb.append("<no servers>");
        } else {
            for (String s : servers) {
                sb.append(s);
                sb.append("\n");
            }
        }
        // trim drops the newline after the last name.
        area.setText(sb.toString().trim());

        JScrollPane pane = new JScrollPane(area);

        JButton close = new JButton("Close");
        // Both the Close button and the window's close box dispose the dialog rather than hide it.
        close.addActionListener((e) -> dispose());

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(pane, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));

        contentPanel.add(close, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));
        setContentPane(contentPanel);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(200, 200);
        setLocationRelativeTo(parent);
    }
}
