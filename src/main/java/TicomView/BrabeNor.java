package TicomView;

import brabeNor.BusNodeTreeCellRenderer;
import brabeNor.CanDevices;
import brabeNor.CanNodeDevice;
import brabeNor.CanNodeIdInfo;
import brabeNor.CanopenBusTreeModel;
import brabeNor.FlashProgrammerDisplayer;
import brabeNor.Node;
import brabeNor.SyncProducer;
import brabeNor.TimeProducer;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Main window of the CANopen bus tool: the bus tree on the left, on the right the control panel
 * of what is chosen in the tree (the node group, one node, the SYNC or the time producer). The
 * nodes fill the public labels and tables below from their links.
 * <p>
 * Start: {@code java TicomView.BrabeNor [/CONTEXT/SERVER of the bus server]} (default /TEST/TICOM).
 */
public class BrabeNor extends JFrame {

    private static String serverPath = "/TEST/TICOM";
    private static BrabeNor window;

    public static JLabel JLabel_Status1 = new JLabel(" ");
    public static JLabel JLabel_odRead = new JLabel(" ");
    public static JLabel JLabel_odReadStatus = new JLabel(" ");
    public static JLabel JLabel_heartbeatEnabled = new JLabel("-");
    public static JLabel JLabel_heartbeatPeriod = new JLabel("-");
    public static JLabel JLabel_syncOnOff = new JLabel("-");
    public static JLabel JLabel_syncPeriod = new JLabel("-");
    public static JLabel JLabel_timeProducerOnOff = new JLabel("-");
    public static JLabel JLabel_timeProducerPeriod = new JLabel("-");
    public static JLabel JLabel_resetCounter = new JLabel("-");
    public static JLabel JLabel_preOperationalCounter = new JLabel("-");
    public static JLabel JLabel_operationalCounter = new JLabel("-");
    public static JLabel JLabel_stoppedCounter = new JLabel("-");
    public static JLabel JLabel_resetEntryTime = new JLabel(" ");
    public static JLabel JLabel_preoperationalEntryTime = new JLabel(" ");
    public static JLabel JLabel_operationalEntryTime = new JLabel(" ");
    public static JLabel JLabel_stopEntryTime = new JLabel(" ");
    public static JLabel JLabel_noHeartBeatTime = new JLabel(" ");
    public static JTable JTable_tPdoVariables = new JTable();
    public static JTable JTable_rPdoVariables = new JTable();

    private CanopenBusTreeModel busTreeModel;
    private JTree JTree_bus;
    private JPanel JPanel_cards = new JPanel(new CardLayout());
    private JLabel JLabel_nodeTitle = new JLabel(" ");
    private JLabel[] JLabel_idInfo = new JLabel[9];
    private JTextField JTextField_heartbeatPeriod = new JTextField("1000", 6);
    private JCheckBox JCheckBox_heartbeatOn = new JCheckBox("on", true);
    private JTextField JTextField_odIndex = new JTextField("0x1008", 6);
    private JTextField JTextField_odSubindex = new JTextField("0", 3);
    private JTextField JTextField_odValue = new JTextField(10);
    private JList JList_emcy = new JList();
    private JCheckBox JCheckBox_emcyPolling = new JCheckBox("read emergency messages (every 3 s)");
    private FlashProgrammerDisplayer flashProgrammerDisplayer = new FlashProgrammerDisplayer();
    private AbstractTableModel devicesTableModel;

