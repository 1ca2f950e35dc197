/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.CosyTransferHandler), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * A transfer handler that is its own Transferable: a subclass gives the flavors and the data it
 * exports (getTransferDataFlavors, getTransferData), and the same flavors are the ones it imports.
 * Import and export are switched on separately. Components without a drag of their own start an
 * export drag with the mouse while Ctrl is held.
 */
public abstract class CosyTransferHandler extends TransferHandler implements Transferable {

	private static final long serialVersionUID = 1L;

	private static final String DRAG_HOOK = "CosyTransferHandler.dragHook";

	private final boolean importEnabled;
	private final boolean exportEnabled;

	/**
	 * @param importEnabled whether drops are accepted
	 * @param exportEnabled whether the data can be dragged or copied out
	 */
	protected CosyTransferHandler(boolean importEnabled, boolean exportEnabled) {
		this.importEnabled = importEnabled;
		this.exportEnabled = exportEnabled;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		DataFlavor[] flavors = getTransferDataFlavors();
		if (flavors != null) {
			for (DataFlavor f : flavors) {
				if (f != null && f.equals(flavor)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return exportEnabled ? COPY : NONE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return exportEnabled ? this : null;
	}

	@Override
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		if (!importEnabled || transferFlavors == null) {
			return false;
		}
		for (DataFlavor f : transferFlavors) {
			if (isDataFlavorSupported(f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Installs this handler on the component and, when export is on, lets the user drag from it.
	 */
	protected void hookTransferHandler(JComponent c) {
		c.setTransferHandler(this);
		if (exportEnabled) {
			enableDrag(c);
		}
	}

	/**
	 * Installs the handler of an owner on its inner components too (a table, a chart that fills the
	 * owner), so that drops on them and drags from them go through the same handler.
	 */
	public static void registerTransferHandler(JComponent owner, TransferHandler handler, JComponent[] children) {
		if (children == null) {
			return;
		}
		for (JComponent child : children) {
			if (child == null || child == owner) {
				continue;
			}
			child.setTransferHandler(handler);
			if (handler instanceof CosyTransferHandler && ((CosyTransferHandler) handler).exportEnabled) {
				enableDrag(child);
			}
		}
	}

	private static void enableDrag(JComponent c) {
		if (c instanceof JTable) {
			((JTable) c).setDragEnabled(true);
		} else if (c instanceof JList) {
			((JList<?>) c).setDragEnabled(true);
		} else if (c instanceof JTree) {
			((JTree) c).setDragEnabled(true);
		} else if (c instanceof JTextComponent) {
			((JTextComponent) c).setDragEnabled(true);
		} else if (c.getClientProperty(DRAG_HOOK) == null) {
			MouseAdapter hook = new MouseAdapter() {
				private MouseEvent press;

				@Override
				public void mousePressed(MouseEvent e) {
					press = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? e : null;
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (press != null && press.getPoint().distance(e.getPoint()) > 5) {
						JComponent source = (JComponent) e.getComponent();
						TransferHandler h = source.getTransferHandler();
						if (h != null) {
							h.exportAsDrag(source, press, COPY);
						}
						press = null;
					}
				}
			};
			c.addMouseListener(hook);
			c.addMouseMotionListener(hook);
			c.putClientProperty(DRAG_HOOK, hook);
		}
	}
}
