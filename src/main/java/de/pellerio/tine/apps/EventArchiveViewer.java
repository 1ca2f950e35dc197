/*
 * Builds the Swing window of an event archive browser. The user picks a device context, device
 * server, device, property, event trigger and date span, gets a list of archived events, and sees
 * the chosen event as a chart, as text or as video. A Selector owned by the EventArchiveEngine
 * holds all of these choices. List and menu listeners write the user's picks into the selector,
 * and property-change listeners registered once in getEngine copy the selector's changes back into
 * the widgets. Most widgets are built lazily by getters that call getEngine and each other, so the
 * order in which fields are assigned matters. Chart scale settings are mirrored both ways between
 * the EAVChart and the ScalePanel of the inner ChartOptionsDialog.
 */
package de.pellerio.tine.apps;

import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import com.cosylab.application.AutoScalableDialog;
import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.chart.StyleComboRenderer;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.video.AcopVideo;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.LegendDialog;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.evtarchview.Comment;
import de.pellerio.tine.apps.evtarchview.CommentDialog;
import de.pellerio.tine.apps.evtarchview.EAVChannel;
import de.pellerio.tine.apps.evtarchview.EAVChart;
import de.pellerio.tine.apps.evtarchview.EventArchiveEngine;
import de.pellerio.tine.apps.evtarchview.Selector;
import de.pellerio.tine.apps.evtarchview.Trigger;
import de.pellerio.tine.apps.evtarchview.TriggerDialog;
import de.pellerio.tine.apps.evtarchview.VideoChannel;
import de.pellerio.tine.apps.evtarchview.VideoControlPanel;
import de.pellerio.tine.startup.TInitializerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * User Interface of the Event Archive Viewer Engine.
 * This is main class for GUI of the application. 
 *
 */
public class EventArchiveViewer extends AbstractFrame<EventArchiveEngine> {

	private static final long serialVersionUID = -4144392592277734201L;

	private JPanel contentPanel;
	private JSplitPane mainPane;
	private JMenu navigateMenu;
	/**
	 * Read-only red text area below the selectors; it shows every "lastMessage" the engine
	 * publishes, in addition to the status label.
	 */
	private JTextArea errorLabel;

	// Tab: History Browser
	private JList<String> deviceServerList;
	private JList<String> deviceList;
	private JList<String> propertiesList;
	private JList<String> contextList;
	/**
	 * Holds raw integer event stamps, which the renderer turns into times through Utilities.toUTC;
	 * list indices match the selector's event indices.
	 */
	private JList<Integer> eventList;

	/**
	 * Assigned only in createSelectorTabPane, and the "events" listener in getEngine dereferences
	 * it directly, so that panel has to be built before the selector publishes an event list.
	 */
	private JLabel numberOfEventsLabel;
	private JButton refreshEventsButton;

	/**
	 * Created in createSelectorTabPane rather than lazily; setGUIBlocked passes both buttons to
	 * setEnabled without a null check.
	 */
	private JButton upButton;
	private JButton downButton;

	private JTextArea headerInformationArea;
	private JScrollPane headerInformationScrollPane;

	private JButton sendCommentButton;

	// Commands
	private JButton sendTriggerButton;
	private JButton stopTriggerButton;
	private JLabel triggerStatusLabel;

	private DateSelector dateSelector;
	private JCheckBox lockPropertiesCheckBox;

	// Tab: Data View
	private JLabel timestampLabel;
	private JTabbedPane dataDisplayTabbedPanel;
	private JTextArea dataTextDisplay;
	private JButton chartOptionsButton;

	/**
	 * Owns the ScalePanel whose min, max, default and autoscale values the chart and the toolbar
	 * controls read and write; it is created once, with this frame as owner.
	 */
	private ChartOptionsDialog chartOptionsDialog;
	private JCheckBox autoScaleCheckBox;
	private JButton defaultScaleButton;
	private JButton legendButton;
	private LegendDialog legendDialog;
	private JCheckBox holdGraphCheckBox;
	private EAVChart dataGraphDisplay;
	private AcopVideo dataVideo;

	private JPanel videoPanel;
	private VideoControlPanel videoControlPanel;

	private JLabel commentLabel;
	private JTextArea leftCommentLabel;
	private JCheckBox eventStatusBox;

	private JMenuItem importantContextsOnlyMI;

	// Date Format Conversion
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss.SSS");
	private JPopupMenu eventPopup;

	/**
	 * Created on the first getEngine call, which also registers every selector listener.
	 */
	private EventArchiveEngine engine;
	private static final String APPLICATION_NAME = "Event Archive Viewer";

	/**
	 * Application entry point.
	 * 
	 * @param args
	 *            The list of arguments.
	 */
	public static void main(final String[] args) {
		// The client receive buffer is enlarged before the frame is launched, so connections the
		// application opens afterwards see the larger size.
		TInitializerFactory.getInstance().getInitializer()
				.setClnRcvBufferSize(256000);
		CommonLauncher.launch(EventArchiveViewer.class, args);
	}

	/**
	 * super(args) runs first; initialize then relies on getEngine and the lazy getters to build
	 * the engine and widgets it touches.
	 */
	public EventArchiveViewer(String[] args) {
		super(args);
		initialize();
	}

	public EventArchiveViewer() {
		// Passes null as the argument array, so AbstractFrame gets no command line.
		this(null);
	}

	@Override
	protected String getApplicationName() {
		return APPLICATION_NAME;
	}

	/**
	 * The title is taken from the selector's current device context, the GUI starts blocked, and
	 * the date selector is given the default span; its "selectedDateSpan" listener forwards that
	 * span to the engine.
	 */
	private void initialize() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(1100, 700);
		setTitle("Event Archive Viewer: "
				+ getEngine().getSelector().getSelectedDeviceContext());
		setIconImage(Utilities.getImage("eventarchiveviewer.png"));

		setGUIBlocked(true);

