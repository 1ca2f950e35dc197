/*
 * Shows one collection of a CDIDataModel, chosen by TableType, as a Swing table of cached strings,
 * and edits one cell at a time through a value-editor panel below the table rather than inside the
 * cell. Clicking a cell makes TableCellEditorBridge look up the entry and its LineParameter, pick
 * editor choices by parameter type and show the first. Apply sends the editor's value through
 * JTable's editing-stopped path into TableModel.setValueAt, which writes the data model and
 * refreshes the cached string. Row buttons change the data model first, then patch the cached
 * strings and the row-to-index list so the two stay aligned. Templates can be filtered by the type
 * prefix of their name, and listeners hear of every modification.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.Access;
import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIHeader;
import de.pellerio.tine.apps.cdi.Format;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.Rule;
import de.pellerio.tine.apps.cdi.VerifyObserver;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel showing one kind of CDI entries in a table, with an editor area below
 * for the value of the selected cell and buttons to add, clone, move and
 * remove rows.
 */
public class CDITable extends JPanel {

	/**
	 * Selects which collection of the data model the table reads and writes; MANIFEST, SCHEDULE
	 * and SERVER each use their own header, while the other four share the general header returned
	 * by getHeader().
	 */
	public enum TableType {
		TEMPLATE,
		BITFIELD,
		ENTRY,
		FIELDBUS,
		MANIFEST,
		SCHEDULE,
		SERVER,
	}

	private static final long serialVersionUID = 1L;

	/**
	 * First item of the template-type combo, meaning no filter; it is never a template type, so
	 * code that needs real types reads items from index 1 onward.
	 */
	private static final String ALL_TEMPLATES = "All";
	private TableColumnModel columnModel;
	private TableModel tableModel;
	private JTable table;
	private JComboBox<CDIValueEditor> editorCombo;
	private JLabel typeLabel;
	private JLabel rowLabel;
	private JPanel editorPanel;
	private JPanel editorPlacement;
	private JComponent editorComponent;
	private TableCellEditorBridge tableEditorBridge;
	private JButton cloneRowButton;
	private JButton addRowButton;
	private JButton removeRowButton;
	private JButton rowUpButton;
	private JButton rowDownButton;
	private JButton applyButton;
	private JButton cancelButton;

	/**
	 * Acts as the JTable cell editor, but the editor component it returns is a disabled text
	 * field; the real editing happens in the panel below the table. It keeps the row, column,
	 * entry and parameter of the cell being edited, and every row button works on that remembered
	 * row.
	 */
	private class TableCellEditorBridge extends DefaultCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;

		/**
		 * Value handed to JTable by getCellEditorValue; it starts as the cell's string and is
		 * overwritten by the chosen editor's value when that editor is swapped out.
		 */
		private Object editingValue;
		private LineParameterSelector selector;

		private CDIValueEditor[] defaultTextEditorChoices;
		private CDIValueEditor[] defaultIntegerEditorChoices;
		private CDIValueEditor[] defaultDoubleEditorChoices;
		private CDIValueEditor[] defaultBooleanEditorChoices;
		private CDIValueEditor[] defaultAccessEditorChoices;
		private CDIValueEditor[] defaultFormatEditorChoices;
		private CDIValueEditor[] defaultRuleEditorChoices;
		/**
		 * Editor choices keyed by table type name plus parameter name; a missing key falls back to
		 * the single default editor for the parameter's data type.
		 */
		private Map<String, CDIValueEditor[]> editorsMap = new LinkedHashMap<String, CDIValueEditor[]>();
		/**
		 * Entry behind the cell being edited, taken from the data model in startEditingValue;
		 * addRow uses it as the pattern for a new row's header and bus.
		 */
		private CDIEntry targetEntry;
		private int row;
		private LineParameter parameter;
		private int column;

		/**
		 * The JTextField passed to super is only the placeholder returned to JTable. Each default
		 * editor gets an action listener that commits through finishEditing, so firing the
		 * editor's action works like pressing Apply.
		 */
		public TableCellEditorBridge() {
			super(new JTextField());

			TextEditor editor = new TextEditor();
			editor.addActionListener(e -> finishEditing());
			defaultTextEditorChoices = new CDIValueEditor[] { editor };

			IntegerEditor intEditor = new IntegerEditor();
			intEditor.addActionListener(e -> finishEditing());
			defaultIntegerEditorChoices = new CDIValueEditor[] { intEditor };

			BooleanEditor boolEditor = new BooleanEditor();
			boolEditor.addActionListener(e -> finishEditing());
			defaultBooleanEditorChoices = new CDIValueEditor[] { boolEditor };

			DoubleEditor doubleEditor = new DoubleEditor();
			doubleEditor.addActionListener(e -> finishEditing());
			defaultDoubleEditorChoices = new CDIValueEditor[] { doubleEditor };

			AccessEditor accessEditor = new AccessEditor();
			accessEditor.addActionListener(e -> finishEditing());
			defaultAccessEditorChoices = new CDIValueEditor[] { accessEditor };

			FormatEditor formatEditor = new FormatEditor();
			formatEditor.addActionListener(e -> finishEditing());
			defaultFormatEditorChoices = new CDIValueEditor[] { formatEditor };

			RuleEditor ruleEditor = new RuleEditor();
			ruleEditor.addActionListener(e -> finishEditing());
			defaultRuleEditorChoices = new CDIValueEditor[] { ruleEditor };

			// Every table type maps its MASK column to a bitfield editor with a plain text editor
			// as second choice, e.g. the key "ENTRY" + MASK's toString.
			for (TableType t : TableType.values()) {
				editorsMap.put(t.toString() + LineParameter.MASK.toString(),
						new CDIValueEditor[] { new BitfieldEditor(), new TextEditor() });
			}

			// Template names get a dedicated editor first; the text editor stays available in the
			// combo as a fallback.
			editorsMap.put(TableType.TEMPLATE.toString() + LineParameter.NAME.toString(),
					new CDIValueEditor[] { new TemplateNameEditor(), new TextEditor() });
		}

		/**
		 * Created lazily because the column-selection dialog is only needed the first time a row
		 * is added without any header.
		 */
		private LineParameterSelector getSelector() {
			if (selector == null) {
				selector = new LineParameterSelector();
			}
			return selector;
		}

		/**
		 * Returning true for every event starts editing on a single click or keystroke instead of
		 * the text field's default double click.
		 */
		@Override
		public boolean isCellEditable(EventObject anEvent) {
			return true;
		}

