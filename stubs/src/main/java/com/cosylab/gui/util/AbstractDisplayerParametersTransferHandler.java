/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.util.AbstractDisplayerParametersTransferHandler), written from the callers of this tree.
 */
package com.cosylab.gui.util;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;

import com.cosylab.gui.components.util.CosyTransferHandler;
import com.cosylab.gui.displayers.DisplayerParameters;
import com.cosylab.introspection.BeanIntrospector;

/**
 * Drag and drop of a displayer's settings. Export gives the displayer's parameters (as an array for
 * DisplayerParametersFlavor and its subclasses, as text for text flavors). Import takes parameter
 * arrays or text in the accepted flavors, in their order, and applies parameters to the displayer
 * through its bean setters; when several are dropped, the user may pick one.
 */
public abstract class AbstractDisplayerParametersTransferHandler extends CosyTransferHandler {

	private static final long serialVersionUID = 1L;

	/** The displayer whose parameters are exported and set. */
	protected Object displayer;

	private final DataFlavor[] flavors;
	private final boolean askUser;
	private DisplayerParametersSelectorDialog dialog;

	/**
	 * @param displayer the displayer (usually a component)
	 * @param importEnabled whether drops are accepted
	 * @param exportEnabled whether the parameters can be dragged out
	 * @param flavors the accepted and offered flavors, in the order they are tried
	 * @param askUser whether the user picks one when several parameters are dropped (else the first is taken)
	 */
	public AbstractDisplayerParametersTransferHandler(Object displayer, boolean importEnabled, boolean exportEnabled,
			DataFlavor[] flavors, boolean askUser) {
		super(importEnabled, exportEnabled);
		this.displayer = displayer;
		this.flavors = flavors.clone();
		this.askUser = askUser;
	}

	/** Returns the displayer's current parameters. */
	protected abstract DisplayerParameters exportDisplayerParameters();

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors.clone();
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor instanceof DisplayerParametersFlavor && isDataFlavorSupported(flavor)) {
			return new DisplayerParameters[] { exportDisplayerParameters() };
		}
		if (flavor.isFlavorTextType() && isDataFlavorSupported(flavor)) {
			DisplayerParameters p = exportDisplayerParameters();
			StringBuilder sb = new StringBuilder();
			String[] names = p.getNames();
			Object[] values = p.getValues();
			for (int i = 0; i < names.length; i++) {
				sb.append(i == 0 ? "" : "\n").append(names[i]).append('=').append(values[i]);
			}
			return sb.toString();
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public boolean importData(JComponent comp, Transferable t) {
		if (!canImport(comp, t.getTransferDataFlavors())) {
			return false;
		}
		try {
			for (DataFlavor f : flavors) {
				if (!t.isDataFlavorSupported(f)) {
					continue;
				}
				Object data = t.getTransferData(f);
				if (f instanceof DisplayerParametersFlavor) {
					DisplayerParameters[] p = data instanceof Object[] ? castParameters((Object[]) data) : castParameters(data);
					if (p != null) {
						return importDisplayerParameters(p);
					}
				} else if (f.isFlavorTextType() && data instanceof String) {
					return importString((String) data);
				}
			}
		} catch (UnsupportedFlavorException | IOException | PropertyVetoException e) {
			System.err.println("Drop refused: " + e);
		}
		return false;
	}

	/**
	 * Imports dropped text. The plain displayer has no text form of its parameters, so nothing is
	 * imported; subclasses that have one override this.
	 */
	protected boolean importString(String string) throws PropertyVetoException {
		return false;
	}

	/**
	 * Returns the objects as a parameter array: an array of parameters as it is, a single array or
	 * parameter object unwrapped or wrapped; null when they are no parameters.
	 */
	protected DisplayerParameters[] castParameters(Object... parameters) {
		if (parameters instanceof DisplayerParameters[]) {
			return (DisplayerParameters[]) parameters;
		}
		if (parameters.length == 1 && parameters[0] instanceof DisplayerParameters[]) {
			return (DisplayerParameters[]) parameters[0];
		}
		DisplayerParameters[] p = new DisplayerParameters[parameters.length];
		for (int i = 0; i < p.length; i++) {
			if (!(parameters[i] instanceof DisplayerParameters)) {
				return null;
			}
			p[i] = (DisplayerParameters) parameters[i];
		}
		return p;
	}

	/**
	 * Applies the parameters to the displayer; of several, the one the user picks (or the first).
	 * @return whether parameters were applied
	 */
	protected boolean importDisplayerParameters(DisplayerParameters[] parameters) throws PropertyVetoException {
		if (parameters == null || parameters.length == 0) {
			return false;
		}
		int index = 0;
		if (parameters.length > 1 && askUser) {
			if (dialog == null) {
				dialog = new DisplayerParametersSelectorDialog(displayer instanceof Component ? (Component) displayer : null,
						"Dropped parameters", "Select the parameters to apply:");
			}
			String[] names = new String[parameters.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = String.valueOf(parameters[i]);
			}
			index = dialog.showSelectionDialog(displayer instanceof Component ? (Component) displayer : null, names);
			if (index < 0) {
				return false;
			}
		}
		return setParametersToDisplayer(displayer, parameters[index]);
	}

	/**
	 * Sets each named parameter through the displayer's bean setter of that name.
	 * @return whether every parameter was set
	 * @throws PropertyVetoException when the displayer vetoes a value
	 */
	public boolean setParametersToDisplayer(Object disp, DisplayerParameters parameters) throws PropertyVetoException {
		String[] names = parameters.getNames();
		Object[] values = parameters.getValues();
		boolean all = true;
		for (int i = 0; i < names.length; i++) {
			try {
				BeanIntrospector.setPropertyValue(disp, names[i], values[i]);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof PropertyVetoException) {
					throw (PropertyVetoException) e.getCause();
				}
				System.err.println("Can't set '" + names[i] + "': " + e.getCause());
				all = false;
			} catch (NoSuchMethodException | IllegalAccessException e) {
				System.err.println("Can't set '" + names[i] + "': " + e);
				all = false;
			}
		}
		return all;
	}
}
