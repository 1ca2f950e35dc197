package de.pellerio.tine.alarmUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.server.logger.DbgLog;
import de.pellerio.tine.server.logger.MsgLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Support class for AlarmMonitor implementation. This is a link callback implementation
 * used by client links made to the _CAS device of the alarm system. When notified
 * (callback), checks the idle time stamp of the alarm system and compares it against
 * the last value stored locally. If changed will fetches the new alarm set (due to a configuration change
 * or due to alarm change).
 *
 */

public class AlarmMonitorCallback implements TLinkCallback {

  // alarm history time period in msecs; alarm sets older than this value
  // (measured from the last idle/changed timestamp) are removed from history
  private long alarmDepth = 3600 * 1000 * 2;  // 2 hours by default
  
  // reference time used for the alarm depth clean-up
  private long timeNow = 0;

  // context filter
  private String ctx;
  
  // server filter
  private String srv = null;
  
  // string wildcarded on subsystem
  private String sys;
  
  // filter on severity
  private int sev = 7;
  
  // time stamp of the last acquired alarm set
  private long lastAcquired = 0;

  // last notified alarm time stamp
  private long lastNotified = 0;
  
  // index of first entry in the alarm list that has not been already acquired by the caller. Entries lower than
  // this index have already been acquired or are timed out
  private int lastAcquiredTableEntry = -1;

  // linked list to store the last acquired alarms. An element of the list is an array of tagged alarm objects
  // acquired at the same time (this class maintains a time sequential list of all alarm chunks
  // acquired from the beginning of the operation)
  private LinkedList<TAlarmMessage[]> almTbl  = new LinkedList<TAlarmMessage[]>();
  
  // pointer to the array holding last acquired alarms - also available by the caller
  private TAlarmMessage[] alms = null;
  
  // last link status
  private int linkStatus;
  
  // the time stamp from the last idle state of the alarm agent
  private long almTimeStamp = 0;
 
  // handler of alarm callbacks
  private AlarmMonitorHandler almHandler = null;

  // reference to the monitor that instantiated us
  private AlarmMonitor almMonitor = null;

  // set whenever the alarm set is updated due to alarm changes or list cleanup based on timing;
  // reset when the caller acquires the last alarms
  private boolean almStateChanged = false;
  
  // whether to include in the monitored set terminated alarms as well; default is false (no terminated alarms -
  // active alarms list is maintained by deleting ones that go past the alarmDepth)
  private boolean includeTerminated = false;
  
  // whether to acquire the full alarm set (even non-recent alarms ) always; default is false - i.e. do not acquire old alarms
  private boolean acquireAll = false;

  // whether the acquired set includes the alarms of hidden alarm systems; default is false
  private boolean showHidden = false;

  // signal whether monitor needs to report back to the caller
  private boolean needsToNotify = false;
  
  // callback object implementation to intercept getAlarms() results
  private GetAlarmsCallback getAlarmsCallback = new GetAlarmsCallback();

  // debug flag for debug printout
  private boolean debugOutput = false;

  // time range of the last getAlarmsAsync() request
  private long lastCallStart = 0;
  private long lastCallStop  = 0;

  // idle time stamp reported by the last link callback
  private long  thisTimeStamp;

  // idle count to use to force a new getAlarmsAsync() despite idle time stamp staying the same
  private int idleCount = 0;
    
  // a wait count to be used to report the number of waiting cycles while waiting for getAlarms completion
  private int waitPendingCount = 0;

  // count of consecutive link errors
  private int linkErrors   = 0;

  // threshold of consecutive link errors to report to caller
  private static final int ERROR_THRESHOLD = 5;

  // number of extra alarms to request, above size of active alarm set
  private static final int NALARMS_CUSHION = 10;
  
  // number of disabled alarms (publish info)
  private int numDisabledAlarms;

  // number of non-terminated alarms reported by the last alarm agent readout ; used to save having to acquire
  // all alarms when not needed
  private int lastNumAlarmsNonTerminated = -1;
  /**
   * last size of active alarm set reported by the last alarm agent readout. Used to not invoke getAlarms() any longer if we have an empty alarm set
   */
  private int lastNumAlarms              = -1;

  /**
   * sets the call back handler for alarm changes
   * @param handler handler object to use
   */
  public void setAlarmMonitorHandler(AlarmMonitorHandler handler) {
    this.almHandler = handler;
  }

