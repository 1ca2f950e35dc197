/*
 * Swing panel that shows min, max, mean and standard deviation of one selected StatisticsChannel
 * along with its units. It also holds combos for FFT type and Y scale style. Selecting a channel
 * moves one cached listener from the old channel to the new one and fills the labels at once.
 * After that the labels follow the channel's "statisticalParameters" and "scaled" events. Combo
 * choices are kept in fields and fired as the panel's bound properties "fFTType" and
 * "linLogStyle".
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.StatisticsChannel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatisticsPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private JLabel yMinValueLabel;
    private JLabel yMaxValueLabel;
    private JLabel stdValueLabel;
    private JLabel meanValueLabel;
    private JLabel unitsLabel;
    private JComboBox<AcopFFTEnum> fftCombo;
    private AcopFFTEnum fftType;
    private JComboBox<LinLogStyle> linLogStyleCombo;
    private LinLogStyle style;
    /**
     * Created once and reused, so the exact instance added to one channel can later be removed
     * from it. A fresh lambda on each call could not be removed.
     */
    private PropertyChangeListener selectedChannelListener;
    private StatisticsChannel selectedChannel;

    public StatisticsPanel() {
        initialize();
    }
    
    /**
     * The old channel is always detached first. A null channel resets every label to "N/A". The
     * parameter array is read as min, max, mean and std at indices 0 to 3.
     */
    public void setSelectedChannel(StatisticsChannel channel) {
        if (selectedChannel != null) {
            selectedChannel.removePropertyChangeListener(getSelectedChannelListener());
        }
        selectedChannel = channel;
        if (selectedChannel == null) {
            yMinValueLabel.setText("N/A");
            yMaxValueLabel.setText("N/A");
            meanValueLabel.setText("N/A");
            stdValueLabel.setText("N/A");
            unitsLabel.setText("Values Units: N/A");
        } else {
            selectedChannel.addPropertyChangeListener(getSelectedChannelListener());
            double[] param = selectedChannel.getStatisticalParameters();
            yMinValueLabel.setText(AcopUtilities.formatValue(param[0], true));
            yMaxValueLabel.setText(AcopUtilities.formatValue(param[1], true));
            meanValueLabel.setText(AcopUtilities.formatValue(param[2], true));
            stdValueLabel.setText(AcopUtilities.formatValue(param[3], true));
            // Scaled data shows "% of range" instead of the channel's Y units.
            unitsLabel.setText("Values Units: " + (selectedChannel.isScaledData() ? "% of range" : selectedChannel.getYUnits()));
        }
    }

    private void initialize() {
        setLayout(new GridBagLayout());
        javax.swing.JPanel p3 = new javax.swing.JPanel(new GridBagLayout());
        unitsLabel = new javax.swing.JLabel("Values units: N/A");
        JLabel yMinLabel = new javax.swing.JLabel("Min:");
        yMinLabel.setFont(yMinLabel.getFont().deriveFont(Font.PLAIN));
        JLabel yMaxLabel = new javax.swing.JLabel("Max:");
        yMaxLabel.setFont(yMaxLabel.getFont().deriveFont(Font.PLAIN));
        JLabel stdLabel = new javax.swing.JLabel("STD:");
        stdLabel.setFont(stdLabel.getFont().deriveFont(Font.PLAIN));
        JLabel meanLabel = new javax.swing.JLabel("Mean:");
        meanLabel.setFont(meanLabel.getFont().deriveFont(Font.PLAIN));
        yMinValueLabel = new javax.swing.JLabel("N/A");
        yMaxValueLabel = new javax.swing.JLabel("N/A");
        stdValueLabel = new javax.swing.JLabel("N/A");
        meanValueLabel = new javax.swing.JLabel("N/A");
        // The combo shows its first item at once, and the listener is added afterwards, so
        // getFFTType starts from the shown selection.
        fftCombo = new JComboBox<>(AcopFFTEnum.values());
        fftType = (AcopFFTEnum) fftCombo.getSelectedItem();
        fftCombo.addItemListener(ItemListenerAdapter.sel(this::setFFTType));
        // Same as the FFT combo: getLinLogStyle starts from the shown selection.
        linLogStyleCombo = new JComboBox<>(LinLogStyle.getValues());
        style = (LinLogStyle) linLogStyleCombo.getSelectedItem();
        linLogStyleCombo.addItemListener(ItemListenerAdapter.sel(this::setLinLogStyle));
        JPanel fftPanel = new JPanel(new GridBagLayout());
        fftPanel.add(new JLabel("FFT Type:"), Utilities.gbc(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));
        fftPanel.add(fftCombo, Utilities.gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));
        fftPanel.add(new JLabel("Y Scale:"), Utilities.gbc(2, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));
        fftPanel.add(linLogStyleCombo, Utilities.gbc(3, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 0, 3));

        p3.add(unitsLabel, Utilities.gbc(0, 0, 4, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMaxLabel, Utilities.gbc(0, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMaxValueLabel, Utilities.gbc(1, 1, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMinLabel, Utilities.gbc(0, 2, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(yMinValueLabel, Utilities.gbc(1, 2, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(meanLabel, Utilities.gbc(2, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(meanValueLabel, Utilities.gbc(3, 1, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(stdLabel, Utilities.gbc(2, 2, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        p3.add(stdValueLabel, Utilities.gbc(3, 2, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 1));
        this.add(p3, Utilities.gbc(0, 3, 2, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 5, 5, 5));
        this.add(fftPanel, Utilities.gbc(0, 5, 1, 1, 1d, 1d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 0, 5));

    }

    /**
     * The listener reads values from the event source rather than from selectedChannel. It ignores
     * events with a null source. Events other than "statisticalParameters" and "scaled" leave the
     * labels unchanged.
     */
    private PropertyChangeListener getSelectedChannelListener() {
        if (selectedChannelListener == null) {
            selectedChannelListener = (PropertyChangeEvent evt) -> {
                StatisticsChannel channel = (StatisticsChannel) evt.getSource();
                if (channel == null) {
                    return;
                }
                String propertyName = evt.getPropertyName();
                if ("statisticalParameters".equals(propertyName)) {
                    // Same index order as in setSelectedChannel: 0 min, 1 max, 2 mean, 3 std.
                    double[] param = channel.getStatisticalParameters();
                    yMinValueLabel.setText(AcopUtilities.formatValue(param[0], true));
                    yMaxValueLabel.setText(AcopUtilities.formatValue(param[1], true));
                    meanValueLabel.setText(AcopUtilities.formatValue(param[2], true));
                    stdValueLabel.setText(AcopUtilities.formatValue(param[3], true));
                } else if ("scaled".equals(propertyName)) {
                    // Rechecked on "scaled" because the units text depends on whether the data is
                    // scaled.
                    unitsLabel.setText("Values Units: " + (channel.isScaledData() ? "% of range" : channel.getYUnits()));
                }
            };
        }
        return selectedChannelListener;
    }

    /**
     * Called by the combo's item listener. The equality check turns a repeated or echoed selection
     * into a no-op, so pushing the value back into the combo cannot fire the property twice.
     */
    private void setFFTType(AcopFFTEnum type) {
        if (this.fftType == type) {
            return;
        }
        AcopFFTEnum oldValue = this.fftType;
        this.fftType = type;
        fftCombo.setSelectedItem(fftType);
        // Listeners must use the exact name "fFTType"; oldValue is the initial selection on the first change.
        firePropertyChange("fFTType", oldValue, this.fftType);
    }

    public AcopFFTEnum getFFTType() {
        return fftType;
    }

    /**
     * Works like setFFTType. An equal style returns at once; otherwise the field and combo are
     * updated and "linLogStyle" is fired with the previous style as old value.
     */
    private void setLinLogStyle(LinLogStyle style) {
        if (this.style == style) {
            return;
        }
        LinLogStyle oldValue = this.style;
        this.style = style;
        linLogStyleCombo.setSelectedItem(style);
        firePropertyChange("linLogStyle", oldValue, this.style);
    }

    public LinLogStyle getLinLogStyle() {
        return style;
    }

}
