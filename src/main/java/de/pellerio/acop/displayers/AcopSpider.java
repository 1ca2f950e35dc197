/*
 * Shows an icon label with a translucent overlay. The overlay is dark green while no active link
 * has a nonzero status and no throwable is recorded, and it blinks between red and grey every 700
 * ms after setError(true); a click on the label opens a status dialog. A daemon polling thread is
 * started from the hierarchy listener. Once a second it reads the active links from TLinkFactory
 * and calls SpiderDialog.update(false), which recomputes the error flag and passes it back through
 * setError. The dialog's tabs show the active links, the full link table, log messages and the
 * recorded throwables, and they share listedLinks, maxMessagesNumber and customAction with the
 * outer label. InfoDialog and SpiderDebugPanel show server details for one link, gathered on a
 * background thread.
 */
package de.pellerio.acop.displayers;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.gui.components.util.RunnerHelper;
import com.cosylab.gui.plugins.VitragePlugIn;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.tarantula.TarantulaPanel;
import de.pellerio.acop.launcher.Launcher;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.acop.print.logbook.PrintCallback;
import de.pellerio.acop.print.logbook.PrintUtilities;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.console.TConsole;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.logger.MsgLog;
import de.pellerio.tine.server.logger.MsgLog.MsgEntry;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.EtchedBorder;

/**
 * The AcopSpider class contains a label that is rendered with a spider icon <br>
 * The label is painted semi transparent green color when all links are running
 * fine, if there is an error the background color blinks between red and grey.
 * This label allows an operator to tell the state of an interface -
 * see the Link viewer. Clicking the component starts the link viewer. <br>
 * Example usage: <br>
 * 
 * <pre>
 *     AcopSpider acopSpider = new AcopSpider();
 *     JPanel panel = new JPanel();
 *     panel.setLayout( new BoxLayout(panel, BoxLayout.Y_AXIS) );
 *     panel.add(field);
 *     panel.add(combo);
 *     panel.add(list);
 *     panel.add(acopSpider);
 * </pre>
 * 
 */
@SuppressWarnings("serial")
public class AcopSpider extends JLabel {

    /**
     * SpiderDialog is a JDialog showing all active links and links that had been
     * in here before.
     */
    @AutoScalable
    protected class SpiderDialog extends JDialog {

        /**
         * ListRenderer is a renderer with the basic purpose of formatting the link
         * list. Everything else remains from the standard JListCellRenderer.
         */
        class ListRenderer extends DefaultListCellRenderer {

            private static final long serialVersionUID = -6412407684875722175L;

            /**
             * Builds the text "timestamp      last error      device/property", with six spaces
             * between the parts, from the link's getters. A value that is not a TLink, including
             * null, is shown as an empty row. If a getter throws, the throwable goes to addError
             * and the row stays empty, because name is only assigned after every part has been
             * appended.
             */
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String name = "";
                if (value instanceof TLink) {
                    try {
                        TLink link = (TLink) value;

                        StringBuilder sb = new StringBuilder();
                        // The last timestamp is treated as epoch milliseconds and formatted with
                        // the dialog's shared formatter, so both list renderers show times in the
                        // same pattern.
                        sb.append(formatter.format(new Date(link.getLastTimeStamp())));
                        sb.append("      ");
                        sb.append(link.getLastError());
                        sb.append("      ");
                        sb.append(link.getFullDeviceName());
                        sb.append('/');
                        sb.append(link.getProperty());
                        name = sb.toString();
                    } catch (Exception e) {
                        addError(e);
                    }
                }
                // The built string is passed instead of the TLink, so the superclass shows this
                // text rather than the link's toString while still applying selection colours and
                // focus borders.
                return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            }
        }
        /**
         * The pattern is the weekday, the dotted day.month.year date, the time with milliseconds,
         * and the time zone. It is used by the link renderer and the message renderer.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss.SSS z");
        private static final long serialVersionUID = 2063792587625913979L;
        private JList<TLink> linkList;
        private AcopComboBoxModel<TLink> listModel;
        private JTextArea fullLinkList;
        private Map<TLink, String> linkDescriptions = new HashMap<TLink, String>();
        private JTabbedPane tabPane;
        private JPanel contentPanel;
        private JPanel buttonPanel;
        private JPanel linkPanel;
        private JPanel fullLinkPanel;
        private JPanel messagePanel;
        private JSplitPane messageSplitPane;
        private JPanel exceptionModePanel;
        private JTextArea exceptionArea;
        private JList<MsgEntry> messageList;
        private JTextArea messageStackArea;
        private DefaultListModel<MsgEntry> messageModel;
        private JButton printButton;
        private JButton customButton;
        private JButton closeButton;
        private JCheckBox debugCheck;
        private JLabel debugLevelLabel;
        private JRadioButton debugLevel1;
        private JRadioButton debugLevel2;
        /**
         * Every access in addError, clearErrors and the showing branch of update synchronizes on
         * this list itself. While it is non-empty, update keeps the spider in the error state even
         * when every link is healthy.
         */
        private ArrayList<Throwable> errors = new ArrayList<Throwable>();
        private InfoDialog infoDialog;
        private JPopupMenu popup;
        private JMenuItem infoDialogMI;
        private TarantulaPanel tarantula;
        /**
         * A value of 0 makes the next updateMessages request a first batch of 512 entries. Any
         * other value is the wall-clock time at which the previous fetch started. The Refresh
         * button sets it back to 0.
         */
        private long lastMessageTime = 0;
        private PrintUtilities printUtilities;
        private Supplier<String> printContextSupplier;

        /**
         * Forwards everything written to it into the stack area one byte at a time. Each byte
         * value becomes one character code point. The message list's selection listener uses it so
         * that printStackTrace output lands in the text area.
         */
        private PrintStream throwableStream = new PrintStream(new OutputStream() {

            @Override
            public void write(int b) throws IOException {
                getStackArea().append(new String(new int[] { b }, 0, 1));
            }
        });

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.Component#setVisible(boolean)
         */
        @Override
        public void setVisible(boolean b) {
            // Showing the dialog triggers a full update that also rebuilds the link table text. At
            // design time the All Links tab, index 1, is preselected.
            super.setVisible(b);
            if (b) {
                // Runs after super.setVisible, so isShowing() is already true and update takes the
                // branch that fills the lists. Called earlier, update would only recompute the
                // error flag.
                update(true);
            }
            if (Beans.isDesignTime()) {
                getTabPane().setSelectedIndex(1);
            }
        }

        /**
         * This is the default constructor
         * 
         * @param owner
         */
        public SpiderDialog(Window owner) {
            // The owner is whatever SwingUtilities.getWindowAncestor returned on the first
            // getSpiderDialog call. The AcopSpider constructor makes that call before the label
            // has a parent, so there the owner is null.
            super(owner);
            // Builds the whole component tree at once, including customButton, which
            // setCustomAction later reaches through getSpiderDialog().customButton.
            initialize();
        }

        /**
         * This method initializes this
         * 
         * @return void
         */
        private void initialize() {
            this.setSize(700, 500);
            this.setContentPane(getContentPanel());
            // Closing only disposes the dialog. The same instance is shown again on the next click
            // on the label.
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.setTitle("Tine Status Viewer");
        }

