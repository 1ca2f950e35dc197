/*
 * Shows state channels as Gantt rows on a time axis and turns a highlighted time range into state
 * corrections, availability corrections or blame entries. A translucent highlight channel, kept
 * out of getChannels, holds the selected range as two x points; selectArea,
 * setFirstSelectedBoundary and updateSelectedTimeRange set it, and addCorrections,
 * addAvailabilityCorrections and assignBlame read it back. Dialogs gather the destination state,
 * subsystem, user and comment, then the corrections are sent through the engine's corrections
 * handler on its executor, with each failure passed to reportBadCC, which asks whether to
 * continue. After a successful run the tasks clear the correction cache and reload state data with
 * settings captured before they started, and their finally blocks call the corrected callback and
 * return the state machine to NORMAL.
 */
package de.pellerio.tine.apps.operationhistory;

import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;

import com.cosylab.application.AutoScalable;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopZoomingStyleEnum;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Rows are separated by each channel's offset unless singleLine is set, in which case all channels
 * draw on one base line.
 */
public class StateGanttChart extends TrendChart<StateCorrectionsGanttChannel> {
    
    /**
     * Fallback marker for isProblems: a state whose procedure has no profile counts as a problems
     * state when its name contains this text in any case.
     */
    private static final String PROBLEMS = "problems";
    private static final boolean ALL_TIMESPAN = true;
    private static final long serialVersionUID = 7764851053776224569L;

