package de.pellerio.tine.apps.fecrc;

import com.cosylab.gui.components.util.CosyTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTable;

/**
 * This class is used to handle the transfer within the Data Table, identifying the data that will be transferred and obtaining it from the table model
 */
public class TableTransferHandler extends CosyTransferHandler {

	private static final long serialVersionUID = 1L;

	private JTable table;

	public TableTransferHandler(JTable table) {

		super(false, true);
		this.table = table;

		hookTransferHandler(table);

		if (table.getModel().getClass().isAssignableFrom(DNDTableModel.class) == true) {
			throw new IllegalArgumentException("Table Model should implement DNDTableModel.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

		// Any text flavor gets the model's exported data, not only stringFlavor.
		if (flavor.isFlavorTextType() == true) {

			// The cast requires the table model to implement DNDTableModel, otherwise a
			// ClassCastException is thrown here.
			return ((DNDTableModel) table.getModel()).exportData();

		}
		throw new UnsupportedFlavorException(flavor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {

		// Only plain strings are offered as export, so drop targets receive the table contents as
		// text.
		return new DataFlavor[] { DataFlavor.stringFlavor };
	}

}
