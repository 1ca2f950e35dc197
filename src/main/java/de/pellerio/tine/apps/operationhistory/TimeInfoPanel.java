/*
 * Shows a bordered summary of a time range: start and end labels at the top, a scrollable list
 * with one label per named value in the middle, and total-time and sum-of-slices labels at the
 * bottom. Each label is created lazily by its getter, so the constructor's layout calls and later
 * updates always touch the same instances. Callers push state through setDateSpan, setSumOfSlices
 * and setData. Each setter stores the value and rewrites the matching label text, formatting
 * numbers with OperationHistoryUtilities.convertSecondsToString.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

public class TimeInfoPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    private static final String FROM = "From:";
    private static final String TO = "To:";
    private static final String TOTAL_TIME = "Total Time: ";
    private static final String SUM_OF_SLICES = "Sum of Slices: ";

    private JLabel timeStartLabel;
    private JLabel timeEndLabel;
    private JLabel totalTimeLabel;
    private JLabel sumOfSlicesLabel;

    private JPanel labelPanel;
    private JScrollPane scrollPane;

    private DateSpan dateSpan;
    private double sumOfSlices;
    /**
     * Starts as an empty map, so getData returns a map before the first setData call; setData may
     * later replace it with null.
     */
    private Map<String, Number> data = new HashMap<>();

    /**
     * Holds one label per key of data and mirrors the children of labelPanel, so setData can
     * update texts in place while the key set stays the same.
     */
    private Map<String, JLabel> labels = new HashMap<>();

    public TimeInfoPanel()
    {
        this.setLayout(new GridBagLayout());
        this.setBorder(new LineBorder(Color.black));
        JPanel innerPanel = new JPanel(new GridBagLayout());
        innerPanel.add(getTimeStartLabel(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 1, 1, 1));
        innerPanel.add(getTimeEndLabel(), Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 1, 10, 1));
        innerPanel.add(getScrollPane(), Utilities.gbc(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        innerPanel.add(getTotalTimeLabel(), Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 10, 1, 1, 1));
        innerPanel.add(getSumOfSlicesLabel(), Utilities.gbc(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 1, 1, 1));
        this.add(innerPanel, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 4, 4, 4, 4));
    }

    private JLabel getTimeStartLabel()
    {
        if (timeStartLabel == null)
        {
            timeStartLabel = new JLabel(FROM);
        }
        return timeStartLabel;
    }

    private JLabel getTimeEndLabel()
    {
        if (timeEndLabel == null)
        {
            timeEndLabel = new JLabel(TO);
        }
        return timeEndLabel;
    }

    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(getLabelPanel());
            scrollPane.setBorder(null);
            // GridBagLayout falls back to minimum sizes when space is short, so this keeps the
            // list area from collapsing to nothing.
            scrollPane.setMinimumSize(new Dimension(50, 100));
        }
        return scrollPane;
    }

    private JPanel getLabelPanel()
    {
        if (labelPanel == null)
        {
            labelPanel = new JPanel(new GridBagLayout());
        }
        return labelPanel;
    }

    private JLabel getTotalTimeLabel()
    {
        if (totalTimeLabel == null)
        {
            // Shows zero seconds until setDateSpan supplies a real span.
            totalTimeLabel = new JLabel(TOTAL_TIME + OperationHistoryUtilities.convertSecondsToString(0));
        }
        return totalTimeLabel;
    }

    private JLabel getSumOfSlicesLabel()
    {
        if (sumOfSlicesLabel == null)
        {
            sumOfSlicesLabel = new JLabel(SUM_OF_SLICES + OperationHistoryUtilities.convertSecondsToString(0));
        }
        return sumOfSlicesLabel;
    }

    public DateSpan getDateSpan()
    {
        return dateSpan;
    }

    /**
     * Needs a non-null span: null is stored, then throws NullPointerException in setTimespanText
     * before any label changes.
     */
    public void setDateSpan(DateSpan dateSpan)
    {
        this.dateSpan = dateSpan;
        setTimespanText(dateSpan);
        // The span length goes through Utilities.toTineTime before setTotalTimeText formats it.
        setTotalTimeText(Utilities.toTineTime(dateSpan.getTimeSpan()));
    }

    public double getSumOfSlices()
    {
        return sumOfSlices;
    }

    public void setSumOfSlices(double sumOfSlices)
    {
        this.sumOfSlices = sumOfSlices;
        setSumOfSlicesText(sumOfSlices);
    }

    private void setTimespanText(DateSpan ds)
    {
        getTimeStartLabel().setText(FROM + " " + Utilities.formatSimple(ds.getStartingDate()));
        getTimeEndLabel().setText(TO + " " + Utilities.formatSimple(ds.getFinishingDate()));
    }

    private void setTotalTimeText(double seconds)
    {
        getTotalTimeLabel().setText(TOTAL_TIME + OperationHistoryUtilities.convertSecondsToString(seconds));
    }

    private void setSumOfSlicesText(double seconds)
    {
        getSumOfSlicesLabel().setText(SUM_OF_SLICES + OperationHistoryUtilities.convertSecondsToString(seconds));
    }

    public Map<String, Number> getData()
    {
        return data;
    }

    /**
     * The map is stored before any check, so getData returns exactly what was passed, including
     * null.
     */
    public void setData(Map<String, Number> data)
    {
        this.data = data;
        // When the key set matches the labels already shown, only texts are rewritten. For
        // example, a first call with keys A and B builds two rows. A second call with A and B and
        // new values changes only text. A call with A and C rebuilds everything. Two empty maps
        // also match, so an empty map on a fresh panel does nothing.
        if ((data != null) && data.keySet().equals(labels.keySet()))
        {
            Iterator<String> iter = data.keySet().iterator();
            String key;
            while (iter.hasNext())
            {
                key = iter.next();
                labels.get(key).setText(key + ": " + OperationHistoryUtilities.convertSecondsToString(data.get(key)));
            }

        }
        else
        {
            // Any key change drops all old labels, so removed keys leave no stale rows.
            labels.clear();
            getLabelPanel().removeAll();

            // With no new labels to add, revalidate and repaint are needed here to make the
            // removal visible.
            if (data == null) {
                getLabelPanel().revalidate();
                getLabelPanel().repaint();
                return;
            }

            initializeDataLabels();
        }
    }

    /**
     * Adds one label per entry of data in rows 0, 1, 2 and so on, in the map's key iteration
     * order, so row order depends on the caller's map type. Expects data to be non-null and labels
     * and labelPanel to be already cleared, as setData arranges.
     */
    private void initializeDataLabels()
    {

        int y = 0;
        Iterator<String> iter = data.keySet().iterator();
        String key;
        JLabel label;
        while (iter.hasNext())
        {
            key = iter.next();
            label = new JLabel(key + ": " + OperationHistoryUtilities.convertSecondsToString(data.get(key)));
            labels.put(key, label);
            getLabelPanel().add(label, Utilities.gbc(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 1, 1, 1));
        }

        // Makes the layout account for the labels just added.
        getLabelPanel().revalidate();
    }

}
