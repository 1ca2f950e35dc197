/*
 * Lets the user pick an archive server context, loads that server's filter table and records into
 * DatabaseEntry objects, and writes edited entries back to it. Network work runs on the engine's
 * executor, and results are published as property change events. Saving writes key info first,
 * then records, then changed input data, then asks the server to reload. A daemon thread reads the
 * server's ACCESSLOCK every LOCK_POLL_MS, while setLocked, markChange and unlockBlockingly take,
 * renew or release this client's timed write lock.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.DAQFltr;
import de.pellerio.tine.histUtils.DAQPrm;
import de.pellerio.tine.histUtils.DAQRec;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.histUtils.THistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class RemoteDBSelector extends PropertyChangeSupportAdapter
	{
	/**
	 * The archive server context everything acts on; null means none is selected, and most methods
	 * then return early.
	 */
	private String selectedContext;
	/**
	 * Sorted list of offered contexts; null until initialize delivers a first result.
	 */
	private String[] availableContexts;
	private DAQFltr[] activeFilters;
	private DAQRec[] activeRecords;
	/**
	 * Starts empty so getActiveEntries and loadStructureData work before any load has finished.
	 */
	private DatabaseEntry[] activeEntries = new DatabaseEntry[0];
	private ADMEngine engine;
	/**
	 * Context of a load in progress; setAvailableContexts skips its reload when the selection
	 * equals it, and loadDatabase clears it in its finally block.
	 */
	private String loadingServer = null;
	/**
	 * The write lock of the selected archive database: whether this client holds it, and the lock
	 * data the server reports ({holder}, holder "" when free), read every LOCK_POLL_MS.
	 */
	private boolean locked;
	/**
	 * Starts as {""}, so isLocked(accessLockData) is false until the first successful poll.
	 */
	private String[] accessLockData = { "" };
	/**
	 * LOCK_SECONDS is the duration passed with each lock request; markChange re-sends it so the
	 * lock does not run out while edits continue.
	 */
	private static final int LOCK_SECONDS = 60, LOCK_POLL_MS = 5000;

	RemoteDBSelector(ADMEngine engine)
		{
		this.engine = engine;
		// The thread is a daemon so polling never keeps the JVM alive; fixed delay starts the next
		// read 5000 ms after the previous one ends, so slow reads cannot pile up.
		java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "DB lock poll");
			t.setDaemon(true);
			return t;
		}).scheduleWithFixedDelay(this::readAccessLock, LOCK_POLL_MS, LOCK_POLL_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
		}

	/** Locking is possible when nobody else holds the lock. */
	public boolean isLockingEnabled(Object data)
		{
		// True when the lock is free or when the reported holder equals this client's user name,
		// so a user may re-take their own lock.
		return !isLocked(data) || ((String[]) data)[0].equals(TLinkFactory.getInstance().getUserName());
		}

	public boolean isLockingEnabled()
		{
		return isLockingEnabled(accessLockData);
		}

	public static boolean isLocked(Object data)
		{
		// Anything but a non-empty String[] whose first element is non-empty counts as unlocked.
		return data instanceof String[] && ((String[]) data).length > 0 && !((String[]) data)[0].isEmpty();
		}

	public boolean isLocked()
		{
		// Reflects only this client's own last lock request, not the polled server data.
		return locked;
		}

	/** Takes (true) or releases (false) the write lock of the selected archive database. */
	public void setLocked(Boolean lock)
		{
		// Does nothing without a selection or when the state already matches; the context is
		// captured so a later selection change cannot redirect the queued request.
		if (selectedContext == null || lock == locked)
			return;
		final String context = selectedContext;
		engine.getExecutor().execute(() -> applyLock(context, lock));
		}

	/**
	 * Synchronized so a request from the executor and one from unlockBlockingly on the caller's
	 * thread do not interleave their updates of locked.
	 */
	private synchronized void applyLock(String context, boolean lock)
		{
		int cc = TLinkFactory.setAccessLock(context, "HISTORY",
				lock ? TLinkFactory.AccessLockType.LOCK_PERSISTENT : TLinkFactory.AccessLockType.LOCK_UNLOCK, LOCK_SECONDS);
		boolean old = locked;
		// Lock requested with cc 0 gives true; a failed lock or any unlock gives false, whatever
		// the unlock's status.
		locked = lock && cc == 0;
		firePropertyChange("locked", old, locked);
		if (cc != 0)
			engine.reportException(new IOException("Database lock of " + context + ": " + TErrorList.getErrorString(cc)));
		// Refreshes the holder data at once instead of waiting up to LOCK_POLL_MS for the poll.
		readAccessLock();
		}

	/** An edit renews the lock, so it stays while the user works. */
	public void markChange()
		{
		if (locked && selectedContext != null)
			{
			final String context = selectedContext;
			// Re-applying a persistent lock restarts its LOCK_SECONDS period.
			engine.getExecutor().execute(() -> applyLock(context, true));
			}
		}

	/** Releases a held lock and returns when the server has answered. */
	public void unlockBlockingly()
		{
		if (locked && selectedContext != null)
			applyLock(selectedContext, false);
		}

	private void readAccessLock()
		{
		// Read once into a local so a selection change during the call cannot mix contexts.
		String context = selectedContext;
		if (context == null)
			return;
		TDataType out = new TDataType(64, (short) 4);
		try
			{
			// A non-zero status within the 1000 ms timeout leaves the previous lock data and fires
			// nothing.
			if (new TLink("/" + context + "/HISTORY", "ACCESSLOCK", out, null, TAccess.CA_READ).executeAndClose(1000) != 0)
				return;
			}
		catch (RuntimeException e)
			{
			return; // archive server not known: the lock state stays
			}
		// The holder name, trimmed; an empty string means nobody holds the lock.
		String[] data = { out.toString().trim() };
		String[] old = accessLockData;
		accessLockData = data;
		if (!Arrays.equals(old, data))
			{
			// Fires only on a change from another user's lock to free: old {other user}, new {""}
			// fires, while the client's own release does not.
			if (isLocked(old) && !isLockingEnabled(old) && !isLocked(data))
				firePropertyChange("foreignLockReleased", false, true);
			firePropertyChange("accessLockData", old, data);
			}
		}

	void initialize(final String importance)
		{
		engine.getExecutor().execute(new Runnable()
			{
			@Override
			public void run()
				{
				// Asked a second time when the first answer is null or empty.
				String[] servers = THistory.getArchiveServerContexts(importance);
				if (servers == null || servers.length == 0)
					servers = THistory.getArchiveServerContexts(importance);
				setAvailableContexts(servers);
				}
			});
		}

	private void setAvailableContexts(String[] contexts)
		{
		// Compared before sorting, so the same names in a different order count as a change.
		if (java.util.Arrays.equals(availableContexts, contexts))
			return;
		// Sorts the passed array in place; the sorted array is then kept and published.
		java.util.Arrays.sort(contexts);
		String[] oldValue = availableContexts;
		availableContexts = contexts;
		this.firePropertyChange("availableArchiveServers", oldValue,
				availableContexts);
		// Re-checks the selection against the new list: reloads it when still offered, clears it
		// otherwise, and skips both while a load for it is running.
		if (selectedContext != null && availableContexts != null)
			{
			if (!selectedContext.equals(loadingServer))
				{
				boolean selectionAvailable = false;
				for (String s : availableContexts)
					{
					if (s.equals(selectedContext))
						{
						selectionAvailable = true;
						break;
						}
					}
				if (selectionAvailable)
					loadDatabase();
				else
					setSelectedContext(null);
				}
			}
		}

	public String[] getAvailableArchiveServers()
		{
		return availableContexts;
		}

	public void setSelectedContext(String context)
		{
		setSelectedContext(context, true);
		}

	/**
	 * With process false only the selection and lock state change; no database load is started.
	 */
	void setSelectedContext(String context, boolean process)
		{
		// Null-safe equality: re-selecting the current context, or null twice, does nothing.
		if ((selectedContext != null && selectedContext.equals(context))
				|| (selectedContext == null && context == null))
			return;
		String oldvalue = selectedContext;
		selectedContext = context;
		this.firePropertyChange("selectedContext", oldvalue, selectedContext,
				false);
		// Lock data for the new context is read at once on the executor.
		engine.getExecutor().execute(this::readAccessLock);
		if (process)
			loadDatabase();
		}

	/**
	 * Each record is wrapped in a fresh DatabaseEntry with an empty structure list and empty
	 * strings, so earlier loaded structures and input data are dropped; loadStructureData fills
	 * them in on demand.
	 */
	private void setActiveRecords(DAQRec[] recs)
		{
		final DAQRec[] oldValue = activeRecords;
		activeRecords = recs;

		DatabaseEntry[] oldEntriesValue = activeEntries;
		activeEntries = new DatabaseEntry[activeRecords.length];
		for (int i = 0; i < activeRecords.length; i++)
			{
			final DAQRec r = activeRecords[i];
			activeEntries[i] = new DatabaseEntry(r, new ArrayList<StructureEntry>(), "", "");
			}

		firePropertyChange("activeRecords", oldValue, activeRecords, false);
		firePropertyChange("activeEntries", oldEntriesValue, activeEntries,
				false);
		}

	/**
	 * If structures are already loaded the callback runs at once on the caller's thread; otherwise
	 * it runs on the executor after the key info and input data were fetched.
	 */
	public void loadStructureData(final DatabaseEntry entry,
	                              final StructureLoadingCallback cb)
		{
		DatabaseEntry[] entries = new DatabaseEntry[activeEntries.length];
		System.arraycopy(activeEntries, 0, entries, 0, entries.length);
		if (entry.isStructuresLoaded())
			{
			cb.structuresLoaded(entry);
			return;
			}
		// Captured so the fetch targets the context selected when the request was made.
		final String archiver = selectedContext;
		engine.getExecutor().execute(new Runnable()
			{
			@Override
			public void run()
				{
				DAQRec record = entry.getRecord();
				try
					{
					// The key file named by the record supplies the structure parameters; a
					// failure here is ignored and the input data fetch still runs.
					DAQPrm[] infos = TArchiver.getDAQKeyInfo(archiver, record.getKeyFileName());
					ArrayList<StructureEntry> structures = new ArrayList<StructureEntry>();
					for (DAQPrm p : infos)
						structures.add(new StructureEntry(p));
					entry.addStructureEntriesFromServer(structures.toArray(new StructureEntry[structures.size()]));
					} catch (Exception e)
					{
					}
				try
					{
					TDataType type = TArchiver.getDAQRecInput(archiver,
							record);
					entry.setInputDataFromServer(type.toString());
					}
				catch (Exception e)
					{
					}
				// Called whether or not either fetch succeeded.
				cb.structuresLoaded(entry);
				}
			});
		}

	public DatabaseEntry[] getActiveEntries()
		{
		return activeEntries;
		}

	public DAQRec[] getActiveRecords()
		{
		return activeRecords;
		}

	private void setActiveFilters(DAQFltr[] filters)
		{
		DAQFltr[] oldValue = activeFilters;
		activeFilters = filters;
		this.firePropertyChange("activeFilters", oldValue, activeFilters,
				false);
		}

	public DAQFltr[] getActiveFilters()
		{
		return activeFilters;
		}

	public String getSelectedContext()
		{
		return selectedContext;
		}

	/**
	 * Returns true only after every step succeeded; each failure shows a dialog or reports the
	 * exception and returns false.
	 */
	boolean writeDatabase(DatabaseEntry[] entries)
		{
		if (selectedContext == null)
			return false;
		final String selectedArchiver = selectedContext;
		for (DatabaseEntry e : entries)
			{
			// Only ENABLED entries with loaded structures get the size check.
			if (e.getActiveState() != DatabaseEntry.EntryActiveState.ENABLED)
				continue;
			if (e.isStructuresLoaded())
				{
				int i = e.getDataLength(), si = 0;
				StructureEntry[] se = e.getStructureData();
				for (StructureEntry s : se)
					si += s.getSize();
				// Example: data length 8 with structures of sizes 4 and 2 gives 6, so the dialog
				// appears; only CANCEL aborts, so closing the dialog continues saving.
				if (i != si)
					{
					int ans = JOptionPane
							.showConfirmDialog(
									null,
									"The data size of entry "
											+ e.getIndex()
											+ " does not match the size of its structures.",
									"Size Mismatch",
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE);
					if (ans == JOptionPane.CANCEL_OPTION)
						return false;
					}
				}
			}
		// The finally block clears the busy flag on every return path.
		engine.setBusy(true);
		try
			{
			// Key files go first because storeDAQPrms sets the structure name of added entries,
			// which storeDAQRecs then resolves again; false keeps the structures marked as
			// changed.
			boolean b = storeDAQPrms(entries, selectedArchiver, false);
			if (!b)
				return false;

			b = storeDAQRecs(entries, selectedArchiver);
			if (!b)
				return false;

			// Input data is sent only for added or changed entries whose input data changed, after
			// their records exist on the server.
			for (int i = 0; i < entries.length; i++)
				{
				if (entries[i].getStatus() != DatabaseEntry.Status.ADDED
						&& entries[i].getStatus() != DatabaseEntry.Status.CHANGED)
					continue;
				if (!entries[i].isInputDataChanged())
					continue;
				TDataType type = TDataType.toTDataType(
						entries[i].getInputData(), entries[i]
								.getInputDataFormat().toString());
				int cc = TArchiver.setDAQRecInput(selectedArchiver,
						entries[i].getRecord(), type);
				if (cc != 0)
					{

					String error = readError();
					JOptionPane.showMessageDialog(null,
							"Error saving input data for record "
									+ entries[i].getRecord().getRecordNumber()
									+ ". Tine message: "
									+ TErrorList.getErrorString(cc)
									+ "\nRECORD.ERR: " + error, "Error",
							JOptionPane.ERROR_MESSAGE);
					return false;
					}
				}
			// The reload comes after all writes so the server picks up the new tables.
			int cc = TArchiver.reloadDatabase(selectedArchiver);
			if (cc != 0)
				{
				JOptionPane.showMessageDialog(null,
						"Error reloading database. Tine message: "
								+ TErrorList.getErrorString(cc), "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
				}

			// Every passed entry becomes NORMAL, including those that were not written.
			for (int i = 0; i < entries.length; i++)
				entries[i].setStatus(DatabaseEntry.Status.NORMAL);

			}
		catch (Exception e)
			{
			engine.reportException(e);
			return false;
			}
		finally
			{
			engine.setBusy(false);
			}
		return true;
		}

	private boolean storeDAQRecs(DatabaseEntry[] entries, String archiveContext)
			throws IOException
		{
		ArrayList<DAQRec> recs = new ArrayList<DAQRec>();
		for (int i = 0; i < entries.length; i++)
			{
			if (entries[i].getStatus() != DatabaseEntry.Status.ADDED
					&& entries[i].getStatus() != DatabaseEntry.Status.CHANGED)
				continue;
			// An empty structure name falls back to the device property; either way findFileName
			// makes it unique among the entries.
			if (entries[i].getStructure().isEmpty())
				entries[i].setStructure(findFileName(entries, entries[i],
						entries[i].getDeviceProperty(), true));
			else
				entries[i].setStructure(findFileName(entries, entries[i],
						entries[i].getStructure(), true));
			if (entries[i].isInputDataChanged())
				{
				TDataType type = TDataType.toTDataType(
						entries[i].getInputData(), entries[i]
								.getInputDataFormat().toString());
				// A conversion yielding null stores an input length of 0.
				if (type == null)
					entries[i].setInputDataLength(0);
				else
					entries[i].setInputDataLength(type.getArrayLength());
				// With no input name the structure name is used, otherwise the name is made unique
				// against other entries' input file names.
				if (entries[i].getDataInputOrTagName().isEmpty())
					entries[i].setDataInputOrTagName(entries[i].getStructure());
				else
					entries[i].setDataInputOrTagName(findFileName(entries, entries[i],
							entries[i].getDataInputOrTagName(), false));
				}
			recs.add(entries[i].getRecord());
			}

		// All added or changed records go in one call; with none, nothing is sent and the result
		// is true.
		if (recs.size() > 0)
			{
			int cc = TArchiver.setDAQRecords(archiveContext,
					recs.toArray(new DAQRec[recs.size()]));
			if (cc != 0)
				{
				String error = readError();
				// On failure each record is printed to standard output as one CSV line under a
				// header, next to the server's RECORD.ERR text.
				System.out.println("TINE Response: " + cc + ", Error: "
						+ error);
				System.out
						.println("rec,active,context,server,device,property,informat,key,inpFileName,inlength,filter,timer,heartbeat");
				for (DAQRec p : recs)
					{
					StringBuilder sb = new StringBuilder();
					sb.append(p.getRecordNumber()).append(',')
							.append(p.getActiveFlag()).append(',')
							.append(p.getContext()).append(',')
							.append(p.getServer()).append(',')
							.append(p.getDevice()).append(',')
							.append(p.getProperty()).append(',')
							.append(p.getInputFormat()).append(',')
							.append(p.getKeyFileName()).append(',')
							.append(p.getInputFileName()).append(',')
							.append(p.getInputLength()).append(',')
							.append(p.getFilterOption()).append(',')
							.append(p.getTimer()).append(',')
							.append(p.getHeartbeat());
					System.out.println(sb.toString());
					}
				JOptionPane.showMessageDialog(null,
						"Error saving records. Tine message: "
								+ TErrorList.getErrorString(cc)
								+ "\nRECORD.ERR: " + error, "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
				}
			}

		return true;
		}

	/**
	 * For each added or changed entry whose structures include at least one change, sends the
	 * structure parameters under a key file name; the first failure stops the loop with false.
	 */
	private boolean storeDAQPrms(DatabaseEntry[] entries,
	                             String archiveContext,
	                             boolean changeToSaved)
			throws IOException
		{
		for (int i = 0; i < entries.length; i++)
			{
			if (entries[i].getStatus() != DatabaseEntry.Status.ADDED
					&& entries[i].getStatus() != DatabaseEntry.Status.CHANGED)
				continue;
			StructureEntry[] structures = entries[i].getStructureData();
			DAQPrm[] infos = new DAQPrm[structures.length];
			boolean send = false;
			String firstKey = null;
			for (int j = 0; j < infos.length; j++)
				{
				infos[j] = structures[j].getInfo();
				send = send || structures[j].isChanged();
				// After the loop this holds the keyword of the first structure.
				if (firstKey == null)
					firstKey = structures[j].getKeyword();
				}
			if (!send)
				continue;
			String storedKeyName = entries[i].getRecord().getKeyFileName();
			// Only ADDED entries derive a name: an empty name or bare ".csv" takes the first
			// structure's keyword, ".csv" is appended, the name is made unique and stored as the
			// entry's structure. CHANGED entries keep the record's key file name.
			if (entries[i].getStatus() != DatabaseEntry.Status.CHANGED)
				{
				if (storedKeyName == null || storedKeyName.isEmpty()
						|| storedKeyName.equalsIgnoreCase(".csv"))
					storedKeyName = firstKey;
				if (storedKeyName == null)
					{
					JOptionPane.showMessageDialog(null, "Keyword for entry "
									+ entries[i].getIndex()
									+ " is incorrect. Please, change it.",
							"Keyword Error", JOptionPane.ERROR_MESSAGE);
					return false;
					}
				if (!storedKeyName.toLowerCase().endsWith(".csv"))
					storedKeyName += ".csv";
				storedKeyName = findFileName(entries, entries[i],
						storedKeyName, true);
				entries[i].setStructure(storedKeyName);
				}
			// Names starting with '.' are rejected before anything is sent.
			if (storedKeyName.charAt(0) == '.')
				{
				JOptionPane.showMessageDialog(null, "Keyword "
								+ storedKeyName + " for entry "
								+ entries[i].getIndex()
								+ " starts with '.'. Please, change it.",
						"Keyword Error", JOptionPane.ERROR_MESSAGE);
				return false;
				}
			int cc = TArchiver.setDAQKeyInfo(archiveContext,
					storedKeyName, infos);
			if (cc != 0)
				{
				String error = readError();
				JOptionPane.showMessageDialog(null,
						"Error saving info for record "
								+ entries[i].getRecord().getRecordNumber()
								+ ". Tine message: "
								+ TErrorList.getErrorString(cc)
								+ "\nRECORD.ERR: " + error, "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
				}
			if (changeToSaved)
				{
				for (int j = 0; j < structures.length; j++)
					structures[j].setSaved();
				}
			}
		return true;
		}

	/**
	 * Builds a unique ".csv" name: strips ".csv", uses the device property for an empty name or as
	 * a prefix for one starting with '.', then appends 0, 1, ... while taken. Example: "Temp.csv"
	 * taken and "Temp0.csv" free gives "Temp0.csv"; ".x" with device property "D" tries "D.x.csv"
	 * first.
	 */
	private static String findFileName(DatabaseEntry[] entries,
	                                   DatabaseEntry currentEntry,
	                                   String fileName,
	                                   boolean key)
		{
		String result = fileName;
		if (result.toLowerCase().endsWith(".csv"))
			result = result.substring(0, result.length() - 4);
		String s = result;
		if (s.isEmpty())
			s = currentEntry.getDeviceProperty();
		else if (s.charAt(0) == '.')
			s = currentEntry.getDeviceProperty() + s;
		int n = 0;
		result = s;
		while (fileNameExists(entries, result + ".csv", key, currentEntry))
			{
			result = s + Integer.toString(n);
			n++;
			}
		return result + ".csv";
		}

	/**
	 * Case-insensitive check against every entry but skippedEntry: key selects record key file
	 * names or input file names, and structure keywords are matched with and without ".csv".
	 */
	private static boolean fileNameExists(DatabaseEntry[] entries, String name,
	                               boolean key, DatabaseEntry skippedEntry)
		{
		String n = name.toLowerCase().endsWith(".csv") ? name.substring(0,
				name.length() - 4) : name;
		if (key)
			{
			for (DatabaseEntry e : entries)
				{
				if (e == skippedEntry)
					continue;
				if (e.getRecord().getKeyFileName().equalsIgnoreCase(name))
					return true;
				StructureEntry[] ses = e.getStructureData();
				for (StructureEntry s : ses)
					{
					if (s.getKeyword().equalsIgnoreCase(name))
						return true;
					if (s.getKeyword().equalsIgnoreCase(n))
						return true;
					}
				}
			}
		else
			{
			for (DatabaseEntry e : entries)
				{
				if (e == skippedEntry)
					continue;
				if (e.getRecord().getInputFileName().equalsIgnoreCase(name))
					return true;
				StructureEntry[] ses = e.getStructureData();
				for (StructureEntry s : ses)
					{
					if (s.getKeyword().equalsIgnoreCase(name))
						return true;
					if (s.getKeyword().equalsIgnoreCase(n))
						return true;
					}
				}
			}
		return false;
		}

	void loadDatabase()
		{
		if (selectedContext == null)
			return;
		// Set before the task is queued so a concurrent setAvailableContexts does not start a
		// second load for the same context.
		loadingServer = selectedContext;
		engine.getExecutor().execute(new Runnable()
			{
			@Override
			public void run()
				{
				int count = 0;
				Exception ex = null;
				try
					{
					engine.setBusy(true);
					// Up to three attempts, retried only on IOException; filters are set before
					// records, and selectedContext is read afresh on each attempt.
					do
						{
						count++;
						try
							{
							DAQFltr[] filters = TArchiver
									.getDAQFilterTable(selectedContext);
							setActiveFilters(filters);
							DAQRec[] recs = TArchiver
									.getDAQRecords(selectedContext);
							setActiveRecords(recs);
							ex = null;
							break;
							}
						catch (IOException e)
							{
							ex = e;
							}
						}
					while (count < 3);
					// The dialog appears only when all three attempts failed.
					if (ex != null)
						{
						JOptionPane.showMessageDialog(null,
								"Cannot load database: " + ex.getMessage(),
								"Database Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				finally
					{
					loadingServer = null;
					engine.setBusy(false);
					}
				}
			});

		}

	/**
	 * Reads the server's RECORD.ERR text with a 1000 ms timeout, or returns "Unknown Error" when
	 * the read fails.
	 */
	private String readError()
		{
		TDataType dataOut = new TDataType(64, (short) 4);
		TLink link = new TLink("/" + selectedContext + "/HISTORY",
				"RECORD.ERR", dataOut, new TDataType(), (short) 1);
		int handle = link.execute(1000, true);
		link.close();
		if (handle == 0)
			return dataOut.toString();
		return "Unknown Error";
		}
	}
