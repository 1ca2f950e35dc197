/*
 * Panel showing a pending-refresh notice above a determinate progress bar, which callers advance
 * through refresh.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

public class RefreshProgress extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Starts with a range of 0 to 2000 until refresh supplies another maximum.
     */
    private JProgressBar progressBar = new JProgressBar(0, 2000);

    public RefreshProgress() {
        super(new GridBagLayout());

        progressBar.setIndeterminate(false);

        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        // A non-editable, wrapped text area with the panel's background reads like a multi-line
        // label.
        textArea.setBackground(getBackground());
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText("Refresh is pending. Select additional settings before the bar reaches the end.");

        add(textArea, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 2));
        add(progressBar, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 2, 2, 2));
    }

    /**
     * The maximum is reset only when it differs. For example, refresh(500, 2000) leaves the range
     * unchanged and fills a quarter of the bar.
     */
    public void refresh(int current, int max) {
        if (progressBar.getMaximum() != max) {
            progressBar.setMaximum(max);
        }

        progressBar.setValue(current);
    }
}
