/*
 * The first wizard page, where the user picks where the starting configuration comes from: a
 * watchdog server, a file, or nothing. Its three radio buttons share one ButtonGroup, so only one
 * can be on at a time. getSelection maps the chosen button to the Selection value that
 * SourceHandler's loadConfiguration takes.
 */
package de.pellerio.tine.apps.wdog.wizard;

import java.awt.GridBagConstraints;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StartingConfigPanel extends WizardStepPage {
    private static final long serialVersionUID = 1L;
    private JRadioButton selectWatchdog         	   = new JRadioButton("Select an existing watchdog");
    private JRadioButton selectExistingFile;
    private JRadioButton startEmpty;

    /** Possible sources of the starting configuration. */
    public enum Selection {
        /**
         * EMPTY makes loadConfiguration build a default container from the local host instead of
         * reading a source.
         */
        SERVER, FILE, EMPTY
    }

    /**
     * Constructor.
     *
     * @param masterPanel reference to parent object.
     */
    public StartingConfigPanel(WizardMasterPanel masterPanel) {
        super(masterPanel, Step.StartingFile, "Select starting configuration source", Optional.empty());

        // Each button also gets the page's double-click adapter.
        selectWatchdog.addMouseListener(getDoubleClickMouseAdapter());
        selectExistingFile = new JRadioButton("Select an existing file");
        selectExistingFile.addMouseListener(getDoubleClickMouseAdapter());
        startEmpty = new JRadioButton("Start with empty file");
        startEmpty.addMouseListener(getDoubleClickMouseAdapter());
        ButtonGroup bg = new ButtonGroup();
        bg.add(selectWatchdog);
        bg.add(selectExistingFile);
        bg.add(startEmpty);
        // Starting empty is the preset choice.
        startEmpty.setSelected(true);
        final int ind = 2 ;//grid row of the first radio button.

        // The buttons go in rows ind, ind+1 and ind+2, that is 2, 3 and 4, beside a blank panel
        // spanning those rows.
        add(new JPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0,ind,1,3,1.0,1.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
        add(selectWatchdog,        de.pellerio.tine.apps.common.util.Utilities.gbc(1,ind, 1,1, 1.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,0,0,5,0));
        add(selectExistingFile, de.pellerio.tine.apps.common.util.Utilities.gbc(1,ind+1, 1,1, 1.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,0,0,5,0));
        add(startEmpty,            de.pellerio.tine.apps.common.util.Utilities.gbc(1,ind+2, 1,1, 1.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,0,0,5,0));
    }

    /**
     * Reports type of input chose by user.
     *
     * @return Selection choice made by user.
     */
    public Selection getSelection() {
        if(selectWatchdog.isSelected()) {
            return Selection.SERVER;
        }
        else if(selectExistingFile.isSelected()) {
            return Selection.FILE;
        }
        else {
            // Reached when neither of the other two is selected, so both the preset button and a
            // state with nothing selected give EMPTY.
            return Selection.EMPTY;
        }
    }

    /**
     * There is nothing to reset here; the EMPTY preset is applied only in the constructor.
     */
    @Override
    protected void defaultValues() {}
}