        /**
         * This method initializes jContentPane
         * 
         * @return javax.swing.JPanel
         */
        private JPanel getContentPanel() {
            if (contentPanel == null) {
                contentPanel = new JPanel(new GridBagLayout());
                // The tab pane gets all the extra vertical space (weighty 1.0), while the button
                // row below it has weighty 0 and keeps its preferred height.
                contentPanel.add(getTabPane(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
                contentPanel.add(getButtonPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 5, 3), 0, 0));
            }
            return contentPanel;
        }

        /**
         * This method initializes tabPane
         * 
         * @return JTabbedPane
         */
        private JTabbedPane getTabPane() {
            if (tabPane == null) {
                // The tab order is relied on by index elsewhere. Index 0 (Active Links) is the
                // only tab whose popup Info item acts, index 1 is selected at design time, and
                // index 4 (Exceptions) is enabled and disabled by addError and clearErrors.
                tabPane = new JTabbedPane();
                tabPane.add("Active Links", getLinkPanel());
                tabPane.add("All Links", getFullLinkPanel());
                tabPane.add("Tarantula", getTarantulaPanel());
                tabPane.add("Messages", getMessagePanel());
                tabPane.add("Exceptions", getExceptionModePanel());
                // The Exceptions tab stays disabled until addError records the first throwable.
                tabPane.setEnabledAt(4, false);
            }
            return tabPane;
        }

        /**
         * This method initializes the tarantula panel.
         * 
         * @return TarantulaPanel
         */
        private TarantulaPanel getTarantulaPanel() {
            if (tarantula == null) {
                tarantula = new TarantulaPanel();
            }
            return tarantula;
        }

        /**
         * A read-only area that update rewrites from the errors list every time it runs while the
         * dialog is showing.
         */
        private JTextArea getExceptionArea() {
            if (exceptionArea == null) {
                exceptionArea = new JTextArea();
                exceptionArea.setWrapStyleWord(true);
                exceptionArea.setEditable(false);
            }
            return exceptionArea;
        }

