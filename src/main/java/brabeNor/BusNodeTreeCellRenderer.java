/*
 * Renders each Swing tree node with its own name and an icon chosen by runtime type and state. CAN
 * node device leaves map their node state, while time and sync producer leaves map their on flag.
 * The bus model gets a group icon, and the device group node gets one matching its effective
 * state. Any other node keeps the default renderer's icon.
 */
package brabeNor;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Create specialized Icons according to the state of CanOpen Device and show them in the TreeView nodes
 * 
 */
public class BusNodeTreeCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// The super call applies selection colours and a default icon; the code below only
		// overrides text and, on a type match, the icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// Every tree value must be a Node, or the cast throws ClassCastException.
		Node n = (Node) value;
		setText(n.getName());
		if (leaf) {
			
			if(n instanceof CanNodeDevice) {
				
				int state = ((CanNodeDevice)n).getNodeState();
				
				switch( state ) {
					
					case BusInfo.PREOPERATIONAL:
						setIcon(getImageIcon("node_preoperational.gif"));
						break;
					case BusInfo.OPERATIONAL:
						setIcon(getImageIcon("node_operational.gif"));
						break;
					case BusInfo.STOPPED:
						setIcon(getImageIcon("node_stopped.gif"));
						break;
					// Any other state, for example BOOT_UP 0 or HEARTBEAT_TIMEOUT 0x8000, shows
					// the no-heartbeat icon.
					default:
						setIcon(getImageIcon("node_noHeartBeat.gif"));
						break;
				}
			}
			else if (n instanceof TimeProducer) {
				
				if( ((TimeProducer)n).getOn()) {
					setIcon(getImageIcon("timeMessage_enabled.gif"));
				}
				else {
					setIcon(getImageIcon("timeMessage_disabled.gif"));
				}
			}
			else if (n instanceof SyncProducer) {
				
				if( ((SyncProducer)n).getOn()) {
					setIcon(getImageIcon("sync_enabled.gif"));
				}
				else {
					setIcon(getImageIcon("sync_disabled.gif"));
				}
			}

		} else {

			if (n instanceof CanopenBusTreeModel) {
				setIcon(getImageIcon("deviceGroup.gif"));
			} else {

				if (n instanceof CanDevices) {
				    
					int state = ((CanDevices)n).getEffectiveState();
					
					switch( state ) {
						
						case BusInfo.PREOPERATIONAL:
							setIcon(getImageIcon("twoNodes_preoperational.gif"));
							break;
						case BusInfo.OPERATIONAL:
							setIcon(getImageIcon("twoNodes_operational.gif"));
							break;
						case BusInfo.STOPPED:
							setIcon(getImageIcon("twoNodes_stopped.gif"));
							break;
						default:
							setIcon(getImageIcon("twoNodes_unknown.gif"));
							break;
					}
				} 
			}

		}

		return this;
	}

	public static ImageIcon getImageIcon(String gifName) {

		// Loads from the Resources folder via the system class loader, building a new ImageIcon on
		// every call.
		return (new javax.swing.ImageIcon(ClassLoader.getSystemResource("Resources/" + gifName)));
	}

}
