/*
 * Holds a copy of every named parameter of a graph plus its history source, stored as one more
 * named parameter.
 */
package de.pellerio.acop.displayers.tools;

import de.pellerio.acop.displayers.chart.HistoryParameters;

/**
 * Graph parameters together with the history (archive) source of the same channel.
 */
public class AcopGraphHistoryParameters extends AcopGraphParameters {

    private static final long serialVersionUID = 1L;

    public static final String HISTORY_PARAMETERS = "historyParameters";

    public AcopGraphHistoryParameters(AcopGraphParameters parameters, HistoryParameters historyParameters) {
        // A null graph set is accepted and yields only the history parameter.
        super(parameters);
        addParameter(HISTORY_PARAMETERS, historyParameters);
    }

    public HistoryParameters getHistoryParameters() {
        return (HistoryParameters) getParameter(HISTORY_PARAMETERS);
    }
}
