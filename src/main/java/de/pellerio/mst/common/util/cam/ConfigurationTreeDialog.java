/*
 * Builds a read-only tree of the manager's configuration. The root is named after the config file,
 * with one node per group and one node per application below it. Each application has leaves for
 * its path, host, type, status, port and controller, plus one leaf per stored frame. The labels
 * are strings fixed at construction, so the dialog is a snapshot that does not follow later status
 * changes.
 */
package de.pellerio.mst.common.util.cam;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Diagnostic view of the configuration: the groups, their applications and the applications'
 * host, status, port, controller and stored frames.
 */
public class ConfigurationTreeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ConfigurationTreeDialog(AppGroupManager manager) {
		setTitle("Configuration");
		// An empty config file name falls back to "CAM", so the root label is never blank.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(manager.getConfigFileName().isEmpty() ? "CAM"
				: manager.getConfigFileName());
		for (AppGroup group : manager.getGroups()) {
			DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode("Group: " + group.getName());
			for (int i = 0; i < group.size(); i++) {
				McsAppInfo a = group.get(i);
				DefaultMutableTreeNode app = new DefaultMutableTreeNode(a.getTitle());
				app.add(new DefaultMutableTreeNode("path: " + a.getPath()));
				app.add(new DefaultMutableTreeNode("host: " + a.getDaemon()));
				app.add(new DefaultMutableTreeNode("type: " + a.getFileType()));
				app.add(new DefaultMutableTreeNode("status: " + a.getRunningStatus()));
				app.add(new DefaultMutableTreeNode("port: " + a.getPort()));
				app.add(new DefaultMutableTreeNode("controller: " + a.getController()));
				// One leaf per stored frame, labelled by FrameGeometry.toString, e.g. a frame
				// "main" at 10,20 sized 800x600 shows "stored frame: main [10,20,800,600] state
				// 0".
				for (FrameGeometry fg : a.getStoredFramesConfiguration()) {
					app.add(new DefaultMutableTreeNode("stored frame: " + fg));
				}
				groupNode.add(app);
			}
			root.add(groupNode);
		}
		JTree tree = new JTree(root);
		// getRowCount is re-read on every pass, and expanding row i inserts its children right
		// after it, so the loop also reaches and expands nested rows and leaves the whole tree
		// open.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		setContentPane(new JScrollPane(tree));
		setSize(450, 400);
		setLocationRelativeTo(CAMMainForm.mainForm);
	}
}
