/*
 * Shows the links that the link factory reports as active as a tree: each context holds its
 * servers, and each server holds one leaf per link with its device, property and status. The
 * refresh method clears the shared root node and groups the links in sorted maps. It then attaches
 * the nodes, reloads the model and expands every row. The Refresh button and the panel becoming
 * visible both start it.
 */
package de.pellerio.acop.displayers.tarantula;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The web of the application's links: a tree of the contexts, the servers in each and the links
 * (device/property, status) to each server. It is built anew each time the panel is shown and on
 * Refresh.
 */
public class TarantulaPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Links");
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final JTree tree = new JTree(model);

    public TarantulaPanel() {
        super(new BorderLayout());
        add(new JScrollPane(tree), BorderLayout.CENTER);
        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> refresh());
        JPanel south = new JPanel();
        south.add(refresh);
        add(south, BorderLayout.SOUTH);
        addHierarchyListener(e -> {
            // SHOWING_CHANGED is set both when the panel appears and when it disappears, so
            // isShowing keeps the rebuild to the appearing case.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                refresh();
            }
        });
    }

    /**
     * Rebuilds the tree from the active links.
     */
    public void refresh() {
        // Maps each context to its servers' nodes by name; the TreeMaps give contexts and servers
        // a sorted order in the tree.
        Map<String, Map<String, DefaultMutableTreeNode>> servers = new TreeMap<String, Map<String, DefaultMutableTreeNode>>();
        TLink[] links = TLinkFactory.getInstance().getActiveLinks();
        // Old nodes are dropped before the rebuild, so links that are no longer active vanish.
        root.removeAllChildren();
        if (links != null) {
            for (TLink link : links) {
                if (link == null) {
                    continue;
                }
                // "/CONTEXT/SERVER/DEVICE"
                String[] name = link.getFullDeviceName().replaceFirst("^/", "").split("/", 3);
                // The leading slash is removed and the name is split into at most 3 parts, so the
                // device keeps any further slashes: "/CTX/SRV/a/b" gives "CTX", "SRV", "a/b". A
                // name without slashes gives only a context, with empty server and device.
                String context = name[0];
                String server = name.length > 1 ? name[1] : "";
                String device = name.length > 2 ? name[2] : "";
                // Links to the same server of a context share one node and gather under it.
                DefaultMutableTreeNode serverNode = servers.computeIfAbsent(context, c -> new TreeMap<String, DefaultMutableTreeNode>()).computeIfAbsent(server,
                        s -> new DefaultMutableTreeNode(s));
                // Status 0 reads "ok"; any other status shows the link's last error text.
                String status = link.getLinkStatus() == 0 ? "ok" : link.getLastError();
                serverNode.add(new DefaultMutableTreeNode(device + "/" + link.getProperty() + "   [" + status + "]"));
            }
        }
        for (Map.Entry<String, Map<String, DefaultMutableTreeNode>> context : servers.entrySet()) {
            DefaultMutableTreeNode contextNode = new DefaultMutableTreeNode(context.getKey());
            for (DefaultMutableTreeNode serverNode : context.getValue().values()) {
                contextNode.add(serverNode);
            }
            root.add(contextNode);
        }
        // The nodes were changed directly, not through the model, so reload is needed for the tree
        // to see the new structure.
        model.reload();
        // getRowCount grows as rows expand, so the loop also reaches children revealed by earlier
        // expansions and opens the whole tree.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }
}
