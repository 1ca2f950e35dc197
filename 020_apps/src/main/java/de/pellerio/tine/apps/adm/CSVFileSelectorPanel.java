/*
 * Swing panel for picking a CSV database file, either on the local disk or on a remote host
 * through an SSH pipe, and for loading that file's entries into the table and its filter text into
 * a field. The editable path combo, the file field and the Choose button all lead into setFile,
 * which checks or creates the target and schedules the loading work on the executor. The history
 * list and the combo items are filled together, so a combo index also indexes the history. While
 * unsaved changes exist, document filters turn any edit of the path or name into a save prompt.
 * Progress and problems are reported as named events through the event source.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.util.AuthenticationException;
import de.pellerio.tine.apps.common.util.Credentials;
import de.pellerio.tine.apps.common.util.Response;
import de.pellerio.tine.apps.common.util.SSHCallback;
import de.pellerio.tine.apps.common.util.SSHPipe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Panel for choosing the csv database file. The path combo shows the
 * directories of the history files. The file field allows to enter the name
 * of a database file; '.csv' is automatically added. '*' is added to the entry
 * if the database was changed and not written. The "Choose" button opens a
 * file browser allowing to select a database file, the "Store" button adds
 * the current file to the history.
 */
public class CSVFileSelectorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Appended to names typed in the file field, cut off again for display, and used as the file
	 * chooser's filter.
	 */
	private static final String FILE_EXTENSION = ".csv";
	/**
	 * Shown after the file name while the table holds changes that have not been written.
	 */
	private static final String CHANGE_ATTRIBUTE = "*";

	/**
	 * Created lazily by getSSHPipe and reset to null after an authentication failure, so the next
	 * use builds a new pipe.
	 */
	private SSHPipe sshPipe;

	/**
	 * When true, setFile skips the local existence checks, reads and writes go through the SSH
	 * pipe, and the Choose button stays disabled.
	 */
	private boolean useRemoteDirectory = false;

	/**
	 * Current database file or directory; null until the first setFile. In remote mode it becomes
	 * the file returned in the pipe's response.
	 */
	private File file;
	private File historyFile;
	/**
	 * Holds absolute files in the same order as the path combo items, so combo item i is the
	 * parent directory of entry i.
	 */
	private ArrayList<File> historyFiles;

	/**
	 * Filter text set asynchronously by loadFilters; it holds the default filters when the filters
	 * file is missing or empty.
	 */
	private String filters;

	/**
	 * Set only through setFileChanged, which acts only when file is a regular file.
	 */
	private boolean fileChanged = false;
	/**
	 * Either "" or CHANGE_ATTRIBUTE; getFileFieldString appends it to the displayed name.
	 */
	private String attribute = "";
	/**
	 * True only while setFileChanged rewrites the file field, so the document filter lets that
	 * programmatic edit through.
	 */
	private boolean attributeChange = false;

	private JComboBox pathCombo;
	private JTextField fileField;
	private JFileChooser fileChooser;
	private JButton chooseButton;
	private JButton storeButton;

	private FileFieldListener fileFieldListener;

	private ExecutorService executorService;
	private DEEventSource eventSource;
	private DETable table;

	/**
	 * Results of the last load (missingFiles) or the last load or write (invalidEntries). They are
	 * stored before the MISSING_FILES or INVALID_ENTRIES event fires, so listeners can read them;
	 * both are null before the first load.
	 */
	private String[] missingFiles;
	private String[] invalidEntries;

	private JPanel pathComboPanel;
	private JPanel fileFieldPanel;
	private JPanel buttonPanel;

	/**
	 * True while addFilesFromHistory adds combo items. setFile returns at once while it is set, so
	 * selection events raised by the additions do not load anything.
	 */
	boolean loadingFiles = false;
	
	private static final Color REMOTE_HOST_COLOR = new Color(185, 255, 255);
	private static final Color LOCAL_HOST_COLOR = new Color(238, 238, 238);
	
	/**
	 * Registered on the file field as both action and focus listener. Its action turns a typed
	 * base name into a file under the selected combo path.
	 */
	private class FileFieldListener extends FieldListener {
		/**
		 * Last name acted upon, including the extension; it stops the same name from being loaded
		 * twice, for example on Enter followed by a focus change.
		 */
		private String lastName;

		@Override
		public void focusGained(FocusEvent e) {
			// Cleared on focus gain so that a name typed again after leaving the field is handled
			// anew.
			lastName = "";
			super.focusGained(e);
		}

		@Override
		protected void action() {
			String name = getFileField().getText();
			// An empty field restores the current file's displayed name. When the current file is
			// a directory the field stays empty.
			if (name.equals("")) {
				if (getFile() == null)
					return;
				if (getFile().isFile())
					getFileField().setText(getFileFieldString());
			}
			else if (!(attribute.equals(CHANGE_ATTRIBUTE) || (getFile() != null && getFile().isFile() && (name
					+ FILE_EXTENSION).equals(getFile().getName())))) {
				// Reached only when no "*" is shown and the typed name does not already name the
				// current file. For example, with current file data.csv, typing "data" does
				// nothing, while "other" becomes other.csv in the selected combo directory.
				name += FILE_EXTENSION;
				if (lastName.equals(name))
					return;
				lastName = name;
				setFile(
						new File((String) getPathCombo().getSelectedItem() + File.separator
								+ name), false);
			}
		}
	}

	/**
	 * Installed on both the combo editor and the file field. While unsaved changes exist, the
	 * user's edit is dropped and the save prompt is shown instead; once the prompt clears the
	 * flag, later edits pass.
	 */
	private class ChangedFileDocumentFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String string,
				AttributeSet attr) throws BadLocationException {
			if (isFileChanged() && !attributeChange)
				allowFileChange();
			else
				super.insertString(fb, offset, string, attr);
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length)
				throws BadLocationException {
			if (isFileChanged() && !attributeChange)
				allowFileChange();
			else
				super.remove(fb, offset, length);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length,
				String text, AttributeSet attrs) throws BadLocationException {
			if (isFileChanged() && !attributeChange)
				allowFileChange();
			else
				super.replace(fb, offset, length, text, attrs);
		}
	}

	/**
	 * Only stores the collaborators and builds the layout; nothing is loaded until setFile or
	 * addFilesFromHistory is called.
	 */
	public CSVFileSelectorPanel(ExecutorService executorService, DETable table,
			DEEventSource eventSource) {
		this.executorService = executorService;
		this.eventSource = eventSource;
		this.table = table;
		initialize();
	}

	/**
	 * The path combo spans both columns of the first row. Below it, the file field takes the spare
	 * width and the button panel keeps a weight of zero.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());

		pathComboPanel = new JPanel();
		pathComboPanel.setLayout(new GridBagLayout());
		pathComboPanel.add(getPathCombo(), new GridBagConstraints(0, 0, 1, 1,
				1., 0., GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		pathComboPanel.setBorder(new TitledBorder("Database Path"));

		fileFieldPanel = new JPanel();
		fileFieldPanel.setLayout(new GridBagLayout());
		fileFieldPanel.add(getFileField(), new GridBagConstraints(0, 0, 1, 1,
				1., 0., GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		fileFieldPanel.setBorder(new TitledBorder("Database File"));

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		buttonPanel.add(getChooseButton(), new GridBagConstraints(0, 0, 1, 1,
				1., 0., GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getStoreButton(), new GridBagConstraints(1, 0, 1, 1,
				1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.setBorder(new EmptyBorder(new Insets(19, 2, 5, 2)));

		add(pathComboPanel, new GridBagConstraints(0, 0, 2, 1, 1., 0.,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(fileFieldPanel, new GridBagConstraints(0, 1, 1, 1, 1., 0.,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0., 0.,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Created once. Its action listener tells a typed path apart from a chosen history entry.
	 */
	private JComboBox getPathCombo() {
		if (pathCombo == null) {
			pathCombo = new JComboBox();
			pathCombo.setMaximumSize(new Dimension(200, 21));
			pathCombo.setMinimumSize(new Dimension(200, 21));
			pathCombo.setPreferredSize(new Dimension(200, 21));
			pathCombo.setEditable(true);
			pathCombo.setRenderer(new TooltipComboBoxRenderer());
			pathCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// file is changed -> reset to original value
					if (isFileChanged())
						pathCombo.setSelectedItem(file.getParent());
					// editable or selected
					else {
						// Index -1 means the editor text is not one of the items. Otherwise a
						// history entry was picked and its file is opened. The revert in the
						// branch above works because fileChanged is only ever true for a regular
						// file, so getParent names its directory.
						int selected = pathCombo.getSelectedIndex();
						// editable
						if (selected < 0) {
							String item = (String) pathCombo.getSelectedItem();
							if (item == null)
								return;
							// empty item entered
							if (item.equals("")) {
								// Clearing the editor restores the current location: the directory
								// itself, or the parent of a file.
								if (getFile() == null)
									return;
								if (getFile().isDirectory())
									pathCombo.setSelectedItem(getFile()
											.getAbsolutePath());
								else if (getFile().isFile())
									pathCombo.setSelectedItem(getFile()
											.getParent());
								return;
							}
							// Typed text is treated as a directory. With current file
							// /data/db.csv, typing /data does nothing, while /other switches to
							// directory mode. A current directory always reaches setFile, which
							// returns if the path is equal.
							File f = new File(item);
							// new path
							if (getFile() == null
									|| !getFile().isFile()
									|| !getFile().getParentFile().equals(f))
								setFile(f, true);
						}
						// selected
						else
							setFile(getHistoryFiles().get(selected), false);
					}
				}
			});
			((AbstractDocument) ((JTextField) pathCombo.getEditor()
					.getEditorComponent()).getDocument())
					.setDocumentFilter(new ChangedFileDocumentFilter());
		}
		return pathCombo;
	}

	/**
	 * Listener and document filter are attached once, when the field is first created.
	 */
	private JTextField getFileField() {
		if (fileField == null) {
			fileField = new JTextField();
			fileField.setMaximumSize(new Dimension(100, 21));
			fileField.setMinimumSize(new Dimension(100, 21));
			fileField.setPreferredSize(new Dimension(100, 21));
			fileField.addActionListener(getFileFieldListener());
			fileField.addFocusListener(getFileFieldListener());
			((AbstractDocument) fileField.getDocument())
					.setDocumentFilter(new ChangedFileDocumentFilter());
		}
		return fileField;
	}

	/**
	 * Shows only directories and names ending in the extension, with no "all files" option,
	 * starting in the helper's initial directory.
	 */
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return true;
					if (pathname.getPath().endsWith(FILE_EXTENSION))
						return true;
					return false;
				}

				@Override
				public String getDescription() {
					// Drops the leading dot, so ".csv" is described as "csv".
					return FILE_EXTENSION.substring(1);
				}
			});
			fileChooser.setCurrentDirectory(new File(ADMHelper.getInstance().getInitialDirectory()));
		}
		return fileChooser;
	}

	/**
	 * Unsaved changes are offered for saving first, and Cancel aborts. An approved selection is
	 * always opened as a file, not as a directory.
	 */
	private JButton getChooseButton() {
		if (chooseButton == null) {
			chooseButton = new JButton("Choose");
			chooseButton.setMaximumSize(new Dimension(90, 25));
			chooseButton.setMinimumSize(new Dimension(90, 25));
			chooseButton.setPreferredSize(new Dimension(90, 25));
			chooseButton.setMargin(new Insets(2, 5, 2, 5));
			chooseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (isFileChanged())
						if (!allowFileChange())
							return;

					int result = getFileChooser().showOpenDialog(chooseButton);
					if (result == JFileChooser.APPROVE_OPTION) {
						File f = getFileChooser().getSelectedFile();
						setFile(f, false);
					}
				}
			});
		}
		return chooseButton;
	}

	/**
	 * Starts disabled. setFile enables it only after opening a local file that is not yet in the
	 * history, and storing disables it again.
	 */
	private JButton getStoreButton() {
		if (storeButton == null) {
			storeButton = new JButton("Store");
			storeButton.setEnabled(false);
			storeButton.setMaximumSize(new Dimension(90, 25));
			storeButton.setMinimumSize(new Dimension(90, 25));
			storeButton.setPreferredSize(new Dimension(90, 25));
			storeButton.setMargin(new Insets(2, 5, 2, 5));
			storeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addHistoryFile(getFile());
					saveHistory();
					storeButton.setEnabled(false);
				}
			});
		}
		return storeButton;
	}

	/**
	 * One shared instance, so lastName is the same state for action events and focus events.
	 */
	private FileFieldListener getFileFieldListener() {
		if (fileFieldListener == null)
			fileFieldListener = new FileFieldListener();
		return fileFieldListener;
	}

	/**
	 * @return The database file.
	 */
	private File getFile() {
		return file;
	}

	/**
	 * Sets the database file or directory to f. A missing local file or
	 * directory is created after asking the user. If f is a file, the database
	 * and its filters are loaded; if f is a directory, the displayed database
	 * entries are removed.
	 * 
	 * @param f
	 *            The database file that should be displayed.
	 * @param dir -
	 *            signals whether f is a file or a directory
	 */
	private void setFile(final File f, final boolean dir) {
		// Reselecting the current file returns here, so it is not loaded again.
		if (f == null || loadingFiles)
			return;
		if (f.equals(file))
			return;

		// Disabled first; only the successful local-file branch below can enable it again.
		getStoreButton().setEnabled(false);
		if (dir) {
			if (!isUseRemoteDirectory()) {
				if (!f.isDirectory()) {
					int result = JOptionPane.showConfirmDialog(this,
							"Directory "
									+ f.getAbsolutePath()
									+ " does not exist. Do you want to create it?",
							"Create Directory", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (result != JOptionPane.OK_OPTION) {
						undoChanges();
						return;
					} else
						f.mkdirs();
				}
				// The combo shows the directory itself; getFileFieldString yields "" for a
				// directory, so the name field empties.
				file = f;
				getPathCombo().setSelectedItem(file.getAbsolutePath());
				getFileField().setText(getFileFieldString());
				getFileChooser().setCurrentDirectory(file);
			} else
				file = f;

			// Both local and remote directory selections clear the table. A remote directory is
			// neither checked nor created.
			table.removeAllDatabaseEntries();
			eventSource.fireDEEvent(this, "NO_FILE_LOADED");
		} else {
			if (!isUseRemoteDirectory()) {
				// A missing local file is created, together with its parent directories, only
				// after confirmation. Declining or a failed creation restores the previous display
				// through undoChanges.
				if (!f.isFile()) {
					int result = JOptionPane.showConfirmDialog(this, "File "
							+ f.getAbsolutePath()
							+ " does not exist. Do you want to create it?",
							"Create File", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (result != JOptionPane.OK_OPTION) {
						undoChanges();
						return;
					} else {
						f.getParentFile().mkdirs();
						try {
							f.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(this, "File "
									+ f.getAbsolutePath() + " could not be created.",
									"Create File", JOptionPane.ERROR_MESSAGE);
							undoChanges();
							return;
						}
					}
				}
				file = f;
				// The combo shows the parent directory and the field shows the name without the
				// extension.
				getPathCombo().setSelectedItem(file.getParent());
				getFileField().setText(getFileFieldString());
				if (getHistoryFiles() != null)
					if (!getHistoryFiles().contains(file))
						getStoreButton().setEnabled(true);
				// Runs later on the event dispatch thread; an IndexOutOfBoundsException from this
				// call is ignored.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							getFileChooser().setCurrentDirectory(
									file.getParentFile());
						} catch (IndexOutOfBoundsException e) {}
					}
				});
				// Runs on the executor in order: read the entries (which disables the GUI),
				// schedule the filter load as a further task, then re-enable the GUI.
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						loadFileInternal();
						loadFilters();
						enableGUIInternal(true);
					}
				});
				// This is fired once the load has been scheduled, so it can arrive before the
				// entries are in the table. A remote load fires it only once it has succeeded.
				eventSource.fireDEEvent(this, "FILE_LOADED");
			} else {
				// Everything runs on the executor thread. The extension is added only if the whole
				// path has no dot: "/srv/db" becomes "/srv/db.csv", but "/srv.d/db" is left as it
				// is.
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							getSSHPipe().cleanTemp();
							String name = f.getPath();
							if (name.indexOf(".") < 0)
								name += FILE_EXTENSION;
							// The remote root is the combo's current item, read here on the
							// executor thread.
							String root = (String) getPathCombo()
									.getSelectedItem();
							enableGUIInternal(false);
							Response r = getSSHPipe().load(name, root);
							// file now points at the response's file, so the following load, and
							// later writes, use it. The combo and the field are not updated in
							// this branch.
							file = r.getFile();
							loadFileInternal();
							// The filters file is looked up beside f on the remote side, loaded
							// through the pipe, and then read from the file in the response.
							File local = new File(f.getParentFile().getPath()
									+ File.separator
									+ ADMHelper.getInstance().getFiltersFileName());
							Response filters = getSSHPipe().load(
									local.getPath(), root);
							loadFilters(filters.getFile());
							eventSource.fireDEEvent(CSVFileSelectorPanel.this, "FILE_LOADED");
						} catch (ConnectException e) {
							e.printStackTrace();
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(CSVFileSelectorPanel.this,
									e.getMessage(), "Load File", JOptionPane.ERROR_MESSAGE));
						} catch (AuthenticationException e) {
							// A new pipe asks for the credentials again at the next load, instead of
							// trying the refused ones once more.
							sshPipe = null;
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(CSVFileSelectorPanel.this,
									e.getMessage(), "Load File", JOptionPane.ERROR_MESSAGE));
						}
						finally {
							// Runs after success and after either caught failure, so the GUI is
							// never left disabled by this task.
							enableGUIInternal(true);
						}
					}
				});
			}
		}
	}

	/**
	 * Puts the combo and the field back to the current file. A path that is not a regular file,
	 * including a file that has vanished, is shown as a directory.
	 */
	private void undoChanges() {
		if (getFile() == null)
			return;
		if (getFile().isFile()) {
			getPathCombo().setSelectedItem(file.getParent());
			getFileField().setText(getFileFieldString());
		} else {
			getPathCombo().setSelectedItem(file.getAbsolutePath());
			getFileField().setText(getFileFieldString());
		}
	}

	/**
	 * @return True if the database was changed but not written, false otherwise.
	 */
	public boolean isFileChanged() {
		return fileChanged;
	}

	/**
	 * Sets fileChanged to b. When moving from true to false the change
	 * attribute is cleared otherwise "*" is set.
	 */
	public void setFileChanged(boolean b) {
		// Only a regular file can be marked, and an unchanged flag returns early. Setting
		// attributeChange around setText lets that edit pass the document filters.
		if (file.isFile()) {
			if (b == fileChanged)
				return;
			String name = file.getName();
			if (name.endsWith(FILE_EXTENSION))
				name = name.substring(0, name.indexOf(FILE_EXTENSION));
			if (!b)
				attribute = "";
			else
				attribute = CHANGE_ATTRIBUTE;
			fileChanged = b;
			attributeChange = true;
			getFileField().setText(getFileFieldString());
			attributeChange = false;
		}
	}

	/**
	 * Asks the user whether the changes should be written, discarded or the
	 * action cancelled.
	 * 
	 * @return False if the user cancelled, true otherwise.
	 */
	private boolean allowFileChange() {
		// Yes schedules the write and clears the flag at once, before the write has finished. No
		// reloads from disk on the executor and clears the flag. Cancel, or closing the dialog,
		// returns false.
		int result = JOptionPane.showConfirmDialog(this,
				"Do you want to save changes to " + getFile() + "?",
				"File Changed", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		if (result == JOptionPane.CANCEL_OPTION)
			return false;
		// write new file
		else if (result == JOptionPane.YES_OPTION) {
			writeFile();
			setFileChanged(false);
			return true;
		}
		// discard file
		else if (result == JOptionPane.NO_OPTION) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					loadFileInternal();
					enableGUIInternal(true);
				}
			});
			setFileChanged(false);
			return true;
		}
		return false;
	}

	/**
	 * Returns the file name for display. The extension is cut from the file
	 * name and attribute is appended.
	 * 
	 * @return The cut file name with attribute.
	 */
	private String getFileFieldString() {
		// Expects file to be set. A directory yields "". For example, "db.csv" with "*" gives
		// "db*"; the cut is at the first ".csv", so "a.csv.csv" shows as "a".
		String string = "";
		if (getFile().isFile()) {
			String name = file.getName();
			if (name.endsWith(FILE_EXTENSION))
				name = name.substring(0, name.indexOf(FILE_EXTENSION));
			string = name + attribute;
		}
		return string;
	}

	/**
	 * Meant for executor threads. It disables the GUI and leaves re-enabling to the caller.
	 * DEFileIO reads in mode true, using the pipe only in remote mode and the combo item as root.
	 * Exceptions are printed, and any entries already collected are still not added.
	 */
	private void loadFileInternal() {
		table.removeAllDatabaseEntries();
		try {
			enableGUIInternal(false);
			ArrayList<DatabaseEntry> result = new ArrayList<DatabaseEntry>(0);
			DEFileIO fileIO = new DEFileIO(file, result, true,
					isUseRemoteDirectory() ? getSSHPipe() : null,
					(String) getPathCombo().getSelectedItem());
			fileIO.run();
			table.addDatabaseEntries(result);
			String[] missingFiles = fileIO.getMissingFileNames();
			this.missingFiles = missingFiles;
			if (missingFiles.length != 0)
				eventSource.fireDEEvent(this, "MISSING_FILES");
			String[] invalidEntries = fileIO.getInvalidEntries();
			this.invalidEntries = invalidEntries;
			if (invalidEntries.length != 0)
				eventSource.fireDEEvent(this, "INVALID_ENTRIES");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public reload from the current file; it clears the changed mark once the read is done.
	 */
	public void loadFile() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				loadFileInternal();
				setFileChanged(false);
				enableGUIInternal(true);
			}
		});
	}

	/**
	 * The GUI is disabled on the caller's thread right away. The task checks file again because
	 * file may have been replaced before it runs. After the write, the table model is notified and
	 * the GUI re-enabled, even if the write threw.
	 */
	public void writeFile() {
		if (!file.isFile())
			return;
		enableGUIInternal(false);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!file.isFile())
						return;
					enableGUIInternal(false);
					DEFileIO fileIO = new DEFileIO(file, table
							.getAllDatabaseEntries(), false,
							isUseRemoteDirectory() ? getSSHPipe() : null,
							(String) getPathCombo().getSelectedItem());
					fileIO.run();
					String[] invalidEntries = fileIO.getInvalidEntries();
					CSVFileSelectorPanel.this.invalidEntries = invalidEntries;
					if (invalidEntries.length != 0)
						eventSource.fireDEEvent(this,
								"INVALID_ENTRIES");
				} catch (Exception e) {
					e.printStackTrace();
				}

				table.getModel().fireTableDataChanged();
				enableGUIInternal(true);
			}
		});
	}

	/**
	 * Created on first use and never null.
	 */
	private ArrayList<File> getHistoryFiles() {
		if (historyFiles == null)
			historyFiles = new ArrayList<File>(0);
		return historyFiles;
	}

	/**
	 * Comes from the helper unless setHistoryFile has replaced it.
	 */
	private File getHistoryFile() {
		if (historyFile == null)
			historyFile = ADMHelper.getInstance().getHistoryFile();
		return historyFile;
	}

	/**
	 * Only an existing regular file is accepted; otherwise it returns false and nothing changes.
	 * It clears the history and the combo, moves the helper's history location, switches to the
	 * initial directory, then schedules loading of the new history's entries.
	 */
	public boolean setHistoryFile(String s) {
		File f = new File(s);
		if (f.isFile()) {
			getHistoryFiles().removeAll(getHistoryFiles());
			getPathCombo().removeAllItems();
			ADMHelper.getInstance().changeHistoryLocation(f);
			table.removeAllDatabaseEntries();
			setFile(new File(ADMHelper.getInstance().getInitialDirectory()), true);
			historyFile = f;
			addFilesFromHistory();
			return true;
		}
		return false;
	}

	/**
	 * On the executor: an empty history opens the helper's initial directory. Otherwise each entry
	 * is added with loadingFiles set, and then the first entry is opened as a file.
	 */
	public void addFilesFromHistory() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<File> files = loadHistory();
				if (files.size() == 0) {
					setFile(new File(ADMHelper.getInstance().getInitialDirectory()), true);
					return;
				}

				loadingFiles = true;
				for (File f : files)
					addHistoryFile(f);
				loadingFiles = false;

				setFile(getHistoryFiles().get(0), false);

			}
		});
	}

	/**
	 * Stores the absolute form and ignores null and duplicates. The list and the combo get an
	 * entry each, in the same order, which keeps their indexes aligned.
	 */
	private void addHistoryFile(File f) {
		if (f == null)
			return;
		if (getHistoryFiles().contains(f.getAbsoluteFile()))
			return;
		getHistoryFiles().add(f.getAbsoluteFile());
		getPathCombo().addItem(f.getAbsoluteFile().getParent());
	}

	/**
	 * Reads the history file in mode true. A failed read is printed and the partial result is
	 * returned. The NO_HISTORY and HISTORY_ERROR events fire after the GUI has been re-enabled.
	 */
	private ArrayList<File> loadHistory() {
		enableGUIInternal(false);
		ArrayList<File> result = new ArrayList<File>(0);
		HistoryFileIO historyIO = new HistoryFileIO(getHistoryFile(), result,
				true);
		try {
			historyIO.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		enableGUIInternal(true);
		if (historyIO.isHistoryFileMissing())
			eventSource.fireDEEvent(this, "NO_HISTORY");
		if (historyIO.hasErrors())
			eventSource.fireDEEvent(this, "HISTORY_ERROR");
		return result;
	}

	/**
	 * Writes the whole history list on the executor, in write mode (false).
	 */
	private void saveHistory() {
		executorService.execute(new HistoryFileIO(getHistoryFile(),
				getHistoryFiles(), false));
	}

	/**
	 * A missing file or empty text fires MISSING_FILTERS and falls back to the helper's defaults.
	 * The text is stored in filters when the task completes, so getFilters may still return older
	 * text until then.
	 */
	private void loadFilters(final File f) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder result = new StringBuilder("");
					FilterFileIO filterIO = new FilterFileIO(f, result, true);
					filterIO.run();
					if (filterIO.isNoFile() || result.length() == 0) {
						eventSource.fireDEEvent(this,
								"MISSING_FILTERS");
						result = result.append(ADMHelper.getInstance().getDefaultFilters());
					}
					filters = result.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The filters file sits in the same directory as the current database file.
	 */
	private void loadFilters() {
		loadFilters(new File(getFile().getParentFile().getAbsolutePath()
				+ File.separator + ADMHelper.getInstance().getFiltersFileName()));
	}

	/**
	 * Writes to the same location that loadFilters reads, on the executor.
	 */
	public void writeFilters(final StringBuilder filtersString) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File f = new File(getFile().getParentFile()
							.getAbsolutePath()
							+ File.separator + ADMHelper.getInstance().getFiltersFileName());
					new FilterFileIO(f, filtersString, false).run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public String getFilters() {
		return filters;
	}

	/**
	 * Returns early when the panel already has the requested state. The Choose button stays
	 * disabled in remote mode even when enabling.
	 */
	public void enableGUI(boolean enable) {
		if (isEnabled() == enable)
			return;
		super.setEnabled(enable);
		getPathCombo().setEnabled(enable);
		getFileField().setEnabled(enable);
		getChooseButton().setEnabled(enable && !useRemoteDirectory);
	}

	/**
	 * Also fires BUSY or NORMAL, so listeners can follow the load and write tasks run on the
	 * executor.
	 */
	private void enableGUIInternal(boolean enable) {
		enableGUI(enable);
		if (enable)
			eventSource.fireDEEvent(this, "NORMAL");
		else
			eventSource.fireDEEvent(this, "BUSY");
	}

	public String[] getInvalidEntries() {
		return invalidEntries;
	}

	public String[] getMissingFiles() {
		return missingFiles;
	}

	/**
	 * The background colour tells remote mode apart from local mode.
	 */
	public void setUseRemoteDirectory(boolean useRemoteDirectory) {
		this.useRemoteDirectory = useRemoteDirectory;
		getChooseButton().setEnabled(!this.useRemoteDirectory);
		
		if (this.useRemoteDirectory)
			setBackground(REMOTE_HOST_COLOR);
		else
			setBackground(LOCAL_HOST_COLOR);
	}
	
	/**
	 * The null check covers calls made before initialize has built the sub-panels.
	 */
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (pathComboPanel != null) {
			pathComboPanel.setBackground(bg);
			fileFieldPanel.setBackground(bg);
			buttonPanel.setBackground(bg);
		}
	}

	public boolean isUseRemoteDirectory() {
		return useRemoteDirectory;
	}

	/**
	 * Creates the pipe first if none exists yet, then disconnects it.
	 */
	public void flush() {
		getSSHPipe().disconnect();
	}

	/**
	 * Built lazily. Its callback reuses one dialog per pipe and returns stored credentials without
	 * asking again. On the event dispatch thread the modal dialog blocks until it closes. From
	 * other threads it is shown later on that thread, and the caller waits on the monitor until
	 * dispose notifies it. Cancel leaves the credentials null.
	 */
	private SSHPipe getSSHPipe() {
		if (sshPipe == null)
			sshPipe = new SSHPipe(
					ADMHelper.getInstance().getRemoteHost(),
					"ADM"
							+ (int) (Math.random() * 1000000),
					new SSHCallback() {
						private CredentialsInputPane pane;

						@Override
						public Credentials getCredentials() {
							if (pane == null) {
								pane = new CredentialsInputPane();
								pane.setLocationRelativeTo(getRootPane());
							}
							if (pane.getCredentials() == null)
								if (SwingUtilities.isEventDispatchThread())
									pane.setVisible(true);
								else
									synchronized (pane.monitor) {
										SwingUtilities
												.invokeLater(new Runnable() {
													@Override
													public void run() {
														pane.setVisible(true);
													}
												});
										try {
											pane.monitor.wait();
										} catch (InterruptedException e) {}
									}
							return pane.getCredentials();
						}
					});
		return sshPipe;
	}

	/**
	 * Modal dialog: OK, or Enter in the password field, stores the credentials; Cancel and the
	 * window close button dispose without them.
	 */
	private class CredentialsInputPane extends JDialog {
		private static final long serialVersionUID = 1L;

		/**
		 * Waiters in getSSHPipe block on this object until dispose calls notifyAll.
		 */
		private Object monitor = new Object();

		private JTextField userNameField;
		private JPasswordField passField;

		private JPanel contentPanel;

		private JButton okButton;
		private JButton cancelButton;

		private Credentials credentials;

		public CredentialsInputPane() {
			setContentPane(getContentPanel());
			setSize(300, 170);
			setTitle("Authentication for '"
					+ ADMHelper.getInstance().getRemoteHost()
					+ "'");
			setModal(true);
			// getSSHPipe later places the dialog relative to the root pane instead.
			setLocationRelativeTo(CSVFileSelectorPanel.this);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});
		}

		private JPanel getContentPanel() {
			if (contentPanel == null) {
				contentPanel = new JPanel(new GridBagLayout());

				contentPanel.add(new JLabel("Enter username and password"),
						new GridBagConstraints(0, 0, 2, 1, 1., 1.,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE,
								new Insets(8, 8, 5, 8), 0, 0));

				contentPanel.add(new JLabel("Username:"),
						new GridBagConstraints(0, 1, 1, 1, 0., 1.,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE,
								new Insets(2, 8, 2, 4), 0, 0));

				contentPanel.add(new JLabel("Password:"),
						new GridBagConstraints(0, 2, 1, 1, 0., 1.,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE,
								new Insets(2, 8, 2, 4), 0, 0));

				userNameField = new JTextField();
				userNameField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Enter in the user name field only moves focus on to the password.
						passField.requestFocus();
					}
				});
				contentPanel.add(userNameField, new GridBagConstraints(1, 1, 1,
						1, 1., 1., GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 8),
						0, 0));

				passField = new JPasswordField();
				passField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						credentials = new Credentials(userNameField.getText(),
								passField.getPassword());
						dispose();
					}
				});

				contentPanel.add(passField, new GridBagConstraints(1, 2, 1, 1,
						1., 1., GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 8),
						0, 0));

				okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						credentials = new Credentials(userNameField.getText(),
								passField.getPassword());
						dispose();
					}
				});

				cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				});

				JPanel buttonPanel = new JPanel(new GridBagLayout());
				buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1,
						1., 1., GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

				buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1,
						1, 1., 1., GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

				contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1,
						0., 0., GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(4, 8, 8, 8), 0, 0));
			}
			return contentPanel;
		}

		public Credentials getCredentials() {
			return credentials;
		}

		/**
		 * Every way of closing the dialog goes through dispose, so a thread waiting on the monitor
		 * is always woken.
		 */
		@Override
		public void dispose() {
			super.dispose();
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}
	}
}
