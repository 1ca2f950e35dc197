/*
 * Saves a JTable's column layout and primary sort key into a serializable array of ColumnState
 * entries, and later restores that layout onto a table. applyModel reads each column's view
 * position, width, header and sort order from a live table. applyState writes them back, matching
 * columns by header value rather than by index. The states are null until applyModel or
 * setColumnStates has run, and applyState does nothing in that case.
 */
package de.pellerio.tine.apps.alarmview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableState implements Serializable {

	private static final long serialVersionUID = -1624586716701175883L;

	private ColumnState[] states;

	void applyModel(JTable table) {

		Enumeration<TableColumn> enumer = table.getColumnModel().getColumns();

		List<ColumnState> states = new ArrayList<ColumnState>();

		// The table must already have a row sorter here, and only its first sort key is recorded.
		List<? extends SortKey> sortKeys = table.getRowSorter().getSortKeys();
		SortKey key = null;
		if (sortKeys.size() > 0) {
			key = sortKeys.get(0);
		}

		while (enumer.hasMoreElements()) {
			TableColumn column = enumer.nextElement();

			ColumnState state = new ColumnState();

			// The view index is stored for the column's model index, so a column the user has
			// dragged is remembered at its displayed position.
			state.setIdx(table.convertColumnIndexToView(column.getModelIndex()));
			state.setWidth(column.getWidth());
			state.setHeader(column.getHeaderValue());

			// Only the column behind the primary sort key gets a sort order; the others get none
			// set.
			if (key != null && column.getModelIndex() == key.getColumn()) {
				state.setSortOrder(key.getSortOrder());
			}

			states.add(state);
		}

		// Going through setColumnStates sorts the array before it is stored.
		setColumnStates(states.toArray(new ColumnState[states.size()]));

	}

	void applyState(JTable table) {

		if (states == null)
			return;

		Enumeration<TableColumn> enumer = table.getColumnModel().getColumns();

		List<TableColumn> list = new ArrayList<>();

		while (enumer.hasMoreElements()) {
			list.add(enumer.nextElement());
		}

		List<SortKey> sortKeys = new ArrayList<SortKey>();

		// pass 1 - move the columns to their stored view positions
		for (ColumnState s : states) {
			for (TableColumn c : list) {
				if (!s.getHeader().equals(c.getHeaderValue())) {
					continue;
				}
				// Each move shifts the other columns, so the current view index is looked up again
				// for every stored state instead of being cached.
				if (table.convertColumnIndexToView(c.getModelIndex()) != s.getIdx()) {
					table.getColumnModel().moveColumn(table.convertColumnIndexToView(c.getModelIndex()), s.getIdx());
				}
				break;
			}
		}

		// pass 2 - set the widths
		for (ColumnState s : states) {
			for (TableColumn c : list) {
				if (s.getHeader().equals(c.getHeaderValue())) {
					c.setWidth(s.getWidth());
					// Both widths are set because the table's layout works from the preferred
					// width when it resizes.
					c.setPreferredWidth(s.getWidth());
					if (s.getSortOrder() != null) {
						// SortKey takes a model index, because a row sorter addresses model
						// columns rather than view positions.
						sortKeys.add(new SortKey(c.getModelIndex(), s.getSortOrder()));
					}
					break;
				}
			}
		}

		RowSorter<? extends TableModel> sorter = table.getRowSorter();
		if (sorter == null) {
			// A sorter on the table's model is created so that the sort keys have a place to go.
			sorter = new TableRowSorter<>(table.getModel());
			table.setRowSorter(sorter);
		}
		// The collected keys replace any existing ones, so an empty list turns sorting off.
		sorter.setSortKeys(sortKeys);

	}

	public void setColumnStates(ColumnState[] states) {
		// The caller's array is sorted in place, so its elements must be mutually comparable.
		Arrays.sort(states);
		this.states = states;
	}

	public ColumnState[] getColumnStates() {
		return states;
	}
}