        /**
         * This method initializes the message list
         * 
         * @return the message list
         */
        private JList<MsgEntry> getMessagesArea() {
            // Creating the list also creates messageModel. The Clear and Refresh handlers and
            // updateMessages use that model, so they depend on this method having run;
            // getMessagePanel calls it while the tab pane is built in the constructor.
            if (messageList == null) {
                messageList = new JList<MsgEntry>();
                messageModel = new DefaultListModel<MsgEntry>();
                messageList.setModel(messageModel);
                messageList.setCellRenderer(new DefaultListCellRenderer() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        // The superclass call sets the selection colours and reuses one label. The
                        // text and icon are then overwritten for MsgEntry values.
                        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        if (value != null && value instanceof MsgEntry) {
                            MsgEntry entry = (MsgEntry) value;
                            // Produces "time      [code] message", adding " (exception message)"
                            // when the entry carries a throwable.
                            StringBuilder sb = new StringBuilder();
                            sb.append(formatter.format(new Date(entry.getTime())));
                            sb.append("      ");
                            sb.append("[");
                            sb.append(entry.getCode());
                            sb.append("] ");
                            sb.append(entry.getMsg());
                            if (entry.getExecption() != null) {
                                sb.append(" (").append(entry.getExecption().getMessage()).append(")");
                                // Entries with a throwable show the icons/general/bug.png icon,
                                // which IconHelper creates on every render call.
                                label.setIcon(IconHelper.createIcon("icons/general/bug.png"));
                            }
                            else {
                                // The same label instance renders every row. Clearing the icon
                                // here stops a previous row's exception icon from showing up on
                                // entries without one.
                                label.setIcon(null);
                            }

                            String text = sb.toString();
                            label.setText(text);
                            label.setToolTipText(text);
                            // Places the text to the left of the icon, so the exception icon
                            // appears after the message.
                            label.setHorizontalTextPosition(SwingConstants.LEFT);
                        }
                        return label;
                    }
                });
                // With nothing selected, or with an entry that has no throwable, the stack area is
                // left empty. Otherwise the throwable's stack trace is printed into the area
                // through throwableStream.
                messageList.addListSelectionListener((e) -> {
                    MsgEntry msg = messageList.getSelectedValue();
                    if (msg == null) {
                        getStackArea().setText("");
                    } else {
                        Throwable t = msg.getExecption();
                        if (t != null) {
                            // Cleared first because throwableStream only appends, so the previous
                            // trace would otherwise stay above the new one.
                            getStackArea().setText("");
                            t.printStackTrace(throwableStream);
                        } else {
                            getStackArea().setText("");
                        }
                    }
                });
            }
            return messageList;
        }

        private JTextArea getStackArea() {
            if (messageStackArea == null) {
                messageStackArea = new JTextArea();
                messageStackArea.setWrapStyleWord(true);
                // Line wrap is off, so each stack frame stays on one row and long frames scroll
                // horizontally inside stackScroll.
                messageStackArea.setLineWrap(false);
                messageStackArea.setEditable(false);
            }
            return messageStackArea;
        }

        /**
         * This method initializes exeption mode
         * 
         * @return JPanel
         */
        private JPanel getExceptionModePanel() {
            // This is the Exceptions tab: the exception area is given a vertical scroll bar only,
            // with a Clear/Refresh pair beneath it.
            if (exceptionModePanel == null) {
                exceptionModePanel = new JPanel(new BorderLayout());
                JScrollPane areaScroll = new JScrollPane(getExceptionArea(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                exceptionModePanel.add(areaScroll, BorderLayout.CENTER);
                exceptionModePanel.add(createClearRefreshButtons(), BorderLayout.SOUTH);
            }
            return exceptionModePanel;
        }

        /**
         * This method initializes linkList
         * 
         * @return the link list
         */
        @SuppressWarnings("unchecked")
        private JList<TLink> getLinkList() {
            // Besides creating the list, this is the only place listModel is assigned. update and
            // the Clear handler use listModel, so they rely on the tab pane having been built
            // first, which the constructor does.
            if (linkList == null) {
                linkList = createList();
                // The cast matches the AcopComboBoxModel that createList installs as the list's
                // model.
                listModel = (AcopComboBoxModel<TLink>) linkList.getModel();
            }
            return linkList;
        }

        /**
         * This method initailises fullLinkList.
         * 
         * @return
         */
        private JTextArea getFullLinkList() {
            // Read-only text that update(true) fills with the link table entries, one per line.
            // Line wrap is off, so each entry stays on one line.
            if (fullLinkList == null) {
                fullLinkList = new JTextArea();
                fullLinkList.setEditable(false);
                fullLinkList.setLineWrap(false);
            }
            return fullLinkList;
        }

        /**
         * Create the list component that lists all links.
         * 
         * @return the jList as a component
         */
        private JList<TLink> createList() {
            // Creates the active-link list. It renders links through ListRenderer, starts a copy
            // drag when the mouse is dragged, shows a popup on a secondary-button release, opens
            // InfoDialog on a double click, and exports the selected link's remote name as text.
            final JList<TLink> list = new JList<TLink>(new AcopComboBoxModel<TLink>(TLink.class));
            list.setCellRenderer(new ListRenderer());

            list.addMouseMotionListener(new MouseMotionAdapter() {

                /*
                 * (non-Javadoc)
                 * 
                 * @see java.awt.event.MouseMotionAdapter#mouseDragged(java. awt.event.MouseEvent)
                 */
                @Override
                public void mouseDragged(MouseEvent e) {
                    // Any drag motion over the list starts an export through the handler installed
                    // below, always as a COPY.
                    TransferHandler handler = list.getTransferHandler();
                    handler.exportAsDrag(list, e, TransferHandler.COPY);
                }
            });

            list.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    // A release with the meta modifier is handled like a right-button release, so
                    // the popup also opens where secondary clicks arrive that way.
                    if (SwingUtilities.isRightMouseButton(e) || e.isMetaDown()) {
                        getPopup().show(list, e.getX(), e.getY());
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Needs the left button and a click count of at least 2. Without a selected
                    // link the click does nothing.
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
                        TLink link = list.getSelectedValue();
                        if (link != null) {
                            // getInfoDialog returns one cached dialog, so every double click
                            // repoints the same window at the newly selected link.
                            getInfoDialog().show(toConnectionParameters(link));
                        }
                    }
                }
            });

            list.setTransferHandler(new TransferHandler() {

                private static final long serialVersionUID = 1658117801619157639L;

                @Override
                public boolean importData(JComponent comp, Transferable t) {
                    // The list accepts no drops. This handler together with canImport only
                    // supports exporting.
                    return false;
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see javax.swing.TransferHandler#createTransferable(javax .swing.JComponent)
                 */
                @Override
                protected Transferable createTransferable(JComponent c) {
                    // The selection is read when getTransferData is called, not when the drag
                    // starts, and it is converted with the same naming rule as the Info dialog.
                    return new Transferable() {

                        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                            if (flavor.isFlavorTextType()) {
                                Object objects = list.getSelectedValue();
                                return toConnectionParameters(((TLink) objects)).getRemoteName();
                            } else {
                                throw new UnsupportedFlavorException(flavor);
                            }
                        }

                        public boolean isDataFlavorSupported(DataFlavor flavor) {
                            // Only stringFlavor is advertised, and the data delivered is the
                            // remote name string from toConnectionParameters.
                            return flavor.isFlavorTextType();
                        }

                        public DataFlavor[] getTransferDataFlavors() {
                            return new DataFlavor[] { DataFlavor.stringFlavor };
                        }
                    };
                }

                @Override
                public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                    return false;
                }

                @Override
                public int getSourceActions(JComponent c) {
                    // Export is offered as COPY only, matching the action requested in
                    // mouseDragged.
                    return COPY;
                }
            });

            return list;
        }

        /**
         * @return creates a panel/layout that returns the buttons
         */
        private JPanel createClearRefreshButtons() {
            // Called once for each of the four tabs, so every tab has its own Clear and Refresh
            // buttons. Each pair acts on the data of all tabs.
            JButton clearButton = new JButton("Clear");
            clearButton.addActionListener((e) -> {
                // Locks the same object that updateMessages locks while inserting entries, so a
                // clear and an insertion never interleave on the models.
                synchronized (messageModel) {
                    listModel.setElements(new TLink[0]);
                    getFullLinkList().setText("");
                    linkDescriptions.clear();
                    // listedLinks belongs to the outer label and is what the History action reads.
                    // After Clear, History starts with no link arguments until the next update
                    // repopulates the list.
                    listedLinks.clear();
                    messageModel.clear();
                }
                // Empties the recorded throwables and disables the Exceptions tab.
                clearErrors();
                getExceptionArea().setText("");
                // Switches the spider to green at once. If a link still has a nonzero status, the
                // polling thread sees the cleared flag within about a second, calls update(false),
                // and the error state returns.
                setError(false);
            });
            JPanel panel = new JPanel();
            panel.add(clearButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            JButton refreshButton = new JButton("Refresh");
            // Resetting lastMessageTime to 0 and emptying the model makes the following
            // update(true) reload a fresh batch of up to 512 messages and rebuild the full link
            // table.
            refreshButton.addActionListener((e) -> {
                lastMessageTime = 0;
                messageModel.clear();
                update(true);
            });
            panel.add(refreshButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

            return panel;
        }

        /**
         * This method gets the link panel containing the list aand buttons
         * 
         * @return the link panel
         */
        private JPanel getLinkPanel() {
            // This is the Active Links tab: the link list in a scroll pane, with a Clear/Refresh
            // pair at the bottom.
            if (linkPanel == null) {
                linkPanel = new JPanel(new BorderLayout());
                JScrollPane listScroll = new JScrollPane(getLinkList());
                linkPanel.add(listScroll, BorderLayout.CENTER);
                linkPanel.add(createClearRefreshButtons(), BorderLayout.SOUTH);
            }
            return linkPanel;
        }

        /**
         * This method gets the fullLink panel containing the list aand buttons
         * 
         * @return the full link panel
         */
        private JPanel getFullLinkPanel() {
            // This is the All Links tab: the full link table text in a scroll pane, with a
            // Clear/Refresh pair at the bottom.
            if (fullLinkPanel == null) {
                fullLinkPanel = new JPanel(new BorderLayout());
                JScrollPane listScroll = new JScrollPane(getFullLinkList());

                fullLinkPanel.add(listScroll, BorderLayout.CENTER);
                fullLinkPanel.add(createClearRefreshButtons(), BorderLayout.SOUTH);
            }
            return fullLinkPanel;
        }

        /**
         * This method gets the message panel containing the list aand buttons
         * 
         * @return the message panel
         */
        private JPanel getMessagePanel() {
            if (messagePanel == null) {
                messagePanel = new JPanel(new BorderLayout());
                // The message list sits on top and the stack trace area below it. Zero minimum
                // sizes let the divider collapse either side completely.
                messageSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                JScrollPane areaScroll = new JScrollPane(getMessagesArea());
                areaScroll.setMinimumSize(new Dimension(0, 0));
                messageSplitPane.setTopComponent(areaScroll);
                JScrollPane stackScroll = new JScrollPane(getStackArea());
                stackScroll.setMinimumSize(new Dimension(0, 0));
                messageSplitPane.setBottomComponent(stackScroll);
                // A resize weight of 0.5 splits any added or removed height evenly between the two
                // halves.
                messageSplitPane.setResizeWeight(0.5);
                // The proportional divider location is deferred to a later event, because it is
                // computed from the split pane's current size, which is still zero while the panel
                // is being built.
                SwingUtilities.invokeLater(() -> {
                    messageSplitPane.setDividerLocation(0.5);
                });
                messagePanel.add(messageSplitPane, BorderLayout.CENTER);
                messagePanel.add(createClearRefreshButtons(), BorderLayout.SOUTH);
            }
            return messagePanel;
        }

        /**
         * This method initializes buttonPanel
         * 
         * @return javax.swing.JPanel
         */
        private JPanel getButtonPanel() {
            // Lays out Close, the Debug checkbox, the level label, the radio buttons for levels 1
            // and 2, the custom button and Print in grid columns 0 and 3 through 8 of one row.
            if (buttonPanel == null) {
                buttonPanel = new JPanel(new GridBagLayout());

                closeButton = new JButton("Close");
                // Disposes the dialog. A later click on the label shows the same instance again.
                closeButton.addActionListener((e) -> dispose());
                buttonPanel.add(closeButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

                debugCheck = new JCheckBox("Debug");
                debugCheck.setSelected(false);
                // Controls TLinkFactory's global output debug level: 1 or 2 from the radio buttons
                // while checked, and 0 when unchecked.
                debugCheck.addActionListener((e) -> {
                    if (debugCheck.isSelected()) {
                        TLinkFactory.setOutputDebugLevel(getDebugLevel());
                    } else {
                        TLinkFactory.setOutputDebugLevel(0);
                    }
                });

                // Closing the TConsole window unchecks the box. setSelected fires no ActionEvent,
                // so this leaves the factory's output debug level as it was.
                TConsole.getInstance().addWindowListener(new WindowAdapter() {

                    /*
                     * (non-Javadoc)
                     * 
                     * @see java.awt.event.WindowAdapter#windowClosing(java .awt.event.WindowEvent)
                     */
                    @Override
                    public void windowClosing(WindowEvent e) {
                        debugCheck.setSelected(false);
                    }
                });
                buttonPanel.add(debugCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

                debugLevelLabel = new JLabel("Debug level:");
                buttonPanel.add(debugLevelLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

                ButtonGroup debugGroup = new ButtonGroup();
                debugLevel1 = new JRadioButton("1");

                // Item listeners also fire on deselection, so each one checks that its own button
                // is the selected one. A level change applies immediately only while Debug is
                // checked.
                debugLevel1.addItemListener((e) -> {
                    if (debugLevel1.isSelected() && debugCheck.isSelected()) {
                        TLinkFactory.setOutputDebugLevel(getDebugLevel());
                    }
                });

                debugGroup.add(debugLevel1);
                debugLevel2 = new JRadioButton("2");
                debugLevel2.addItemListener((e) -> {
                    if (debugLevel2.isSelected() && debugCheck.isSelected()) {
                        TLinkFactory.setOutputDebugLevel(getDebugLevel());
                    }
                });

                debugGroup.add(debugLevel2);
                // Makes level 1 the default. The item event fired here changes nothing, because
                // debugCheck is still unchecked at this point.
                debugLevel1.setSelected(true);
                buttonPanel.add(debugLevel1, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
                buttonPanel.add(debugLevel2, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

                // At construction customAction is still null, so the button is created without an
                // action and hidden. setCustomAction installs the action and shows the button
                // later.
                customButton = new JButton(customAction);
                buttonPanel.add(customButton, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
                customButton.setVisible(customAction != null);

                printButton = new JButton("Print");
                buttonPanel.add(printButton, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
                // Sends a logbook print request. The context string comes from
                // printContextSupplier when one is set, and is null otherwise.
                printButton.addActionListener((e) -> {
                    if (printContextSupplier == null) {
                        getPrintUtilities().print(PrinterType.LOGBOOK, null, false);
                    } else {
                        getPrintUtilities().print(PrinterType.LOGBOOK, printContextSupplier.get(), false);
                    }
                });

            }
            return buttonPanel;
        }

        private PrintUtilities getPrintUtilities() {
            if (printUtilities == null) {
                // PrintUtilities is created once with the dialog's content panel. In the callback,
                // finished and log do nothing, the application info is built from an empty map,
                // and reported exceptions are recorded.
                printUtilities = new PrintUtilities(getContentPanel(), new PrintCallback() {

                    /*
                     * (non-Javadoc)
                     * @see de.pellerio.acop.print.logbook.PrintCallback#finished()
                     */
                    @Override
                    public void finished() {

                    }

                    /*
                     * (non-Javadoc)
                     * @see de.pellerio.acop.print.logbook.PrintCallback#getApplicationInfo(java.lang.String[])
                     */
                    @Override
                    public ApplicationInfo getApplicationInfo(String... data) {
                        return new ApplicationInfo(new HashMap<>());
                    }

                    /*
                     * (non-Javadoc)
                     * @see de.pellerio.acop.print.logbook.PrintCallback#log(java.lang.String, int)
                     */
                    @Override
                    public void log(String message, int level) {
                    }

                    /*
                     * (non-Javadoc)
                     * @see de.pellerio.acop.print.logbook.PrintCallback#reportException(java.lang.Throwable, java.lang.String)
                     */
                    @Override
                    public void reportException(Throwable e, String message) {
                        // This is the dialog's addError, which only records the throwable and
                        // enables the Exceptions tab. The spider's colour changes only at the next
                        // update or error-flag change.
                        addError(e);
                    }
                }, true);
            }
            return printUtilities;
        }

        /**
         * Sets the Supplier that is used to get the context for the print operation. The supplier can be null (default).
         * 
         * @param printContextSupplier the context supplier.
         */
        public void setPrintContextSupplier(Supplier<String> printContextSupplier) {
            // Stored here and read each time Print is clicked, so a supplier set later applies to
            // the next print.
            this.printContextSupplier = printContextSupplier;
        }

        /**
         * Joins the full device name and the property with "/" and makes sure the result starts
         * with TINE. For example, "/CTX/SRV/DEV" with property "PROP" gives "/CTX/SRV/DEV/PROP",
         * which becomes "TINE/CTX/SRV/DEV/PROP". "CTX/SRV/DEV" gets "TINE/" in front instead, and
         * a name already starting with TINE is kept as it is.
         */
        private ConnectionParameters toConnectionParameters(TLink link) {
            String remoteName = link.getFullDeviceName() + "/" + link.getProperty();
            if (remoteName.startsWith("/")) {
                remoteName = "TINE" + remoteName;
            } else if (!remoteName.startsWith("TINE")) {
                remoteName = "TINE" + "/" + remoteName;
            }
            return new ConnectionParameters(remoteName);
        }

        /**
         * The popup is built once and holds a single Info item.
         */
        private JPopupMenu getPopup() {
            if (popup == null) {
                popup = new JPopupMenu();
                infoDialogMI = new JMenuItem("Info...");
                infoDialogMI.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TLink link = null;
                        // Only the Active Links tab, index 0, supplies a link. On any other tab,
                        // or with nothing selected, the item returns without opening a dialog.
                        if (getTabPane().getSelectedIndex() == 0) {
                            link = getLinkList().getSelectedValue();
                        }

                        if (link == null) {
                            return;
                        }

                        getInfoDialog().show(toConnectionParameters(link));
                    }
                });
                popup.add(infoDialogMI);
            }
            return popup;
        }

        /**
         * Maps the radio selection to 1 or 2. Level 1 is selected during construction, so 0 comes
         * back only if neither button is selected.
         */
        private int getDebugLevel() {
            if (debugLevel1.isSelected()) {
                return 1;
            } else if (debugLevel2.isSelected()) {
                return 2;
            }
            return 0;
        }

        /**
         * Updates the list of the links.
         * 
         * @param allLinks shall the full link list be updated?
         */
        public void update(final boolean allLinks) {
            // Takes one of two paths. While the dialog is showing, it fetches new messages and
            // rebuilds the lists, the exception text and the error flag on the event thread. While
            // hidden, it only recomputes the error flag.
            if (isShowing()) {
                updateMessages();
                try {
                    // Holds all Swing model changes, because update is also called from the
                    // polling thread.
                    Runnable r = () -> {
                        if (allLinks) {
                            // Only when allLinks is true, meaning from setVisible or Refresh, is
                            // the full link table text rebuilt, joined with newlines.
                            getFullLinkList().setText(Arrays.stream(TLinkFactory.getLinksInLinkTable()).collect(Collectors.joining("\n")));
                        }
                        // Rebuilt from the active links, skipping null entries. The History action
                        // reads this snapshot.
                        listedLinks.clear();
                        TLink[] activeLinks = TLinkFactory.getInstance().getActiveLinks();
                        listModel.setElements(activeLinks);
                        getLinkList().repaint();
                        boolean errorExists = false;

                        if (activeLinks != null) {
                            for (TLink link : activeLinks) {
                                if (link != null) {
                                    listedLinks.add(link);
                                    // Any nonzero link status counts as an error.
                                    if (link.getLinkStatus() != 0) {
                                        errorExists = true;
                                    }
                                }
                            }
                        }

                        synchronized (errors) {

                            // The text is rebuilt from scratch. Each throwable's toString is
                            // followed by one stack frame per line, and entries are separated by
                            // blank lines.
                            getExceptionArea().setText("");
                            for (Throwable e : errors) {
                                StringBuilder sb = new StringBuilder("Error: \n");
                                sb.append(e.toString() + "\n");
                                for (StackTraceElement st : e.getStackTrace()) {
                                    sb.append(st.toString() + "\n");
                                }
                                getExceptionArea().append(sb.toString() + " \n \n");
                            }
                            // The spider turns red if any link failed or any throwable is
                            // recorded, and green only when neither holds.
                            errorExists |= errors.size() > 0;
                            AcopSpider.this.setError(errorExists);
                        }
                    };

                    // On the event thread the work is queued, because invokeAndWait cannot be
                    // called from that thread. Elsewhere the caller blocks until the runnable
                    // finishes, so the polling thread sees the updated model size and error flag
                    // on its next pass.
                    if (SwingUtilities.isEventDispatchThread()) {
                        SwingUtilities.invokeLater(r);
                    } else {
                        SwingUtilities.invokeAndWait(r);
                    }
                } catch (Exception ex) {
                    // Restoring the interrupt flag lets the polling loop's Thread.interrupted()
                    // check end that thread. Other failures, such as an exception thrown inside
                    // the runnable, are recorded as errors.
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    } else {
                        addError(ex);
                    }
                }

            } else {

                // The hidden path touches no Swing models. It only derives the flag and posts
                // setError to the event thread.
                TLink[] links;
                links = TLinkFactory.getInstance().getActiveLinks();
                boolean errorExists = false;

                if (links != null) {
                    for (TLink l : links) {
                        if (l != null && l.getLinkStatus() != 0) {
                            errorExists = true;
                            break;
                        }
                    }
                }
                boolean error = errorExists || !errors.isEmpty();
                SwingUtilities.invokeLater(() -> AcopSpider.this.setError(error));
            }
        }

        /**
         * Queued on the event thread. It fetches the messages logged since the previous fetch,
         * places them at the top of the list, and trims the oldest entries.
         */
        public void updateMessages() {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    MsgEntry[] entries;
                    // The timestamp is taken before the fetch, so a message logged during the
                    // fetch is still requested by the next call. A value of 0 means nothing has
                    // been fetched yet, so a first batch of up to 512 entries is requested.
                    long fetchTime = System.currentTimeMillis();
                    if (lastMessageTime == 0) {
                        entries = MsgLog.getMessages(512);
                    } else {
                        entries = MsgLog.getMessages(lastMessageTime);
                    }
                    lastMessageTime = fetchTime;

                    synchronized (messageModel) {
                        if (entries != null) {
                            // Walking the batch backwards while inserting at index 0 keeps the
                            // batch's own order. With [a, b, c], c, then b, then a go to index 0,
                            // leaving a, b, c above the older entries.
                            for (int i = entries.length - 1; i > -1; i--) {
                                messageModel.add(0, entries[i]);
                            }
                        }

                        // removeRange includes both ends, so the rows at the bottom are dropped.
                        // With a limit of 5000 and 5012 rows, indices 5000 through 5011 are
                        // removed, leaving exactly 5000.
                        if (messageModel.size() > maxMessagesNumber) {
                            messageModel.removeRange(maxMessagesNumber, messageModel.size() - 1);
                        }
                    }
                }
            });
        }

        /**
         * Adds an errur to the list of exceptions. Switches to exception mode on demand
         * 
         * @param e the exception to be added
         */
        public void addError(Throwable e) {
            // Enables the Exceptions tab, index 4. The exception text is rebuilt only at the next
            // update.
            synchronized (errors) {
                errors.add(e);
                getTabPane().setEnabledAt(4, true);
            }
        }

        /**
         * clears the internal repository of errors/exceptions
         */
        public void clearErrors() {
            // Also disables the Exceptions tab again. The exception area text is cleared by the
            // Clear handler, not here.
            synchronized (errors) {
                errors.clear();
                getTabPane().setEnabledAt(4, false);
            }
        }

        /**
         * Created once, owned by this dialog, and reused for every link the user inspects.
         */
        protected InfoDialog getInfoDialog() {
            if (infoDialog == null) {
                infoDialog = new InfoDialog(this);
            }
            return infoDialog;
        }
    }

    /**
     * This is the default implementation of an info dialog. The InfoDialog shows information about the FEC and device servers of a link.
     */
    protected class InfoDialog extends JDialog {

        private static final long serialVersionUID = 1L;
        private SpiderDebugPanel debugPanel;
        private JButton closeButton;
        private JPanel contentPanel;

        /**
         * This is the default constructor
         */
        public InfoDialog(Window owner) {
            super(owner);
            initialize();
        }

        /**
         * This method initializes this
         * 
         * @return void
         */
        private void initialize() {
            this.setSize(400, 400);
            this.setTitle("Info");
            // The position is set only when the dialog is created. Later calls to show keep
            // wherever the dialog was last placed.
            this.setLocationRelativeTo(getSpiderDialog());
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.setContentPane(getContentPanel());
        }

        /**
         * This method initializes contentPanel
         * 
         * @return JPanel
         */
        private JPanel getContentPanel() {
            if (contentPanel == null) {
                contentPanel = new JPanel(new GridBagLayout());
                // The debug panel takes all the space, and the Close button sits at the east edge
                // below it.
                contentPanel.add(getDebugPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
                contentPanel.add(getCloseButton(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            }
            return contentPanel;
        }

        /**
         * This method initializes closeButton
         * 
         * @return JButton
         */
        private JButton getCloseButton() {
            if (closeButton == null) {
                closeButton = new JButton("Close");
                closeButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });
            }
            return closeButton;
        }

        /**
         * This method initializes debugPanel
         * 
         * @return JPanel
         */
        private SpiderDebugPanel getDebugPanel() {
            if (debugPanel == null) {
                // The Debug checkbox is hidden in the info dialog, so this panel only shows the
                // server information.
                debugPanel = new SpiderDebugPanel();
                debugPanel.setShowDebug(false);
            }
            return debugPanel;
        }

        /**
         * This method shows the link information.
         * 
         * @param parameters that represents the link to be shown
         */
        public void show(ConnectionParameters parameters) {
            // The panel skips a new query when the parameters equal the current ones, so reopening
            // the same link shows the cached text at once.
            getDebugPanel().setConnectionParameters(parameters);
            setVisible(true);
            toFront();
        }
    }

    /**
     * SpiderDebugPanel is a JPanel that shows information about the FEC and derivice. It contains a connection parameter. Setting a connection parameter will start detailed FEC/derivice information gathering.
     */
    protected class SpiderDebugPanel extends JPanel {

        private static final long serialVersionUID = -1597262900075362868L;
        private JTextArea textArea;
        private ConnectionParameters connectionParameters;
        private JCheckBox debugCheckBox;
        private boolean showDebug = true;
        /**
         * Maps a device context to its server query result, shared by all lookup threads under a
         * lock. A null result is also stored, but get returns null for it, so that context is
         * queried again next time.
         */
        private HashMap<String, ServerQuery[]> serverQueryCache = new HashMap<>();

        /**
         * This is the default constructor
         */
        public SpiderDebugPanel() {
            initialize();
        }

        /**
         * This method initializes this
         * 
         * @return void
         */
        private void initialize() {
            // The text area is added without a scroll pane, so lines beyond the panel's size are
            // not reachable by scrolling.
            this.setLayout(new BorderLayout());
            textArea = new JTextArea();
            textArea.setBorder(BorderFactory.createTitledBorder("Fec Information"));
            this.add(textArea, BorderLayout.CENTER);
            JPanel southPanel = new JPanel(new GridBagLayout());
            debugCheckBox = new JCheckBox("Debug");
            debugCheckBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Sets the TLinkFactory instance's debug level to 2 or 0. This is separate
                    // from the output debug level set by the status dialog's controls.
                    TLinkFactory.getInstance().setDebugLevel(debugCheckBox.isSelected() ? 2 : 0);
                }
            });
            southPanel.add(debugCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            this.add(southPanel, BorderLayout.NORTH);
        }

        /**
         * Sets the connection for this link
         * 
         * @param param the paramteres for this link
         */
        public void setConnectionParameters(ConnectionParameters param) {
            // Returns early when the same parameters are set again. A null value clears the text
            // instead of querying.
            if (connectionParameters != null && connectionParameters.equals(param)) {
                return;
            }
            connectionParameters = param;

            if (connectionParameters != null) {
                textArea.setText("Updating ... Please wait.");
                // The queries run on a new thread for each call, so the caller is not blocked
                // while servers are contacted. "Updating ... Please wait." stays visible until the
                // thread writes the result.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The device group is used as the server name and the device context as
                        // the context in every query below.
                        String srv = connectionParameters.getDeviceGroup();
                        String con = connectionParameters.getDeviceContext();
                        StringBuffer s = new StringBuffer();

                        s.append("Device Server(s): ");
                        String[] deviceServers = new String[] {};
                        ServerQuery[] query;
                        synchronized (serverQueryCache) {
                            query = serverQueryCache.get(con);
                            if (query == null) {
                                // All servers of the context are looked up once per context. Later
                                // links in the same context reuse the cached array.
                                query = TQuery.getDeviceServersEx(con, "ALL", "ALL");
                                serverQueryCache.put(con, query);

                            }
                        }
                        if (query != null) {
                            ServerQuery fecQuery = null;
                            for (int i = 0; i < query.length; i++) {
                                // The server is found by a case-insensitive match of its name
                                // against the device group, and the first match wins.
                                if (query[i].getName().equalsIgnoreCase(srv)) {
                                    fecQuery = query[i];
                                    break;
                                }
                            }

                            if (fecQuery != null) {
                                deviceServers = TQuery.getDeviceServers(con, fecQuery.getXref());
                                // Produces a comma-separated list. For ["A", "B", "C"] the loop
                                // writes "A, B, " and the last element adds "C". An empty array
                                // adds nothing.
                                for (int i = 0; i < deviceServers.length - 1; i++) {
                                    s.append(deviceServers[i]);
                                    s.append(", ");
                                }
                                if (deviceServers.length > 0) {
                                    s.append(deviceServers[deviceServers.length - 1]);
                                }

                                // The server details are looked up by the matched server's xref.
                                // If none are returned, "No FEC info." is written instead.
                                FECInfo fecInfo = TQuery.getServerInformation(fecQuery.getXref());
                                if (fecInfo != null) {
                                    s.append("\nResponsible: ");
                                    s.append(fecInfo.getResp());
                                    s.append("\nLocation: ");
                                    s.append(fecInfo.getLoc());
                                    s.append("\nOS: ");
                                    s.append(fecInfo.getOs());
                                    s.append("\nDescription: ");
                                    s.append(fecInfo.getDescription());
                                    s.append("\n");
                                } else {
                                    s.append("\nNo FEC info.\n");
                                }

                            } else {
                                // No server matched, so the group name is printed after the label.
                                // When the whole query returned null, the label is left without
                                // any name.
                                s.append(srv);
                                s.append("\nNo FEC info.\n");
                            }
                        }

                        // Address, version and date details are appended whatever the server
                        // lookup found, each on its own line.
                        s.append(TQuery.getModuleAddressInfo(srv, con));
                        s.append("\n");
                        s.append(TQuery.getTineVersion(con, srv));
                        s.append("\n");
                        s.append(TQuery.getAppVersion(con, srv));
                        s.append("\n");
                        s.append(TQuery.getAppDate(con, srv));
                        s.append("\n");
                        textArea.setText(s.substring(0));
                    }
                }).start();

            } else {
                textArea.setText("");
            }
        }

        /**
         * Returns the connection parameters of the link
         * 
         * @return the connectionParameters
         */
        public ConnectionParameters getConnectionParameters() {
            return connectionParameters;
        }

        /**
         * Sets the debug mode
         * 
         * @param debug
         */
        public void setDebug(int debug) {
            // setSelected fires no ActionEvent, so this changes only the checkbox and not the
            // factory's debug level.
            if (debug > 0) {
                debugCheckBox.setSelected(true);
            } else {
                debugCheckBox.setSelected(false);
            }
        }

        /**
         * @return returns the debug mode of the link
         */
        public int isDebug() {
            // Returns the level the checkbox stands for, 2 or 0, rather than a boolean.
            return (debugCheckBox.isSelected() ? 2 : 0);
        }

        /**
         * Repeating the same value does nothing. A change toggles the checkbox's visibility and
         * fires a "showDebug" property change.
         */
        public void setShowDebug(boolean showDebug) {
            if (this.showDebug == showDebug) {
                return;
            }
            this.showDebug = showDebug;
            debugCheckBox.setVisible(showDebug);
            firePropertyChange("showDebug", !showDebug, showDebug);
        }

        /**
         * @return returns the showDebug flag
         */
        public boolean isShowDebug() {
            return showDebug;
        }

    }

    private static final long serialVersionUID = -3394462753800819240L;
    /**
     * The original icon, loaded once. setIcon always scales a fresh copy of it, so repeated
     * resizes never scale an image that was already scaled.
     */
    private static final Icon SPIDER_ICON = IconHelper.createIcon("acop/" + "spider.gif");
    private SpiderDialog spiderDialog;
    private boolean isError = false;
    private boolean autoResize = true;
    private VitragePlugIn vitrage;
    private boolean paintOverlayDecorations = true;
    /**
     * Created on the first setError(true). Each 700 ms tick flips paintColor and repaints.
     */
    private Timer timer;
    private boolean paintColor = true;
    /**
     * The polling thread. It is null when none runs, and it is replaced after the hierarchy
     * listener stops it.
     */
    private Thread linkListenerThread;
    private Action customAction;
    /**
     * Filled only by SpiderDialog.update while the dialog is showing, and emptied by the Clear
     * buttons. The History action and getLinks read it.
     */
    private List<TLink> listedLinks = new ArrayList<TLink>();
    /**
     * The message list limit, applied at the next updateMessages trim.
     */
    private int maxMessagesNumber = 5000;

    /**
     * This is the default constructor.
     */
    public AcopSpider() {
        // The dialog is created before the label is initialized, so its customButton already
        // exists for setCustomAction. At this point the label has no window ancestor, so the
        // dialog's owner is null.
        getSpiderDialog();
        initialize();
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
        setIgnoreRepaint(true);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        // At construction the label has no size yet, so setIcon scales the spider to a 16-pixel
        // width.
        setIcon(SPIDER_ICON);
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                // With autoResize on, each resize rescales the original icon to 70 percent of the
                // new size.
                if (isAutoResize()) {
                    rescaleIconToFit();
                }
            }
        });

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Centres the dialog on the label's root pane when the label has one. Otherwise
                // the dialog keeps its current position.
                if (getRootPane() != null) {
                    getSpiderDialog().setLocationRelativeTo(AcopSpider.this.getRootPane());
                }
                getSpiderDialog().setVisible(true);
            }
        });

        // Runs on every hierarchy event. It installs the default action while none is set, creates
        // the vitrage plug-in once, and stops or starts the polling thread depending on whether
        // the root pane's parent is showing.
        addHierarchyListener(new HierarchyListener() {

            @Override
            public void hierarchyChanged(HierarchyEvent e) {

                // Runs on every hierarchy event while a root pane exists. It installs the History
                // action only when no custom action has been set.
                if (getRootPane() != null && customAction == null) {
                    initializeDefaultCustomAction();
                }
                // The VitragePlugIn is created at most once, outside design time and only once a
                // root pane exists. It starts with the current paintOverlayDecorations setting.
                if (vitrage == null && !Beans.isDesignTime() && getRootPane() != null) {
                    vitrage = new VitragePlugIn(getRootPane());
                    vitrage.setVitrageEnabled(isPaintOverlayDecorations());
                }

                // When the containing window is no longer showing, the polling thread is
                // interrupted and forgotten. A later hierarchy event starts a new one.
                if (getRootPane() != null && getRootPane().getParent() != null && !getRootPane().getParent().isShowing()) {
                    if (linkListenerThread != null) {
                        linkListenerThread.interrupt();
                        linkListenerThread = null;
                    }
                    return;
                }

                // A new thread also starts when the label has no root pane, because the stop
                // condition above needs a root pane.
                if (linkListenerThread == null) {
                    linkListenerThread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            TLink[] links;
                            TLink l;
                            int cnt;
                            boolean errorExists = false;
                            try {
                                while (true) {
                                    links = TLinkFactory.getInstance().getActiveLinks();
                                    // While not in the error state, the first failing link
                                    // triggers update(false) and ends the scan with cnt set to -1.
                                    // Otherwise cnt counts the non-null links so the total can be
                                    // compared with the list model.
                                    if (!isError() && links != null) {
                                        cnt = 0;
                                        for (int i = 0; i < links.length; i++) {
                                            l = links[i];
                                            if (l != null) {
                                                if (l.getLinkStatus() != 0) {
                                                    getSpiderDialog().update(false);
                                                    cnt = -1;
                                                    break;
                                                } else {
                                                    cnt++;
                                                }
                                            }
                                        }

                                        // Triggers an update when the number of healthy links
                                        // differs from the list size. For example, 4 healthy links
                                        // against a model of 3 means the list is refreshed.
                                        // listModel is null until the link list has been built.
                                        if (spiderDialog != null && cnt != -1 && spiderDialog.listModel != null && cnt != spiderDialog.listModel.getSize()) {
                                            getSpiderDialog().update(false);
                                        }
                                    } else if (isError()) {

                                        errorExists = false;
                                        if (links != null) {
                                            for (TLink link : links) {
                                                if (link != null && link.getLinkStatus() != 0) {
                                                    errorExists = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!errorExists) {
                                            getSpiderDialog().update(false);
                                        }
                                    }
                                    // Checked before each sleep so an interrupt between passes
                                    // ends the loop. An interrupt during the sleep ends it through
                                    // the catch below.
                                    if (Thread.interrupted()) {
                                        return;
                                    }
                                    Thread.sleep(1000);
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }, "Acop Spider");
                    // A daemon thread, so it never keeps the JVM running on its own.
                    linkListenerThread.setDaemon(true);
                    linkListenerThread.start();
                }
            }
        });
        // The label is bounded to between 16 and 80 pixels on each side, with 30 pixels preferred.
        setMaximumSize(new Dimension(80, 80));
        setMinimumSize(new Dimension(16, 16));
        setPreferredSize(new Dimension(30, 30));
    }

    /**
     * Installs a History action. It passes each listed link to the application named by the
     * spider.customAction property as an argument of the form -C"device/property", for example
     * -C"/CTX/SRV/DEV/PROP".
     */
    protected void initializeDefaultCustomAction() {
        setCustomAction(new AbstractAction("History") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {

                // Shows a wait cursor on the status dialog while the launch runs. The finally
                // block below restores the previous cursor.
                final Cursor prevCursor = getSpiderDialog().getCursor();
                getSpiderDialog().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // The links are copied on the event thread before the worker starts, so the worker
                // never iterates listedLinks while update rebuilds it.
                final TLink[] links = AcopSpider.this.listedLinks.toArray(new TLink[AcopSpider.this.listedLinks.size()]);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String[] args = new String[links.length];
                            for (int i = 0; i < args.length; i++) {
                                args[i] = "-C\"" + links[i].getFullDeviceName() + "/" + links[i].getProperty() + "\"";
                            }

                            String customAction = Utilities.getAcopProperty("spider.customAction");
                            Launcher.runWebstartApplication(customAction, args, false);
                        } catch (Exception e) {
                            // Uses the outer addError, so a failed launch both records the
                            // throwable and makes the spider blink red.
                            addError(e);
                        } finally {
                            getSpiderDialog().setCursor(prevCursor);
                        }
                    }
                }).start();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JLabel#setIcon(javax.swing.Icon)
     */
    @Override
    public void setIcon(Icon icon) {
        // The target size is 70 percent of the label, or 16 pixels while the size is still 0. A
        // 30x30 label gives 21x21: the image is scaled to width 21 with its aspect kept, then to
        // height 21 if it is still taller. Icons other than ImageIcon are passed through unscaled.
        int height = getHeight() > 0 ? (int) (getHeight() * 0.7) : 16;
        int width = getWidth() > 0 ? (int) (getWidth() * 0.7) : 16;

        if (icon instanceof ImageIcon) {

            // A 1-pixel-wide label gives (int) 0.7, which is 0, so the width is raised to 1 pixel.
            // Height gets the same treatment below.
            if (width <= 0) {
                width = 1;
            }

            // A height of -1 keeps the image's aspect ratio.
            icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(width, -1, Image.SCALE_FAST));

            if (icon.getIconHeight() > height) {
                if (height <= 0) {
                    height = 1;
                }
                // The second pass scales the already width-scaled image down to the height limit,
                // again keeping the aspect ratio.
                icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(-1, height, Image.SCALE_FAST));
            }
        }
        super.setIcon(icon);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent(Graphics g) {
        // The label is painted first, then the whole area is covered with a half-transparent
        // colour: dark green when healthy, or alternating brighter red and brighter grey on each
        // timer tick while in error.
        super.paintComponent(g);

        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
        if (isError) {
            if (paintColor) {
                g.setColor(Color.RED.brighter());
            } else {
                g.setColor(Color.GRAY.brighter());
            }
        } else {
            g.setColor(Color.GREEN.darker());
        }
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Switches the error state which determines if the background of the label will be painted in a blinking red or not.
     * 
     * @param isError a boolean to set or reset the error.
     */
    protected void setError(boolean isError) {
        // Setting the same state again returns early, so the timer is not restarted. Going to true
        // starts the 700 ms blink. Going to false stops it and repaints once in green. paintColor
        // is not reset, so blinking may begin on either colour.
        if (this.isError == isError) {
            return;
        }

        this.isError = isError;
        if (isError) {
            getTimer().start();
        } else {
            getTimer().stop();
            repaint();
        }
    }

    /**
     * Returns the error status
     * 
     * @return true = error false = no error
     */
    public boolean isError() {
        return isError;
    }

    /**
     * The dialog is created on the first call, with the label's window ancestor at that moment as
     * owner. The constructor makes this first call.
     */
    protected SpiderDialog getSpiderDialog() {
        if (spiderDialog == null) {
            spiderDialog = new SpiderDialog(SwingUtilities.getWindowAncestor(this));
        }
        return spiderDialog;
    }

    /**
     * Returns the links listed in the status viewer.
     * 
     * @return the listed links
     */
    protected TLink[] getLinks() {
        // Returns a copy, so callers can hold it while the dialog rebuilds listedLinks.
        return listedLinks.toArray(new TLink[listedLinks.size()]);
    }

    /**
     * Returns whether the component uses decorations (vitrage).
     * 
     * @return true if vitrage is used.
     */
    public boolean isPaintOverlayDecorations() {
        return paintOverlayDecorations;
    }

    /**
     * Sets the use of decorations (vitrage).
     * 
     * @param useVitrage
     */
    public void setPaintOverlayDecorations(boolean useVitrage) {
        // The plug-in is updated immediately if it exists. Otherwise the value is used when the
        // hierarchy listener creates the plug-in.
        boolean old = isPaintOverlayDecorations();
        if (old == useVitrage) {
            return;
        }

        this.paintOverlayDecorations = useVitrage;
        if (vitrage != null) {
            vitrage.setVitrageEnabled(useVitrage);
        }

        firePropertyChange("paintOverlayDecorations", old, useVitrage);
    }

    /**
     * Returns the auto resize flag.
     * 
     * @return the autoResize
     */
    public boolean isAutoResize() {
        return autoResize;
    }

    /**
     * Sets the auto resize flag. Auto resizing will rescale the component image to fit the component.
     * 
     * @param autoResize if autoResizing is to be used
     */
    public void setAutoResize(boolean autoResize) {
        // Only affects later resize events. The icon is not rescaled until the next resize or
        // rescaleIconToFit call.
        this.autoResize = autoResize;
    }

    /**
     * This method rescales the label icon to fit the actual label size
     */
    public void rescaleIconToFit() {
        // Always passes the unscaled original to setIcon, which scales it to the label's current
        // size.
        setIcon(SPIDER_ICON);
    }

    /**
     * @return the timer used to blink the color when error.
     */
    private Timer getTimer() {
        if (timer == null) {
            // Every 700 ms the overlay colour flips between the two error colours while the timer
            // runs.
            timer = new Timer(700, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    paintColor = !paintColor;
                    repaint();
                }
            });
        }
        return timer;
    }

    /**
     * Adds an error to the internal list of errors and sets the spider red, too.
     * 
     * @param e The error to be added.
     */
    public void addError(Throwable e) {
        // Unlike the dialog's addError, this also switches the spider into the blinking red state
        // at once.
        getSpiderDialog().addError(e);
        setError(true);
    }

    /**
     * Installs a custom action into the button panel.
     * 
     * @param action the action to install to a button in the component.
     */
    public void setCustomAction(Action action) {
        // Compares by identity, so only a different Action instance is installed. A null action
        // hides the custom button, and the hierarchy listener installs the History action again on
        // the next hierarchy event.
        if (customAction == action) {
            return;
        }

        Action oldValue = customAction;
        customAction = action;
        getSpiderDialog().customButton.setAction(customAction);

        getSpiderDialog().customButton.setVisible(customAction != null);
        firePropertyChange("customAction", oldValue, customAction);
    }

    /**
     * Returns the current custom action.
     * 
     * @return the current custom action.
     */
    public Action getCustomAction() {
        return customAction;
    }

    /**
     * Sets the maximum number of messages that can be imported into this spider.
     * 
     * @param maxMessagesNumber the maximual number of messages to be allowed.
     */
    public void setMaxMessagesNumber(int maxMessagesNumber) {
        // No trim happens here. The new limit is applied the next time updateMessages adds
        // entries.
        if (this.maxMessagesNumber == maxMessagesNumber) {
            return;
        }
        int oldValue = this.maxMessagesNumber;
        this.maxMessagesNumber = maxMessagesNumber;

        firePropertyChange("maxMessagesNumber", oldValue, maxMessagesNumber);
    }

    /**
     * Returns the maximum number of messages that can be imported into the spider list component.
     * 
     * @return the maximum number of messages that can be imported into the spider.
     */
    public int getMaxMessagesNumber() {
        return maxMessagesNumber;
    }

    /**
     * Sets the Supplier that is used to get the context for the print operation. The supplier can be null (default).
     * 
     * @param printContextSupplier the context supplier.
     */
    public void setPrintContextSupplier(Supplier<String> printContextSupplier) {
        // Forwards to the dialog, which reads the supplier each time Print is clicked.
        getSpiderDialog().setPrintContextSupplier(printContextSupplier);
    }

    /**
     * Helper main method used to test the look of the component.
     * 
     * @param args arguments to the main method.
     */
    public static void main(String[] args) {
        // Shows the component in a 300x300 runner window and records a nested exception on the
        // event thread.
        final AcopSpider bean = new AcopSpider();
        RunnerHelper.runComponent(bean, 300, 300);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                Exception ex = new Exception(new Exception());
                bean.addError(ex);
            }
        });

        // Flips the error state every 5 seconds in a loop that never ends, switching the blinking
        // on and off.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    bean.setError(!bean.isError());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        System.out.println(bean.getRootPane());
    }

}
