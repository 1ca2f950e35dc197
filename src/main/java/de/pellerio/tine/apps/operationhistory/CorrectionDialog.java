/*
 * Lets a user build state corrections on Gantt charts of procedure states and store them through
 * the engine's corrections handler. The upper chart shows the states for the span set by the two
 * date selectors. The lower chart shows the same states with the queued preview corrections
 * applied. The side lists hold the stored corrections and the preview queue. Right-click menus on
 * either chart queue StateCor objects in the preview list and push them into the preview chart's
 * channels, and Apply sends the queue to the handler on the engine's executor, then rebuilds both
 * charts. Engine property changes for the date span and the selected info refresh the view;
 * channel loading runs on the executor and posts its results back to the event thread.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.DateTimeSelector;
import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.types.NAME64TIME;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A dialog used for scheduling corrections in a specified time span. It allows selection of specific
 * time spans corresponding to available procedures.
 * 
 */
@AutoScalable
public class CorrectionDialog extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = 7764851053776224569L;
	private JCheckBox showExistingCheckBox;
	private JCheckBox snapCheckBox;
	private JTextField fromStateCombo;
	private JComboBox<String> toStateCombo;
	private final OperationHistoryEngine engine;
	private DateTimeSelector fromDateSelector;
	private DateTimeSelector toDateSelector;
	private ProcedureGanttChart previewChart;
	private ProcedureGanttChart procedureGanttChart;

	private JButton applyButton;
	private JButton removeButton;
	private JButton removePreviewButton;

	private JList<StateCor> correctionsList;
	private JList<StateCor> correctionsPreviewList;

	/**
	 * Stand-alone launcher: it configures an engine for context "TEST" with a span ending now and
	 * starting 86400000 ms (24 hours) earlier. It waits one second, then builds and opens the
	 * dialog on the event thread.
	 */
	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(new CosyLookAndFeel());
		OperationHistoryEngine engine = new OperationHistoryEngine(new JFrame());
		engine.setAlarmSubsystemSelected(false, engine.getSelectedDateSpan());
		engine.setAlternativeStatistics(false);
		engine.setSelectedContext("TEST");
		engine.setSelectedInfo("Sample Operation");
		engine.setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - 86400000), new Date()));
		Thread.sleep(1000);
		SwingUtilities.invokeLater(() -> {
			CorrectionDialog dialog = new CorrectionDialog(new JPanel(), engine);
			dialog.openDialog();
		});
	}
	
	/**
	 * Gantt chart whose channels are StateCorrectionsGanttChannel instances. It adds a right-click
	 * correction menu, a channel-value tooltip and a hidden highlight channel that shows one
	 * selected correction.
	 */
	private class ProcedureGanttChart extends GanttChart {
		private static final long serialVersionUID = 1L;
		/**
		 * Extra channel appended after the state channels on every addChannels call. The list
		 * selection listeners fill it with the pulse from composeCorrectionData and toggle its
		 * visibility.
		 */
		private StateCorrectionsGanttChannel correctionHighlightChannel;
		
		private class MenuItem extends JMenuItem {
			private static final long serialVersionUID = 8403389626313126692L;
			
			public MenuItem(String text, ActionListener listener) {
				super(text);
				addActionListener(listener);
			}
		}
		
		/**
		 * Formats the times shown in the menu item labels.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

		public ProcedureGanttChart(String title) {
			super(true);
			setShowGrid(true);
			getAcop().setYGrid(false);
			setUnlockCursorOnEnter(true);
			setRightTimeLabel(false);
			setLineDisplayMode(AcopDisplayMode.BarlineGantt);
			setDefaultLineMode(true, false);
			setAbsoluteTimeScaleEnabled(true);
			setTitle(title);
			// make it back thinner
			getAcop().setGanttBitDisplayHeight(1.0);
			getAcop().setPopupEnabled(false);
			getAcop().setFrameLeftOffset(-20);
			getAcop().setFrameRightOffset(-20);
			getAcop().setFrameTopOffset(-20);
			getAcop().setYTicks(0);
			getAcop().setCaption(null);
			generalMarkColor = Color.BLACK;
			referenceMarkColor = Color.BLACK;
			// The highlight channel is built with the outer engine, so the dialog must assign its
			// engine field before any chart is constructed.
			correctionHighlightChannel = new StateCorrectionsGanttChannel(engine, "DEFAULT", "Correction",
																			new Color(100, 100, 100, 100),
																			0, false, null);
			correctionHighlightChannel.setVisible(false);
			// Right clicks open the correction popup at the mouse position; other buttons are left
			// to the dialog's own click listener on the current-situation chart.
			addChartMouseListener(ChartMouseAdapter.clicked(e -> {
				if(e.getTrigger().getButton() == MouseEvent.BUTTON3) { // is right click?
					getPopup(e.getXValue(), e.getTrigger())
						.ifPresent(p -> p.show(this, e.getTrigger().getX(), e.getTrigger().getY()));
				}
			}));
		}
		
		/**
		 * Next-state value found by the previous popup request. getPopup compares it with the next
		 * one to detect a repeated click in the same region.
		 */
		private NAME64TIME previousValue = null;
		private PopupManager popupManager;
		/**
		 * Builds the three-entry correction menu for chart time xValue in seconds, or returns
		 * empty when the chart has no channels. The first channel supplies the state at the click
		 * and the next state change. The next state's name is the default target, but a second
		 * click whose next change matches the previous one in both time and name uses the "To
		 * State" combo instead. That click also consumes the trigger, so the dialog's click
		 * listener, which returns early for consumed triggers, does not refill the from/to fields.
		 */
		private Optional<JPopupMenu> getPopup(double xValue, MouseEvent trigger) {
			StateCorrectionsGanttChannel[] channels = getChannels();
			if(channels.length == 0) {
				return Optional.empty();
			}
			double clickedTime;
			System.out.println(new Date((long)(xValue*1000)));
			// With snapping on, xValue itself is moved to the nearest state change, so the state,
			// the next change and the "from time" entry all use the snapped time.
			clickedTime = snapCheckBox.isSelected() ? (xValue = channels[0].snap(xValue, true)) : xValue;
			System.out.println(new Date((long)(xValue*1000)));
			String source = channels[0].getValueAt(xValue, false);
			NAME64TIME nextState = channels[0].getNextValueAfter(xValue);
			System.out.println(new Date((long)(nextState.dval*1000)));
			String destinationNext;
			if(previousValue == null) {
				destinationNext = nextState.name;
			} else {
				if(Double.compare(previousValue.dval, nextState.dval) == 0 && previousValue.name.equals(nextState.name)) {
					destinationNext = (String)toStateCombo.getSelectedItem();
					trigger.consume();
				} else {
					destinationNext = nextState.name;
				}
			}
			previousValue = nextState;
			JPopupMenu popup = new JPopupMenu();
			// Queues a correction for the whole active span of the source state that contains the
			// click. Only the first channel of that state and the first matching span are used,
			// because the loop returns after correctSpan.
			popup.add(new MenuItem("Change \'" + source + "\' to \'" + destinationNext + "\' for clicked region", e -> {
				DateSpan span1 = getRealDateSpan();
				for(StateCorrectionsGanttChannel c : getChannels()) {
					if(c.getState().equals(source)) {
						DateSpan[] spans = c.getActiveSpans(span1.getStartingDate().getTime(), span1.getFinishingDate().getTime());
						for(DateSpan s : spans) {
							if(s.getStartingDate().getTime() / 1000.0 <= clickedTime &&
								s.getFinishingDate().getTime() / 1000.0 >= clickedTime) {
								correctSpan(s, source, destinationNext);
								return;
							}
						}
					}
				}
			}));
			// The second entry runs from the click to the next state change, clipped to the
			// visible end. For example, with the view ending at 12:00 and the next change at
			// 12:30, time1 is 12:00.
			Date time0 = new Date(Utilities.toUTC(xValue));
			DateSpan span = getRealDateSpan();
			Date d = new Date(Utilities.toUTC(nextState.dval));
			Date time1 = span.getFinishingDate().before(d) ? span.getFinishingDate() : d;
			popup.add(new MenuItem("Change \'" + source + "\' to \'" + destinationNext + "\' from time " + 
										dateFormat.format(time0) + " to " + dateFormat.format(time1),
					e -> correctSpan(new DateSpan(time0, time1), source, destinationNext)));
			// Queues one correction per active span of the source state in the visible range, plus
			// copies of that channel's existing corrections, all built by
			// correctAllOcurrencesInSpan.
			popup.add(new MenuItem("Change all \'" + source + "\' to \'" + destinationNext + "\'",
					e -> {
						for(StateCorrectionsGanttChannel c : getChannels()) {
							if(c.getState().equals(source)) {
								correctAllOcurrencesInSpan(getRealDateSpan(), source, destinationNext, c);
								return;
							}
						}
					}));
			return Optional.of(popup);
		}
		
		/**
		 * Copies the channel list under its lock so callers can iterate without holding it; both
		 * the event thread and the executor read the channels.
		 */
		@Override
		public StateCorrectionsGanttChannel[] getChannels() {
			StateCorrectionsGanttChannel[] channels;
			synchronized(this.channels) {
				channels = this.channels.toArray(new StateCorrectionsGanttChannel[this.channels.size()]);
			}
			return channels;
		}
		
		/**
		 * Visible range in milliseconds: the zoom limits, which are in seconds and are multiplied
		 * by 1000, or the full date span when not zoomed.
		 */
		private DateSpan getRealDateSpan() {
			if(isZoomed()) {
				return new DateSpan(new Date((long)(getZoomedMin() * 1000.0)),
									new Date((long)(getZoomedMax() * 1000.0)));
			}
			return getDateSpan();
		}
		
		@Override
		public PopupManager getPopupManager() {
			if(popupManager == null) {
				popupManager = new PopupManager(this, true);
			}
			return popupManager;
		}
		
		/**
		 * Replaces all channels, sets each offset to 0 and then re-appends the highlight channel
		 * so it survives every reload.
		 */
		@Override
		public void addChannels(AvailabilityChannel[] channels) {
			removeAllChannels();
			for(AvailabilityChannel ac : channels) {
				ac.setOffset(0);
			}
			super.addChannels(channels);
			super.addChannel(correctionHighlightChannel);
		}
		
		/**
		 * Called when the dialog window has closed; it destroys every current channel, including
		 * the highlight channel.
		 */
		@SuppressWarnings("deprecation")
		public void destroy() {
			CombinedGanttChannel[] channels = getChannels();
			for(CombinedGanttChannel c : channels) {
				c.destroy();
			}
		}
		
		/**
		 * Tooltip shows the formatted time under the mouse and the first channel's value there, or
		 * falls back to the default text with no channels.
		 */
		@Override
		protected String extractTooltipText(AcopEvent evt) {
			double x = evt.getMousePositionX();
			StateCorrectionsGanttChannel[] chs = getChannels();
			if(chs.length == 0) {
				return super.extractTooltipText(evt);
			}
			StringBuilder sb = new StringBuilder(100);
			sb.append(Utilities.format(new Date(Utilities.toUTC(x)))).
				append(':').append(' ').
				append(chs[0].getValueAt(x, true));
			return sb.toString();
		}
	};
	
	/**
	 * Renders a StateCor as "start - stop: from -> to", with the start time given as day and time
	 * and the stop time given as time only. The tooltip adds the user and the comment in HTML.
	 */
	private static class CorrectionsListRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		private final DateFormat format = new SimpleDateFormat("dd-MMM HH:mm:ss");
		private final DateFormat format2 = new SimpleDateFormat("HH:mm:ss");

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			StateCor st = (StateCor)value;
			StringBuilder sb = new StringBuilder(500);
			// getStartTime and getStopTime are multiplied by 1000 to get the milliseconds the
			// formatters need.
			sb.append(format.format(st.getStartTime()*1000)).append(" - ").
				append(format2.format(st.getStopTime()*1000));
			sb.append(':').append(' ').append(st.getFromState()).append(" -> ").append(st.getToState());
			String text = sb.toString();
			JLabel c = (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			sb = new StringBuilder(1000);
			sb.append("<html><b>").append(text).append("</b><br/>");
			sb.append("User: <i>").append(st.getUser());
			sb.append("</i><br/>Comment: <i>").append(st.getComment());
			sb.append("</i></html>");
			c.setToolTipText(sb.toString());
			return c;
		}
		
	}
	
	/**
	 * Set once any correction is written or deleted; it is reset when the dialog is opened.
	 */
	private boolean correctionsMade = false;
	/**
	 * Info taken from the engine on each updateVisuals call. A null value leaves channels unbuilt
	 * and colours white.
	 */
	private OperationInfo selectedInfo;
	
	/**
	 * Picks a readable text colour for a background using weighted luminosity. Red (255,0,0) gives
	 * 76.2, below 128, so it gets white text; yellow (255,255,0) gives 225.9, so it gets black
	 * text.
	 */
	private static Color invert(Color color) {
	    int r = color.getRed();
	    int g = color.getGreen();
	    int b = color.getBlue();
	    double luminosity = 0.299*r + 0.587*g + 0.114*b;
	    return luminosity < 128 ? Color.WHITE : Color.BLACK;
	}

	public CorrectionDialog(Component parent, OperationHistoryEngine engine) {
		super("Apply Corrections");
		setIconImage(Utilities.getImage("operationhistoryviewer.png"));
		// The engine must be set before getContentPanel, because the chart constructors pass it to
		// their highlight channels.
		this.engine = engine;
		setContentPane(getContentPanel());
		setSize(850, 450);
		// Closing is handled by the listener below, so the window stays open when the user
		// declines the prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setLocationRelativeTo(parent);
		addWindowListener(WindowCloseAdapter.closing(e -> {
			if(correctionsPreviewList.getModel().getSize() > 0) {
				int ans = JOptionPane.showConfirmDialog(this, "You have not applied the corrections. " +
																"Are you sure you want to close the dialog?",
						"Unapplied corrections", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(ans == JOptionPane.YES_OPTION) {
					dispose();
				}
			} else {
				dispose();
			}
		}));
		// After disposal the dialog stops listening to the engine and destroys both charts'
		// channels.
		addWindowListener(WindowCloseAdapter.closed(e -> {
			engine.removePropertyChangeListener("selectedDateSpan", this);
			engine.removePropertyChangeListener("selectedInfo", this);
			previewChart.destroy();
			procedureGanttChart.destroy();
		}));
		engine.addPropertyChangeListener("selectedDateSpan", this);
		engine.addPropertyChangeListener("selectedInfo", this);
		// Runs after getContentPanel, which creates the charts, selectors and lists that
		// updateVisuals uses.
		updateVisuals(engine.getSelectedDateSpan());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The unapplied-corrections prompt is raised for "selectedDateSpan" and "selectedInfo" events.
		updateVisuals(engine.getSelectedDateSpan(), "selectedDateSpan".equals(evt.getPropertyName())
				|| "selectedInfo".equals(evt.getPropertyName()));
	}

	/**
	 * Opens the dialog. The visuals are updated for the selected date span, the preview corrections are cleared
	 * and the dialog is then made visible.
	 */
	public void openDialog() {
		// Resets the title, reloads the engine's span, clears the flag and the preview queue, then
		// shows the window, so reopening starts from an empty preview.
		setTitle("Apply Corrections");
		updateVisuals(engine.getSelectedDateSpan());
		correctionsMade = false;
		correctionsPreviewList.setModel(new DefaultListModel<>());
		setVisible(true);
	}
	
	public boolean isCorrectionsMade() {
		return correctionsMade;
	}
	
	/**
	 * Refreshes the view for span without the unapplied-corrections prompt.
	 */
	void updateVisuals(DateSpan span) {
		updateVisuals(span, false);
	}
	
	/**
	 * When info is true and the preview queue is not empty, the user must confirm; declining
	 * leaves everything unchanged, and accepting clears the queue. The charts and selectors then
	 * take the span. If neither selector date differs from before, the zoom is reset and the
	 * channels are rebuilt here directly; the "date" listeners on the selectors call
	 * setUpProcedureChannels as well. Finally the target combo is loaded with all states of the
	 * selected procedures and its first element is selected.
	 */
	void updateVisuals(DateSpan span, boolean info) {
		if(info && correctionsPreviewList.getModel().getSize() > 0) {
			int ans = JOptionPane.showConfirmDialog(this, "You have not applied the corrections. " +
					"Are you sure you want to select a new configuration?", "Unapplied corrections",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(ans != JOptionPane.YES_OPTION) {
				return;
			}
			correctionsPreviewList.setModel(new DefaultListModel<StateCor>());
		}
		selectedInfo = engine.getSelectedInfo();
		previewChart.setDateSpan(span);
		procedureGanttChart.setDateSpan(span);
		Date d1 = fromDateSelector.getDate();
		Date d2 = toDateSelector.getDate();
		fromDateSelector.setDate(span.getStartingDate());
		toDateSelector.setDate(span.getFinishingDate());
		if(d1.equals(fromDateSelector.getDate()) && d2.equals(toDateSelector.getDate())) {
			previewChart.resetZoom();
			procedureGanttChart.resetZoom();
			setUpProcedureChannels();
		}
		if(selectedInfo != null) {
			List<String> allStates = engine.
					getCorrectionsHandler().
					getAllStatesForProcedures(selectedInfo.getContext(), selectedInfo.getProcedures());
			@SuppressWarnings("unchecked")
			AcopComboBoxModel<String> toModel = (AcopComboBoxModel<String>)toStateCombo.getModel();
			toModel.setElements(allStates.toArray(new String[allStates.size()]));
			toModel.setSelectedItem(toModel.getElements()[0]);
		}
	}
	
	/**
	 * Runs on the executor: it loads stored corrections for the context and the millisecond range,
	 * sorts them by start time with ties broken by from-state, and posts the model update to the
	 * event thread.
	 */
	@SuppressWarnings("unchecked")
	private void updateCorrectionsList(String context, long start, long stop) {
		StateCor[] corrections = engine.getCorrectionsHandler().getStateCorrections(context, start, stop);
		Arrays.sort(corrections, (a, b) -> {
			double s1 = a.getStartTime();
			double s2 = b.getStartTime();
			int c = Double.compare(s1, s2);
			if(c == 0) {
				return a.getFromState().compareTo(b.getFromState());
			}
			return c;
		});
		SwingUtilities.invokeLater(() -> 
			((AcopComboBoxModel<StateCor>)correctionsList.getModel()).setElements(corrections));
	}
	
	/**
	 * Locks or unlocks every input while a background write runs. The Close button is not
	 * included.
	 */
	private void setGUIEnabled(boolean enabled) {
		fromDateSelector.setEnabled(enabled);
		toDateSelector.setEnabled(enabled);
		fromStateCombo.setEnabled(enabled);
		toStateCombo.setEnabled(enabled);
		showExistingCheckBox.setEnabled(enabled);
		snapCheckBox.setEnabled(enabled);
		applyButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
		removePreviewButton.setEnabled(enabled);
	}
	
	/**
	 * Builds a six-point step curve (row 0 times, row 1 values) that is 1 only inside the
	 * correction. For example, a span of 10:00-12:00 and a correction of 10:30-11:00 give
	 * (10:00,0), (10:30,0), (10:30,1), (11:00,1), (11:00,0), (12:00,0). The span ends are
	 * converted with toTineTime, and the correction times are used as returned.
	 */
	private double[][] composeCorrectionData(StateCor value) {
		DateSpan span = engine.getSelectedDateSpan();
		double[][] data = new double[2][6];
		data[0][0] = Utilities.toTineTime(span.getStartingDate().getTime());
		data[1][0] = 0;
		data[0][1] = value.getStartTime();
		data[1][1] = 0;
		data[0][2] = value.getStartTime();
		data[1][2] = 1;
		data[0][3] = value.getStopTime();
		data[1][3] = 1;
		data[0][4] = value.getStopTime();
		data[1][4] = 0;
		data[0][5] = Utilities.toTineTime(span.getFinishingDate().getTime());
		data[1][5] = 0;
		return data;
	}

	/**
	 * Colour of the procedure profile that owns the state. It falls back to white for no selected
	 * info, a null or empty state, or a procedure without a profile.
	 */
	private Color getColorForState(String state) {
		if(selectedInfo == null || state == null || state.isEmpty()) {
			return Color.WHITE;
		}
		String procedure = engine.getCorrectionsHandler().getProcedureForState(selectedInfo.getContext(), state);
		OperationProfile profile = selectedInfo.getProfileForProcedure(procedure);
		return profile == null ? Color.WHITE : profile.getColor();
	}

	private JPanel getContentPanel() {
		JPanel chartPanel = new JPanel(new GridBagLayout());
		fromStateCombo = new JTextField();
		fromStateCombo.setEditable(false);
		fromStateCombo.setFocusable(false);
		toStateCombo = new JComboBox<String>(new AcopComboBoxModel<String>(String.class));
		// Colours the combo itself with the chosen state's profile colour and readable text.
		toStateCombo.addItemListener(ItemListenerAdapter.selected(e -> {
			Color c = getColorForState((String)toStateCombo.getSelectedItem());
			toStateCombo.setBackground(c);
			toStateCombo.setForeground(invert(c));
		}));
		toStateCombo.setFocusable(false);
		// Non-selected rows show their state's colour; selected rows keep the default selection
		// colours.
		toStateCombo.setRenderer(new BasicComboBoxRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(isSelected) {
					return c;
				}
				Color color = getColorForState(String.valueOf(value));
				c.setBackground(color);
				c.setForeground(invert(color));
				return c;
			}
		});
		procedureGanttChart = new ProcedureGanttChart("Current Situation");
		// A click on the current-situation chart picks a (snapped) time, marks it, shows the state
		// there as the from state and preselects the next state as the target. It skips triggers
		// already consumed by the popup logic.
		procedureGanttChart.addChartMouseListener(ChartMouseAdapter.clicked(e -> {
			if(e.getTrigger().isConsumed()) {
				return;
			}
			double x = e.getXValue();
			StateCorrectionsGanttChannel[] channels = procedureGanttChart.getChannels();
			if(channels.length == 0) {
				return;
			}
			if(snapCheckBox.isSelected()) {
				x = channels[0].snap(x, true);
			}
			String state = channels[0].getValueAt(x, false);
			procedureGanttChart.setReferenceMark(x);
			fromStateCombo.setText(state);
			Color c = getColorForState(state);
			fromStateCombo.setBackground(c);
			fromStateCombo.setForeground(invert(c));
			String val = channels[0].getNextValueAfter(x).name;
			if(val != null) {
				toStateCombo.setSelectedItem(val);
			}
		}));
		previewChart = new ProcedureGanttChart("Corrections Preview");
		fromDateSelector = new DateTimeSelector();
		// Any change of either date reloads the channels for the new range.
		fromDateSelector.addPropertyChangeListener("date", e -> {
			setUpProcedureChannels();
		});
		toDateSelector = new DateTimeSelector();
		toDateSelector.addPropertyChangeListener("date", e -> {
			setUpProcedureChannels();
		});
		JPanel fromPanel = new JPanel(new BorderLayout());
		fromPanel.add(fromStateCombo, BorderLayout.CENTER);
		fromPanel.setBorder(BorderFactory.createTitledBorder("From State:"));
		JPanel toPanel = new JPanel(new BorderLayout());
		toPanel.add(toStateCombo, BorderLayout.CENTER);
		toPanel.setBorder(BorderFactory.createTitledBorder("To State:"));
		JPanel startTimePanel = new JPanel(new BorderLayout());
		startTimePanel.add(fromDateSelector, BorderLayout.CENTER);
		startTimePanel.setBorder(BorderFactory.createTitledBorder("Start Time:"));
		JPanel endTimePanel = new JPanel(new BorderLayout());
		endTimePanel.add(toDateSelector, BorderLayout.CENTER);
		endTimePanel.setBorder(BorderFactory.createTitledBorder("End Time:"));
		// Rows: current chart, preview chart, from/to states, start/end time, then the button row.
		// Both charts take the vertical space.
		chartPanel.add(procedureGanttChart, 		Utilities.gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH,
				5, 5, 0, 5));
		chartPanel.add(previewChart, 			Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, 5));
		chartPanel.add(fromPanel, 				Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		chartPanel.add(toPanel, 				Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5));
		chartPanel.add(startTimePanel, 			Utilities.gbc(0, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		chartPanel.add(endTimePanel, 			Utilities.gbc(1, 4, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5));
		chartPanel.add(createButtonPanel(), 	Utilities.gbc(0, 7, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5));
		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		chartPanel.setMinimumSize(new Dimension(0, 0));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chartPanel, createCorrectionsListPanel());
		split.setResizeWeight(0.8);
		// The divider is set after layout, once the split pane has a size for the 0.75 proportion
		// to apply to.
		SwingUtilities.invokeLater(() -> split.setDividerLocation(0.75));
		mainPanel.add(split, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 0, 0, 0));
		return mainPanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());

		JButton closeButton = new JButton("Close");
		// Disposes directly, without the unapplied-corrections prompt that the window-closing
		// listener shows.
		closeButton.addActionListener(e -> dispose());
		
		showExistingCheckBox = new JCheckBox("Show Existing Corrections");
		showExistingCheckBox.setSelected(true);
		// Toggling switches whether stored corrections are applied in every channel of both
		// charts; the channels are reloaded on the executor.
		showExistingCheckBox.addItemListener(e -> {
			final boolean apply = (e.getStateChange() == ItemEvent.SELECTED);
			engine.getExecutorService().execute(() -> {
				for(StateCorrectionsGanttChannel ch : previewChart.getChannels()) {
					ch.setApplyCorrections(apply);
					ch.updateTineData();
				}
				for(StateCorrectionsGanttChannel ch : procedureGanttChart.getChannels()) {
					ch.setApplyCorrections(apply);
					ch.updateTineData();
				}
			});
		});
		snapCheckBox = new JCheckBox("Snap Timestamp Selection");
		snapCheckBox.setToolTipText("Snap selected timestamp to the nearest state change");
		snapCheckBox.setSelected(false);
		buttonPanel.add(showExistingCheckBox, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 5));
		buttonPanel.add(snapCheckBox, Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 5));
		buttonPanel.add(closeButton, Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, 5, 0, 5, 5));
		return buttonPanel;
	}
	
	private JPanel createCorrectionsListPanel() {
		correctionsList = new JList<StateCor>(new AcopComboBoxModel<StateCor>(StateCor.class));
		correctionsList.setMinimumSize(new Dimension(100, 1));
		correctionsList.setCellRenderer(new CorrectionsListRenderer());
		// Selecting a stored correction shows its pulse on the current-situation chart; clearing
		// the selection hides it.
		correctionsList.addListSelectionListener(e -> {
			if(e.getValueIsAdjusting()) {
				return;
			}
			StateCor value = correctionsList.getSelectedValue();
			if(value == null) {
				procedureGanttChart.correctionHighlightChannel.setVisible(false); 
				return;
			}
			procedureGanttChart.correctionHighlightChannel.setTineData(composeCorrectionData(value));
			procedureGanttChart.correctionHighlightChannel.setVisible(true);
		});
		removeButton = new JButton("Delete");
		removeButton.addActionListener(e -> removeSelectedCorrection());
		
		correctionsPreviewList = new JList<StateCor>(new DefaultListModel<>());
		correctionsPreviewList.setMinimumSize(new Dimension(100, 1));
		correctionsPreviewList.setCellRenderer(new CorrectionsListRenderer());
		// Same highlighting for the preview queue, shown on the preview chart.
		correctionsPreviewList.addListSelectionListener(e -> {
			if(e.getValueIsAdjusting()) {
				return;
			}
			StateCor value = correctionsPreviewList.getSelectedValue();
			if(value == null) {
				previewChart.correctionHighlightChannel.setVisible(false); 
				return;
			}
			previewChart.correctionHighlightChannel.setTineData(composeCorrectionData(value));
			previewChart.correctionHighlightChannel.setVisible(true);
		});
		removePreviewButton= new JButton("Delete");
		removePreviewButton.addActionListener(e -> removeSelectedPreviewCorrection());
		
		applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyCorrections());
		
		JPanel correctionPanel = new JPanel(new GridBagLayout());
		correctionPanel.setBorder(BorderFactory.createTitledBorder("Existing Corrections"));
		correctionPanel.setMinimumSize(new Dimension(0, 0));
		correctionPanel.add(new JScrollPane(correctionsList), 
				Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 5, 0));
		correctionPanel.add(removeButton, 
				Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 5, 5, 5));
		
		JPanel correctionPreviewPanel = new JPanel(new GridBagLayout());
		correctionPreviewPanel.setBorder(BorderFactory.createTitledBorder("Preview Corrections"));
		correctionPreviewPanel.setMinimumSize(new Dimension(0, 0));
		correctionPreviewPanel.add(new JScrollPane(correctionsPreviewList), 
				Utilities.gbc(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 5, 0));
		correctionPreviewPanel.add(removePreviewButton, 
				Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 2));
		correctionPreviewPanel.add(applyButton, 
				Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 5, 5));
		
		JPanel panel = new JPanel(new GridLayout(2, 1));
		panel.add(correctionPanel);
		panel.add(correctionPreviewPanel);
		return panel;
	}
	
	/**
	 * Clears marks and, when info is selected, rebuilds both charts for the selectors' range. The
	 * preview queue is copied in reverse order on the event thread before the executor task
	 * starts. The task then loads two separate channel sets, one per chart, so that only the
	 * preview chart's set gets the queued corrections. A null second set stops the task before
	 * either chart changes. The charts are replaced on the event thread.
	 */
	private void setUpProcedureChannels() {
		procedureGanttChart.removeGeneralMark();
		procedureGanttChart.removeReferenceMark();
		if(selectedInfo == null) {
			return;
		}
		Date startDate = fromDateSelector.getDate();
		Date endDate = toDateSelector.getDate();
		DateSpan span = new DateSpan(startDate, endDate);
		OperationInfo info = selectedInfo;
		procedureGanttChart.setDateSpan(span);
		previewChart.setDateSpan(span);
		DefaultListModel<StateCor> model = (DefaultListModel<StateCor>)correctionsPreviewList.getModel();
		List<StateCor> corrections = new ArrayList<>();
		for(int i = model.size() - 1; i > -1; i--) {
			corrections.add((StateCor)model.get(i));
		}
		engine.getExecutorService().execute(() -> {
			updateCorrectionsList(info.getContext(), span.getStartingDate().getTime(),
					span.getFinishingDate().getTime());
			StateCorrectionsGanttChannel[] channels = engine.getChannelsForAllStates(span, info,
					showExistingCheckBox.isSelected());
			StateCorrectionsGanttChannel[] channels2 = engine.getChannelsForAllStates(span, info,
					showExistingCheckBox.isSelected());
			if(channels2 == null) {
				return;
			}
			for(StateCorrectionsGanttChannel c : channels2) {
				if(c.addPreviewCorrections(corrections)) {
					c.updateTineData();
				}
			}
			if(channels == null) {
				return;
			}
			SwingUtilities.invokeLater(() -> {
				procedureGanttChart.addChannels(channels);
				previewChart.addChannels(channels2);
			});
		});
	}
	
	/**
	 * Removes every selected preview correction from each preview channel, reloading only the
	 * channels that held one, and then from the queue.
	 */
	private void removeSelectedPreviewCorrection() {
		List<StateCor> corrections = correctionsPreviewList.getSelectedValuesList();
		if(corrections.isEmpty()) {
			return;
		}
		for(StateCorrectionsGanttChannel c : previewChart.getChannels()) {
			boolean update = false;
			for(StateCor sc : corrections) {
				if(c.removePreviewCorrection(sc)) {
					update = true;
				}
			}
			if(update) {
				c.updateTineData();
			}
		}
		for(StateCor sc : corrections) {
			((DefaultListModel<StateCor>)correctionsPreviewList.getModel()).removeElement(sc);
		}
	}
	
	/**
	 * Asks for a user and a comment; cancelling (a null user or comment) aborts. It then stores,
	 * in the background, a correction from the entry's from-state to itself over the same times,
	 * after setting the entry's to-state to match. The inputs are re-enabled in the finally block,
	 * and the charts are rebuilt after the cache is cleared.
	 */
	private void removeSelectedCorrection() {
		StateCor sc = correctionsList.getSelectedValue();
		if(sc == null) {
			return;
		}
		final String context = selectedInfo.getContext();

		CommentUserDialog dialog = new CommentUserDialog(this, System.getProperty("user.name"));
		dialog.setVisible(true);
		String user = dialog.getUser();
		String comment = dialog.getComment();
		if(user == null || comment == null) {
			return;
		}
		correctionsMade = true;
		setGUIEnabled(false);
		engine.getExecutorService().execute(() -> {
			try {
				sc.setToState(sc.getFromState());
				// The handler takes milliseconds, so the stored seconds are multiplied by 1000.
				int cc = engine.
						getCorrectionsHandler().addStateCorrection(context, sc.getFromState(), sc.getFromState(),
									(long)(sc.getStartTime() * 1000), (long)(sc.getStopTime() * 1000),
									comment, user);
				CorrectionChart.reportBadCC(engine.getApplication(), cc, sc);
				engine.getCorrectionsHandler().clearCache(true);
			} finally {
				SwingUtilities.invokeLater(() -> setGUIEnabled(true));
			}
			SwingUtilities.invokeLater(() -> setUpProcedureChannels());
		});
	}
	
	/**
	 * Queues one correction for span. The setters receive milliseconds, and the result goes into
	 * every preview channel that accepts it and into the preview list.
	 */
	private void correctSpan(DateSpan span, String fromState, String toState) {
		StateCor sc = new StateCor();
		sc.setFromState(fromState);
		sc.setToState(toState);
		sc.setStartTime(span.getStartingDate().getTime());
		sc.setStopTime(span.getFinishingDate().getTime());
		for(StateCorrectionsGanttChannel c : previewChart.getChannels()) {
			if(c.addPreviewCorrections(Arrays.asList(sc))) {
				c.updateTineData();
			}
		}
		((DefaultListModel<StateCor>)correctionsPreviewList.getModel()).
			addElement(sc);
	}
	
	/**
	 * One correction per active span of fromChannel inside the chart range, plus one per
	 * correction already on that channel, clipped to the range. For example, an existing
	 * correction from 09:50 to 10:20 with the view from 10:00 to 12:00 becomes 10:00-10:20.
	 * Everything is added to the preview list first and then pushed into the preview channels in
	 * one batch.
	 */
	private void correctAllOcurrencesInSpan(DateSpan chartSpan, String fromState, String toState, StateCorrectionsGanttChannel fromChannel) {
		long startTime = chartSpan.getStartingDate().getTime();
		long endTime = chartSpan.getFinishingDate().getTime();
		DateSpan[] spans = fromChannel.getActiveSpans(startTime, endTime);
		StateCor[] corr = fromChannel.getCorrections(startTime, endTime);
		List<StateCor> corrections = new ArrayList<>();
		for(DateSpan span : spans) {
			StateCor sc = new StateCor();
			sc.setFromState(fromState);
			sc.setToState(toState);
			sc.setStartTime(span.getStartingDate().getTime());
			sc.setStopTime(span.getFinishingDate().getTime());
			corrections.add(sc);
			((DefaultListModel<StateCor>)correctionsPreviewList.getModel()).
				addElement(sc);
		}
		for(StateCor s : corr) {
			StateCor sc = new StateCor();
			sc.setFromState(fromState);
			sc.setToState(toState);
			sc.setStartTime(Math.max((long)(s.getStartTime() * 1000), startTime));
			sc.setStopTime(Math.min((long)(s.getStopTime() * 1000), endTime));
			corrections.add(sc);
			((DefaultListModel<StateCor>)correctionsPreviewList.getModel()).
				addElement(sc);
		}
		for(StateCorrectionsGanttChannel c : previewChart.getChannels()) {
			if(c.addPreviewCorrections(corrections)) {
				c.updateTineData();
			}
		}
	}
	
	/**
	 * Writes the whole preview queue after asking for a user and a comment; an empty queue only
	 * shows a message. Newlines in the comment are replaced by spaces. On the executor, each
	 * correction is stored and its result code is checked by reportBadCC. An answer of -1 stops
	 * the loop, 1 keeps that entry in the queue, and any other answer removes it. The cache is
	 * then cleared, the inputs are re-enabled and both charts are rebuilt.
	 */
	private void applyCorrections() {
		DefaultListModel<StateCor> model = (DefaultListModel<StateCor>)correctionsPreviewList.getModel();
		if(model.isEmpty()) {
			JOptionPane.showMessageDialog(CorrectionDialog.this, "You have not made any corrections.",
							"No Corrections", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		List<StateCor> corrections = new ArrayList<>();
		// The queue is copied in reverse order on the event thread, so the background loop is
		// unaffected by later removals from the model.
		for(int i = model.size() - 1; i > -1; i--) {
			corrections.add((StateCor)model.get(i));
		}
		CommentUserDialog dialog = new CommentUserDialog(this, System.getProperty("user.name"));
		dialog.setVisible(true);
		String user = dialog.getUser();
		String cmnt = dialog.getComment();
		if(user == null || cmnt == null) {
			return;
		}
		correctionsMade = true;
		String comment = cmnt.replace("\n", " ");
		setGUIEnabled(false);
		final String context = selectedInfo.getContext();
		engine.getExecutorService().execute(() -> {
			try {
				for(StateCor sc : corrections) {
					int cc = engine.getCorrectionsHandler().addStateCorrection(context, sc, comment, user);
					int ans = CorrectionChart.reportBadCC(engine.getApplication(), cc, sc);
					if(ans == -1) {
						break;
					} else if(ans == 1) {
						continue;
					}
					SwingUtilities.invokeLater(() -> {
						model.removeElement(sc);
						});
				}
				engine.getCorrectionsHandler().clearCache(true);
			} finally {
				SwingUtilities.invokeLater(() -> setGUIEnabled(true));
			}
			SwingUtilities.invokeLater(() -> setUpProcedureChannels());
		});
	}
}
