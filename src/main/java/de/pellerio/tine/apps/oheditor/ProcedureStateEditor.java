/*
 * A modal Swing dialog that edits, for the service's selected context, the operation-history
 * states, the procedures, and which state names belong to each procedure. On construction it
 * clears its three lists and loads all three kinds of data from THistory on the service's
 * executor, then fills the list models on the event thread. Add, Remove, arrow buttons and
 * double-clicks change only the in-memory models and set hasUnsavedChanges. The procedure list's
 * selection drives the third list, which mirrors that procedure's states list. Write snapshots the
 * models, sends states, then procedures, then each procedure's membership in the background, and
 * finally reloads from the server.
 */
package de.pellerio.tine.apps.oheditor;

import static de.pellerio.tine.apps.common.ListSelectionAdapter.nonAdjusting;
import static de.pellerio.tine.apps.common.function.MouseClickAdapter.doubleClick;
import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.stream;

import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.DclProc;
import de.pellerio.tine.histUtils.DclState;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class ProcedureStateEditor extends JDialog {
	private static final long serialVersionUID = -3762457704725964441L;

	/**
	 * Pairs a procedure with its own mutable list of state device names; the third column shows
	 * and edits this list, and at write time its size becomes the procedure's number of states.
	 */
	private static class ProcedureAndStates {
		DclProc proc;
		List<String> states = new ArrayList<String>();

		public ProcedureAndStates(DclProc proc, String[] states) {
			this.proc = proc;
			// Entries are copied into this object's ArrayList, so later adds and removes change
			// only the list and not the array passed in.
			stream(states).forEach(this.states::add);
		}
	}

	/**
	 * Input form for a new procedure; because it is modal, setVisible in addProcedure blocks until
	 * dispose, after which the caller reads confirmed and the two fields directly.
	 */
	private class AddProcedureDialog extends JDialog {
		private static final long serialVersionUID = -5422889334134809348L;
		JTextField nameField;
		JTextField machineField;
		boolean confirmed = false;

		AddProcedureDialog() {
			super(ProcedureStateEditor.this);
			setModal(true);
			init();
			pack();
			// Keeps the height chosen by pack but fixes the width at 300 so the text fields are
			// not collapsed to their preferred width.
			setSize(300, getHeight());
			setLocationRelativeTo(getParent());
		}

		private void init() {
			nameField = new JTextField();
			machineField = new JTextField();
			machineField.setDocument(new IntegerDocument());
			this.setTitle("Add Procedure");

			final JPanel mainPanel = new JPanel(new GridBagLayout());
			mainPanel.add(new JLabel("Name:"), gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 3));
			mainPanel.add(nameField,
					gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 3));
			mainPanel.add(new JLabel("Machine:"), gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 3));
			mainPanel.add(machineField,
					gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 3));

			final JButton okButton = new JButton("OK");
			okButton.addActionListener(e -> {
				try {
					// The parsed value is discarded; this only rejects text that is not an int,
					// for example an empty field, so addProcedure can parse it again without a try
					// block.
					Integer.parseInt(machineField.getText());
				} catch (final NumberFormatException ex) {
					JOptionPane.showMessageDialog(this, "Invalid Machine", "Invalid Machine", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// A name that is blank after trimming is rejected; on either error the return
				// skips dispose, leaving the dialog open with confirmed still false.
				if (nameField.getText().trim().isEmpty()) {
					JOptionPane.showMessageDialog(this, "Invalid Name", "Invalid Name", JOptionPane.ERROR_MESSAGE);
					return;
				}
				confirmed = true;
				dispose();
			});
			final JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				confirmed = false;
				dispose();
			});
			final JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.add(okButton,
					gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
			buttonPanel.add(cancelButton,
					gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
			mainPanel.add(buttonPanel,
					gbc(0, 2, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0));

			this.setContentPane(mainPanel);
		}

	}

	/**
	 * Same pattern as AddProcedureDialog with an extra Tag field; addState reads confirmed and the
	 * three fields after the modal dialog closes.
	 */
	private class AddStateDialog extends JDialog {
		private static final long serialVersionUID = 2238341742272347603L;
		JTextField nameField;
		JTextField tagField;
		JTextField machineField;
		boolean confirmed = false;

		AddStateDialog() {
			super(ProcedureStateEditor.this);
			setModal(true);
			init();
			pack();
			setSize(300, getHeight());
			setLocationRelativeTo(getParent());
		}

		private void init() {
			nameField = new JTextField();
			tagField = new JTextField();
			machineField = new JTextField();
			machineField.setDocument(new IntegerDocument());
			this.setTitle("Add State");

			final JPanel mainPanel = new JPanel(new GridBagLayout());
			mainPanel.add(new JLabel("Name:"), gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 3));
			mainPanel.add(nameField,
					gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 3));
			mainPanel.add(new JLabel("Tag:"), gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 3));
			mainPanel.add(tagField,
					gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 3));
			mainPanel.add(new JLabel("Machine:"), gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 3));
			mainPanel.add(machineField,
					gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 3));

			final JButton okButton = new JButton("OK");
			okButton.addActionListener(e -> {
				try {
					Integer.parseInt(machineField.getText());
				} catch (final NumberFormatException ex) {
					JOptionPane.showMessageDialog(this, "Invalid Machine", "Invalid Machine", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (nameField.getText().trim().isEmpty()) {
					JOptionPane.showMessageDialog(this, "Invalid Name", "Invalid Name", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Tag must also be non-blank; all three checks must pass before confirmed is set.
				if (tagField.getText().trim().isEmpty()) {
					JOptionPane.showMessageDialog(this, "Invalid Tag", "Invalid Tag", JOptionPane.ERROR_MESSAGE);
					return;
				}
				confirmed = true;
				dispose();
			});
			final JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				confirmed = false;
				dispose();
			});
			final JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.add(okButton,
					gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
			buttonPanel.add(cancelButton,
					gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
			mainPanel.add(buttonPanel,
					gbc(0, 3, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0));

			this.setContentPane(mainPanel);
		}
	}

	/**
	 * Supplies the parent frame, the selected context used for every server call, and the executor
	 * those calls run on.
	 */
	private final OHEditorService service;

	private JList<ProcedureAndStates> proceduresList;
	private JList<DclState> statesList;
	private JList<String> statesForProcedureList;
	/**
	 * Set by every edit, cleared whenever data is reloaded from the server; write refuses to send
	 * anything while it is false.
	 */
	private boolean hasUnsavedChanges = false;
	/**
	 * Set once a write gets past the no-changes check and never cleared, even if the server later
	 * reports an error; exposed to the owner through isWereChangesMade.
	 */
	private boolean wereChangesMade = false;

	public ProcedureStateEditor(OHEditorService service) {
		// The application object is cast to Frame so it can own this dialog; anything else would
		// throw ClassCastException here.
		super((Frame) service.getApplication());
		this.service = service;
		// The content panel must be built first because the later call to updateListsFromServer
		// clears the three lists that createContentPanel creates.
		this.setContentPane(createContentPanel());
		this.setTitle("Procedure & States Editor");
		this.setModal(true);
		this.setSize(650, 500);
		this.setLocationRelativeTo(service.getApplication());

		// Ask server for current data
		updateListsFromServer();
	}

	private JPanel createContentPanel() {
		final JPanel contentPanel = new JPanel(new GridBagLayout());

		final JPanel proceduresPanel = createProceduresPanel();
		final JPanel statesPanel = createStatesPanel();
		final JPanel statesForProceduresPanel = createStatesForProceduresPanel();

		// Three equal columns, left to right: procedures, states, states in the selected
		// procedure.
		final JPanel mainPanel = new JPanel(new GridLayout(1, 3));
		addToGridPanel(mainPanel, proceduresPanel, statesPanel, statesForProceduresPanel);

		final JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> this.dispose());
		final JButton writeButton = new JButton("Write");
		writeButton.addActionListener(e -> this.write());

		contentPanel.add(mainPanel,
				gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		contentPanel.add(writeButton,
				gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
		contentPanel.add(closeButton,
				gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));

		return contentPanel;
	}

	private JPanel createProceduresPanel() {
		final JPanel proceduresPanel = new JPanel(new GridBagLayout());
		proceduresList = new JList<>(new DefaultListModel<>());
		proceduresList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A procedure is shown as its device name followed by its machine number in parentheses.
		proceduresList.setCellRenderer(DefaultListRenderer.with(t -> ((ProcedureAndStates) t).proc,
				t -> t.getDeviceName() + "(" + t.getMachine() + ")"));
		// Only final selection events rebuild the third list; it is cleared first so that with no
		// selection it stays empty, otherwise it is refilled from the selected procedure's states
		// list.
		proceduresList.addListSelectionListener(nonAdjusting(e -> {
			// statesForProcedureList is created later in createStatesForProceduresPanel, which is
			// fine because this listener runs only when the selection changes, after all panels
			// exist.
			final DefaultListModel<String> model = (DefaultListModel<String>) statesForProcedureList.getModel();
			model.clear();

			final ProcedureAndStates pas = proceduresList.getSelectedValue();
			if (pas == null) {
				return;
			}
			pas.states.forEach(model::addElement);
		}));

		final JButton addButton = new JButton("Add");
		addButton.addActionListener(e -> addProcedure());
		final JButton removeButton = new JButton("Remove");
		removeButton.addActionListener(e -> {
			final int selected = proceduresList.getSelectedIndex();
			final DefaultListModel<ProcedureAndStates> model = (DefaultListModel<ProcedureAndStates>) proceduresList
					.getModel();
			// getSelectedIndex is -1 when nothing is selected, so the range check makes Remove a
			// no-op in that case.
			if (selected > -1 && selected < model.size()) {
				model.remove(selected);
				hasUnsavedChanges = true;
			}
		});

		proceduresPanel.add(new JScrollPane(proceduresList),
				gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));

		proceduresPanel.add(addButton,
				gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3, 3, 3, 2));
		proceduresPanel.add(removeButton,
				gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 3, 2, 3, 3));

		proceduresPanel.setBorder(BorderFactory.createTitledBorder("Procedures"));

		return proceduresPanel;
	}

	private JPanel createStatesPanel() {
		final JPanel statesPanel = new JPanel(new GridBagLayout());
		statesList = new JList<>(new DefaultListModel<>());
		statesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Each state is shown as device name, machine in parentheses, then its state tag.
		statesList.setCellRenderer(DefaultListRenderer.with(t -> (DclState) t,
				t -> t.getDeviceName() + "(" + t.getMachine() + "): " + t.getStateTag()));

		// Double-clicking a state adds the selected states to the selected procedure, the same
		// action as the ">" button.
		statesList.addMouseListener(doubleClick(e -> addStateToProcedure()));

		final JButton addButton = new JButton("Add");
		addButton.addActionListener(e -> addState());
		final JButton removeButton = new JButton("Remove");
		removeButton.addActionListener(e -> {
			final int selected = statesList.getSelectedIndex();
			final DefaultListModel<DclState> model = (DefaultListModel<DclState>) statesList.getModel();
			if (selected > -1 && selected < model.size()) {
				model.remove(selected);
				hasUnsavedChanges = true;
			}
		});

		statesPanel.add(new JScrollPane(statesList),
				gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));

		statesPanel.add(addButton,
				gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3, 3, 3, 2));
		statesPanel.add(removeButton,
				gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 3, 2, 3, 3));

		statesPanel.setBorder(BorderFactory.createTitledBorder("States"));

		return statesPanel;
	}

	private JPanel createStatesForProceduresPanel() {
		final JPanel statesForProceduresPanel = new JPanel(new GridBagLayout());

		statesForProcedureList = new JList<>(new DefaultListModel<>());
		// Multiple selection lets "<" or a double-click remove several state names from the
		// procedure in one go.
		statesForProcedureList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		statesForProcedureList.setCellRenderer(DefaultListRenderer.with(t -> (String) t, t -> t));

		statesForProcedureList.addMouseListener(doubleClick(e -> removeStateFromProcedure()));

		final JButton addButton = new JButton(">");
		addButton.addActionListener(e -> addStateToProcedure());
		final JButton removeButton = new JButton("<");
		removeButton.addActionListener(e -> removeStateFromProcedure());

		final JPanel listPanel = new JPanel(new GridBagLayout());
		listPanel.add(new JScrollPane(statesForProcedureList),
				gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
		listPanel.setBorder(BorderFactory.createTitledBorder("States In Procedure"));
		statesForProceduresPanel.add(listPanel,
				gbc(1, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0));
		statesForProceduresPanel.add(addButton,
				gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, 3, 3, 2, 3));
		statesForProceduresPanel.add(removeButton,
				gbc(0, 1, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE, 2, 3, 3, 3));

		return statesForProceduresPanel;
	}

	/**
	 * Maps the selected states to their device names, skips names the third list already holds,
	 * and adds each remaining name to both the visible model and the procedure's list so the two
	 * stay equal. Example: if the procedure holds "A" and state "A" is selected, nothing is added,
	 * yet hasUnsavedChanges is still set. With no procedure selected it returns without changes.
	 */
	private void addStateToProcedure() {
		final ProcedureAndStates pas = proceduresList.getSelectedValue();
		if (pas == null) {
			return;
		}
		final DefaultListModel<String> model = (DefaultListModel<String>) statesForProcedureList.getModel();
		// The contains check works because the model mirrors the selected procedure's states list,
		// as the selection listener rebuilds it from that list.
		statesList.getSelectedValuesList().stream().map(s -> s.getDeviceName()).filter(s -> !model.contains(s))
				.peek(model::addElement).forEach(pas.states::add);
		hasUnsavedChanges = true;
	}

	/**
	 * getSelectedValuesList returns a new list, so removing elements from the model while
	 * streaming it does not disturb the iteration; List.remove(Object) drops the first matching
	 * name from the procedure.
	 */
	private void removeStateFromProcedure() {
		final ProcedureAndStates pas = proceduresList.getSelectedValue();
		if (pas == null) {
			return;
		}
		final DefaultListModel<String> model = (DefaultListModel<String>) statesForProcedureList.getModel();
		statesForProcedureList.getSelectedValuesList().stream().peek(model::removeElement).forEach(pas.states::remove);
		hasUnsavedChanges = true;
	}

	/**
	 * Builds a procedure only when the dialog was confirmed; the file name is derived from the
	 * trimmed name, for example "Pump" gives "Pump.csv", and the number of states starts at 0
	 * until write recomputes it from the membership list.
	 */
	private void addProcedure() {
		final AddProcedureDialog dialog = new AddProcedureDialog();
		dialog.setVisible(true);
		if (dialog.confirmed) {
			final int machine = Integer.parseInt(dialog.machineField.getText());
			final String name = dialog.nameField.getText().trim();

			final DclProc proc = new DclProc();
			proc.setDeviceName(name);
			proc.setFile(name + ".csv");
			proc.setMachine(machine);
			proc.setNumberStates(0);

			final ProcedureAndStates pas = new ProcedureAndStates(proc, new String[] {});

			((DefaultListModel<ProcedureAndStates>) proceduresList.getModel()).addElement(pas);
			hasUnsavedChanges = true;
		}
	}

	/**
	 * Builds a state from the confirmed dialog's trimmed name and tag and parsed machine, and
	 * appends it to the states list without contacting the server.
	 */
	private void addState() {
		final AddStateDialog dialog = new AddStateDialog();
		dialog.setVisible(true);
		if (dialog.confirmed) {
			final int machine = Integer.parseInt(dialog.machineField.getText());
			final String name = dialog.nameField.getText().trim();
			final String tag = dialog.tagField.getText().trim();

			final DclState state = new DclState();
			state.setDeviceName(name);
			state.setStateTag(tag);
			state.setMachine(machine);

			((DefaultListModel<DclState>) statesList.getModel()).addElement(state);
			hasUnsavedChanges = true;
		}
	}

	/**
	 * Clears all three lists, then fetches on the executor one array of states, one array of
	 * procedures, and one membership array per procedure, and posts the results to the event
	 * thread. The third list is not filled here; it fills when a procedure is selected.
	 */
	private void updateListsFromServer() {
		hasUnsavedChanges = false;

		final Consumer<JList<?>> cleaner = list -> {
			final DefaultListModel<?> pasModel = (DefaultListModel<?>) list.getModel();
			pasModel.clear();
		};

		cleaner.accept(proceduresList);
		cleaner.accept(statesList);
		cleaner.accept(statesForProcedureList);

		// The context is read once before the task starts, so every fetch in this load uses the
		// same context.
		final String context = service.getSelectedContext();

		service.getExecutorService().execute(() -> {
			final DclState[] dclstates = THistory.getOperationHistoryStates(context);
			final DclProc[] dclprocs = THistory.getOperationHistoryProcedures(context);
			final List<ProcedureAndStates> pas = new ArrayList<>();
			stream(dclprocs).forEach(p -> {
				final String[] procStates = THistory.getOperationHistoryStatesInProcedure(context,
						p.getDeviceName());
				pas.add(new ProcedureAndStates(p, procStates));
			});

			// Swing models are only touched inside invokeLater, on the event thread, after all
			// server reads have finished.
			SwingUtilities.invokeLater(() -> {
				final DefaultListModel<DclState> statesModel = (DefaultListModel<DclState>) statesList.getModel();
				stream(dclstates).forEach(statesModel::addElement);

				final DefaultListModel<ProcedureAndStates> procModel = (DefaultListModel<ProcedureAndStates>) proceduresList
						.getModel();
				pas.forEach(procModel::addElement);
			});
		});
	}

	/**
	 * @return the wereChangesMade
	 */
	public boolean isWereChangesMade() {
		return wereChangesMade;
	}

	/**
	 * Copies both models into arrays and a name-to-states map on the event thread, then writes in
	 * the background in a fixed order: states, procedures, then each procedure's membership. A
	 * failure writing states or procedures shows an error and stops without reloading; a
	 * membership failure shows an error but the loop continues, and the success message and reload
	 * still follow.
	 */
	private void write() {
		if (!hasUnsavedChanges) {
			JOptionPane.showMessageDialog(this,
					"No changes detected. Data will not be written.",
					"No Changes",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		wereChangesMade = true;
		
		final DefaultListModel<DclState> stateModel = (DefaultListModel<DclState>) statesList.getModel();
		final DclState[] states = new DclState[stateModel.size()];
		for (int i = 0; i < states.length; i++) {
			states[i] = stateModel.elementAt(i);
		}

		final DefaultListModel<ProcedureAndStates> procModel = (DefaultListModel<ProcedureAndStates>) proceduresList
				.getModel();
		final DclProc[] procedures = new DclProc[procModel.size()];
		final Map<String, String[]> statesForProcedures = new HashMap<>();
		for (int i = 0; i < procedures.length; i++) {
			final ProcedureAndStates pas = procModel.elementAt(i);
			procedures[i] = pas.proc;
			// Updates the DclProc held in the model itself; for example a procedure whose list
			// holds "A" and "B" is sent with 2 states.
			procedures[i].setNumberStates(pas.states.size());
			// Keyed by device name, so if two procedures share a name the later entry replaces the
			// earlier and only one membership array is sent for that name.
			statesForProcedures.put(pas.proc.getDeviceName(), pas.states.toArray(new String[pas.states.size()]));
		}

		final String context = service.getSelectedContext();

		service.getExecutorService().execute(() -> {
			// A return code of 0 means success; any other code is turned into text with
			// TErrorList.getErrorString for the message.
			int cc = THistory.setOperationHistoryStates(context, states);
			if (cc != 0) {
				final String error = TErrorList.getErrorString(cc);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
						"Error writing states: " + error,
						"Write Error",
						JOptionPane.ERROR_MESSAGE));
				return;
			}
			cc = THistory.setOperationHistoryProcedures(context, procedures);
			if (cc != 0) {
				final String error = TErrorList.getErrorString(cc);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
						"Error writing procedures: " + error,
						"Write Error",
						JOptionPane.ERROR_MESSAGE));
				return;
			}

			for (String proc : statesForProcedures.keySet()) {
				cc = THistory.setOperationHistoryStatesInProcedure(context, proc, statesForProcedures.get(proc));
				if (cc != 0) {
					final String error = TErrorList.getErrorString(cc);
					// proc and error are fresh per iteration, so each queued message shows the
					// procedure that actually failed.
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
							"Error writing states for procedure " + proc + ": " + error,
							"Write Error",
							JOptionPane.ERROR_MESSAGE));
				}

			}

			SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(this,
						"Data written to server.",
						"Write Completed",
						JOptionPane.INFORMATION_MESSAGE);
				// Reloading replaces the edited models with what the server now holds and clears
				// hasUnsavedChanges, so a second Write without edits is refused.
				updateListsFromServer();
			});
		});
	}
}