		/**
		 * Each collection is checked against its own size, the templates against the table's rows,
		 * so that the last row is never moved past the end. The data model is moved first, then the cached row strings are swapped, so that
		 * each row of the table keeps matching its entry of the collection.
		 */
		public void moveRowDown() {
			// Bitfields, entries, field buses, manifest, schedules and servers are moved by the
			// same index as the table row, since only templates are filtered.
			if (type == TableType.BITFIELD) {
				if (row == dataModel.bitfieldsSize() - 1) {
					return;
				}
				dataModel.moveBitfieldFromTo(row, row + 1);
			} else if (type == TableType.TEMPLATE) {
				if (row == getModel().getRowCount() - 1) {
					return;
				}
				// With a template type selected, the next row's template may stand further down;
				// the two swap places and the templates between them stay.
				int next = getModel().dataRows.get(row + 1);
				dataModel.moveTemplateFromTo(getModel().dataRows.get(row), next);
				dataModel.moveTemplateFromTo(next - 1, getModel().dataRows.get(row));
			} else if (type == TableType.ENTRY) {
				if (row == dataModel.entriesSize() - 1) {
					return;
				}
				dataModel.moveEntryFromTo(row, row + 1);
			} else if (type == TableType.FIELDBUS) {
				if (row == dataModel.fieldBusSize() - 1) {
					return;
				}
				dataModel.moveFieldBusFromTo(row, row + 1);
			} else if (type == TableType.MANIFEST) {
				if (row == dataModel.manifestSize() - 1) {
					return;
				}
				dataModel.moveManifestFromTo(row, row + 1);
			} else if (type == TableType.SCHEDULE) {
				if (row == dataModel.schedulesSize() - 1) {
					return;
				}
				dataModel.moveScheduleFromTo(row, row + 1);
			} else if (type == TableType.SERVER) {
				if (row == dataModel.serversSize() - 1) {
					return;
				}
				dataModel.moveServerFromTo(row, row + 1);
			}
			// The cached row strings swap after the data model move; the table then repaints the
			// two affected rows.
			String[] currentRow = getModel().entries.get(row);
			String[] nextRow = getModel().entries.get(row + 1);
			getModel().entries.set(row, nextRow);
			getModel().entries.set(row + 1, currentRow);
			getModel().fireTableCellUpdated(row, -1);
			getModel().fireTableCellUpdated(row + 1, -1);
			// Editing is cancelled before reselecting, so the editor panel is rebuilt for the
			// entry now at the new row rather than keeping the old value.
			cancelCellEditing();
			fileModified();
			selectCell(row + 1, column);
		}

		/**
		 * Row 0 is the top already; no size check is needed because row - 1 is always a valid
		 * index once row is positive.
		 */
		public void moveRowUp() {
			if (row == 0) {
				return;
			}
			if (type == TableType.BITFIELD) {
				dataModel.moveBitfieldFromTo(row, row - 1);
			} else if (type == TableType.TEMPLATE) {
				// Same swap as in moveRowDown, mirrored: the template at this row and the one
				// shown above it trade places, and the templates between them stay put.
				int previous = getModel().dataRows.get(row - 1);
				dataModel.moveTemplateFromTo(getModel().dataRows.get(row), previous);
				dataModel.moveTemplateFromTo(previous + 1, getModel().dataRows.get(row));
			} else if (type == TableType.ENTRY) {
				dataModel.moveEntryFromTo(row, row - 1);
			} else if (type == TableType.FIELDBUS) {
				dataModel.moveFieldBusFromTo(row, row - 1);
			} else if (type == TableType.MANIFEST) {
				dataModel.moveManifestFromTo(row, row - 1);
			} else if (type == TableType.SCHEDULE) {
				dataModel.moveScheduleFromTo(row, row - 1);
			} else if (type == TableType.SERVER) {
				dataModel.moveServerFromTo(row, row - 1);
			}
			String[] currentRow = getModel().entries.get(row);
			String[] previousRow = getModel().entries.get(row - 1);
			getModel().entries.set(row, previousRow);
			getModel().entries.set(row - 1, currentRow);
			getModel().fireTableCellUpdated(row, -1);
			getModel().fireTableCellUpdated(row - 1, -1);
			cancelCellEditing();
			fileModified();
			selectCell(row - 1, column);
		}

		public void removeRow() {
			// Templates are removed by their data model index from dataRows; the other collections
			// use the table row directly.
			if (type == TableType.BITFIELD) {
				dataModel.removeBitField(row);
			} else if (type == TableType.TEMPLATE) {
				dataModel.removeTemplate(getModel().dataRows.get(row));
			} else if (type == TableType.ENTRY) {
				dataModel.removeEntry(row);
			} else if (type == TableType.FIELDBUS) {
				dataModel.removeFieldBus(row);
			} else if (type == TableType.MANIFEST) {
				dataModel.removeManifest(row);
			} else if (type == TableType.SCHEDULE) {
				dataModel.removeSchedule(row);
			} else if (type == TableType.SERVER) {
				dataModel.removeServer(row);
			}
			// Cached row strings are removed at the table row, and the rows after it now stand one
			// place earlier in the data model.
			getModel().entries.remove(row);
			getModel().dataRows.remove(row);
			// Example: dataRows [0, 2, 5], removing row 1 deletes template 2 and leaves [0, 4],
			// since template 5 moved to index 4.
			for (int i = row; i < getModel().dataRows.size(); i++) {
				getModel().dataRows.set(i, getModel().dataRows.get(i) - 1);
			}
			getModel().fireTableRowsDeleted(row, row);
			cancelCellEditing();
			fileModified();
			// Removing the last of three rows (row 2) selects the new last row 1; removing the
			// only row gives -1, which selectCell ignores.
			selectCell(Math.min(row, getModel().getRowCount() - 1), column);
		}

