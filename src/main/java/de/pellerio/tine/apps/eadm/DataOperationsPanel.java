/*
 * Builds a Swing editor for the data-operation settings of one EventStep and converts between the
 * step's fields and the editor's controls. setValuesFromEventStep hands the step to seven nested
 * sub-panels, and each one decodes its own bits of the access-mode mask and fills its fields. The
 * read* methods rebuild the mask, value, wait, timeout, monitoring and input-file settings from
 * the state of the controls. Two shared mode fields, doMode and ivMode, are changed by checkbox
 * and radio listeners in the sub-panels, and they decide which panels and whether the file combo
 * are enabled. The engine supplies the input file names and selection, and two property listeners
 * refresh the file combo and the data area when it reports a change.
 */
package de.pellerio.tine.apps.eadm;

import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.types.NAME;
import de.pellerio.tine.types.NAME16;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.NAME64;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * A GUI panel displaying and allowing edit of the data operation settings for the
 * selected {@link EventStep}.
 *
 */
public class DataOperationsPanel extends JPanel {
    /**
     * The operation the step performs, one at a time; the repeat, delay and target checkbox
     * listeners set it, and setDataOperationsMode turns it into which of those panels are enabled.
     */
    private enum DataOperationsMode { NONE, REPEAT, TARGET, DELAY, INPUT };
    /**
     * Whether the step's input is one integer typed into the data area (SINGLE) or data loaded
     * from a named input file (MULTIPLE); it gates the file combo and the one-word key filter.
     */
    private enum InputValueMode { SINGLE, MULTIPLE };
    /**
     * Shared by all inner panels and starts as NONE, so every operation panel is usable until a
     * box is checked. setValuesFromEventStep does not reset it directly, only through the checkbox
     * listeners and explicit setDataOperationsMode calls.
     */
    private DataOperationsMode doMode = DataOperationsMode.NONE;
    /**
     * Starts as SINGLE to agree with the Single Value radio, which is created already selected;
     * setInputValueMode keeps the field and the radios in step.
     */
    private InputValueMode ivMode = InputValueMode.SINGLE;
    private static final long serialVersionUID = 1L;
    
    // the EADM engine
    private final EADMEngine engine;
    
    // these panels block off the GUI into distinguishable parts
    private OffsetPanel offsetPanel;
    private ScalePanel scalePanel;
    private RepeatPanel repeatPanel;
    private DelayPanel delayPanel;
    private TargetPanel targetPanel;
    private MonitorOptionsPanel monitorOptionsPanel;
    private InputDataPanel inputDataPanel;
    
    // the displayed event step from which this panel can be formed
    private EventStep displayedEventStep;

    /**
     * Creates a new, empty DataOperationsPanel instance (fills no fields).
     * 
     * @param engine an {@link EADMEngine} object to work through
     */
    public DataOperationsPanel(EADMEngine engine) { 
        this.engine = engine;
        // Builds and lays out every sub-panel through the lazy getters, so the listeners and
        // setEnabled below find them already created.
        initializeGUI();
        // Calls the overriding setEnabled, so all seven sub-panels start disabled until a caller
        // enables editing.
        setEnabled(false);
        // The engine notifies by property name: a change to the file name list rebuilds the file
        // combo, and a change of the selected file reloads its contents into the data area. Both
        // lambdas reach the same InputDataPanel instance that initializeGUI created.
        this.engine.addPropertyChangeListener("inputFileNames", 
            evt -> getInputDataPanel().fillInputFileCombo());
        this.engine.addPropertyChangeListener("selectedInputFile", 
            evt -> getInputDataPanel().loadSelectedFile());
    }
    
    // panel for applying an offset to the event step values
    private class OffsetPanel extends JPanel {
        private static final long serialVersionUID = 4311069390823870028L;
        private JTextField offsetField;
        
        /**
         * Creates the field on first call only, so the constructor, setEnabled and readOffset all
         * work on one instance; the DoubleDocument decides which text the field accepts.
         */
        private JTextField getOffsetField() {
            if (offsetField == null) {
                offsetField = new JTextField();
                offsetField.setToolTipText("Add this offset to all data cells");   
                offsetField.setDocument(new DoubleDocument());
            }
            return offsetField;
        }

        @Override
        public void setEnabled(boolean enabled) {    
            super.setEnabled(enabled);
            // The child field must be switched explicitly, because disabling a Swing container
            // does not disable the components inside it; every sub-panel's setEnabled follows this
            // pattern.
            getOffsetField().setEnabled(enabled);
        }
        
        /**
         * Shows the step's shift as Float text, so 2.5f becomes "2.5"; readOffset parses the text
         * back.
         */
        public void setValues(float f) { 
            getOffsetField().setText(String.valueOf(f));
        }
        
        public OffsetPanel() {
            setBorder(BorderFactory.createTitledBorder("Offset"));
            setLayout(new GridBagLayout());
            add(getOffsetField(), Utilities.gbc(0,0,1,1,
                    1.0,0,GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,2)); 
        }
    }
    
    // panel for applying a scale factor to the event step values
    private class ScalePanel extends JPanel {
        private static final long serialVersionUID = 7900794284351734929L;
        private JTextField scaleField;
        
        /**
         * Same lazy pattern as the offset field; readScale reads this text.
         */
        public JTextField getScaleField() {
            if (scaleField == null) {
                scaleField = new JTextField();
                scaleField.setToolTipText("Multiply all data elements by this value");
                scaleField.setDocument(new DoubleDocument());
            }
            return scaleField;
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            getScaleField().setEnabled(enabled);
        }

        /**
         * Shows the step's scale factor; if the user clears the field, readScale returns 0, not 1.
         */
        public void setValues(float f) { 
            getScaleField().setText(String.valueOf(f));
        }
        
        public ScalePanel() {
            setBorder(BorderFactory.createTitledBorder("Scale"));
            setLayout(new GridBagLayout());
            add(getScaleField(), Utilities.gbc(0,0,1,1,
                    1.0,0,GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,2));
        }
    }
    
    // panel for interfacing with repeat operation
    private class RepeatPanel extends JPanel {
        private static final long serialVersionUID = -8199822372566975103L;
        private JTextField repeatTimesField;
        private JLabel repeatTimesLabel;
        private JTextField repeatIntervalField;
        private JLabel repeatIntervalLabel;
        private JLabel repeatUnitLabel;
        private JCheckBox repeatBox;
        
