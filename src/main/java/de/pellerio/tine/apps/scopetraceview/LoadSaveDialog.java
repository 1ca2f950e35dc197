/*
 * Lets the user pick a reference trace file with the .stv extension, either to save or to open,
 * from a list of recent paths or through a file chooser. showDialog builds the dialog, fills the
 * recent list and shows it. Because the dialog is modal, setVisible blocks until OK, Cancel or the
 * window's close disposes it, and the file last selected is then returned. Cancel clears the
 * selection first, so it yields null, as does closing before any file was picked.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <code>LoadSaveDialog</code> is the dialog which handles save and load traces operations and provides quick file
 * access.
 */
@AutoScalable
public class LoadSaveDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private JList<String> tracesList;
    private AcopComboBoxModel<String> tracesModel;
    private JButton okButton;
    private JButton browseButton;
    private JButton cancelButton;
    private JLabel selectedFileLabel;
    private JFileChooser chooser;
    private File selectedFile;
    /**
     * True for save mode, which switches Browse to a save dialog and enforces the .stv suffix.
     */
    private boolean save;


    /**
     * Constructs a new <code>LoadSaveDialog</code> instance.
     */
    public LoadSaveDialog(boolean save) {
        this.save = save;
        initialize();
    }

    private void initialize() {
        setSize(500, 350);
        setContentPane(createContentPanel());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(Utilities.getImage("scopetraceviewer.png"));
        // Must stay modal: showDialog relies on setVisible blocking until the dialog is disposed.
        setModal(true);
    }

    /**
     * Creates the components and lays them out in the content panel.
     *
     * @return The content panel
     */
    private JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        tracesModel = new AcopComboBoxModel<>(String.class);
        tracesList = new JList<>(tracesModel);
        tracesList.addListSelectionListener(e -> {
            // List entries are path strings; a null value, seen when the selection is cleared,
            // leaves the earlier choice in place.
            Object o = tracesList.getSelectedValue();
            if (o != null) setSelectedFile(new File((String) o));
        });
        tracesList.setBorder(BorderFactory.createTitledBorder("Recent Traces"));
        JScrollPane scrollPane = new JScrollPane(tracesList);

        selectedFileLabel = new JLabel("Selected File: N/A");

        okButton = new JButton("OK");
        okButton.setToolTipText("Confirm Trace File Selection");
        okButton.addActionListener(e -> dispose());

        cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Cancel Trace File Selection");
        cancelButton.addActionListener(e -> {
            setSelectedFile(null);
            dispose();
        });

        browseButton = new JButton("Browse");
        browseButton.setToolTipText("Browse For Trace File");
        browseButton.addActionListener(e -> {
            if (save) {
                int ans = getFileChooser().showSaveDialog(this);
                if (ans == JFileChooser.APPROVE_OPTION) {
                    File f = getFileChooser().getSelectedFile();
                    // Save mode adds the suffix unless the path already ends in .stv in any case:
                    // "trace" becomes "trace.stv", while "A.STV" is kept as is.
                    if (!f.getAbsolutePath().toLowerCase().endsWith(".stv")) {
                        f = new File(f.getAbsolutePath() + ".stv");
                    }
                    setSelectedFile(f);
                }
            } else {

                int ans = getFileChooser().showOpenDialog(this);
                if (ans == JFileChooser.APPROVE_OPTION) {
                    // Open mode takes the chosen file as is; the filter only limits what the
                    // chooser lists.
                    setSelectedFile(getFileChooser().getSelectedFile());
                }
            }
        });


        contentPanel.add(scrollPane, Utilities.gbc(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 11));
        contentPanel.add(selectedFileLabel, Utilities.gbc(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 11, 2, 11));
        // Browse takes all spare width and anchors east, pushing OK and Cancel to the right edge
        // beside it.
        contentPanel.add(browseButton, Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 10, 11, 11, 20));
        contentPanel.add(okButton, Utilities.gbc(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 11, 0, 11, 5));
        contentPanel.add(cancelButton, Utilities.gbc(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 11, 0, 11, 11));

        return contentPanel;
    }

    /**
     * Lazily creates the file chooser.
     *
     * @return The file chooser
     */
    private JFileChooser getFileChooser() {
        // Created on the first Browse and reused, so a second Browse in the same dialog starts
        // where the first one ended.
        if (chooser == null) {
            chooser = new JFileChooser();
            // Directories pass the filter so the user can still navigate into them.
            chooser.setFileFilter(new SimpleFileFilter("Reference Traces (.stv)",
                    f -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".stv")));
        }

        return chooser;
    }


    private void setSelectedFile(File file) {
        selectedFile = file;
        // Keeps the label in step with the field; null shows N/A.
        selectedFileLabel.setText("Selected File: " + (selectedFile == null ? "N/A" : selectedFile.getAbsolutePath()));
    }


    /**
     * Sets file traces based on the array of file path strings
     *
     * @param files The array of recent traces to set
     */
    public void setRecentFiles(String[] files) {
        // Replaces the list contents; selecting an entry afterwards sets the selected file.
        tracesModel.setElements(files);
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    public static File showDialog(boolean save, String[] recentFiles) {
        LoadSaveDialog dialog = new LoadSaveDialog(save);
        dialog.setTitle(save ? "Save Reference Trace" : "Open Reference Trace");
        dialog.setRecentFiles(recentFiles);
        dialog.setVisible(true);
        return dialog.getSelectedFile();
    }
}