		getDateSelector().setSelectedTabIndex(1);
		DateSpan span = getDefaultDateSpan();
		getDateSelector().setSelectedDateSpan(span);

	}

	/**
	 * The span runs from this moment one year ago to the end-of-day normalized calendar minus one
	 * millisecond, so the stop value is just before the instant that normalizeToEndOfDay produced.
	 */
	private DateSpan getDefaultDateSpan() {
		GregorianCalendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
		GregorianCalendar cstop = new GregorianCalendar();
		DateSpanSelector.normalizeToEndOfDay(cstop);

		return new DateSpan(c.getTime(), new Date(
				cstop.getTimeInMillis() - 1l));
	}

	/**
	 * Built only once. The tab order matters: index 0 is "Chart View", 1 is "Text View" and 2 is
	 * "Video", and code across this class enables and selects tabs by these numbers.
	 */
	@Override
	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());

			JPanel dataDisplayPanel = new JPanel(new BorderLayout());

			chartOptionsButton = new JButton("Chart Options...");
			chartOptionsButton.setToolTipText("Detailed options");
			chartOptionsButton
					.addActionListener(e -> {
						getChartOptionsDialog().setVisible(true);
						getChartOptionsDialog().toFront();
					});

			dataDisplayTabbedPanel = new JTabbedPane();

			// The chart covers grid rows 0 to 1 across five columns; the auto-scale,
			// default-scale, hold, legend and options controls share row 2 in columns 0 to 4.
			JPanel chartPanel = new JPanel(new GridBagLayout());
			chartPanel.add(getChart(),
					gbc(0, 0, 5, 2, 1.0, 1.0, GridBagConstraints.CENTER, 1, 1));
			chartPanel.add(chartOptionsButton,
					gbc(4, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 4));
			chartPanel.add(getAutoScaleCheckBox(),
					gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 4));
			chartPanel.add(getDefaultScaleButton(),
					gbc(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 4));

			chartPanel.add(getHoldGraphCheckBox(),
					gbc(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 4));
			chartPanel.add(getLegendButton(),
					gbc(3, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 4));

			dataDisplayTabbedPanel.addTab("Chart View", chartPanel);

			JPanel textPanel = new JPanel(new GridBagLayout());
			JScrollPane dataTextDisplyScrollPane = new JScrollPane(
					getDataTextDisplay());
			textPanel.add(dataTextDisplyScrollPane,
					gbc(0, 0, 3, 2, 1, 1, GridBagConstraints.CENTER, 1, 1));

			dataDisplayTabbedPanel.addTab("Text View", textPanel);
			// Choosing the text tab triggers parsing of the channel's text on the engine's
			// executor, so a large channel does not freeze the Swing thread; the state machine
			// shows a waiting message meanwhile.
			dataDisplayTabbedPanel.getModel().addChangeListener(e -> {
				if (dataDisplayTabbedPanel.getSelectedIndex() == 1) {
					getEngine().getExecutorService().execute(() -> {
						getEngine()
								.getStateMachine()
								.setState(
										State.ApplicationState.WAITING_FOR_RESPONSE,
										"Parsing data. Please wait...");
						try {
							EAVChannel channel = getEngine().getSelector()
									.getEAVChannel();
							// With no current channel the text area is set to the empty string.
							String text = "";
							if (channel != null) {
								text = channel.getTextData();
							}
							final String result = text;
							SwingUtilities.invokeLater(() -> {
								// The text is applied only if the selector still holds the same
								// channel instance; if the user picked another event during
								// parsing, the stale result is dropped.
								if (getEngine().getSelector().getEAVChannel() == channel) {
									getDataTextDisplay().setText(result);
								}
							});
						} finally {
							// Sits in finally, so the state returns to NORMAL even if getTextData
							// throws.
							getEngine()
									.getStateMachine()
									.setState(State.ApplicationState.NORMAL,
											"Parsing data completed.");
						}
					});
				}
			});

			dataDisplayTabbedPanel.addTab("Video", getVideoPanel());

			dataDisplayTabbedPanel.setSelectedIndex(0);

			JPanel displayPanel = new JPanel(new GridBagLayout());
			displayPanel.add(dataDisplayTabbedPanel,
					gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 1));
			// The video control panel sits under the tabs with zero vertical weight; the channel
			// listeners in getEngine show or hide it.
			displayPanel
					.add(getVideoControlPanel(),
							gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									1, 3, 0, 0, 0));

			dataDisplayPanel.add(displayPanel, BorderLayout.CENTER);

			commentLabel = new JLabel("Comment: N/A");
			commentLabel.setHorizontalAlignment(SwingConstants.LEFT);
			dataDisplayPanel.add(commentLabel, BorderLayout.NORTH);

			// A zero minimum size lets the split pane divider move all the way over this side.
			dataDisplayPanel.setMinimumSize(new Dimension(0, 0));

			mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			mainPane.setLeftComponent(createSelectorTabPane());
			mainPane.setRightComponent(dataDisplayPanel);
			// When the frame is resized, the left selector side gets 30 percent of the extra width
			// and the data side gets 70 percent.
			mainPane.setResizeWeight(0.3);
			mainPane.setOneTouchExpandable(true);
			// A proportional divider location is computed from the pane's current size, so it is
			// deferred until the pane has been laid out.
			SwingUtilities.invokeLater(() -> mainPane.setDividerLocation(0.45));

			contentPanel.add(mainPane, BorderLayout.CENTER);

			JPanel statusLabelPanel = new JPanel(new GridBagLayout());
			statusLabelPanel.add(getStatusLabel(), gbc(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, 0, 4, 11, 4, 11));
			contentPanel.add(statusLabelPanel, BorderLayout.SOUTH);

			// A null header counts as non-video, which enables the chart and text tabs and
			// disables the video tab.
			EventHeader eh = getEngine().getSelector().getSelectedEventHeader();

			boolean video = eh == null ? false : eh.isVideo();

			dataDisplayTabbedPanel.setEnabledAt(0, !video);
			dataDisplayTabbedPanel.setEnabledAt(1, !video);
			dataDisplayTabbedPanel.setEnabledAt(2, video);

		}

		return contentPanel;

	}

	/**
	 * The top row pairs the trigger-context and event lists (left) with the server, device and
	 * property lists (right). The bottom row pairs the date selector with header info, comment and
	 * trigger controls, and the error text goes underneath.
	 */
	private JPanel createSelectorTabPane() {
		JPanel topPanel = new JPanel(new GridLayout(1, 2, 2, 2));

		JPanel leftPanel = new JPanel(new GridBagLayout());

		JPanel contextPanel = Utilities.makeBorder(getContextList(),
				"Event Trigger", true);
		JPanel eventSelectionPanel = Utilities.makeBorder(getEventList(),
				"Event Selection", true);

		numberOfEventsLabel = new JLabel("Total Events: 0");
		refreshEventsButton = new JButton("Refresh");
		refreshEventsButton.setMargin(new Insets(1, 2, 1, 2));
		// If the user has changed the date span, the events for that span are reloaded. Otherwise
		// a freshly computed default span is applied, so the one-year window moves forward to the
		// current day.
		refreshEventsButton.addActionListener(e -> {
			if (getEngine().wasDateSpanChangedByUser()) {
				getEngine().getSelector().loadEvents();
			} else {
				getEngine().setSelectedDateSpan(getDefaultDateSpan());
			}
		});

		leftPanel.add(contextPanel, gbc(0, 0, 2, 1, 1.0, 1, GridBagConstraints.CENTER, 1, 0, 0, 2, 0));
		leftPanel.add(eventSelectionPanel, gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, 1));
		leftPanel.add(refreshEventsButton, gbc(1, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 2, 2, 0, 5));
		leftPanel.add(numberOfEventsLabel, gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, 0, 0, 0, 0, 5));

		JPanel rightPanel = new JPanel(new GridLayout(3, 1));

		JPanel deviceServersPanel = Utilities.makeBorder(getDeviceServerList(),
				"Device Servers", true);
		JPanel devicesPanel = Utilities.makeBorder(getDevicesList(), "Devices",
				true);

		upButton = new JButton(IconHelper
				.createIcon("icons/navigation/Up16.gif"));
		upButton.setMargin(new Insets(2, 2, 2, 2));
		upButton.setToolTipText("Select Previous");
		
		// The change goes through the selector, not the list; the "selectedDevice" listener then
		// moves the list selection. idx > 0 also rules out -1, which means no selection.
		upButton.addActionListener( e-> {
			int idx = getDevicesList().getSelectedIndex();

			if (idx > 0) {
				getEngine().getSelector().setSelectedDevice(
						deviceList.getModel().getElementAt(idx - 1));
			}
			});
		

		downButton = new JButton(IconHelper
				.createIcon("icons/navigation/Down16.gif"));
		downButton.setMargin(new Insets(2, 2, 2, 2));
		downButton.setToolTipText("Select Next");
		
		// With no selection idx is -1, so any non-empty list selects element 0. With 5 devices,
		// idx 4 does nothing and idx 2 selects index 3.
		downButton.addActionListener(e -> {
			int idx = getDevicesList().getSelectedIndex();
			int size = getDevicesList().getModel().getSize();

			if (idx < size - 1) {
				getEngine().getSelector().setSelectedDevice(
						deviceList.getModel().getElementAt(idx + 1));
			}
		});

		JPanel buttonPanel2 = new JPanel(new GridBagLayout());
		buttonPanel2.add(
				upButton,
				gbc(1, 2, 1, 1, 0, 0.5, GridBagConstraints.SOUTH, 0, 1, 3,
						5, 3));
		buttonPanel2.add(
				downButton,
				gbc(1, 3, 1, 1, 0, 0.5, GridBagConstraints.NORTH, 0, 1, 3,
						1, 3));
		devicesPanel.add(buttonPanel2, BorderLayout.EAST);

		JPanel propertiesPanel = new JPanel(new BorderLayout());

		propertiesPanel.setBorder(BorderFactory
				.createTitledBorder("Properties"));
		propertiesPanel.add(new JScrollPane(getPropertiesList()),
				BorderLayout.CENTER);
		propertiesPanel.add(getLockPropertiesCheckBox(), BorderLayout.SOUTH);
		
		addToGridPanel(rightPanel, deviceServersPanel, devicesPanel,
				propertiesPanel);

		addToGridPanel(topPanel, leftPanel, rightPanel);

		JPanel headerPanel = new JPanel(new GridBagLayout());

		JPanel headerInformationPanel = new JPanel(new BorderLayout());
		headerInformationPanel.add(getTimestampLabel(), BorderLayout.NORTH);
		headerInformationPanel.setBorder(BorderFactory
				.createTitledBorder("Property Information"));
		headerInformationPanel.add(getHeaderInformationScrollPane(),
				BorderLayout.CENTER);

		headerPanel.add(headerInformationPanel,
				gbc(1, 0, 2, 1, 0.5, 1, GridBagConstraints.CENTER, 1, 2));

		// The comment view is fixed to a height of 40 and scrolls when the text is longer.
		JScrollPane pane = new JScrollPane(getLeftCommentLabel());
		Utilities.setFixedSize(pane, new Dimension(10, 40));
		headerPanel.add(pane,
				gbc(1, 1, 2, 1, 0.5, 0, GridBagConstraints.CENTER, 1, 2, 6, 2,
						2));

		// Display-only box showing whether the selected event's comment has KEEP status.
		headerPanel.add(getEventStatusBox(),
				gbc(1, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST, 1, 2));
		headerPanel.add(getSendTriggerButton(),
				gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.EAST, 0, 2));
		headerPanel.add(getStopTriggerButton(),
				gbc(2, 3, 1, 1, 1, 0, GridBagConstraints.WEST, 0, 2));
		headerPanel.add(getSendHeaderCommentButton(),
				gbc(2, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, 0, 2));
		headerPanel.add(getTriggerStatusLabel(),
				gbc(1, 4, 2, 1, 0, 0, GridBagConstraints.WEST, 0, 2));

		JPanel bottomPanel = new JPanel(new GridLayout(1, 2, 2, 2));

		JPanel leftBottomPanel = new JPanel(new GridBagLayout());
		leftBottomPanel.add(getDateSelector(),
				gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, 1));
		leftBottomPanel.add(getAcopSpider(),
				gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, 0, 1));

		// The date selector and the spider go on the left of the bottom row, the header and
		// trigger panel on the right.
		addToGridPanel(bottomPanel, leftBottomPanel, headerPanel);

		JPanel selectorPanel = new JPanel(new GridBagLayout());
		selectorPanel.setMinimumSize(new Dimension(0, 0));

		selectorPanel.add(topPanel,
				gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 1, 2));
		selectorPanel.add(bottomPanel,
				gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, 1, 0, 2, 2, 2));
		selectorPanel.add(getErrorLabel(),
				gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, 2, 0, 2, 2, 2));

		return selectorPanel;
	}

	/**
	 * The text area takes the frame background, is not editable and wraps at word boundaries, so
	 * longer engine messages stay readable in a fixed 40-pixel-high strip.
	 */
	private JTextArea getErrorLabel() {
		if (errorLabel == null) {
			errorLabel = new JTextArea();
			errorLabel.setBackground(getBackground());
			errorLabel.setWrapStyleWord(true);
			errorLabel.setLineWrap(true);
			errorLabel.setEditable(false);
			errorLabel.setForeground(Color.RED);
			Utilities.setFixedSize(errorLabel, new Dimension(10, 40));
		}
		return errorLabel;

	}

	/**
	 * The listener is added before setSelected, so the initial value is pushed back to the
	 * selector only if it differs from the box's default unchecked state.
	 */
	private JCheckBox getLockPropertiesCheckBox() {
		if (lockPropertiesCheckBox == null) {
			lockPropertiesCheckBox = new JCheckBox("Keep Selected Property");
			lockPropertiesCheckBox
					.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getSelector()::setLockSelectedProperty));

			lockPropertiesCheckBox.setSelected(getEngine().getSelector()
					.isLockSelectedProperty());
		}
		return lockPropertiesCheckBox;
	}

	/**
	 * Shows the plain comment text without the "Comment:" prefix that the label above the data
	 * view uses; it wraps by character, not by word.
	 */
	private JTextArea getLeftCommentLabel() {
		if (leftCommentLabel == null) {
			leftCommentLabel = new JTextArea("No Comment");
			leftCommentLabel.setEditable(false);
			leftCommentLabel.setWrapStyleWord(false);
			leftCommentLabel.setLineWrap(true);
			leftCommentLabel.setBackground(getBackground());
		}
		return leftCommentLabel;
	}

	/**
	 * Stays disabled; the "selectedEventComment" listener only sets it from the parsed comment
	 * status.
	 */
	private JCheckBox getEventStatusBox() {
		if (eventStatusBox == null) {
			eventStatusBox = new JCheckBox("Keep");
			eventStatusBox.setEnabled(false);
		}
		return eventStatusBox;
	}

	private JScrollPane getHeaderInformationScrollPane() {
		if (headerInformationScrollPane == null) {
			headerInformationScrollPane = new JScrollPane(
					getHeaderInformation());
		}
		return headerInformationScrollPane;
	}

	private JLabel getTimestampLabel() {
		if (timestampLabel == null) {
			timestampLabel = new JLabel("Data Timestamp: N/A");
		}
		return timestampLabel;
	}

	/**
	 * Besides the superclass behaviour, this disables the five selection lists and the two device
	 * navigation buttons while the GUI is blocked, and enables them again when it is unblocked.
	 */
	@Override
	protected void setGUIBlocked(boolean b) {
		super.setGUIBlocked(b);
		final boolean enabled = !b;

		Arrays.asList(
				getDeviceServerList(),
				getDevicesList(),
				getPropertiesList(),
				getContextList(),
				getEventList(),
				upButton,
				downButton).forEach(c -> c.setEnabled(enabled));

	}

	/**
	 * The initial value is applied before the selection listener is attached, so it is not echoed
	 * back into the selector. Later user choices call setSelectedEventContext.
	 */
	private JList<String> getContextList() {
		if (contextList == null) {
			contextList = new JList<String>();
			contextList.setModel(new AcopComboBoxModel(String.class));
			contextList.setAutoscrolls(true);
			contextList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			contextList.setSelectedValue(
					getEngine().getSelector().getSelectedEventContext(), true);
			contextList
					.addListSelectionListener(ListSelectionAdapter
							.nonAdjusting(e -> getEngine()
									.getSelector()
									.setSelectedEventContext(
											contextList.getSelectedValue())));
		}
		return contextList;
	}

	/**
	 * Same pattern as the context list: the selected value is taken from the selector first, then
	 * user picks are forwarded through setSelectedProperty.
	 */
	@SuppressWarnings("unchecked")
	private JList<String> getPropertiesList() {
		if (propertiesList == null) {
			propertiesList = new JList<String>();
			propertiesList.setModel(new AcopComboBoxModel(String.class));
			propertiesList.setAutoscrolls(true);
			propertiesList
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			propertiesList.setSelectedValue(
					getEngine().getSelector().getSelectedProperty(), true);
			propertiesList
					.addListSelectionListener(ListSelectionAdapter
							.nonAdjusting(e -> getEngine().getSelector()
									.setSelectedProperty(
											propertiesList.getSelectedValue())));
		}
		return propertiesList;
	}

	/**
	 * Picks made here and through the up and down buttons both end up in
	 * Selector.setSelectedDevice.
	 */
	private JList<String> getDevicesList() {
		if (deviceList == null) {
			deviceList = new JList<>();
			deviceList.setModel(new AcopComboBoxModel(String.class));
			deviceList.setAutoscrolls(true);
			deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			deviceList
					.setSelectedValue(getEngine().getSelector()
							.getSelectedDevice(), true);
			deviceList
					.addListSelectionListener(ListSelectionAdapter
							.nonAdjusting(e -> getEngine().getSelector()
									.setSelectedDevice(
											deviceList.getSelectedValue())));
		}
		return deviceList;
	}

	/**
	 * Changing the server here is forwarded to the selector, which publishes new "devices" and
	 * "selectedDeviceServer" values that the getEngine listeners apply.
	 */
	private JList<String> getDeviceServerList() {
		if (deviceServerList == null) {
			deviceServerList = new JList<>();
			deviceServerList.setModel(new AcopComboBoxModel(String.class));
			deviceServerList.setAutoscrolls(true);
			deviceServerList
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			deviceServerList.setSelectedValue(getEngine().getSelector()
					.getSelectedDeviceServer(), true);
			deviceServerList
					.addListSelectionListener(ListSelectionAdapter
							.nonAdjusting(e -> getEngine()
									.getSelector()
									.setSelectedDeviceServer(
											deviceServerList
													.getSelectedValue())));
		}
		return deviceServerList;
	}

	/**
	 * Short day, month and time format with no year, used for the rows of the event list.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			"dd.MM. HH:mm:ss");

	/**
	 * Multiple-interval selection lets the popup delete commands act on several events at once.
	 * The selector's event index changes only when exactly one row is selected, so a multi-row
	 * selection does not change the displayed event.
	 */
	@SuppressWarnings("unchecked")
	private JList<Integer> getEventList() {
		if (eventList == null) {
			eventList = new JList<>();
			eventList.setModel(new AcopComboBoxModel(Integer.class));
			eventList.setAutoscrolls(true);
			eventList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			eventList
					.setCellRenderer(DefaultListRenderer
							.with(v -> v, (c, v, i, s, f) -> {
								int val = (int) v;
								long utc = Utilities.toUTC(val);
								c.setText((i + 1) + ". "
										+ format.format(new Date(utc)));

								c.setToolTipText(new Date(utc).toString());
							}));

			eventList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
				if (eventList.getSelectedIndices().length == 1) {
					getEngine().getSelector().setSelectedEventIndex(
							eventList.getSelectedIndex());
				}
			}));
			// A popup mouse gesture opens the delete menu at the click point without changing the
			// selection.
			eventList.addMouseListener(MouseClickAdapter.popup(e -> getEventPopup().show(
							eventList, e.getX(), e.getY())));
			eventList.setSelectedIndex(getEngine().getSelector()
					.getSelectedEventIndex());
		}
		return eventList;
	}

	/**
	 * Both items pass all selected indices to the selector, which decides from each event's
	 * marking which ones are actually deleted.
	 */
	private JPopupMenu getEventPopup() {
		if (eventPopup == null) {
			eventPopup = new JPopupMenu();

			JMenuItem deleteDeletedEvents = new JMenuItem(
					"Delete Events Marked for Removal");
			deleteDeletedEvents
					.setToolTipText("Delete Selected Events Only Marked for Removal");
			deleteDeletedEvents.addActionListener(e -> getEngine()
					.getSelector().deleteEventsForDeletion(
							eventList.getSelectedIndices()));

			JMenuItem deleteNotKeptEvents = new JMenuItem("Delete Unkept Events");
			
			deleteNotKeptEvents.setToolTipText(
					"Delete Selected Events Not Marked to Be Kept");
			
			deleteNotKeptEvents.addActionListener(e -> getEngine()
					.getSelector().deleteEventsForNotKeeping(eventList.getSelectedIndices()));
			
			eventPopup.add(deleteDeletedEvents);
			eventPopup.add(deleteNotKeptEvents);
		}
		return eventPopup;
	}

	private JTextArea getHeaderInformation() {
		if (headerInformationArea == null) {
			headerInformationArea = new JTextArea();
			headerInformationArea.setAutoscrolls(false);
			headerInformationArea.setEditable(false);
		}
		return headerInformationArea;
	}

	private ChartOptionsDialog getChartOptionsDialog() {
		if (chartOptionsDialog == null) {
			chartOptionsDialog = new ChartOptionsDialog(this);
		}
		return chartOptionsDialog;
	}

	/**
	 * Extends the superclass bar once. Adding helpMenu after Options places it last, and the File
	 * menu gets the two CSV export items, a null entry and the exit item.
	 */
	@Override
	protected JMenuBar getApplicationMenuBar() {
		if (menubar == null) {
			menubar = super.getApplicationMenuBar();
			menubar.add(getNavigationMenu());

			menubar.add(createOptionsMenu());

			menubar.add(helpMenu);

			JMenuItem saveVisibleDataMI = new JMenuItem("Save Visible Data...");
			saveVisibleDataMI.setMnemonic('V');
			// "Visible" passes every channel currently on the chart to the engine; the "Selected"
			// item below passes the same array but calls storeSelectedChannel instead.
			saveVisibleDataMI.addActionListener(e -> {
				if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					getEngine().storeChannels(
							getCSVFileChooser().getSelectedFile(),
							getChart().getChannels());
				}
			});

			JMenuItem saveSelectedDataMI = new JMenuItem(
					"Save Selected Data...");
			saveSelectedDataMI.setMnemonic('S');
			saveSelectedDataMI.addActionListener(e -> {
				if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					getEngine().storeSelectedChannel(
							getCSVFileChooser().getSelectedFile(),
							getChart().getChannels());
				}
			});

			Utilities.addToMenu(fileMenu, saveVisibleDataMI, saveSelectedDataMI, null, getExitMenuItem());

		}
		return menubar;
	}

	private JFileChooser csvFileChooser;

	/**
	 * The single chooser is kept so later saves open in the last directory. The filter also
	 * accepts directories so the user can move through folders, and the ".csv" check ignores case,
	 * for example "DATA.CSV" matches.
	 */
	private JFileChooser getCSVFileChooser() {
		if (csvFileChooser == null) {
			csvFileChooser = new JFileChooser();
			FileFilter filter = new SimpleFileFilter("CSV data file", f -> f.isDirectory()
							|| f.getAbsolutePath().toLowerCase()
									.endsWith(".csv"));
			csvFileChooser.addChoosableFileFilter(filter);
			csvFileChooser.setFileFilter(filter);
		}
		return csvFileChooser;
	}

	/**
	 * navigateMenu is assigned before fillNavigationMenu runs, because that method calls
	 * getNavigationMenu again and would otherwise recurse without end. Setting "Important Only"
	 * after its listener is attached sends true to the selector.
	 */
	private JMenu getNavigationMenu() {
		if (navigateMenu == null) {
			navigateMenu = new JMenu("Navigate");
			navigateMenu.setMnemonic('N');

			importantContextsOnlyMI = new JCheckBoxMenuItem("Important Only");
			importantContextsOnlyMI
					.setActionCommand("importantContexts");
			importantContextsOnlyMI
					.setToolTipText("Show Only Important Contexts or Load All Contexts");
			importantContextsOnlyMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getSelector()::setImportantContextsOnly));
			importantContextsOnlyMI.setSelected(true);

			fillNavigationMenu(getEngine().getSelector().getDeviceContexts());
		}
		return navigateMenu;
	}

	/**
	 * The "Scale Data" item and the chart's "scaledChannels" property are kept in step both ways,
	 * so a change from either side shows in the other.
	 */
	private JMenu createOptionsMenu() {
		JMenu optionsMenu = new JMenu("Options");
		optionsMenu.setMnemonic('O');

		JCheckBoxMenuItem scaleMI = new JCheckBoxMenuItem("Scale Data");
		scaleMI.addItemListener(e -> {
			getChart().setScaledChannels(e.getStateChange() == ItemEvent.SELECTED);
		});
		scaleMI.setSelected(getChart().isScaledChannels());
		getChart().addPropertyChangeListener("scaledChannels", PropertyChangeListenerAdapter.b(scaleMI::setSelected));

		JMenuItem numberOfeventstMI = new JMenuItem("Number of Events...");
		numberOfeventstMI.setMnemonic('N');
		numberOfeventstMI.addActionListener(e -> {

			Object o = JOptionPane.showInputDialog(this,
					"Enter new max number of loaded events.\n"
							+ "Current value is '"
							+ getEngine().getSelector().getNumberOfEvents()
							+ "' events.", "Number of Events",
					JOptionPane.QUESTION_MESSAGE);
			// A null result means the dialog was cancelled and nothing changes. Zero or negative
			// input is turned into a NumberFormatException so it gets the same error dialog as
			// non-numeric text; for example "0" and "abc" are both rejected, while "50" sets the
			// limit to 50.
			if (o != null) {
				try {
					int events = Integer.parseInt(o.toString());

					if (events <= 0) {
						throw new NumberFormatException();
					}

					getEngine().getSelector().setNumberOfEvents(events);

				} catch (NumberFormatException e2) {
					JOptionPane.showMessageDialog(this, o
							+ " is not a valid number of events.",
							"Incorrect input", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Toggling the item forwards its new state to Selector.setVolatileBrowsing.
		JCheckBoxMenuItem volatileBrowsing = new JCheckBoxMenuItem("Volatile Browsing");
		volatileBrowsing.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getSelector()::setVolatileBrowsing));
		
		Utilities.addToMenu(optionsMenu, scaleMI, numberOfeventstMI, null, volatileBrowsing);
		
		return optionsMenu;

	}

	/**
	 * Rebuilds the menu with one radio item per context, all in one ButtonGroup. The current
	 * device context is selected again if it is still listed; otherwise the first item is selected
	 * and pushed to the selector. A null array leaves only the separator and "Important Only"; an
	 * empty array selects nothing.
	 */
	private void fillNavigationMenu(String contexts[]) {
		getNavigationMenu().removeAll();

		if (contexts != null) {
			ButtonGroup menuItemsGroup = new ButtonGroup();
			String context = getEngine().getSelector()
					.getSelectedDeviceContext();

			boolean itemSelected = false;

			for (final String s : contexts) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
				item.addActionListener(e -> 
					getEngine().getSelector().setSelectedDeviceContext(s));
	    

				getNavigationMenu().add(item);
				menuItemsGroup.add(item);

				// A match re-applies the context to the selector; if a name appears twice, the
				// ButtonGroup keeps the last matching item selected.
				if (context != null && context.equals(s)) {
					item.setSelected(true);
					getEngine().getSelector().setSelectedDeviceContext(context);
					itemSelected = true;
				}
			}

			if (contexts.length > 0 && !itemSelected) {
				// The cast holds because the first item added in the loop above is always a radio
				// item.
				JRadioButtonMenuItem item = (JRadioButtonMenuItem) getNavigationMenu()
						.getItem(0);
				item.setSelected(true);
				getEngine().getSelector()
						.setSelectedDeviceContext(contexts[0]);
			}
		}

		getNavigationMenu().addSeparator();
		getNavigationMenu().add(importantContextsOnlyMI);
	}

	/**
	 * The engine field is assigned before any listener is registered, because the widget getters
	 * called here call getEngine again and have to get this instance instead of building a second
	 * engine.
	 */
	@Override
	public EventArchiveEngine getEngine() {
		if (engine == null) {
			engine = new EventArchiveEngine(this);
			engine.setMessageHandler(new SmartMessageHandler(this));
			engine.addPropertyChangeListener("lastMessage", PropertyChangeListenerAdapter.s(getStatusLabel()::setText));
			engine.addPropertyChangeListener("lastMessage", PropertyChangeListenerAdapter.s(getErrorLabel()::setText));

			// Engine span changes move the date selector; getDateSelector wires the opposite
			// direction.
			engine.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getDateSelector()::setSelectedDateSpan));

			Selector sel = engine.getSelector();
			sel.addPropertyChangeListener("lockSelectedProperty", PropertyChangeListenerAdapter.b(getLockPropertiesCheckBox()::setSelected));

			// After the contexts are replaced, the first one is selected only if the selector has
			// none. That list selection then flows back into the selector through the list
			// listener.
			sel.addPropertyChangeListener("eventContexts", PropertyChangeListenerAdapter.p(e -> {
				((AcopComboBoxModel) getContextList().getModel())
						.setElements((String[])e);
				if (!getEngine().getSelector().hasEventContext()
						&& getContextList().getModel().getSize() > 0) {
					getContextList().setSelectedIndex(0);
				}
			}));

			sel.addPropertyChangeListener("selectedEventContext", PropertyChangeListenerAdapter.s(c -> getContextList().setSelectedValue(c, true)));

			// Replaces the properties and keeps the selector's chosen property when there is one;
			// otherwise row 0 is selected, which the list listener passes on to the selector.
			sel.addPropertyChangeListener("properties", PropertyChangeListenerAdapter.p(e -> {
				((AcopComboBoxModel) getPropertiesList().getModel())
						.setElements((String[])e);
				if (getPropertiesList().getModel().getSize() > 0) {
					String s = getEngine().getSelector()
							.getSelectedProperty();
					if (s != null) {
						getPropertiesList().setSelectedValue(s, true);
					} else {
						getPropertiesList().setSelectedIndex(0);
					}
				}
			}));

			sel.addPropertyChangeListener("selectedProperty", PropertyChangeListenerAdapter.s(c -> getPropertiesList().setSelectedValue(c, true)));

			// Same rule as for contexts: the first device is selected only when the selector has
			// no device yet.
			sel.addPropertyChangeListener("devices", PropertyChangeListenerAdapter.p(e -> {
				((AcopComboBoxModel) getDevicesList().getModel()).setElements((String[])e);
				if (!getEngine().getSelector().hasDevice()
						&& getDevicesList().getModel().getSize() > 0) {
					getDevicesList().setSelectedIndex(0);
				}
			}));

			sel.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.s(c -> getDevicesList().setSelectedValue(c, true)));

			sel.addPropertyChangeListener("triggerStatus", e -> updateTriggerStatus());

			sel.addPropertyChangeListener("deviceServers", PropertyChangeListenerAdapter.p(((AcopComboBoxModel) getDeviceServerList().getModel())::setElements));

			sel.addPropertyChangeListener("selectedDeviceServer", PropertyChangeListenerAdapter.s(c -> getDeviceServerList().setSelectedValue(c, true)));

			// A null array clears the list and shows a total of 0. Otherwise the int stamps are
			// boxed into an Integer array for the model, so 3 stamps give "Total Events: 3".
			sel.addPropertyChangeListener("events", PropertyChangeListenerAdapter.p((int[] e) -> {
				if (e == null) {
					numberOfEventsLabel.setText("Total Events: 0");
					((AcopComboBoxModel) getEventList().getModel()).setElements(new Integer[0]);
				} else {
					numberOfEventsLabel.setText("Total Events: " + e.length);
					((AcopComboBoxModel) getEventList().getModel())
							.setElements(IntStream.of(e).mapToObj(Integer::valueOf).toArray(Integer[]::new));
				}
			}));

			sel.addPropertyChangeListener("selectedEventIndex", PropertyChangeListenerAdapter.p(getEventList()::setSelectedIndex));

			// "Update Comment" is enabled only for an event index of 0 or more, so -1 (no event)
			// disables it.
			sel.addPropertyChangeListener("selectedEventIndex", PropertyChangeListenerAdapter.p(c -> getSendHeaderCommentButton().setEnabled((Integer) c >= 0)));

			// After the header text is replaced, both scroll bars are reset so the new text is
			// shown from its top-left corner.
			sel.addPropertyChangeListener("headerInformation", PropertyChangeListenerAdapter.s(header -> {
				getHeaderInformation().setText(header);

				getHeaderInformationScrollPane().getVerticalScrollBar()
						.setValue(0);

				getHeaderInformationScrollPane().getHorizontalScrollBar()
						.setValue(0);
			}));

			// The data listener moves from the old video channel to the new one, so only the
			// current channel drives the video view. The control panel appears only for more than
			// one frame: a single frame or a null channel hides it.
			sel.addPropertyChangeListener("videoChannel", PropertyChangeListenerAdapter.pt((name, oldValue, newValue) -> {
				VideoChannel o = ((VideoChannel)oldValue);
				VideoChannel n = ((VideoChannel)newValue);

				Optional.ofNullable(o).ifPresent( c -> c.removePropertyChangeListener(selectedChannelListener));
				Optional.ofNullable(n).ifPresent( c -> c.addPropertyChangeListener(selectedChannelListener));

				getVideoControlPanel().setChannel(n);
				getVideoControlPanel().setVisible(n != null && n.getNumberOfFrames() > 1);
			}));

			// Moves the data listener to the new EAV channel and rebuilds the chart, header and
			// timestamp through setEAVChannel. The video control panel is also given this channel,
			// so whichever of the two channel events fires last owns the panel.
			sel.addPropertyChangeListener("eavChannel", PropertyChangeListenerAdapter.pt((name, oldValue, newValue) -> {
				EAVChannel o = ((EAVChannel)oldValue);
				EAVChannel n = ((EAVChannel)newValue);

				Optional.ofNullable(o).ifPresent( c -> c.removePropertyChangeListener(listener));
				Optional.ofNullable(n).ifPresent( c -> c.addPropertyChangeListener(listener));

				setEAVChannel(n);

				
				getVideoControlPanel().setChannel(n);
				getVideoControlPanel().setVisible(n != null && n.getNumberOfFrames() > 1);
			}));

			// A null header leaves the tabs as they are. A video event enables and selects only
			// the video tab; a non-video event leaves the video tab for the chart tab if it was
			// showing.
			sel.addPropertyChangeListener("selectedEventHeader", PropertyChangeListenerAdapter.p(header -> {
				if (header == null) {
					return;
				}

				boolean video = ((EventHeader) header).isVideo();
				dataDisplayTabbedPanel.setEnabledAt(0, !video);
				dataDisplayTabbedPanel.setEnabledAt(1, !video);
				dataDisplayTabbedPanel.setEnabledAt(2, video);

				if (video) {
					dataDisplayTabbedPanel.setSelectedIndex(2);
				} else {
					if (dataDisplayTabbedPanel.getSelectedIndex() == 2) {
						dataDisplayTabbedPanel.setSelectedIndex(0);
					}
				}
			}));

			sel.addPropertyChangeListener("selectedEventIndex", PropertyChangeListenerAdapter.p(getEventList()::setSelectedIndex));

			// A null comment resets both views and clears the Keep box. Otherwise Comment splits
			// the text, the views show its static text and comment joined by a space, and the box
			// is ticked only for Status.KEEP.
			sel.addPropertyChangeListener("selectedEventComment", PropertyChangeListenerAdapter.s(comment -> {
				String plainComment;

				if (comment == null) {
					comment = "Comment: N/A";
					plainComment = "No Comment";
					getEventStatusBox().setSelected(false);
				} else {
					Comment c = new Comment(comment);
					getEventStatusBox().setSelected(
							c.getStatus() == Comment.Status.KEEP);
					plainComment = c.getStaticText() + " " + c.getComment();
					comment = "Comment: " + plainComment;
				}

				commentLabel.setText(comment);
				commentLabel.setToolTipText(comment);
				getLeftCommentLabel().setText(plainComment);
				getLeftCommentLabel().setToolTipText(plainComment);
			}));

			// Menu items whose action command equals the new context are selected. Separators come
			// back from getItem as null and are filtered out; radio items without a set command
			// report their text, which is the context name.
			sel.addPropertyChangeListener("selectedDeviceContext", PropertyChangeListenerAdapter.p(ctx -> {
				if (ctx == null) {
					setTitle(APPLICATION_NAME);
				} else {
					setTitle(APPLICATION_NAME + ": " + ctx);

					IntStream.range(0, getNavigationMenu().getItemCount())
						.mapToObj(i -> getNavigationMenu().getItem(i))
						.filter(item -> item != null && item.getActionCommand().equals((String)ctx))
						.findFirst()
						.ifPresent(item -> item.setSelected(true));
				}
			}));

			sel.addPropertyChangeListener("deviceContexts", PropertyChangeListenerAdapter.p(this::fillNavigationMenu));
		}
		return engine;
	}

	/**
	 * The chart is cleared unless "Hold Graph" is ticked, so with hold set, each newly selected
	 * event adds another trace. The text area is always cleared, and a null channel ends the
	 * method right after this clearing.
	 */
	private void setEAVChannel(EAVChannel channel) {
		try {
			if (!getHoldGraphCheckBox().isSelected()) {
				emptyChart();
			}

			getDataTextDisplay().setText("");

			if (channel == null) {
				return;
			}

			getHeaderInformation().setText(
					channel.getHeaderInfo().getDhs().toString());

			// The timestamp is used as milliseconds for the Date below, so integer division gives
			// whole seconds: 1500 ms shows as 1.
			getHeaderInformation().append(
					"\nTimestamp\t: " + (channel.getTimestamp() / 1000));

			getHeaderInformation().append(
					"\nSystemstamp: " + channel.getSystemStamp());

			String timestamp = timestampFormat.format(new Date(channel
					.getTimestamp()));
			getTimestampLabel().setText("Data Timestamp: " + timestamp);
			getTimestampLabel().setToolTipText(timestamp);

			// String data can only be shown as text: select "Text View" and disable "Chart View"
			if (channel.isStringType()) {
				dataDisplayTabbedPanel.setSelectedIndex(1);
				dataDisplayTabbedPanel.setEnabledAt(0, false);
			} else {
				dataDisplayTabbedPanel.setEnabledAt(0, true);
			}

			getChart().addChannel(channel);

			// If the text tab is already showing, the text is computed here on the calling thread
			// rather than through the executor.
			if (dataDisplayTabbedPanel.getSelectedIndex() == 1) {
				getDataTextDisplay().setText(channel.getTextData());
			}

			getChart().setXAutoScale(true);

			EAVChannel[] channels = getChart().getChannels();

			// The sentinels stay unchanged only if no channel reports a smaller min or larger max.
			// With channels spanning 0 to 10 and -5 to 3, the default range becomes -5 to 10.
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			for (EAVChannel c : channels) {
				min = Math.min(min, c.getMin());
				max = Math.max(max, c.getMax());
			}

			if(min != Double.MAX_VALUE) {
				getChartOptionsDialog().getScalePanel().setDefaultMin(min);				
			}else {
				// Fallback: the manual range uses the channel's own min, while the stored default
				// uses its default min; the max branch follows the same rule.
				min = channel.getMin();
				getChartOptionsDialog().getScalePanel().setDefaultMin(channel.getDefaultMin());				
			}

			if(max != -Double.MAX_VALUE) {
				getChartOptionsDialog().getScalePanel().setDefaultMax(max);
			}else {
				max = channel.getMax();
				getChartOptionsDialog().getScalePanel().setDefaultMax(channel.getDefaultMax());				
			}

			// With auto scale on, the chart finds the y range itself; otherwise the computed min
			// and max go to the scale panel, whose "min" and "max" listeners apply them to the
			// chart.
			if (getAutoScaleCheckBox().isSelected()) {
				getChart().setYAutoScale(true);

			} else {
				getChartOptionsDialog().getScalePanel().setMin(min);
				getChartOptionsDialog().getScalePanel().setMax(max);
				getChartOptionsDialog().getScalePanel().setMin(min);
			}
		} catch (Exception ex) {
			// Any failure while filling the views is passed to the engine's exception reporting
			// instead of propagating to the caller.
			engine.reportException(ex);
		}
	}

	/**
	 * Every channel is removed from the chart and then destroyed; the cast assumes the chart holds
	 * only EAVChannel instances.
	 */
	private void emptyChart() {
		ScatterChannel[] chs = getChart().getChannels();

		for (ScatterChannel c : chs) {
			getChart().removeChannel((EAVChannel) c);
			c.destroy();
		}
	}

	/**
	 * User span changes are forwarded to engine.setSelectedDateSpan; the size is fixed at 50 by
	 * 200.
	 */
	private DateSelector getDateSelector() {
		if (dateSelector == null) {
			dateSelector = new DateSelector(false, true, true);

			dateSelector
					.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getEngine()::setSelectedDateSpan));

			dateSelector.setRecentView(false, false);
			dateSelector.setAllowFuture(true);
			Utilities.setFixedSize(dateSelector, new Dimension(50, 200));
		}
		return dateSelector;
	}

	private VideoControlPanel getVideoControlPanel() {
		if (videoControlPanel == null) {
			videoControlPanel = new VideoControlPanel();
		}
		return videoControlPanel;
	}

	private JPanel getVideoPanel() {
		if (videoPanel == null) {
			videoPanel = new JPanel(new GridBagLayout());
			videoPanel.add(getVideo(),
					gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 1, 2));
		}
		return videoPanel;
	}

	private AcopVideo getVideo() {
		if (dataVideo == null) {
			dataVideo = new AcopVideo();
		}
		return dataVideo;
	}

	/**
	 * The chart pushes its y range, autoscale, axis style and display options into the dialog
	 * panels, and those panels push user edits back. dataGraphDisplay is assigned before
	 * getChartOptionsDialog runs because that dialog's panels call getChart during setup.
	 */
	private EAVChart getChart() {
		if (dataGraphDisplay == null) {
			dataGraphDisplay = new EAVChart();
			dataGraphDisplay.addPropertyChangeListener("yRangeMin", PropertyChangeListenerAdapter.d(getChartOptionsDialog().getScalePanel()::setMin));
			dataGraphDisplay.addPropertyChangeListener("yRangeMax", PropertyChangeListenerAdapter.d(getChartOptionsDialog().getScalePanel()::setMax));
			dataGraphDisplay.addPropertyChangeListener("yAutoScale", PropertyChangeListenerAdapter.b(getChartOptionsDialog().getScalePanel()::setAutoScale));
			dataGraphDisplay.addPropertyChangeListener("axisStyle", PropertyChangeListenerAdapter.p(getChartOptionsDialog().getScalePanel()::setStyle));
			dataGraphDisplay.addPropertyChangeListener("bestScale", PropertyChangeListenerAdapter.b(getChartOptionsDialog().getChartOptionsPanel()::setUseBestScale));
			dataGraphDisplay.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getChartOptionsDialog().getChartOptionsPanel()::setShowGrid));
			dataGraphDisplay.addPropertyChangeListener("displayMode", PropertyChangeListenerAdapter.p(getChartOptionsDialog().getChartOptionsPanel()::setLineDisplayMode));
			dataGraphDisplay.addPropertyChangeListener("chubbyLines", PropertyChangeListenerAdapter.b(getChartOptionsDialog().getChartOptionsPanel()::setChubbyLines));
		}

		return dataGraphDisplay;
	}

	private JButton getSendTriggerButton() {
		if (sendTriggerButton == null) {
			sendTriggerButton = new JButton("Send Trigger");
			sendTriggerButton.setToolTipText("Send trigger");
			sendTriggerButton.setMargin(new Insets(2, 4, 2, 4));
			// The dialog is seeded with the "server/device/property" path; a null result means it
			// was cancelled. After a trigger is sent, the selected event is reloaded.
			sendTriggerButton.addActionListener(e -> {

				Trigger s = TriggerDialog.show(this,
						getEngine().getSelector().getSelectedDeviceServer()
								+ "/"
								+ getEngine().getSelector().getSelectedDevice()
								+ "/"
								+ getEngine().getSelector()
										.getSelectedProperty(), null, this);

				if (s != null) {
					getEngine().getSelector().sendTrigger(s);
					getEngine().getSelector().reloadSelectedEvent();
				}
			});
			// Starts disabled; updateTriggerStatus enables it once the selector publishes a
			// trigger status.
			sendTriggerButton.setEnabled(false);
		}
		return sendTriggerButton;
	}

	private JButton getStopTriggerButton() {
		if (stopTriggerButton == null) {
			stopTriggerButton = new JButton("Stop Trigger");
			stopTriggerButton.setToolTipText("Stop trigger");
			stopTriggerButton.setMargin(new Insets(2, 4, 2, 4));
			// After the trigger is stopped, the selected event is reloaded so the views pick up
			// the change.
			stopTriggerButton.addActionListener(e -> {
				getEngine().getSelector().stopTrigger();
				getEngine().getSelector().reloadSelectedEvent();
			});
		
			stopTriggerButton.setEnabled(false);
		}
		return stopTriggerButton;
	}

	private JLabel getTriggerStatusLabel() {
		if (triggerStatusLabel == null) {
			triggerStatusLabel = new JLabel("Trigger Status: N/A");
			triggerStatusLabel
					.setToolTipText("Trigger Status: 0 = trigger stop, >0 = trigger in progress");
		}
		return triggerStatusLabel;
	}

	/**
	 * Status 0 or below enables Send and colours the label green; above 0 enables Stop and colours
	 * it red. -1 is shown as "N/A", so 3 gives a red "Trigger Status: 3" and -1 a green "Trigger
	 * Status: N/A".
	 */
	private void updateTriggerStatus() {
		int triggerStatus = engine.getSelector().getTriggerStatus();

		if (triggerStatus <= 0) {
			getSendTriggerButton().setEnabled(true);
			getStopTriggerButton().setEnabled(false);
			getTriggerStatusLabel().setForeground(Color.GREEN);
		} else {
			getStopTriggerButton().setEnabled(true);
			getSendTriggerButton().setEnabled(false);
			getTriggerStatusLabel().setForeground(Color.RED);
		}

		String text;

		if (triggerStatus == -1) {
			text = "N/A";
		} else {
			text = String.valueOf(triggerStatus);
		}

		getTriggerStatusLabel().setText("Trigger Status: " + text);
	}

	private JButton getSendHeaderCommentButton() {
		if (sendCommentButton == null) {
			sendCommentButton = new JButton("Update Comment");
			sendCommentButton.setToolTipText("Update Header Comment");
			sendCommentButton.setMargin(new Insets(2, 4, 2, 4));
			// The dialog receives the event context, the event as a string and its current
			// comment; null means cancelled. Otherwise the comment is sent and the event reloaded,
			// which refreshes the comment views.
			sendCommentButton.addActionListener(e -> {

				String s = CommentDialog.show(getEngine().getSelector()
						.getSelectedEventContext(), getEngine().getSelector()
						.getSelectedEventAsString(), getEngine().getSelector()
						.getSelectedEventComment(), this);

				if (s != null) {
					getEngine().getSelector().sendComment(s);
					getEngine().getSelector().reloadSelectedEvent();
				}
			});
			sendCommentButton.setEnabled(false);
		}
		return sendCommentButton;
	}

	private JTextArea getDataTextDisplay() {
		if (dataTextDisplay == null) {
			dataTextDisplay = new JTextArea();
			dataTextDisplay.setEditable(false);
		}
		return dataTextDisplay;
	}

	/**
	 * Gets the autoscaling options check box.
	 * 
	 * @return The autoscaling options check box.
	 */
	public JCheckBox getAutoScaleCheckBox() {
		if (autoScaleCheckBox == null) {
			autoScaleCheckBox = new JCheckBox("Auto Scale");
			autoScaleCheckBox.setToolTipText("Enable auto scale on the chart");
			// The min and max fields are enabled from the scale panel's own autoscale flag, while
			// both chart axes follow the check box.
			autoScaleCheckBox.addActionListener(e -> {
				getChartOptionsDialog().getScalePanel()
						.setMinMaxEnabled(!getChartOptionsDialog().getScalePanel().isAutoScale());

				getChart().setXAutoScale(autoScaleCheckBox.isSelected());
				getChart().setYAutoScale(autoScaleCheckBox.isSelected());

			});
		}
		return autoScaleCheckBox;
	}

	/**
	 * When ticked, setEAVChannel skips emptyChart, so earlier traces stay on the chart.
	 */
	private JCheckBox getHoldGraphCheckBox() {
		if (holdGraphCheckBox == null) {
			holdGraphCheckBox = new JCheckBox("Hold Graph");
			holdGraphCheckBox
					.setToolTipText("Keep the current graphs visible all the time");
		}
		return holdGraphCheckBox;
	}

	/**
	 * Gets the default scale button.
	 * 
	 * @return The default scale button.
	 */
	public JButton getDefaultScaleButton() {
		if (defaultScaleButton == null) {
			defaultScaleButton = new JButton("Default Scale");
			defaultScaleButton.setToolTipText("Apply default scale");
			defaultScaleButton.setActionCommand("defaultScale");
			// Auto scale is turned off first so the default max and min, set by setEAVChannel or
			// the initial 15000 and 0, take effect on the chart through the panel's listeners.
			defaultScaleButton.addActionListener(e -> {
				getChartOptionsDialog().getScalePanel().setAutoScale(false);
				getChartOptionsDialog().getScalePanel().setMax(getChartOptionsDialog().getScalePanel().getDefaultMax());
				getChartOptionsDialog().getScalePanel().setMin(getChartOptionsDialog().getScalePanel().getDefaultMin());
			});
		}
		return defaultScaleButton;
	}

	private JButton getLegendButton() {
		if (legendButton == null) {
			legendButton = new JButton("Legend...");
			legendButton.setToolTipText("Show Legend");
			// The legend dialog is created on first use and reused afterwards.
			legendButton.addActionListener(e -> {
				if (legendDialog == null) {
					legendDialog = new LegendDialog(getChart());
				}
				legendDialog.setVisible(true);
				legendDialog.toFront();
			});
		}
		return legendButton;
	}

	@Override
	protected String getURL() {
		// The application's help page name is appended to the base URL from the superclass.
		return super.getURL() + "EventArchiveViewer.html";
	}

	/*
	 * Chart options
	 */
	private class ChartOptionsDialog extends AutoScalableDialog {
		private static final long serialVersionUID = 38519261763104580L;
		private ScalePanel scalePanel;
		private ChartOptionsPanel chartOptionsPanel;

		/**
		 * Constructor.
		 * 
		 * @param owner
		 *            The owner of the dialog.
		 */
		public ChartOptionsDialog(Window owner) {
			super(owner);
			setTitle("Chart Options");
			setSize(400, 260);
			setLocationRelativeTo(this);

			JPanel optionsDialogContent = new JPanel(new GridBagLayout());
			JPanel contentPane = new JPanel(new GridBagLayout());
			
			contentPane
					.add(getScalePanel(), gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 1, 9, 9, 9, 5));
			contentPane
					.add(getChartOptionsPanel(), gbc(1, 0, 1, 1, 0.1, 1, GridBagConstraints.EAST, 1, 9, 5, 9, 9));
			optionsDialogContent.add(contentPane, gbc(0, 0, 2, 1, 0.9, 0.9,
					GridBagConstraints.CENTER, 1));

			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(e -> dispose());
			optionsDialogContent.add(closeButton,
					gbc(1, 1, 1, 1, 0.1, 0.1, GridBagConstraints.EAST, 0, 0, 0,
							11, 11));
			setContentPane(optionsDialogContent);

		}

		/**
		 * Gets the scalePanel.
		 * 
		 * @return The scalePanel.
		 */
		private ScalePanel getScalePanel() {
			// Listeners are registered before the initial 0 to 15000 range is set, so that range
			// reaches the chart. The "autoScale" value drives the min and max fields, both chart
			// axes and the toolbar check box together.
			if (scalePanel == null) {
				scalePanel = new ScalePanel();
				scalePanel.setDefaultMax(15000);
				scalePanel.setDefaultMin(0);
				scalePanel.setRelativeScaleMode(true);
				scalePanel.setBorder(BorderFactory.createTitledBorder("Chart Scale"));
				scalePanel.setAvailableStyles(new AcopGraphStyleEnum[] { AcopGraphStyleEnum.LinLin, AcopGraphStyleEnum.LinLog });
				scalePanel.setStyleComboRenderer(new StyleComboRenderer());
				scalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.notb(scalePanel::setMinMaxEnabled));
				scalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getChart()::setXAutoScale));
				scalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getChart()::setYAutoScale));
				scalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getAutoScaleCheckBox()::setSelected));
				scalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(getChart()::setYRangeMax));
				scalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(getChart()::setYRangeMin));
				scalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(getChart()::setAxisStyle));
				scalePanel.setMax(15000);
				scalePanel.setMin(0);
			}
			return scalePanel;
		}

		/**
		 * Gets the chartOptionsPanel.
		 * 
		 * @return The chartOptionsPanel.
		 */
		private ChartOptionsPanel getChartOptionsPanel() {
			// Listeners are attached before the defaults are set, so best scale, grid and
			// poly-line mode are applied to the chart. A null line display mode is never
			// forwarded.
			if (chartOptionsPanel == null) {
				chartOptionsPanel = new ChartOptionsPanel();
				chartOptionsPanel.setBorder(BorderFactory
						.createTitledBorder("Chart Options"));
				chartOptionsPanel.setTextView(false);
				chartOptionsPanel.setExtraDigitsView(false);
				chartOptionsPanel.addPropertyChangeListener("useBestScale", PropertyChangeListenerAdapter.b(getChart()::setBestScale));
				chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getChart()::setShowGrid));
				chartOptionsPanel.addPropertyChangeListener("lineDisplayMode", 
						PropertyChangeAdapter.condition(e -> chartOptionsPanel.getLineDisplayMode() != null, PropertyChangeListenerAdapter.p(getChart()::setLineDisplayMode)));
				chartOptionsPanel.addPropertyChangeListener("chubbyLines", PropertyChangeListenerAdapter.b(getChart()::setChubbyLines));

				chartOptionsPanel.setUseBestScale(true);
				chartOptionsPanel.setShowGrid(true);
				chartOptionsPanel.setLineDisplayMode(AcopDisplayMode.PolyLine);
			}
			return chartOptionsPanel;
		}
	}

    /**
     * Attached only to the current EAV channel. On "tineData" or "tineStringData" it refreshes
     * text (if the text tab is showing), header and timestamp on the Swing thread.
     */
    private PropertyChangeListener listener = evt -> {
    	Utilities.executeOnSwingThread(() -> {
			String propertyName = evt.getPropertyName();

			if ("tineData".equals(propertyName)
					|| "tineStringData".equals(propertyName)) {
				EAVChannel channel = ((EAVChannel) evt.getSource());

				if (dataDisplayTabbedPanel.getSelectedIndex() == 1) {
					getDataTextDisplay().setText(channel.getTextData());
				}

				getHeaderInformation().setText(
						channel.getHeaderInfo().toString());

				getHeaderInformation().append(
						"\nTimestamp: " + (channel.getTimestamp() / 1000));

				getHeaderInformation().append(
						"\nSystem Stamp: " + channel.getSystemStamp());

				String timestamp = timestampFormat.format(new Date(channel
						.getTimestamp()));
				getTimestampLabel().setText("Data Timestamp: " + timestamp);
				getTimestampLabel().setToolTipText(timestamp);
			}
		});
	};

    /**
     * Attached only to the current video channel; each "data" change passes the channel's latest
     * data to the video view.
     */
    private PropertyChangeListener selectedChannelListener = evt -> {
    	if ("data".equals(evt.getPropertyName())) {
			getVideo().updateValue(((VideoChannel) evt.getSource()).getData());
		}
	};

}
