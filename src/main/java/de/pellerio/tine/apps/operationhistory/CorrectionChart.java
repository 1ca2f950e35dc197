/*
 * Provides a Gantt chart on which a user picks a time range of recorded states and rewrites it to
 * another state. A click selects the active span under the cursor through selectArea, or a caller
 * sets an anchor with setStartClick and extends it with updateHighlight; both paint a translucent
 * highlight channel that getChannels leaves out and that is re-plotted after the data channels.
 * addCorrections reads that range, asks for a target state in a modal chooser and, for a problems
 * state, a subsystem to blame, then builds deduplicated state corrections. applyCorrections writes
 * a history annotation, then on the engine's executor submits state and availability corrections,
 * reloads the data and always restores the normal application state.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Adds one fixed highlight channel to the inherited channel list; every other channel must be a
 * StateCorrectionsGanttChannel, because getChannels stores them in an array of that type.
 */
public class CorrectionChart extends GanttChart {

	/**
	 * Lower-case marker that isProblems looks for in a state name when no profile is found for the
	 * state's procedure.
	 */
	private static final String PROBLEMS = "problems";
	/**
	 * Passed as the time-span flag to getChannelsForSystems when availability channels are loaded
	 * for the non-blame case.
	 */
	private static final boolean ALL_TIMESPAN = true;
	private static final long serialVersionUID = 7764851053776224569L;

	/**
	 * Picks black or white text for a background using weighted RGB luminosity; for pure blue
	 * (0,0,255) it is 0.114 * 255, about 29, which is below 128, so the text is white.
	 */
	private static Color invert(Color color) {
		double luminosity = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
		return luminosity < 128 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * Modal dialog whose constructor blocks in setVisible until OK or Cancel, so the caller can
	 * read selectedState as soon as construction returns; it stays null on Cancel or when closed.
	 */
	@AutoScalable
	private class StateChooser extends JDialog {

		private static final long serialVersionUID = -5654133392396989322L;

		private JList<String> statesCombo;

		private String selectedState;

		/**
		 * Maps each displayed list entry to the state it stands for: state to itself in expert
		 * mode, profile name to a state otherwise.
		 */
		private Map<String, String> selectionToState = new HashMap<>();

		StateChooser(String initialValue) {
			super(engine.getApplication());

			// Experts choose directly from all states of the selected context.
			if (engine.isExpert()) {
				String[] states = engine.getCorrectionsHandler().getAllStates(selectedInfo.getContext());
				Arrays.stream(states).forEach(m -> {
					String s = selectionToState.put(m, m);
				});
			}

			else {
				// Non-experts choose by profile: each profile is shown once and stands for one
				// state of its first procedure that has states.
				Map<String, List<String>> procedures = engine.getCorrectionsHandler()
						.getStatesForProcedures(selectedInfo.getContext());

				for (OperationProfile profile : selectedInfo.getProfiles()) {
					// FIXME: popup selector for multiple procedures?
					for (String pr : profile.getProcedures()) {

						List<String> states = procedures.get(pr);
						if (states == null || states.isEmpty())
							continue;

						// If that procedure owns the suggested state, the profile maps to it and
						// initialValue becomes the profile name so the list preselects the
						// matching entry; otherwise the procedure's first state is used.
						if (states.contains(initialValue)) {
							selectionToState.put(profile.getName(), initialValue);
							initialValue = profile.getName();
						}

						else
							selectionToState.put(profile.getName(), states.get(0));

						// Only the first procedure with states is used for each profile.
						break;
					}
				}
			}

			setModal(true);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			// Entries come from the HashMap's key set, so the list follows hash iteration order
			// and not name order.
			statesCombo = new JList<String>(selectionToState.keySet().toArray(new String[selectionToState.size()]));
			statesCombo.setSelectedValue(initialValue, true);
			statesCombo.setFocusable(false);

			statesCombo.setCellRenderer(new BasicComboBoxRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// Selected cells keep the default selection colours and only get a thick black
					// border; unselected cells are filled with the profile colour, with text
					// chosen by invert.
					if (isSelected) {
						c.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
					}

					else {
						c.setBorder(null);
						Color color = getColorForState(String.valueOf(value));
						c.setBackground(color);
						c.setForeground(invert(color));
					}

					return c;
				}
			});

			setTitle("Select State");
			setLayout(new GridBagLayout());

			add(new JLabel("Select destination state:"), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 5));

