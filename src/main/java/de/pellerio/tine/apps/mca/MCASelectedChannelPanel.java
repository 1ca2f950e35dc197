/*
 * A Swing panel that shows details for one selected channel: its name, point counts,
 * min/max/mean/std and value units. It also has combo boxes for the FFT type and the Y-scale
 * style. setSelectedChannel moves one shared property-change listener from the old channel to the
 * new one and fills every label. After that, the listener updates single labels on the Swing event
 * thread as the channel reports named property changes. The combo selections are kept in fields
 * and re-announced as "fFTType" and "linLogStyle" property changes of this panel. Blue marks the
 * point source (central or local) the data came from, and red marks the other.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MCASelectedChannelPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    //<editor-fold defaultstate="collapsed" desc="Private Fields">
    private JLabel selectedChannelNameLabel;
    /**
     * The six point labels are created on first use by their getters. setSelectedChannel and the
     * listener reach them only through those getters. The other labels are created in initialize.
     */
    private JLabel pointsLabel, pointsValue, pointsLabelLocal, pointsLabelCentral, pointsValueCentral, pointsValueLocal;
    private JLabel yMinValueLabel, yMaxValueLabel, stdValueLabel, meanValueLabel, unitsLabel;
    private JComboBox<AcopFFTEnum> fftCombo;
    private JComboBox<LinLogStyle> linLogStyleCombo;
    /**
     * These mirror the combo selections. The setters compare against them so that choosing the
     * same value again fires no property change.
     */
    private LinLogStyle style;
    private AcopFFTEnum fftType;
    /**
     * A single instance is kept so that the later removePropertyChangeListener call detaches
     * exactly the object that was added.
     */
    private PropertyChangeListener selectedChannelListener;
    private MCAChannel selectedChannel;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    public MCASelectedChannelPanel() {
        initialize();
    }
    //</editor-fold>

    public void setSelectedChannel(MCAChannel selectedChannel) {
        // Detaches from the previous channel so its events stop updating this panel after the
        // switch.
        if (this.selectedChannel != null) {
            this.selectedChannel.removePropertyChangeListener(getSelectedChannelListener());
        }
        this.selectedChannel = selectedChannel;
        // All four point labels are first reset to red. Only the active source is then turned blue
        // below, so with a null channel all of them stay red.
        getPointsValueCentral().setForeground(Color.RED);
        getPointsValueLocal().setForeground(Color.RED);
        getPointsLabelCentral().setForeground(Color.RED);
        getPointsLabelLocal().setForeground(Color.RED);

        if (this.selectedChannel == null) {
            selectedChannelNameLabel.setText("N/A");
            getPointsValue().setText("NA / ");
            getPointsValueCentral().setText("NA / ");
            getPointsValueLocal().setText("NA");
            yMinValueLabel.setText("N/A");
            yMaxValueLabel.setText("N/A");
            meanValueLabel.setText("N/A");
            stdValueLabel.setText("N/A");
            unitsLabel.setText("Values Units: N/A");
        } else {
            this.selectedChannel.addPropertyChangeListener(getSelectedChannelListener());
            // The displayed count is the length of the first row of getTineData, so that array
            // must have at least one row.
            getPointsValue().setText(this.selectedChannel.getTineData()[0].length + " / ");
            getPointsValueCentral().setText(this.selectedChannel.getTotalNumberOfPointsCentral() + " / ");
            getPointsValueLocal().setText(String.valueOf(this.selectedChannel.getTotalNumberOfPointsLocal()));
            if(this.selectedChannel.getHasCentralData()){
                getPointsValueCentral().setForeground(Color.BLUE);
                getPointsLabelCentral().setForeground(Color.BLUE);
            }else{
                getPointsValueLocal().setForeground(Color.BLUE);
                getPointsLabelLocal().setForeground(Color.BLUE);
            }
            // The statistics array is read by position: 0 min, 1 max, 2 mean, 3 std. It needs at
            // least four entries.
            double[] param = this.selectedChannel.getStatisticalParameters();
            yMinValueLabel.setText(AcopUtilities.formatValue(param[0], true));
            yMaxValueLabel.setText(AcopUtilities.formatValue(param[1], true));
            meanValueLabel.setText(AcopUtilities.formatValue(param[2], true));
            stdValueLabel.setText(AcopUtilities.formatValue(param[3], true));

            // The trace name is shown as "property [device]" from the channel's history
            // parameters.
            selectedChannelNameLabel.setText(this.selectedChannel.getHistoryParameters().getHistoryProperty()+" ["+
                    this.selectedChannel.getHistoryParameters().getHistoryDevice()+"]");

            // Scaled data is labeled "% of range" instead of the channel's own Y units.
            unitsLabel.setText("Values Units: "+
                    (this.selectedChannel.isScaledData()?"% of range":this.selectedChannel.getYUnits()));
        }
    }

    /**
     * Builds the layout once: the trace name block, a row of point captions, a matching row of
     * point values, the statistics grid, and the FFT/scale controls. The value labels start at
     * "N/A" until a channel is set.
     */
    private void initialize() {
        setLayout(new GridBagLayout());

        JLabel selectedChannelLabel = new JLabel("Selected Trace:");
        selectedChannelNameLabel = new JLabel("N/A");

        JPanel px = new JPanel(new GridBagLayout());
        px.add(selectedChannelLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.NONE, 1));
        px.add(selectedChannelNameLabel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.NONE, 1, 1, 1, 0));

        JPanel p1 = new JPanel(new GridBagLayout());
        // p1 and p2 use the same positions for their three labels, so each caption ("Points",
        // "Central", "Local") lines up above its count.
        p1.add(getPointsLabel(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.NONE, 1, 1, 1, 0));
        p1.add(getPointsLabelCentral(), Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.NONE, 1, 0, 1, 0));
        p1.add(getPointsLabelLocal(), Utilities.gbc(2, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.NONE, 1, 0, 1, 1));

        JPanel p2 = new JPanel(new GridBagLayout());
        p2.add(getPointsValue(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, 1, 1, 1, 0));
        p2.add(getPointsValueCentral(), Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, 1, 0, 1, 0));
        p2.add(getPointsValueLocal(), Utilities.gbc(2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, 1, 0, 1, 1));

        JPanel p3 = new JPanel(new GridBagLayout());
        unitsLabel = new JLabel("Values units: N/A");
        JLabel yMinLabel = new JLabel("Min:");
        yMinLabel.setFont(yMinLabel.getFont().deriveFont(Font.PLAIN));
        JLabel yMaxLabel = new JLabel("Max:");
        yMaxLabel.setFont(yMaxLabel.getFont().deriveFont(Font.PLAIN));
        JLabel stdLabel = new JLabel("STD:");
        stdLabel.setFont(stdLabel.getFont().deriveFont(Font.PLAIN));
        JLabel meanLabel = new JLabel("Mean:");
        meanLabel.setFont(meanLabel.getFont().deriveFont(Font.PLAIN));
        yMinValueLabel = new JLabel("N/A");
        yMaxValueLabel = new JLabel("N/A");
        stdValueLabel = new JLabel("N/A");
        meanValueLabel = new JLabel("N/A");


        // Max and Min take the first label/value pair of columns, Mean and STD the second. The
        // units line spans across them above.
        p3.add(unitsLabel, Utilities.gbc(0, 0, 4, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));

        p3.add(yMaxLabel, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMaxValueLabel, Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMinLabel, Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMinValueLabel, Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));

        p3.add(meanLabel, Utilities.gbc(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(meanValueLabel, Utilities.gbc(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(stdLabel, Utilities.gbc(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(stdValueLabel, Utilities.gbc(3, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0, 0, 5, 1));

        //FFT Selection
        fftCombo = new JComboBox<>(AcopFFTEnum.values());
        // The fields start from the combos' default selections, so the getters return a value
        // before the user picks anything.
        fftType = (AcopFFTEnum) fftCombo.getSelectedItem();
        // Selections go through setFFTType, which fires a panel property change only when the
        // value really differs.
        fftCombo.addItemListener(ItemListenerAdapter.selected(e->{
            setFFTType((AcopFFTEnum) fftCombo.getSelectedItem());
        }));

        linLogStyleCombo = new JComboBox<>(LinLogStyle.getValues());
        style = (LinLogStyle) linLogStyleCombo.getSelectedItem();
        // Y-scale selections go through setLinLogStyle in the same way.
        linLogStyleCombo.addItemListener(ItemListenerAdapter.selected(e->{
            setLinLogStyle((LinLogStyle) linLogStyleCombo.getSelectedItem());
        }));

        JPanel fftPanel = new JPanel(new GridBagLayout());
        fftPanel.add(new JLabel("FFT Type:"),
                Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));
        fftPanel.add(fftCombo,
                Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));
        fftPanel.add(new JLabel("Y Scale:"),
                Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));
        fftPanel.add(linLogStyleCombo,
                Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));

        add(px, Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 5, 5, 2, 5));
        add(p1, Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 5, 5, 0, 5));
        add(p2, Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 2, 5));
        add(p3, Utilities.gbc(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 5, 2, 5));
        add(fftPanel, Utilities.gbc(0, 5, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 5, 5));

    }

    /**
     * Each point getter builds its label on first call. All six share one tooltip, which explains
     * the three-part "displayed / central / local" layout of the counts.
     */
    private JLabel getPointsLabel() {
        if (pointsLabel == null) {
            pointsLabel = new JLabel("Points / ");
            pointsLabel.setFont(pointsLabel.getFont().deriveFont(Font.PLAIN));
            pointsLabel.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
        }
        return pointsLabel;
    }

    private JLabel getPointsValue() {
        if (pointsValue == null) {
            pointsValue = new JLabel("NA / ");
            pointsValue.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
        }
        return pointsValue;
    }

    private JLabel getPointsLabelCentral() {
        if (pointsLabelCentral == null) {
            pointsLabelCentral = new JLabel("Central / ");
            pointsLabelCentral.setFont(pointsLabelCentral.getFont().deriveFont(Font.PLAIN));
            pointsLabelCentral.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
        }
        return pointsLabelCentral;
    }

    private JLabel getPointsValueCentral() {
        if (pointsValueCentral == null) {
            pointsValueCentral = new JLabel(" NA / ");
            pointsValueCentral.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
        }
        return pointsValueCentral;
    }

    private JLabel getPointsLabelLocal() {
        if (pointsLabelLocal == null) {
            pointsLabelLocal = new JLabel("Local");
            pointsLabelLocal.setFont(pointsLabelLocal.getFont().deriveFont(Font.PLAIN));
            pointsLabelLocal.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
        }
        return pointsLabelLocal;
    }

    private JLabel getPointsValueLocal() {
        if (pointsValueLocal == null) {
            pointsValueLocal = new JLabel("NA");
            pointsValueLocal.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
        }
        return pointsValueLocal;
    }

    /**
     * Events with a null source are ignored. The property name is captured first, and all label
     * changes are then queued to the Swing event thread through invokeLater. The source channel
     * from the event is read, not the selectedChannel field.
     */
    private PropertyChangeListener getSelectedChannelListener() {
        if (selectedChannelListener == null) {
            selectedChannelListener = (PropertyChangeListener) (PropertyChangeEvent evt) -> {
                MCAChannel channel = (MCAChannel) evt.getSource();
                if (channel == null) {
                    return;
                }
                final String propertyName = evt.getPropertyName();
                SwingUtilities.invokeLater(()-> {
                    if ("totalNumberOfPointsCentral".equals(propertyName)) {
                        // For a live channel the central count shows "N/A", while
                        // setSelectedChannel writes the number without checking isLive.
                        if (channel.isLive()) {
                            getPointsValueCentral().setText("N/A / ");
                        } else {
                            getPointsValueCentral().setText(channel.getTotalNumberOfPointsCentral() + " / ");
                        }
                    } else if ("totalNumberOfPointsLocal".equals(propertyName)) {
                        // The local count follows the same rule: "N/A" while live, the number
                        // otherwise.
                        if (channel.isLive()) {
                            getPointsValueLocal().setText("N/A");
                        } else {
                            getPointsValueLocal().setText(String.valueOf(channel.getTotalNumberOfPointsLocal()));
                        }
                    }else if ("hasCentralData".equals(propertyName)){
                        // Sets both colors explicitly in each case, so the blue marker moves from
                        // one source to the other without a prior reset.
                        if(channel.getHasCentralData()){
                            getPointsLabelCentral().setForeground(Color.BLUE);
                            getPointsLabelLocal().setForeground(Color.RED);
                            getPointsValueCentral().setForeground(Color.BLUE);
                            getPointsValueLocal().setForeground(Color.RED);
                        }else{
                            getPointsLabelCentral().setForeground(Color.RED);
                            getPointsLabelLocal().setForeground(Color.BLUE);
                            getPointsValueCentral().setForeground(Color.RED);
                            getPointsValueLocal().setForeground(Color.BLUE);
                        }
                    } else if ("tineData".equals(propertyName)) {
                        // On new data, only the displayed-points figure is refreshed. The central
                        // and local counts wait for their own events.
                        getPointsValue().setText(channel.getTineData()[0].length + " / ");
                    } else if ("statisticalParameters".equals(propertyName)) {
                        // Uses the same index order as setSelectedChannel: min, max, mean, std.
                        double[] param = channel.getStatisticalParameters();
                        yMinValueLabel.setText(AcopUtilities.formatValue(param[0], true));
                        yMaxValueLabel.setText(AcopUtilities.formatValue(param[1], true));
                        meanValueLabel.setText(AcopUtilities.formatValue(param[2], true));
                        stdValueLabel.setText(AcopUtilities.formatValue(param[3], true));
                    } else if("scaled".equals(propertyName)) {
                        // A change in scaling switches the units text between "% of range" and the
                        // channel's Y units.
                        unitsLabel.setText("Values Units: "+
                                (channel.isScaledData()?"% of range":channel.getYUnits()));
                    }
                });
            };
        }
        return selectedChannelListener;
    }

    //<editor-fold defaultstate="collapsed" desc="FFT Components Metods">
    private void setFFTType(AcopFFTEnum type) {
        // The equality check makes choosing the current value again a no-op, so listeners see no
        // change event for it.
        if (this.fftType == type) {
            return;
        }
        AcopFFTEnum oldValue = this.fftType;
        this.fftType = type;
        this.fftCombo.setSelectedItem(fftType);
        // Outside listeners must subscribe to this exact name, "fFTType", spelled with the
        // lowercase first letter.
        this.firePropertyChange("fFTType", oldValue, fftType);
    }

    public AcopFFTEnum getFFTType() {
        return fftType;
    }

    /**
     * Follows the same pattern as setFFTType: ignore an unchanged value, store the new one, keep
     * the combo in sync, and fire "linLogStyle" with the old and new values.
     */
    private void setLinLogStyle(LinLogStyle style) {
        if (this.style == style) {
            return;
        }
        LinLogStyle oldValue = this.style;
        this.style = style;
        this.linLogStyleCombo.setSelectedItem(style);
        this.firePropertyChange("linLogStyle", oldValue, this.style);
    }

    public LinLogStyle getLinLogStyle() {
        return style;
    }
    //</editor-fold>
}
