/*
 * Runs one polling thread per server name that reads each registered MonitorItem through its
 * EqCall once the item's rate period has passed, then passes the result to the item's callback.
 * find keeps the static registry, add registers items and starts the thread, and the loop drops
 * items marked for removal, backs off after timeouts and stops itself once its list stays empty.
 */
package ttf.doocs.clnt;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorServer extends Thread {

  public long tLastRead;
  public long defaultTimeOut;
  public long maxTimeOut;
  public long actualTimeOut;
  public boolean statusOK;
  public int delay;
  public EqCall eq;
  public String svrName;
  private CopyOnWriteArrayList<MonitorItem> mons = new CopyOnWriteArrayList<MonitorItem>();
  private final static CopyOnWriteArrayList<MonitorServer> servers = new CopyOnWriteArrayList<MonitorServer>();
  boolean doStop=false;

  public MonitorServer(String name) {
    eq         = new EqCall();
    svrName    = name;
    statusOK   = true;
    tLastRead  = 0L;
    defaultTimeOut = 1500; // default timeout 1500 ms
    maxTimeOut = 2 * defaultTimeOut;
    actualTimeOut = defaultTimeOut;
    delay = 33; 
  }

  public static synchronized MonitorServer find(String name) {
    MonitorServer svr = null;
    
    Iterator<MonitorServer> it = servers.iterator();
    while ( it.hasNext() ) {
      svr = it.next();
      // name acts as a regular expression that must match the whole svrName, so '.' matches any
      // character; with no match a new, not yet started server is registered.
      if(svr.svrName.matches(name) ) return svr;
    }

    svr = new MonitorServer(name);
    servers.add(svr);
    if(servers.size() == 1000 ) System.out.println("MonitorServer: Number of booked servers = 1000 !!!!!!!!!");
    return svr;
  }

  public synchronized void add(MonitorItem mon){
    if (doStop) {
      MonitorServer svr = find(svrName);
      if (svr != this) svr.add(mon);
      return;
    }

    boolean foundIt = false;
    for(MonitorItem monitorItem : mons) {
      if( monitorItem == mon)
      {
        foundIt = true;
        break;
      } 
    }
    
    if ( !foundIt ) {
      if ( Monitoring.monDebug ) {
        if ( mon.adr != null ) System.out.println("add Mon="+ mon.adr.show_adr());
        else System.out.println("add new Mon=");
      }
      mons.add(mon);
    }
    // The thread starts with the first item; once it has stopped, add hands the item to the server
    // now registered under its name.
    if ( !this.isAlive() ) {
      this.setName("SvrMon: "+ this.svrName);
      this.start();
    }
  }

  public void remove(MonitorServer svr){
    servers.remove(svr);
  }

  @Override
  public void run() {
    MonitorItem mi;
    long lastRun, upd,dt;
    boolean svrTry;
    int countZeroMons = 0;
    
    while ( !doStop ) {
      try{
        for ( int i=0; i < mons.size(); i++ ) {
          mi = mons.get(i);
          // Items flagged markRemove, such as once-items after their callback, are dropped before
          // polling.
          if ( mi.markRemove ) {
            if ( Monitoring.monDebug ) {
              if ( mi.adr != null ) System.out.println("remove Mon from list="+ mi.adr.show_adr() + "  ID=" + mi.idNo);
              else System.out.println("remove Mon (addr=null) from list idx="+ i);
            }
            mons.remove(i);
          }
        }

      Iterator<MonitorItem> it = mons.iterator();
      
      while( it.hasNext() ) {
        MonitorItem cL = it.next();
        lastRun = System.currentTimeMillis();
        if ( cL == null ) continue;
        if ( cL.update ) {
          cL.counter--;
          // rate is in seconds: with rate 1.0 and a last read at 5000 ms, the item is due from
          // 6001 ms.
          upd = (long) (cL.rate* 1000.0f);
          dt = cL.tLastRead + upd;
          dt = dt - lastRun;
          svrTry = statusOK;
          // After a timeout the server is tried again only once actualTimeOut ms have passed since
          // its last read.
          if ( !svrTry ) svrTry = tLastRead + actualTimeOut < lastRun;
          if ( (dt < 0) && !cL.markRemove && svrTry) {
            cL.counter = cL.count;
            if ( cL.info != null ) cL.info.nextRetry = 0;
            cL.tLastRead = lastRun;
            eq.get(cL.adr, cL.id, cL.result);
            synchronized (cL) {
              tLastRead = cL.tLastRead = System.currentTimeMillis();
              if ( cL.result.error()  == 111) { // timeout error
                // The first timeout resets the wait to 1500 ms; each later one multiplies it by
                // 1.1 with truncation, 1500, 1650, 1815, 1996 and on, until it first reaches
                // maxTimeOut, the last step giving 3212.
                if ( statusOK ) { // new timeout
                  actualTimeOut = defaultTimeOut;
                }
                else {
                  if ( actualTimeOut < maxTimeOut ) {
                    actualTimeOut = (long) (actualTimeOut* 1.1); 
                  }
                }
                statusOK = false;
                cL.statusOK = false;
              }
              else {
                statusOK    = true;
                cL.statusOK = true;

              }
              // A once item stops updating after its first error-free read; if it has a callback,
              // it is marked for removal after that call whatever the error.
              if( cL.once && cL.result.error() == 0 ) {
                cL.update = false;
              }
              if ( cL.callBackFct != null && cL.callBackFct instanceof EqCallback ) {
                cL.callBackFct.dataCallback( cL.result, cL.userDataObj);
                if( cL.once ) {
                  cL.markRemove = true;
                  cL.update = false;
                }
              }	
            }
          }
        }
      }
      sleep(delay);
      }
      catch ( InterruptedException ex ) {
        ex.printStackTrace();
      }
      catch ( Exception e ) {
        e.printStackTrace();
        try { sleep(delay); } catch ( InterruptedException ie ) { ie.printStackTrace(); }
      }
      
      // Each pass sleeps delay ms, so about 61 empty passes, roughly 2 s, end the thread; the
      // recheck runs under the lock add holds, so an item added meanwhile keeps the server alive.
      if( mons.isEmpty()) countZeroMons++;
      else countZeroMons = 0;
      if(countZeroMons > 60) {
        synchronized (this) {
          if ( mons.isEmpty() ) {
            remove(this);
            doStop = true;
          }
        }
      }
    }
  }
}
