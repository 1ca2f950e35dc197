package brabeNor;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TMode;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Root of the bus tree: the bus itself, with the node group ("Devices"), the SYNC producer and the
 * time producer below it. The bus information (BUSINFO) is read every second; it names the nodes
 * and gives their NMT states, which the tree shows. The node chosen in the tree gets its heartbeat,
 * flash programmer and emergency links; the others have none.
 */
public class CanopenBusTreeModel extends Node implements TreeModel {

    private String serverPath;
    private BusInfo busInfo = new BusInfo();
    private CanDevices devices = new CanDevices();
    private SyncProducer syncProducer = new SyncProducer();
    private TimeProducer timeProducer = new TimeProducer();
    private TLink busInfoLink, syncLink, timeLink;
    private CanNodeDevice selectedNode;
    private EmcyDisplay emcyDisplay;
    private EventListenerList treeListeners = new EventListenerList();

    public CanopenBusTreeModel(String serverPath) {
        super(serverPath);
        this.serverPath = serverPath;
        add(devices);
        add(syncProducer);
        add(timeProducer);
        busInfoLink = new TLink(serverPath, "BUSINFO", new TDataType(busInfo), null, TAccess.CA_READ);
        if (busInfoLink.attach(TMode.CM_TIMER, this, 1000) < 0) {
            System.out.println("Error attaching link (BUSINFO): " + busInfoLink.getLastError());
        }
        syncLink = new TLink(serverPath, "SyncControl", new TDataType(new int[2]), null, TAccess.CA_READ);
        syncLink.attach(TMode.CM_TIMER, syncProducer, 1000);
        timeLink = new TLink(serverPath, "TimeControl", new TDataType(new int[2]), null, TAccess.CA_READ);
        timeLink.attach(TMode.CM_TIMER, timeProducer, 1000);
    }

    /**
     * Takes the bus information: makes the node list anew when the node names changed, then passes
     * each node its NMT state and the group the worst of them.
     */
    @Override
    public void callback(TLink link) {
        if (link.getLinkStatus() != 0) {
            System.out.println("BUSINFO link error: " + link.getLastError());
            return;
        }
        final int n = Math.max(0, Math.min(busInfo.nNodes[0], busInfo.nodeName.length));
        final String[] names = new String[n];
        final int[] states = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = busInfo.nodeName[i].toString();
            states[i] = busInfo.nodeState[i];
        }
        final String busName = busInfo.busName.toString() + " (" + serverPath + ")";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                boolean same = devices.getChildCount() == n;
                for (int i = 0; same && i < n; i++) {
                    same = devices.getChild(i).getName().equals(names[i]);
                }
                if (!same) {
                    select(null, null, null);
                    while (devices.getChildCount() > 0) {
                        devices.remove(devices.getChild(0));
                    }
                    for (int i = 0; i < n; i++) {
                        devices.add(new CanNodeDevice(names[i], states[i]));
                    }
                }
                setName(busName);
                int nPre = 0, nOp = 0, nStopped = 0, nNoHeartBeat = 0;
                for (int i = 0; i < n; i++) {
                    int s = states[i];
                    ((CanNodeDevice) devices.getChild(i)).setNodeState(s);
                    if ((s & BusInfo.HEARTBEAT_TIMEOUT) != 0) nNoHeartBeat++;
                    else if (s == BusInfo.STOPPED) nStopped++;
                    else if (s == BusInfo.PREOPERATIONAL) nPre++;
                    else if (s == BusInfo.OPERATIONAL) nOp++;
                }
                devices.setEffectiveState(nPre, nOp, nStopped, nNoHeartBeat);
                fireTreeChanged(!same);
            }
        });
    }

    /**
     * Makes node the one with live links (heartbeat and state counters, flash programmer shown in
     * programmerDisplay, emergency messages in emcyList); the links of the node chosen before are
     * closed. null closes them only.
     */
    public void select(CanNodeDevice node, FlashProgrammerDisplayer programmerDisplay, JList emcyList) {
        if (selectedNode == node) return;
        if (selectedNode != null) {
            selectedNode.closeLinks();
            selectedNode.setProgrammerDisplay(null);
        }
        if (emcyDisplay != null) emcyDisplay.reset();
        selectedNode = node;
        if (node == null) return;
        node.attachHeartBeatLink();
        node.setProgrammerDisplay(programmerDisplay);
        node.flashProgrammerAssignDevice();
        if (emcyDisplay == null && emcyList != null) emcyDisplay = new EmcyDisplay(emcyList);
        if (emcyDisplay != null) emcyDisplay.setOwner(node);
    }

    public CanNodeDevice getSelectedNode() {
        return selectedNode;
    }

    /** The emergency display of the selected node (null before a node was selected). */
    public EmcyDisplay getEmcyDisplay() {
        return emcyDisplay;
    }

    public CanDevices getDevices() {
        return devices;
    }

    private void fireTreeChanged(boolean structure) {
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
        for (TreeModelListener l : treeListeners.getListeners(TreeModelListener.class)) {
            if (structure) l.treeStructureChanged(e);
            else l.treeNodesChanged(e);
        }
    }

    public Object getRoot() {
        return this;
    }

    public Object getChild(Object parent, int index) {
        return ((Node) parent).getChild(index);
    }

    public int getChildCount(Object parent) {
        return ((Node) parent).getChildCount();
    }

    public boolean isLeaf(Object node) {
        return ((Node) node).isLeaf() && !(node instanceof CanDevices);
    }

    /** The tree is not editable, so nothing changes a node from a path. */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        Node p = (Node) parent;
        for (int i = 0; i < p.getChildCount(); i++) {
            if (p.getChild(i) == child) return i;
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
        treeListeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        treeListeners.remove(TreeModelListener.class, l);
    }
}