		/**
		 * Builds a new entry, appends it to the data model and the table, then selects it. Without
		 * a selected cell, targetEntry is null and the entry is built from the current header,
		 * creating that header first if none exists; otherwise the selected entry's header and bus
		 * are copied.
		 */
		public void addRow() {
			String templateName = null;
			// With "All" or nothing selected, the template type falls back to the first real type
			// at combo index 1; a combo holding only "All" has no type to use, so the user is told
			// and nothing is added.
			if (type == TableType.TEMPLATE) {
				templateName = (String) getTemplateSelectorCombo().getSelectedItem();
				if (templateName == null || ALL_TEMPLATES.equals(templateName)) {
					if (getTemplateSelectorCombo().getItemCount() <= 1) {
						JOptionPane.showMessageDialog(CDITable.this, "You need to define a template type first.",
								"No Template Type", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					templateName = (String) getTemplateSelectorCombo().getItemAt(1);
				}
			}
			try {
				CDIEntry newObj = null;
				if (targetEntry == null) {
					// A missing header means the collection has no columns yet, so one has to be
					// created before any entry can be.
					CDIHeader header = dataModel.getHeader(type);
					if (header == null) {
						if (type == TableType.BITFIELD || type == TableType.ENTRY || type == TableType.FIELDBUS
								|| type == TableType.TEMPLATE) {
							// The general header's columns come from the user; cancelling the
							// dialog adds nothing.
							LineParameter[] parameters = getSelector().showDialog(CDITable.this);
							if (parameters == null) {
								cancelCellEditing();
								return;
							}
							// Joins the chosen parameter names with commas in the header line
							// format, e.g. names A and B give "A,B," and the substring drops the
							// trailing comma to give "A,B".
							StringBuilder sb = new StringBuilder();
							for (LineParameter p : parameters) {
								sb.append(p.getName() + ",");
							}
							header = CDIHeader.parseLine(sb.substring(0, sb.length() - 1));
							newObj = new CDIEntry(header, CDIBus.PublicBusType.GENERAL);
							dataModel.setHeader(header);
						} else if (type == TableType.MANIFEST) {
							header = CDIHeader.newManifestHeader();
							dataModel.setManifestHeader(header);
							newObj = new CDIEntry(header, CDIBus.PublicBusType.MANIFEST);
						} else if (type == TableType.SCHEDULE) {
							header = CDIHeader.newScheduleHeader();
							dataModel.setScheduleHeader(header);
							newObj = new CDIEntry(header, CDIBus.PublicBusType.SCHEDULE);
						} else if (type == TableType.SERVER) {
							header = CDIHeader.newServerHeader();
							dataModel.setServerHeader(header);
							newObj = new CDIEntry(header, CDIBus.PublicBusType.SERVER);
						}
						// The header has just appeared, so the column count changed and JTable
						// must rebuild its columns.
						getModel().fireTableStructureChanged();
					} else {
						newObj = new CDIEntry(dataModel.getHeader(), CDIBus.PublicBusType.GENERAL);
					}
					// The bus column of these types is set here and cannot be edited in the table
					// (see TableModel.isCellEditable), so each new row lands in the right
					// collection.
					if (type == TableType.BITFIELD) {
						newObj = newObj.modify(LineParameter.BUS, CDIBus.valueOf(CDIBus.BusType.BITFIELD.name()),
								observer);
					} else if (type == TableType.TEMPLATE) {
						newObj = newObj.modify(LineParameter.ADDRESS_BASE, "0", observer);
						newObj = newObj.modify(LineParameter.BUS, CDIBus.valueOf(CDIBus.BusType.TEMPLATE.name()),
								observer);
						// New template names start as "type:<name>", so the row passes the type
						// filter used by fillTable and the renderer.
						newObj = newObj.modify(LineParameter.NAME, templateName + ":<name>", observer);
					} else if (type == TableType.FIELDBUS) {
						newObj = newObj.modify(LineParameter.BUS, CDIBus.valueOf(CDIBus.BusType.FIELDBUS.name()),
								observer);
					} else if (type == TableType.MANIFEST) {
						// Manifest, schedule and server rows are always rebuilt from their own
						// header, even when the branch above already made one.
						newObj = new CDIEntry(dataModel.getManifestHeader(), CDIBus.PublicBusType.MANIFEST);
					} else if (type == TableType.SCHEDULE) {
						newObj = new CDIEntry(dataModel.getScheduleHeader(), CDIBus.PublicBusType.SCHEDULE);
					} else if (type == TableType.SERVER) {
						newObj = new CDIEntry(dataModel.getServerHeader(), CDIBus.PublicBusType.SERVER);
					}
				} else {
					if (type == TableType.SCHEDULE) {
						newObj = new CDIEntry(dataModel.getScheduleHeader(), CDIBus.PublicBusType.SCHEDULE);
					} else if (type == TableType.SERVER) {
						newObj = new CDIEntry(dataModel.getServerHeader(), CDIBus.PublicBusType.SERVER);
					} else if (type == TableType.MANIFEST) {
						newObj = new CDIEntry(dataModel.getManifestHeader(), CDIBus.PublicBusType.MANIFEST);
					} else {
						// Copying the selected entry's header and bus puts the new entry in the
						// same collection as the selected row.
						newObj = new CDIEntry(targetEntry.getHeader(), CDIBus.PublicBusType.GENERAL);
						newObj = newObj.modify(LineParameter.BUS, targetEntry.getValue(LineParameter.BUS), observer);
						if (type == TableType.TEMPLATE) {
							newObj = newObj.modify(LineParameter.ADDRESS_BASE, "0", observer);
							newObj = newObj.modify(LineParameter.NAME, templateName + ":<name>", observer);
						}
					}
				}
				dataModel.addEntry(newObj);
				// The new row's data model index: for templates the last template index, otherwise
				// the current row count, e.g. 3 rows give index 3. Both assume addEntry appends at
				// the end of its collection.
				getModel().addRow(parseRow(newObj),
						type == TableType.TEMPLATE ? dataModel.templatesSize() - 1 : getModel().getRowCount());
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.severe("--> FAILED to add new entry");
				logger.info("    Reason: " + ex.getMessage());
			}
			cancelCellEditing();
			fileModified();
			// Runs even after a failure, so the last existing row is selected and any started edit
			// is cleared.
			selectCell(getModel().getRowCount() - 1, column);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			// The text field is disabled so no typing happens in the cell; startEditingValue is
			// given the model column because the column model can hide columns.
			Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			component.setEnabled(false);
			startEditingValue(value, row, table.convertColumnIndexToModel(column));
			return component;
		}

		@Override
		public Object getCellEditorValue() {
			return editingValue;
		}

		/**
		 * JTable calls this when it ends an edit by itself, for example when another cell is
		 * clicked; routing it to cancel means only finishEditing, reached from Apply or an
		 * editor's action, writes a value back.
		 */
		@Override
		public boolean stopCellEditing() {
			cancelCellEditing();
			return true;
		}

		public void finishEditing() {
			// Order matters: stopEditing swaps in the dummy editor, and setChosenEditor saves the
			// real editor's value into editingValue first; super.stopCellEditing then fires
			// editingStopped, and JTable reads that value and passes it to TableModel.setValueAt.
			this.stopEditing();
			super.stopCellEditing();

			// With moveToNextRowOnEnter the same column of the next row starts editing; past the
			// last row selectCell does nothing.
			selectCell(row + (moveToNextRowOnEnter ? 1 : 0), column);
			getTable().scrollRectToVisible(new Rectangle(getTable().getCellRect(row + 1, 0, true)));
		}

		@Override
		public void cancelCellEditing() {
			// Saves the editor's value the same way, but super.cancelCellEditing fires
			// editingCanceled, so JTable drops the editor without calling setValueAt.
			stopEditing();
			super.cancelCellEditing();
		}

		/**
		 * Returns the editor area to its idle state: dummy field, empty and disabled type combo,
		 * and disabled Apply and Cancel.
		 */
		private void stopEditing() {
			setChosenEditor(dummyEditorLabel);
			getEditorCombo().setModel(dummyModel);
			getEditorCombo().setEnabled(false);
			setButtonEnabled(false);
		}

		private void setButtonEnabled(boolean enabled) {
			applyButton.setEnabled(enabled);
			cancelButton.setEnabled(enabled);
		}

		/**
		 * row and column are model indices. The call does nothing when they point at the cell
		 * already being edited, or lie outside the table, for example after the only row was
		 * removed.
		 */
		public void selectCell(int row, int column) {
			// The && binds tighter than the ||, so the call returns when the same cell is already
			// being edited, or when row or column is out of range.
			if (getTable().isEditing() && this.row == row && this.column == column || row < 0 || row >= getModel().getRowCount() || column < 0
					|| column >= getModel().getColumnCount()) {
				return;
			}
			int vcol = getTable().convertColumnIndexToView(column);
			// editCellAt runs getTableCellEditorComponent, which loads the cell into the editor
			// panel.
			getTable().getSelectionModel().setSelectionInterval(row, row);
			getTable().editCellAt(row, vcol);
		}

		private void startEditingValue(Object value, int row, int column) {
			// Stored so the row buttons, finishEditing and the cell-selection check all work on
			// the cell currently in the editor.
			this.row = row;
			this.column = column;

			if (type == TableType.BITFIELD) {
				targetEntry = dataModel.getBitfield(row);
				parameter = dataModel.getHeader().getParameter(column);
			} else if (type == TableType.TEMPLATE) {
				// In the template table the row is mapped through dataRows, since a filtered table
				// shows only some templates.
				targetEntry = dataModel.getTemplate(getModel().dataRows.get(row));
				parameter = dataModel.getHeader().getParameter(column);
			} else if (type == TableType.ENTRY) {
				targetEntry = dataModel.getEntry(row);
				parameter = dataModel.getHeader().getParameter(column);
			} else if (type == TableType.FIELDBUS) {
				targetEntry = dataModel.getFieldBus(row);
				parameter = dataModel.getHeader().getParameter(column);
			} else if (type == TableType.MANIFEST) {
				targetEntry = dataModel.getManifest(row);
				parameter = dataModel.getManifestHeader().getParameter(column);
			} else if (type == TableType.SCHEDULE) {
				targetEntry = dataModel.getSchedule(row);
				parameter = dataModel.getScheduleHeader().getParameter(column);
			} else if (type == TableType.SERVER) {
				targetEntry = dataModel.getServer(row);
				parameter = dataModel.getServerHeader().getParameter(column);
			}
			setEditingValue(value);
			getRowLabel().setText(String.valueOf(row));
			getTypeLabel().setText(parameter.getName());

			// Specific choices win; e.g. a NAME cell in the TEMPLATE table finds the template name
			// editor, while a plain Integer column falls back to the integer editor.
			CDIValueEditor[] choices = editorsMap.get(type.toString() + parameter.toString());
			if (choices == null) {
				if (parameter.getDataType().equals(Double.class)) {
					choices = defaultDoubleEditorChoices;
				} else if (parameter.getDataType().equals(Integer.class)) {
					choices = defaultIntegerEditorChoices;
				} else if (parameter.getDataType().equals(Boolean.class)) {
					choices = defaultBooleanEditorChoices;
				} else if (parameter.getDataType().equals(Access.class)) {
					choices = defaultAccessEditorChoices;
				} else if (parameter.getDataType().equals(Format.class)) {
					choices = defaultFormatEditorChoices;
				} else if (parameter.getDataType().equals(Rule.class)) {
					choices = defaultRuleEditorChoices;
				} else {
					choices = defaultTextEditorChoices;
				}
			}
			// The combo gets a fresh model per cell, and the first choice is shown at once; its
			// initialize call receives editingValue, which was just set to this cell's value.
			ComboBoxModel<CDIValueEditor> model = new DefaultComboBoxModel<CDIValueEditor>(choices);
			getEditorCombo().setModel(model);
			getEditorCombo().setEnabled(true);
			setChosenEditor((JComponent) choices[0]);
			setButtonEnabled(true);
		}

		public void setEditingValue(Object value) {
			editingValue = value;
		}

		/**
		 * Appends a copy of the selected entry at the end of its collection; the data model index
		 * is worked out the same way as in addRow.
		 */
		public void cloneRow() {
			try {
				CDIEntry newObj = (CDIEntry) targetEntry.clone();
				dataModel.addEntry(newObj);
				getModel().addRow(parseRow(newObj),
						type == TableType.TEMPLATE ? dataModel.templatesSize() - 1 : getModel().getRowCount());
			} catch (Exception ex) {
				logger.severe("--> FAILED to clone " + targetEntry);
				logger.info("    Reason: " + ex.getMessage());
			}
			cancelCellEditing();
			fileModified();
			selectCell(getModel().getRowCount() - 1, column);
		}
	}

	/**
	 * Holds the displayed strings, not the entries; each row is refreshed from the data model
	 * after an edit. Column count and names come from whichever header the table type uses.
	 */
	private class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * One String array per row, made by parseRow and updated cell by cell in setValueAt.
		 */
		private ArrayList<String[]> entries = new ArrayList<String[]>();
		/**
		 * Data model index of each row. With a template type selected the table holds only that
		 * type's templates, so row i need not be template i.
		 */
		private ArrayList<Integer> dataRows = new ArrayList<Integer>();

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		/**
		 * Zero columns while no data model or header exists, so a table without data shows
		 * nothing.
		 */
		@Override
		public int getColumnCount() {
			if (type == TableType.MANIFEST) {
				return dataModel != null && dataModel.getManifestHeader() != null
						? dataModel.getManifestHeader().size()
						: 0;
			} else if (type == TableType.SCHEDULE) {
				return dataModel != null && dataModel.getScheduleHeader() != null
						? dataModel.getScheduleHeader().size()
						: 0;
			} else if (type == TableType.SERVER) {
				return dataModel != null && dataModel.getServerHeader() != null ? dataModel.getServerHeader().size()
						: 0;
			}
			return dataModel != null && dataModel.getHeader() != null ? dataModel.getHeader().size() : 0;
		}

		@Override
		public int getRowCount() {
			return entries.size();
		}

		/**
		 * The first row after a clear fires a structure change, so JTable rereads the column count
		 * that a new header may have changed; later rows only fire an insert.
		 */
		public void addRow(String[] row, int dataRow) {
			entries.add(row);
			dataRows.add(dataRow);
			if (entries.size() == 1) {
				fireTableStructureChanged();
			} else {
				fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
			}
		}

		/**
		 * Empties both lists together so rows and their data model indices stay paired.
		 */
		public void clear() {
			entries.clear();
			dataRows.clear();
			fireTableRowsDeleted(entries.size(), entries.size());
		}

		@Override
		public String getColumnName(int column) {
			if (dataModel == null) {
				return super.getColumnName(column);
			}
			if (type == TableType.MANIFEST) {
				if (dataModel.getManifestHeader() != null) {
					return dataModel.getManifestHeader().getParameterName(column);
				}
			} else if (type == TableType.SCHEDULE) {
				if (dataModel.getScheduleHeader() != null) {
					return dataModel.getScheduleHeader().getParameterName(column);
				}
			} else if (type == TableType.SERVER) {
				if (dataModel.getServerHeader() != null) {
					return dataModel.getServerHeader().getParameterName(column);
				}
			} else {
				if (dataModel.getHeader() != null) {
					return dataModel.getHeader().getParameterName(column);
				}
			}
			return super.getColumnName(column);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex < entries.size()) {
				String[] rowValues = entries.get(rowIndex);
				if (columnIndex < rowValues.length) {
					return rowValues[columnIndex];
				}
			}
			return null;
		}