    /**
     * Picks a readable text color for a cell painted in c from a weighted luminance of its
     * channels. For example pure blue (0,0,255) gives 0.114*255 = 29.07, below 128, so white text;
     * yellow (255,255,0) gives about 226, so black text.
     */
    private static Color invert(final Color c) {
        final double luminosity = (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
        return luminosity < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Draws each channel on its own Gantt row and keeps the selection highlight repainted after
     * the other channels.
     */
    private class CorrectionChannelListener extends ScatterChart.ChannelListener {

        CorrectionChannelListener(final StateCorrectionsGanttChannel channel) {
            super(channel);
        }

        @Override
        public boolean drawData() {
            // A hidden channel reports success without drawing anything.
            if (!((StateCorrectionsGanttChannel) channel).isVisible()) {
                return true;
            }

            // The Gantt base is shared chart state, so it must be set to this channel's row just
            // before super.drawData; in single-line mode every channel draws at base 0.
            getAcop().setGanttBitDisplayBase(singleLine ? 0 : ((StateCorrectionsGanttChannel) channel).getOffset());

            final boolean drawn = super.drawData();
            // After any other channel is drawn successfully, the highlight channel's plot is
            // removed and drawn again, so the highlight is painted after that channel. The check
            // against the highlight channel itself keeps the highlight's own redraw from
            // triggering another one.
            if (drawn && channel != correctionHighlightChannel) {
                channelListeners.values().stream().filter(l -> l.getChannel() == correctionHighlightChannel).findAny()
                        .ifPresent(l -> {
                            l.removePlot();
                            l.drawData();
                        });
            }

            return drawn;
        }

    }

    /**
     * Modal list of destination states. Because it is modal and made visible at the end of the
     * constructor, new StateChooser(...) returns only after the dialog is closed, and
     * selectedState then holds the chosen state, or null when cancelled or closed.
     */
    @AutoScalable
    private class StateChooser extends JDialog {

        private static final long serialVersionUID = -5654133392396989322L;

        /**
         * Shows the keys of selectionToState, which are state names in expert mode and profile
         * names otherwise.
         */
        private JList<String> statesCombo;
        private String selectedState;
        /**
         * Maps each displayed entry to the state it stands for; in expert mode each state maps to
         * itself.
         */
        private Map<String, String> selectionToState = new HashMap<>();

        StateChooser(String initialValue) {
            super(engine.getApplication());

            // Expert users choose among all states of the selected context.
            if (engine.isExpert()) {
                final String[] states = engine.getCorrectionsHandler().getAllStates(selectedInfo.getContext());
                Arrays.stream(states).forEach(m -> selectionToState.put(m, m));
            } else {
                // Other users choose a profile: each profile is represented by the first of its
                // procedures that has at least one state, and a profile with no such procedure is
                // left out of the list.
                Map<String, List<String>> procedures = engine.getCorrectionsHandler()
                        .getStatesForProcedures(selectedInfo.getContext());
                for (OperationProfile profile : selectedInfo.getProfiles()) {
                    for (String pr : profile.getProcedures()) {
                        List<String> states = procedures.get(pr);
                        if (states == null || states.isEmpty()) {
                            continue;
                        }

                        // When that procedure's states include the initial value, the profile maps
                        // to it and initialValue is renamed to the profile name so the list
                        // preselects that profile; otherwise the profile maps to the procedure's
                        // first state.
                        if (states.contains(initialValue)) {
                            selectionToState.put(profile.getName(), initialValue);
                            initialValue = profile.getName();
                        } else {
                            selectionToState.put(profile.getName(), states.get(0));
                        }
                        // Only the first procedure with states counts for each profile.
                        break;
                    }
                }
            }

            setModal(true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // Entries appear in HashMap iteration order, not sorted.
            statesCombo = new JList<>(selectionToState.keySet().toArray(new String[selectionToState.size()]));
            // If initialValue matches no entry, nothing is preselected.
            statesCombo.setSelectedValue(initialValue, true);
            statesCombo.setFocusable(false);
            statesCombo.setCellRenderer(new BasicComboBoxRenderer() {

                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    final JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);

                    // The selected cell keeps the renderer's selection colors and gets a thick
                    // black border instead of the state color.
                    if (isSelected) {
                        c.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
                    } else {
                        c.setBorder(null);
                        // non-selected cells are painted in the color of their state
                        final Color color = getColorForState(String.valueOf(value));
                        c.setBackground(color);
                        c.setForeground(invert(color));
                    }
                    return c;
                }
            });

            setTitle("Select State");
            setLayout(new GridBagLayout());

            add(new JLabel("Select destination state:"), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, 5));
            add(new JScrollPane(statesCombo), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, 0, 5, 5, 5));

            final JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));

            final JButton okButton = new JButton("OK");
            // OK translates the highlighted entry back to its state; with no entry highlighted the
            // map lookup yields null, which callers treat like a cancel.
            okButton.addActionListener(e -> {
                selectedState = selectionToState.get(statesCombo.getSelectedValue());
                dispose();
            });

            final JButton cancelButton = new JButton("Cancel");
            // Cancel disposes without setting selectedState, leaving it null.
            cancelButton.addActionListener(e -> {
                dispose();
            });

            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            add(buttonPanel, Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 15, 5,
                    5, 5));

            setResizable(false);
            setSize(350, 350);
            setLocationRelativeTo(engine.getApplication());
            // Blocks here until the dialog is disposed.
            setVisible(true);
        }

        /**
         * Colors an entry by the profile that owns its state's procedure, falling back to white
         * when no info is selected, the entry is empty or no profile matches.
         */
        private Color getColorForState(final String state) {

            if (selectedInfo == null) {
                return Color.WHITE;
            }

            if (state == null || state.isEmpty()) {
                return Color.WHITE;
            }

            // Entries are display names, so they are first mapped back to the state they stand
            // for.
            final String st = selectionToState.get(state);
            final String procedure = engine.getCorrectionsHandler().getProcedureForState(selectedInfo.getContext(), st);
            final OperationProfile profile = selectedInfo.getProfileForProcedure(procedure);

            return profile == null ? Color.WHITE : profile.getColor();
        }
    }

    private final OperationHistoryEngine engine;
    /**
     * Written by the engine's selectedInfo property listener and read from executor tasks, hence
     * volatile; the methods that start tasks copy it into a local first.
     */
    private volatile OperationInfo selectedInfo;
    /**
     * First edge of the highlighted range in chart time; updateSelectedTimeRange(double) pairs it
     * with the second edge.
     */
    private double firstBoundary = 0;
    /**
     * Invoked with null in the finally block of each task that submits corrections, whether it
     * finishes or fails.
     */
    private final Consumer<Void> correctedCallback;

    /**
     * Translucent channel whose two x points hold the selected range; it is added to the chart but
     * hidden from getChannels.
     */
    private StateCorrectionsGanttChannel correctionHighlightChannel;
    /**
     * End of the span picked by selectArea, or NaN when the range was set any other way;
     * addCorrections uses it to read the state just after that span.
     */
    private double areaSelected = Double.NaN;
    /**
     * When true all rows share one Gantt line: base 0, full bar height and a fixed y range.
     */
    private final boolean singleLine;

    /**
     * configureAcop runs before any channel is added, and the highlight channel must exist before
     * setChannels, because addChannels appends it after the state channels.
     */
    public StateGanttChart(final OperationHistoryEngine engine, final Consumer<Void> correctedCallback,
            final boolean singleLine) {
        super();

        this.singleLine = singleLine;
        this.correctedCallback = correctedCallback;
        this.engine = engine;
        configureAcop();

        // Blue with alpha 80 so the selection shows through the bars beneath.
        correctionHighlightChannel = new StateCorrectionsGanttChannel(engine, "DEFAULT", "Correction",
                new Color(0, 0, 255, 80), 0, false, false, () -> engine.getExecutorService());
        // Starts as a zero-width range at x 0, which the correction methods reject as no
        // selection.
        correctionHighlightChannel.setTineData(new double[2][2]);
        correctionHighlightChannel.setVisible(true);

        engine.addPropertyChangeListener("selectedInfo", p((OperationInfo info) -> selectedInfo = info));
        // Toggling applyCorrections reloads every state channel's data on the executor, off the
        // event thread.
        engine.addPropertyChangeListener("applyCorrections", b(apply -> engine.getExecutorService()
                .execute(() -> Arrays.stream(getChannels()).forEach(c -> {
                    c.setApplyCorrections(apply);
                    c.updateTineData();
                }))));

        // A new set of state channels from the engine replaces the chart's channels.
        engine.addPropertyChangeListener("stateChannels", p(this::setChannels));

        setChannels(engine.getStateChannels());

        // Read once here so the chart has an info even if the property never changes afterwards.
        selectedInfo = engine.getSelectedInfo();
    }

    /**
     * Sets the chart up as a horizontal Gantt display with fixed scales; the y range comes from
     * adjustYAxis rather than autoscaling.
     */
    private void configureAcop() {
        setShowGrid(true);
        getAcop().setYGrid(false);
        setHideHorizontalAxisTrace(true);
        setUnlockCursorOnEnter(true);
        setRightTimeLabel(false);
        setLineDisplayMode(AcopDisplayMode.BarlineGantt);
        setDefaultLineMode(true, false);
        setAbsoluteTimeScaleEnabled(true);
        setYAutoScale(false);
        setYBestScale(false);
        setShowVerticalLabels(false);
        setAutomaticColorChoosing(false);
        setAxisTraceVisible(true);
        setXAutoScale(false);

        // Bars fill the whole row in single-line mode and 80% of a row otherwise, leaving a gap
        // between rows.
        getAcop().setGanttBitDisplayHeight(singleLine ? 1 : 0.8);
        getAcop().setPopupEnabled(false);
        getAcop().setFrameLeftOffset(-20);
        getAcop().setFrameRightOffset(-20);
        getAcop().setFrameTopOffset(-20);
        getAcop().setYTicks(0);
        getAcop().setCaption(null);
        getAcop().setYLabelDisplayOffset(50);
        getAcop().setCursorMarkerWidth(2);
        getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
        getAcop().setZooming(AcopZoomingStyleEnum.BufferedZoomHorizontal.ordinal());

    }

    /**
     * Fits the y range to the rows in use, min..max+1 over the offsets of visible channels, so the
     * top row is fully shown. For example offsets 2, 3 and 5 give a range of 2 to 6.
     */
    protected void adjustYAxis() {
        if (singleLine) {
            setYRange(0.1, 1);
        } else {
            final AvailabilityChannel[] channels = getChannels();
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (int i = 0; i < channels.length; i++) {
                if (channels[i].isVisible()) {
                    min = Math.min(channels[i].getOffset(), min);
                    max = Math.max(channels[i].getOffset(), max);
                }
            }

            // With no visible channel min stays at Integer.MAX_VALUE, exceeds max, and the range
            // is left unchanged.
            if (min <= max) {
                setYRange(min, max + 1);
            }
        }
    }

    public void autoScaleOnce() {
        super.autoScaleXOnce();
    }

    /**
     * Selects the whole active span under a clicked x position. Channels are searched in order and
     * the first active span containing the time wins; its start becomes firstBoundary, its end
     * areaSelected, and the pair is returned in chart time. With no span at that time it returns
     * null and keeps the highlight, though areaSelected is cleared.
     */
    public double[] selectArea(final double xValue) {
        areaSelected = Double.NaN;

        final DateSpan span = getDateSpan();
        // Active spans are compared in UTC milliseconds, so the chart x value is converted first.
        final long time = Utilities.toUTC(xValue);
        final boolean applyCorrections = engine.isApplyCorrections();
        for (final StateCorrectionsGanttChannel c : getChannels()) {
            // Spans are taken over the visible date span, with stored corrections applied when the
            // engine is set to apply them.
            final DateSpan[] spans = applyCorrections
                    ? c.getActiveSpansWithCorrections(span.getStartingDate().getTime(),
                            span.getFinishingDate().getTime(), true)
                    : c.getActiveSpans(span.getStartingDate().getTime(), span.getFinishingDate().getTime(), true);

            for (final DateSpan s : spans) {
                // Both edges are inclusive, so a click exactly on a shared boundary selects
                // whichever span is found first.
                if (s.getStartingDate().getTime() <= time && s.getFinishingDate().getTime() >= time) {
                    firstBoundary = Utilities.toTineTime(s.getStartingDate().getTime());
                    // updateSelectedTimeRange clears areaSelected, so areaSelected must be set
                    // after this call.
                    updateSelectedTimeRange(Utilities.toTineTime(s.getFinishingDate().getTime()));
                    areaSelected = Utilities.toTineTime(s.getFinishingDate().getTime());
                    return new double[] { firstBoundary, areaSelected };
                }
            }
        }

        return null;
    }

    /**
     * Sets the highlight directly from two edges in either order, without touching firstBoundary
     * or areaSelected.
     */
    public void updateSelectedTimeRange(final double min, final double max) {
        final double[][] value = new double[2][2];
        // Row 1 holds y values of 1 for both points and row 0 the x edges in ascending order.
        value[1][0] = 1;
        value[1][1] = 1;
        if (max > min) {
            value[0][0] = min;
            value[0][1] = max;
        } else {
            value[0][0] = max;
            value[0][1] = min;
        }
        correctionHighlightChannel.setTineData(value);
    }

    /**
     * Starts a new selection: the highlight collapses to zero width at this edge until the second
     * edge arrives.
     */
    public void setFirstSelectedBoundary(final double firstBoundary) {
        this.firstBoundary = firstBoundary;
        updateSelectedTimeRange(firstBoundary);
    }

    public double getFirstSelectedBoundary() {
        return firstBoundary;
    }

    /**
     * Completes a selection from firstBoundary to the given edge, ordering the two so the range
     * ascends; for example first 500 and second 300 give 300..500. A range drawn this way no
     * longer counts as a selected area.
     */
    public void updateSelectedTimeRange(final double secondBoundary) {
        areaSelected = Double.NaN;
        final double[][] value = new double[2][2];
        value[1][0] = 1;
        value[1][1] = 1;
        if (secondBoundary > firstBoundary) {
            value[0][0] = firstBoundary;
            value[0][1] = secondBoundary;
        } else {
            value[0][0] = secondBoundary;
            value[0][1] = firstBoundary;
        }
        correctionHighlightChannel.setTineData(value);
    }

    @Override
    protected CorrectionChannelListener newChannelListener(final StateCorrectionsGanttChannel channel) {
        return new CorrectionChannelListener(channel);
    }

    protected boolean isHookTransferHandler() {
        return false;
    }

    @Override
    public StateCorrectionsGanttChannel[] getChannels() {
        return channels.stream().filter(c -> c != correctionHighlightChannel)
                .toArray(StateCorrectionsGanttChannel[]::new);
    }

    /**
     * Replaces all state channels: current ones are destroyed and removed, virtual channels and
     * anything that is not a StateCorrectionsGanttChannel are skipped, and the highlight channel
     * is appended last.
     */
    public void addChannels(final AvailabilityChannel[] channels) {
        Arrays.stream(getChannels()).forEach(c -> c.destroy());
        removeAllChannels();

        for (final AvailabilityChannel c : channels) {
            if (c.isVirtual() || !(c instanceof StateCorrectionsGanttChannel)) {
                continue;
            }

            super.addChannel((StateCorrectionsGanttChannel) c);
        }
        // The highlight is added back on every rebuild because removeAllChannels removes it.
        super.addChannel(correctionHighlightChannel);
        redrawAllPlots();

        adjustYAxis();
    }

    @Override
    public void removeAllChannels() {
        removeChannel(correctionHighlightChannel);
        super.removeAllChannels();
        adjustYAxis();
    }

    @Override
    public void removeChannel(StateCorrectionsGanttChannel channel) {
        super.removeChannel(channel);
        adjustYAxis();
    }

    @Override
    public void addChannel(StateCorrectionsGanttChannel channel) {
        super.addChannel(channel);
        adjustYAxis();
    }

    @Override
    public void setChannels(StateCorrectionsGanttChannel[] channels) {
        addChannels(channels);
    }

    @Override
    protected String extractTooltipText(final AcopEvent evt) {
        final double x = evt.getMousePositionX();
        final StateCorrectionsGanttChannel[] chs = getChannels();
        if (chs.length == 0) {
            return super.extractTooltipText(evt);
        }

        final StringBuilder sb = new StringBuilder(100);
        sb.append(Utilities.format(new Date(Utilities.toUTC(x)))).append(':').append(' ');
        sb.append(chs[0].getValueAt(x, true));

        return sb.toString();
    }

    /**
     * Starts a state correction for the highlighted range: proposes a destination state from the
     * first channel, then hands the range, in milliseconds, to correctAllOcurrencesInSpan.
     */
    public void addCorrections() {

        final StateCorrectionsGanttChannel[] channels = getChannels();
        if (channels.length == 0) {
            return;
        }

        double start = correctionHighlightChannel.getTineData()[0][0];
        double end = correctionHighlightChannel.getTineData()[0][1];

        // Ranges narrower than 0.01 count as no selection, including the zero-width range left by
        // setFirstSelectedBoundary.
        if (Math.abs(start - end) < 0.01) {
            JOptionPane.showMessageDialog(engine.getApplication(),
                    "Select a time range for which you want to add state corrections.", "No Time Range Selected",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // After a click selection the proposed state is read just past the selected span's end, so
        // the chooser starts on the state that follows the span.
        if (!Double.isNaN(areaSelected)) {
            end = areaSelected + 1;
        }

        final String value = channels[0].getValueAt(end, false);
        // The correction itself still covers only the highlighted range, not the extra unit used
        // for the lookup.
        end = correctionHighlightChannel.getTineData()[0][1];
        // Chart time is in seconds; for example start 1000.5 and end 1060.25 give dates at 1000500
        // and 1060250 milliseconds.
        final DateSpan span = new DateSpan(new Date((long) (start * 1000)), new Date((long) (end * 1000)));
        correctAllOcurrencesInSpan(span, value);
    }

    /**
     * Corrects one subsystem's availability over the highlighted range, optionally adding a blame
     * entry for each correction. Nothing happens when the context has no availability systems.
     */
    public void addAvailabilityCorrections() {
        final StateCorrectionsGanttChannel[] channels = getChannels();
        if (channels.length == 0) {
            return;
        }

        final double start = correctionHighlightChannel.getTineData()[0][0];
        final double end = correctionHighlightChannel.getTineData()[0][1];

        // Here a range must be at least one second wide.
        if (Math.abs(start - end) < 1.) {
            JOptionPane.showMessageDialog(engine.getApplication(),
                    "Select a time range for which you want to add availability corrections.",
                    "No Time Range Selected", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final DateSpan span = new DateSpan(new Date((long) (start * 1000)), new Date((long) (end * 1000)));

        // Selection, date span and settings are captured now so the task works with the values
        // seen when the user started, even if the UI changes meanwhile.
        final OperationInfo info = selectedInfo;
        final DateSpan datespan = getActualDateSpan();
        final boolean applyCorrections = engine.isApplyCorrections();
        final String[] alarmSystems = engine.getSelectedAlarmSubsystems();
        final String[] subsystems = engine.getCorrectionsHandler()
                .getAvailabilitySystems(selectedInfo.getContext());
        if (subsystems.length > 0) {
                Arrays.sort(subsystems);
                AvailabilityCorrectionParametersDialog.Result result = AvailabilityCorrectionParametersDialog
                        .showDialog(engine.getApplication(), "Select a subsystem to correct:",
                                "Correct Subsystem", subsystems);

                // A null result means the parameter dialog was cancelled.
                if (result == null) {
                    return;
                }

                CommentUserDialog dialog = new CommentUserDialog(engine.getApplication(),
                        System.getProperty("user.name"));
                dialog.setVisible(true);

                String user = dialog.getUser();
                String cmnt = dialog.getComment();
                // A null user or comment is treated as a cancel, and nothing is submitted.
                if (user == null || cmnt == null) {
                    return;
                }
                // The state machine shows loading until the task's finally block sets it back to
                // NORMAL.
                engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Applying availability corrections");
                engine.getExecutorService().execute(() -> {
                    try {
                        final AvailabilityChannel channel = engine.getChannelsSystem(span, info, result.system,
                                false);
                        // toUnavailable is inverted because the helper takes the target
                        // availability.
                        final List<AvailCor> corr = createAvailabilityCorrectionsForSpan(span, !result.toUnavailable,
                                channel);

                        for (final AvailCor ac : corr) {
                            Optional<String> cc = CorrectionsHandler.message(engine.getCorrectionsHandler()
                                    .addAvailabilityCorrection(info.getContext(), ac, cmnt, user));
                            
                            if (reportBadCC(engine.getApplication(), cc, ac) == ERROR_ABORT) {
                                break;
                            }
                            
                            // With blame requested, each availability correction is also filed as
                            // a blame entry marked unavailable; a failure of either call can abort
                            // the rest of the loop.
                            if (result.assignBlame) {
                                ac.setIsAvailable(false);
                                cc = engine.getCorrectionsHandler()
                                        .addBlame(info.getContext(), ac, cmnt, user);
                                
                                if (reportBadCC(engine.getApplication(), cc, ac) == ERROR_ABORT) {
                                    break;
                                }
                            }
                        }

                        // Cached corrections are dropped before the reload with the captured
                        // settings.
                        engine.clearCorrectionCache();
                        engine.loadStateData(info, datespan, applyCorrections, alarmSystems);
                    } finally {
                        correctedCallback.accept(null);
                        engine.getStateMachine().setState(ApplicationState.NORMAL,
                                "Availability corrections applied");
                    }
                });

        }

    }

    /**
     * Lets the user blame one subsystem for the highlighted range. The whole flow runs on the
     * executor: candidates are found, the choice and comment dialogs are shown on the event thread
     * through invokeAndWait, and the blame entries are filed.
     */
    public void assignBlame() {
        final StateCorrectionsGanttChannel[] channels = getChannels();
        if (channels.length == 0) {
            return;
        }

        final double start = correctionHighlightChannel.getTineData()[0][0];
        final double end = correctionHighlightChannel.getTineData()[0][1];

        if (Math.abs(start - end) < 1.) {
            JOptionPane.showMessageDialog(engine.getApplication(),
                    "Select a time range for which you want to assign blame.",
                    "No Time Range Selected", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final DateSpan span = new DateSpan(new Date((long) (start * 1000)), new Date((long) (end * 1000)));
        final OperationInfo info = selectedInfo;
        final DateSpan datespan = getActualDateSpan();
        final boolean applyCorrections = engine.isApplyCorrections();
        final String[] alarmSystems = engine.getSelectedAlarmSubsystems();
        final String[] subsystems = engine.getCorrectionsHandler()
                .getAvailabilitySystems(selectedInfo.getContext());
       
        engine.getExecutorService().execute(() -> {
            try {
                final Map<String, DateSpan[]> availableToBlame = new HashMap<>();
                final Map<String, AvailabilityChannel> channelsToBlame = new HashMap<>();
                // A subsystem qualifies when its channel has at least one active span for the
                // false flag in the range, with stored corrections applied when the engine applies
                // them; its channel is kept for building the entries.
                for (final String s : subsystems) {
                    final AvailabilityChannel channel = engine.getChannelsSystem(span, info, s, true);

                    DateSpan[] active = applyCorrections
                            ? channel.getActiveSpansWithCorrections((long) (start * 1000), (long) (end * 1000), false)
                            : channel.getActiveSpans((long) (start * 1000), (long) (end * 1000), false);

                    if (active.length > 0) {
                        availableToBlame.put(s, active);
                        channelsToBlame.put(s, channel);
                    }
                }

                // With no candidate the message is posted to the event thread and the task
                // returns; the finally block still calls the callback and resets the state
                // machine.
                if (availableToBlame.isEmpty()) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(engine.getApplication(),
                            "There is no subsystem available to blame in the selected time range.\n"
                                    + "There should be at least one unavailable subsystem in order to blame it.",
                            "No system to blame", JOptionPane.INFORMATION_MESSAGE));
                    return;
                }

                engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Assigning blame");
                // Candidate order follows HashMap iteration, and the first one is preselected.
                final String[] subs = availableToBlame.keySet().toArray(new String[availableToBlame.size()]);
                final String[] chosen = new String[1];
                // Dialogs must run on the event thread, so the worker blocks in invokeAndWait and
                // receives the answer through a one-element array.
                SwingUtilities.invokeAndWait(() -> chosen[0] = (String) JOptionPane.showInputDialog(engine.getApplication(),
                        "Select the subsystem that you wish to blame.\n"
                                + "Only unavailable subsystems can be blamed:",
                        "Blame Subsystem", JOptionPane.QUESTION_MESSAGE, null, subs, subs[0]));
                final String subsystemToBlame = chosen[0];

                // Null means the choice dialog was cancelled; the task ends without reloading.
                if (subsystemToBlame == null) {
                    return;
                }

                CommentUserDialog[] dialog = new CommentUserDialog[1];
                SwingUtilities.invokeAndWait(() -> {
                    dialog[0] = new CommentUserDialog(engine.getApplication(), System.getProperty("user.name"));
                    dialog[0].setVisible(true);
                });

                String user = dialog[0].getUser();
                String cmnt = dialog[0].getComment();
                if (user == null || cmnt == null) {
                    return;
                }
                // Entries are built from the candidate's channel with the same false flag, plus
                // its stored availability corrections in the range, and each is flipped to
                // unavailable before being filed as blame.
                final List<AvailCor> corr = createAvailabilityCorrectionsForSpan(span, true,
                        channelsToBlame.get(subsystemToBlame));

                for (final AvailCor ac : corr) {
                    ac.setIsAvailable(false);
                    final Optional<String> cc = engine.getCorrectionsHandler()
                            .addBlame(info.getContext(), ac, cmnt, user);
                    if (reportBadCC(engine.getApplication(), cc, ac) == ERROR_ABORT) {
                        break;
                    }
                }

                engine.clearCorrectionCache();
                engine.loadStateData(info, datespan, applyCorrections, alarmSystems);
            } catch (Exception e) {
                // Exceptions, including those from invokeAndWait, are reported through the engine.
                engine.reportException(e);
            } finally {
                correctedCallback.accept(null);
                engine.getStateMachine().setState(ApplicationState.NORMAL, "Blaming finished.");
            }
        });
    }

    /**
     * Decides whether a state is a problems state from the profile owning its procedure or, with
     * no profile, from its name, so that for example Machine Problems counts. The context comes
     * from the engine's selected context, while the profile lookup uses selectedInfo.
     */
    private boolean isProblems(final String state) {
        final String context = engine.getSelectedContext();
        final String procedure = engine.getCorrectionsHandler().getProcedureForState(context, state);
        final OperationProfile profile = selectedInfo.getProfileForProcedure(procedure);

        return profile == null ? state.toLowerCase().contains(PROBLEMS) : profile.isProblems();
    }

    /**
     * Results of reportBadCC: OK when there was no error, ERROR_CONTINUE to skip the failed item
     * and go on, ERROR_ABORT to stop the loop.
     */
    private static final int OK = 0;
    static final int ERROR_CONTINUE = 1;
    static final int ERROR_ABORT = -1;

    /**
     * Builds and applies state corrections that move everything inside chartSpan to one
     * destination state. The user picks the state, then a subsystem to blame when it is a problems
     * state, and confirms when the move crosses the statistics boundary; corrections from every
     * channel go to applyCorrections. A cancelled dialog ends the method without changes.
     */
    private void correctAllOcurrencesInSpan(final DateSpan chartSpan, final String orgToState) {
        if (selectedInfo == null) {
            return;
        }

        // Blocks until the modal chooser is closed.
        final StateChooser stateChooser = new StateChooser(orgToState);

        String toState = stateChooser.selectedState;
        if (toState == null) {
            return;
        }

        String subsystemToBlame = null;
        // Choosing a problems state requires naming a subsystem to blame, unless the context has
        // no availability systems other than Front-End. Front-End is never offered, compared
        // ignoring case.
        if (isProblems(toState)) {
            String[] subsystems = engine.getCorrectionsHandler()
                    .getAvailabilitySystems(selectedInfo.getContext());
            subsystems = Arrays.stream(subsystems).filter(s -> !"Front-End".equalsIgnoreCase(s)).sorted()
                    .toArray(String[]::new);
            if (subsystems.length > 0) {
                subsystemToBlame = (String) JOptionPane.showInputDialog(engine.getApplication(),
                        "Problems was selected as the destination state.\nSelect a subsystem to blame:",
                        "Blame Subsystem", JOptionPane.QUESTION_MESSAGE, null, subsystems, subsystems[0]);

                if (subsystemToBlame == null) {
                    return;
                }
            }
        }

        final long startTime = chartSpan.getStartingDate().getTime();
        final long endTime = chartSpan.getFinishingDate().getTime();

        // Collects corrections while dropping redundant ones: a correction with the same from and
        // to states, compared ignoring case, that lies within a collected one is dropped, and one
        // that covers a collected one replaces it in place.
        final List<StateCor> corrections = new ArrayList<StateCor>() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean add(StateCor cor) {
                if (existsOrReplaced(cor)) {
                    return false;
                }
                return super.add(cor);
            }

            // Scans from the newest entry and stops at the first match. For example with A to B
            // over 100..200 collected, A to B over 120..180 is dropped and A to B over 50..250
            // replaces it; partly overlapping spans are both kept.
            private boolean existsOrReplaced(StateCor cor) {
                for (int i = size() - 1; i > -1; i--) {
                    final StateCor sc = get(i);
                    if (sc.getFromState().equalsIgnoreCase(cor.getFromState())
                            && sc.getToState().equalsIgnoreCase(cor.getToState())) {
                        if (cor.getStartTime() >= sc.getStartTime() && cor.getStopTime() <= sc.getStopTime()) {
                            return true;
                        } else if (sc.getStartTime() >= cor.getStartTime() && sc.getStopTime() <= cor.getStopTime()) {
                            set(i, cor);
                            return true;
                        }
                    }
                }
                return false;
            }

        };

        // Whether the destination is excluded from statistics; a state without a profile counts as
        // included.
        final String toProcedure = engine.getCorrectionsHandler()
                .getProcedureForState(selectedInfo.getContext(), toState);
        final OperationProfile toProfile = selectedInfo.getProfileForProcedure(toProcedure);
        final boolean exclude = toProfile == null ? false : toProfile.isExcludeFromStatistics();
        // One-element array so the forEach lambda can set the flag.
        final boolean[] correctingToDifferentAvailability = new boolean[] { false };
        // Each channel contributes its own active spans, when its state belongs to another
        // procedure than the destination, and its stored corrections in the range, redirected to
        // the destination.
        Arrays.stream(getChannels()).forEach(c -> {
            final StateCor[] corr = c.getCorrections(startTime, endTime);
            final String fromProcedure = engine.getCorrectionsHandler().getProcedureForState(selectedInfo.getContext(),
                    c.getState());
            final OperationProfile fromProfile = selectedInfo.getProfileForProcedure(fromProcedure);
            // Flags a move between a state included in statistics and one excluded, in either
            // direction.
            if ((fromProfile != null && fromProfile.isExcludeFromStatistics()) != exclude) {
                correctingToDifferentAvailability[0] = true;
            }

            // Spans of a channel whose state already shares the destination's procedure are left
            // as they are.
            if (!fromProcedure.equals(toProcedure)) {
                final DateSpan[] spans = c.getActiveSpansWithCorrections(startTime, endTime, true);
                for (final DateSpan span : spans) {
                    // Zero-length spans produce no correction.
                    if (span.getTimeSpan() == 0) {
                        continue;
                    }

                    StateCor sc = new StateCor();
                    sc.setFromState(c.getState());
                    sc.setToState(toState);
                    sc.setStartTime(span.getStartingDate().getTime());
                    sc.setStopTime(span.getFinishingDate().getTime());

                    corrections.add(sc);
                }
            }
            // Stored corrections are in seconds; they are converted to milliseconds and clipped to
            // the span. For example a stored correction over 50..300 seconds and a span of
            // 100000..200000 ms give 100000..200000.
            for (final StateCor s : corr) {
                final StateCor sc = new StateCor();
                sc.setFromState(s.getFromState());
                sc.setToState(toState);
                sc.setStartTime(Math.max((long) (s.getStartTime() * 1000), startTime));
                sc.setStopTime(Math.min((long) (s.getStopTime() * 1000), endTime));

                // prevent changing to toState again if the starting time is within the original
                // correction span
                if (s.getToState().equals(toState) && sc.getStartTime() >= s.getStartTime() * 1000
                        && sc.getStartTime() <= s.getStopTime() * 1000) {
                    continue;
                }

                corrections.add(sc);
            }
        });

        // The warning is shown only when something would actually be corrected.
        if (correctingToDifferentAvailability[0] && !corrections.isEmpty()) {
            // The wording depends on direction: with exclude set the destination is excluded from
            // statistics. Only an explicit No aborts; any other answer, including closing the
            // dialog, goes ahead.
            final boolean abort = (exclude ? JOptionPane.showConfirmDialog(engine.getApplication(),
                    "You are trying to make a correction from a state included in statistics\nto a state not included in statistics. Are you sure you want to do this?",
                    "From and To regions are incompatible", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                    : JOptionPane.showConfirmDialog(engine.getApplication(),
                            "You are trying to make a correction from a state not included in statistics\nto a state included in statistics. Are you sure you want to do this?",
                            "From and To regions are incompatible", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE)) == JOptionPane.NO_OPTION;

            if (abort) {
                return;
            }
        }

        // An absent subsystem means no blame is assigned.
        applyCorrections(corrections, Optional.ofNullable(subsystemToBlame), chartSpan);
    }

    /**
     * Asks for user and comment, then on the executor files each state correction, writes one
     * history annotation for the successful ones, and files availability corrections. With a
     * blamed subsystem that subsystem is made unavailable, a blame entry is added and overlapping
     * blame is filed for removal; otherwise the relevant systems are made available over the span.
     */
    private void applyCorrections(final List<StateCor> corrections, final Optional<String> subsystemToBlame,
            final DateSpan correctedSpan) {

        final CommentUserDialog dialog = new CommentUserDialog(engine.getApplication(),
                System.getProperty("user.name"));

        // A null user or comment from this dialog is treated as a cancel and nothing is applied.
        dialog.setVisible(true);

        final String user = dialog.getUser();
        final String cmnt = dialog.getComment();
        final DateSpan datespan = getActualDateSpan();
        if (user != null && cmnt != null) {

            // fromState is the common from state of all corrections, or empty when they differ or
            // there are none; the annotation then reports a count instead.
            String fromState = corrections.isEmpty() ? "" : corrections.get(0).getFromState();
            fromState = corrections.stream().map(StateCor::getFromState).allMatch(fromState::equals) ? fromState : "";
            // Newlines are flattened so the comment is stored as a single line.
            final String comment = cmnt.replace("\n", " ");

            final String context = selectedInfo.getContext();
            final OperationInfo info = selectedInfo;
            final boolean applyCorrections = engine.isApplyCorrections();
            final boolean systems = engine.isAlarmSubsystemSelected();
            final String[] alarmSystems = engine.getSelectedAlarmSubsystems();
            // Settings and the info channels are captured on the calling thread before the task
            // starts.
            engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Applying corrections");
            final OperationHistoryChannel[] ohChannel = engine.getInfoChannels();
            final String theFromState = fromState;
            engine.getExecutorService().execute(() -> {
                try {
                    final List<StateCor> outOfProblems = new ArrayList<>(corrections.size());
                    final List<StateCor> makeAnnotations = new ArrayList<>();
                    for (final StateCor sc : corrections) {
                        final Optional<String> cc = CorrectionsHandler.message(engine.getCorrectionsHandler()
                                .addStateCorrection(context, sc, comment, user));
                        
                        // Abort stops all further corrections; continue skips only this one, so a
                        // failed correction is never annotated.
                        final int ans = reportBadCC(engine.getApplication(), cc, sc);
                        if (ans == ERROR_ABORT) {
                            break;
                        }
                        
                        if (ans == ERROR_CONTINUE) {
                            continue;
                        }

                        makeAnnotations.add(sc);

                        if (isProblems(sc.getFromState()) && !isProblems(sc.getToState())) {
                            outOfProblems.add(sc);
                        }
                    }

                    // One annotation covers the batch, placed at the first successful correction's
                    // start and written to the history property and server of the first info
                    // channel.
                    if (ohChannel.length > 0 && !makeAnnotations.isEmpty()) {
                        final double time = makeAnnotations.get(0).getStartTime();
                        final String property = ohChannel[0].getHistoryParameters().getHistoryProperty();
                        final String server = ohChannel[0].getHistoryParameters().getHistoryServer();
                        // When from states differ the text counts all collected corrections,
                        // failed ones included.
                        final String data = "State correction (" + user + ") from: "
                                + (theFromState.isEmpty() ? corrections.size() + " states" : theFromState)
                                + "\n" + correctedSpan.getStartingDate() + " -- "
                                + correctedSpan.getFinishingDate() + "\n" + comment;

                        // A non-zero result is reported with a warning dialog on the event thread;
                        // the task continues either way.
                        final int i = THistory.setAnnotation(context, server, property, time, data, false, 2000);
                        if (i != 0) {
                            try {
                                SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(
                                        engine.getApplication(), "Error making an annotation.",
                                        "Annotation Error", JOptionPane.WARNING_MESSAGE));
                            } catch (final Exception e) {
                                engine.reportException(e);
                            }
                        }
                    }

                    final List<AvailCor> acor = new ArrayList<>();
                    // Blame branch: the blamed subsystem becomes unavailable over the corrected
                    // span.
                    if (subsystemToBlame.isPresent()) {
                        // The channel is loaded over the whole displayed span, while the
                        // corrections are limited to the corrected span.
                        final AvailabilityChannel channel = engine.getChannelsSystem(datespan, info,
                                subsystemToBlame.get(), false);
                        Arrays.stream(new DateSpan[] { correctedSpan }).forEach(
                                s -> acor.addAll(createAvailabilityCorrectionsForSpan(s, false, channel)));

                        // A single blame entry covers the whole corrected span, in seconds.
                        final AvailCor ac = new AvailCor();
                        ac.setIsAvailable(false);
                        ac.setStartTime(correctedSpan.getStartingDate().getTime() / 1000.);
                        ac.setStopTime(correctedSpan.getFinishingDate().getTime() / 1000.);
                        ac.setSystem(subsystemToBlame.get());
                        Optional<String> cc = engine.getCorrectionsHandler()
                                .addBlame(context, ac, comment, user);
                        // An abort here returns before the availability corrections and the
                        // reload, though the finally block still runs.
                        if (reportBadCC(engine.getApplication(), cc, ac) == ERROR_ABORT) {
                            return;
                        }

                        // Blame entries over the displayed span are fetched so the parts that
                        // overlap the corrected span can be filed for removal.
                        final AvailCor[] blames = engine.getCorrectionsHandler().getBlameCorrections(context,
                                datespan.getStartingDate().getTime(), datespan.getFinishingDate().getTime());

                        double en;
                        double st;
                        st = correctedSpan.getStartingDate().getTime() / 1000.;
                        en = correctedSpan.getFinishingDate().getTime() / 1000.;

                        // Each overlapping blame gets a removal entry over its intersection with
                        // the corrected span. For example a corrected span of 100..200 and a blame
                        // of 150..300 give 150..200; disjoint blames are skipped.
                        for (final AvailCor blame : blames) {
                            if (en < blame.getStartTime() || st > blame.getStopTime()) {
                                continue;
                            }

                            double from;
                            double to;

                            if (en <= blame.getStopTime() && st >= blame.getStopTime()) {
                                from = st;
                                to = en;
                            } else if (en <= blame.getStopTime() && st < blame.getStartTime()) {
                                from = blame.getStartTime();
                                to = en;
                            } else if (en <= blame.getStopTime() && st >= blame.getStartTime()) {
                                from = st;
                                to = en;
                            } else if (st >= blame.getStartTime()) {
                                from = st;
                                to = blame.getStopTime();
                            } else if (st < blame.getStartTime() && en > blame.getStopTime()) {
                                from = blame.getStartTime();
                                to = blame.getStopTime();
                            } else {
                                continue;
                            }

                            // The removal entry copies the blame's availability, system and state,
                            // with only the overlap as its time range.
                            final AvailCor toRemove = new AvailCor();
                            toRemove.setStartTime(from);
                            toRemove.setStopTime(to);
                            toRemove.setIsAvailable(blame.getIsAvailable());
                            toRemove.setSystem(blame.getSystem());
                            toRemove.setState(blame.getState());
                            toRemove.markForRemoval();
                            final Optional<String> rc = engine.getCorrectionsHandler().addBlame(context, toRemove,
                                    comment, user);
                            if (reportBadCC(engine.getApplication(), rc, toRemove) == ERROR_ABORT) {
                                break;
                            }
                        }
                    } else {
                        // No blame: the relevant systems are made available over the corrected
                        // span.
                        final DateSpan[] spans = new DateSpan[] { correctedSpan };
                        // With an alarm subsystem selected, the systems are the device names of
                        // the engine's availability channels other than ALL; otherwise all
                        // availability systems of the context.
                        final String[] systemsToLoad = systems
                                ? Arrays.stream(engine.getAvailabilityChannels())
                                        .map(c -> c.getConnectionParameters().getDeviceName())
                                        .filter(s -> !"ALL".equalsIgnoreCase(s)).toArray(String[]::new)
                                : engine.getCorrectionsHandler().getAvailabilitySystems(info.getContext());

                        Arrays.stream(engine.getChannelsForSystems(datespan, info, true, systemsToLoad))
                                .forEach(c -> Arrays.stream(spans).forEach(
                                        s -> acor.addAll(createAvailabilityCorrectionsForSpan(s, true, c))));
                    }

                    // Availability corrections from either branch are filed; an abort stops the
                    // rest, but the reload still follows.
                    for (final AvailCor ac : acor) {
                        Optional<String> cc = CorrectionsHandler.message(engine.getCorrectionsHandler()
                                .addAvailabilityCorrection(context, ac, comment, user));
                        
                        if (reportBadCC(engine.getApplication(), cc, ac) == ERROR_ABORT) {
                            break;
                        }
                    }

                    
                    // The reload uses the settings captured before the task started.
                    engine.clearCorrectionCache();
                    engine.loadStateData(info, datespan, applyCorrections, alarmSystems);

                } finally {
                    correctedCallback.accept(null);
                    engine.getStateMachine().setState(ApplicationState.NORMAL, "Corrections applied");
                }
            });
        }
    }
    
    /**
     * Builds availability corrections that set fromChannel's system to toAvailable inside orgSpan.
     * One entry comes from each active span found with the flag !toAvailable, with times in
     * milliseconds, and one from each stored availability correction in the range, converted from
     * seconds and clipped to the span. Entries are not merged and may overlap; with neither source
     * the list is empty.
     */
    private static List<AvailCor> createAvailabilityCorrectionsForSpan(final DateSpan orgSpan, final boolean toAvailable,
            final AvailabilityChannel fromChannel) {
        final long startTime = orgSpan.getStartingDate().getTime();
        final long endTime = orgSpan.getFinishingDate().getTime();
        final DateSpan[] spans = fromChannel.getActiveSpans(startTime, endTime, !toAvailable);
        final AvailCor[] corr = fromChannel.getAvailabilityCorrections(startTime, endTime);
        final List<AvailCor> corrections = new ArrayList<>();
        final String system = fromChannel.getSystem();
        for (final DateSpan span : spans) {
            final AvailCor sc = new AvailCor();
            sc.setSystem(system);
            sc.setIsAvailable(toAvailable);
            sc.setStartTime(span.getStartingDate().getTime());
            sc.setStopTime(span.getFinishingDate().getTime());
            corrections.add(sc);
        }

        for (final AvailCor s : corr) {

            final AvailCor sc = new AvailCor();
            sc.setSystem(system);
            sc.setIsAvailable(toAvailable);
            sc.setStartTime(Math.max((long) (s.getStartTime() * 1000), startTime));
            sc.setStopTime(Math.min((long) (s.getStopTime() * 1000), endTime));

            corrections.add(sc);
        }

        return corrections;
    }

    /**
     * Reports a failed state correction, where cc holds the error text. With no error it returns
     * OK. Otherwise it asks on the event thread and waits: Yes gives ERROR_CONTINUE, any other
     * answer ERROR_ABORT.
     */
    static int reportBadCC(final Component parent, final Optional<String> cc, final StateCor sc) {
        if (cc.isPresent()) {
            final boolean[] answer = new boolean[1];
            // The dialog text treats the correction times as seconds.
            final Runnable r = () -> {
                int ans = JOptionPane.showConfirmDialog(parent,
                        "Error applying correction " + sc.getFromState() + "->" + sc.getToState() + " "
                                + new Date((long) (sc.getStartTime() * 1000)) + "-"
                                + new Date((long) (sc.getStopTime() * 1000)) + ":\n" + cc.get() + ".\nDo you want to continue?",
                        "Correction Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                answer[0] = ans == JOptionPane.YES_OPTION;
            };
            
            try {
                SwingUtilities.invokeAndWait(r);
                return answer[0] ? ERROR_CONTINUE : ERROR_ABORT;
            } catch (final Exception e) {
                // If waiting fails the question is posted without waiting, its answer is never
                // read, and ERROR_CONTINUE lets the caller go on.
                SwingUtilities.invokeLater(r);
                return ERROR_CONTINUE;
            }
        }
        
        return OK;
    }

    /**
     * Availability variant with the non-blame wording.
     */
    static int reportBadCC(final Component parent, final Optional<String> cc, final AvailCor ac) {
        return reportBadCC(parent, cc, ac, false);
    }

    /**
     * Same flow as the state variant; blame chooses between blame wording and
     * availability-correction wording.
     */
    static int reportBadCC(final Component parent, final Optional<String> cc, final AvailCor ac, boolean blame) {
        if (cc.isPresent()) {
            final boolean[] answer = new boolean[1];
            final Runnable r = () -> {
                int ans = JOptionPane.showConfirmDialog(parent,
                        (blame ? "Error assigning blame to " : "Error applying availability correction to ")
                                + ac.getSystem() + new Date((long) (ac.getStartTime() * 1000)) + "-"
                                + new Date((long) (ac.getStopTime() * 1000)) + ":\n" + cc.get()
                                + ".\nDo you want to continue?",
                        "Correction Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                answer[0] = ans == JOptionPane.YES_OPTION;
            };

            try {
                SwingUtilities.invokeAndWait(r);
                return answer[0] ? ERROR_CONTINUE : ERROR_ABORT;
            } catch (final Exception e) {
                SwingUtilities.invokeLater(r);
                return ERROR_CONTINUE;
            }
        }

        return OK;
    }

    /**
     * Merges the time ranges of corrections, stored in seconds, into spans in milliseconds. A
     * first pass folds each range into the last overlapping or touching span found from the end,
     * else appends it; a second pass folds later spans into each earlier one and removes them.
     */
    private static DateSpan[] getDateSpans(final List<StateCor> corrections) {
        final List<DateSpan> list = new OrderIrrelevantArrayList<>();

        corrections: for (final StateCor c : corrections) {
            long start = (long) (c.getStartTime() * 1000);
            long end = (long) (c.getStopTime() * 1000);
            final DateSpan span = new DateSpan(new Date(start), new Date(end));

            for (int i = list.size() - 1; i > -1; i--) {
                Optional<DateSpan> res = merge(span, list.get(i));
                if (res.isPresent()) {
                    list.set(i, res.get());
                    continue corrections;
                }
            }
            list.add(new DateSpan(new Date(start), new Date(end)));
        }

        final List<DateSpan> finalList = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            DateSpan span = list.get(i);

            // Removing j moves the last element into slot j; because j counts down, that element
            // has already been visited.
            for (int j = list.size() - 1; j > i; j--) {
                Optional<DateSpan> merged = merge(list.get(j), span);
                if (merged.isPresent()) {
                    span = merged.get();
                    list.remove(j);
                }
            }

            finalList.add(span);
        }

        return finalList.toArray(new DateSpan[finalList.size()]);
    }

    /**
     * Returns the union of two spans that overlap or touch, or empty when they are disjoint. For
     * example 10..20 with 15..30 gives 10..30, 10..20 with 20..30 gives 10..30, and 10..20 with
     * 25..30 gives empty.
     */
    private static Optional<DateSpan> merge(final DateSpan mergeThis, final DateSpan mergeInto) {

        final long start = mergeThis.getStartingDate().getTime();
        final long end = mergeThis.getFinishingDate().getTime();
        final long s = mergeInto.getStartingDate().getTime();
        final long e = mergeInto.getFinishingDate().getTime();
        
        // mergeInto contains mergeThis, so it is returned as is.
        if (s <= start && e >= end) {
            return Optional.of(mergeInto);
        }
        
        // mergeInto starts first and ends inside mergeThis.
        if (s <= start && e >= start && e <= end) {
            return Optional.of(new DateSpan(new Date(s), new Date(end)));
        }

        // Disjoint: mergeInto lies wholly before or wholly after.
        if ((s < start && e < start) || (s > end && e > end)) {
            return Optional.empty();
        }

        // mergeInto lies inside mergeThis.
        if (s >= start && s <= end && e <= end) {
            return Optional.of(new DateSpan(new Date(start), new Date(end)));
        }

        // mergeInto starts inside mergeThis and ends after it.
        if (s >= start && s <= end && e > end) {
            return Optional.of(new DateSpan(new Date(start), new Date(e)));
        }

        return Optional.empty();
    }

    // removing an element moves the last element into its slot instead of shifting the rest
    private static class OrderIrrelevantArrayList<T> extends ArrayList<T> {

        private static final long serialVersionUID = 4526528571667922293L;

        public OrderIrrelevantArrayList() {
        }

        /**
         * Swaps the last element into index, so removal is constant time but element order
         * changes; index 0 uses the normal shifting removal.
         */
        @Override
        public T remove(int index) {
            if (index == 0) {
                return super.remove(index);
            }
            T ret = set(index, get(size() - 1));
            super.remove(size() - 1);
            return ret;
        }
    }
}
