/*
 * Modal Swing dialog that edits the prior records stored for one context and keyword pair, along
 * with each prior's device and alias pairs. setSelectedKeyword loads the prior records on the
 * engine's executor and fills the left list on the event thread. Selecting a prior shows its start
 * and end times and loads its devices the same way, but only the first time. Each Prior and
 * Keyword carries a State that sets its colour in the lists and decides what writeData sends. OK
 * (Save) writes the full prior list, and only if that succeeds, the device lists of new or
 * device-edited priors.
 */
package de.pellerio.tine.apps.adm;

import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import com.cosylab.gui.components.SimpleDateSelector;
import com.cosylab.gui.components.SimpleTimeSelector;
import com.cosylab.gui.laf.CosyLookAndFeel;

import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.KeyPressAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.stringUtils.KeyAliasPair;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PriorKeywordsEditor extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the executor on which every archive read and write runs, off the event thread.
     */
    private final ADMEngine engine;

    /**
     * Holds the priors in display order; writeData sends the records in this same order.
     */
    private DefaultListModel<Prior> priorsModel;
    private JList<Prior> priorsList;

    /**
     * Shows only the keywords of selectedPrior and is refilled on every selection, so the add and
     * remove buttons must update both this model and the prior's own list.
     */
    private DefaultListModel<Keyword> priorKeywordsModel;
    private JList<Keyword> priorKeywordsList;

    /**
     * Each selector's change listener calls updateSelectedTime, which rebuilds both start and end
     * from all four selectors.
     */
    private SimpleTimeSelector startTimeSelector;
    private SimpleDateSelector startDateSelector;
    private SimpleTimeSelector endTimeSelector;
    private SimpleDateSelector endDateSelector;

    /**
     * Null while nothing is selected; time edits are ignored and adding a device is refused in
     * that case.
     */
    private Prior selectedPrior;
    /**
     * Together with selectedContext, this names the records being edited, and both background
     * loads compare against them to drop stale results.
     */
    private String selectedKeyword;
    private String selectedContext;
    // A removed loaded prior is a change that writeData sends, though no prior left is changed.
    private boolean priorRemoved;

    /**
     * Small modal input for one device name and alias; showDialog blocks until the dialog is
     * disposed.
     */
    private static class KeywordDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        /**
         * Stays empty when the user cancels or closes the window, so showDialog then returns an
         * empty Optional.
         */
        private Optional<Keyword> keyword = Optional.empty();
        private JTextField priorKeywordField;
        private JTextField aliasField;

        public KeywordDialog(Window parent) {
            super(parent);

            setModal(true);
            setSize(200, 150);
            setContentPane(createContentPane());
            setLocationRelativeTo(parent);
            this.setTitle("Add Prior Device");
        }

        private JPanel createContentPane() {
            JPanel contentPanel = new JPanel(new GridBagLayout());

            contentPanel.add(new JLabel("Device:"), gbc(0, 0, 1, 1, 0d, 1d, GridBagConstraints.WEST, 0, 5));
            contentPanel.add(new JLabel("Alias:"), gbc(0, 1, 1, 1, 0d, 1d, GridBagConstraints.WEST, 0, 5));

            priorKeywordField = new JTextField();
            // Enter in the device field moves focus to the alias field, and Enter there confirms
            // like OK.
            priorKeywordField.addKeyListener(KeyPressAdapter.pressEnter(e -> aliasField.requestFocus()));

            aliasField = new JTextField();
            aliasField.addKeyListener(KeyPressAdapter.pressEnter(e -> okPressed()));

            contentPanel.add(priorKeywordField, gbc(1, 0, 1, 1, 0d, 1d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
            contentPanel.add(aliasField, gbc(1, 1, 1, 1, 0d, 1d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));

            JPanel buttonPanel = new JPanel(new GridBagLayout());

            JButton okButton = new JButton("OK");
            okButton.addActionListener(e -> okPressed());

            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> dispose());

            buttonPanel.add(okButton, gbc(0, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST, 0, 5));
            buttonPanel.add(cancelButton, gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.EAST, 0, 5));

            contentPanel.add(buttonPanel, gbc(0, 2, 2, 1, 0d, 0d, GridBagConstraints.EAST, 0));

            return contentPanel;
        }

        private void okPressed() {
            // Text is taken as typed, empty strings included; NEW makes the keyword list draw it
            // blue.
            keyword = Optional.of(new Keyword(priorKeywordField.getText(), aliasField.getText(), State.NEW));
            dispose();
        }

        /**
         * setVisible returns only after the modal dialog closes, so keyword already holds the
         * result when it is read.
         */
        public static Optional<Keyword> showDialog(Window parent, Component relative) {
            KeywordDialog dialog = new KeywordDialog(parent);
            dialog.setLocationRelativeTo(relative);
            dialog.setVisible(true);

            return dialog.keyword;
        }
    }

    /**
     * NEW marks items made in this editor, UNCHANGED loaded ones, CHANGED a loaded prior whose
     * times or name differ from its record, and KEYWORDADDED a loaded prior whose device list was
     * edited in any way.
     */
    private static enum State {
        NEW, CHANGED, UNCHANGED, KEYWORDADDED;
    }

    /**
     * Editable copy of one prior record; original keeps the loaded record for comparison and stays
     * null for priors added in the editor.
     */
    private static class Prior {
        NAME64DBLDBL original;

        private final String name;
        /**
         * Priors added in the editor start with both times at the epoch.
         */
        private Date startTime = new Date(0L);
        private Date endTime = new Date(0L);
        private State state = State.NEW;

        /**
         * Devices are fetched lazily; keywordsLoaded tells selectPrior whether this list is
         * already filled or must be loaded from the archive.
         */
        private List<Keyword> keywords = new ArrayList<>();
        private boolean keywordsLoaded = false;

        Prior(String name) {
            this.name = name;
        }

        /**
         * Loaded priors convert d1val and d2val with Utilities.toUTC, and they start as UNCHANGED.
         */
        Prior(NAME64DBLDBL original) {
            this.original = original;
            this.name = original.name;
            this.startTime = new Date(Utilities.toUTC(original.d1val));
            this.endTime = new Date(Utilities.toUTC(original.d2val));
            this.state = State.UNCHANGED;
        }

        /**
         * Copies the given elements into the prior's own list and marks it loaded, so later
         * selections reuse it without another fetch.
         */
        public void setKeywords(List<Keyword> keywords) {
            this.keywords.clear();
            this.keywords.addAll(keywords);
            this.keywordsLoaded = true;
        }

        /**
         * A loaded prior stays KEYWORDADDED from here on, because updateState leaves that state
         * alone; a new prior stays NEW.
         */
        public void addKeyword(Keyword keyword) {
            keywords.add(keyword);
            if (state != State.NEW) {
                state = State.KEYWORDADDED;
            }
        }

        /**
         * Removal uses Keyword.equals, so the first entry with the same device and alias goes,
         * whatever its state.
         */
        public void removeKeyword(Keyword keyword) {
            keywords.remove(keyword);
            if (state != State.NEW) {
                state = State.KEYWORDADDED;
            }
        }

        public boolean isKeywordsLoaded() {
            return keywordsLoaded;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
            updateState();
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
            updateState();
        }

        /**
         * Only loaded priors in CHANGED or UNCHANGED are re-evaluated, so times set back to the
         * loaded values return the prior to UNCHANGED.
         */
        private void updateState() {
            if (original == null) {
                return;
            }

            if (state == State.NEW || state == State.KEYWORDADDED) {
                return;
            }

            if (!name.equals(original.name)) {
                state = State.CHANGED;
                return;
            }

            // Milliseconds are cut to whole seconds and d1val is cut by the cast, e.g. 1000999 ms
            // gives 1000, which matches a d1val of 1000.7, so fractions of a second never count as
            // a change.
            long time = startTime.getTime() / 1000;
            if (time != (long) original.d1val) {
                state = State.CHANGED;
                return;
            }

            time = endTime.getTime() / 1000;
            if (time != (long) original.d2val) {
                state = State.CHANGED;
                return;
            }

            state = State.UNCHANGED;
        }

        @Override
        public String toString() {
            return name + " " + "[" + Utilities.formatSimple(startTime) + " -> " + Utilities.formatSimple(endTime) + "]";
        }

        /**
         * Builds the record that writeData sends; the times go through Utilities.toTineTime.
         */
        public NAME64DBLDBL toNAME() {
            NAME64DBLDBL name = new NAME64DBLDBL();
            name.name = this.name;
            name.d1val = Utilities.toTineTime(startTime);
            name.d2val = Utilities.toTineTime(endTime);

            return name;
        }
    }

    /**
     * A device name with its alias; equality and hash use both strings but not the state, so a new
     * entry equals a loaded one with the same text.
     */
    private static class Keyword {
        private String keyword;
        private String alias;
        private State state;

        /**
         * Pairs read from the archive become UNCHANGED keywords.
         */
        Keyword(KeyAliasPair pair) {
            this(pair.getKeyword(), pair.getAlias(), State.UNCHANGED);
        }

        Keyword(String keyword, String alias, State state) {
            this.keyword = keyword;
            this.alias = alias;
            this.state = state;
        }

        @Override
        public String toString() {
            return keyword + " -> " + alias;
        }

        public KeyAliasPair toKeyAliasPair() {
            return new KeyAliasPair(keyword, alias);
        }

        @Override
        public int hashCode() {
            return Objects.hash(alias, keyword);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Keyword other = (Keyword) obj;
            return Objects.equals(alias, other.alias) && Objects.equals(keyword, other.keyword);
        }
    }

    /**
     * Selects context "context" and keyword "keyword" before showing the dialog, so the archive
     * load starts first; setVisible blocks until the modal dialog closes.
     */
    public static void main(String args[]) throws Exception {

        UIManager.setLookAndFeel(new CosyLookAndFeel());

        PriorKeywordsEditor editor = new PriorKeywordsEditor(new JFrame(), new ADMEngine(new DETable(() -> false)));
        editor.setSelectedKeyword("context", "keyword");
        editor.setVisible(true);
    }

    /**
     * Set while selectPrior pushes a prior's times into the selectors, so updateSelectedTime
     * ignores the property changes this causes instead of writing them back.
     */
    private boolean isAdjusting = false;
    private static final boolean DEBUG = false;

    /**
     * The content is built here, so both list models exist before setSelectedKeyword clears and
     * fills them.
     */
    public PriorKeywordsEditor(Window parent, ADMEngine engine) {
        super(parent);

        this.engine = engine;

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.setTitle("Priors");
        this.setSize(600, 600);
        this.setModal(true);

        this.setLocationRelativeTo(parent);
        this.setContentPane(getContentPanel());
    }

    /**
     * Priors list on the left, the selected prior's times and devices on the right, and OK and
     * Cancel below.
     */
    private JPanel getContentPanel() {
        JPanel mainPanel = new JPanel(new GridBagLayout());

        JPanel rightPanel = new JPanel(new GridBagLayout());

        rightPanel.add(createDateTimePanel(), gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 5));
        rightPanel.add(createPriorKeywordsPanel(), gbc(1, 1, 1, 1, 1d, 1d, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 5));
        rightPanel.setBorder(BorderFactory.createTitledBorder("Selected Prior"));

        JPanel topPanel = new JPanel(new GridLayout(1, 2));
        addToGridPanel(topPanel, createPriorPanel(), rightPanel);

        mainPanel.add(topPanel, gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 5));
        mainPanel.add(createButtonPanel(), gbc(0, 1, 1, 1, 0d, 0d, GridBagConstraints.SOUTH, 0, 5));

        return mainPanel;
    }

    private JPanel createPriorPanel() {
        JPanel priorsPanel = new JPanel(new GridBagLayout());

        priorsModel = new DefaultListModel<>();
        priorsList = new JList<Prior>(priorsModel);
        // New priors are drawn blue, changed or device-edited ones red, and the rest in the
        // default colour; the tooltip repeats the full text with the time range.
        priorsList.setCellRenderer(DefaultListRenderer.<Prior>with(e -> e, (label, val, c, d, e) -> {
            if (val.state == State.NEW) {
                label.setForeground(Color.BLUE);
            }
            else if (val.state == State.CHANGED || val.state == State.KEYWORDADDED) {
                label.setForeground(Color.RED);
            }

            label.setToolTipText(String.valueOf(val));
        }));
        // Every selection change, including a cleared selection, goes through selectPrior.
        priorsList.addListSelectionListener(e -> selectPrior(priorsList.getSelectedValue()));
        priorsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton addButton = new JButton("Add");
        addButton.addActionListener(e -> {
            // Cancel returns null and adds nothing, but an empty name is still added as a NEW
            // prior at the end.
            String name = JOptionPane.showInputDialog(this, "Enter the name of the prior to add:", "Add Prior", JOptionPane.QUESTION_MESSAGE);
            if (name == null) {
                return;
            }

            Prior prior = new Prior(name);
            priorsModel.add(priorsModel.size(), prior);
        });

        JButton removeButton = new JButton("Remove");
        // With no selection the removal does nothing; only removing a loaded prior sets
        // priorRemoved, so removing a prior added here leaves writeData's decision as it was.
        removeButton.addActionListener(e -> {
            Prior prior = priorsList.getSelectedValue();
            priorsModel.removeElement(prior);
            if (prior != null && prior.original != null) {
                priorRemoved = true;
            }
        });

        priorsPanel.add(new JScrollPane(priorsList), gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        addToGridPanel(buttonPanel, addButton, removeButton);

        priorsPanel.add(buttonPanel, gbc(0, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, 0, 5));

        return priorsPanel;
    }

    private JPanel createDateTimePanel() {
        JPanel dateTimePanel = new JPanel(new GridLayout(2, 1));

        JPanel startPanel = new JPanel(new GridLayout(2, 1));
        startPanel.setBorder(BorderFactory.createTitledBorder("Start Time:"));
        startTimeSelector = new SimpleTimeSelector();
        startDateSelector = new SimpleDateSelector();
        // Both the time and the date selector of each pair trigger the same full recomputation.
        startTimeSelector.addPropertyChangeListener("time", e -> updateSelectedTime());
        startDateSelector.addPropertyChangeListener("date", e -> updateSelectedTime());
        addToGridPanel(startPanel, startDateSelector, startTimeSelector);

        JPanel endPanel = new JPanel(new GridLayout(2, 1));
        endPanel.setBorder(BorderFactory.createTitledBorder("End Time:"));
        endTimeSelector = new SimpleTimeSelector();
        endDateSelector = new SimpleDateSelector();
        endTimeSelector.addPropertyChangeListener("time", e -> updateSelectedTime());
        endDateSelector.addPropertyChangeListener("date", e -> updateSelectedTime());
        addToGridPanel(endPanel, endDateSelector, endTimeSelector);

        addToGridPanel(dateTimePanel, startPanel, endPanel);

        return dateTimePanel;
    }

    private JPanel createPriorKeywordsPanel() {
        JPanel keywordsPanel = new JPanel(new GridBagLayout());

        priorKeywordsModel = new DefaultListModel<>();
        priorKeywordsList = new JList<Keyword>(priorKeywordsModel);
        priorKeywordsList.setCellRenderer(DefaultListRenderer.<Keyword>with(e -> e, (label, val, c, d, e) -> {
            if (val.state == State.NEW) {
                label.setForeground(Color.BLUE);
            }
            else if (val.state == State.CHANGED) {
                label.setForeground(Color.RED);
            }
        }));
        priorKeywordsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton addButton = new JButton("Add");
        addButton.addActionListener(e -> {
            if (selectedPrior == null) {
                JOptionPane.showMessageDialog(this, "No prior selected. Select a prior first.", "Add Prior Keyword Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The device is added to both the visible model and the prior, then priorsList is
            // repainted because the prior's state and colour may have changed.
            Optional<Keyword> keyword = KeywordDialog.showDialog(this, addButton);
            keyword.ifPresent(key -> {
                priorKeywordsModel.addElement(key);
                selectedPrior.addKeyword(key);
                priorsList.repaint();
            });
        });

        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> {
            // Removal also updates both lists and repaints the priors, since a loaded prior turns
            // KEYWORDADDED.
            Keyword keyword = priorKeywordsList.getSelectedValue();
            if (keyword != null) {
                priorKeywordsModel.removeElement(keyword);
                selectedPrior.removeKeyword(keyword);
                priorsList.repaint();
            }
        });

        keywordsPanel.add(new JScrollPane(priorKeywordsList), gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        addToGridPanel(buttonPanel, addButton, removeButton);

        keywordsPanel.add(buttonPanel, gbc(0, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, 0, 5));

        return keywordsPanel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        JButton okButton = new JButton("OK (Save)");
        // Writing is only started on the executor, so the dialog closes at once and any storage
        // error appears later as a separate message dialog.
        okButton.addActionListener(e -> {
            writeData();
            dispose();
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());

        buttonPanel.add(okButton, gbc(0, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST, 0, 5));
        buttonPanel.add(cancelButton, gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.EAST, 0, 5));

        return buttonPanel;
    }

    /**
     * Enables the time controls and device list only while a prior is selected and the dialog is
     * enabled, then shows the prior's times or the epoch when nothing is selected.
     */
    private void selectPrior(Prior selectedPrior) {
        this.selectedPrior = selectedPrior;

        boolean selected = selectedPrior != null;
        boolean enabled = this.isEnabled();

        Arrays.asList(startTimeSelector, startDateSelector, endTimeSelector, endDateSelector, priorKeywordsList).forEach(c -> c.setEnabled(selected && enabled));

        Date startTime = selected ? selectedPrior.startTime : new Date(0);
        Date endTime = selected ? selectedPrior.endTime : new Date(0);

        // Without this flag the setters below would fire updateSelectedTime and rewrite the
        // prior's times from half-updated selectors.
        isAdjusting = true;
        startTimeSelector.setTime(startTime);
        startDateSelector.setDate(startTime);
        endTimeSelector.setTime(endTime);
        endDateSelector.setDate(endTime);
        isAdjusting = false;

        priorKeywordsModel.clear();

        if (selected) {
            if (selectedPrior.isKeywordsLoaded()) {
                selectedPrior.keywords.forEach(priorKeywordsModel::addElement);
            }
            else {
                // Copied into locals so the background task queries the values of this selection,
                // even if the fields change meanwhile; the prior's name is passed as the prior
                // keyword.
                String priorKeyword = selectedPrior.name;
                String context = selectedContext;
                String keyword = selectedKeyword;
                Prior sPrior = selectedPrior;

                // The dialog stays disabled until the fetch ends, which blocks selecting another
                // prior while it runs.
                this.setEnabled(false);
                engine.getExecutor().execute(() -> {
                    try {
                        KeyAliasPair[] keywords = TArchiver.getKeywordPriorDevices(context, keyword, priorKeyword);
                        List<Keyword> keys = Utilities.stream(keywords).map(Keyword::new).collect(Collectors.toList());
                        SwingUtilities.invokeLater(() -> {
                            // The result is cached even when the user has moved on, so a later
                            // selection of this prior needs no fetch.
                            sPrior.setKeywords(keys);

                            // double check, that the selected prior has not changed
                            if (sPrior == PriorKeywordsEditor.this.selectedPrior) {
                                // Calling selectPrior again now takes the cached branch and fills
                                // the device list.
                                selectPrior(sPrior);
                            }
                        });
                    }
                    catch (IOException e) {
                        JOptionPane.showMessageDialog(this, String.format("Error loading keyword prior devices: %s.", e.getMessage()), "Keyword Prior Devices Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                    finally {
                        // Re-enabling happens whether the fetch succeeded or failed.
                        this.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Merges each date selector's day with the hour, minute and second of its time selector, using
     * the default calendar, and stores both results in the selected prior.
     */
    private void updateSelectedTime() {
        if (selectedPrior == null || isAdjusting) {
            return;
        }

        // E.g. a date value at midnight and a time value of 14:30:05 give that day at 14:30:05;
        // milliseconds are left as in the date value.
        BiFunction<Date, Date, Date> dateTimeToDate = (time, date) -> {
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(time);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));

            return calendar.getTime();
        };

        Date startTime = startTimeSelector.getTime();
        Date startDate = startDateSelector.getDate();
        Date endTime = endTimeSelector.getTime();
        Date endDate = endDateSelector.getDate();

        // Both times are set on every call, so the prior's state is re-evaluated after any single
        // selector change.
        selectedPrior.setStartTime(dateTimeToDate.apply(startTime, startDate));
        selectedPrior.setEndTime(dateTimeToDate.apply(endTime, endDate));

        priorsList.repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        boolean selected = selectedPrior != null;

        Arrays.asList(startTimeSelector, startDateSelector, endTimeSelector, endDateSelector, priorKeywordsList).forEach(c -> c.setEnabled(selected && enabled));
        priorsList.setEnabled(enabled);
    }

    /**
     * The fields are stored before the null check, so a null context or keyword leaves them null,
     * nothing is loaded, and writeData later returns without writing.
     */
    public void setSelectedKeyword(String context, String keyword) {
        this.selectedKeyword = keyword;
        this.selectedContext = context;

        if (selectedKeyword == null || selectedContext == null) {
            return;
        }

        // Clearing the priors also resets the selection through the list listener; priorRemoved is
        // reset because the removed priors belonged to the previous keyword.
        priorKeywordsModel.clear();
        priorsModel.clear();
        priorRemoved = false;

        this.setEnabled(false);
        engine.getExecutor().execute(() -> {
            try {
                NAME64DBLDBL[] priors = TArchiver.getKeywordPriorRecords(context, keyword);
                List<Prior> data = Utilities.stream(priors).map(Prior::new).collect(Collectors.toList());

                SwingUtilities.invokeLater(() -> {
                    // only apply the result if the selected keyword has not changed meanwhile
                    if (context.equals(selectedContext) && keyword.equals(selectedKeyword)) {
                        data.forEach(priorsModel::addElement);
                    }
                });
            }
            catch (IOException e) {
                // Any IOException from the load is reported as an unregistered keyword.
                JOptionPane.showMessageDialog(this, String.format("The keyword %s is not yet registered in the system. Save the entry first.", keyword), "Unknown Keyword",
                        JOptionPane.ERROR_MESSAGE);
            }
            finally {
                this.setEnabled(true);
            }
        });
    }

    /**
     * Sends nothing without a context and keyword, or when every prior is UNCHANGED and no loaded
     * prior was removed.
     */
    private void writeData() {
        if (selectedContext == null || selectedKeyword == null) {
            return;
        }

        Prior[] priors = new Prior[priorsModel.size()];
        boolean changed = priorRemoved;

        for (int i = 0; i < priors.length; i++) {
            priors[i] = priorsModel.get(i);

            // A single non-UNCHANGED prior is enough to send the whole list of records. If every
            // prior is UNCHANGED and no loaded prior was removed, nothing is written.
            if (priors[i].state != State.UNCHANGED) {
                changed = true;
            }
        }

        if (!changed) {
            return;
        }

        // All priors are sent as records, not just the changed ones, so the stored list is
        // replaced by the list as shown.
        NAME64DBLDBL[] priorNames = Utilities.stream(priors).map(Prior::toNAME).toArray(NAME64DBLDBL[]::new);
        // Device lists are sent only for NEW and KEYWORDADDED priors; Collectors.toMap throws
        // IllegalStateException when two such priors share a name, before any write begins.
        Map<String, KeyAliasPair[]> pairs = Utilities.stream(priors).filter(p -> p.state == State.NEW || p.state == State.KEYWORDADDED)
                .collect(Collectors.toMap(p -> p.name, p -> p.keywords.stream().map(Keyword::toKeyAliasPair).toArray(KeyAliasPair[]::new)));

        // Captured so the background writes use the current pair even if the fields change later.
        String context = selectedContext;
        String keyword = selectedKeyword;

        engine.getExecutor().execute(() -> {
            int cc = TArchiver.setKeywordPriorRecords(context, keyword, priorNames);
            // A status of zero means the records were stored; only then are the device lists
            // written, each one reported on its own, so one failure does not stop the rest.
            if (cc == 0) {
                // for new or keywordadded stati

                pairs.forEach((name, kaPairs) -> {
                    int aa = TArchiver.setKeywordPriorDevices(context, name, kaPairs);
                    if (aa != 0) {
                        JOptionPane.showMessageDialog(this, String.format("Error storing keyword prior devices for %s. Error: %s", name, TErrorList.toString(aa)),
                                "Prior Devices Storage Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            else {
                // The non-zero status is turned into text with TErrorList.toString, and no device
                // lists are written.
                JOptionPane.showMessageDialog(this, String.format("Error storing prior records for %s. Error: %s", keyword, TErrorList.toString(cc)), "Prior Records Storage Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
