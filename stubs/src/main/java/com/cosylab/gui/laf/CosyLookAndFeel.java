/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.laf.CosyLookAndFeel), written from the callers of this tree.
 * It is built on TinyLaF (de.muntjak.tinylookandfeel), which the Maven Central artifact tinylaf serves.
 */
package com.cosylab.gui.laf;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import de.muntjak.tinylookandfeel.TinyLookAndFeel;

/**
 * The applications' look and feel: TinyLaF, with popup menus as opaque as CosyUtils.setMenuOpacity
 * says where the screen can show translucent windows.
 */
public class CosyLookAndFeel extends TinyLookAndFeel {

	/** The name of this look and feel, as getName() gives it. */
	public static final String NAME = "CosyLookAndFeel";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getID() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return "Cosy look and feel, based on TinyLaF";
	}

	@Override
	public void initialize() {
		super.initialize();
		PopupFactory current = PopupFactory.getSharedInstance();
		if (!(current instanceof MenuOpacityPopupFactory)) {
			PopupFactory.setSharedInstance(new MenuOpacityPopupFactory(current));
		}
	}

	@Override
	public void uninitialize() {
		PopupFactory current = PopupFactory.getSharedInstance();
		if (current instanceof MenuOpacityPopupFactory) {
			PopupFactory.setSharedInstance(((MenuOpacityPopupFactory) current).delegate);
		}
		super.uninitialize();
	}

	/**
	 * Gives the windows of popup menus the menu opacity.
	 */
	private static final class MenuOpacityPopupFactory extends PopupFactory {

		private final PopupFactory delegate;

		MenuOpacityPopupFactory(PopupFactory delegate) {
			this.delegate = delegate;
		}

		@Override
		public Popup getPopup(Component owner, Component contents, int x, int y) {
			Popup popup = delegate.getPopup(owner, contents, x, y);
			int alpha = CosyUtils.getMenuOpacity();
			if (alpha >= 255 || !(contents instanceof JPopupMenu) || !translucencySupported()) {
				return popup;
			}
			return new Popup() {
				@Override
				public void show() {
					popup.show();
					Window w = SwingUtilities.getWindowAncestor(contents);
					if (w instanceof JWindow && w != SwingUtilities.getWindowAncestor(owner)) {
						w.setOpacity(alpha / 255f);
					}
				}

				@Override
				public void hide() {
					popup.hide();
				}
			};
		}

		private static boolean translucencySupported() {
			if (GraphicsEnvironment.isHeadless()) {
				return false;
			}
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			return gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
		}
	}
}
