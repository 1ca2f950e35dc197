/*
 * Builds a Swing window for browsing archived events: the user picks an archive server from a
 * menu, then a device server, device, context, property and date span, and the chosen event's data
 * is shown as a chart and as text. Every selection made in the view is handed to a
 * PostMortemEngine, and the engine reports back through named property-change events that one
 * listener in getEngine routes to the matching list, text area or label. Components are built
 * lazily by get methods, and the chart, scale panel, chart options panel and auto-scale check box
 * keep each other in step through property-change listeners. The window can also send trigger and
 * header comments through two reusable dialogs, and it prints itself as one scaled page.
 */
package de.pellerio.tine.apps;

import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.AcopChartReorg;
import de.pellerio.acop.displayers.chart.AcopChartConsumer;
import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.acop.displayers.chart.LinLogStyle;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.postmortem.PMConfiguration;
import de.pellerio.tine.apps.postmortem.PostMortemEngine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Post Mortem application
 * 
 */
public class PostMortem extends JFrame implements Printable {

	private static final long serialVersionUID = -4144392592277734201L;
	/**
	 * Root pane of the window, created once by getContentPanel and installed as the frame's
	 * content pane in initialize.
	 */
	private JPanel contentPanel;
    /**
     * Split pane with the selection controls on the left and the data display on the right; it is
     * kept as a field so the deferred divider placement can reach it.
     */
    private JSplitPane mainPane;

    /**
     * The <code>ArchiveServerAction</code> tie an ArchiveServer configuration with a menu item
     * 
     */
    class ArchiveServerAction extends AbstractAction {

		private static final long serialVersionUID = 2280316325430400537L;
		/**
		 * Server configuration this menu entry selects; its getEventServer value is also the
		 * entry's text.
		 */
		private PMConfiguration config;

        /**
         * Constructor
         * 
         * @param c the ArchiveServer configuration linked with this menu item
         */
        public ArchiveServerAction(PMConfiguration c) {
            // The server name becomes the action's name, which a menu item built from this action
            // shows as its label.
            super(c.getEventServer());
            this.config = c;
        }

        /*
         * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Choosing the entry hands its configuration to the engine; the button group in
            // getArchiveServerMenu keeps only that entry checked.
            getEngine().setSelectedArchiveServer(config);
        }

    }

    /**
     * Each component below stays null until its get method first builds it, so code should reach
     * them through the getters rather than the fields.
     */
    private JMenuBar MainMenuBar = null;
    private JMenu fileMenu = null;
    private JMenuItem printMenuItem = null;
    private JMenuItem defaultPrinterMenuItem = null;
    private JMenuItem exitMenuItem = null;
    private JMenu archiveServerMenu = null;
    private JScrollPane deviceServerScrollPane = null;
    private JScrollPane deviceListScrollPane = null;
    private JScrollPane propertiesListScrollPane = null;
    private JScrollPane contextListScrollPane = null;
    private JScrollPane eventListScrollPane = null;
    private JList deviceServerList = null;
    private JList deviceList = null;
    private JList propertiesList = null;
    private JList contextList = null;
    private JList eventList = null;
    private JScrollPane headerInformationScrollPane = null;
    private JTextArea headerInformation = null;
    private JButton headerSendComment = null;    
    private JButton sendTriggerButton = null;
    private JScrollPane dataTextDisplyScrollPane = null;
    private JTextArea dataTextDisplay = null;
    private JCheckBox dataIndexedCheckBox = null;
    private JButton chartOptionsButton;
    private JCheckBox autoScaleCheckBox = null;
    private JButton defaultScaleButton = null;
    /**
     * Chart view of the event data; the consumer below is the channel through which the engine's
     * data reaches it.
     */
    private AcopChartReorg dataGraphDisplay = null;
    private AcopChartConsumer consumer = null;
    private JDialog chartOptionsDialog;
    private ScalePanel scalePanel;
    private ChartOptionsPanel chartOptionsPanel;
    /**
     * Trigger dialog, its comment area and its title label are built together when
     * getSendTriggerDialog first runs.
     */
    private JDialog sendTriggerDialog = null;
    private JTextArea triggerComment = null;
    private JLabel triggerDialogTitle = null;
    /**
     * Header-comment dialog and its parts, built together when getSendHeaderDialog first runs.
     */
    private JDialog sendHeaderDialog = null;
    private JTextArea headerComment = null;
    private JLabel headerDialogTitle = null;
    private DateSelector dateSelector = null;
    private JLabel statusLabel = null;

    /**
     * Single engine instance created by getEngine; every selection made in this window is pushed
     * into it, and every display update comes from its property-change events.
     */
    private PostMortemEngine engine;
    /**
     * Kept for the life of the window and passed to both the print dialog and each print call, so
     * settings chosen in the dialog carry over to later prints, including the default-printer
     * path.
     */
    private PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();

