/*
 * Holds the shared state of the ADM application: the table, a lazily created RemoteDBSelector and
 * single-thread executor, and view flags (hide defunct or disabled records, important contexts
 * only, edit mode, busy) published as property change events. A database write copies the table
 * entries into an array on the calling thread and runs the remote write on the executor. A change
 * counter lets a finished write clear the dirty flag only when no newer change was recorded during
 * it. The engine also searches record keys over a TINE link and shows timeouts in a dialog.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public class ADMEngine extends PropertyChangeSupportAdapter
{
   
   private ExecutorService service;
   private RemoteDBSelector remoteDBSelector;
   private DETable table;
   private ApplicationInfo applicationInfo;
   /**
    * Read without a lock by isDatabaseChanged, while changeCount is only touched under this
    * object's lock.
    */
   private volatile boolean databaseChanged = false;
   private int changeCount = 0;
   private boolean hideDefunctRecords = true;
   private boolean hideDisabledRecords = true;
   private boolean importantContextsOnly = true;
   private int busy = 0;
   private boolean editMode = false;
   private static final String ARCHIVE_SERVER = "archiveServer";
   
   public ADMEngine(DETable table)
   {
      super (false);
      this.table = table;
   }
   
   public DETable getTable ()
   {
      return table;
   }
   
   public void setImportantContextsOnly (boolean importantContextsOnly)
   {
      if (this.importantContextsOnly == importantContextsOnly)
         return;
      // Listeners receive the strings "IMPORTANT" or "ALL" rather than booleans, and the selector
      // is reinitialised in the new mode before the event fires.
      String oldValue = isImportantContextsOnly ();
      this.importantContextsOnly = importantContextsOnly;
      initialize ();
      firePropertyChange ("importantContextsOnly", oldValue, isImportantContextsOnly ());
   }

   public String isImportantContextsOnly ()
   {
      if (importantContextsOnly)
         return "IMPORTANT";
      return "ALL";
   }

   public boolean isDatabaseChanged ()
   {
      return databaseChanged;
   }

   public synchronized void setDatabaseChanged (boolean databaseChanged)
   {
      // Every call with true counts as a new change; a call with false clears the flag without
      // touching the counter.
      if (databaseChanged)
         changeCount++;
      this.databaseChanged = databaseChanged;
   }

   private synchronized void clearDatabaseChanged (int count)
   {
      // Example: a write starts with count 3, the user edits during it so changeCount becomes 4,
      // and clearDatabaseChanged(3) then leaves the flag set.
      if (changeCount == count)
         databaseChanged = false;
   }
   
   public void initialize ()
   {
      getRemoteDBSelector ().initialize (isImportantContextsOnly ());
   }
   
   public RemoteDBSelector getRemoteDBSelector ()
   {
      if (remoteDBSelector == null)
         remoteDBSelector = new RemoteDBSelector (this);
      return remoteDBSelector;
   }

   public void writeDatabase ()
   {
      getRemoteDBSelector ().markChange();
      int count;
      synchronized (this)
      {
         // The counter is read under the same lock that setDatabaseChanged uses, so the write is
         // tied to one consistent change number.
         count = changeCount;
      }
      // The entries are placed in a new array before the task is queued, so the write uses the
      // entries present at this call.
      DatabaseEntry[] list = getAllDatabaseEntries ();
      getExecutor ().execute (() -> {
         // The dirty flag is cleared only if the remote write returns true; a failed write leaves
         // it set.
         if (getRemoteDBSelector ().writeDatabase (list))
            clearDatabaseChanged (count);
      });
   }
   
   public DatabaseEntry[] getAllDatabaseEntries ()
   {
      List<DatabaseEntry> list = table.getAllDatabaseEntries();
      return list.toArray (new DatabaseEntry[list.size()]);
   }
   
   public static void main (String[] args)
   {
      // Prints the largest value of the sample list, 65, using a subtraction comparator.
      System.out.println (
         Arrays.asList (2, 65, 2, 1, 5, 3, 6, 8).stream().max ((i, j) -> i - j).get() );
   }

   int nextIndex ()
   {
      // An empty table gives 0; otherwise the result is the highest index plus one, so indices 0,
      // 4, 2 give 5.
      if (table.getAllDatabaseEntries().isEmpty ())
         return 0;
      return table.getAllDatabaseEntries().stream().map (DatabaseEntry::getIndex)
                  .max ((i, j) -> i - j).get() + 1;
   }
   
   int entryExists (DatabaseEntry entry)
   {
      // Looks for a different entry object that entry.isIdentical accepts and returns its index,
      // or -1 when there is none.
      return table.getAllDatabaseEntries().stream().filter (e -> e != entry).filter (entry::isIdentical)
      .findFirst().map (e -> e.getIndex ()).orElse (-1);
   }

   public void reloadDatabase ()
   {
      getRemoteDBSelector ().loadDatabase ();
   }

   public ExecutorService getExecutor ()
   {
      // One worker thread with an unbounded queue runs tasks in the order they were submitted; a
      // rejected task runs on the caller's thread, and afterExecute prints anything a task throws.
      if (service == null)
         service = new ThreadPoolExecutor (1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                  new TINEThreadFactory ("ADMSelector", false, true), (r, t) -> r.run ()) {
            @Override
            protected void afterExecute (Runnable r, Throwable t)
            {
               if (t != null)
                  t.printStackTrace ();
            }
         };
      return service;
   }
   
   public void processArguments (String[] args)
   {
      Map<String, String> properties = Utilities.argsToParameters (args, System.getProperties());
      // The archiveServer argument or system property picks the initial context.
      String server = properties.get (ARCHIVE_SERVER);
      if (server != null)
         getRemoteDBSelector ().setSelectedContext (server, false);
   }

   public ApplicationInfo getApplicationInfo (String... args)
   {
      // Cached after the first call, so arguments passed to later calls are ignored.
      if (applicationInfo == null)
      {
         Map<String, String> params = Utilities.argsToParameters (args,
                  System.getProperties ());
         applicationInfo = new ApplicationInfo (params, new String[]{ "de/pellerio/tine/apps/apps.version" });
      }
      return applicationInfo;
   }
   
   public void setHideDefunctRecords (boolean hideDefunctRecords)
   {
      if (this.hideDefunctRecords == hideDefunctRecords)
         return;
      this.hideDefunctRecords = hideDefunctRecords;
      firePropertyChange ("hideDefunctRecords", Boolean.valueOf (!hideDefunctRecords), Boolean.valueOf (hideDefunctRecords));
   }

   public boolean isHideDefunctRecords ()
   {
      return hideDefunctRecords;
   }

   public void setHideDisabledRecords (boolean hideDisabledRecords)
   {
      if (this.hideDisabledRecords == hideDisabledRecords)
         return;
      this.hideDisabledRecords = hideDisabledRecords;
      firePropertyChange ("hideDisabledRecords", Boolean.valueOf (!hideDisabledRecords), Boolean.valueOf (hideDisabledRecords));
   }

   public boolean isHideDisabledRecords ()
   {
      return hideDisabledRecords;
   }

   public int[] findKeys (String searchKey)
   {
      String context = getRemoteDBSelector().getSelectedContext ();
      // The result buffer holds at most 1000 keys.
      int[] array = new int[1000];
      TDataType dout = new TDataType(array);
      TDataType din = TDataType.toTDataType(searchKey, (short) 4);
      TLink link = new TLink("/" + context + "/HISTORY/keyword",
                             "RECORD.SEARCH", dout, din, (short) 1);
      int cc = link.executeAndClose(1000);
      // On a nonzero completion code the error text is printed and an empty array is returned.
      if (cc != 0)
      {
         System.err.println ( TErrorList.toString (cc));
         return new int[0];
      }
      // The completion length gives how many buffer slots were filled, and only those are copied
      // out.
      int[] retVal = new int[dout.getCompletionLength ()];
      for (int i = 0; i < retVal.length; i++)
         retVal[i] = array[i];
      return retVal;
   }

   public void reportException (Throwable e)
   {
      String m = e.getMessage();
      // Only messages containing one of these timeout phrases produce a dialog over the table;
      // others, including a null message, are printed.
      if (m != null && (m.contains("connection timeout") || m.contains("link timeout")))
         JOptionPane.showMessageDialog (table,
                                        "Timeout accessing server. If you suspect a flow control\n" +
                                           "problem please switch to TCP transport under File Options",
                                        "Timeout Error", JOptionPane.ERROR_MESSAGE);
         else e.printStackTrace ();
   }

   public void setBusy (boolean busy)
   {
      // The busy flag nests as a counter floored at zero. Example: true, true, false, false gives
      // 1, 2, 1, 0, which fires true at the first call, true again when dropping to 1, and false
      // at 0.
      this.busy = busy ? this.busy + 1 : this.busy - 1;
      if (this.busy < 0)
         this.busy = 0;
      if (this.busy == 0)
         firePropertyChange ("busy", Boolean.TRUE, Boolean.FALSE);
      else if (this.busy == 1)
         firePropertyChange ("busy", Boolean.FALSE, Boolean.TRUE);
   }
   
   public boolean isBusy ()
   {
      return busy != 0;
   }

   public void setEditMode (boolean edit)
   {
      if (editMode == edit)
         return;
      editMode = edit;
      // The old value is the negation of the new one, because the guard has already returned when
      // nothing changed.
      firePropertyChange ("editMode", Boolean.valueOf (!editMode), Boolean.valueOf (editMode));
   }

   public boolean isEditMode ()
   {
      return editMode;
   }
}
