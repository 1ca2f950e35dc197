/*
 * Shows the selected channel's central and local point totals in a row of labels added to the
 * movie controls, and puts the channel's remote name in the border title. setChannel fills the
 * labels from the channel's getters, and propertyChange keeps them current from events, passing
 * names it doesn't handle to the parent panel. The count in blue follows getHasCentralData:
 * central when true, local otherwise. Both labels go back to black "NA" when no channel is set or
 * the channel reports live.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.tine.apps.common.beans.KinoControlPanel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Extends KinoControlPanel to display the total number of central and local
 * points.
 */
public class ScopeKinoControlPanel extends KinoControlPanel {

    private static final long serialVersionUID = 3234146348127355804L;
    private JLabel pointsLabel;
    private JLabel localPoints;
    private JLabel centralPoints;

    public ScopeKinoControlPanel() {
        initialize();
        this.setBorder(BorderFactory.createTitledBorder("Movies"));
    }

    private void initialize() {
        pointsLabel = new JLabel("Total Points (Central / Local): ");
        // The separator is part of the central label's text, so the pair reads "central / local"
        // while each number can be colored on its own.
        centralPoints = new JLabel("NA / ");
        localPoints = new JLabel("NA");

        JPanel p = new JPanel(new GridBagLayout());

        p.add(pointsLabel, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p.add(centralPoints, Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p.add(localPoints, Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        // The three labels go into the inherited bottomPanel as one nested grid, so they stay
        // together in a single cell.
        bottomPanel.add(
              p,
              Utilities.gbc(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    2, 10, 2, 2));
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();

        // The source is cast before the property name is checked, so every event that reaches this
        // method must come from a HistoryChannel.
        final HistoryChannel channel = (HistoryChannel) evt.getSource();
        // While the channel is live, every event resets the totals and the method returns, so in
        // that state no event, handled or not, reaches super.propertyChange.
        if (channel.isLive()) {
            centralPoints.setText("NA / ");
            localPoints.setText("NA");
            centralPoints.setForeground(Color.BLACK);
            localPoints.setForeground(Color.BLACK);
            return;
        }

        if ("totalNumberOfPointsCentral".equals(propertyName)) {
            centralPoints.setText(String.valueOf(channel.getTotalNumberOfPointsCentral()) + " / ");
        } else
            if ("totalNumberOfPointsLocal".equals(propertyName)) {
                localPoints.setText(String.valueOf(channel.getTotalNumberOfPointsLocal()));
            } else
                if ("hasCentralData".equals(propertyName)) {
                    if (channel.getHasCentralData()) {
                        centralPoints.setForeground(Color.BLUE);
                        localPoints.setForeground(Color.BLACK);
                    } else {
                        centralPoints.setForeground(Color.BLACK);
                        localPoints.setForeground(Color.BLUE);
                    }
                } else {
                    super.propertyChange(evt);
                }
    }

    @Override
    public void setChannel(ScatterChannel c) {
        // The parent sees the new channel first; a non-null channel must be a HistoryChannel,
        // because it is cast below.
        super.setChannel(c);
        if (c == null) {
            this.setBorder(BorderFactory.createTitledBorder("Movies"));
            centralPoints.setText("NA / ");
            localPoints.setText("NA");
            centralPoints.setForeground(Color.BLACK);
            localPoints.setForeground(Color.BLACK);

        } else {
            this.setBorder(BorderFactory.createTitledBorder("Movies (" + c.getHistoryParameters().getRemoteName() + ")"));
            HistoryChannel channel = (HistoryChannel) c;
            // This is the same coloring rule as the hasCentralData event, applied here so a newly
            // set channel shows the right highlight before any event arrives.
            if (channel.getHasCentralData()) {
                centralPoints.setForeground(Color.BLUE);
                localPoints.setForeground(Color.BLACK);
            } else {
                centralPoints.setForeground(Color.BLACK);
                localPoints.setForeground(Color.BLUE);
            }
            centralPoints.setText(String.valueOf(channel.getTotalNumberOfPointsCentral()) + " / ");
            localPoints.setText(String.valueOf(channel.getTotalNumberOfPointsLocal()));
        }
    }
}
