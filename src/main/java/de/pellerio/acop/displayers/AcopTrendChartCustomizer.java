package de.pellerio.acop.displayers;

import com.cosylab.gui.components.customizer.AbstractCustomizerPanel;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.Selector;
import de.pellerio.tine.apps.common.SelectorPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The customizer of a trend chart, which AbstractCustomizerPanel.findCustomizer finds by the
 * chart's name. Its "Connections" page picks an address (context, server, device, property) and
 * adds it to the chart as a trace, polled once a second.
 */
public class AcopTrendChartCustomizer extends AbstractCustomizerPanel {

    private static final long serialVersionUID = 1L;

    private AcopTrendChart chart;

    public AcopTrendChartCustomizer() {
        SelectorPanel selector = new SelectorPanel(new Selector(Optional.empty(), false, false, true), false, true);
        JButton add = new JButton("Add");
        add.addActionListener(e -> chart.addDisplayerParameters(new AcopGraphParameters(new ConnectionParameters(
                selector.getSelectedContext(), selector.getSelectedServer(), selector.getSelectedDevice(),
                selector.getSelectedProperty(), AccessMode.POLL, ConnectionParameters.DEFAULT_ACCESS_RATE))));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        JPanel page = new JPanel(new BorderLayout());
        page.add(selector, BorderLayout.CENTER);
        page.add(buttons, BorderLayout.SOUTH);
        addAspect("Connections", page);
    }

    @Override
    public void setObject(Object bean) {
        super.setObject(bean);
        chart = (AcopTrendChart) bean;
    }
}