    /**
     * The main method
     * 
     * @param args
     */
    public static void main(final String[] args) {
        // The frame is built and shown on the event dispatch thread, as Swing requires for
        // creating components.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PostMortem application = new PostMortem();
                application.setVisible(true);
            }
        });
    }

    /**
     * This is the default constructor
     */
    public PostMortem() {
        super();
        initialize();
    }

    /**
     * Initialize the application
     */
    private void initialize() {

        // Closing the window ends the whole JVM, the same as the Exit menu item.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The menu bar is built first: building it creates the engine and registers the
        // archive-server listener before anything asks the engine for servers.
        setJMenuBar(getMainMenuBar());
        setSize(1200, 600);
        setTitle("Post Mortem Display");
        // Building the content panel creates every list and display and links each one to the
        // engine through its listeners.
        setContentPane(getContentPanel());
        // The returned array is discarded; the call comes after the menu's 'archiveServers'
        // listener is registered, so any such change it fires rebuilds the menu.
        getEngine().getArchiveServers();
        // The lists start disabled and are re-enabled only when the engine fires 'searching' with
        // false.
        setControlsEnabled(false);
        // Hands the engine the selector's current span directly, whether or not the selector fired
        // 'selectedDateSpan' while it was being built.
        getEngine().setSelectedDateSpan(getDateSelector().getSelectedDateSpan());
    }

    /**
     * Create the full controls panel for device and channel selection
     * 
     * @return
     */
    private JPanel getContentPanel() {

        // Built only on the first call; later calls return the same panel.
        if (contentPanel == null) {

            // content panel
            contentPanel = new JPanel(new BorderLayout());

            // create the device names panel
            JPanel deviceSelectionPanel = new JPanel(new GridLayout(2, 2, 5, 5));
            // border
            deviceSelectionPanel.setBorder(BorderFactory.createTitledBorder("Device Selection"));

            // devices server
            JPanel deviceServersPanel = new JPanel(new BorderLayout());
            JLabel deviceSelectionLabel = new JLabel("Device Servers", JLabel.CENTER);
            deviceServersPanel.add(deviceSelectionLabel, BorderLayout.NORTH);
            deviceServerScrollPane = new JScrollPane(getDeviceServerList());
            deviceServersPanel.add(deviceServerScrollPane, BorderLayout.CENTER);
            // The 2x2 grid fills row by row in add order: device servers and devices on top,
            // context and properties below.
            deviceSelectionPanel.add(deviceServersPanel);

            // devices
            JPanel devicesPanel = new JPanel(new BorderLayout());
            JLabel deviceListLabel = new JLabel("Devices", JLabel.CENTER);
            devicesPanel.add(deviceListLabel, BorderLayout.NORTH);
            deviceListScrollPane = new JScrollPane(getDevicesList());
            devicesPanel.add(deviceListScrollPane, BorderLayout.CENTER);
            deviceSelectionPanel.add(devicesPanel);

            // context
            JPanel contextPanel = new JPanel(new BorderLayout());
            JLabel contextListLabel = new JLabel("Context", JLabel.CENTER);
            contextPanel.add(contextListLabel, BorderLayout.NORTH);
            contextListScrollPane = new JScrollPane(getContextList());
            contextPanel.add(contextListScrollPane, BorderLayout.CENTER);
            deviceSelectionPanel.add(contextPanel);

            // properties
            JPanel propertiesPanel = new JPanel(new BorderLayout());
            JLabel propertiesListLabel = new JLabel("Properties", JLabel.CENTER);
            propertiesPanel.add(propertiesListLabel, BorderLayout.NORTH);
            propertiesListScrollPane = new JScrollPane(getPropertiesList());
            propertiesPanel.add(propertiesListScrollPane, BorderLayout.CENTER);
            deviceSelectionPanel.add(propertiesPanel);

            // controls panel
            JPanel cp = new JPanel(new GridBagLayout());
            // In the left-hand controls area, the device grid takes row 0 with vertical weight
            // 0.7, and the date selector takes row 1 with weight 0 so it keeps its fixed height.
            // The event and header panels fill column 1 across both rows.
            cp.setBorder(BorderFactory.createEtchedBorder());

            // add the device selection panel
            cp.add(deviceSelectionPanel, new GridBagConstraints(0, 0, 1, 1, 0.2, 0.7, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // add the date selector
            cp.add(getDateSelector(), new GridBagConstraints(0, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

            // the middle panel
            JPanel middlePanel = new JPanel(new GridLayout(2, 1));

            // add the trigger list panel
            JPanel eventSelectionPanel = new JPanel(new BorderLayout());
            // border
            eventSelectionPanel.setBorder(BorderFactory.createTitledBorder("Event Selection"));
            // The event list shares the upper half of the middle column's 2x1 grid with its Send
            // Trigger button; the header panel takes the lower half.
            eventListScrollPane = new JScrollPane(getEventList());
            eventSelectionPanel.add(eventListScrollPane, BorderLayout.CENTER);
            eventSelectionPanel.add(getSendTriggerButton(), BorderLayout.SOUTH);
            middlePanel.add(eventSelectionPanel);

            // the header information and send comment panel
            JPanel headerInformationPanel = new JPanel(new BorderLayout());
            // border
            headerInformationPanel.setBorder(BorderFactory.createTitledBorder("Header Information"));            
            // Calling getHeaderInformation here also builds the send-header dialog, because that
            // getter checks the dialog's visibility on every call.
            headerInformationScrollPane = new JScrollPane(getHeaderInformation());
            headerInformationPanel.add(headerInformationScrollPane, BorderLayout.CENTER);
            headerInformationPanel.add(getSendHeaderCommentButton(), BorderLayout.SOUTH);
            middlePanel.add(headerInformationPanel);

            // add the middle panel
            cp.add(middlePanel, new GridBagConstraints(1, 0, 1, 2, 0.1, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // right panel
            JPanel dataDisplayPanel = new JPanel(new BorderLayout());
            JPanel dataDisplayControlPanel = new JPanel(new GridBagLayout());
            // chart options button
            chartOptionsButton = new JButton("Chart Options...");
            chartOptionsButton.setToolTipText("Detailed options");
            // Opens the shared options dialog. A dialog closed with dispose can be shown again by
            // setVisible, so the same scale and options panels reappear with their current values.
            chartOptionsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getChartOptionsDialog().setVisible(true);
                    getChartOptionsDialog().toFront();
                }
            });
            // tabbed panel
            JTabbedPane dataDisplayTabbedPanel = new JTabbedPane();
            JPanel chartPanel = new JPanel(new GridBagLayout());
            // The chart spans three columns and two rows and takes all extra space; row 2 holds
            // the auto-scale box, the default-scale button and the options button in columns 0 to
            // 2.
            chartPanel.add(getChart(), new GridBagConstraints(0, 0, 3, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
            chartPanel.add(chartOptionsButton, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            chartPanel.add(getAutoScaleCheckBox(), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            chartPanel.add(getDefaultScaleButton(), new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            dataDisplayTabbedPanel.addTab("Chart View", chartPanel);

            JPanel textPanel = new JPanel(new GridBagLayout());
            // The text tab mirrors the chart tab's grid, with the read-only data text above and
            // the Show Index box below it.
            dataTextDisplyScrollPane = new JScrollPane(getDataTextDisplay());
            textPanel.add(dataTextDisplyScrollPane, new GridBagConstraints(0, 0, 3, 2, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
            textPanel.add(getDataIndexedCheckBox(), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
            dataDisplayTabbedPanel.addTab("Text View", textPanel);
            // The chart tab is the one shown first.
            dataDisplayTabbedPanel.setSelectedIndex(0);
            dataDisplayPanel.add(dataDisplayTabbedPanel, BorderLayout.CENTER);
            dataDisplayPanel.add(dataDisplayControlPanel, BorderLayout.SOUTH);

            // main panel
            mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            mainPane.setLeftComponent(cp);
            mainPane.setRightComponent(dataDisplayPanel);
            // A resize weight of 0.3 gives the left side 30% of any extra width; for example,
            // widening the window by 100 pixels adds 30 to the controls and 70 to the display.
            mainPane.setResizeWeight(0.3);
            mainPane.setOneTouchExpandable(true);
            // place the divider once the frame has been laid out
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A proportional divider location is computed from the pane's current width,
                    // which is zero until the frame is laid out. The queued runnable runs after
                    // the one in main has finished, and that one includes setVisible.
                    mainPane.setDividerLocation(0.5);
                }
            });
            contentPanel.add(mainPane, BorderLayout.CENTER);

            // status label
            JPanel statusLabelPanel = new JPanel(new GridBagLayout());
            // With fill NONE the status label keeps its 700x20 preferred size at the left of the
            // bottom strip; it shows the engine's 'lastMessage'.
            statusLabelPanel.add(getStatusLabel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 11, 4, 11), 0, 0));
            contentPanel.add(statusLabelPanel, BorderLayout.SOUTH);
        }

        return contentPanel;
    }

    /**
     * Activate / Deactivate all controls
     * 
     * @param b
     */
    private void setControlsEnabled(boolean b) {
        // Only the five selection lists are switched; the date selector, buttons and menus stay
        // usable while the engine searches.
        getDeviceServerList().setEnabled(b);
        getDevicesList().setEnabled(b);
        getPropertiesList().setEnabled(b);
        getContextList().setEnabled(b);
        getEventList().setEnabled(b);
    }

    /**
     * Lazy create of the context list
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private JList getContextList() {
        if (contextList == null) {
            contextList = new JList();
            contextList.setAutoscrolls(true);
            contextList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // At creation the list has no data, so a non-null engine value finds no match and
            // nothing is selected; the real selection arrives later through the engine's 'context'
            // and 'selectedContext' events.
            contextList.setSelectedValue(getEngine().getSelectedContext(), true);
            contextList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Intermediate events during a mouse drag are skipped, so the engine gets one
                    // update per finished selection.
                    if (e.getValueIsAdjusting())
                        return;
                    // Replacing the list data through setListData clears the selection, which
                    // arrives here as null before the engine listener selects index 0. Selections
                    // made from that listener also come back here and call the engine setter with
                    // the value it already holds.
                    getEngine().setSelectedContext((String) contextList.getSelectedValue());

                }
            });
        }
        return contextList;
    }

    /**
     * Lazy create of the properties list
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private JList getPropertiesList() {
        if (propertiesList == null) {
            propertiesList = new JList();
            propertiesList.setAutoscrolls(true);
            propertiesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Same preselection as the context list; it only takes effect once 'properties' has
            // filled the list.
            propertiesList.setSelectedValue(getEngine().getSelectedProperty(), true);
            propertiesList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting())
                        return;
                    // The cast assumes the list was filled with Strings from
                    // getEngine().getProperties().
                    getEngine().setSelectedProperty((String) propertiesList.getSelectedValue());

                }
            });
        }
        return propertiesList;
    }

    /**
     * Lazy create of the devices list
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private JList getDevicesList() {
        if (deviceList == null) {
            deviceList = new JList();
            deviceList.setAutoscrolls(true);
            deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            deviceList.setSelectedValue(getEngine().getSelectedDevice(), true);
            deviceList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting())
                        return;
                    // The device choice goes to the engine by value.
                    getEngine().setSelectedDevice((String) deviceList.getSelectedValue());
                    // An open header-comment dialog is closed and its typed text cleared when the
                    // device changes, so no comment is left pending under a title that named the
                    // previous device.
                    if (getSendHeaderDialog().isVisible()) {
                        disposeSendHeaderDialog();
                    }
                }
            });
        }
        return deviceList;
    }

    /**
     * Lazy create of the device server list
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private JList getDeviceServerList() {
        if (deviceServerList == null) {
            deviceServerList = new JList();
            deviceServerList.setAutoscrolls(true);
            deviceServerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            deviceServerList.setSelectedValue(getEngine().getSelectedDeviceServer(), true);
            deviceServerList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting())
                        return;
                    // Device servers are passed on by their string; unlike the event list, these
                    // lists identify entries by value, not by position.
                    getEngine().setSelectedDeviceServer((String) deviceServerList.getSelectedValue());
                }
            });
        }
        return deviceServerList;
    }

    /**
     * Lazy create of the event list
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private JList getEventList() {
        if (eventList == null) {
            eventList = new JList();
            eventList.setAutoscrolls(true);
            eventList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // This preselects by value, yet the listener below reports the index, so list order
            // must match the engine's event order.
            eventList.setSelectedValue(getEngine().getSelectedEvent(), true);
            eventList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting())
                        return;
                    // The engine gets the position, not the text; -1 arrives when the selection is
                    // cleared, as happens when 'events' replaces the list data.
                    getEngine().setSelectedEventIndex(eventList.getSelectedIndex());
                }
            });
            // A custom renderer gives each row its own tooltip.
            eventList.setCellRenderer(new ListCellToolTipRenderer());
        }
        return eventList;
    }

    /**
     * The <code>ListCellToolTipRenderer</code> is a renderer that should provide tooltip to each item
     * 
     * 
     */
    private class ListCellToolTipRenderer extends JLabel implements ListCellRenderer {

		private static final long serialVersionUID = 548473448061886119L;

		public ListCellToolTipRenderer() {
            // A JLabel is transparent by default, and without this the backgrounds set below,
            // including the selection highlight, would not be painted.
            setOpaque(true);
        }

        /*
         * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
         *      boolean, boolean)
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // One label instance is reused for every row, so text, tooltip and colours are all
            // reset on each call.
            setText(value.toString());
            // JList asks the renderer for the tooltip of the row under the pointer, so each row
            // shows the engine's archive comment for its own index.
            setToolTipText(getEngine().getArchiveCommentString(index));
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }
    }

    /**
     * Lazy create of the header information text component
     * 
     * @return
     */
    private JTextArea getHeaderInformation() {
        // The text area is created once, but the dialog check below runs on every call.
        if (headerInformation == null) {
            headerInformation = new JTextArea();
            headerInformation.setAutoscrolls(true);
        }
        // New header information from the engine passes through this getter, so it closes any open
        // header-comment dialog and discards its text. The visibility check also builds that
        // dialog on first use and refreshes its title.
        if(getSendHeaderDialog().isVisible()) {
            disposeSendHeaderDialog();
        }
        return headerInformation;
    }

    /**
     * Lazy create of the scale panel
     * 
     * @return
     */
    private ScalePanel getScalePanel() {
        if (scalePanel == null) {
            scalePanel = new ScalePanel();
            // Default bounds of 150 and 0 match the chart's initial Y range set in getChart, so
            // Default Scale restores the startup view.
            scalePanel.setDefaultMax(150.0);
            scalePanel.setDefaultMin(0D);
            scalePanel.setRelativeScaleMode(true);
            scalePanel.setBorder(BorderFactory.createTitledBorder("Chart Scale"));
            // Scale panel changes drive the chart: auto scale applies to both axes and disables
            // the min and max fields, min and max set the Y range, and the LinLog style switches
            // the Y axis to log.
            scalePanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();
                    if ("autoScale".equals(propertyName)) {
                        scalePanel.setMinMaxEnabled(!scalePanel.isAutoScale());
                        getChart().setXAutoScale(scalePanel.isAutoScale());
                        getChart().setYAutoScale(scalePanel.isAutoScale());
                    }
                    else if ("max".equals(propertyName)) {
                        getChart().setYRangeMax(scalePanel.getMax());
                    }
                    else if ("min".equals(propertyName)) {
                        getChart().setYRangeMin(scalePanel.getMin());
                    }
                    else if ("style".equals(propertyName)) {
                        getChart().setYLogScale(scalePanel.getStyle() == de.pellerio.acop.chart.AcopGraphStyleEnum.LinLog);
                    }
                }
            });
            // The listener is added before these initial values, so any change they make reaches
            // the chart through it; the chart's own listeners in getChart send range changes back
            // to this panel.
            scalePanel.setMax(150.0);
            scalePanel.setMin(0D);
        }
        return scalePanel;
    }

    /**
     * Lazy create of the chart options panel
     * 
     * @return
     */
    private ChartOptionsPanel getChartOptionsPanel() {
        if (chartOptionsPanel == null) {
            chartOptionsPanel = new ChartOptionsPanel();
            chartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Chart Options"));
            chartOptionsPanel.setCompactView(true);
            // Changes on the options panel are forwarded one by one to the chart.
            chartOptionsPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();
                    if ("useBestScale".equals(propertyName)) {
                        getChart().setBestScale(chartOptionsPanel.isUseBestScale());
                    }
                    else if ("showGrid".equals(propertyName)) {
                        getChart().setShowGrid(chartOptionsPanel.isShowGrid());
                    }
                    else if ("lineDisplayMode".equals(propertyName)) {
                        // A null display mode is ignored, which leaves the chart's current mode in
                        // place.
                        if (chartOptionsPanel.getLineDisplayMode() != null) {
                            getChart().setDisplayMode(chartOptionsPanel.getLineDisplayMode());
                        }
                    }
                    else if ("chubbyLines".equals(propertyName)) {
                        getChart().setChubbyLines(chartOptionsPanel.isChubbyLines());
                    }
                }
            });
            // Defaults are set after the listener is attached so they are applied to the chart as
            // well; they agree with the values getChart sets on its own.
            chartOptionsPanel.setUseBestScale(true);
            chartOptionsPanel.setShowGrid(true);
            chartOptionsPanel.setLineDisplayMode(AcopDisplayMode.PolyLine);
        }
        return chartOptionsPanel;
    }

    /**
     * Lazy create of the chart options dialog
     * 
     * @return
     */
    private JDialog getChartOptionsDialog() {
        // Built once and reused; it is placed relative to the frame only at creation.
        if (chartOptionsDialog == null) {
            // Created without the frame as its owner, and modeless, so the main window stays
            // usable while it is open.
            chartOptionsDialog = new JDialog();
            chartOptionsDialog.setTitle("Chart Options");
            chartOptionsDialog.setSize(400, 240);
            chartOptionsDialog.setLocationRelativeTo(this);

            JPanel optionsDialogContent = new JPanel(new GridBagLayout());

            JPanel contentPane = new JPanel(new GridBagLayout());
            // The scale panel on the left takes most of the width, with weight 1 against 0.1 for
            // the options panel.
            contentPane.add(getScalePanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(11, 11, 11, 5), 0, 0));
            contentPane.add(getChartOptionsPanel(), new GridBagConstraints(1, 0, 1, 1, 0.1, 1, GridBagConstraints.EAST,
                    GridBagConstraints.BOTH, new Insets(11, 5, 11, 11), 0, 0));

            optionsDialogContent.add(contentPane, new GridBagConstraints(0, 0, 2, 1, 0.9, 0.9, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // dispose only releases the window; both panels stay inside it, so the next
                    // opening shows their current state.
                    chartOptionsDialog.dispose();
                }
            });
            optionsDialogContent.add(closeButton, new GridBagConstraints(1, 1, 1, 1, 0.1, 0.1, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(0, 0, 11, 11), 0, 0));

            chartOptionsDialog.setContentPane(optionsDialogContent);

        }
        return chartOptionsDialog;
    }

    /**
     * Lazy create of the main menu
     * 
     * @return
     */
    private JMenuBar getMainMenuBar() {
        if (MainMenuBar == null) {
            MainMenuBar = new JMenuBar();
            MainMenuBar.add(getfileMenu());
            // Building the archive-server menu here forces the engine to be created.
            MainMenuBar.add(getArchiveServerMenu());
        }
        return MainMenuBar;
    }

    /**
     * Lazy create of the file menu
     * 
     * @return
     */
    private JMenu getfileMenu() {
        if (fileMenu == null) {
            fileMenu = new JMenu();
            fileMenu.setText("File");
            fileMenu.setMnemonic('F');
            fileMenu.add(getPrintMenuItem());
            fileMenu.add(getDefaultPrinterMenuItem());
            fileMenu.addSeparator();
            fileMenu.add(getExitMenuItem());
        }
        return fileMenu;
    }

    /**
     * Lazy create of the archive servers menu
     * 
     * @return
     */
    private JMenu getArchiveServerMenu() {
        if (archiveServerMenu == null) {
            archiveServerMenu = new JMenu();
            archiveServerMenu.setText("Archive Server");
            archiveServerMenu.setMnemonic('A');
            // The menu is filled only from 'archiveServers' events, never at creation, so it stays
            // empty until the engine reports its servers.
            getEngine().addPropertyChangeListener("archiveServers", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Each event rebuilds the menu from scratch with a fresh button group, so
                    // items from an earlier server list disappear.
                    archiveServerMenu.removeAll();
                    ButtonGroup menuItemsGroup = new ButtonGroup();
                    PMConfiguration[] archiveServers = getEngine().getArchiveServers();
                    JRadioButtonMenuItem item = null;
                    for (int i = 0; i < archiveServers.length; i++) {
                        item = new JRadioButtonMenuItem(new ArchiveServerAction(archiveServers[i]));
                        // Items are inserted at their array position, so menu order follows the
                        // engine's array.
                        archiveServerMenu.add(item, i);
                        menuItemsGroup.add(item);
                    }
                    // The first server is checked and also passed to the engine explicitly,
                    // because setSelected on a menu item does not fire its action. With three
                    // configurations, item 0 is checked and archiveServers[0] becomes the engine's
                    // selection; an empty array leaves an empty menu and no selection.
                    if (archiveServers != null && archiveServers.length > 0) {
                        item = (JRadioButtonMenuItem) getArchiveServerMenu().getItem(0);
                        item.setSelected(true);
                        getEngine().setSelectedArchiveServer(archiveServers[0]);
                    }
                }
            });
        }
        return archiveServerMenu;
    }

    /**
     * Lazy create of the exit menu item
     * 
     * @return
     */
    private JMenuItem getExitMenuItem() {
        if (exitMenuItem == null) {
            exitMenuItem = new JMenuItem();
            exitMenuItem.setText("Exit");
            exitMenuItem.setMnemonic('X');
            exitMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Exits the JVM with status 0 without closing the open dialogs first.
                    System.exit(0);
                }
            });
        }
        return exitMenuItem;
    }

    /**
     * Lazy create of the engine
     * 
     * @return
     */
    private PostMortemEngine getEngine() {
        // Created on first use by whichever getter needs it first; during construction that is the
        // archive-server menu.
        if (engine == null) {
            engine = new PostMortemEngine();
            // One listener routes every engine property change by name to the part of the window
            // it affects; names not listed here are ignored.
            engine.addPropertyChangeListener(new PropertyChangeListener() {
                @SuppressWarnings("unchecked")
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();
                    if ("archivedEventData".equals(propertyName)) {
                        try {
                            // New event data is pushed to the chart's 'Data' consumer, stamped
                            // with the current wall-clock time rather than any time taken from the
                            // archive.
                            getConsumer().updateValue(System.currentTimeMillis(), getEngine().getArchivedEventData());
                        }
                        catch (CommonException e) {
                            // Consumer errors are handed back to the engine's exception handling
                            // instead of escaping the listener.
                            engine.handleException(e);
                        }
                    }
                    else if ("searching".equals(propertyName)) {
                        // The new value must be a Boolean; while a search runs (true) the lists
                        // are disabled, and they are re-enabled when it ends.
                        setControlsEnabled(!(Boolean) evt.getNewValue());
                    }
                    else if ("context".equals(propertyName)) {
                        // Filling a list and selecting index 0 passes the first entry back to the
                        // engine, through the list's own listener, as its selection; an empty list
                        // leaves the engine without one. The same pattern follows for properties,
                        // devices and device servers.
                        getContextList().setListData(getEngine().getContext());
                        if (getContextList().getModel().getSize() > 0) {
                            getContextList().setSelectedIndex(0);
                        }
                    }
                    else if ("selectedContext".equals(propertyName)) {
                        // Mirrors a selection made inside the engine and scrolls it into view.
                        getContextList().setSelectedValue(getEngine().getSelectedContext(), true);
                    }
                    else if ("properties".equals(propertyName)) {
                        getPropertiesList().setListData(getEngine().getProperties());
                        if (getPropertiesList().getModel().getSize() > 0) {
                            getPropertiesList().setSelectedIndex(0);
                        }
                    }
                    else if ("selectedProperty".equals(propertyName)) {
                        getPropertiesList().setSelectedValue(getEngine().getSelectedProperty(), true);
                    }
                    else if ("devices".equals(propertyName)) {
                        getDevicesList().setListData(getEngine().getDevices());
                        if (getDevicesList().getModel().getSize() > 0) {
                            getDevicesList().setSelectedIndex(0);
                        }
                    }
                    else if ("selectedDevice".equals(propertyName)) {
                        getDevicesList().setSelectedValue(getEngine().getSelectedDevice(), true);
                    }
                    else if ("deviceServers".equals(propertyName)) {
                        getDeviceServerList().setListData(getEngine().getDeviceServers());
                        if (getDeviceServerList().getModel().getSize() > 0) {
                            getDeviceServerList().setSelectedIndex(0);
                        }
                    }
                    else if ("selectedDeviceServer".equals(propertyName)) {
                        getDeviceServerList().setSelectedValue(getEngine().getSelectedDeviceServer(), true);
                    }
                    else if ("events".equals(propertyName)) {
                        // Unlike the other lists, no event is selected automatically when the
                        // events change.
                        getEventList().setListData(getEngine().getEvents());
                    }
                    else if ("selectedEvent".equals(propertyName)) {
                        getEventList().setSelectedValue(getEngine().getSelectedEvent(), true);
                    }
                    else if ("headerInformation".equals(propertyName)) {
                        // Goes through getHeaderInformation, which also closes an open
                        // header-comment dialog.
                        getHeaderInformation().setText(getEngine().getHeaderInformation());
                    }
                    else if ("archivedEventDataAsString".equals(propertyName)) {
                        getDataTextDisplay().setText(getEngine().getArchivedEventDataAsString());
                    }
                    else if ("lastMessage".equals(propertyName)) {
                        // Shows the engine's latest message in the status bar.
                        getStatusLabel().setText(getEngine().getLastMessage());
                    }
                }

            });
        }
        return engine;
    }

    /**
     * Lazy create of the DateSelector component Selects the date for search
     * 
     * @return
     */
    private DateSelector getDateSelector() {

        if (dateSelector == null) {
            dateSelector = new DateSelector();

            // The listener is registered before the initial span is set, so that span also reaches
            // the engine if setting it fires a change.
            dateSelector.addPropertyChangeListener("selectedDateSpan", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    getEngine().setSelectedDateSpan(dateSelector.getSelectedDateSpan());
                }
            });

            // The initial span is built from the current time.
            dateSelector.setSelectedDateSpan(new DateSpan(new Date(), 0L));
            // Minimum, preferred and maximum sizes are all pinned to 50x200, so the GridBag row
            // holding the selector keeps a fixed height while the device grid absorbs the vertical
            // space.
            dateSelector.setMinimumSize(new Dimension(50, 200));
            dateSelector.setPreferredSize(new Dimension(50, 200));
            dateSelector.setMaximumSize(new Dimension(50, 200));
        }
        return dateSelector;
    }

    /**
     * Lazy create of the chart
     * 
     * @return
     */
    private AcopChartReorg getChart() {

        if (dataGraphDisplay == null) {
            dataGraphDisplay = new AcopChartReorg();
            dataGraphDisplay.setPropertiesPopupEnabled(false);
            // Range changes on the chart, for example from its own auto scaling, are copied into
            // the scale panel so its fields show the real bounds.
            dataGraphDisplay.addPropertyChangeListener("yRangeMin", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    getScalePanel().setMin(dataGraphDisplay.getYRangeMin());
                }
            });
            dataGraphDisplay.addPropertyChangeListener("yRangeMax", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    getScalePanel().setMax(dataGraphDisplay.getYRangeMax());
                }
            });
            // Keeps the scale panel and the options panel showing the chart's actual settings,
            // whichever side changed them.
            dataGraphDisplay.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();
                    if ("yAutoScale".equals(propertyName)) {
                        getScalePanel().setAutoScale(dataGraphDisplay.isYAutoScale());
                    }
                    else if ("yRangeMax".equals(propertyName)) {
                        getScalePanel().setMax(dataGraphDisplay.getYRangeMax());
                    }
                    else if ("yRangeMin".equals(propertyName)) {
                        getScalePanel().setMin(dataGraphDisplay.getYRangeMin());
                    }
                    else if ("yLogScale".equals(propertyName)) {
                        getScalePanel().setStyle(dataGraphDisplay.isYLogScale() ? de.pellerio.acop.chart.AcopGraphStyleEnum.LinLog : de.pellerio.acop.chart.AcopGraphStyleEnum.LinLin);
                    }
                    else if ("bestScale".equals(propertyName)) {
                        getChartOptionsPanel().setUseBestScale(dataGraphDisplay.isBestScale());
                    }
                    else if ("showGrid".equals(propertyName)) {
                        getChartOptionsPanel().setShowGrid(dataGraphDisplay.isShowGrid());
                    }
                    else if ("displayMode".equals(propertyName)) {
                        getChartOptionsPanel().setLineDisplayMode(dataGraphDisplay.getDisplayMode());
                    }
                    else if ("chubbyLines".equals(propertyName)) {
                        getChartOptionsPanel().setChubbyLines(dataGraphDisplay.isChubbyLines());
                    }
                }
            });
            // Initial values are set after the listeners so both panels start in step: a Y range
            // of 0 to 150, best scale, grid and polyline drawing.
            dataGraphDisplay.setYRangeMax(150.0);
            dataGraphDisplay.setYRangeMin(0D);
            dataGraphDisplay.setBestScale(true);
            dataGraphDisplay.setShowGrid(true);
            dataGraphDisplay.setDisplayMode(AcopDisplayMode.PolyLine);
        }
        return dataGraphDisplay;
    }

    /**
     * Lazy creation of the print menu item
     * 
     * @return
     */
    private JMenuItem getPrintMenuItem() {
        if (printMenuItem == null) {
            printMenuItem = new JMenuItem();
            printMenuItem.setText("Print");
            printMenuItem.setMnemonic('P');
            printMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // false selects the path with a print dialog.
                    print(false);
                }
            });
        }
        return printMenuItem;
    }

    /**
     * Lazy creation of the fast print menu item (direct to the default printer)
     * 
     * @return
     */
    private JMenuItem getDefaultPrinterMenuItem() {
        if (defaultPrinterMenuItem == null) {
            defaultPrinterMenuItem = new JMenuItem();
            defaultPrinterMenuItem.setText("Default Printer");
            defaultPrinterMenuItem.setMnemonic('D');
            defaultPrinterMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // true prints straight to the default print service with no dialog.
                    print(true);
                }
            });
        }
        return defaultPrinterMenuItem;
    }

    /**
     * Lazy create of the send trigger button
     * 
     * @return
     */
    private JButton getSendTriggerButton() {
        if (sendTriggerButton == null) {
            sendTriggerButton = new JButton("Send Trigger");
            sendTriggerButton.setToolTipText("Send trigger");
            sendTriggerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // getSendTriggerDialog refreshes the dialog title from the engine's current
                    // selection before the dialog is shown.
                    getSendTriggerDialog().setVisible(true);
                    getSendTriggerDialog().toFront();
                }
            });
        }
        return sendTriggerButton;
    }

    /**
     * Lazy creation of the 'Send Comment' button
     * 
     * @return
     */
    private JButton getSendHeaderCommentButton() {
        if (headerSendComment == null) {
            headerSendComment = new JButton("Send Comment");
            headerSendComment.setToolTipText("Send header comment");
            headerSendComment.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The title is refreshed from the current selection by getSendHeaderDialog
                    // before the dialog is shown.
                    getSendHeaderDialog().setVisible(true);
                    getSendHeaderDialog().toFront();
                }
            });
        }
        return headerSendComment;
    }

    /**
     * Print method general entry point
     */
    private void print(final boolean toDefaultPrinter) {
        // Printing runs on the event dispatch thread, because the print dialog, printAll and the
        // RepaintManager setting all touch Swing state.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A new printer job per request; this frame is the Printable, so the job calls
                // print(Graphics, PageFormat, int) below.
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setJobName(getTitle());
                printerJob.setPrintable(PostMortem.this);
                try {
                    if (toDefaultPrinter) {
                        // No dialog on this path: the job goes to whatever service the lookup
                        // reports as default, using attributes saved from earlier dialogs.
                        printerJob.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
                        Thread.yield();
                        printerJob.print(printRequestAttributeSet);
                    }
                    else if (printerJob.printDialog(printRequestAttributeSet)) {
                        Thread.yield();
                        printerJob.print(printRequestAttributeSet);
                    }
                }
                catch (Exception e) {
                    // Printer errors and any other exception are passed to the engine's exception
                    // handler.
                    getEngine().handleException(e);
                }
            }
        });
    }

    /*
     * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Only page 0 exists, so the whole window prints on a single sheet.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) graphics;
        // The frame's own size is used, so the title bar and menu bar count toward the scale,
        // which leaves the printed content pane a little smaller than the page area.
        int h = getHeight(); // we need the real size without scaling
        int w = getWidth(); // of the panel

        double wi = pageFormat.getImageableWidth();
        double hi = pageFormat.getImageableHeight();
        double xscale = wi / w;
        double yscale = hi / h;
        // The smaller factor keeps the aspect ratio. For the 1200x600 frame on an imageable area
        // of 468x648 points, xscale is 0.39 and yscale 1.08, so 0.39 is used and the print comes
        // out at 468x234 points.
        double scale = Math.min(xscale, yscale); // lets be proportional!
        // The translation comes first so the scaled drawing starts at the corner of the printable
        // area, not at the paper edge.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2d.scale(scale, scale);

        boolean doubleBuffer = RepaintManager.currentManager(this).isDoubleBufferingEnabled();
        // Double buffering is turned off while printing so components draw straight into the
        // printer graphics; the earlier setting is restored afterwards.
        RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
        getContentPane().printAll(g2d); // print the content panel
        g2d.drawRect(0, 0, getContentPane().getWidth(), getContentPane().getHeight()); // draw a border to mark the edges
        // of the frame
        RepaintManager.currentManager(this).setDoubleBufferingEnabled(doubleBuffer);
        return PAGE_EXISTS;
    }

    /**
     * Lazy create of the text representation of the data
     * 
     * @return
     */
    private JTextArea getDataTextDisplay() {
        if (dataTextDisplay == null) {
            dataTextDisplay = new JTextArea();
            // Read-only; its text comes from the engine's 'archivedEventDataAsString' events.
            dataTextDisplay.setEditable(false);
        }
        return dataTextDisplay;
    }

    /**
     * Lazy create of the status label
     * 
     * @return
     */
    private JLabel getStatusLabel() {
        if (statusLabel == null) {
            statusLabel = new JLabel("");
            statusLabel.setPreferredSize(new Dimension(700, 20));
        }
        return statusLabel;
    }

    /**
     * Lazy create of the chart consumer
     * 
     * @return
     */
    private AcopChartConsumer getConsumer() {
        if (consumer == null) {
            // The chart hands out a consumer for the series named 'Data'; caching it means every
            // update from the engine goes to the same series.
            consumer = (AcopChartConsumer) getChart().getConsumer("Data", AcopChartConsumer.class);

        }
        return consumer;
    }

    /**
     * Lazy creation of the auto scale check box
     * 
     * @return
     */
    public JCheckBox getAutoScaleCheckBox() {
        if (autoScaleCheckBox == null) {
            autoScaleCheckBox = new JCheckBox("Auto Scale");
            autoScaleCheckBox.setToolTipText("Enable auto scale on the chart");
            autoScaleCheckBox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // getScalePanel() is evaluated first, so the field read after it is already
                    // set. The enabling uses the scale panel's current auto-scale state, while the
                    // chart gets the box's state; if the chart then fires 'yAutoScale', the scale
                    // panel is updated and its own listener applies the enabling again.
                    getScalePanel().setMinMaxEnabled(!scalePanel.isAutoScale());
                    getChart().setXAutoScale(autoScaleCheckBox.isSelected());
                    getChart().setYAutoScale(autoScaleCheckBox.isSelected());

                }
            });
            // Keeps the box in step when auto scale is switched from the options dialog.
            getScalePanel().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();
                    if ("autoScale".equals(propertyName)) {
                        autoScaleCheckBox.setSelected(getScalePanel().isAutoScale());
                    }
                }
            });
        }
        return autoScaleCheckBox;
    }

    /**
     * Lazy creation of the default scale button
     * 
     * @return
     */
    public JButton getDefaultScaleButton() {
        if (defaultScaleButton == null) {
            defaultScaleButton = new JButton("Default Scale");
            defaultScaleButton.setToolTipText("Apply default scale");
            defaultScaleButton.setActionCommand("defaultScale");
            defaultScaleButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Auto scale goes off first; the scale panel's listener then enables the min
                    // and max fields and passes the chart the default bounds of 150 and 0 set in
                    // getScalePanel.
                    getScalePanel().setAutoScale(false);
                    getScalePanel().setMax(getScalePanel().getDefaultMax());
                    getScalePanel().setMin(getScalePanel().getDefaultMin());
                }
            });
        }
        return defaultScaleButton;
    }

    /**
     * Lazy creation of the data indexed check box
     * 
     * @return
     */
    public JCheckBox getDataIndexedCheckBox() {
        if (dataIndexedCheckBox == null) {
            dataIndexedCheckBox = new JCheckBox("Show Index");
            dataIndexedCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only the engine's flag changes here; the text view updates when the engine
                    // fires 'archivedEventDataAsString'.
                    getEngine().setDataAsStringIndexed(dataIndexedCheckBox.isSelected());
                }

            });
        }
        return dataIndexedCheckBox;
    }

    /**
     * Lazy create of the trigger sending dialog
     * 
     * @return
     */
    public JDialog getSendTriggerDialog() {
        // Built once; every later call reuses it but still refreshes the title below.
        if (sendTriggerDialog == null) {
            sendTriggerDialog = new JDialog();
            sendTriggerDialog.setTitle("Send Trigger");
            sendTriggerDialog.setSize(450, 220);
            sendTriggerDialog.setLocationRelativeTo(this);
            
            JPanel contentPane = new JPanel(new BorderLayout());
            
            JPanel textInputPane = new JPanel(new GridBagLayout());
            textInputPane.add(getTriggerDialogTitle(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(11, 11, 4, 11), 0, 0));
            textInputPane.add(getTriggerComment(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            contentPane.add(textInputPane, BorderLayout.CENTER);
            
            JPanel buttonPanel = new JPanel(new GridBagLayout());
            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Closing also clears the typed comment.
                    disposeSendTriggerDialog();
                }
            });
            JButton sendButton = new JButton("Send");
            sendButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Send fires the trigger with the comment and reloads the engine's events, then
                    // closes the dialog, which clears the comment text.
                    getEngine().sendTrigger(getTriggerComment().getText());
                    disposeSendTriggerDialog();
                }
            });
            // Send sits at the left and Close in grid column 3 to the right; the empty columns
            // between them take no width.
            buttonPanel.add(sendButton, new GridBagConstraints(0, 0, 1, 1, 0.3, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(11, 11, 11, 11), 0, 0));
            buttonPanel.add(closeButton, new GridBagConstraints(3, 0, 1, 1, 0.3, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(11, 11, 11, 11), 0, 0));
            contentPane.add(buttonPanel, BorderLayout.SOUTH);
            
            sendTriggerDialog.setContentPane(contentPane);
        }
        // The title is refreshed only when device server, device and property are all non-null;
        // otherwise it keeps its previous text. With server S, device D and property P it reads
        // 'Add comment to: S/D/P'.
        if(getEngine().getSelectedDeviceServer()!=null && 
                getEngine().getSelectedDevice()!=null &&
                getEngine().getSelectedProperty()!=null) {
            // The label field is read directly because getTriggerDialogTitle has already created
            // it while the dialog was built.
            triggerDialogTitle.setText("Add comment to: " + 
                    getEngine().getSelectedDeviceServer() +
                    "/" +
                    getEngine().getSelectedDevice() +
                    "/" +
                    getEngine().getSelectedProperty());
        }
         return sendTriggerDialog;
    }

    /**
     * Lazy create of the trigger comment text area
     * 
     * @return
     */
    public JTextArea getTriggerComment() {
        if (triggerComment == null) {
            triggerComment = new JTextArea();
        }
        return triggerComment;
    }

    /**
     * Lazy creation of the send trigger title
     * 
     * @return
     */
    public JLabel getTriggerDialogTitle() {
        if (triggerDialogTitle == null) {
            // Placeholder text, shown until a full selection is known.
            triggerDialogTitle = new JLabel("Add comment to ");
        }
        return triggerDialogTitle;
    }
    
    /**
     * Close and dispose trigger dialog
     */
    private void disposeSendTriggerDialog() {
        // The text is cleared before disposing so the next opening starts blank; the dispose call
        // goes through the getter, which also refreshes the title.
        getTriggerComment().setText("");
        getSendTriggerDialog().dispose();
    }

    /**
     * Lazy create of the header sending dialog
     * 
     * @return
     */
    public JDialog getSendHeaderDialog() {
        // Same layout and title rule as the trigger dialog; here Send passes the text to the
        // engine's sendComment instead.
        if (sendHeaderDialog == null) {
            sendHeaderDialog = new JDialog();
            sendHeaderDialog.setTitle("Send Header");
            sendHeaderDialog.setSize(450, 220);
            sendHeaderDialog.setLocationRelativeTo(this);
            JPanel contentPane = new JPanel(new BorderLayout());
            
            JPanel textInputPane = new JPanel(new GridBagLayout());
            textInputPane.add(getHeaderDialogTitle(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(11, 11, 4, 11), 0, 0));
            textInputPane.add(getHeaderComment(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(11, 11, 11, 11), 0, 0));
            contentPane.add(textInputPane, BorderLayout.CENTER);
            
            JPanel buttonPanel = new JPanel(new GridBagLayout());
            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    disposeSendHeaderDialog();
                }
            });
            JButton sendButton = new JButton("Send");
            sendButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Sends the typed text as a header comment, then closes the dialog, which
                    // clears the text.
                    getEngine().sendComment(getHeaderComment().getText());
                    disposeSendHeaderDialog();
                }
            });
            buttonPanel.add(sendButton, new GridBagConstraints(0, 0, 1, 1, 0.3, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(11, 11, 11, 11), 0, 0));
            buttonPanel.add(closeButton, new GridBagConstraints(3, 0, 1, 1, 0.3, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(11, 11, 11, 11), 0, 0));
            contentPane.add(buttonPanel, BorderLayout.SOUTH);
            
            sendHeaderDialog.setContentPane(contentPane);
        }
        // The title is refreshed on each call, including the visibility checks from
        // getHeaderInformation and from the device list listener.
        if(getEngine().getSelectedDeviceServer()!=null && 
                getEngine().getSelectedDevice()!=null &&
                getEngine().getSelectedProperty()!=null) {
            getHeaderDialogTitle().setText("Add comment to: " + 
                    getEngine().getSelectedDeviceServer() +
                    "/" +
                    getEngine().getSelectedDevice() +
                    "/" +
                    getEngine().getSelectedProperty());
        }
        return sendHeaderDialog;
    }

    /**
     * Lazy create of the header comment text
     * 
     * @return
     */
    public JTextArea getHeaderComment() {
        if (headerComment == null) {
            headerComment = new JTextArea();
        }
        return headerComment;
    }

    /**
     * Lazy creation of the send header title
     * 
     * @return
     */
    public JLabel getHeaderDialogTitle() {
        if (headerDialogTitle == null) {
            headerDialogTitle = new JLabel("Add comment to: ");
        }
        return headerDialogTitle;
    }
    
    /**
     * Close and dispose header dialog
     */
    private void disposeSendHeaderDialog() {
        // Clears the comment so text typed for one selection is not carried into the next dialog.
        getHeaderComment().setText("");
        getSendHeaderDialog().dispose();
    }

}