  /**
   * set back reference to AlarmMonitor instance; also takes over its alarm handler
   * @param monitor the owning alarm monitor
   */
  public void setAlarmMonitor(AlarmMonitor monitor) {
    this.almMonitor = monitor;
    // This replaces any handler given earlier through setAlarmMonitorHandler.
    if (almMonitor != null)
      almHandler = almMonitor.getAmHdlr();
  }
  /**
   * construct default alarm monitor callback object. to be used with TLinkFactory.create()
   * @param ctx alarm context filter
   * @param srv alarm acquisition server filter (should be '_CAS')
   * @param sys alarm acquisition system filter
   * @param severityFilterValue  return/catch alarms up to this severity
   */
  public AlarmMonitorCallback(String ctx,String srv,String sys,int severityFilterValue) {
    this(ctx,srv,sys,severityFilterValue,false,false);
  }

  /**
   * construct default alarm monitor callback object. to be used with TLinkFactory.create()
   * @param ctx alarm context filter
   * @param srv alarm acquisition server filter (should be '_CAS')
   * @param sys alarm acquisition system filter
   * @param severityFilterValue  return/catch alarms up to this severity
   * @param includeTerminated whether to include terminated alarms in the acquired set
   * @param acquireAll whether to acquire the full alarm set - never possessing back-history depth considerations
   */
  public AlarmMonitorCallback(String ctx,String srv,String sys,int severityFilterValue,boolean includeTerminated, boolean acquireAll) {
    this.ctx = ctx;
    this.srv = srv;
    this.sys = sys;
    this.sev = severityFilterValue;
    this.includeTerminated = includeTerminated;
    this.acquireAll = acquireAll;
    
    // check system property for debugging
    String dbgValue = System.getProperty("alarmUtils.debug");
    if ( dbgValue != null ) {
      // "true" in any letter case, or any integer above 0, enables debug output. Other values are
      // ignored.
      if ( dbgValue.compareToIgnoreCase("true") == 0 ) {
        debugOutput = true;
      }
      else {
        int nOption = 0;
        try {
          nOption = Integer.parseInt(dbgValue);
          if ( nOption > 0 )
            debugOutput = true;
        }
        catch(Exception e) {}

      }
    }
  }

  /**
   * internal function; return (maximum) time stamp of a set/array of alarms
   * @param alm array of tagged alarm object as collected in one alarm getAlarms operation
   * @return the biggest time stamp of all alarms found in the array
   */
  private long getAlarmSetTimeStamp(TAlarmMessage[] alm) {
    // Null and empty arrays both give 0, so such a set always falls outside the alarm depth.
    if ( alm == null )
      return 0;

    long timeS = 0;
    for (int i = 0;i < alm.length;i++) {
      long tms = alm[i].getTimeStamp();
      if ( tms > timeS)
        timeS = tms;
    }
    return timeS;
  }
  /**
   * method to update the alarm list piece-wise, when returned from the TAlarmSystem.getAlarms call. Also
   * performs depth clean-up on the active alarms list.
   * @param almArry a set of alarms as returned by TAlarmSystem.getAlarm() operations
   */
  private void updateAlarmList(TAlarmMessage[] almArry) {
    
    // Set unconditionally, so any call counts as a state change, even with null input.
    almStateChanged = true;
    synchronized(almTbl) {
      // Without terminated alarms each readout replaces the table and restarts the caller's read
      // pointer.
      if ( !isIncludeTerminated() ) { // in non-history mode we only maintain the active alarm table
        almTbl.clear();
        lastAcquiredTableEntry = -1;
      }
      
      if ( almArry != null ) {
        almTbl.add(almArry);
      }
      
      // active alarm list is always maintained in one data structure here
      List<TAlarmMessage> cpyList = new ArrayList<TAlarmMessage>(almTbl.size());
      ListIterator<TAlarmMessage[]> lstIter = almTbl.listIterator(0);
      while ( lstIter.hasNext() ) {
        // entry-per-entry copy
        TAlarmMessage[] nxtArry = lstIter.next();
        
        // keep only alarm sets within the alarm depth
        if ( getAlarmSetTimeStamp(nxtArry) > (timeNow - alarmDepth) ) {
          for (int j = 0;j < nxtArry.length;j++) {
            cpyList.add(nxtArry[j]);            
          }
        }
        else { // timed out - clear away from list
          almStateChanged = true;
          lstIter.remove();
          // The read pointer is shifted down for each removed set so it keeps pointing at the same
          // remaining set.
          if ( lastAcquiredTableEntry >= 0)
            lastAcquiredTableEntry--;  // we removed from the beginning of the list so need to shift-down pointer
        }
      }
      
      // An empty table yields null rather than an empty array.
      if ( cpyList.isEmpty() )
        alms = null;
      else
        alms = cpyList.toArray(new TAlarmMessage[cpyList.size()]);
    }

  }