    public BrabeNor() {
        window = this;
        setTitle("brabeNor - CANopen bus " + serverPath);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        busTreeModel = new CanopenBusTreeModel(serverPath);
        initComponents();
        busTreeModel.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) { busChanged(); }
            public void treeNodesInserted(TreeModelEvent e) { busChanged(); }
            public void treeNodesRemoved(TreeModelEvent e) { busChanged(); }
            public void treeStructureChanged(TreeModelEvent e) {
                // after the tree itself took the new structure
                javax.swing.SwingUtilities.invokeLater(() -> JTree_bus.expandPath(new TreePath(new Object[] { busTreeModel, busTreeModel.getDevices() })));
                busChanged();
            }
        });
    }

    public static String getServerPath() {
        return serverPath;
    }

    public static void showDevicesControlPanel(CanDevices devices) {
        window.busTreeModel.select(null, null, null);
        window.showCard("devices");
    }

    public static void showCanNodeControlPanel(CanNodeDevice node) {
        window.showNode(node);
    }

    public static void showSyncControlPanel(SyncProducer sync) {
        window.busTreeModel.select(null, null, null);
        window.showCard("sync");
    }

    public static void showTimeControlPanel(TimeProducer time) {
        window.showCard("time");
        window.busTreeModel.select(null, null, null);
    }

    private void showCard(String name) {
        JCheckBox_emcyPolling.setSelected(false);
        ((CardLayout) JPanel_cards.getLayout()).show(JPanel_cards, name);
    }

    /** Gives the node its links, reads its identity and PDO variables and shows its panel. */
    private void showNode(CanNodeDevice node) {
        busTreeModel.select(node, flashProgrammerDisplayer, JList_emcy);
        JLabel_nodeTitle.setText(node.getName() + " : " + node.getNodeStateString());
        JLabel_odRead.setText(" ");
        JLabel_odReadStatus.setText(" ");
        int error = node.readNodeIdInfo();
        CanNodeIdInfo id = node.getCanNodeIdInfo();
        String[] v = { Integer.toString(id.nodeId[0]), hex(id.deviceType[0]), hex(id.vendorId[0]), hex(id.productCode[0]),
                hex(id.revisionNumber[0]), Integer.toString(id.serialNumber[0]), id.manufactureDeviceName.toString(),
                id.hardwareVersion.toString(), id.softwareVersion.toString() };
        for (int i = 0; i < v.length; i++) JLabel_idInfo[i].setText(error == 0 ? v[i] : "?");
        node.readNodeData();
        JLabel_Status1.setText(error == 0 ? "node " + node.getName() : "node " + node.getName() + ": " + TErrorList.getErrorString(error));
        showCard("node");
    }

    private static String hex(int x) {
        return "0x" + Integer.toHexString(x);
    }

    private void busChanged() {
        JTree_bus.repaint();
        devicesTableModel.fireTableDataChanged();
        CanNodeDevice n = busTreeModel.getSelectedNode();
        if (n != null) JLabel_nodeTitle.setText(n.getName() + " : " + n.getNodeStateString());
    }

    private void requestNMT(CanNodeDevice node, int request, String what) {
        int error = node.requestNMT(request);
        JLabel_Status1.setText(node.getName() + ": " + what + (error == 0 ? " requested" : " failed: " + TErrorList.getErrorString(error)));
    }

    /** Writes {on, period} to the bus's SYNC or time producer. */
    private void setProducer(String property, boolean on, String period) {
        try {
            TLink l = new TLink(serverPath, property, null, new TDataType(new int[] { on ? 1 : 0, Integer.parseInt(period.trim()) }), TAccess.CA_WRITE);
            int error = l.executeAndClose(1000);
            JLabel_Status1.setText(property + (error == 0 ? " set" : ": " + l.getLastError()));
        } catch (NumberFormatException e) {
            JLabel_Status1.setText("period is not a number: " + period);
        }
    }

    private static int parse(String s) {
        s = s.trim();
        return s.toLowerCase().startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    private void initComponents() {
        JTree_bus = new JTree(busTreeModel);
        JTree_bus.setCellRenderer(new BusNodeTreeCellRenderer());
        JTree_bus.addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null) ((Node) e.getNewLeadSelectionPath().getLastPathComponent()).showControlPanel();
        });
        JScrollPane treeScroll = new JScrollPane(JTree_bus);
        treeScroll.setPreferredSize(new Dimension(230, 500));

        JPanel_cards.add(box("Select the node group, a node, the SYNC or the time producer in the tree."), "empty");
        JPanel_cards.add(devicesPanel(), "devices");
        JPanel_cards.add(nodePanel(), "node");
        JPanel_cards.add(producerPanel("SYNC producer", "SyncControl", JLabel_syncOnOff, JLabel_syncPeriod), "sync");
        JPanel_cards.add(producerPanel("Time producer", "TimeControl", JLabel_timeProducerOnOff, JLabel_timeProducerPeriod), "time");

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, JPanel_cards);
        JLabel_Status1.setBorder(BorderFactory.createLoweredBevelBorder());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(JLabel_Status1, BorderLayout.SOUTH);
        setSize(1000, 720);
    }

    private JPanel devicesPanel() {
        devicesTableModel = new AbstractTableModel() {
            public int getRowCount() { return busTreeModel.getDevices().getChildCount(); }
            public int getColumnCount() { return 2; }
            public String getColumnName(int c) { return c == 0 ? "Node" : "NMT state"; }
            public Object getValueAt(int r, int c) {
                CanNodeDevice n = (CanNodeDevice) busTreeModel.getDevices().getChild(r);
                return c == 0 ? n.getName() : n.getNodeStateString();
            }
        };
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(allNodesButton("start all", CanNodeDevice.NMTREQ_OPERATIONAL));
        buttons.add(allNodesButton("all pre-operational", CanNodeDevice.NMTREQ_PREOPERATIONAL));
        buttons.add(allNodesButton("stop all", CanNodeDevice.NMTREQ_STOP));
        buttons.add(allNodesButton("reset all", CanNodeDevice.NMTREQ_RESET));
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder("Nodes on the bus"));
        p.add(new JScrollPane(new JTable(devicesTableModel)), BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    private JButton allNodesButton(String text, int request) {
        JButton b = new JButton(text);
        b.addActionListener(e -> {
            CanDevices d = busTreeModel.getDevices();
            for (int i = 0; i < d.getChildCount(); i++) requestNMT((CanNodeDevice) d.getChild(i), request, text);
        });
        return b;
    }

    private JPanel nodePanel() {
        String[] idNames = { "Node ID", "Device type", "Vendor ID", "Product code", "Revision", "Serial number", "Device name",
                "Hardware version", "Software version" };
        JPanel id = grid("Identity", 2);
        for (int i = 0; i < idNames.length; i++) {
            id.add(new JLabel(idNames[i] + ":"));
            id.add(JLabel_idInfo[i] = new JLabel("-"));
        }

        JPanel nmt = grid("NMT state counters", 3);
        JLabel[] entries = { JLabel_resetEntryTime, JLabel_preoperationalEntryTime, JLabel_operationalEntryTime, JLabel_stopEntryTime };
        for (JLabel l : entries) l.setBackground(new Color(170, 230, 170));
        JLabel_noHeartBeatTime.setBackground(new Color(255, 170, 120));
        String[] states = { "reset", "pre-operational", "operational", "stopped" };
        JLabel[] counters = { JLabel_resetCounter, JLabel_preOperationalCounter, JLabel_operationalCounter, JLabel_stoppedCounter };
        nmt.add(new JLabel("state"));
        nmt.add(new JLabel("count"));
        nmt.add(new JLabel("last entered"));
        for (int i = 0; i < 4; i++) {
            nmt.add(new JLabel(states[i]));
            nmt.add(counters[i]);
            nmt.add(entries[i]);
        }
        nmt.add(new JLabel("no heartbeat"));
        nmt.add(new JLabel(""));
        nmt.add(JLabel_noHeartBeatTime);

        JPanel commands = new JPanel(new FlowLayout(FlowLayout.LEFT));
        commands.setBorder(BorderFactory.createTitledBorder("NMT request"));
        commands.add(nodeNmtButton("start", CanNodeDevice.NMTREQ_OPERATIONAL));
        commands.add(nodeNmtButton("pre-operational", CanNodeDevice.NMTREQ_PREOPERATIONAL));
        commands.add(nodeNmtButton("stop", CanNodeDevice.NMTREQ_STOP));
        commands.add(nodeNmtButton("reset", CanNodeDevice.NMTREQ_RESET));

        JPanel heartbeat = new JPanel(new FlowLayout(FlowLayout.LEFT));
        heartbeat.setBorder(BorderFactory.createTitledBorder("Heartbeat"));
        heartbeat.add(new JLabel("enabled:"));
        heartbeat.add(JLabel_heartbeatEnabled);
        heartbeat.add(new JLabel("  period (ms):"));
        heartbeat.add(JLabel_heartbeatPeriod);
        heartbeat.add(new JLabel("    new:"));
        heartbeat.add(JCheckBox_heartbeatOn);
        heartbeat.add(JTextField_heartbeatPeriod);
        JButton setHeartbeat = new JButton("set");
        setHeartbeat.addActionListener(e -> {
            CanNodeDevice n = busTreeModel.getSelectedNode();
            try {
                int error = n.setHeartBeatControl(JCheckBox_heartbeatOn.isSelected(), Integer.parseInt(JTextField_heartbeatPeriod.getText().trim()));
                JLabel_Status1.setText(n.getName() + ": heartbeat " + (error == 0 ? "set" : "not set: " + TErrorList.getErrorString(error)));
            } catch (NumberFormatException ex) {
                JLabel_Status1.setText("heartbeat period is not a number");
            }
        });
        heartbeat.add(setHeartbeat);

        JPanel top = new JPanel(new BorderLayout());
        JLabel_nodeTitle.setFont(JLabel_nodeTitle.getFont().deriveFont(16f));
        top.add(JLabel_nodeTitle, BorderLayout.NORTH);
        JPanel upper = new JPanel(new GridLayout(1, 2));
        upper.add(id);
        upper.add(nmt);
        top.add(upper, BorderLayout.CENTER);
        JPanel south = new JPanel(new GridLayout(2, 1));
        south.add(commands);
        south.add(heartbeat);
        top.add(south, BorderLayout.SOUTH);

        JPanel pdo = new JPanel(new GridLayout(2, 1));
        pdo.add(titled("Transmit PDO variables", new JScrollPane(JTable_tPdoVariables)));
        pdo.add(titled("Receive PDO variables (edit the value, then send)", new JScrollPane(JTable_rPdoVariables)));

        JPanel od = new JPanel(new GridLayout(0, 1));
        JPanel odIn = new JPanel(new FlowLayout(FlowLayout.LEFT));
        odIn.add(new JLabel("index:"));
        odIn.add(JTextField_odIndex);
        odIn.add(new JLabel("subindex:"));
        odIn.add(JTextField_odSubindex);
        JButton read = new JButton("read");
        read.addActionListener(e -> {
            try {
                busTreeModel.getSelectedNode().sdoRead(parse(JTextField_odIndex.getText()), parse(JTextField_odSubindex.getText()));
            } catch (NumberFormatException ex) {
                JLabel_odReadStatus.setText("index and subindex must be numbers");
            }
        });
        odIn.add(read);
        odIn.add(new JLabel("   value:"));
        odIn.add(JTextField_odValue);
        JButton write = new JButton("write");
        write.addActionListener(e -> {
            try {
                busTreeModel.getSelectedNode().sdoWrite(parse(JTextField_odIndex.getText()), parse(JTextField_odSubindex.getText()), JTextField_odValue.getText());
            } catch (NumberFormatException ex) {
                JLabel_odReadStatus.setText("index and subindex must be numbers");
            }
        });
        odIn.add(write);
        od.add(odIn);
        od.add(labelled("value read:", JLabel_odRead));
        od.add(labelled("status:", JLabel_odReadStatus));
        JPanel odPanel = new JPanel(new BorderLayout());
        odPanel.add(od, BorderLayout.NORTH);

        JPanel emcy = new JPanel(new BorderLayout());
        JCheckBox_emcyPolling.addActionListener(e -> {
            if (busTreeModel.getEmcyDisplay() == null) return;
            if (JCheckBox_emcyPolling.isSelected()) busTreeModel.getEmcyDisplay().enable();
            else busTreeModel.getEmcyDisplay().disable();
        });
        emcy.add(JCheckBox_emcyPolling, BorderLayout.NORTH);
        emcy.add(new JScrollPane(JList_emcy), BorderLayout.CENTER);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("PDO variables", pdo);
        tabs.addTab("Object dictionary", odPanel);
        tabs.addTab("Emergency", emcy);
        tabs.addTab("Flash programmer", new JScrollPane(flashProgrammerDisplayer));

        JPanel p = new JPanel(new BorderLayout());
        p.add(top, BorderLayout.NORTH);
        p.add(tabs, BorderLayout.CENTER);
        return p;
    }

    private JButton nodeNmtButton(String text, int request) {
        JButton b = new JButton(text);
        b.addActionListener(e -> requestNMT(busTreeModel.getSelectedNode(), request, text));
        return b;
    }

    private JPanel producerPanel(String title, String property, JLabel onOff, JLabel period) {
        JPanel p = grid(title, 2);
        p.add(new JLabel("on:"));
        p.add(onOff);
        p.add(new JLabel("period (ms):"));
        p.add(period);
        JCheckBox on = new JCheckBox("on", true);
        JTextField newPeriod = new JTextField("1000", 6);
        JButton set = new JButton("set");
        set.addActionListener(e -> setProducer(property, on.isSelected(), newPeriod.getText()));
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(on);
        controls.add(newPeriod);
        controls.add(set);
        p.add(new JLabel("new setting:"));
        p.add(controls);
        JPanel outer = new JPanel(new BorderLayout());
        outer.add(p, BorderLayout.NORTH);
        return outer;
    }

    private static JPanel grid(String title, int columns) {
        JPanel p = new JPanel(new GridLayout(0, columns, 8, 2));
        p.setBorder(BorderFactory.createTitledBorder(title));
        return p;
    }

    private static JPanel titled(String title, Component c) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder(title));
        p.add(c, BorderLayout.CENTER);
        return p;
    }

    private static JPanel labelled(String label, JLabel value) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(new JLabel(label));
        p.add(value);
        return p;
    }

    private static JPanel box(String text) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(new JLabel(text));
        return p;
    }

    /**
     * @param args the server path of the bus server, e.g. /TEST/TICOM
     */
    public static void main(String[] args) {
        if (args.length > 0) serverPath = args[0];
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new BrabeNor().setVisible(true);
            }
        });
    }
}