			add(new JScrollPane(statesCombo), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, 0, 5, 5, 5));

			final JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));

			final JButton okButton = new JButton("OK");
			okButton.addActionListener(e -> {
				// With nothing selected getSelectedValue is null, the map lookup returns null and
				// the result is the same as Cancel.
				selectedState = selectionToState.get(statesCombo.getSelectedValue());
				dispose();
			});

			final JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				dispose();
			});

			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			add(buttonPanel, Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 15, 5, 5, 5));

			setResizable(false);
			setSize(350, 350);
			setLocationRelativeTo(engine.getApplication());
			setVisible(true);
		}

		/**
		 * Turns a displayed entry back into a state through selectionToState, then into its
		 * procedure and that procedure's profile; white is used without a selection, for an empty
		 * value or when no profile matches.
		 */
		private Color getColorForState(String state) {

			if (selectedInfo != null && state != null && !state.isEmpty()) {
				state = selectionToState.get(state);
				
				String procedure = engine.getCorrectionsHandler().getProcedureForState(selectedInfo.getContext(),
						state);
				OperationProfile profile = selectedInfo.getProfileForProcedure(procedure);

				return profile == null ? Color.WHITE : profile.getColor();
			}

			return Color.WHITE;
		}
	}

	/**
	 * Highlight box for the current selection; its data row 0 holds the two x bounds in tine time
	 * and row 1 holds constant y values of 1.
	 */
	private StateCorrectionsGanttChannel correctionHighlightChannel;

	/**
	 * Anchor of the current selection in tine time, which is seconds, since it is scaled by 1000
	 * to build Dates.
	 */
	private double startclick = 0;

	private class CorrectionChannelListener extends GanttChannelListener {

		public CorrectionChannelListener(CombinedGanttChannel channel) {
			super(channel);
		}

		/**
		 * After another channel draws successfully, the highlight channel is removed and drawn
		 * again so it is plotted after that channel's data; the highlight's own redraw skips this
		 * step to avoid recursion.
		 */
		public boolean drawData() {
			boolean b = super.drawData();
			if (b && channel != correctionHighlightChannel) {
				// redraw the correction highlight
				channelListeners.values().stream().filter(l -> {
					return l.getChannel() == correctionHighlightChannel;
				}).findAny().ifPresent(l -> {
					l.removePlot();
					l.drawData();
				});
			}

			return b;
		}
	}

	/**
	 * Written by the selectedInfo property listener and read on other threads; volatile makes the
	 * latest value visible to them.
	 */
	private volatile OperationInfo selectedInfo;

	/**
	 * Called with null once each background correction run finishes, whether it succeeded or not.
	 */
	private final Consumer<Void> correctedCallback;

	/**
	 * End of a span picked by selectArea, or NaN when the highlight was set by hand;
	 * addCorrections uses it to choose where the suggested target state is read.
	 */
	private double areaSelected = Double.NaN;

	private final OperationHistoryEngine engine;

	public CorrectionChart(OperationHistoryEngine engine, Consumer<Void> correctedCallback) {
		super(true);

		this.correctedCallback = correctedCallback;
		this.engine = engine;

		setShowGrid(true);
		getAcop().setYGrid(false);
		setHideHorizontalAxisTrace(true);
		setUnlockCursorOnEnter(true);
		setRightTimeLabel(false);

		setLineDisplayMode(AcopDisplayMode.BarlineGantt);
		setDefaultLineMode(true, false);
		setAbsoluteTimeScaleEnabled(true);
		getAcop().setGanttBitDisplayHeight(1);
		getAcop().setPopupEnabled(false);
		getAcop().setFrameLeftOffset(-20);
		getAcop().setFrameRightOffset(-20);
		getAcop().setFrameTopOffset(-20);
		getAcop().setYTicks(0);
		getAcop().setCaption(null);

		// Translucent blue (alpha 80) channel that draws the selection box; it is created once and
		// added again after every channel replacement.
		correctionHighlightChannel = new StateCorrectionsGanttChannel(engine, "DEFAULT", "Correction",
				new Color(0, 0, 255, 80), 0, false, () -> {
					return engine.getExecutorService();
				});

		correctionHighlightChannel.setTineData(new double[2][2]);
		correctionHighlightChannel.setVisible(true);

		engine.addPropertyChangeListener("selectedInfo", PropertyChangeListenerAdapter.p((OperationInfo info) -> {
			selectedInfo = info;
		}));

		// Switching correction display re-reads all data channels on the executor so the Swing
		// thread is not blocked.
		engine.addPropertyChangeListener("applyCorrections",
				PropertyChangeListenerAdapter.b(apply -> engine.getExecutorService().execute(() -> {
					Arrays.stream(getChannels()).forEach(c -> {
						c.setApplyCorrections(apply);
						c.updateTineData();
					});
				})));

		engine.addPropertyChangeListener("stateChannels", PropertyChangeListenerAdapter.p(this::setChannels));

		// Loads the channels and selection already present, since the listeners only report later
		// changes.
		setChannels(engine.getStateChannels());
		selectedInfo = engine.getSelectedInfo();
	}

	/**
	 * Converts the chart x value to UTC milliseconds and searches each channel's active spans
	 * within the visible range; the first span containing the time, bounds included, becomes the
	 * highlight and is returned as {start, end} in tine time, otherwise null is returned.
	 */
	public double[] selectArea(double xValue) {

		areaSelected = Double.NaN;

		DateSpan span = getDateSpan();
		long time = Utilities.toUTC(xValue);

		for (StateCorrectionsGanttChannel c : getChannels()) {
			DateSpan[] spans = c.getActiveSpans(span.getStartingDate().getTime(), span.getFinishingDate().getTime());

			for (DateSpan s : spans) {
				if (s.getStartingDate().getTime() <= time && s.getFinishingDate().getTime() >= time) {
					startclick = Utilities.toTineTime(s.getStartingDate().getTime());
					// updateHighlight clears areaSelected, so areaSelected is set only after this
					// call.
					updateHighlight(Utilities.toTineTime(s.getFinishingDate().getTime()));

					areaSelected = Utilities.toTineTime(s.getFinishingDate().getTime());
					return new double[] { startclick, areaSelected };
				}
			}
		}

		return null;
	}

	/**
	 * Sets a new anchor and collapses the highlight to zero width at that point.
	 */
	public void setStartClick(double startClick) {
		this.startclick = startClick;
		updateHighlight(startClick);
	}

	public double getStartClick() {
		return startclick;
	}

	/**
	 * Orders the two bounds so the box always runs from the smaller x to the larger; for example
	 * startclick 50 and max 30 give x bounds 30 and 50.
	 */
	public void updateHighlight(double max) {

		// Any manual change of the box drops the span picked by selectArea.
		areaSelected = Double.NaN;

		double[][] value = new double[2][2];
		value[1][0] = 1;
		value[1][1] = 1;

		if (max > startclick) {
			value[0][0] = startclick;
			value[0][1] = max;
		} else {
			value[0][0] = max;
			value[0][1] = startclick;
		}

		correctionHighlightChannel.setTineData(value);
	}

	@Override
	protected CorrectionChannelListener newChannelListener(CombinedGanttChannel channel) {
		return new CorrectionChannelListener(channel);
	}

	protected boolean isHookTransferHandler() {
		return false;
	}

	@Override
	public StateCorrectionsGanttChannel[] getChannels() {
		// Leaves out the highlight channel, so callers see only the state data channels.
		return (StateCorrectionsGanttChannel[]) channels.stream().filter(c -> {
			return (c != correctionHighlightChannel);
		}).toArray(StateCorrectionsGanttChannel[]::new);
	}

	@Override
	public void addChannels(AvailabilityChannel[] channels) {
		// Destroys the old data channels but keeps the highlight channel, which is reused.
		destroy(false);
		removeAllChannels();
		super.addChannels(channels);
		// Added after the data channels, so the highlight follows them in the channel list.
		super.addChannel(correctionHighlightChannel); // finally add the box highlight channel
	}

	@Override
	public void removeAllChannels() {
		// Removed explicitly before the inherited removal of the other channels.
		removeChannel(correctionHighlightChannel);
		super.removeAllChannels();
	}

	@Override
	public void setChannels(CombinedGanttChannel[] channels) {
		addChannels(channels);
	}

	/**
	 * Destroys the data channels and, only when asked, the highlight channel as well.
	 */
	public void destroy(boolean destroyCorrection) {
		Arrays.stream(getChannels()).forEach(c -> {
			c.destroy();
		});

		// destroy the correction channel too
		if (destroyCorrection)
			correctionHighlightChannel.destroy();
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// The tooltip shows the cursor time and the state of the first channel at that time.
		double x = evt.getMousePositionX();
		StateCorrectionsGanttChannel[] chs = getChannels();

		if (chs.length == 0)
			return super.extractTooltipText(evt);

		StringBuilder sb = new StringBuilder(100);
		sb.append(Utilities.format(new Date(Utilities.toUTC(x)))).append(':').append(' ');

		sb.append(chs[0].getValueAt(x, true)); // FIXME: multiple states?

		return sb.toString();
	}

	/**
	 * Reads the highlight bounds as the range to correct; nothing happens without data channels.
	 */
	public void addCorrections() {
		StateCorrectionsGanttChannel[] channels = getChannels();
		if (channels.length == 0)
			return;

		double start = correctionHighlightChannel.getTineData()[0][0];
		double end = correctionHighlightChannel.getTineData()[0][1];

		// For a span picked by click, the suggested target state is read one second after the span
		// end, at the state that follows the span; for example an end of 1000.0 is sampled at
		// 1001.0. Otherwise the highlight's end is sampled.
		if (!Double.isNaN(areaSelected)) {
			end = areaSelected + 1;
		}

		String value = channels[0].getValueAt(end, false);
		// The range itself always ends at the highlight's end, whatever point was sampled.
		end = correctionHighlightChannel.getTineData()[0][1];

		DateSpan span = new DateSpan(new Date((long) (start * 1000)), new Date((long) (end * 1000)));
		correctAllOcurrencesInSpan(span, value);
	}

	private boolean isProblems(String state) {
		return isProblems(state, engine.getSelectedContext(), selectedInfo);
	}

	/**
	 * Prefers the profile's problems flag and falls back to a case-insensitive name match when the
	 * state's procedure has no profile.
	 */
	private boolean isProblems(String state, String context, OperationInfo info) {
		String procedure = engine.getCorrectionsHandler().getProcedureForState(context, state);
		OperationProfile profile = info.getProfileForProcedure(procedure);

		// safety against missing profiles or context
		return profile == null ? state.toLowerCase().contains(PROBLEMS) : profile.isProblems();
	}

	/**
	 * Sequence: ask for the target state, ask for a subsystem to blame if the target is a problems
	 * state, collect corrections from every channel, warn when the statistics flags differ, then
	 * apply. Any cancel returns without changes.
	 */
	private void correctAllOcurrencesInSpan(DateSpan chartSpan, String orgToState) {

		if (selectedInfo == null)
			return;

		String toState = new StateChooser(orgToState).selectedState;
		if (toState == null)
			return;

		String subsystemToBlame = null;

		if (isProblems(toState)) {
			String[] subsystems = engine.getCorrectionsHandler().getAvailabilitySystems(selectedInfo.getContext());
			Arrays.sort(subsystems);

			// With no availability systems for the context the blame question is skipped and the
			// run goes on without a subsystem.
			if (subsystems.length > 0) {
				subsystemToBlame = (String) JOptionPane.showInputDialog(engine.getApplication(),
						"Problems was selected as the destination state.\n" + "Select a subsystem to blame:",
						"Blame Subsystem", JOptionPane.QUESTION_MESSAGE, null, subsystems, subsystems[0]);

				if (subsystemToBlame == null)
					return; // cancelled
			}
		}

		final long startTime = chartSpan.getStartingDate().getTime();
		final long endTime = chartSpan.getFinishingDate().getTime();

		// List whose add drops redundant corrections between the same pair of states, compared
		// case-insensitively. With an existing [10,20], a new [12,18] is dropped and a new [5,25]
		// replaces it in place; a partial overlap such as [15,30] is appended. add returns false
		// both when dropping and when replacing.
		List<StateCor> corrections = new ArrayList<StateCor>() {

			private static final long serialVersionUID = 1L;

			/*
			 * skip corrections contained in an existing one and replace existing ones
			 * contained in the new one;
			 * 
			 * NOTE: partially overlapping corrections are both kept
			 */
			public boolean add(StateCor cor) {
				if (existsOrReplaced(cor))
					return false;

				return super.add(cor);
			}

			private boolean existsOrReplaced(StateCor cor) {

				for (int i = this.size() - 1; i > -1; i--) {
					StateCor sc = get(i);

					if (sc.getFromState().equalsIgnoreCase(cor.getFromState())
							&& sc.getToState().equalsIgnoreCase(cor.getToState())) {
						if (cor.getStartTime() >= sc.getStartTime() && cor.getStopTime() <= sc.getStopTime())
							return true;

						if (sc.getStartTime() >= cor.getStartTime() && sc.getStopTime() <= cor.getStopTime()) {
							this.set(i, cor);
							return true;
						}
					}
				}

				return false;
			}
		};

		String toProcedure = engine.getCorrectionsHandler().getProcedureForState(selectedInfo.getContext(), toState);
		OperationProfile toProfile = selectedInfo.getProfileForProcedure(toProcedure);
		// States without a profile count as included in statistics.
		boolean exclude = toProfile == null ? false : toProfile.isExcludeFromStatistics();

		// One-element array so the stream lambda below can set the flag.
		final boolean[] correctingToDifferentAvailability = { false };

		Arrays.stream(getChannels()).forEach(c -> {
			DateSpan[] spans = c.getActiveSpans(startTime, endTime);
			StateCor[] corr = c.getCorrections(startTime, endTime);

			String fromProcedure = engine.getCorrectionsHandler().getProcedureForState(selectedInfo.getContext(),
					c.getState());

			OperationProfile fromProfile = selectedInfo.getProfileForProcedure(fromProcedure);
			boolean fromExclude = fromProfile == null ? false : fromProfile.isExcludeFromStatistics();

			if (fromExclude != exclude) {
				correctingToDifferentAvailability[0] = true;
			}

			// Spans are only rewritten when the channel's state belongs to another procedure than
			// the target; the channel's existing corrections are re-targeted below in either case.
			if (!fromProcedure.equals(toProcedure)) {

				for (DateSpan span : spans) {
					if (span.getTimeSpan() == 0) // remove spanless dates
						continue;

					StateCor sc = new StateCor();
					sc.setFromState(c.getState());
					sc.setToState(toState);
					sc.setStartTime(span.getStartingDate().getTime());
					sc.setStopTime(span.getFinishingDate().getTime());
					corrections.add(sc);
				}
			}

			// Times of existing corrections are scaled by 1000 to compare with the millisecond
			// range and are clipped to it.
			for (StateCor s : corr) {
				StateCor sc = new StateCor();
				sc.setFromState(s.getFromState());
				sc.setToState(toState);
				sc.setStartTime(Math.max((long) (s.getStartTime() * 1000), startTime));
				sc.setStopTime(Math.min((long) (s.getStopTime() * 1000), endTime));
				corrections.add(sc);
			}
		});

		// The warning text depends on whether the target is excluded from statistics; only an
		// explicit No aborts, so closing the dialog proceeds.
		if (correctingToDifferentAvailability[0]) {
			boolean abort = exclude
					? JOptionPane.showConfirmDialog(engine.getApplication(),
							"You are trying to make a correction from a state included in statistics\n"
									+ "to a state not included in statistics. Are you sure you want to do this?",
							"From and To regions are incompatible",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION
					: JOptionPane.showConfirmDialog(engine.getApplication(),
							"You are trying to make a correction from a state not included in statistics\n"
									+ "to a state included in statistics. Are you sure you want to do this?",
							"From and To regions are incompatible", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION;

			if (abort)
				return;
		}

		applyCorrections(corrections, Optional.ofNullable(subsystemToBlame), chartSpan);
	}

	/**
	 * Values needed by the background task are read on the calling thread first, so later changes
	 * to the selection or settings do not affect a run that has already started.
	 */
	private void applyCorrections(List<StateCor> corrections, Optional<String> subsystemToBlame,
			DateSpan correctedSpan) {
		if (corrections.isEmpty()) {
			return;
		}

		CommentUserDialog dialog = new CommentUserDialog(engine.getApplication(), System.getProperty("user.name"));
		dialog.setVisible(true);

		String user = dialog.getUser();
		String cmnt = dialog.getComment();
		DateSpan datespan = getActualDateSpan();

		// Both the user name and the comment must be present; otherwise the corrections are
		// dropped without a message.
		if (user != null && cmnt != null) {
			String fromState = corrections.isEmpty() ? "" : corrections.get(0).getFromState();
			
			// The source state is named only if every correction shares it; otherwise the
			// annotation gives the number of corrections instead.
			fromState = corrections.stream().map(StateCor::getFromState).allMatch(fromState::equals) ? fromState : "";
					
			// Newlines in the comment are flattened so it is stored as one line with each
			// correction.
			String comment = cmnt.replace("\n", " ");
			String context = selectedInfo.getContext();
			OperationInfo info = selectedInfo;
			boolean applyCorrections = engine.isApplyCorrections();

			boolean systems = engine.isAlarmSubsystemSelected();
			String[] alarmSystems = engine.getSelectedAlarmSubsystems();

			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Applying corrections");
			OperationHistoryChannel[] ohChannel = engine.getInfoChannels();

			// The annotation goes to the history server and property of the first info channel, at
			// the start time of the first correction; a non-zero return only shows a warning and
			// the corrections are still applied.
			if (ohChannel.length > 0 && !corrections.isEmpty()) {
				double time = corrections.get(0).getStartTime();
				String property = ohChannel[0].getHistoryParameters().getHistoryProperty();
				String server = ohChannel[0].getHistoryParameters().getHistoryServer();

				String data = "State correction (" + user + ") from: "
						+ (fromState.isEmpty() ? (corrections.size() + " states") : fromState) + "\n"
						+ correctedSpan.getStartingDate() + " -- " + correctedSpan.getFinishingDate() + "\n" + comment;

				int i = THistory.setAnnotation(context, server, property, time, data, false, 2000);
				if (i != 0)
					JOptionPane.showMessageDialog(engine.getApplication(), "Error making an annotation.",
							"Annotation Error", JOptionPane.WARNING_MESSAGE);
			}

			engine.getExecutorService().execute(() -> {
				try {
					List<StateCor> outOfProblems = new ArrayList<StateCor>(corrections.size());

					// ERROR_ABORT stops submitting state corrections; an availability step still
					// follows.
					for (StateCor sc : corrections) {
						int cc = engine.getCorrectionsHandler().addStateCorrection(context, sc, comment, user);
						int ans = reportBadCC(engine.getApplication(), cc, sc);

						if (ans == ERROR_ABORT)
							break;

						if (ans == ERROR_CONTINUE) // on error continue
							continue;

						if (isProblems(sc.getFromState(), context, info))
							outOfProblems.add(sc);
					}

					List<AvailCor> acor = new ArrayList<AvailCor>();

					// Blaming a subsystem marks that one system unavailable over the corrected
					// range.
					if (subsystemToBlame.isPresent()) {
						AvailabilityCorrectionsChannel channel = engine.getChannelsSystem(datespan, info,
								subsystemToBlame.get(), false);

						Arrays.stream(new DateSpan[] { correctedSpan })
								.forEach(s -> acor.addAll(createAvailabilityCorrectionsForSpan(s, false, channel)));

					}

					else {
						DateSpan[] spans = new DateSpan[] { correctedSpan };

						// Otherwise the systems are marked available: the selected alarm
						// subsystems by device name without the ALL entry, or every availability
						// system of the context.
						String[] systemsToLoad = systems
								? Arrays.stream(engine.getAvailabilityChannels())
										.map(c -> c.getConnectionParameters().getDeviceName())
										.filter(s -> !"ALL".equalsIgnoreCase(s))
										.toArray(String[]::new)

								: engine.getCorrectionsHandler().getAvailabilitySystems(info.getContext());
						// FIXME: in expert mode add a panel to select systems manually

						Arrays.stream(engine.getChannelsForSystems(datespan, info, ALL_TIMESPAN, systemsToLoad))
								.forEach(c -> Arrays.stream(spans).forEach(
										s -> acor.addAll(createAvailabilityCorrectionsForSpan(s, true, c))));
					}

					for (AvailCor ac : acor) {
						int cc = engine.getCorrectionsHandler().addAvailabilityCorrection(context, ac, comment, user);
						if (reportBadCC(engine.getApplication(), cc, ac) == ERROR_ABORT)
							break;
					}

					// The correction cache is cleared before reloading, so the reload sees the new
					// corrections.
					engine.clearCorrectionCache();
					engine.loadStateData(info, datespan, applyCorrections, alarmSystems);
				}

				finally {
					correctedCallback.accept(null);
					engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Corrections applied");
				}

			});
		}
	}

	/**
	 * Builds corrections setting one system to toAvailable: one per active span returned for the
	 * negated flag, plus each existing correction clipped to the range after scaling its times by
	 * 1000.
	 */
	private static List<AvailCor> createAvailabilityCorrectionsForSpan(DateSpan orgSpan, boolean toAvailable,
			AvailabilityCorrectionsChannel fromChannel) {

		final long startTime = orgSpan.getStartingDate().getTime();
		final long endTime = orgSpan.getFinishingDate().getTime();

		DateSpan[] spans = fromChannel.getActiveSpans(startTime, endTime, !toAvailable);
		AvailCor[] corr = fromChannel.getCorrections(startTime, endTime);

		List<AvailCor> corrections = new ArrayList<AvailCor>();
		String system = fromChannel.getSystem();

		for (DateSpan span : spans) {
			AvailCor sc = new AvailCor();
			sc.setSystem(system);
			sc.setIsAvailable(toAvailable);
			sc.setStartTime(span.getStartingDate().getTime());
			sc.setStopTime(span.getFinishingDate().getTime());
			corrections.add(sc);
		}

		for (AvailCor s : corr) {
			AvailCor sc = new AvailCor();
			sc.setSystem(system);
			sc.setIsAvailable(toAvailable);
			sc.setStartTime(Math.max((long) (s.getStartTime() * 1000), startTime));
			sc.setStopTime(Math.min((long) (s.getStopTime() * 1000), endTime));
			corrections.add(sc);
		}

		return corrections;
	}

	/**
	 * Results of reportBadCC: OK for a zero completion code, ERROR_CONTINUE to skip the failed
	 * item, ERROR_ABORT to stop.
	 */
	static final int OK = 0;
	static final int ERROR_CONTINUE = 1;
	static final int ERROR_ABORT = -1;

	/**
	 * On a non-zero completion code asks on the Swing thread whether to go on; Yes gives
	 * ERROR_CONTINUE, No or closing gives ERROR_ABORT.
	 */
	static int reportBadCC(Component parent, int cc, StateCor sc) {
		if (cc != 0) {
			boolean[] answer = new boolean[1];

			Runnable r = () -> {
				int ans = JOptionPane.showConfirmDialog(parent,
						"Error applying correction " + sc.getFromState() + "->" + sc.getToState() + " "
								+ new Date((long) (sc.getStartTime() * 1000)) + "-"
								+ new Date((long) (sc.getStopTime() * 1000)) + ": " + TErrorList.toString(cc)
								+ "\nDo you want to continue?",
						"Correction Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

				answer[0] = ans == JOptionPane.YES_OPTION;
			};

			// invokeAndWait blocks the background caller until answered; if waiting throws, the
			// dialog is queued without waiting and the run continues.
			try {
				SwingUtilities.invokeAndWait(r);
				return answer[0] ? ERROR_CONTINUE : ERROR_ABORT;
			} catch (Exception e) {
				SwingUtilities.invokeLater(r);
				return ERROR_CONTINUE;
			}

		}

		return OK;
	}

	/**
	 * Same handling as the state version, with the message naming the availability system.
	 */
	static int reportBadCC(Component parent, int cc, AvailCor ac) {
		if (cc != 0) {
			boolean[] answer = new boolean[1];

			Runnable r = () -> {
				int ans = JOptionPane
						.showConfirmDialog(parent,
								"Error applying availability correction " + ac.getSystem()
										+ new Date((long) (ac.getStartTime() * 1000)) + "-"
										+ new Date((long) (ac.getStopTime() * 1000)) + ": "
										+ TErrorList.toString(cc) + "\nDo you want to continue?",
								"Correction Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

				answer[0] = ans == JOptionPane.YES_OPTION;
			};

			try {
				SwingUtilities.invokeAndWait(r);
				return answer[0] ? ERROR_CONTINUE : ERROR_ABORT;
			} catch (Exception e) {
				SwingUtilities.invokeLater(r);
				return ERROR_CONTINUE;
			}

		}

		return OK;
	}

	/**
	 * Joins correction times, scaled by 1000 to milliseconds, into non-overlapping spans. The
	 * first pass folds each span into the last entry it overlaps or appends it; the second pass
	 * folds later overlapping entries into each entry and removes them.
	 */
	private static DateSpan[] getDateSpans(List<StateCor> corrections) {
		List<DateSpan> list = new OrderIrrelevantArrayList<DateSpan>();

		for (StateCor c : corrections) {
			long start = (long) (c.getStartTime() * 1000);
			long end = (long) (c.getStopTime() * 1000);
			DateSpan span = new DateSpan(new Date(start), new Date(end));

			boolean overlaps = false;

			for (int i = list.size() - 1; i > -1; i--) {
				Optional<DateSpan> res = merge(span, list.get(i));
				if (res.isPresent()) {
					overlaps = true;
					list.set(i, res.get());
					break;
				}
			}

			if (!overlaps)
				list.add(new DateSpan(new Date(start), new Date(end)));
		}

		List<DateSpan> finalList = new ArrayList<DateSpan>(list.size());

		List<DateSpan> listCopy = list;
		for (int i = 0; i < listCopy.size(); i++) {

			DateSpan span = listCopy.get(i);
			for (int j = listCopy.size() - 1; j > i; j--) {
				Optional<DateSpan> merged = merge(listCopy.get(j), span);
				if (merged.isPresent()) {
					span = merged.get();
					listCopy.remove(j);
				}
			}
			finalList.add(span);
		}

		return finalList.toArray(new DateSpan[finalList.size()]);
	}

	/**
	 * Spans that touch count as overlapping, because the disjoint case uses strict comparisons.
	 * Example: this [10,20] and into [5,15] match case 2 and give [5,20]; this [10,20] and into
	 * [25,30] give empty.
	 */
	private static Optional<DateSpan> merge(DateSpan mergeThis, DateSpan mergeInto) {
		long start = mergeThis.getStartingDate().getTime();
		long end = mergeThis.getFinishingDate().getTime();

		long s = mergeInto.getStartingDate().getTime();
		long e = mergeInto.getFinishingDate().getTime();

		// The target span already contains this one, so it is returned unchanged.
		if (s <= start && e >= end) { // case 1
			return Optional.of(mergeInto);
		}

		if (s <= start && e >= start && e <= end) { // case 2
			return Optional.of(new DateSpan(new Date(s), new Date(end)));
		}

		if (s < start && e < start || s > end && e > end) { // case 6
			return Optional.empty();
		}

		// The target lies inside this span, so this span's bounds are used.
		if (s >= start && s <= end && e <= end) { // case 3
			return Optional.of(new DateSpan(new Date(start), new Date(end)));
		}

		if (s >= start && s <= end && e > end) { // case 4
			return Optional.of(new DateSpan(new Date(start), new Date(e)));
		}

		return Optional.empty();
	}

	/*
	 * helper list whose remove moves the last element into the freed slot instead of
	 * shifting the following elements.
	 */
	private static class OrderIrrelevantArrayList<T> extends ArrayList<T> {
		private static final long serialVersionUID = 4526528571667922293L;

		public OrderIrrelevantArrayList() {
			super();
		}

		public T remove(int index) {
			if (index == 0)
				return super.remove(index);

			// set returns the element that was at index, which is the one removed; the last
			// element takes its place and the duplicate at the end is dropped, so [a,b,c,d] with
			// remove(1) becomes [a,d,c].
			T ret = set(index, get(size() - 1));
			super.remove(size() - 1);
			return ret;
		}
	}
}