  /**
   * method which invokes calling back to notify the caller of all (changes in the) alarms
   */
  private void notifyCaller() {
    needsToNotify = false;
    lastNotified = lastAcquired;
    if ( almHandler != null )
      almHandler.alarmsHandler(almMonitor);
  }

  /**
   * return number of disabled alarms
   * @return the number of disabled alarms from the last readout
   */
  public int getNumberDisableAlarms() {
    return numDisabledAlarms;
  }

  /**
   * reports time stamp change, issues readout of last alarm set.
   * While an asynchronous getAlarms() call is pending (getAlarmsCallback.pending), further
   * callbacks do not issue a new readout; the flag is reset inside the asynchronous callback.
   */
  public void callback(TLink l) {

    // Until setAlarmMonitor has run there is no status sink or handler, so the callback is
    // dropped. almTimeStamp is left untouched, so the first accepted callback still sees a newer
    // idle stamp and reads out.
    if ( almMonitor == null ) { // if associated wrapper not yet set - wait for it
      waitPendingCount = 0;
      lastCallStart = 0;
      lastCallStop  = 0;
      thisTimeStamp = 0;
      return;
    }
    
    linkStatus = l.getLinkStatus();

    if ( linkStatus != 0 ) {

      if ( TLinkFactory.debugLevel > 0 ) {
        DbgLog.log("AlarmMonitorCallback",l.devName + " alarm monitor callback : " + TErrorList.getErrorString(linkStatus));
      }
      
      // Post-increment against 5: errors 1 to 6 are swallowed and the 7th consecutive one reports,
      // then the count restarts. Connection status is not updated before that.
      if ( linkErrors++ > ERROR_THRESHOLD ) {  // flap damping level, on single error/transient do not report an error
        almMonitor.setConnectionStatus(linkStatus);
        notifyCaller();
        linkErrors = 0;
      }

      return;
    }

    almMonitor.setConnectionStatus(linkStatus);
    linkErrors = 0;

    if ( getAlarmsCallback.pending ) {
      waitPendingCount++;
     
      if ( TLinkFactory.debugLevel > 0 ) {
        DbgLog.log("AlarmMonitorCallback",l.devName + " still acquiring last alarm set");
      }
      return;
    }  

    if ( TLinkFactory.debugLevel > 0 && waitPendingCount > 0) {
      DbgLog.log("AlarmMonitorCallback",l.devName + " acquiring new alarm set after " + waitPendingCount + " attempts");
    }

    waitPendingCount = 0;

    boolean needsReadout = false;
    boolean idleCountMode = false;

    thisTimeStamp = l.getLastTimeStamp();
    if ( thisTimeStamp > almTimeStamp ) {
      needsReadout = true;
      if ( TLinkFactory.debugLevel > 0 ) {
        DbgLog.log("AlarmMonitorCallback",l.devName + " signal reason to acquire new alarm set (timestamp " + thisTimeStamp + " vs " + almTimeStamp + ")");
      }
      idleCount = 0;
    }
    else if ( includeTerminated ) {
        idleCount++;
        // Only with terminated alarms included: the 61st consecutive callback without a newer idle
        // stamp forces a readout.
        if ( idleCount > 60 ) {
          needsReadout = true;
          idleCountMode = true;
          idleCount = 0;
          
          if ( debugOutput ) {
            System.out.println(sys + " : signalling idle phase readout of last alarms ...");
          }
          
        }
    }

    TDataType dt = l.getOutputDataObject();

    // [0]: number of non-terminated alarms, [1]: number of alarms, [2]: number of disabled alarms
    int[] rspBuffer = new int[dt.getArrayLength()];
    dt.getData(rspBuffer);
    numDisabledAlarms = rspBuffer[2];


    synchronized(almTbl) { // protect the alarm list

      // Set under the lock because updateAlarmList measures the alarm depth against it.
      timeNow = thisTimeStamp; 

      if ( includeTerminated ) {
        // With nothing non-terminated, the old list is dropped once. Later callbacks with a count
        // still at 0 do nothing.
        if ( (rspBuffer[0] <= 0) && !idleCountMode ) {
          // nothing to acquire; remove the last alarm list unless it was already empty
          if ( lastNumAlarmsNonTerminated == 0 )
            needsReadout = false;
          if ( needsReadout ){
            if ( TLinkFactory.debugLevel > 0 ) {
              DbgLog.log("AlarmMonitorCallback",l.devName + " no new alarms to acquire (alarms to remove!); last = " + new Date(lastAcquired).toString());
            }
            updateAlarmList(null);  // force remove (update) last alarm list
            needsToNotify = true;

          }
          // Taking over the stamp here stops the same idle stamp from triggering again.
          almTimeStamp = thisTimeStamp;
        }
        else if ( needsReadout ){

          if ( TLinkFactory.debugLevel > 0 ) {
            DbgLog.log("AlarmMonitorCallback", l.devName + " acquiring new alarm set (" + rspBuffer[0] + " alarms");
          }
          
          // The first readout has no previous time, so the window reaches one alarm depth back:
          // now minus 7,200,000 ms.
          if (lastAcquired == 0) // very first readout
          {
            timeNow = System.currentTimeMillis();
            lastAcquired = timeNow - alarmDepth;
          }
          
          // Requesting 10 more than the agent reports leaves room for alarms arriving in between,
          // e.g. 25 non-terminated gives 35.
          int nAcquire = rspBuffer[0] + NALARMS_CUSHION;

          // Only reachable in idle mode. With no non-terminated alarms the size of the last result
          // is reused, e.g. 25 returned last time gives 35.
          if ( rspBuffer[0] == 0 ) {
            nAcquire = getAlarmsCallback.lastnalarms + NALARMS_CUSHION; 
          }

          // Must be set before the call. The result callback clears it, so if that callback ran
          // before getAlarmsAsync returned, setting it afterwards would leave it stuck true and
          // block every later readout.
          getAlarmsCallback.pending = true;  // set before!!!

          if ( debugOutput ) {
            System.out.print(sys + " (" + rspBuffer[0] + ") alarms -> acquire " +  nAcquire);
            Date dT = new Date(lastAcquired);
            System.out.print(" (range: " + dT.toString() + " to ");
            dT.setTime(timeNow);
            System.out.println(dT.toString() + ")");
          }
          lastCallStart = lastAcquired;
          lastCallStop  = timeNow;

          // when many alarms are to be acquired, halve the requested time range
          if ( nAcquire > 1000 ) {
            long range = lastCallStop - lastCallStart;
            if ( range > 1 )  // we have a valid lastCall stop/start range
              lastCallStop = lastCallStart + range/2;
          }

          // In idle mode the stop is replaced by the wall clock, which undoes any halving, and the
          // start is moved back 60,000 ms.
          if ( idleCountMode ) { // acquire a window of alarms from last time until now - with padding
            lastCallStart = lastCallStart - 60000;  // 1 minute of tick padding
            lastCallStop = System.currentTimeMillis();
          } 
          
          getAlarmsCallback.ams = 
            TAlarmSystem.getAlarmsAsync(nAcquire, ctx, srv, sys, lastCallStart, lastCallStop, sev, includeTerminated, acquireAll, showHidden, getAlarmsCallback);
          // Clearing pending lets the next link callback retry. almTimeStamp was not advanced, so
          // the timestamp test still asks for a readout.
          if ( getAlarmsCallback.ams == null  ) {// the call failed
            DbgLog.log("AlarmMonitorCallback",l.devName + "getAlarmsAsync failed !");
            getAlarmsCallback.pending = false;
          }

        }
      }

      else if ( rspBuffer[1] > 0) { // we have some active alarms to acquire

        if ( needsReadout ) {

          getAlarmsCallback.pending = true;  // set before!!!

          getAlarmsCallback.ams = 
            TAlarmSystem.getAlarmsAsync(rspBuffer[0] + NALARMS_CUSHION, ctx, srv, sys, timeNow - alarmDepth, timeNow, sev, includeTerminated, false, showHidden, getAlarmsCallback);
          if ( getAlarmsCallback.ams == null  ) {// the call failed
            DbgLog.log("AlarmMonitorCallback",l.devName + "getAlarmsAsync failed !");
            getAlarmsCallback.pending = false;
          }
        }
        
      }
      else { // no alarms in the alarm agent - but we may have alarms to remove
        // Also advances almTimeStamp, so the same stamp does not trigger again.
        if ( lastNumAlarms == 0 ) // alarm set in the alarm agent was already 0 - alarm set did not change
          needsReadout = false;

        if ( needsReadout ){
          updateAlarmList(null);  // force remove (update) last alarm list
          needsToNotify = true;
        }
        almTimeStamp = thisTimeStamp;
      }

      // Stored after all decisions so the next callback compares against this readout.
      lastNumAlarmsNonTerminated = rspBuffer[0];
      lastNumAlarms              = rspBuffer[1];

      // The result callback only sets needsToNotify. The caller is told on the next link callback
      // that gets here, after the table has been rebuilt.
      if ( needsToNotify ) {  // report only after we cleared all data structures

        if ( TLinkFactory.debugLevel > 0 ) {
          DbgLog.log("AlarmMonitorCallback", l.devName + " notifying caller of results");
        }
        notifyCaller();
      }
    }
  } 

