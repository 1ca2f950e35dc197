/*
 * Shows a snapshot tree of the controller collection, with the controller count in the root label.
 * Each controller node is labelled with its class simple name, application id, host and port, and
 * has its current frame geometries as children. The tree opens fully expanded in a 450x300 scroll
 * pane.
 */
package de.pellerio.mst.common.util.cam;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Diagnostic view of the controllers of the connected applications and their frames.
 */
public class ControllersTreeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ControllersTreeDialog(AppControllersCollection controllers) {
		setTitle("Controllers");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Controllers (" + controllers.size() + ")");
		for (int i = 0; i < controllers.size(); i++) {
			AppController c = controllers.get(i);
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(c.getClass().getSimpleName() + ": "
					+ c.getApplicationId() + " @" + c.getHost() + ":" + c.getPort());
			for (FrameGeometry fg : c.getFramesGeometry()) {
				node.add(new DefaultMutableTreeNode(fg.toString()));
			}
			root.add(node);
		}
		JTree tree = new JTree(root);
		// The row count grows as rows expand, and the loop re-reads it each time, so nested rows
		// are expanded too.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		setContentPane(new JScrollPane(tree));
		setSize(450, 300);
		setLocationRelativeTo(CAMMainForm.mainForm);
	}
}