		/**
		 * The bus column of templates, bitfields and field buses is fixed by addRow and may not be
		 * edited.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			if ((type == TableType.TEMPLATE || type == TableType.BITFIELD || type == TableType.FIELDBUS)
					&& dataModel.getHeader().getParameter(column) == LineParameter.BUS) {
				return false;
			}
			return true;
		}

		/**
		 * Reached when JTable ends an edit with editingStopped. The matching data model modify
		 * method returns the updated entry, or null to leave the cell unchanged.
		 */
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (value == null) {
				return;
			}
			try {
				clearStatus();
				CDIEntry newData = null;
				if (type == TableType.TEMPLATE) {
					// Templates are modified by their data model index; the other types use the
					// table row.
					newData = dataModel.modifyTemplate(dataRows.get(rowIndex),
							dataModel.getHeader().getParameter(columnIndex), value, observer);
				} else if (type == TableType.BITFIELD) {
					newData = dataModel.modifyBitfield(rowIndex, dataModel.getHeader().getParameter(columnIndex), value,
							observer);
				} else if (type == TableType.ENTRY) {
					newData = dataModel.modifyEntry(rowIndex, dataModel.getHeader().getParameter(columnIndex), value,
							observer);
				} else if (type == TableType.FIELDBUS) {
					newData = dataModel.modifyFieldBus(rowIndex, dataModel.getHeader().getParameter(columnIndex), value,
							observer);
				} else if (type == TableType.MANIFEST) {
					newData = dataModel.modifyManifest(rowIndex,
							dataModel.getManifestHeader().getParameter(columnIndex), value, observer);
				} else if (type == TableType.SCHEDULE) {
					newData = dataModel.modifySchedule(rowIndex,
							dataModel.getScheduleHeader().getParameter(columnIndex), value, observer);
				} else if (type == TableType.SERVER) {
					newData = dataModel.modifyServer(rowIndex, dataModel.getServerHeader().getParameter(columnIndex),
							value, observer);
				}
				if (newData == null) {
					return;
				}
				// The cache stores the entry's own formatted string rather than the typed value,
				// so the cell shows the value as the model keeps it.
				entries.get(rowIndex)[columnIndex] = newData.getValueAsString(columnIndex,
						dataModel.isKeepLegacyColumns());
				fileModified();
			} catch (Exception ex) {
				if (type == TableType.TEMPLATE) {
					logger.severe("--> FAILED to modify " + dataModel.getTemplate(dataRows.get(rowIndex)));
				} else if (type == TableType.BITFIELD) {
					logger.severe("--> FAILED to modify " + dataModel.getBitfield(rowIndex));
				} else if (type == TableType.ENTRY) {
					logger.severe("--> FAILED to modify " + dataModel.getEntry(rowIndex));
				} else if (type == TableType.FIELDBUS) {
					logger.severe("--> FAILED to modify " + dataModel.getFieldBus(rowIndex));
				} else if (type == TableType.MANIFEST) {
					logger.severe("--> FAILED to modify " + dataModel.getManifest(rowIndex));
				} else if (type == TableType.SCHEDULE) {
					logger.severe("--> FAILED to modify " + dataModel.getSchedule(rowIndex));
				} else if (type == TableType.SERVER) {
					logger.severe("--> FAILED to modify " + dataModel.getServer(rowIndex));
				}
				logger.info("    Reason: " + ex.getMessage());
				ex.printStackTrace();
			}
			// Fired on success and on failure, so after a failed edit the cell repaints with the
			// unchanged cached string.
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	/**
	 * Formats each value of the entry as text, one array element per data column, honouring the
	 * data model's legacy-column setting.
	 */
	private String[] parseRow(CDIEntry newObj) {
		String[] vals = new String[newObj.getData().length];
		for (int j = 0; j < vals.length; j++) {
			vals[j] = newObj.getValueAsString(j, dataModel.isKeepLegacyColumns());
		}
		return vals;
	}

