/*
 * Shows a spinner and a wait message while the application's state machine is in any state other
 * than NORMAL, and draws nothing otherwise. A state listener starts and stops the spinner
 * animation, while paintChildren checks the same state on every repaint to decide whether the
 * children appear. The panel is transparent so it can sit over other content, and each resize
 * rescales the spinner to a third of the panel's smaller side.
 */
package de.pellerio.tine.apps.daq.ui;

import de.pellerio.tine.apps.common.ApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.StateMachineEvent;
import de.pellerio.tine.apps.common.StateMachineListener;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

public class BusyPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JXBusyLabel busyLabel;

    private JLabel busyTextLabel;

    private ApplicationService service;

    /**
     * service is stored first because the state listener and paintChildren both reach it through
     * getStateMachine.
     */
    public BusyPanel(ApplicationService service) {
        super();
        this.service = service;
        initialize();
        initializeConnections();
    }

    private void initializeConnections() {
        service.getStateMachine().addStateMachineListener(new StateMachineListener() {
            @Override
            public void stateChanged(StateMachineEvent e) {
                // Only the animation is toggled here; whether anything is drawn is decided
                // separately in paintChildren.
                getBusyLabel().setBusy(e.getState().getMachineState() != State.ApplicationState.NORMAL);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Recomputes the spinner size from the new panel size; without this the preferred
                // size stays at its construction-time value.
                initializeBusyLabel();
            }
        });
    }

    private void initialize() {
        setLayout(new GridBagLayout());
        setOpaque(false);
        // Both rows take vertical weight (1.0 and 0.7), so extra height is split in that ratio,
        // with the spinner at the bottom of the top row and the text at the top of the second.
        add(getBusyLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getBusyTextLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.7, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    }

    @Override
    protected void paintChildren(Graphics g) {
        // Skipping super.paintChildren hides both labels while the state is NORMAL without
        // removing them, so the layout stays intact.
        if (service.getStateMachine().getState().getMachineState() != State.ApplicationState.NORMAL) {
            super.paintChildren(g);
        }
    }

    private JLabel getBusyTextLabel() {
        if (busyTextLabel == null) {
            busyTextLabel = new JLabel("Query in Progress. Please Wait...");
            busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(15f));
            // Derives from the 15-point font set just above, giving 15-point bold italic.
            busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
            busyTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            busyTextLabel.setVerticalTextPosition(SwingConstants.TOP);
            busyTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
            busyTextLabel.setVerticalAlignment(SwingConstants.TOP);
        }
        return busyTextLabel;
    }

    private JXBusyLabel getBusyLabel() {
        // busyLabel is assigned before initializeBusyLabel runs, so that method's calls back into
        // getBusyLabel return this instance instead of recursing.
        if (busyLabel == null) {
            busyLabel = new JXBusyLabel(new Dimension(150, 150));
            busyLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            busyLabel.setVerticalAlignment(SwingConstants.BOTTOM);
            busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
            busyLabel.setOpaque(false);
            initializeBusyLabel();
        }
        return busyLabel;
    }

    private void initializeBusyLabel() {
        // During construction the panel has no size yet, so the first call gives a 0 by 0
        // preferred size until a resize arrives; for a 600 by 450 panel, min is 450 / 3 = 150.
        Dimension dim = getSize();
        int min = Math.min(dim.height, dim.width) / 3;
        getBusyLabel().setPreferredSize(new Dimension(min, min));
        // Reconfigures the existing painter to twelve 20 by 20 circles and sets it back on every
        // resize.
        BusyPainter painter = getBusyLabel().getBusyPainter();
        Ellipse2D.Double ellipse = new Ellipse2D.Double(0, 0, 20, 20);
        painter.setPointShape(ellipse);
        painter.setPoints(12);
        getBusyLabel().setBusyPainter(painter);
    }

}
