/*
 * Tracks which background activities are running as volatile flags and folds them into one State
 * for listeners. Each setter stores its flag and then calls fireStateChanged. That method
 * recomputes the state through initializeState under the object's lock and notifies the registered
 * StateMachineListener instances only when the result differs from the last one sent.
 * fireBrokenState sends BROKEN on its own path, and getState returns the last computed value
 * without locking.
 */
package de.pellerio.tine.apps.fecrc;

import com.cosylab.util.ListenerList;

public class StateMachine {

  private volatile boolean isPingAll = false;
  private volatile boolean searchingFecs = false;
  private volatile boolean readingDebugData = false;
  private volatile boolean readingContracts = false;  
  private volatile boolean readingClients = false;
  private volatile boolean readingAlarms = false;
  private volatile boolean readingNAlarm = false;
  private volatile boolean readingActivity = false;
  private volatile boolean readingStats = false;
  private volatile boolean readingLogFile = false;
  private volatile boolean gettingLogFiles = false;
  /**
   * Last state computed by fireStateChanged; it starts at NORMAL, matching all flags false, and is
   * volatile so getState can read it without the lock.
   */
  private volatile State lastState = State.NORMAL;
  
  private ListenerList listeners = new ListenerList(StateMachineListener.class);
  
  public void addStateMachineListener(StateMachineListener listener) {
    listeners.add(listener);
  }

  public void removeStateMachineListener(StateMachineListener listener) {
    listeners.remove(listener);
  }
  
  /**
   * Picks the state by fixed priority: FEC, then PING, then PROPERTY if any of the eight reading
   * or log flags checked here is set, else NORMAL; for example, searchingFecs and readingStats
   * both true gives FEC.
   */
  private synchronized State initializeState() {
    if(searchingFecs)
      return State.FEC;
    else if(isPingAll)
      return State.PING;
    else if(readingContracts 
        || readingClients
        || readingAlarms
        || readingNAlarm
        || readingActivity
        || readingStats
        || readingLogFile 
        || gettingLogFiles)
      return State.PROPERTY;
    else
      return State.NORMAL;
  }
  
  public State getState() {
    return lastState;
  }
  
  protected synchronized void fireStateChanged() {
    State s = initializeState();
    // An unchanged state sends no event, so repeated setter calls with the same outcome stay
    // silent.
    if(s == lastState)
      return;
    lastState = s;
    StateMachineListener[] lis = (StateMachineListener[])listeners.toArray();
    StateMachineEvent e = new StateMachineEvent(this, s);
    // Listeners run on the caller's thread while this object's lock is held.
    for(StateMachineListener l : lis) {
      l.stateChanged(e);
    }
  }

  /**
   * Sends BROKEN without touching lastState, so a later fireStateChanged that computes the same
   * state as before sends nothing.
   */
  protected synchronized void fireBrokenState() {
    StateMachineListener[] lis = (StateMachineListener[])listeners.toArray();
    StateMachineEvent e = new StateMachineEvent(this, State.BROKEN);
    for(StateMachineListener l : lis) {
      l.stateChanged(e);
    }
  }
  
  public boolean isGettingLogFiles() {
    return gettingLogFiles;
  }
  public void setGettingLogFiles(boolean gettingLogFiles) {
    this.gettingLogFiles = gettingLogFiles;
    fireStateChanged();
  }
  public boolean isReadingActivity() {
    return readingActivity;
  }
  public void setReadingActivity(boolean readingActivity) {
    this.readingActivity = readingActivity;
    fireStateChanged();
  }
  public boolean isReadingAlarms() {
    return readingAlarms;
  }
  public void setReadingAlarms(boolean readingAlarms) {
    this.readingAlarms = readingAlarms;
    fireStateChanged();
  }
  public boolean isReadingClients() {
    return readingClients;
  }
  public void setReadingClients(boolean readingClients) {
    this.readingClients = readingClients;
    fireStateChanged();
  }
  public boolean isReadingContracts() {
    return readingContracts;
  }
  public void setReadingContracts(boolean readingContracts) {
    this.readingContracts = readingContracts;
    fireStateChanged();
  }
  public boolean isReadingDebugData() {
    return readingDebugData;
  }
  public void setReadingDebugData(boolean readingDebugData) {
    this.readingDebugData = readingDebugData;
    fireStateChanged();
  }
  public boolean isReadingLogFile() {
    return readingLogFile;
  }
  public void setReadingLogFile(boolean readingLogFile) {
    this.readingLogFile = readingLogFile;
    fireStateChanged();
  }
  public boolean isReadingNAlarm() {
    return readingNAlarm;
  }
  public void setReadingNAlarm(boolean readingNAlarm) {
    this.readingNAlarm = readingNAlarm;
    fireStateChanged();
  }
  public boolean isReadingStats() {
    return readingStats;
  }
  public void setReadingStats(boolean readingStats) {
    this.readingStats = readingStats;
    fireStateChanged();
  }
  public boolean isSearchingFecs() {
    return searchingFecs;
  }
  public void setSearchingFecs(boolean searchingFecs) {
    this.searchingFecs = searchingFecs;
    fireStateChanged();
  }
  
  /**
   * Clears every flag except isPingAll and fires once, so listeners see at most one change; an
   * active ping-all still yields PING.
   */
  public void reset() {
    searchingFecs = false;
    readingDebugData = false;
    readingContracts = false;  
    readingClients = false;
    readingAlarms = false;
    readingNAlarm = false;
    readingActivity = false;
    readingStats = false;
    readingLogFile = false;
    gettingLogFiles = false;
    fireStateChanged();
  }
  public boolean isPingAll() {
    return isPingAll;
  }
  public void setPingAll(boolean isPingAll) {
    this.isPingAll = isPingAll;
    fireStateChanged();
  }
  
}
