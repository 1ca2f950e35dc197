/*
 * Shows "link error" alarms in a two-tab dialog. One tab groups them by the server that raised
 * each alarm, the other by the server named as the second path element of the alarm data. For each
 * group a GanttChannel sorts and merges the alarm intervals into an on/off timeline and records
 * the total down time in minutes and the number of alarms; SingleValueGanttChannel bars in two
 * further charts show those totals. The constructor builds every chart through initDialog, so
 * setAlarms can fill both tabs and then have updateLegend copy the selected tab's timeline
 * channels into the color legend table. Each channel carries an offset that picks its row, and
 * tooltips map the mouse height back to a channel through the same row order.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;
import com.cosylab.util.DateSpan;
import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

@AutoScalable
public class LinkErrorAnalysisDialog extends JDialog
{
    private static final long serialVersionUID = -6413509889296225494L;
    /**
     * Tab index 0 holds the source charts and index 1 the target charts; updateLegend depends on
     * this order.
     */
    private JTabbedPane tabbedPane;
    /**
     * Charts of the first tab, filled from the server reported by each alarm.
     */
    private GanttChart sourceGanttChart;
    private SingleValueGanttChart sourceDurationChart, sourceCountChart;
    /**
     * Charts of the second tab, filled from the server parsed out of each alarm's data.
     */
    private GanttChart targetGanttChart;
    private SingleValueGanttChart targetDurationChart, targetCountChart;

    private JTable legendTable;
    /**
     * Lists the channels of the selected tab's timeline chart and is rebuilt by updateLegend.
     */
    private TableModel legendModel;

    /**
     * Two-column model: a color swatch and the channel description. The column classes Color and
     * String let the JTable choose TableColorRenderer for the first column.
     */
    private class TableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Null until setChannels is first called.
         */
        private BaseGanttChannel[] channels;

        /**
         * Copies the array in reverse, so a chart order of C, B, A shows in the legend as A, B, C.
         * The caller's array is left as it is, and the data-change event makes the table reread
         * every row.
         */
        public void setChannels(BaseGanttChannel[] channels)
        {
            // the legend lists the channels in reverse order
            int length = channels.length;
            this.channels = new BaseGanttChannel[length];
            for (int i = 0; i < length; i++)
            {
                this.channels[length - 1 - i] = channels[i];
            }
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int column)
        {
            if (column == 0)
            {
                return "";
            } else
            {
                return "Server";
            }
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public int getRowCount()
        {
            return channels.length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            if (columnIndex == 0)
            {
                return Color.class;
            } else
            {
                return String.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
            {
                // Read on each repaint, so the swatch shows the channel's current color.
                return channels[rowIndex].getColor();
            } else if (columnIndex == 1)
            {
                return channels[rowIndex].getDescription();
            } else
            {
                // getColumnCount returns 2, so this branch only serves out-of-range requests.
                return null;
            }
        }

    }

    /**
     * Draws the Color column as a filled cell without text.
     */
    private class TableColorRenderer extends DefaultTableCellRenderer
    {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object cell, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Passes null instead of the value so the label gets no text.
            Component c = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);

            Color color = (Color) cell;
            // Set after the super call because the default renderer sets its own background on
            // every call; the swatch therefore keeps its color even when the row is selected.
            c.setBackground(color);

            return c;
        }

    }

    /**
     * Base of every channel in this dialog. The offset is the row the channel is drawn in, and
     * GanttChartChannelListener.drawData applies it before each draw.
     */
    private class BaseGanttChannel extends CommonTrendChannel
    {
        private int offset;

        public BaseGanttChannel(String server)
        {
            // Every connection and history parameter is filled from the server name; subclasses
            // supply the plotted points through setTineData.
            super(null, new ConnectionParameters(server, server, server, server, AccessMode.POLL, 1000),
                    new HistoryParameters(server, server, server, server, 0), "", Double.NaN, Double.NaN, server, 0, 0);
        }

        public void setOffset(int offset)
        {
            this.offset = offset;
        }

        public int getOffset()
        {
            return offset;
        }
    }

    /**
     * One timeline row per server. The curve steps up to 1 at each alarm start and back to 0 at
     * its end.
     */
    private class GanttChannel extends BaseGanttChannel
    {
        /**
         * Total down time in minutes, taken after overlapping alarms have been merged.
         */
        private final double duration;
        /**
         * Number of alarms handed in, counted before the merge loop removes any, so duplicates and
         * overlaps still count.
         */
        private final int numAlarms;

        public GanttChannel(String server, List<Alarm> data)
        {
            super(server);
            this.numAlarms = data.size();

            PrimitiveDoubleList xData = new PrimitiveDoubleList(data.size() * 2);
            PrimitiveDoubleList yData = new PrimitiveDoubleList(data.size() * 2);

            // Sorts the caller's list in place. The merge loop relies on this order and also
            // removes and replaces entries of that same list.
            Collections.sort(data, (first, second) ->
            {
                return first.getStartTime().compareTo(second.getStartTime());
            });
            // merge alarms with the same start time or overlapping time ranges
            for (int i = 1; i < data.size(); i++)
            {
                Alarm prev = data.get(i - 1);
                Alarm curr = data.get(i);

                // Equal start times keep only the longer alarm; on a tie the earlier entry stays.
                if (prev.getStartTime().equals(curr.getStartTime()))
                {
                    if (prev.getDuration() >= curr.getDuration())
                    {
                        data.remove(i);
                    } else
                    {
                        data.remove(i - 1);
                    }

                    // Steps back so the survivor is compared with the next alarm; three alarms
                    // with one start time collapse into one.
                    i--;
                } else if ((prev.getStartTime().getTime() + prev.getDuration()) >= curr.getStartTime().getTime())
                {
                    // Overlapping or touching alarms: a previous alarm starting at 0 ms for 5000
                    // ms and a current one at 3000 ms for 4000 ms give prevEnd 5000 and currEnd
                    // 7000, so the clone keeps start 0 with duration 7000. If the current alarm
                    // lies fully inside the previous one, max keeps the previous end.
                    long prevEnd = prev.getStartTime().getTime() + prev.getDuration();
                    long currEnd = curr.getStartTime().getTime() + curr.getDuration();
                    long max = Math.max(prevEnd, currEnd);
                    data.remove(i);
                    Alarm a = prev.clone(max - prev.getStartTime().getTime());
                    data.set(i - 1, a);
                    // Steps back so the merged alarm is checked against the following one, which
                    // may overlap the extended range.
                    i--;
                }
            }

            double dur = 0;
            for (Alarm alarm : data)
            {
                // The x values are in seconds: durations are divided by 1000 before being added,
                // and GanttChart.setChannels multiplies by 1000 to build Dates.
                double start = Utilities.toTineTime(alarm.getStartTime());
                xData.add(start);
                yData.add(1d);
                xData.add(start + (alarm.getDuration() / 1000d));
                yData.add(0d);

                dur += alarm.getDuration() / 1000d;
            }

            // Seconds to minutes; for example 90000 ms of alarms gives 90 s and a duration of 1.5.
            this.duration = dur / 60;

            // Row 0 holds the x values and row 1 the matching y values.
            setTineData(new double[][] { xData.toArray(), yData.toArray() });
        }
    }

    /**
     * Bar-chart channel holding one number: minutes as a Double or an alarm count as an Integer.
     */
    private class SingleValueGanttChannel extends BaseGanttChannel
    {
        private final Number value;

        public SingleValueGanttChannel(String server, Number value, int offset)
        {
            super(server);
            this.setOffset(offset);
            // The points (0,1) and (value,1) followed by a drop to 0 just past the value draw a
            // bar from 0 to the value in the row given by the offset.
            this.value = value;
            // single bar reaching from 0 to the value
            setTineData(new double[][] { { 0, value.doubleValue(), value.doubleValue() + Double.MIN_VALUE }, { 1, 1, 0 } });
        }

        public Number getValue()
        {
            return value;
        }
    }

    /**
     * Shared setup for the timeline and bar charts, whose channels draw in rows chosen by their
     * offsets.
     */
    private class BaseGanttChart<T extends BaseGanttChannel> extends TrendChart<T>
    {
        private static final long serialVersionUID = 1L;

        private class GanttChartChannelListener extends TrendChart<T>.TrendChannelListener
        {
            GanttChartChannelListener(T channel)
            {
                super(channel);
            }

            @Override
            public boolean drawData()
            {
                // Hidden channels are skipped and reported as drawn.
                if (!channel.isVisible())
                {
                    return true;
                }

                // The display base is set on the chart's shared Acop right before this channel
                // draws, so its bars start at its own offset.
                BaseGanttChart.this.getAcop().setGanttBitDisplayBase(channel.getOffset());

                return super.drawData();
            }
        }

        public BaseGanttChart()
        {
            super();
            configureAcop();
        }

        /**
         * Only the x axis is autoscaled; setChannels fixes the y range.
         */
        public void autoScaleOnce()
        {
            super.autoScaleXOnce();
        }

        @Override
        protected String extractTooltipText(AcopEvent evt)
        {
            // Rows are one unit tall, so the integer part of the mouse height is the channel
            // index. For example, y 2.7 gives index 2, the third channel added, which in
            // GanttChart has offset 2.
            double y = evt.getMousePositionY();
            int index = (int) y;

            if (channels.size() > index)
            {
                return channels.get(index).getDescription();
            }

            return super.extractTooltipText(evt);
        }

        protected boolean isHookTransferHandler()
        {
            return false;
        }

        @Override
        protected GanttChartChannelListener newChannelListener(T channel)
        {
            return new GanttChartChannelListener(channel);
        }

        @Override
        public BaseGanttChannel[] getChannels()
        {
            // Array copy of the channels in the order they were added; the legend reverses it.
            return (BaseGanttChannel[]) channels.toArray(new BaseGanttChannel[channels.size()]);
        }

        private void configureAcop()
        {
            setShowGrid(true);
            getAcop().setYGrid(false);
            setHideHorizontalAxisTrace(true);
            setUnlockCursorOnEnter(true);
            setRightTimeLabel(false);
            setDefaultLineMode(false, false);
            setAbsoluteTimeScaleEnabled(true);
            // Both axes are set by setChannels (the y range, plus a date span or an x range), so
            // automatic scaling is turned off.
            setYAutoScale(false);
            setYBestScale(false);
            setShowVerticalLabels(false);
            setAutomaticColorChoosing(true);
            setAxisTraceVisible(true);
            setXAutoScale(false);
            // Gantt bars with a bit height of 1 give each offset a row one unit tall, which the
            // tooltip code turns back into a channel index.
            setLineDisplayMode(AcopDisplayMode.BarlineGantt);
            getAcop().setGanttBitDisplayHeight(1d);
            getAcop().setPopupEnabled(false);
            getAcop().setFrameLeftOffset(-20);
            getAcop().setFrameRightOffset(-20);
            getAcop().setFrameTopOffset(-20);
            getAcop().setYTicks(0);
            getAcop().setCaption(null);
            getAcop().setYLabelDisplayOffset(50);
            getAcop().setCursorMarkerWidth(2);
            getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
        }
    }

    /**
     * Timeline chart on an absolute time axis.
     */
    private class GanttChart extends BaseGanttChart<GanttChannel>
    {

        private static final long serialVersionUID = 1L;

        private GanttChart()
        {
            super();
        }

        @Override
        public void setChannels(GanttChannel[] channel)
        {
            // Replaces all channels on every call, so a second setAlarms does not pile onto the
            // first.
            removeAllChannels();

            double xMin = Double.MAX_VALUE;
            double xMax = -Double.MAX_VALUE;
            // Adds in reverse, so the last array element comes first and each channel's list index
            // equals the offset given in set*Alarms.
            for (int i = channel.length - 1; i > -1; i--)
            {
                double[][] data = channel[i].getVisibleData();
                // Channels with fewer than two points do not affect the range. Because the data is
                // sorted and merged, the first x is the earliest start and the last x is the
                // latest end.
                if (data[0].length > 1)
                {
                    xMin = Math.min(xMin, data[0][0]);
                    xMax = Math.max(xMax, data[0][data[0].length - 1]);
                }

                super.addChannel(channel[i]);
            }
            // Leaves one spare unit above the top row; three channels give a range of 0 to 4.
            setYRange(0, getChannels().length + 1);

            // False only when no channel had data; the date span then stays as it was.
            if (xMin <= xMax)
            {
                setDateSpan(new DateSpan(new Date((long) (xMin * 1000)), new Date((long) (xMax * 1000))));
            }

            removeAllPlots();
            redrawAllPlots();
        }

    }

    /**
     * Horizontal bar chart on linear axes, starting at 0.
     */
    private class SingleValueGanttChart extends BaseGanttChart<SingleValueGanttChannel>
    {

        private static final long serialVersionUID = 1L;

        public SingleValueGanttChart(String title)
        {
            super();
            getAcop().setGraphStyle(AcopGraphStyleEnum.LinLin.ordinal());
            getAcop().setFrameTopOffset(0);
            this.setTitle(title);
        }

        @Override
        protected String extractTooltipText(AcopEvent evt)
        {
            double y = evt.getMousePositionY();
            // Rows are shifted by one because setData gives offsets 1 to n, so y from 1.0 up to
            // 2.0 maps to index 0, the first channel added, whose offset is 1.
            int index = (int) Math.floor(y - 1d);

            if (channels.size() > index && index > -1)
            {
                SingleValueGanttChannel ch = channels.get(index);

                if (ch.getValue() instanceof Double)
                {
                    // Double values are minutes: 2.75 gives intMin 2 and seconds 45, shown as "2
                    // min 45 s". Counts are printed as they are.
                    double min = ch.getValue().doubleValue();
                    int intMin = (int) min;
                    int seconds = (int) ((min - intMin) * 60d);

                    return ch.getDescription() + ": " + intMin + " min " + seconds + " s";
                } else
                {
                    return ch.getDescription() + ": " + ch.getValue();
                }
            }

            return super.extractTooltipText(evt);
        }

        @Override
        public void setChannels(SingleValueGanttChannel[] channel)
        {
            removeAllChannels();

            double xMax = -Double.MAX_VALUE;
            for (int i = channel.length - 1; i > -1; i--)
            {
                double[][] data = channel[i].getVisibleData();
                if (data[0].length > 1)
                {
                    // The last x of a bar lies just past its value, so the x range ends at the
                    // largest value and the longest bar spans the full width.
                    xMax = Math.max(xMax, data[0][data[0].length - 1]);
                }

                super.addChannel(channel[i]);
            }
            setYRange(0, getChannels().length + 1);
            setXRange(0, xMax);

            removeAllPlots();
            redrawAllPlots();
        }
    }

    /**
     * Owned by the given dialog and disposed on close, as it is by the Close button.
     */
    public LinkErrorAnalysisDialog(JDialog parent)
    {
        super(parent);
        super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        super.setSize(800, 800);
        initDialog();
    }

    /**
     * Both tabs receive the same array. The legend is rebuilt last so it picks up the new channels
     * of whichever tab is selected.
     */
    public void setAlarms(Alarm[] alarms)
    {
        setSourceAlarms(alarms);
        setTargetAlarms(alarms);
        updateLegend();
    }

    /**
     * Groups by the server named in the alarm data instead of the reporting server; the steps
     * after grouping match setSourceAlarms.
     */
    private void setTargetAlarms(Alarm[] alarms)
    {
        Map<String, List<Alarm>> serverAlarmsMap = new HashMap<String, List<Alarm>>(50);

        for (Alarm a : alarms)
        {
            // Only alarms that have a definition whose tag equals "link error", ignoring case, are
            // used.
            if (a.getDefinition() != null && a.getDefinition().getTag().equalsIgnoreCase("link error"))
            {
                // the target server is the second path element of the alarm data
                String fullname = a.getAlarmData();
                // The search starts at index 1 so a leading slash is skipped: "/A/B/C" gives start
                // 2, end 4 and server "B". Alarms whose data lacks these two slashes are dropped.
                int start = fullname.indexOf('/', 1);
                if (start >= 0)
                {
                    int end = fullname.indexOf('/', start + 1);
                    if (end >= 0)
                    {
                        
                        String serverName = fullname.substring(start + 1, end);
                        
                        List<Alarm> alarmsForServer = serverAlarmsMap.get(serverName);
                        if (alarmsForServer == null)
                        {
                            // Initial capacity only; the list grows as needed.
                            alarmsForServer = new ArrayList<Alarm>(alarms.length / 20);
                            serverAlarmsMap.put(serverName, alarmsForServer);
                        }
                        alarmsForServer.add(a);
                    }
                }
                
            }
        }

        // Counter that hands out row offsets 0, 1, 2 and so on.
        AtomicInteger integer = new AtomicInteger(0);

        GanttChannel[] channels = serverAlarmsMap.entrySet().stream().map(e -> new GanttChannel(e.getKey(), e.getValue()))
                .toArray(GanttChannel[]::new);
        // Offsets are given in reverse alphabetical order: A, B, C become C 0, B 1, A 2. The
        // second sort then restores A, B, C for the charts and the bar arrays, so the
        // alphabetically first server gets the highest row.
        Arrays.sort(channels, (first, second) ->
        {
            return second.getDescription().compareTo(first.getDescription());
        });
        Utilities.stream(channels).forEach(c -> c.setOffset(integer.getAndIncrement()));
        Arrays.sort(channels, (first, second) ->
        {
            return first.getDescription().compareTo(second.getDescription());
        });

        targetGanttChart.setChannels(channels);

        double[] duration = new double[channels.length];
        int[] counts = new int[channels.length];
        String[] labels = new String[channels.length];
        Color[] colors = new Color[channels.length];

        // Colors are read after the channels were added to the timeline chart, which has automatic
        // color choosing on, so the bars can reuse each server's timeline color.
        for (int i = 0; i < channels.length; i++)
        {
            duration[i] = channels[i].duration;
            counts[i] = channels[i].numAlarms;
            labels[i] = channels[i].getDescription();
            colors[i] = channels[i].getColor();
        }

        // Durations fill the minutes chart; counts fill the alarm-count chart.
        setData(targetDurationChart, duration, null, labels, colors, "min");
        setData(targetCountChart, null, counts, labels, colors, "# Alarms");
    }

    /**
     * Same steps as setTargetAlarms, except that alarms are grouped by the server each alarm
     * reports.
     */
    private void setSourceAlarms(Alarm[] alarms)
    {
        Map<String, List<Alarm>> serverAlarmsMap = new HashMap<String, List<Alarm>>(50);

        for (Alarm a : alarms)
        {
            if (a.getDefinition() != null && a.getDefinition().getTag().equalsIgnoreCase("link error"))
            {
                List<Alarm> alarmsForServer = serverAlarmsMap.get(a.getServer());
                if (alarmsForServer == null)
                {
                    alarmsForServer = new ArrayList<Alarm>(alarms.length / 20);
                    serverAlarmsMap.put(a.getServer(), alarmsForServer);
                }

                alarmsForServer.add(a);
            }
        }

        AtomicInteger integer = new AtomicInteger(0);

        GanttChannel[] channels = serverAlarmsMap.entrySet().stream().map(e -> new GanttChannel(e.getKey(), e.getValue()))
                .toArray(GanttChannel[]::new);
        Arrays.sort(channels, (first, second) ->
        {
            return second.getDescription().compareTo(first.getDescription());
        });
        Utilities.stream(channels).forEach(c -> c.setOffset(integer.getAndIncrement()));
        Arrays.sort(channels, (first, second) ->
        {
            return first.getDescription().compareTo(second.getDescription());
        });

        sourceGanttChart.setChannels(channels);

        double[] duration = new double[channels.length];
        int[] counts = new int[channels.length];
        String[] labels = new String[channels.length];
        Color[] colors = new Color[channels.length];

        for (int i = 0; i < channels.length; i++)
        {
            duration[i] = channels[i].duration;
            counts[i] = channels[i].numAlarms;
            labels[i] = channels[i].getDescription();
            colors[i] = channels[i].getColor();
        }

        setData(sourceDurationChart, duration, null, labels, colors, "min");
        setData(sourceCountChart, null, counts, labels, colors, "# Alarms");
    }

    /**
     * Builds one bar channel per label. A non-null intData selects counts; otherwise data is used.
     * Offset length - i gives the first label n and the last label 1, matching the timeline, where
     * the alphabetically first server also has the highest row.
     */
    private void setData(SingleValueGanttChart chart, double[] data, int[] intData, String[] labels, Color[] colors, String units)
    {
        int length = labels.length;
        SingleValueGanttChannel[] channels = new SingleValueGanttChannel[length];
        for (int i = length - 1; i > -1; i--)
        {
            if (intData != null)
            {
                channels[i] = new SingleValueGanttChannel(labels[i], intData[i], length - i);
            } else
            {
                channels[i] = new SingleValueGanttChannel(labels[i], data[i], length - i);
            }

            // Copies the timeline color so each server has the same color in all three charts and
            // the legend.
            channels[i].setColor(colors[i]);
        }

        // The units string becomes the x-axis label, such as "min" or "# Alarms".
        chart.setXAxisLabel(units);
        chart.setChannels(channels);
    }

    private void initDialog()
    {
        // Creates every chart referenced by the set*Alarms methods and updateLegend, so it must
        // run before them.
        this.setTitle("Link Error Analysis");

        legendModel = new TableModel();
        legendTable = new JTable(legendModel);

        TableColumnModel columnModel = legendTable.getColumnModel();
        // Fixes the swatch column at 17 pixels.
        columnModel.getColumn(0).setWidth(17);
        columnModel.getColumn(0).setMaxWidth(17);
        columnModel.getColumn(0).setMinWidth(17);
        // Registered for Color.class, which getColumnClass reports for column 0.
        legendTable.setDefaultRenderer(Color.class, new TableColorRenderer());

        sourceGanttChart = new GanttChart();
        sourceDurationChart = new SingleValueGanttChart("Failure Duration");
        sourceCountChart = new SingleValueGanttChart("Failure Count");

        // Stacks the timeline, duration and count charts in three equal rows.
        JPanel sourceChartPanel = new JPanel(new GridLayout(3, 1));

        sourceGanttChart.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        sourceDurationChart.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        sourceCountChart.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        sourceChartPanel.add(sourceGanttChart);
        sourceChartPanel.add(sourceDurationChart);
        sourceChartPanel.add(sourceCountChart);

        targetGanttChart = new GanttChart();
        targetDurationChart = new SingleValueGanttChart("Failure Duration");
        targetCountChart = new SingleValueGanttChart("Failure Count");

        JPanel targetChartPanel = new JPanel(new GridLayout(3, 1));

        targetGanttChart.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        targetDurationChart.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        targetCountChart.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        targetChartPanel.add(targetGanttChart);
        targetChartPanel.add(targetDurationChart);
        targetChartPanel.add(targetCountChart);

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e ->
        {
            dispose();
        });

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(closeButton, Utilities.gbc(0, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));

        // Source comes first at index 0, as updateLegend expects.
        tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
        tabbedPane.add("By Source Server", sourceChartPanel);
        tabbedPane.add("By Target Server", targetChartPanel);
        // Switching tabs rebuilds the legend for the newly shown timeline.
        tabbedPane.addChangeListener(e ->
        {
            updateLegend();
        });

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(new JScrollPane(legendTable),
                Utilities.gbc(0, 0, 1, 1, 0.3d, 1d, GridBagConstraints.EAST, GridBagConstraints.BOTH, 5));
        contentPanel.add(tabbedPane,
                Utilities.gbc(1, 0, 1, 1, 1d, 1d, GridBagConstraints.EAST, GridBagConstraints.BOTH, 5));
        contentPanel.add(buttonPanel,
                Utilities.gbc(0, 1, 2, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, 0));

        super.setContentPane(contentPanel);
    }

    private void updateLegend()
    {
        // Any index other than 0, including -1 when nothing is selected, shows the target
        // channels.
        int index = tabbedPane.getSelectedIndex();
        if (index == 0)
        {
            legendModel.setChannels(sourceGanttChart.getChannels());
        } else
        {
            legendModel.setChannels(targetGanttChart.getChannels());
        }
    }
}