	/**
	 * Placeholder shown in the value area when nothing is being edited; it is never a
	 * CDIValueEditor, so swapping it out saves no value.
	 */
	private JTextField dummyEditorLabel = new JTextField();
	private ComboBoxModel<CDIValueEditor> dummyModel = new DefaultComboBoxModel<CDIValueEditor>();
	private JComboBox<String> templateSelectorCombo;
	private JPanel templateSelectorPanel;
	private ArrayList<CDITableListener> listeners = new ArrayList<CDITableListener>();
	/**
	 * Parameters whose columns are left out of the column model; cleared whenever a new data model
	 * is set.
	 */
	private Set<LineParameter> hiddenColumns = new HashSet<LineParameter>();

	/**
	 * Whether Apply moves editing on to the next row.
	 */
	private boolean moveToNextRowOnEnter = true;
	private CDIDataModel dataModel;
	private TableType type;
	private Logger logger;
	private VerifyObserver observer;

	/**
	 * initialize must run first: it builds the table, and with it the editor bridge, before the
	 * editor panel whose buttons call that bridge, and stopEditing needs the Apply and Cancel
	 * buttons to exist.
	 */
	public CDITable(TableType type, Logger logger) {
		this.type = type;
		this.logger = logger;
		initialize();
		stopEditing();
	}