  /**
   * retrieve last acquired alarm set. Notice this method does not copy the list of last acquired alarms.
   * @return the current alarm set or null if empty
   */
  public TAlarmMessage[] getAlarms() {
    // Returns the internal array itself, or null when no alarms are held.
    return alms;
  }


  /**
   * return the set of alarms acquired since the last call to this method
   * @return array of tagged alarm messages
   */
  public TAlarmMessage[] getLastAcquiredAlarms() {
    synchronized(almTbl) {
      almStateChanged  = false;
      int num_alms = almTbl.size();
      int indx     = lastAcquiredTableEntry;
      // Returns before the pointer moves, so an empty table leaves it unchanged.
      if ( num_alms == 0 )
        return null;

      if ( indx > num_alms - 1 ) { // something removed alarms but the pointer was left unchanged - restart from the beginning
        DbgLog.log("getLastAcquiredAlarms", getSubsystem() + " last acquired index " + indx + " larger than alarm table size : " + almTbl.size());
        indx = 0;
      }

      // next call restarts with the last items - in case we did catch an update on them
      int nIndx = num_alms - 2;
      if ( nIndx < 0 )
        nIndx = 0;

      if ( indx < 0 )
        indx = 0;

      // The caller gets a new array. The alarm objects themselves are shared with the table.
      List<TAlarmMessage> cpyList = new ArrayList<TAlarmMessage>(num_alms);

      ListIterator<TAlarmMessage[]> lstIter = almTbl.listIterator(indx);
      while ( lstIter.hasNext() ) {
        TAlarmMessage[] nxtArry = lstIter.next();
        for (int j = 0;j < nxtArry.length;j++) {
          cpyList.add(nxtArry[j]);
          // Descriptor bits 0x01 and 0x40 select which alarms are echoed in debug output.
          if ( debugOutput && (((nxtArry[j].getAlarmDescriptor() & 1) == 1) || ((nxtArry[j].getAlarmDescriptor() & 0x40) == 0x40)) ) {
            Date dT = new Date(nxtArry[j].getTimeStamp());
            System.out.print(nxtArry[j].getAlarmSystem() + " " + nxtArry[j].getDevice() + " " + nxtArry[j].getAlarmTag() + " " + nxtArry[j].getAlarmDescriptorAsString() + " " + dT.toString());
            dT.setTime(lastCallStart);
            System.out.print(" (range : " + dT.toString());
            dT.setTime(lastCallStop);
            System.out.println(" to " + dT.toString() + ")");
          }
        }                
      }
      
      lastAcquiredTableEntry = nIndx;
      TAlarmMessage[] alms = cpyList.toArray(new TAlarmMessage[cpyList.size()]);
      
      return alms;

    }
  }
  /**
   * get the context filter used to generate this alarm set
   * @return the context filter
   */
  public String getContext() {
    return ctx;
  }
  /**
   * get time stamp when the alarms were last acquired
   * @return the last acquired time stamp
   */
  public long getLastAcquired() {
    return lastAcquired;
  }
  /**
   * get the alarm acquiring server destination
   * @return the server filter
   */
  public String getServer() {
    return srv;
  }
  /**
   * get the full subsystem string filter that generates this alarm set (wildcarded subsystem)
   * @return the subsystem filter
   */
  public String getSubsystem() {
    return sys;
  }
  /**
   * get whether to include terminated alarms in the returned set or not
   * @return true if terminated alarms are included
   */
  public boolean isIncludeTerminated() {
    return includeTerminated;
  }