        private JCheckBox getRepeatBox() {
            if (repeatBox == null) {
                repeatBox = new JCheckBox("Repeat");
                repeatBox.setToolTipText("Repeat the given number of times");
                // Checking the box makes repeat the active operation, which disables the delay and
                // target panels through setDataOperationsMode; unchecking returns to NONE and
                // enables them again. The listener also fires when setValues changes the box state
                // in code.
                repeatBox.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        setDataOperationsMode(DataOperationsMode.REPEAT);
                    }
                    else {
                        setDataOperationsMode(DataOperationsMode.NONE);
                    }
                });
            }
            return repeatBox;
        }

        private JTextField getRepeatTimesField() {
            if (repeatTimesField == null) {
                repeatTimesField = new JTextField();
                repeatTimesField.setToolTipText(
            "Repeat this action this many times before continuing to the next action");
                // The count and interval are read with Integer.parseInt, so the IntegerDocument
                // decides what text these fields may hold.
                repeatTimesField.setDocument(new IntegerDocument());
            }
            return repeatTimesField;
        }

        private JLabel getRepeatTimesLabel() {
            if (repeatTimesLabel == null) {
                repeatTimesLabel = new JLabel("times");
            }
            return repeatTimesLabel;
        }

        private JTextField getRepeatIntervalField() {
            if (repeatIntervalField == null) {
                repeatIntervalField = new JTextField();
                repeatIntervalField.setToolTipText("The interval to use between repeats");
                repeatIntervalField.setDocument(new IntegerDocument());
            }
            return repeatIntervalField;
        }
        
        private JLabel getRepeatIntervalLabel() {
            if (repeatIntervalLabel == null) {
                repeatIntervalLabel = new JLabel("Interval");
            }
            return repeatIntervalLabel;
        }

        private JLabel getRepeatUnitLabel() {
            if (repeatUnitLabel == null) {
                repeatUnitLabel = new JLabel("ms");
            }
            return repeatUnitLabel;
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Each control is switched one by one, because the panel's own flag does not reach its
            // children.
            Arrays.asList(getRepeatBox(),getRepeatTimesField(),getRepeatIntervalField(),
                    getRepeatIntervalLabel(),getRepeatTimesLabel(),getRepeatUnitLabel())
                .forEach(c -> c.setEnabled(enabled));
        }

        public void setValues(EventStep e) {
            // Bit 0x80 of the access mode is the repeat flag; readAccessMode sets the same bit
            // from this box, so the setting round-trips.
            boolean repeatBit = (e.getAccessMode() & 0x80) != 0;
            getRepeatBox().setSelected(repeatBit);
            if(repeatBit) {
                // When repeating, the step's value field holds the repeat count and its wait field
                // holds the interval; the delay panel reads the same wait field, and the target
                // panel the same value field.
                int value = e.getValue();
                int wait = e.getWait();
                getRepeatTimesField().setText(String.valueOf(value));
                getRepeatIntervalField().setText(String.valueOf(wait));
                // Needed besides the box listener: if the box was already checked, setSelected
                // fires no item event, and doMode would keep whatever the previous step left.
                setDataOperationsMode(DataOperationsMode.REPEAT);
            }
            else {
                // Blank fields read back as 0 in readValue and readWait.
                getRepeatTimesField().setText("");
                getRepeatIntervalField().setText("");
            }
        }
        
        public RepeatPanel() {
            setBorder(BorderFactory.createTitledBorder("Repeat"));
            setLayout(new GridBagLayout());
            add(getRepeatBox(),Utilities.gbc(0,0,1,1,
                    0,0,GridBagConstraints.EAST,2,2));
            add(getRepeatTimesField(),Utilities.gbc(1,0,1,1,
                    1.0,0,GridBagConstraints.EAST,2,2));
            add(getRepeatTimesLabel(),Utilities.gbc(2,0,1,1,
                    0,0,GridBagConstraints.WEST,2,2));
            add(getRepeatIntervalLabel(),Utilities.gbc(0,1,1,1,
                    0,0,GridBagConstraints.EAST,2,2));
            add(getRepeatIntervalField(),Utilities.gbc(1,1,1,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
            add(getRepeatUnitLabel(),Utilities.gbc(2,1,1,1,
                    0,0,GridBagConstraints.WEST,2,2));
        }
    }
    
    // panel for interfacing with fixed delays
    private class DelayPanel extends JPanel {
        private static final long serialVersionUID = -6813117755337022983L;
        private JCheckBox delayWaitBox;
        private JRadioButton delayWaitRadio;
        private JRadioButton delayWaitPriorRadio;
        private ButtonGroup delayButtonGroup;
        private JTextField delayTimeField;
        private JLabel delayUnitLabel;
        
        private JCheckBox getDelayWaitBox() {
            if (delayWaitBox == null) {
                delayWaitBox = new JCheckBox("Wait");
                delayWaitBox.setToolTipText("Wait the given number of seconds");
                // Same mode switching as the repeat box; the lambda gets a boolean that is true
                // when the box becomes checked, which selects DELAY, and false returns to NONE.
                delayWaitBox.addItemListener(ItemListenerAdapter.stateChanged(sel -> setDataOperationsMode(sel ? 
                    DataOperationsMode.DELAY : DataOperationsMode.NONE)));
            }
            return delayWaitBox;
        }
        
        private JRadioButton getDelayWaitRadio() {
            if (delayWaitRadio == null) {
                delayWaitRadio = new JRadioButton("Wait");
                delayWaitRadio.setToolTipText("Wait the given number of seconds.");
                delayWaitRadio.setSelected(true);
                // Selecting Wait enables the time field again, but only while the radio itself is
                // enabled. So selecting it on a disabled panel, as setValues may do, leaves the
                // field disabled.
                delayWaitRadio.addItemListener(ItemListenerAdapter.selected(e -> {
                    if (delayWaitRadio.isEnabled()) {
                        getDelayTimeField().setEnabled(true);
                    }
                }));
            }
            return delayWaitRadio;
        }
        
        private JRadioButton getDelayWaitPriorRadio() {
            if (delayWaitPriorRadio == null) {
                delayWaitPriorRadio = new JRadioButton("Wait Prior");
                delayWaitPriorRadio.setToolTipText("Apply the wait time in advance of this action.");
                // Wait Prior disables the time field and forces "0", so readWait returns 0 for
                // this choice, and setValues maps a stored wait of 0 back to this radio. The
                // isEnabled check leaves a disabled panel's field untouched.
                delayWaitPriorRadio.addItemListener(ItemListenerAdapter.selected(e -> {
                    if (delayWaitPriorRadio.isEnabled()) {
                        getDelayTimeField().setEnabled(false);
                        getDelayTimeField().setText("0");
                    }
                }));
            }
            return delayWaitPriorRadio;
        }
        
        private ButtonGroup getDelayButtonGroup() {
            if (delayButtonGroup == null) {
                delayButtonGroup = new ButtonGroup();
                // The ButtonGroup makes the two radios exclusive, so selecting one deselects the
                // other and fires its listener too.
                delayButtonGroup.add(getDelayWaitRadio());
                delayButtonGroup.add(getDelayWaitPriorRadio());
            }
            return delayButtonGroup;
        }
        
        private JTextField getDelayTimeField() {
            if (delayTimeField == null) {
                delayTimeField = new JTextField();
                delayTimeField.setToolTipText("Wait the given number of seconds");
                delayTimeField.setDocument(new IntegerDocument());
            }
            return delayTimeField;
        }
        
        private JLabel getDelayUnitLabel() {
            if (delayUnitLabel == null) {
                delayUnitLabel = new JLabel("s");
            }
            return delayUnitLabel;
        }
        
        @Override
        public void setEnabled(boolean enabled) {    
            super.setEnabled(enabled);
            // The time field follows the panel flag only under Wait; under Wait Prior it stays
            // disabled as its radio listener left it, even when the panel is enabled.
            if (getDelayWaitRadio().isSelected()) {
                getDelayTimeField().setEnabled(enabled);
            }
            // The box, unit label and both radios always follow the flag.
            Arrays.asList(getDelayWaitBox(),getDelayUnitLabel(),
                    getDelayWaitRadio(),getDelayWaitPriorRadio())
                .forEach(c -> c.setEnabled(enabled));
        }
        
        public void setValues(EventStep e) {
            // Bit 8 is the wait flag, which readAccessMode writes back from this box.
            boolean waitBit = (e.getAccessMode() & 8) != 0;
            getDelayWaitBox().setSelected(waitBit);
            if(waitBit) {
                int wait = e.getWait();
                getDelayTimeField().setText(String.valueOf(wait));
                // A zero wait is shown as Wait Prior and any other value as Wait; for example,
                // wait 5 selects Wait with "5" in the field.
                if (wait == 0) {
                    getDelayWaitPriorRadio().setSelected(true);
                }
                else {
                    getDelayWaitRadio().setSelected(true);
                }

                // Set explicitly for the same reason as in RepeatPanel: an already-checked box
                // fires no event.
                setDataOperationsMode(DataOperationsMode.DELAY);
            }
            else {
                // With the flag off, only the field is blanked, and the radios keep their last
                // state.
                getDelayTimeField().setText("");
            }
        }
        
        public DelayPanel() {
            setBorder(BorderFactory.createTitledBorder("Fixed Delay"));
            setLayout(new GridBagLayout());
            
            // add the delay wait radio buttons to a group
            getDelayButtonGroup();
            JPanel rPanel = new JPanel(new GridBagLayout());
            rPanel.add(getDelayWaitRadio(),Utilities.gbc(0,0,1,1,
                    1.0,0,GridBagConstraints.WEST,2,2));
            rPanel.add(getDelayWaitPriorRadio(),Utilities.gbc(1,0,1,1,
                    1.0,0,GridBagConstraints.WEST,2,2));

            add(getDelayWaitBox(),Utilities.gbc(0,0,1,1,
                    0,0,GridBagConstraints.WEST,2,2));
            add(getDelayTimeField(),Utilities.gbc(1,0,1,1,
                    1.0,0,GridBagConstraints.EAST,2,2));
            add(getDelayUnitLabel(),Utilities.gbc(2,0,1,1,
                    0,0,GridBagConstraints.WEST,2,2));
            add(rPanel,Utilities.gbc(0,1,3,1,
                    0,0,GridBagConstraints.WEST,2,2));
        }
    }
    
    // panel for interfacing with wait for target operation 
    private class TargetPanel extends JPanel {
        private static final long serialVersionUID = 9179201840974890120L;
        private JCheckBox targetMatchBox;
        private JTextField targetMatchField;
        private JLabel targetTimeoutLabel;
        private JTextField targetTimeoutField;
        private JLabel targetUnitLabel;
        
        private JCheckBox getTargetMatchBox() {
            if (targetMatchBox == null) {
                targetMatchBox = new JCheckBox("Match");
                targetMatchBox.setToolTipText(
                    "Poll the target until the (integer) output matches the given data");
                // Checking Match makes TARGET the active operation, which disables the repeat and
                // delay panels; unchecking returns to NONE.
                targetMatchBox.addItemListener(e -> setDataOperationsMode(e.getStateChange() == ItemEvent.SELECTED ?
                    DataOperationsMode.TARGET : DataOperationsMode.NONE));
            }
            return targetMatchBox;
        }

        private JTextField getTargetMatchField() {
            if (targetMatchField == null) {
                targetMatchField = new JTextField();
                targetMatchField.setToolTipText(
                    "Poll the target until the (integer) output matches the given data");
                targetMatchField.setDocument(new IntegerDocument());
            }
            return targetMatchField;
        }
        
        private JLabel getTargetTimeoutLabel() {
            if (targetTimeoutLabel == null) {
                targetTimeoutLabel = new JLabel("Timeout");
            }
            return targetTimeoutLabel;
        }
        
        private JTextField getTargetTimeoutField() {
            if (targetTimeoutField == null) {
                targetTimeoutField = new JTextField();
                targetTimeoutField.setToolTipText("Timeout to use in polling for a value");
                targetTimeoutField.setDocument(new IntegerDocument());
            }
            return targetTimeoutField;
        }
        
        private JLabel getTargetUnitLabel() {
            if (targetUnitLabel == null) {
                targetUnitLabel = new JLabel("s");
            }
            return targetUnitLabel;
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            
            Arrays.asList(getTargetMatchBox(),getTargetMatchField(),
                    getTargetTimeoutField(),getTargetTimeoutLabel(),getTargetUnitLabel())
                .forEach(c -> c.setEnabled(enabled));
        }
        
        public void setValues(EventStep e) {
            // The timeout is shown whatever the match flag says, so readTimeout returns the step's
            // stored timeout even when Match is off.
            int timeout = e.getTimeout();
            getTargetTimeoutField().setText(String.valueOf(timeout));
            // Bit 4 is the match flag. When it is set, the step's value field holds the value to
            // match, the same field the repeat panel uses as its count.
            boolean matchBit = (e.getAccessMode() & 4) != 0;
            getTargetMatchBox().setSelected(matchBit);
            if (matchBit) {
                int value = e.getValue();
                getTargetMatchField().setText(String.valueOf(value));
                // Set explicitly because checking an already-checked box fires no item event.
                setDataOperationsMode(DataOperationsMode.TARGET);
            }
            else {
                getTargetMatchField().setText("");
            }
        }
        
        public TargetPanel() {
            setBorder(BorderFactory.createTitledBorder("Wait For Target"));
            setLayout(new GridBagLayout());
            add(getTargetMatchBox(),Utilities.gbc(0,0,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getTargetMatchField(),Utilities.gbc(1,0,2,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
            add(getTargetTimeoutLabel(),Utilities.gbc(0,1,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getTargetTimeoutField(),Utilities.gbc(1,1,1,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
            add(getTargetUnitLabel(),Utilities.gbc(2,1,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
        }
    }
    
    // panel for interfacing with monitoring fields of the step
    private class MonitorOptionsPanel extends JPanel {
        private static final long serialVersionUID = 1487243509090583963L;
        private JCheckBox monitorBox;
        private JLabel monitorIntervalLabel;
        private JTextField monitorIntervalField;
        private JLabel monitorIntervalUnitLabel;
        private JLabel monitorDurationLabel;
        private JTextField monitorDurationField;
        private JLabel monitorDurationUnitLabel;
        private JComboBox<String> monitorCombo;
        
        /**
         * No listener is attached: monitoring takes no part in the data operation mode and only
         * sets bit 0x100 in readAccessMode.
         */
        private JCheckBox getMonitorBox() {
            if (monitorBox == null) {
                monitorBox = new JCheckBox("Monitor");
                monitorBox.setToolTipText("Monitor this call for the duration given");
            }
            return monitorBox;
        }

        private JLabel getMonitorIntervalLabel() {
            if (monitorIntervalLabel == null) {
                monitorIntervalLabel = new JLabel("Interval");
            }
            return monitorIntervalLabel;
        }

        private JTextField getMonitorIntervalField() {
            if (monitorIntervalField == null) {
                monitorIntervalField = new JTextField();
                monitorIntervalField.setToolTipText("Polling interval for monitor");
                monitorIntervalField.setDocument(new IntegerDocument());
            }
            return monitorIntervalField;
        }

        private JLabel getMonitorIntervalUnitLabel() {
            if (monitorIntervalUnitLabel == null) {
                monitorIntervalUnitLabel = new JLabel("ms");
            }
            return monitorIntervalUnitLabel;
        }

        private JLabel getMonitorDurationLabel() {
            if (monitorDurationLabel == null) {
                monitorDurationLabel = new JLabel("Duration");
            }
            return monitorDurationLabel;
        }

        private JTextField getMonitorDurationField() {
            if (monitorDurationField == null) {
                monitorDurationField = new JTextField();
                monitorDurationField.setToolTipText("Duration of monitor");
                monitorDurationField.setDocument(new IntegerDocument());
            }
            return monitorDurationField;
        }

        private JLabel getMonitorDurationUnitLabel() {
            if (monitorDurationUnitLabel == null) {
                monitorDurationUnitLabel = new JLabel("s");
            }
            return monitorDurationUnitLabel;
        }

        private JComboBox<String> getMonitorCombo() {
            if (monitorCombo == null) {
                // Index 0 is a blank entry that means keeping the displayed step's mode; indexes 1
                // to 4 match the fixed mode numbers in setValues and readMonitoringMode, so this
                // order must stay in step with both switches.
                String[] modes = new String[]{"","TIMER","TIMER|CONNECT",
                    "TIMER|NETWORK","TIMER|STREAM"};
                monitorCombo = new JComboBox<>(modes);
                monitorCombo.setToolTipText("The monitor access mode");
            }
            return monitorCombo;
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            
            Arrays.asList(getMonitorBox(),getMonitorCombo(),getMonitorDurationField(),
                    getMonitorIntervalField(),getMonitorDurationLabel(),getMonitorDurationUnitLabel(),
                    getMonitorIntervalLabel(),getMonitorIntervalUnitLabel())
                .forEach(c -> c.setEnabled(enabled));
        }
        
        public void setValues(EventStep e) {
            // Bit 0x100 is the monitor flag, written back by readAccessMode.
            boolean monitorBit = (e.getAccessMode() & 0x100) != 0;
            getMonitorBox().setSelected(monitorBit);
            // Rate and duration are shown whether or not monitoring is on, so both round-trip
            // unchanged through the read methods.
            int rate = e.getMonitoringRate();
            getMonitorIntervalField().setText(String.valueOf(rate));
            int time = e.getMonitoringTime();
            getMonitorDurationField().setText(String.valueOf(time));
            if (monitorBit) {
                // Only four mode numbers have entries, and any other selects the blank entry, for
                // which readMonitoringMode returns the displayed step's own mode. So a stored mode
                // of 7 shows blank and still reads back as 7.
                int mode = e.getMonitoringMode();
                // map the monitoring mode onto the combo entries
                switch(mode) {
                case 3:
                    getMonitorCombo().setSelectedIndex(1);
                    break;
                case 8195:
                    getMonitorCombo().setSelectedIndex(2);
                    break;
                case 515:
                    getMonitorCombo().setSelectedIndex(3);
                    break;
                case 128:
                    getMonitorCombo().setSelectedIndex(4);
                    break;
                default:
                    getMonitorCombo().setSelectedIndex(0);
                }
            }
            else {
                // With monitoring off the combo is blanked, and readMonitoringMode then returns
                // the step's stored mode unchanged.
                getMonitorCombo().setSelectedIndex(0);
            }
        }
        
        public MonitorOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Monitor Options"));
            setLayout(new GridBagLayout());
            
            add(getMonitorBox(),Utilities.gbc(0,0,2,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getMonitorIntervalLabel(),Utilities.gbc(0,1,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getMonitorIntervalField(),Utilities.gbc(1,1,1,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
            add(getMonitorIntervalUnitLabel(),Utilities.gbc(2,1,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getMonitorDurationLabel(),Utilities.gbc(0,2,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getMonitorDurationField(),Utilities.gbc(1,2,1,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
            add(getMonitorDurationUnitLabel(),Utilities.gbc(2,2,1,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(getMonitorCombo(),Utilities.gbc(0,3,3,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
        }
    }
    
    // panel for interfacing with the input data fields of the step
    private class InputDataPanel extends JPanel {
        private static final long serialVersionUID = 4817804752642444531L;
        private JCheckBox inputAccessBox;
        private JRadioButton inputSValueRadio;
        private JRadioButton inputMValueRadio;
        private JLabel inputFileLabel;
        private JComboBox<String> inputFileCombo;
        private JTextArea inputTextArea;
        private JScrollPane inputTextScroll;
        private JList<String> inputList;
        private JScrollPane inputListScroll;
        
        /**
         * Its state is bit 2 of the access mode, and it is also required before readValue will
         * take a typed single value.
         */
        private JCheckBox getInputAccessBox() {
            if (inputAccessBox == null) {
                inputAccessBox = new JCheckBox("Write access");
                inputAccessBox.setToolTipText("This action requires WRITE access");
            }
            return inputAccessBox;
        }

        private JRadioButton getInputSValueRadio() {
            if (inputSValueRadio == null) {
                inputSValueRadio = new JRadioButton("Single Value");
                inputSValueRadio.setToolTipText("The input value is a single integer value");
                inputSValueRadio.setSelected(true);
                // Selecting a radio calls setInputValueMode. When setInputValueMode itself selects
                // the radio, the mode already matches and the call returns early, so the two never
                // loop.
                inputSValueRadio.addItemListener(ItemListenerAdapter.selected(e -> setInputValueMode(InputValueMode.SINGLE)));
            }
            return inputSValueRadio;
        }

        private JRadioButton getInputMValueRadio() {
            if (inputMValueRadio == null) {
                inputMValueRadio = new JRadioButton("Multiple Values");
                inputMValueRadio.setToolTipText("The input data is more complex than a single integer value");
                inputMValueRadio.addItemListener(ItemListenerAdapter.selected(e -> setInputValueMode(InputValueMode.MULTIPLE)));
            }
            return inputMValueRadio;
        }

        private JLabel getInputFileLabel() {
            if (inputFileLabel == null) {
                inputFileLabel = new JLabel("File");
            }
            return inputFileLabel;
        }

        /**
         * Editable, so a name missing from the engine's list can still be typed or set and is what
         * readInputFile reports.
         */
        private JComboBox<String> getInputFileCombo() {
            if (inputFileCombo == null) {
                inputFileCombo = new JComboBox<>();
                inputFileCombo.setToolTipText("The file name containing the input value to use for this action");
                inputFileCombo.setEditable(true);
                // On selection the chosen name goes to the engine together with a format code. The
                // code is the displayed step's input format converted by
                // TFormat.makeByteFormatCode, or 255 before any step has been shown.
                inputFileCombo.addItemListener(ItemListenerAdapter.sel(e -> {
                    engine.setSelectedInputFile((String)e, displayedEventStep == null ? 
                        255 : (int)TFormat.makeByteFormatCode(displayedEventStep.getInputDataFormat()));}));
            }
            return inputFileCombo;
        }

        private JTextArea getInputTextArea() {
            if (inputTextArea == null) {
                inputTextArea = new JTextArea();
                inputTextArea.setToolTipText("The input data");
                
                // check for keystrokes on the text area and consume if too many words are typed
                inputTextArea.addKeyListener(new KeyAdapter(){
                    @Override
                    public void keyTyped(KeyEvent e) {
                        // Rebuilds the text as it would be after this keystroke, by inserting the
                        // typed character at the caret, then counts the whitespace-separated
                        // words. For example, with "12" and the caret at the end, a space gives
                        // "12 ", which splits to one word and is allowed; typing "3" then gives
                        // "12 3", two words, and the key is consumed in SINGLE mode. MULTIPLE mode
                        // never blocks a key.
                        StringBuilder builder = 
                            new StringBuilder(inputTextArea.getText());
                        char key = e.getKeyChar();
                        builder.insert(inputTextArea.getCaretPosition(), key);
                        String[] words = builder.toString().split("\\s+");
                        if (ivMode.equals(InputValueMode.SINGLE) && words.length > 1) {
                            e.consume();
                        }
                    }
                });
            }
            return inputTextArea;
        }

        private JScrollPane getInputTextScroll() {
            if (inputTextScroll == null) {
                inputTextScroll = new JScrollPane(getInputTextArea());
                // The fixed preferred and minimum sizes keep the data area from collapsing when
                // the surrounding layout shrinks.
                inputTextScroll.setPreferredSize(new Dimension(110, 90));
                inputTextScroll.setMinimumSize(new Dimension(110, 90));
            }
            return inputTextScroll;
        }

        private JList<String> getInputList() {
            if (inputList == null) {
                // Entries are matched by exact string equality against TFormat.toString output in
                // setValues, so a step format whose name is not listed here leaves no format
                // selected.
                String[] formats = new String[]{"NULL","BYTE","INT16",
                    "INT32","FLOAT","DOUBLE","NAME16","NAME32","NAME64"};
                inputList = new JList<>(formats);
                inputList.setToolTipText("The input format");
                // Single selection, so getSelectedValue in readInputFormat and getInputFileData
                // yields one format.
                inputList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                inputList.setLayoutOrientation(JList.VERTICAL);
            }
            return inputList;
        }

        private JScrollPane getInputListScroll() {
            if (inputListScroll == null) {
                inputListScroll = new JScrollPane(getInputList());
                inputListScroll.setMinimumSize(new Dimension(70,90));
                inputListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                inputListScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            }
            return inputListScroll;
        }
        
        /**
         * Rebuilds the combo from the engine: first a blank entry, which readInputFile treats as
         * no file, then every name the engine reports, in the engine's order.
         */
        private void fillInputFileCombo() {
            getInputFileCombo().removeAllItems();
            getInputFileCombo().addItem("");
            Arrays.stream(engine.getInputFileNames())
                .forEach(getInputFileCombo()::addItem);
        }
        
        private void loadSelectedFile() {
            // Takes whatever file the engine currently has selected; with no file or no data, the
            // data area is just cleared.
            InputFile file = engine.getSelectedInputFile();
            Object dataObject = null;
            if (file != null) {
                dataObject = file.getFileData();
            }

            // Cleared first because the branches below append to the existing text.
            getInputTextArea().setText("");
            if (dataObject == null) {
                getInputTextArea().setText("");
            }
            else if(dataObject instanceof int[]) {
                for (int i : (int[])dataObject) {
                    getInputTextArea().append(Integer.valueOf(i).toString() + "\n");
                }
            } 
            else if(dataObject instanceof float[]) {
                for (float f : (float[])dataObject) {
                    getInputTextArea().append(Float.valueOf(f).toString() + "\n");
                }
            } 
            else if (dataObject instanceof short[]) {
                for (short s : (short[])dataObject) {
                    getInputTextArea().append(Short.valueOf(s).toString() + "\n");
                }
            }
            else if (dataObject instanceof byte[]) {
                for (byte b : (byte[])dataObject) {
                    getInputTextArea().append(Byte.valueOf(b).toString() + "\n");
                }
            }
            else if(dataObject instanceof double[]) {
                for (double d : (double[])dataObject) {
                    getInputTextArea().append(Double.valueOf(d).toString() + "\n");
                }
            }
            else if (dataObject instanceof NAME[]) {
                for (NAME n : (NAME[])dataObject) {
                    if (!n.toString().equals("")) {
                        getInputTextArea().append(n.toString() + "\n");
                    }
                }
            }
        }
        
        /**
         * Turns the data area back into a typed array for readInputFile: it splits the text on
         * runs of whitespace and parses each word by the selected format. For example, "1 2\n3"
         * with INT32 gives int[]{1, 2, 3}, while NULL or an unhandled format gives null. Parse
         * errors throw NumberFormatException to the caller, including an out-of-range word such as
         * 300 for BYTE, and the empty first word that an empty area or leading whitespace
         * produces.
         */
        private Object getInputFileData() {
            String[] words = getInputTextArea().getText().split("\\s+");
            String format = getInputList().getSelectedValue();
            Object result = null;
            if (!format.equals("NULL")) {
                if (format.equals("BYTE")) {
                    byte[] array = new byte[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = Byte.parseByte(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("INT16")) {
                    short[] array = new short[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = Short.parseShort(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("INT32")) {
                    int[] array = new int[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = Integer.parseInt(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("FLOAT")) {
                    float[] array = new float[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = Float.parseFloat(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("DOUBLE")) {
                    double[] array = new double[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = Double.parseDouble(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("NAME16")) {
                    NAME16[] array = new NAME16[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = new NAME16(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("NAME32")) {
                    NAME32[] array = new NAME32[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = new NAME32(words[i]);
                    }
                    result = array;
                }
                else { if (format.equals("NAME64")) {
                    NAME64[] array = new NAME64[words.length];
                    for (int i = 0; i < words.length; i++) {
                        array[i] = new NAME64(words[i]);
                    }
                    result = array;
                }}}}}}}}
            }
            return result;
        }
        
        /**
         * Sets selection to the item with value text on the list (highlights).
         * @param item the text of the item to select
         */
        public void selectItemFromList(String item) {
            // Linear search of the list model: only an exact match selects the entry and scrolls
            // to it, and otherwise the selection is cleared so no earlier format stays
            // highlighted.
            int listSize = getInputList().getModel().getSize();
            for (int i = 0; i < listSize;i++) {
                if(getInputList().getModel().getElementAt(i)
                        .equals(item)) {
                    getInputList().setSelectedValue(item, true);
                    return;
                }
            }
            getInputList().clearSelection();
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            getInputAccessBox().setEnabled(enabled);
            // The file combo is usable only in MULTIPLE mode, because a single value is typed
            // rather than loaded from a file.
            if(ivMode.equals(InputValueMode.MULTIPLE))
                getInputFileCombo().setEnabled(enabled);
            else
                getInputFileCombo().setEnabled(false);
            // The data area, format list, label and both radios follow the flag directly.
            Arrays.asList(getInputList(),getInputMValueRadio(),
                    getInputSValueRadio(),getInputTextArea(),getInputFileLabel())
                .forEach(c -> c.setEnabled(enabled));
        }
        
        public void setValues(EventStep e) {
            // Bit 2 is the write flag, and readAccessMode sets it from the same box.
            boolean writeBit = (e.getAccessMode() & 2) != 0;
            getInputAccessBox().setSelected(writeBit);
            String fileName = e.getInputFile();
            if(writeBit) {
                getInputAccessBox().setSelected(true);
                // Selecting the step's file name may fire the combo listener, which passes the
                // name to the engine. If the engine then reports a new selected file, the
                // constructor's listener reloads the data area.
                getInputFileCombo().setSelectedItem(fileName);
                // An empty file name means the value is stored in the step itself, so SINGLE mode;
                // any name means MULTIPLE.
                if (fileName.isEmpty()) {                            
                    setInputValueMode(InputValueMode.SINGLE);
                }
                else {
                    setInputValueMode(InputValueMode.MULTIPLE);
                }
                if (ivMode.equals(InputValueMode.SINGLE)) {
                    // Repeat and target use the step's value field for their count or match value,
                    // so the value is shown as input only when neither mode is active. doMode here
                    // reflects the target, repeat and delay panels, which setValuesFromEventStep
                    // runs first.
                    if (!(doMode.equals(DataOperationsMode.REPEAT) ||
                            doMode.equals(DataOperationsMode.TARGET))) {
                        int value = e.getValue();
                        // The blank entry is selected so that readInputFile reports no file for a
                        // single value.
                        getInputFileCombo().setSelectedIndex(0);
                        getInputTextArea().setText(Integer.valueOf(value).toString());                                
                    }
                    else {
                        getInputFileCombo().setSelectedIndex(0);
                        getInputTextArea().setText("");
                    }
                }
            }
            else {
                setInputValueMode(InputValueMode.SINGLE);
                // Guarded because setSelectedIndex(0) throws IllegalArgumentException on an empty
                // combo, which is the case before fillInputFileCombo has run.
                if (getInputFileCombo().getItemCount() > 0) {                            
                    getInputFileCombo().setSelectedIndex(0);
                }
                getInputTextArea().setText("");
            }

            // An empty data area selects the entry named by TFormat.toString(255); otherwise the
            // step's own input format is selected, and a name missing from the list clears the
            // selection.
            if (getInputTextArea().getText().isEmpty()) {
                String format = TFormat.toString((short)255);
                selectItemFromList(format);
            }
            else {
                String format = TFormat.toString((short)e.getInputDataFormat());
                selectItemFromList(format);
            }
        }
        
        public InputDataPanel() {
            setBorder(BorderFactory.createTitledBorder("Input Data"));
            AdvancedButtonGroup.of(getInputSValueRadio(),getInputMValueRadio());
            
            JPanel inputDataPanel = Utilities.makeBorder(getInputTextScroll(),"Data",false);
            JPanel inputFormatPanel = Utilities.makeBorder(getInputListScroll(),"Format",false);
            JPanel inputFilePanel = new JPanel(new GridBagLayout());
            inputFilePanel.add(getInputFileLabel(),Utilities.gbc(0,0,1,1,
                    0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,2,2,2,10));
            inputFilePanel.add(getInputFileCombo(),Utilities.gbc(1,0,2,1,
                    1.0,0,GridBagConstraints.WEST,2,2));
            JPanel singleMultipleValuesPanel = new JPanel(new GridBagLayout());
            singleMultipleValuesPanel.add(getInputSValueRadio(),Utilities.gbc(0,0,1,1,
                    1.0,0,GridBagConstraints.WEST,2,2));
            singleMultipleValuesPanel.add(getInputMValueRadio(),Utilities.gbc(1,0,1,1,
                    1.0,0,GridBagConstraints.WEST,2,2));
            
            setLayout(new GridBagLayout());
            add(getInputAccessBox(),Utilities.gbc(0,0,2,1,
                    0,0,GridBagConstraints.WEST,0,2));
            add(singleMultipleValuesPanel,Utilities.gbc(0,1,2,1,
                    1.0,0,GridBagConstraints.WEST,2,2,0,2,0));
            add(inputFilePanel,Utilities.gbc(0,2,2,1,
                    1.0,0,GridBagConstraints.CENTER,2,2));
            add(inputDataPanel,Utilities.gbc(0,3,1,1,
                    1.0,1.0,GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,0,2,2,2));
            add(inputFormatPanel,Utilities.gbc(1,3,1,1,
                    0,1.0,GridBagConstraints.EAST,
                    GridBagConstraints.VERTICAL,0,2,2,2));
        }
    }

    /**
     * Each sub-panel getter creates its panel on first use and returns the same instance
     * afterwards. initializeGUI is the first caller, so later callers always get the panel that is
     * on screen.
     */
    private OffsetPanel getOffsetPanel() {
        if(offsetPanel == null) {
            offsetPanel = new OffsetPanel();
        }
        return offsetPanel;
    }

    private ScalePanel getScalePanel() {
        if(scalePanel == null) {
            scalePanel = new ScalePanel();
        }
        return scalePanel;
    }

    private RepeatPanel getRepeatPanel() {
        if(repeatPanel == null) {
            repeatPanel = new RepeatPanel();
        }
        return repeatPanel;
    }

    private DelayPanel getDelayPanel() {
        if(delayPanel == null) {
            delayPanel = new DelayPanel();
        }
        return delayPanel;
    }

    private TargetPanel getTargetPanel() {
        if(targetPanel == null) {
            targetPanel = new TargetPanel();
        }
        return targetPanel;
    }
    
    private MonitorOptionsPanel getMonitorOptionsPanel() {
        if (monitorOptionsPanel == null) {
            monitorOptionsPanel = new MonitorOptionsPanel();
        }
        return monitorOptionsPanel;
    }
    
    private InputDataPanel getInputDataPanel() {
        if (inputDataPanel == null) {
            inputDataPanel = new InputDataPanel();
        }
        return inputDataPanel;
    }
    
    /**
     * Sets the {@link InputValueMode} according to the given mode and updates
     * the radio buttons and the input file combo accordingly.
     * 
     * @param i the mode to set
     */
    private void setInputValueMode(InputValueMode i) {
        // A null or unchanged mode returns at once; this is what keeps the radio listeners, which
        // call back into this method, from recursing.
        if(i == null || ivMode.equals(i)) 
            return;
        // The field is assigned before the radio is selected, so the listener fired by setSelected
        // finds the mode already set.
        ivMode = i;
        if (ivMode.equals(InputValueMode.SINGLE)) {
            getInputDataPanel().getInputSValueRadio().setSelected(true);
        }
        else if(ivMode.equals(InputValueMode.MULTIPLE)) {
            getInputDataPanel().getInputMValueRadio().setSelected(true);
        }
        
        // In the engine's DISABLED display mode the combo's enabled state is left as setEnabled
        // put it, while the mode and the radios are still updated.
        if(engine.getDisplayMode().equals(EADMEngine.DisplayMode.DISABLED))
            return;
        
        // Mirrors InputDataPanel.setEnabled: only MULTIPLE enables the file combo.
        if (ivMode.equals(InputValueMode.MULTIPLE)) {
            getInputDataPanel().getInputFileCombo().setEnabled(true);
        }
        else {
            getInputDataPanel().getInputFileCombo().setEnabled(false);
        }
    }

    /**
     * Sets the {@link DataOperationsMode} of the current EADM configuration
     * and enables or disables the repeat, delay and target panels accordingly.
     * 
     * @param m the mode to set
     */
    private void setDataOperationsMode(DataOperationsMode m) {
        // Returns early when nothing changes, so repeated listener calls do not re-apply enabling;
        // m must not be null, because equals is called on it.
        if(m.equals(doMode))
            return;
        doMode = m;
        // The new mode is recorded even when the engine display is DISABLED, so
        // InputDataPanel.setValues still sees it, but enabling of panels is skipped.
        if(engine.getDisplayMode() == EADMEngine.DisplayMode.DISABLED)
            return;
        // Only the panel of the active operation stays enabled; for example, checking Match
        // disables repeat and delay. NONE enables all three so that any one may be chosen, and
        // INPUT disables all three. The offset, scale, monitor and input panels are never touched
        // here.
        switch (m) {
        case NONE:
            getRepeatPanel().setEnabled(true);
            getDelayPanel().setEnabled(true);
            getTargetPanel().setEnabled(true);
            break;
        case DELAY:
            getRepeatPanel().setEnabled(false);
            getDelayPanel().setEnabled(true);
            getTargetPanel().setEnabled(false);
            break;
        case REPEAT:
            getRepeatPanel().setEnabled(true);
            getDelayPanel().setEnabled(false);
            getTargetPanel().setEnabled(false);
            break;
        case TARGET:
            getRepeatPanel().setEnabled(false);
            getDelayPanel().setEnabled(false);
            getTargetPanel().setEnabled(true);
            break;
        case INPUT:
            getRepeatPanel().setEnabled(false);
            getDelayPanel().setEnabled(false);
            getTargetPanel().setEnabled(false);
            break;
        }
    }
    
    /**
     * Lays the editor out in three columns: the left one holds the offset, scale, delay and target
     * panels, the middle one the repeat and monitor options panels, and the right one the input
     * data panel.
     */
    private void initializeGUI() {
        setBorder(BorderFactory.createTitledBorder("Data Operations"));
        
        JPanel left = new JPanel(new GridBagLayout());
        left.add(getOffsetPanel(),Utilities.gbc(0,0,1,1,0.5,0.5,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,0,0,2,0));
        left.add(getScalePanel(),Utilities.gbc(1,0,1,1,0.5,0.5,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,0,0,2,0));
        left.add(getDelayPanel(),Utilities.gbc(0,1,2,1,1.0,1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,0,0,2,0));
        left.add(getTargetPanel(),Utilities.gbc(0,2,2,1,1.0,1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH));

        JPanel middle = new JPanel(new GridBagLayout());
        middle.add(getRepeatPanel(),Utilities.gbc(0,0,1,1,1.0,0.5,
                GridBagConstraints.NORTH,
                GridBagConstraints.BOTH,0,0,2,0));
        middle.add(getMonitorOptionsPanel(),Utilities.gbc(0,1,1,1,1.0,1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH));

        JPanel right = new JPanel(new GridBagLayout());
        right.add(getInputDataPanel(),Utilities.gbc(0,0,1,1,1.0,1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH));
        
        setLayout(new GridBagLayout());
        add(left,Utilities.gbc(0,0,1,1,0.75,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,0,0,0,2));
        add(middle,Utilities.gbc(1,0,1,1,0.75,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,0,0,0,2));
        add(right,Utilities.gbc(2,0,1,1,1.0,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH));
    }

    /**
     * Does not call super.setEnabled; it only forwards the flag to the seven sub-panels, which
     * switch their own controls. The delay and input panels apply their own rules on top, so the
     * Wait Prior time field and the SINGLE-mode file combo stay disabled even when editing is on.
     */
    @Override
    public void setEnabled(boolean edit) {
        Arrays.asList(getOffsetPanel(),getScalePanel(),getDelayPanel(),
                getTargetPanel(),getRepeatPanel(),getMonitorOptionsPanel(),
                getInputDataPanel())
            .forEach(c -> c.setEnabled(edit));
    }

    /**
     * Stores the step first, because the file combo listener and readMonitoringMode read
     * displayedEventStep. The call order matters: target, repeat and delay set doMode before the
     * input panel reads it to decide whether the step's value is shown as typed input.
     */
    public void setValuesFromEventStep(EventStep e) {
        displayedEventStep = e;
        getOffsetPanel().setValues(e.getShift());
        getScalePanel().setValues(e.getScale());
        getMonitorOptionsPanel().setValues(e);
        getTargetPanel().setValues(e);
        getRepeatPanel().setValues(e);
        getDelayPanel().setValues(e);
        getInputDataPanel().setValues(e);
    }
    
    // value settings
    
    public int readValue() {
        // Match value takes precedence over the repeat count, which takes precedence over a single
        // typed input. For example, Match "7" with Repeat "3" returns 7, and if none of the three
        // applies the result is 0.
        boolean match = getTargetPanel().getTargetMatchBox().isSelected();
        boolean repeat = getRepeatPanel().getRepeatBox().isSelected();
        boolean input = getInputDataPanel().getInputAccessBox().isSelected();
        
        if (match) {
            String matchText = getTargetPanel().getTargetMatchField().getText();
            // An empty field counts as 0.
            matchText = matchText.isEmpty() ? "0" : matchText;
            return Integer.parseInt(matchText);
        }
        
        if (repeat) {
            String repeatText = getRepeatPanel().getRepeatTimesField().getText();
            repeatText = repeatText.isEmpty() ? "0" : repeatText;
            return Integer.parseInt(repeatText);
        }
        
        if (input && 
            ivMode.equals(InputValueMode.SINGLE)) {
            // Trimmed so that surrounding whitespace or a trailing newline does not break parsing;
            // text that is still not one integer, such as "12 3", throws NumberFormatException.
            String inputDataText = getInputDataPanel().getInputTextArea().getText().trim();
            inputDataText = inputDataText.isEmpty() ? "0" : inputDataText;
            return Integer.parseInt(inputDataText);
        }
        
        return 0;
    }
    
    public int readAccessMode() {
        // Builds the same bit mask the setValues methods decode: 0x2 write, 0x4 match, 0x8 wait,
        // 0x80 repeat, 0x100 monitor. For example, Write access plus Monitor gives 0x102, which is
        // 258. Since the mask starts at 0, any other bit is always clear in the result.
        int accessMode = 0;
        
        if (getInputDataPanel().getInputAccessBox().isSelected()) {
            accessMode |= 0x00000002;
        }
        
        if (getTargetPanel().getTargetMatchBox().isSelected()) {
            accessMode |= 0x00000004;
        }
        
        if (getDelayPanel().getDelayWaitBox().isSelected()) {
            accessMode |= 0x00000008;
        }
        
        if (getRepeatPanel().getRepeatBox().isSelected()) {
            accessMode |= 0x00000080;
        }
        
        if (getMonitorOptionsPanel().getMonitorBox().isSelected()) {
            accessMode |= 0x00000100;
        }
        
        return accessMode;
    }
    
    public float readOffset() {
        // Empty text reads as 0, and other text goes to Float.parseFloat, which throws
        // NumberFormatException if it cannot parse it.
        String text = getOffsetPanel().getOffsetField().getText();
        text = text.equals("") ? "0" : text;
        return Float.parseFloat(text);
    }
    
    public float readScale() {
        // Same handling as readOffset, so a cleared scale field yields a factor of 0.
        String text = getScalePanel().getScaleField().getText();
        text = text.equals("") ? "0" : text;
        return Float.parseFloat(text);
    }
    
    public int readWait() {
        // Delay and repeat share the step's wait field. If Wait is checked, its field is used,
        // which holds 0 under Wait Prior; otherwise the repeat interval is used, and otherwise 0.
        // The labels show seconds for delay and milliseconds for repeat, but the number is passed
        // through unchanged.
        boolean delay = getDelayPanel().getDelayWaitBox().isSelected();
        boolean repeat = getRepeatPanel().getRepeatBox().isSelected();
        if (delay) {
            String delayText = getDelayPanel().getDelayTimeField().getText();
            delayText = delayText.equals("") ? "0" : delayText;
            return Integer.parseInt(delayText);
        }
        
        if (repeat) {
            String repeatText = getRepeatPanel().getRepeatIntervalField().getText(); 
            repeatText = repeatText.equals("") ? "0" : repeatText;
            return Integer.parseInt(repeatText);
        }
        
        return 0;
    }
    
    public int readTimeout() {
        // Returned whatever the match box state, just as TargetPanel.setValues always shows the
        // stored timeout.
        String text = getTargetPanel().getTargetTimeoutField().getText();
        text = text.isEmpty() ? "0" : text;
        return Integer.parseInt(text);
    }
    
    public int readMonitoringInterval() {
        // Interval and duration are read regardless of the Monitor box, and an empty field gives
        // 0.
        String text = getMonitorOptionsPanel().getMonitorIntervalField().getText();
        text = text.isEmpty() ? "0" : text;
        return Integer.parseInt(text);
    }
    
    public int readMonitoringDuration() {
        String text = getMonitorOptionsPanel().getMonitorDurationField().getText();
        text = text.isEmpty() ? "0" : text;
        return Integer.parseInt(text);
    }

    public int readMonitoringMode() {
        // Reverses the mapping in MonitorOptionsPanel.setValues. The blank entry at index 0, or no
        // selection at all (getSelectedIndex gives -1, the default branch), returns the displayed
        // step's own mode, so a step must have been shown through setValuesFromEventStep first.
        int index = getMonitorOptionsPanel().getMonitorCombo().getSelectedIndex();
        int mode;
        switch (index) {
        case 0:
            mode = displayedEventStep.getMonitoringMode();
            break;
        case 1:
            mode = 3;
            break;
        case 2:
            mode = 8195;
            break;
        case 3:
            mode = 515;
            break;
        case 4:
            mode = 128;
            break;
        default:
            mode = displayedEventStep.getMonitoringMode();
        }
            
        return mode;
    }
    
    public String readInputDataTag() {
        return "";
    }
    
    public short readInputFormat() {
        // Converts the selected list name with TFormat.makeStdFormatCode and then
        // makeByteFormatCode, the same byte form the file combo listener sends to the engine.
        String format = getInputDataPanel().getInputList().getSelectedValue();
        return TFormat.makeByteFormatCode(TFormat.makeStdFormatCode(format));
    }
    
    public String readInputFile() {
        String fileName = (String)getInputDataPanel().getInputFileCombo().getSelectedItem();
        // An empty or absent selection means the step has no input file, and no file data is built
        // or parsed.
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        // Parses the data area in the chosen format and hands the resulting InputFile to
        // engine.checkIfFileDifferent before returning the name. Parse errors from
        // getInputFileData propagate to the caller.
        Object fileData = getInputDataPanel().getInputFileData();
        int fileFormat = readInputFormat();
        
        InputFile file = new InputFile(fileName,fileData,fileFormat);
        engine.checkIfFileDifferent(file);

        return fileName;
    }
    
}