	public void setObserver(VerifyObserver observer) {
		this.observer = observer;
	}

	/**
	 * Replaces the shown collection and forgets hidden columns; null only empties the rows.
	 */
	public void setDataModel(CDIDataModel data) {
		this.dataModel = data;
		hiddenColumns.clear();
		if (data == null) {
			getModel().clear();
			return;
		}
		if (type == TableType.BITFIELD) {
			fillTable(data.getBitfields());
		} else if (type == TableType.TEMPLATE) {
			CDIEntry[] entries = data.getTemplates();
			// Template types are the text before the first colon of each name, e.g. "valve:open"
			// gives "valve"; the set removes duplicates, so its iteration order decides the combo
			// order.
			Set<String> templateTypes = new HashSet<String>();
			for (CDIEntry e : entries) {
				templateTypes.add(e.getValueAsString(LineParameter.NAME, true).split(":")[0]);
			}
			getTemplateSelectorCombo().removeAllItems();
			getTemplateSelectorCombo().addItem(ALL_TEMPLATES);
			for (String s : templateTypes) {
				getTemplateSelectorCombo().addItem(s);
			}
			fillTable(entries);
		} else if (type == TableType.ENTRY) {
			fillTable(data.getEntries());
		} else if (type == TableType.FIELDBUS) {
			fillTable(data.getFieldBuses());
		} else if (type == TableType.MANIFEST) {
			fillTable(data.getManifest());
		} else if (type == TableType.SCHEDULE) {
			fillTable(data.getSchedules());
		} else if (type == TableType.SERVER) {
			fillTable(data.getServers());
		}
	}

