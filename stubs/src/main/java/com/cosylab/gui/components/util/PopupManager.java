/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.PopupManager), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Holds the popup menu of a component, built from actions. The mouse hook opens the menu on the
 * platform's popup trigger (right click) over any component it is added to.
 */
public class PopupManager {

	private final JPopupMenu menu = new JPopupMenu();
	private final MouseListener mouseHook = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShow(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShow(e);
		}
	};

	/**
	 * Creates the manager of the owner's popup menu.
	 * @param hookOwner whether the mouse hook is added to the owner
	 */
	public PopupManager(JComponent owner, boolean hookOwner) {
		if (hookOwner && owner != null) {
			owner.addMouseListener(mouseHook);
		}
	}

	/**
	 * Adds a menu item for the action at the end of the menu; null adds a separator.
	 */
	public void addAction(Action action) {
		if (action == null) {
			menu.addSeparator();
		} else {
			menu.add(action);
		}
	}

	/**
	 * Removes the menu items of the action.
	 */
	public void removeAction(Action action) {
		for (Component c : menu.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action) {
				menu.remove(c);
			}
		}
	}

	/** Returns the popup menu (items may be added to it directly). */
	public JPopupMenu getJPopupMenu() {
		return menu;
	}

	/** Returns the mouse listener that opens the menu, to add to child components. */
	public MouseListener getMouseHook() {
		return mouseHook;
	}

	private void maybeShow(MouseEvent e) {
		if (!e.isPopupTrigger() || menu.getComponentCount() == 0) {
			return;
		}
		Component source = e.getComponent();
		if (source == null || !source.isShowing()) {
			return;
		}
		menu.show(source, e.getX(), e.getY());
	}
}
