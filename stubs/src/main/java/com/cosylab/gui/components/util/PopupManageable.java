/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.PopupManageable), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

/**
 * A component whose popup menu a PopupManager holds.
 */
public interface PopupManageable {

	PopupManager getPopupManager();
}