  /**
   * set the flag whether to include terminated alarms into the acquired set or not
   * @param includeTerminated
   */
  public void setIncludeTerminated(boolean includeTerminated) {
    this.includeTerminated = includeTerminated;
  }

  /**
   * set whether the acquired set should include all alarms in their history or only the recent ones
   *
   * @param acquireAll
   */
  public void setAcquireAll(boolean acquireAll) {
    this.acquireAll = acquireAll;
  }

  /**
   * set whether the acquired set includes the alarms of hidden alarm systems
   * @param showHidden
   */
  public void setShowHidden(boolean showHidden) {
    this.showHidden = showHidden;
  }
  /**
   * clears the acquired alarm list from all alarm messages which are obsolete - i.e. older than
   * the back-history depth, in a single sweep.
   */
  public void clearNonRecent() {
    // Filtering works on a snapshot, outside the lock; each replacement takes the lock again. The
    // cut-off uses the wall clock, not timeNow.
    TAlarmMessage[][] alms = null;
    synchronized(almTbl){
      alms = almTbl.toArray(new TAlarmMessage[almTbl.size()][0]);
    }
    long oldAlarms = System.currentTimeMillis() - alarmDepth;
    for (TAlarmMessage[] nxtAlms : alms) {
      ArrayList<TAlarmMessage> list = new ArrayList<TAlarmMessage>(nxtAlms.length);
      for ( TAlarmMessage nxtAlm:nxtAlms ) {
        if ( nxtAlm.getTimeStamp() > oldAlarms ) { // keep recent alarms
          list.add(nxtAlm);
        }
      }
      if ( list.size() > 0 ) {
        // in place replace of the alarm set
        synchronized(almTbl) {
          // Arrays compare by reference, so indexOf finds exactly the snapshot set being replaced.
          int tblIndx = almTbl.indexOf(nxtAlms);
          if ( tblIndx >= 0 )
            almTbl.set(tblIndx, list.toArray(new TAlarmMessage[list.size()]));
        }
      }
      else { // remove current set; fully in-active now
        synchronized(almTbl) {
          almTbl.remove(nxtAlms);
        }
      }
    }
  }
  
