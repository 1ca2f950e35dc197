/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.InterceptorPane), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Makes a window's glass pane intercept the user's input: while the glass pane is shown (the
 * window is busy), mouse and key events do not reach the window's content and the cursor waits.
 * It works with whatever glass pane the window has when it is created.
 */
public class InterceptorPane {

	private final Component glassPane;

	public InterceptorPane(RootPaneContainer owner) {
		glassPane = owner.getGlassPane();
		MouseAdapter swallow = new MouseAdapter() {
		};
		glassPane.addMouseListener(swallow);
		glassPane.addMouseMotionListener(swallow);
		glassPane.addMouseWheelListener(swallow);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Window window = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner.getRootPane());
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> glassPane.isVisible()
				&& e.getComponent() != null && (window == null ? SwingUtilities.getRootPane(e.getComponent()) == owner.getRootPane()
						: SwingUtilities.getWindowAncestor(e.getComponent()) == window || e.getComponent() == window));
	}
}
