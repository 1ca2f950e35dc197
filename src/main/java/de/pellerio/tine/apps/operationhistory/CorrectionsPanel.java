/*
 * Shows the state and availability corrections that apply to the engine's selected operation info
 * within the current date span, in two lists side by side, and lets the user remove the selected
 * entries. A "stateChannels" change from the engine triggers updateCorrections, which fetches both
 * kinds of correction on the engine's executor and then fills the list models on the Swing thread.
 * Removal also runs on the executor: each selected correction is rewritten and submitted again,
 * then caches are cleared and the state data is reloaded. selectedInfo is kept current by a
 * property listener, and setDateSpan must supply a span before any refresh, because
 * updateCorrections dereferences currentSpan directly.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CorrectionsPanel extends JPanel {

	private static final long serialVersionUID = 2704043650238363235L;

	private JList<StateCor> stateCorrectionsList;
	private JList<AvailCor> availabilityCorrectionsList;
	private JButton removeStateButton;
	private JButton removeAvailabilityButton;

	private final OperationHistoryEngine engine;
	
	/**
	 * Mirrors the engine's "selectedInfo" property; the refresh and both removal paths read it.
	 */
	private OperationInfo selectedInfo;
	/**
	 * Set only through setDateSpan; it bounds the correction query and the data reload after a
	 * removal.
	 */
	private DateSpan currentSpan;
	
	public CorrectionsPanel(OperationHistoryEngine engine) {
		super(new GridBagLayout());
		this.engine = engine;
		initGUI();
		initConnections();
	}
	
	private void initConnections() {
		// The listener is registered before the current value is read, so a change that lands
		// between the two steps is not lost.
		engine.addPropertyChangeListener("selectedInfo", PropertyChangeListenerAdapter.p(
		    (OperationInfo s)->selectedInfo = s));
		selectedInfo = engine.getSelectedInfo();
		// Only a "stateChannels" change refreshes the lists; a new selection alone leaves them
		// showing the previous info's corrections.
		engine.addPropertyChangeListener("stateChannels", e->updateCorrections());		
	}

	public void setDateSpan(DateSpan span) {
		currentSpan = span;
	}
	
	/**
	 * Also toggles the two Remove buttons directly, since disabling the panel does not disable its
	 * child components.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		removeAvailabilityButton.setEnabled(enabled);
		removeStateButton.setEnabled(enabled);
	}
	
	private void initGUI() {
		JPanel listPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		stateCorrectionsList = new JList<>(new DefaultListModel<>());
		stateCorrectionsList.setCellRenderer(new DefaultListCellRenderer() {
		    private static final long serialVersionUID = 1L;

		    @Override
		    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
		        boolean isSelected, boolean cellHasFocus) {
		      // Shows the formatted time range and transition instead of the object's toString;
		      // the tooltip adds the author and the comment.
		      StateCor sc = (StateCor) value;
				JLabel label = (JLabel) super.getListCellRendererComponent(list,
				    toStateString(sc), index, isSelected, cellHasFocus);
		      label.setToolTipText(sc.getUser() + ": " + sc.getComment());
		      return label;
		    }
		  });
		stateCorrectionsList.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					int idx = stateCorrectionsList.locationToIndex(e.getPoint());
					// locationToIndex returns -1 for an empty list, and the range check keeps
					// getElementAt from receiving it.
					if (idx > -1 && idx < stateCorrectionsList.getModel().getSize()) {
						StateCor corr = stateCorrectionsList.getModel().getElementAt(idx);
						showComment("State Correction: " + toStateString(corr), corr.getComment());
					}
				}
			}		
		});
		availabilityCorrectionsList = new JList<>(new DefaultListModel<>());
		availabilityCorrectionsList.setCellRenderer(new DefaultListCellRenderer() {
		    private static final long serialVersionUID = 1L;

		    @Override
		    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
		        boolean isSelected, boolean cellHasFocus) {
		      AvailCor sc = (AvailCor) value;
				JLabel label = (JLabel) super.getListCellRendererComponent(list, toAvailString(sc),
				    index, isSelected, cellHasFocus);
		      label.setToolTipText(sc.getUser() + ": " + sc.getComment());
		      return label;
		    }
		  });
		availabilityCorrectionsList.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					int idx = availabilityCorrectionsList.locationToIndex(e.getPoint());
					if (idx > -1 && idx < availabilityCorrectionsList.getModel().getSize()) {
						AvailCor corr = availabilityCorrectionsList.getModel().getElementAt(idx);
						showComment("Availability Correction: " + toAvailString(corr), corr.getComment());
					}
				}
			}		
		});
		Utilities.addToGridPanel(listPanel,
		    new Component[] {
		        Utilities.makeBorder(stateCorrectionsList, "State Corrections", true),
		        Utilities.makeBorder(availabilityCorrectionsList, "Availability Corrections", true) });
		
		removeStateButton = new JButton("Remove");
		removeStateButton.addActionListener(e->removeSelectedStates());
		JPanel removeStatePanel = new JPanel(new GridBagLayout());
		removeStatePanel.add(removeStateButton, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		removeAvailabilityButton = new JButton("Remove");
		removeAvailabilityButton.addActionListener(e->removeSelectedAvailability());
		JPanel removeAvailabilityPanel = new JPanel(new GridBagLayout());
		removeAvailabilityPanel.add(removeAvailabilityButton, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		Utilities.addToGridPanel(buttonPanel, new Component[]{removeStatePanel, removeAvailabilityPanel});
	    
		add(listPanel, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		add(buttonPanel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 5, 5, 5));

	}
	
	/**
	 * Shared static formatter; it is used only from the renderers and the click handlers, which
	 * all run on the Swing thread.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("dd.MMM HH:mm:ss");
	/**
	 * Correction times are seconds held as doubles and are scaled to milliseconds for Date, so a
	 * start of 1234.5678 s becomes 1234567 ms and sub-millisecond parts are truncated.
	 */
	private static String toAvailString(AvailCor ac) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(FORMAT.format(new Date((long)(ac.getStartTime() * 1000.))))
			.append(" - ")
			.append(FORMAT.format(new Date((long)(ac.getStopTime() * 1000.))))
			.append(": ");
		sb.append(ac.getSystem())
			.append("->")
			.append(ac.getIsAvailable());
		return sb.toString();
	}
	
	private static String toStateString(StateCor sc) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(FORMAT.format(new Date((long)(sc.getStartTime() * 1000.))))
			.append(" - ")
			.append(FORMAT.format(new Date((long)(sc.getStopTime() * 1000.))))
			.append(": ");
		sb.append(sc.getFromState())
			.append("->")
			.append(sc.getToState());
		return sb.toString();
	}
	
	private void updateCorrections() {
		// Copies the field into a local so the background task keeps the info seen at call time
		// even if the listener replaces selectedInfo meanwhile.
		final OperationInfo info = selectedInfo;
		if (info == null) return;
		final long start = currentSpan.getStartingDate().getTime();
		final long end = currentSpan.getFinishingDate().getTime();
		
		// The handler queries run off the Swing thread, and invokeLater moves the model updates
		// back onto it, where Swing models must be changed.
		engine.getExecutorService().execute(()->{
			List<AvailCor> acor = Arrays.asList(engine.getCorrectionsHandler().getAvailabilityCorrections(info.getContext(), start, end));
			List<StateCor> scor = Arrays.asList(engine.getCorrectionsHandler().getStateCorrections(info.getContext(), start, end));
			SwingUtilities.invokeLater(()->{
				setAvailabilityCorrections(acor);
				setStateCorrections(scor);
			});
		});
	}
	
	private void removeSelectedStates() {
		
		// The selection is captured on the Swing thread before the work is handed to the executor.
		final List<StateCor> corrections = stateCorrectionsList.getSelectedValuesList();		
		if (corrections.isEmpty()) return;

		final String user = System.getProperty("user.name");
		final String comment = "";
		
		// Every input is captured up front so the background task works from the state at click
		// time; selectedInfo must be non-null at this point.
		String context = selectedInfo.getContext();
		OperationInfo info = selectedInfo;
		DateSpan span = currentSpan;
		boolean applyCorrections = engine.isApplyCorrections();
		final String[] alarmSystems = engine.getSelectedAlarmSubsystems();
		final OperationHistoryChannel[] channels = engine.getInfoChannels();

		engine.getExecutorService().execute(()->{
			// The history property and server are taken from the first info channel only; with no
			// channels both stay null and the annotation step is skipped.
			String property = channels.length > 0 ? channels[0].getHistoryParameters().getHistoryProperty() : null;
			String server = channels.length > 0 ? channels[0].getHistoryParameters().getHistoryServer() : null;
			// peek sets each selected correction's to-state equal to its from-state, and the
			// rewritten correction is then submitted again; DataBank.getStateCorrection adds
			// nothing for a correction whose from and to states are equal. Because the object is
			// changed first, any error dialog shows the transition as X->X.
			corrections.stream()
			.peek(sc -> sc.setToState(sc.getFromState()))
			.forEach(sc->{
				int cc = engine.getCorrectionsHandler().addStateCorrection(context, sc, "", user); 
				reportBadCC(cc, sc, true);
				double time = sc.getStartTime();
				// The annotation at the correction's start time is overwritten with empty text
				// only after the correction call returned 0 and a history property is known.
				if (property != null && cc == 0) {
					cc = THistory.setAnnotation(context, server, property, time, "", false, 2000);
					reportBadCC(cc, sc, false);										
				}
			});
			// Clears the correction cache, clears the first channel's cache and reloads the
			// channels before reloading the state data, so the reload does not run against cached
			// data.
			engine.getCorrectionsHandler().clearCache(true);
			engine.clearCacheForChannel(channels.length > 0 ? channels[0] : null);
			engine.reloadInfoChannels();
			engine.loadStateData(info, span, applyCorrections, alarmSystems);
		});
	}
	
	/**
	 * Replaces the whole list content; it is called only from the invokeLater block in
	 * updateCorrections.
	 */
	private void setStateCorrections(List<StateCor> corrections) {
		DefaultListModel<StateCor> model = (DefaultListModel<StateCor>) stateCorrectionsList.getModel();
		model.clear();
		corrections.forEach(model::addElement);
	}
	
	private void removeSelectedAvailability() {
		
		final List<AvailCor> corrections = availabilityCorrectionsList.getSelectedValuesList();		
		if (corrections.isEmpty()) return;

		final String user = System.getProperty("user.name");
		final String comment = "";
		
		final String context = selectedInfo.getContext();
		final OperationInfo info = selectedInfo;
		final DateSpan span = currentSpan;
		final boolean applyCorrections = engine.isApplyCorrections();
		final String[] alarmSystems = engine.getSelectedAlarmSubsystems();

		engine.getExecutorService().execute(()->{
			// Each availability correction is marked for removal and submitted again; unlike state
			// removal there is no annotation step and no channel cache clearing.
			corrections.stream()
			.peek(ac -> ac.markForRemoval())
			.forEach(ac->{
				int cc = engine.getCorrectionsHandler().addAvailabilityCorrection(context, ac, "", user); 
				reportBadCC(cc, ac);
			});
			engine.getCorrectionsHandler().clearCache(true);
			engine.loadStateData(info, span, applyCorrections, alarmSystems);
		});
	}
	
	private void setAvailabilityCorrections(List<AvailCor> corrections) {
		DefaultListModel<AvailCor> model = (DefaultListModel<AvailCor>) availabilityCorrectionsList.getModel();
		model.clear();
		corrections.forEach(model::addElement);
	}
	
	/**
	 * A code of 0 counts as success. Any other code is turned into text by TErrorList, and the
	 * dialog is queued with invokeLater because this runs on the executor; the flag chooses
	 * between the correction message and the annotation message.
	 */
	private void reportBadCC(int cc, StateCor sc, boolean correction) {
		if (cc != 0) {
			if (correction) {
				SwingUtilities.invokeLater(()->JOptionPane.showMessageDialog(
					engine.getApplication(),
					"Error removing correction " + sc.getFromState() + "->" + sc.getToState() + " " +
							new Date((long)(sc.getStartTime() * 1000.)) + "-" +new Date((long)(sc.getStopTime() * 1000.)) + ": " +
					TErrorList.toString(cc), "Correction Error", JOptionPane.ERROR_MESSAGE));
			} else {
				SwingUtilities.invokeLater(()->JOptionPane.showMessageDialog(
					engine.getApplication(),
					"Error removing annotation for correction " + sc.getFromState() + "->" + sc.getToState() + " " +
							new Date((long)(sc.getStartTime() * 1000.)) + "-" +new Date((long)(sc.getStopTime() * 1000.)) + ": " +
					TErrorList.toString(cc), "Correction Annotation Error", JOptionPane.ERROR_MESSAGE));				
			}
		}
	}

	private void reportBadCC(int cc, AvailCor ac) {
		if (cc != 0) {
			SwingUtilities.invokeLater(()->JOptionPane.showMessageDialog(
				engine.getApplication(),
				"Error removing availability correction " + ac.getSystem() +
						new Date((long)(ac.getStartTime() * 1000.)) + "-" + new Date((long)(ac.getStopTime() * 1000.)) + ": " +
				TErrorList.toString(cc), "Correction Error", JOptionPane.ERROR_MESSAGE));
		}
	}
	
	/**
	 * Called from the double-click handlers, and it blocks in a modal dialog until the user closes
	 * it.
	 */
	private void showComment(String description, String comment) {
		JOptionPane.showMessageDialog(this, description + "\nComment:" + comment, "Correction Comment", JOptionPane.INFORMATION_MESSAGE);
	}
	
}