  // class to intercept the asynchronous getAlarms() result
  private class GetAlarmsCallback implements TLinkCallback {
    TAlarmMessage[] ams  = null;
    public boolean pending = false;
    protected int  lastnalarms = 0;

    /**
     * processes the result of an asynchronous getAlarms() call
     */
    public void callback(TLink l) {
      int readoutStatus;
      if ( (readoutStatus = l.getLinkStatus()) !=  0 ) {
        MsgLog.log("GetAlarmsCallback", "getAlarms for " + l.getDeviceName() + " failed: " + TErrorList.toString(readoutStatus),readoutStatus,null,0);
        ams = null;
      }
      else {
        TDataType dt = l.getOutputDataObject();
        int loopLength = dt.getArrayLength();
        int nAlarms = dt.getCompletionLength();
        
        // almTimeStamp only advances on a successful readout. After a failed readout the same idle
        // stamp triggers another attempt.
        almTimeStamp = thisTimeStamp;

        // take over the readout time stamp if alarms were returned
        if ( nAlarms > 0 ) {
          // Only a non-empty result moves lastAcquired, which is the start of the next request
          // window.
          almTimeStamp = l.getLastTimeStamp();
          lastAcquired = l.getLastTimeStamp();
        }

        if ( debugOutput ) {
          Date dT = new Date(almTimeStamp);
          System.out.println(l.getDeviceName() + " " + loopLength + " alarms requested; " + nAlarms + " returned; alarm time " + dT.toString());
        }
        
        lastnalarms = nAlarms;
        if ( TLinkFactory.debugLevel > 0 ) {
          DbgLog.log("GetAlarmsCallback","getAlarms for " + l.getDeviceName() + " : " + nAlarms + " alarms returned ");
        }
        if ( nAlarms == 0 ) {
          ams = null;
        }
        else if ( nAlarms < loopLength ) {
          // Only the first completion-length entries hold results, so the array is trimmed before
          // sorting and storing.
          TAlarmMessage[] nAlms = new TAlarmMessage[nAlarms];
          for (int i = 0;i < nAlarms;i++) {
            nAlms[i] = ams[i];
          }
          ams = nAlms;
        }
        if ( ams != null ) 
          Arrays.sort(ams);  // sort in-place the new acquired alarms
        
        updateAlarmList(ams);
        // updateAlarmList always sets almStateChanged, so every successful readout leads to a
        // notification.
        if ( almStateChanged ) {
          needsToNotify = true;
          if ( TLinkFactory.debugLevel > 0 ) {
            DbgLog.log("GetAlarmsCallback","signal need to notify for " + l.getDeviceName());
          }
        }
      }
      pending = false;
      l.close();
    }
  }
}