	/**
	 * The template selector sits on top and is only visible for the TEMPLATE table, the table in
	 * the middle takes all extra height, and the editor panel sits below.
	 */
	private void initialize() {
		this.setLayout(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(getTable(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.add(getTemplateSelectorPanel(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
						new Insets(5, 5, 0, 5), 0, 0));
		this.add(scroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		this.add(getEditorPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 4, 5, 4), 0, 0));
		getTemplateSelectorPanel().setVisible(type == TableType.TEMPLATE);
	}

	private JPanel getTemplateSelectorPanel() {
		if (templateSelectorPanel == null) {
			templateSelectorPanel = new JPanel(new GridBagLayout());
			templateSelectorPanel.add(getTemplateSelectorCombo(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
			templateSelectorPanel.setBorder(BorderFactory.createTitledBorder("Template Type:"));
			JButton newButton = new JButton("New...");
			newButton.setToolTipText("Create New Template Type");
			// A new type is only added to the combo; no entry uses it until a row is added with it
			// selected.
			newButton.addActionListener(e -> {
				String type = JOptionPane.showInputDialog(CDITable.this, "Enter the type of the new template:",
						"New Template", JOptionPane.QUESTION_MESSAGE);
				if (type != null) {
					getTemplateSelectorCombo().addItem(type);
				}
			});
			templateSelectorPanel.add(newButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		}
		return templateSelectorPanel;
	}

	private JComboBox<String> getTemplateSelectorCombo() {
		if (templateSelectorCombo == null) {
			templateSelectorCombo = new JComboBox<String>();
			templateSelectorCombo.addItem(ALL_TEMPLATES);
			// Changing the selected type refills the table from the templates, applying the new
			// filter.
			templateSelectorCombo.addActionListener(e -> fillTable(dataModel.getTemplates()));
			templateSelectorCombo.setMinimumSize(new Dimension(120, 20));
		}
		return templateSelectorCombo;
	}

	private JComboBox<CDIValueEditor> getEditorCombo() {
		if (editorCombo == null) {
			editorCombo = new JComboBox<CDIValueEditor>();
			Utilities.setFixedSize(editorCombo, new Dimension(120, 0));
			// Editors are listed by their short description instead of their toString.
			editorCombo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					return super.getListCellRendererComponent(list,
							value == null ? value : ((CDIValueEditor) value).getShortDescription(), index, isSelected,
							cellHasFocus);
				}
			});
			// Switching editors goes through setChosenEditor, which carries the old editor's value
			// over to the new one.
			editorCombo.addActionListener(e -> setChosenEditor((JComponent) getEditorCombo().getSelectedItem()));
			editorCombo.setEnabled(false);
		}
		return editorCombo;
	}

	private JTable getTable() {
		if (table == null) {
			table = new JTable(getModel());
			table.setShowGrid(true);
			// The header tooltip shows the full column name, which narrow columns may cut off.
			table.setTableHeader(new JTableHeader() {
				private static final long serialVersionUID = 1L;

				@Override
				public String getToolTipText(MouseEvent e) {
					int col = columnAtPoint(e.getPoint());
					int modelCol = getTable().convertColumnIndexToModel(col);
					return getTable().getModel().getColumnName(modelCol);
				}
			});
			// String is the only column class, so every cell is edited through the bridge.
			table.setDefaultEditor(String.class, getTableEditorBridge());
			table.setColumnModel(getColumnModel());
			table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// The renderer component is reused for every cell, so the background must be
					// reset before the color rules are applied; a selected cell keeps the selection
					// background. UNKNOWN columns and problematic entries are shown pink, and legacy
					// columns yellow.
					c.setBackground(isSelected ? table.getSelectionBackground() : null);
					// The parameter comes from the model column so hidden columns do not shift the
					// lookup.
					LineParameter p = null;
					String stringVal = String.valueOf(value);
					if (type == TableType.MANIFEST) {
						p = dataModel.getManifestHeader().getParameter(table.convertColumnIndexToModel(column));
					} else if (type == TableType.SCHEDULE) {
						p = dataModel.getScheduleHeader().getParameter(table.convertColumnIndexToModel(column));
					} else if (type == TableType.SERVER) {
						p = dataModel.getServerHeader().getParameter(table.convertColumnIndexToModel(column));
					} else {
						p = dataModel.getHeader().getParameter(table.convertColumnIndexToModel(column));
					}
					if (p == LineParameter.UNKNOWN) {
						c.setBackground(Color.PINK);
					} else if (p.isLegacy()) {
						c.setBackground(Color.YELLOW);
					}
					// INTERVAL and NUMBER cells holding their default value are drawn blank; the
					// tooltip still shows the value.
					if ((p == LineParameter.INTERVAL || p == LineParameter.NUMBER)
							&& p.getDefaultValue().equals(stringVal)) {
						((JLabel) c).setText(null);
					}

					// For a selected template type the NAME cell shows only the part after the
					// colon, e.g. "valve:open" under type "valve" shows "open"; the tooltip keeps
					// the full name.
					if (value != null && !stringVal.isEmpty()) {
						if (type == TableType.TEMPLATE && p == LineParameter.NAME) {
							stringVal = String.valueOf(value);
							String selectedTemplate = (String) getTemplateSelectorCombo().getSelectedItem();
							if (!ALL_TEMPLATES.equals(selectedTemplate)) {
								String[] vals = stringVal.split("[:]");
								if (vals.length > 1 && vals[0].equals(selectedTemplate)) {
									((JLabel) c).setText(vals[1]);
								}
							}
						}
						((JLabel) c).setToolTipText(stringVal);
					} else {
						((JLabel) c).setToolTipText(null);
					}

					// Problematic entries are checked only for the four types using the general
					// header; this pink overrides the legacy yellow set above.
					CDIEntry e = null;
					int r = table.convertRowIndexToModel(row);
					switch (type) {
					case BITFIELD:
						e = dataModel.getBitfield(r);
						break;
					case ENTRY:
						e = dataModel.getEntry(r);
						break;
					case FIELDBUS:
						e = dataModel.getFieldBus(r);
						break;
					case TEMPLATE:
						e = dataModel.getTemplate(getModel().dataRows.get(r));
						break;
					default:
						e = null;
						break;
					}
					if (e != null && e.isProblematic()) {
						c.setBackground(Color.PINK);
					}

					return c;
				}
			});
			// Column reordering is off; hideTableColumn places columns by their position among the
			// visible ones.
			table.getTableHeader().setReorderingAllowed(false);
		}
		return table;
	}

	private TableCellEditorBridge getTableEditorBridge() {
		if (tableEditorBridge == null) {
			tableEditorBridge = new TableCellEditorBridge();
		}
		return tableEditorBridge;
	}

	private TableModel getModel() {
		if (tableModel == null) {
			tableModel = new TableModel();
		}
		return tableModel;
	}

	/**
	 * editorComponent starts as the dummy field, so the first setChosenEditor has a component to
	 * remove.
	 */
	private JPanel getEditorPlacement() {
		if (editorPlacement == null) {
			editorPlacement = new JPanel(new BorderLayout());
			editorPlacement.setBorder(new TitledBorder("Value:"));
			editorComponent = dummyEditorLabel;
			dummyEditorLabel.setEnabled(false);
			editorPlacement.add(dummyEditorLabel, BorderLayout.CENTER);
		}
		return editorPlacement;
	}

	private JLabel getTypeLabel() {
		if (typeLabel == null) {
			typeLabel = new JLabel();
			typeLabel.setMinimumSize(new Dimension(100, 20));
			typeLabel.setPreferredSize(new Dimension(100, 20));
		}
		return typeLabel;
	}

	private JLabel getRowLabel() {
		if (rowLabel == null) {
			rowLabel = new JLabel();
		}
		return rowLabel;
	}

	/**
	 * Top row: row and parameter labels and the row buttons; middle: editor type combo and value
	 * area; bottom: Apply and Cancel.
	 */
	private JPanel getEditorPanel() {
		if (editorPanel == null) {
			editorPanel = new JPanel(new BorderLayout());
			JPanel p = new JPanel(new GridBagLayout());
			p.add(new JLabel("Row: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 11, 4, 4), 0, 0));
			p.add(getRowLabel(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 4), 0, 0));
			p.add(new JLabel("Type: "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 11, 4, 4), 0, 0));
			p.add(getTypeLabel(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(4, 0, 4, 4), 0, 0));
			addRowButton = new JButton("Add");
			// The buttons use the tableEditorBridge field directly; getTable has already created
			// it by the time initialize builds this panel.
			addRowButton.addActionListener(e -> tableEditorBridge.addRow());
			cloneRowButton = new JButton("Clone");
			cloneRowButton.addActionListener(e -> tableEditorBridge.cloneRow());
			rowDownButton = new JButton("Down");
			rowDownButton.addActionListener(e -> tableEditorBridge.moveRowDown());
			rowUpButton = new JButton("Up");
			rowUpButton.addActionListener(e -> tableEditorBridge.moveRowUp());
			removeRowButton = new JButton("Remove");
			removeRowButton.addActionListener(e -> tableEditorBridge.removeRow());
			p.add(addRowButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 11, 4, 4), 0, 0));
			p.add(cloneRowButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 4, 4, 11), 0, 0));
			p.add(rowUpButton, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 11, 4, 4), 0, 0));
			p.add(rowDownButton, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 4, 4, 11), 0, 0));
			p.add(removeRowButton, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(4, 11, 4, 11), 0, 0));
			editorPanel.add(p, BorderLayout.NORTH);
			p = new JPanel();
			p.setLayout(new GridBagLayout());
			JPanel comboPanel = new JPanel(new BorderLayout());
			comboPanel.setBorder(BorderFactory.createTitledBorder("Value Type:"));
			comboPanel.add(getEditorCombo(), BorderLayout.CENTER);
			p.add(comboPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
			p.add(getEditorPlacement(), new GridBagConstraints(1, 0, 1, 0, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(4, 4, 4, 0), 0, 0));
			editorPanel.add(p, BorderLayout.CENTER);
			applyButton = new JButton("Apply");
			applyButton.addActionListener(e -> tableEditorBridge.finishEditing());
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> tableEditorBridge.cancelCellEditing());
			p = new JPanel();
			p.setLayout(new FlowLayout());
			p.add(applyButton);
			p.add(cancelButton);
			editorPanel.add(p, BorderLayout.SOUTH);
		}
		return editorPanel;
	}

	/**
	 * Before the swap the current editor's value is saved into the bridge, and the new editor is
	 * initialized from that value, so switching editors keeps the value.
	 */
	private void setChosenEditor(JComponent newEditorComponent) {
		if (editorComponent instanceof CDIValueEditor) {
			tableEditorBridge.setEditingValue(((CDIValueEditor) editorComponent).getValue());
		}
		getEditorPlacement().remove(editorComponent);
		editorComponent = newEditorComponent;
		if (editorComponent instanceof CDIValueEditor) {
			// Template types are passed to the editor without the "All" item at index 0, e.g.
			// items All, a, b give options a, b.
			String[] options = new String[getTemplateSelectorCombo().getItemCount() - 1];
			for (int i = 0; i < options.length; i++) {
				options[i] = (String) getTemplateSelectorCombo().getItemAt(i + 1);
			}
			((CDIValueEditor) editorComponent).initialize(dataModel, tableEditorBridge.getCellEditorValue(), options);
		}
		getEditorPlacement().add(editorComponent, BorderLayout.CENTER);
		getEditorPlacement().revalidate();
		getEditorPlacement().repaint();
		editorComponent.requestFocus();
	}

	public void stopEditing() {
		getTableEditorBridge().cancelCellEditing();
	}

	/**
	 * Rebuilds every row from the given array. For a selected template type only names starting
	 * with "type:" are kept, each with its array index: templates a:x, b:y, a:z with "a" selected
	 * give two rows with indices 0 and 2.
	 */
	private void fillTable(CDIEntry[] data) {
		getModel().clear();
		String selectedTemplate = (String) getTemplateSelectorCombo().getSelectedItem();
		if (type == TableType.TEMPLATE && selectedTemplate != null && !ALL_TEMPLATES.equals(selectedTemplate)) {
			selectedTemplate = selectedTemplate + ":";
			for (int i = 0; i < data.length; i++) {
				if (data[i].getValueAsString(LineParameter.NAME, true).startsWith(selectedTemplate)) {
					getModel().addRow(parseRow(data[i]), i);
				}
			}
		} else {
			for (int i = 0; i < data.length; i++) {
				getModel().addRow(parseRow(data[i]), i);
			}
		}
		// The column model is rebuilt as well, because a new data model may bring a different
		// header.
		regenerateTableModel();
	}

	public void addCDITableListener(CDITableListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener can register
	 * another listener without blocking.
	 */
	private void clearStatus() {
		CDITableListener[] list;
		synchronized (listeners) {
			list = new CDITableListener[listeners.size()];
			listeners.toArray(list);
		}
		for (int i = 0; i < list.length; i++) {
			list[i].clearStatus();
		}

	}

	private void fileModified() {
		CDITableListener[] list;
		synchronized (listeners) {
			list = new CDITableListener[listeners.size()];
			listeners.toArray(list);
		}
		for (int i = 0; i < list.length; i++) {
			list[i].fileModified();
		}
	}

	/**
	 * Built on first use from whatever header exists, which before any data model is none, giving
	 * no columns.
	 */
	private TableColumnModel getColumnModel() {
		if (columnModel == null) {
			regenerateTableModel();
		}
		return columnModel;
	}

	/**
	 * Each TableColumn keeps its header index as model index, so hiding a column only changes view
	 * positions and convertColumnIndexToModel still finds the right parameter.
	 */
	private void regenerateTableModel() {
		columnModel = new DefaultTableColumnModel();
		CDIHeader header = null;
		if (dataModel != null) {
			if (type == TableType.MANIFEST) {
				header = dataModel.getManifestHeader();
			} else if (type == TableType.SCHEDULE) {
				header = dataModel.getScheduleHeader();
			} else if (type == TableType.SERVER) {
				header = dataModel.getServerHeader();
			} else {
				header = dataModel.getHeader();
			}
		}
		if (header != null) {
			for (int i = 0; i < header.size(); i++) {
				if (!hiddenColumns.contains(header.getParameter(i))) {
					TableColumn newColumn = new TableColumn(i);
					newColumn.setHeaderValue(header.getParameterName(i));
					columnModel.addColumn(newColumn);
				}
			}
		}
		getTable().setColumnModel(columnModel);
	}

	/**
	 * Hides or shows one column of the general header. Its view position is its header index minus
	 * the hidden columns before it: with columns A, B, C, D and B hidden, D has index 3 and view
	 * position 2.
	 */
	public void hideTableColumn(LineParameter p, boolean hidden) {
		TableColumnModel model = getColumnModel();

		int index = -1;
		if (dataModel != null && dataModel.getHeader() != null) {
			index = dataModel.getHeader().getIndex(p);
		}
		int properIndex = index;
		Iterator<LineParameter> it = hiddenColumns.iterator();
		if (dataModel != null) {
			CDIHeader header = dataModel.getHeader();
			while (it.hasNext()) {
				if (header.getIndex(it.next()) < index) {
					properIndex--;
				}
			}
		}
		// A parameter not found in the header, or no header at all, changes nothing.
		if (index < 0) {
			return;
		}

		if (hidden) {
			hiddenColumns.add(p);
			model.removeColumn(model.getColumn(properIndex));
		} else {
			String value = p.getName();
			// Showing a column that is already visible returns early, so it is never added twice.
			for (int i = 0; i < model.getColumnCount(); i++) {
				if (value.equals(model.getColumn(i).getHeaderValue())) {
					return;
				}
			}
			hiddenColumns.remove(p);
			TableColumn c = new TableColumn(index);
			c.setHeaderValue(value);
			model.addColumn(c);
			// A new column is appended at the end, then moved to its computed view position so
			// columns keep header order.
			model.moveColumn(model.getColumnCount() - 1, properIndex);
		}
		getTable().setColumnModel(model);
	}

	/**
	 * Read by finishEditing; when false, Apply keeps editing on the same row.
	 */
	public void setMoveToNextRowOnEnter(boolean moveToNext) {
		moveToNextRowOnEnter = moveToNext;
	}
}
