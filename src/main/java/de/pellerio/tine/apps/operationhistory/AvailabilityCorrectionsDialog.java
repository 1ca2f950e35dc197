/*
 * Shows the availability of the engine's selected operation in two Gantt-style charts. The upper
 * chart draws the stored data for each system, and the lower chart draws copies of the same
 * channels with the pending preview corrections folded in. Right-clicking the visible channel
 * queues AvailCor entries into the preview list, and Apply writes them through the engine's
 * corrections handler on its executor. Deleting an existing correction writes one with the
 * opposite state over the same span. Date selector edits and engine property changes run through
 * updateVisuals and setUpChannels, which load channels off the event thread and swap them in on
 * it.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.DateTimeSelector;
import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.AvailCor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * GUI for viewing and correcting availability corrections.
 */
@AutoScalable
public class AvailabilityCorrectionsDialog extends JFrame implements PropertyChangeListener {
    private static final long serialVersionUID = 7764851053776224569L;

    /**
     * Test application start
     *
     * @param args  command line parameters
     * @throws Exception    error
     */
    public static void main(String[] args) throws Exception {
        // The look and feel is installed before any component exists, then the engine is pointed
        // at a test context and info with a span covering the last 86400000 ms, which is 24 hours.
        UIManager.setLookAndFeel(new CosyLookAndFeel());
        OperationHistoryEngine engine = new OperationHistoryEngine(new JFrame());
        engine.setAlarmSubsystemSelected(false, engine.getSelectedDateSpan());
        engine.setAlternativeStatistics(false);
        engine.setSelectedContext("TEST");
        engine.setSelectedInfo("Sine Demo");
        engine.setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - 86400000L), new Date()));

        Thread.sleep(1000);

        // The dialog is built and opened on the event dispatch thread, where Swing components must
        // be created.
        SwingUtilities.invokeLater(() -> {
            AvailabilityCorrectionsDialog dialog = new AvailabilityCorrectionsDialog(new JPanel(), engine);
            dialog.openDialog();
        });
    }

    /**
     * Chart holding one channel per system, with a fixed y range and an absolute time axis; a
     * right-click on it offers correction actions for whichever channel is currently visible.
     */
    private class AvailabilityGanttChart extends TrendChart<AvailabilityChannel> {        
        private static final long serialVersionUID = 1L;
        /**
         * Kept hidden until a row is selected in one of the correction lists; the list listeners
         * then give it a step trace from composeCorrectionData and show it.
         */
        private AvailabilityCorrectionsChannel correctionHighlightChannel;

        /**
         * JMenuItem that takes its action listener in the constructor so popup entries can be
         * built in one expression.
         */
        private class MenuItem extends JMenuItem {
            private static final long serialVersionUID = 8403389626313126692L;

            public MenuItem(String text, ActionListener listener) {
                super(text);
                addActionListener(listener);
            }
        }

        /**
         * Time-only format used in the labels of the popup entries.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        private PopupManager popupManager;

        public AvailabilityGanttChart(final String title) {
            setYAutoScale(false);
            setYBestScale(false);
            setShowVerticalLabels(false);
            getAcop().setZooming(5);
            setShowGrid(true);
            getAcop().setYGrid(false);
            setUnlockCursorOnEnter(true);
            setRightTimeLabel(false);
            setLineDisplayMode(AcopDisplayMode.PolyLine);
            setDefaultLineMode(true, false);
            setAbsoluteTimeScaleEnabled(true);
            setTitle(title);

            // Gantt bits are drawn from 0 with height 1, which sits under the 0 to 1.3 y range set
            // in addChannels and leaves headroom above the available level.
            getAcop().setGanttBitDisplayHeight(1);
            getAcop().setGanttBitDisplayBase(0);

            // The chart's built-in popup is switched off so that a right-click shows the
            // correction menu from getPopup instead.
            getAcop().setPopupEnabled(false);

            generalMarkColor = Color.BLACK;
            referenceMarkColor = Color.BLACK;

            // Created with fresh connection parameters and hidden, so it draws nothing until a
            // correction is selected.
            correctionHighlightChannel =
                new AvailabilityCorrectionsChannel(engine, new ConnectionParameters(), new HistoryParameters("A", "B", "C", "D", 0), "", null);
            correctionHighlightChannel.setVisible(false);
            
            // Only a button-3 click opens the menu, placed at the mouse position of the triggering
            // event; when getPopup finds no visible channel, the Optional is empty and nothing is
            // shown.
            addChartMouseListener(ChartMouseAdapter.clicked(e -> {
                if (e.getTrigger().getButton() == MouseEvent.BUTTON3) {
                    getPopup(e.getXValue()).ifPresent(p -> p.show(this, e.getTrigger().getX(), e.getTrigger().getY()));
                }                
            }));
        }

        /**
         * Returns the first visible channel in chart order, or null when none is visible, for
         * example before any channels have been loaded. setChannelVisibility shows only the
         * channels whose name matches the combo selection.
         */
        private AvailabilityCorrectionsChannel getVisibleChannel() {
            for (AvailabilityCorrectionsChannel c : getChannels()) {
                if (c.isVisible()) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Builds three entries, each switching the clicked channel to the opposite of its state at
         * the clicked x: the whole state region around the click, the stretch from the click to
         * the next snapped position, or every matching region in the visible range. Chart x values
         * are in seconds.
         */
        private Optional<JPopupMenu> getPopup(double xValue) {
            AvailabilityCorrectionsChannel channel = getVisibleChannel();
            if (channel == null) {
                return Optional.empty();
            } 

            // A final copy is needed because xValue is reassigned here and the menu lambda can
            // capture only effectively final locals.
            final double clickedTime;
            if (snapCheckBox.isSelected()) {
                xValue = channel.snap(xValue, true);
                clickedTime = xValue;
            } else {
                clickedTime = xValue;
            }

            // The state at the clicked, possibly snapped, position decides both the menu wording
            // and the new state, which is its negation.
            boolean value = channel.getValueAt(xValue);

            JPopupMenu popup = new JPopupMenu();
            popup.add(new MenuItem("Change '" + channel.getName() + "' to '" + (value ? "unavailable" : "available") + "' for clicked region",
                e -> {
                    // The visible span is read again when the entry is chosen, so a zoom applied
                    // after the menu opened is honoured.
                    DateSpan span = getRealDateSpan();
                    DateSpan[] spans = channel.getActiveSpans(span.getStartingDate().getTime(),
                                                        span.getFinishingDate().getTime(),
                                                        value);
                    // Span dates are in milliseconds while clickedTime is in seconds, hence the
                    // division; a span starting at 1000000 ms compares as 1000.0. Only the first
                    // span containing the click is queued, and when no span contains it, nothing
                    // is queued.
                    for (DateSpan s : spans) {
                        if (s.getStartingDate().getTime() / 1000.0 <= clickedTime
                                &&  s.getFinishingDate().getTime() / 1000.0 >= clickedTime) {

                        correctSpan(s, channel.getName(), !value);
                        break;
                        }
                    }
                }));


            // time0 is the clicked position. The end is the position returned by snap with false,
            // limited to the end of the visible span so the queued correction never reaches past
            // the chart's right edge.
            Date time0 = new Date(Utilities.toUTC(xValue));
            DateSpan span = getRealDateSpan();
            Date d = new Date(Utilities.toUTC(channel.snap(xValue, false)));
            Date time1 = span.getFinishingDate().before(d) ? span.getFinishingDate() : d;
            popup.add(new MenuItem("Change '" + channel.getName() + "' to '" + (value ? "unavailable" : "available") +
                "' from time " + dateFormat.format(time0) + " to " + dateFormat.format(time1),
                    e -> correctSpan(new DateSpan(time0, time1), channel.getName(), !value)));

            // Delegates to correctAllOcurrencesInSpan with the range visible when the entry is
            // chosen.
            popup.add(new MenuItem("Change entire '" + channel.getName() + "' to '" + (value ? "unavailable" : "available") + "'",
                    e -> correctAllOcurrencesInSpan(getRealDateSpan(), channel.getName(), !value, channel)));
            
            return Optional.of(popup);
        }

        /**
         * Copies the channel list while holding its lock, so callers get a snapshot they can
         * iterate while the event thread replaces channels. toArray into this typed array requires
         * every stored channel to be an AvailabilityCorrectionsChannel.
         */
        @Override
        public AvailabilityCorrectionsChannel[] getChannels()
        {
            AvailabilityCorrectionsChannel[] channels;
            synchronized (this.channels)
            {
                channels = new AvailabilityCorrectionsChannel[this.channels.size()];
                channels = this.channels.toArray(channels);
            }
            return channels;
        }

        /**
         * The zoomed bounds are in seconds and are scaled to milliseconds; a zoomed minimum of
         * 1000.5 becomes a Date at 1000500 ms. Unzoomed, the chart's own span is returned.
         */
        private DateSpan getRealDateSpan() {
            if (isZoomed()) {
                return new DateSpan(new Date((long) (getZoomedMin() * 1000)), new Date((long) (getZoomedMax() * 1000)));
            } else {
                return getDateSpan();
            }
        }

        @Override
        public PopupManager getPopupManager()
        {
           // Created on first use and then reused for the lifetime of the chart.
           if (popupManager == null)
              popupManager = new PopupManager(this, true);

           return popupManager;
        }

        /**
         * Replaces all channels. A zero offset draws every channel on the same base line, which
         * works because only one of them is visible at a time.
         */
        public void addChannels(AvailabilityChannel[] channels) {
            removeAllChannels();

            for (AvailabilityChannel c : channels) {
                c.setOffset(0);
                addChannel(c);
            }

            setYRange(0, 1.3);
        }

        /**
         * Called from the frame's windowClosed handler to release every channel of this chart.
         */
        public void destroy() {
            AvailabilityCorrectionsChannel[] channels = getChannels();
            for (AvailabilityCorrectionsChannel c : channels) {
                c.destroy();;
            }
        }

        /**
         * Shows the time under the mouse together with the value of the first channel in the list,
         * which is not necessarily the visible one; with no channels the default tooltip is used.
         */
        @Override
        protected String extractTooltipText(final AcopEvent evt)
        {
           double x = evt.getMousePositionX();
           AvailabilityCorrectionsChannel[] chs = getChannels();
           if (chs.length == 0)
           {
              return super.extractTooltipText(evt);
           }
           StringBuilder sb = new StringBuilder(100);
           sb.append(Utilities.format(new Date(Utilities.toUTC(x)))).append(':').append(' ');

           sb.append(chs[0].getValueAt(x, true));

           return sb.toString();
        }
    }

    /**
     * Renders an AvailCor as its span, system and target state, with the user and comment in an
     * HTML tooltip.
     */
    private static class CorrectionsListRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        private final DateFormat format = new SimpleDateFormat("dd-MMM HH:mm:ss");
        private final DateFormat format2 = new SimpleDateFormat("HH:mm:ss");

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            AvailCor st = (AvailCor)value;
            StringBuilder sb = new StringBuilder(500);
            // Start and stop are multiplied by 1000 so that DateFormat formats them as millisecond
            // Numbers; the stop time omits the date part.
            sb.append(format.format(st.getStartTime() * 1000.)).append(" - ").append(format2.format(st.getStopTime() * 1000.));
            sb.append(':').append(' ').append(st.getSystem()).append(" -> ").append(st.getIsAvailable() ? "Available" : "Unavailable");
            String text = sb.toString();

            JLabel c = (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);

            sb = new StringBuilder(1000);
            sb.append("<html><b>").append(text).append("</b><br/>");

            sb.append("User: <i>").append(st.getUser());
            sb.append("</i><br/>Comment: <i>").append(st.getComment());
            sb.append("</i></html>");

            c.setToolTipText(sb.toString());
            return c;
        }
    }

    /**
     * Set when an Apply or Delete is confirmed and cleared by openDialog; read by callers through
     * isCorrectionsMade.
     */
    private boolean correctionsMade = false;
    /**
     * Cached from the engine in updateVisuals, and read by setUpChannels and by the write actions
     * for the context.
     */
    private OperationInfo selectedInfo;
    /**
     * True while updateVisuals sets both date selectors, so their date listeners skip
     * setUpChannels and a single reload runs at the end.
     */
    private boolean adjusting = false;    
    private JCheckBox showExistingCheckBox;
    private JCheckBox snapCheckBox;
    
    private JComboBox<String> systemCombo;
    private final OperationHistoryEngine engine;
    
    private DateTimeSelector fromDateSelector;
    private DateTimeSelector toDateSelector;
    private AvailabilityGanttChart previewChart;
    private AvailabilityGanttChart systemChart;
    
    private JButton applyButton;
    private JButton removeButton;
    private JButton removePreviewButton;

    private JList<AvailCor> correctionsList;
    private JList<AvailCor> correctionsPreviewList;

    /**
     * Picks a readable text colour from the luma weights 0.299, 0.587 and 0.114. Pure blue gives
     * 0.114 × 255 = 29.07, below 128, so the text is white; yellow (255, 255, 0) gives 225.9, so
     * the text is black.
     */
    private static Color invert(Color color) {
        double y = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
        return y < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The content panel must be built before the window listeners and property listeners, because
     * they use the charts and lists it creates.
     */
    public AvailabilityCorrectionsDialog(Component parent, OperationHistoryEngine engine) {
        super("Apply Corrections");
        setIconImage(Utilities.getImage("operationhistoryviewer.png"));
        this.engine = engine;

        setContentPane(getContentPanel());
        setSize(850, 650);
        // With DO_NOTHING_ON_CLOSE the closing listener decides whether to dispose, so pending
        // preview corrections can block the close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(parent);
        
        addWindowListener(WindowCloseAdapter.closing(e -> {
            if (correctionsPreviewList.getModel().getSize() > 0)
            {
               int ans = JOptionPane.showConfirmDialog(AvailabilityCorrectionsDialog.this,
               "You have not applied the corrections. "
               + "Are you sure you want to close the dialog?",
               "Unapplied corrections", JOptionPane.YES_NO_OPTION,
               JOptionPane.QUESTION_MESSAGE);
               
               if (ans == JOptionPane.YES_OPTION)
               {
                 dispose();
               }
            } else {
               dispose();
            }
        }));

        // Runs after dispose, detaching from the engine so that later property changes no longer
        // reach this frame, and releasing both charts' channels.
        addWindowListener(WindowCloseAdapter.closed(e -> {
            engine.removePropertyChangeListener("selectedDateSpan", this);
            engine.removePropertyChangeListener("selectedInfo", this);

            previewChart.destroy();
            systemChart.destroy();
        }));

        engine.addPropertyChangeListener("selectedDateSpan", this);
        engine.addPropertyChangeListener("selectedInfo", this);
    }
    
    /**
     * Every event reloads using the engine's current span rather than the value carried by the
     * event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The unapplied-corrections prompt is requested for selectedDateSpan and selectedInfo events.
        updateVisuals(engine.getSelectedDateSpan(), "selectedDateSpan".equals(evt.getPropertyName())
                || "selectedInfo".equals(evt.getPropertyName()));
    }

    /**
     * Opens the dialog, and resets the chart to the currently selected values in the engine.
     */
    public void openDialog() {
        // updateVisuals is called without the unapplied-corrections prompt, then the preview list
        // and the corrections flag are reset before the frame is shown.
        setTitle("Apply Corrections");
        updateVisuals(engine.getSelectedDateSpan());
        correctionsMade = false;
        correctionsPreviewList.setModel(new DefaultListModel<>());
        setVisible(true);
    }
    
    /**
     * @return  true if at least one correction has been made
     */
    public boolean isCorrectionsMade() {
        return correctionsMade;
    }

    void updateVisuals(DateSpan span) {
        updateVisuals(span, false);
    }
    
    /**
     * When info is true and previews are pending, answering anything but Yes leaves charts,
     * selectors and previews untouched; Yes discards the previews before the reload.
     */
    void updateVisuals(DateSpan span, boolean info) {
        if (info && correctionsPreviewList.getModel().getSize() > 0)
        {
           int ans = JOptionPane.showConfirmDialog(AvailabilityCorrectionsDialog.this,
           "You have not applied the corrections. "
           + "Are you sure you want to select a new configuration?",
           "Unapplied corrections", JOptionPane.YES_NO_OPTION,
           JOptionPane.QUESTION_MESSAGE);

           if (ans != JOptionPane.YES_OPTION)
           {
                 return;
          }
          correctionsPreviewList.setModel(new DefaultListModel<>());
        }

        // The flag brackets the selector updates so that their date listeners do not start two
        // reloads with half-updated dates.
        adjusting = true;
        selectedInfo = engine.getSelectedInfo();
        previewChart.setDateSpan(span);
        systemChart.setDateSpan(span);
        
        fromDateSelector.setDate(span.getStartingDate());  
        toDateSelector.setDate(span.getFinishingDate());
        
        adjusting = false;
        
        if (selectedInfo != null) {
            // Systems are sorted by name, and setting the first as selected fires the combo's item
            // listener, which recolours the combo and applies channel visibility.
            String[] allSystems = engine.getCorrectionsHandler().getAvailabilitySystems(selectedInfo.getContext());
            Arrays.sort(allSystems);
            AcopComboBoxModel<String> systemModel = ((AcopComboBoxModel<String>)systemCombo.getModel());
            systemModel.setElements(allSystems);
            // The selected object needs to be one of the elements contained in the model        
            systemModel.setSelectedItem(((String[]) systemModel.getElements())[0]);
        }

        setUpChannels();
    } 
    
    /**
     * Runs on the executor thread: it fetches the stored corrections, sorts them, and hands them
     * to the list model on the event thread.
     */
    private void updateCorrectionsList(String context, long start, long stop) {
        final AvailCor[] corrections = engine.getCorrectionsHandler().getAvailabilityCorrections(context, start, stop);
        // Ordered by start time, and by system name when the start times are equal; two
        // corrections starting at 100.0 for systems B and A end up as A, then B.
        Arrays.sort(corrections, (a, b) -> {
           double s1 = a.getStartTime();
           double s2 = b.getStartTime();

           int c = Double.compare(s1, s2);
           if (c == 0) {
              return a.getSystem().compareTo(b.getSystem());
           }

           return c;
        });

        SwingUtilities.invokeLater(() -> {
            ((AcopComboBoxModel<AvailCor>)correctionsList.getModel()).setElements(corrections);
        });
    }
    
    /**
     * Locks the editing controls while a write runs in the background. The Close button and both
     * lists are not touched.
     */
    private void setGUIEnabled(boolean enabled) {
        fromDateSelector.setEnabled(enabled);
        toDateSelector.setEnabled(enabled);
        systemCombo.setEnabled(enabled);
        showExistingCheckBox.setEnabled(enabled);
        snapCheckBox.setEnabled(enabled);
        
        applyButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        removePreviewButton.setEnabled(enabled);
    }
    
    /**
     * Builds a six-point step trace, with x values in row 0 and y values in row 1, across the
     * engine's selected span. For a span of 0 to 100 and a correction from 20 to 50, the points
     * are (0,0), (20,0), (20,1), (50,1), (50,0) and (100,0).
     */
    private double[][] composeCorrectionData(AvailCor value) {
        DateSpan span = engine.getSelectedDateSpan();
        double[][] data = new double[2][6];
        data[0][0] = Utilities.toTineTime(span.getStartingDate().getTime());
        data[1][0] = 0;
        data[0][1] = value.getStartTime();
        data[1][1] = 0.;
        data[0][2] = value.getStartTime();
        data[1][2] = 1.;
        data[0][3] = value.getStopTime();
        data[1][3] = 1.;
        data[0][4] = value.getStopTime();
        data[1][4] = 0;        
        data[0][5] = Utilities.toTineTime(span.getFinishingDate().getTime());
        data[1][5] = 0;
        return data;
    }
    
    /**
     * Uses the colour of the upper chart's channel for this system, and white when no info is
     * selected, the name is empty, or no channel matches yet.
     */
    private Color getColorForSystem(String system) {
        if (selectedInfo == null || system == null || system.isEmpty()) {
            return Color.WHITE;
        }
        
        AvailabilityCorrectionsChannel[] channels = systemChart.getChannels();
        
        for (AvailabilityCorrectionsChannel c : channels) {
            if (c.getSystem().equals(system)) {
                return c.getColor();
            }
        }
        
        return Color.WHITE;
    }
    
    /**
     * Shows in both charts only the channels whose name equals the combo selection, so the chart's
     * visible channel follows the combo.
     */
    private void setChannelVisibility() {
        String name = (String)systemCombo.getSelectedItem();
        for (AvailabilityChannel ch : systemChart.getChannels()) {
            ch.setVisible(ch.getName().equals(name));
        }
        
        for (AvailabilityChannel ch : previewChart.getChannels()) {
            ch.setVisible(ch.getName().equals(name));
        }        
    }
    
    private JPanel getContentPanel() {
        JPanel chartPanel = new JPanel(new GridBagLayout());
        systemCombo = new JComboBox<>(new AcopComboBoxModel<>(String.class));
        
        // Each newly selected system recolours the combo to its channel colour and switches the
        // visible channels.
        systemCombo.addItemListener(ItemListenerAdapter.selected(e -> {
                    Color c = getColorForSystem((String)systemCombo.getSelectedItem());
                    systemCombo.setBackground(c);
                    systemCombo.setForeground(invert(c));
                    
                    setChannelVisibility();
               }));
        systemCombo.setFocusable(false);
        systemCombo.setRenderer(new BasicComboBoxRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                          boolean cellHasFocus) {
                // Selected rows keep the look-and-feel highlight; the other rows take their
                // system's channel colour.
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (isSelected) {
                    return c;
                }
                Color color = getColorForSystem(String.valueOf(value));
                c.setBackground(color);
                c.setForeground(invert(color));
                return c;
            }
        });
        
        systemChart = new AvailabilityGanttChart("Selected System");
        previewChart = new AvailabilityGanttChart("Corrections Preview");
        
        fromDateSelector = new DateTimeSelector();
        // Any date change triggers a reload unless updateVisuals is setting the dates, which the
        // adjusting flag covers.
        fromDateSelector.addPropertyChangeListener("date", e -> {            
            setUpChannels();
        });
        
        toDateSelector = new DateTimeSelector();
        toDateSelector.addPropertyChangeListener("date", e -> {
            setUpChannels();
        });

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(systemCombo, BorderLayout.CENTER);
        topPanel.setBorder(BorderFactory.createTitledBorder("Displayed System:"));

        JPanel startTimePanel = new JPanel(new BorderLayout());
        startTimePanel.add(fromDateSelector, BorderLayout.CENTER);
        startTimePanel.setBorder(BorderFactory.createTitledBorder("Start Time:"));
        
        JPanel endTimePanel = new JPanel(new BorderLayout());
        endTimePanel.add(toDateSelector, BorderLayout.CENTER);
        endTimePanel.setBorder(BorderFactory.createTitledBorder("End Time:"));
        
        chartPanel.add(topPanel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 2, 5, 5, 5, 5));
        chartPanel.add(systemChart, Utilities.gbc(0, 1, 2, 1, 1, 1., GridBagConstraints.EAST, 1, 5, 5, 0, 5));
        chartPanel.add(previewChart, Utilities.gbc(0, 2, 2, 1, 1, 1., GridBagConstraints.EAST, 1, 5, 5, 5, 5));
        chartPanel.add(startTimePanel, Utilities.gbc(0, 4, 1, 1, 1, 0, GridBagConstraints.WEST, 2, 5, 5, 5, 5));
        chartPanel.add(endTimePanel, Utilities.gbc(1, 4, 1, 1, 1, 0, GridBagConstraints.EAST, 2, 5, 5, 5, 5));
        chartPanel.add(createButtonPanel(), Utilities.gbc(0, 7, 2, 1, 1, 0, GridBagConstraints.EAST, 2, 5, 5, 5, 5));
        

        JPanel mainPanel = new JPanel(new GridBagLayout());

        // A zero minimum size lets the split divider shrink the chart side without limit.
        chartPanel.setMinimumSize(new Dimension(0,0));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chartPanel, createCorrectionsListPanel());
        split.setResizeWeight(0.8);
        // The proportional divider location is applied later because JSplitPane ignores it until
        // the pane has been laid out with a size.
        SwingUtilities.invokeLater(() -> split.setDividerLocation(0.75));
        mainPanel.add(split, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 1, 5, 5, 5, 5));
        
        return mainPanel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JButton closeButton = new JButton("Close");
        // dispose does not raise windowClosing, so this button closes without the
        // unapplied-corrections prompt; the windowClosed cleanup still runs.
        closeButton.addActionListener(e -> {
                    dispose();
                });
        
        showExistingCheckBox = new JCheckBox("Show Existing Corrections");
        showExistingCheckBox.setSelected(true);
        // Toggles whether stored corrections are drawn on every channel of both charts, reloading
        // their data on the executor instead of the event thread.
        showExistingCheckBox.addItemListener(e -> {
           final boolean apply = e.getStateChange() == ItemEvent.SELECTED; 
           engine.getExecutorService().execute(() -> {
               for (AvailabilityCorrectionsChannel ch : previewChart.getChannels()) {
                   ch.setApplyCorrections(apply);
                   ch.updateTineData();
               }

               for (AvailabilityCorrectionsChannel ch : systemChart.getChannels()) {
                   ch.setApplyCorrections(apply);
                   ch.updateTineData();
               }
           });
        });

        snapCheckBox = new JCheckBox("Snap Timestamp Selection");
        snapCheckBox.setToolTipText("Snap selected timestamp to the nearest state change");
        // Snapping is on by default, so a click moves to a state change before the popup is built.
        snapCheckBox.setSelected(true);
        
        buttonPanel.add(showExistingCheckBox, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 5, 5, 5, 5)); 
        buttonPanel.add(snapCheckBox, Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 0, 5, 5, 5, 5)); 
        buttonPanel.add(closeButton, Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 5, 0, 5, 5));
        
        return buttonPanel;
    }
    
    private JPanel createCorrectionsListPanel() {
        correctionsList = new JList<>(new AcopComboBoxModel<>(AvailCor.class));
        correctionsList.setMinimumSize(new Dimension(100, 1));
        correctionsList.setCellRenderer(new CorrectionsListRenderer());
        // Events that are still adjusting are ignored so the highlight is rebuilt once per
        // selection; clearing the selection hides the highlight.
        correctionsList.addListSelectionListener(e -> {
           if (e.getValueIsAdjusting()) {
              return;
           }
           
           AvailCor value = correctionsList.getSelectedValue();
           if (value == null) {
              systemChart.correctionHighlightChannel.setVisible(false);
              return;
           }
           systemChart.correctionHighlightChannel.setTineData(composeCorrectionData(value));
           systemChart.correctionHighlightChannel.setVisible(true);
        });
        
        removeButton = new JButton("Delete");
        removeButton.addActionListener(e -> removeSelectedCorrection());
        
        // A DefaultListModel is used because rows are added and removed one at a time; the casts
        // of the model elsewhere rely on this type.
        correctionsPreviewList = new JList<>(new DefaultListModel<>());
        correctionsPreviewList.setMinimumSize(new Dimension(100, 1));
        correctionsPreviewList.setCellRenderer(new CorrectionsListRenderer());
        correctionsPreviewList.addListSelectionListener(e -> {
           if (e.getValueIsAdjusting()) {
              return;
           }
           AvailCor value = correctionsPreviewList.getSelectedValue();
           if (value == null) {
              previewChart.correctionHighlightChannel.setVisible(false);
              return;
           }
           previewChart.correctionHighlightChannel.setTineData(composeCorrectionData(value));
           previewChart.correctionHighlightChannel.setVisible(true);
        });
        
        removePreviewButton = new JButton("Delete");
        removePreviewButton.addActionListener(e -> removeSelectedPreviewCorrection());

        applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyCorrections());        
        
        JPanel correctionPanel = new JPanel(new GridBagLayout());
        correctionPanel.setBorder(BorderFactory.createTitledBorder("Existing Corrections"));
        correctionPanel.setMinimumSize(new Dimension(0,0));
        correctionPanel.add(new JScrollPane(correctionsList), Utilities.gbc(0, 0, 1, 1, 1., 1, GridBagConstraints.CENTER, 1, 0, 0, 5, 0));
        correctionPanel.add(removeButton, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 5, 5, 5));


        JPanel correctionPreviewPanel = new JPanel(new GridBagLayout());
        correctionPreviewPanel.setBorder(BorderFactory.createTitledBorder("Preview Corrections"));
        correctionPreviewPanel.setMinimumSize(new Dimension(0,0));
        correctionPreviewPanel.add(new JScrollPane(correctionsPreviewList), Utilities.gbc(0, 2, 2, 1, 1., 1, GridBagConstraints.CENTER, 1, 0, 0, 5, 0));
        correctionPreviewPanel.add(removePreviewButton, Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.EAST, 0, 0, 5, 5, 2));
        correctionPreviewPanel.add(applyButton, Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, 0, 0, 2, 5, 5));

        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(correctionPanel);
        panel.add(correctionPreviewPanel);

        return panel;
    }

    /**
     * Reload entry point, skipped while updateVisuals is adjusting the selectors. The marks are
     * always cleared, but nothing loads until an operation info is selected.
     */
    private void setUpChannels() {
        if (adjusting) {
            return;
        }

        systemChart.removeGeneralMark();
        systemChart.removeReferenceMark();

        if (selectedInfo == null) {
            return;
        }

        Date startDate = fromDateSelector.getDate();
        Date endDate = toDateSelector.getDate();

        DateSpan span = new DateSpan(startDate, endDate);
        final OperationInfo info = selectedInfo;

        systemChart.setDateSpan(span);
        previewChart.setDateSpan(span);

        // The preview model is copied on the event thread before the background work starts,
        // newest entry first; a model holding a, b, c yields c, b, a.
        DefaultListModel<AvailCor> model = (DefaultListModel<AvailCor>)correctionsPreviewList.getModel();
        List<AvailCor> corrections = new ArrayList<>();
        for (int i = model.size() - 1; i > -1; i--) {
            corrections.add(model.get(i));
        }
        
        // Loads on the executor: it refreshes the existing-corrections list, then fetches one
        // channel per system. A null result leaves both charts showing their previous channels.
        engine.getExecutorService().execute(() -> {
            updateCorrectionsList(info.getContext(), span.getStartingDate().getTime(), span.getFinishingDate().getTime());

            AvailabilityCorrectionsChannel[] channels = engine.getChannelsForAllSystems(span, info, showExistingCheckBox.isSelected());
            if (channels == null) {
                return;
            }

            // The preview chart gets copies with the pending corrections applied, and a copy's
            // data is recomputed only when addPreviewCorrections reports a change.
            AvailabilityCorrectionsChannel[] channels2 = new AvailabilityCorrectionsChannel[channels.length];
            for (int i = 0; i < channels.length; i++) {
                channels2[i] = channels[i].getCopy();
                if (channels2[i].addPreviewCorrections(corrections)) {
                    channels2[i].updateTineData();
                }
            }

            // Both charts are updated together on the event thread, and visibility is reapplied
            // because the new channels replace the old ones.
            SwingUtilities.invokeLater(() -> {
                systemChart.addChannels(channels);
                previewChart.addChannels(channels2);
                setChannelVisibility();
            });
        });
    }
    
    /**
     * Removes the correction from every preview channel that holds it, then removes its row by the
     * index captured before the removal.
     */
    private void removeSelectedPreviewCorrection() {
        AvailCor sc = correctionsPreviewList.getSelectedValue();
        if (sc == null) {
            return;
        }

        int idx = correctionsPreviewList.getSelectedIndex();
        for (AvailabilityCorrectionsChannel c : previewChart.getChannels()) {
            if (c.removePreviewCorrection(sc)) {
                c.updateTineData();
            }
        }
        
        ((DefaultListModel<AvailCor>)correctionsPreviewList.getModel()).remove(idx);
    }
    
    /**
     * Writes a correction with the opposite state over the same span as the selected stored one,
     * after the user and comment are read. A null user or comment means nothing is written.
     */
    private void removeSelectedCorrection() {
        AvailCor sc = correctionsList.getSelectedValue();
        if (sc == null) {
            return;
        }

        String context = selectedInfo.getContext();

        CommentUserDialog dialog = new CommentUserDialog(AvailabilityCorrectionsDialog.this, System.getProperty("user.name"));
        dialog.setVisible(true);
        
        String user = dialog.getUser();
        String comment = dialog.getComment();

        if (user != null && comment != null) {
            correctionsMade = true;
            setGUIEnabled(false);
            engine.getExecutorService().execute(() -> {
                try
                {
                   // The list entry itself is flipped before it is written. Its seconds are scaled
                   // to milliseconds, so 1234.5 becomes 1234500.
                   sc.setIsAvailable(!sc.getIsAvailable());
                   int cc = engine.getCorrectionsHandler().addAvailabilityCorrection(context, sc.getSystem(), sc.getIsAvailable(),
                                                                               (long)(sc.getStartTime() * 1000),
                                                                               (long)(sc.getStopTime() * 1000), comment, user);
                   reportBadCC(cc);
                   // The handler's cache is cleared so the reload below fetches the new
                   // correction.
                   engine.getCorrectionsHandler().clearCache(true);
                } finally
                {
                   // The finally block re-enables the controls even if the write throws; the
                   // reload after it runs only when no exception escaped.
                   SwingUtilities.invokeLater(() -> {
                       setGUIEnabled(true);
                   });
                }

                SwingUtilities.invokeLater(() -> setUpChannels());
            });
        }
    }
    
    /**
     * Queues one preview correction; the setters receive millisecond values from the span.
     */
    private void correctSpan(DateSpan span, String system, boolean isAvailable) {
        final AvailCor sc = new AvailCor();
        sc.setSystem(system);
        sc.setIsAvailable(isAvailable);
        sc.setStartTime(span.getStartingDate().getTime());
        sc.setStopTime(span.getFinishingDate().getTime());

        // Every preview channel is offered the correction and redrawn only if it took it, and the
        // row is then appended to the end of the preview list.
        for (AvailabilityCorrectionsChannel c : previewChart.getChannels()) {
            if (c.addPreviewCorrections(Arrays.asList(sc))) {
                c.updateTineData();
            }
        }

        ((DefaultListModel<AvailCor>)correctionsPreviewList.getModel()).addElement(sc);
    }
    
    /**
     * Replaces this channel's previews with corrections to newState covering the visible range.
     */
    private void correctAllOcurrencesInSpan(DateSpan chartSpan, String system, boolean newState, AvailabilityCorrectionsChannel fromChannel) {        
        // The channel's existing previews and their list rows are dropped first, so repeated use
        // does not stack duplicates.
        List<AvailCor> correctionsToRemove = fromChannel.removeAllPreviewCorrections();
        for (AvailCor c : correctionsToRemove) {
            ((DefaultListModel<AvailCor>)correctionsPreviewList.getModel()).removeElement(c);
        }

        long startTime =  chartSpan.getStartingDate().getTime();
        long endTime = chartSpan.getFinishingDate().getTime();
        
        // Each region currently in the opposite state becomes a correction to newState.
        DateSpan[] spans = fromChannel.getActiveSpans(startTime, endTime, !newState);
        AvailCor[] corr = fromChannel.getCorrections(startTime, endTime);
        List<AvailCor> corrections = new ArrayList<>();

        for (DateSpan span : spans) {
            final AvailCor sc = new AvailCor();
            sc.setSystem(system);
            sc.setIsAvailable(newState);
            sc.setStartTime(span.getStartingDate().getTime());
            sc.setStopTime(span.getFinishingDate().getTime());
            corrections.add(sc);
            ((DefaultListModel<AvailCor>) correctionsPreviewList.getModel()).addElement(sc);
        }

        // Stored corrections are also overridden, clipped to the visible range. With a visible
        // range of 1000 to 5000 ms, a stored correction from 0.5 to 3 s becomes 500 to 3000 ms and
        // is clipped to 1000 to 3000 ms.
        for (AvailCor s : corr) {
            final AvailCor sc = new AvailCor();
            sc.setSystem(system);
            sc.setIsAvailable(newState);
            sc.setStartTime(Math.max((long) (s.getStartTime() * 1000), startTime));
            sc.setStopTime(Math.min((long) (s.getStopTime() * 1000), endTime));
            corrections.add(sc);
            ((DefaultListModel<AvailCor>) correctionsPreviewList.getModel()).addElement(sc);
        }

        for (AvailabilityCorrectionsChannel c : previewChart.getChannels()) {
            if (c.addPreviewCorrections(corrections)) {
                c.updateTineData();
            }
        }
    }
    
    /**
     * Writes every pending preview correction after the user and comment are read; an empty list
     * only shows a notice.
     */
    private void applyCorrections() {
        DefaultListModel<AvailCor> model = ((DefaultListModel<AvailCor>)correctionsPreviewList.getModel());
        if (model.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "You have not made any corrections.", "No Corrections", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        List<AvailCor> corrections = new ArrayList<>();
        // The snapshot is newest first, the same order setUpChannels uses.
        for (int i = model.size() - 1; i > -1; i--) {
            corrections.add(model.get(i));
        }
        
        CommentUserDialog dialog = new CommentUserDialog(AvailabilityCorrectionsDialog.this, System.getProperty("user.name"));
        dialog.setVisible(true);
        
        String user = dialog.getUser();
        String cmnt = dialog.getComment();

        if (user != null && cmnt != null) {
            correctionsMade = true;
            // Line breaks in the comment are replaced with spaces before it is stored.
            final String comment = cmnt.replace("\n", " ");
            setGUIEnabled(false);

            final String context = selectedInfo.getContext();

            engine.getExecutorService().execute(() -> {
                try
                {
                   // The first non-zero completion code reports the error and stops the loop. Only
                   // written entries leave the preview list, so the failed and unsent ones stay
                   // there for another Apply.
                   for (AvailCor sc : corrections) {
                      int cc = engine.getCorrectionsHandler().addAvailabilityCorrection(context, sc, comment, user);
                      if (reportBadCC(cc)) {
                         break;
                      }

                      SwingUtilities.invokeLater(() -> {
                         model.removeElement(sc);
                      });
                   }
                   // The cache is cleared even when the loop stopped early, so the reload shows
                   // whatever was written.
                   engine.getCorrectionsHandler().clearCache(true);
                } finally
                {
                    // Runs after every attempt, including failed ones: it re-enables the controls
                    // and shows the state-corrections notice.
                    SwingUtilities.invokeLater(() -> {
                        setGUIEnabled(true);
                        JOptionPane.showMessageDialog(this, "By agreement the machine state is 'Problems' if there is at least\n" +
                            "one system, which is unavilable; and state should not be 'Problems'\n"+
                            "when all systems are available.\n\nPlease make those corrections manually until we figure out how to\n" +
                            "do that automagically.", "State Corrections", JOptionPane.WARNING_MESSAGE);
                    });
                }

                SwingUtilities.invokeLater(() -> setUpChannels());
            });
        }
    }
    
    /**
     * A non-zero completion code shows its TErrorList text in an error dialog posted to the event
     * thread, which lets executor threads call this method. It returns true so the caller can
     * stop.
     */
    private boolean reportBadCC(int cc) {
        if (cc != 0) {
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(AvailabilityCorrectionsDialog.this, 
                    "Error applying corrections: " + TErrorList.toString(cc)
                    , "Correction Error", JOptionPane.ERROR_MESSAGE);
            });
            return true;
        }
        
        return false;
    }
}
