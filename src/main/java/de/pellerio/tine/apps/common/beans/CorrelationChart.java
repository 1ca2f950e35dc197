/*
 * Plots one channel's values against another's as dots, so that a correlation between the two
 * becomes visible. redraw takes the union of both channels' time stamps and interpolates each
 * channel at every stamp. Each series can then be passed through its own EquationEditor before the
 * points go to the chart on the Swing event thread. A visibleData change on either channel, or an
 * action in either editor, triggers a redraw. handle and dataLength record the trace drawn last,
 * and a change in point count clears the chart so a new trace is drawn.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.PopupManager;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.SwingUtilities;

/**
 * Two channels plotted versus each other,
 * interpolated at their common time stamps,
 * for correlation purposes.
 */
public class CorrelationChart extends AbstractChart
{
    private static final long serialVersionUID = 1L;

    private VisibleDataListener visibleDataListener;

    private class VisibleDataListener implements java.beans.PropertyChangeListener
    {
        public void propertyChange(java.beans.PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equals("visibleData"))
            {
                redraw();
            }
        }
    }

    private ScatterChannel xChannel;
    private ScatterChannel yChannel;
    /**
     * -1 means no trace is drawn; redraw then draws a new one, and canAutoScale returns false.
     */
    private int handle = -1;
    /**
     * Starts at -1 so the first redraw always resets the chart.
     */
    private int dataLength = -1;

    private EquationEditor xEditor;
    private EquationEditor yEditor;

    public CorrelationChart()
    {
        getAcop().setDisplayMode(AcopDisplayMode.Dots.ordinal());
        setTitle("Correlation Of Selected Channels");
    }
    
    /**
     * Built on first use. Any action from the editor redraws the chart so the new transformation
     * is applied.
     */
    private EquationEditor getXEditor()
    {
        if (xEditor == null)
        {
            xEditor = new EquationEditor("X Axis", this);
            xEditor.setLocationRelativeTo(this);
            xEditor.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    redraw();
                }
            });
        }
        return xEditor;
    }

    private EquationEditor getYEditor()
    {
        if (yEditor == null)
        {
            yEditor = new EquationEditor("Y Axis", this);
            yEditor.setLocationRelativeTo(this);
            yEditor.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    redraw();
                }
            });
        }
        return yEditor;
    }

    protected void fillPopupManager(PopupManager manager)
    {
        super.fillPopupManager(manager);
    
        manager.addAction(null);
        manager.addAction(new javax.swing.AbstractAction("X Data Transformation")
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                getXEditor().setVisible(true);
            }
        });

        manager.addAction(new javax.swing.AbstractAction("Y Data Transformation")
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                getYEditor().setVisible(true);
            }
        });
    }

    /**
     * Turns the mouse position back into data units. For scaled channels the axis runs 0..100
     * percent of min..max: with min 10, max 30 and position 50, the value is 50*20/100+10 = 20.
     * For log style the axis holds the exponent, so 2 becomes 100.
     */
    protected String extractTooltipText(de.pellerio.acop.chart.AcopEvent e)
    {
        if (xChannel != null && yChannel != null)
        {
            double x = e.getMousePositionX();
            double y = e.getMousePositionY();
            if (xChannel.isScaledData())
            {
                x = x * (xChannel.getMax() - xChannel.getMin()) / 100.0 + xChannel.getMin();
            }
            else if (xChannel.getStyle() == LinLogStyle.LOG)
            {
                x = Math.pow(10.0, x);
            }
            if (yChannel.isScaledData())
            {
                y = y * (yChannel.getMax() - yChannel.getMin()) / 100.0 + yChannel.getMin();
            }
            else if (yChannel.getStyle() == LinLogStyle.LOG)
            {
                y = Math.pow(10.0, y);
            }
            return "(" + format(x) + ", " + format(y) + ")";
        }
        return super.extractTooltipText(e);
    }

    /**
     * Does nothing until both channels are set. getTineData row 0 holds time stamps and row 1
     * holds values, as interpolateData reads them.
     */
    protected void redraw()
    {
        if (xChannel == null || yChannel == null)
        {
            return;
        }

        double[][] xData = xChannel.getTineData();
        double[][] yData = yChannel.getTineData();
        long[] timestamps = sortTimestamps(xData[0], yData[0]);
        int length = timestamps.length;
        
        double[] x = new double[length];
        double[] y = new double[length];

        //lin interpolate all datasets
        for (int i = 0; i < length; i++)
        {
            x[i] = interpolateData(xData, timestamps[i]);
            y[i] = interpolateData(yData, timestamps[i]);
        }

        // A different point count clears the chart and sets handle to -1, so a new trace is drawn
        // instead of refreshing the old one.
        if (this.dataLength != length)
        {
            resetChart();
        }
        this.dataLength = length;

        // apply functions
        if (getXEditor().getFunction() != null)
        {
            x = getXEditor().setInputX(x);
        }
        if (getYEditor().getFunction() != null)
        {
            y = getYEditor().setInputX(y);
        }
        
        // need to refresh the labels for equation
        refreshLabels();
        
        final double[] xx = x;
        final double[] yy = y;
        Runnable r = new Runnable()
        {
            public void run()
            {
                // Locks on the chart object while the trace is drawn or refreshed and auto-scaled.
                synchronized (getAcop())
                {
                    if (handle < 0)
                    {
                        if (debug)
                        {
                            System.out.println(">>> ChartDebug >>> draw(y,x)");
                        }
                        handle = getAcop().draw(yy, xx);
                    }
                    else
                    {
                        getAcop().refreshScreen(yy, handle, xx);
                    }
                    if (isXAutoScale() || isYAutoScale())
                    {
                        autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
                    }
                }
            }
        };
        // Runs at once when already on the event thread; otherwise it is queued there.
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Clears the chart, forgets the trace handle and turns both auto-scale flags back on.
     */
    private void resetChart()
    {
        this.handle = -1;
        getAcop().clearScreen();
        setXAutoScale(true);
        setYAutoScale(true);
    }

    /**
     * return a sorted set of unique
     * time stamps, which appear in
     * the given arrays
     */
    private long[] sortTimestamps(double[] stamps1, double[] stamps2)
    {
        // Stamps are cut to whole numbers before duplicates are removed. For {1.0, 2.5} and {2.0,
        // 3.0} the longs are 1, 2, 2, 3, giving {1, 2, 3}. Duplicates are found with a linear
        // contains, so the cost grows with the square of the input size.
        double[] stamps = new double[stamps1.length + stamps2.length];
        System.arraycopy(stamps1, 0, stamps, 0, stamps1.length);
        System.arraycopy(stamps2, 0, stamps, stamps1.length, stamps2.length);
        ArrayList<Long> timestamps = new ArrayList<Long>(0);
        for (double d : stamps)
        {
            long stamp = (long) d;
            if (timestamps.contains(stamp) == false)
            {
                timestamps.add(stamp);
            }
        }
        Collections.sort(timestamps);
        long[] sortedTimestamps = new long[timestamps.size()];
        for (int i = 0; i < timestamps.size(); i++)
        {
            sortedTimestamps[i] = timestamps.get(i);
        }
        return sortedTimestamps;
    }

    /**
     * linear interpolation
     */
    private double interpolateData(double[][] data, double timestamp)
    {
        // Expects data[0] in ascending order. One sample gives a constant; no samples give NaN.
        int n = data[0].length;
        if (n == 1)
        {
            return data[1][0];
        }
        if (data[0].length == 0)
        {
            return Double.NaN;
        }
        
        //handle simple cases
        if (timestamp == data[0][0])
        {
            return data[1][0];
        }
        // Before the first stamp, the slope of the first segment is extended: for stamps {10, 20}
        // and values {1, 3}, t = 5 gives 0.2*(-5)+1 = 0.
        if (timestamp < data[0][0]) // extrapolate before start
        {
            double k = (data[1][1] - data[1][0]) / (data[0][1] - data[0][0]);
            return k * (timestamp - data[0][0]) + data[1][0];
        }
        if (timestamp == data[0][n - 1])
        {
            return data[1][n - 1];
        }
        // After the last stamp, the slope of the last segment is extended in the same way.
        if (timestamp > data[0][n - 1]) // extrapolate after end
        {
            double k = (data[1][n - 1] - data[1][n - 2]) / (data[0][n - 1] - data[0][n - 2]);
            return k * (timestamp - data[0][n - 1]) + data[1][n - 1];
        }

        //real interpolation
        for (int i = 0; i < n - 1; i++)
        {
            if (data[0][i] <= timestamp && data[0][i + 1] >= timestamp)
            {
                double k = (data[1][i + 1] - data[1][i]) / (data[0][i + 1] - data[0][i]);
                return k * (timestamp - data[0][i]) + data[1][i];
            }
        }
        
        //error case, should never happen
        return Double.NaN;
    }

    public ScatterChannel getXChannel()
    {
        return xChannel;
    }

    public ScatterChannel getYChannel()
    {
        return yChannel;
    }

    /**
     * Passing the same channel again does nothing. Passing null clears the chart and returns
     * early, with no redraw and no property change event. Otherwise the visibleData listener moves
     * from the old channel to the new one, and the label and range are set before the redraw.
     */
    public void setXChannel(ScatterChannel c)
    {
        if (c != null && c.equals(xChannel))
        {
            return;
        }
        
        ScatterChannel oldChannel = xChannel;
        if (xChannel != null)
        {
            xChannel.removePropertyChangeListener(getVisibleDataListener());
        }
        xChannel = c;
        if (c == null)
        {
            resetChart();
            return;
        }
        else
        {
            this.xChannel.addPropertyChangeListener(getVisibleDataListener());
            getAcop().setXAxisLabel(constructLabel(xChannel, true));
            setXRange(xChannel.getMin(), xChannel.getMax());
        }
        redraw();
        firePropertyChange("xChannel", oldChannel, xChannel);
    }
    
    /**
     * Builds "function: device/property units", leaving out the function part when the editor has
     * none.
     */
    protected String constructLabel(Channel channel, boolean x)
    {
        ConnectionParameters p = channel.getConnectionParameters();
        String func = null;
        if (x)
        {
            func = getXEditor().getFunction();
        }
        else
        {
            func = getYEditor().getFunction();
        }
        if (func == null)
        {
            func = "";
        }
        else
        {
            func += ": ";
        }
        return func + p.getDeviceName() + "/" + p.getDeviceProperty() + " " + channel.getYUnits();
    }

    /**
     * Works like setXChannel, for the Y axis.
     */
    public void setYChannel(ScatterChannel c)
    {
        if (c != null && c.equals(yChannel))
        {
            return;
        }
        
        ScatterChannel oldChannel = yChannel;
        if (yChannel != null)
        {
            yChannel.removePropertyChangeListener(getVisibleDataListener());
        }
        yChannel = c;
        if (c == null)
        {
            resetChart();
            return;
        }
        else
        {
            this.yChannel.addPropertyChangeListener(getVisibleDataListener());
            getAcop().setYAxisLabel(constructLabel(yChannel, false));
            setYRange(yChannel.getMin(), yChannel.getMax());
        }
        redraw();
        firePropertyChange("yChannel", oldChannel, yChannel);
    }
    
    /**
     * Called only from redraw after both channels were checked for null, so constructLabel always
     * gets a channel.
     */
    private void refreshLabels()
    {
        getAcop().setYAxisLabel(constructLabel(yChannel, false));
        getAcop().setXAxisLabel(constructLabel(xChannel, true));
    }

    private VisibleDataListener getVisibleDataListener()
    {
        if (this.visibleDataListener == null)
        {
            this.visibleDataListener = new VisibleDataListener();
        }
        return visibleDataListener;
    }

    protected boolean canAutoScale()
    {
        if (handle < 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Exports the X and Y channels in that order, in dot display mode.
     */
    public AcopGraphParameters[] exportParameters()
    {
        return Utilities.convertToParameters(new Channel[]{
                getXChannel(), getYChannel()}, AcopDisplayMode.Dots);
    }

    /**
     * Resets each axis range to the min and max of its channel. An axis with no channel keeps its
     * current range.
     */
    public void defaultScale()
    {
        if (xChannel != null)
        {
            setXRange(xChannel.getMin(), xChannel.getMax());            
        }
        if (yChannel != null)
        {
            setYRange(yChannel.getMin(), yChannel.getMax());            
        }
    }
}
