/*
 * Holds a sync producer node's on/off flag and period, starting off with a period of 1000, and
 * refreshes them from a link callback. On success the callback stores both values, fires a node
 * change and updates the status labels. A link or read error leaves the stored state as it was.
 */
package brabeNor;

import de.pellerio.tine.client.TLink;

public class SyncProducer extends Node {

  private boolean on;
  private int period;

  public SyncProducer() {
    setOn(false);
    setPeriod(1000);
    setName("SYNC producer");
  }

  public void setOn(boolean on) {
    this.on = on;
  }

  public boolean getOn() {
    return on;
  }

  public void setPeriod(int period) {
    this.period= period;
  }

  public int getPeriod() {
    return period;
  }

  public void showControlPanel() {
    TicomView.BrabeNor.showSyncControlPanel(this);
  }

  public void callback(TLink lnk) {
    int[] data = new int[2];         // on/off, period

    if (lnk.getLinkStatus() != 0) {
      System.out.println( "Link Error (SyncProducer): "+lnk.getLastError() );
      TicomView.BrabeNor.JLabel_Status1.setText( lnk.getLastError() );
    } else {
      int error;
      // The output is read as two ints, flag then period; any positive flag counts as on.
      if ((error = lnk.getOutputDataObject().getData(data)) == 0) {
        setOn( data[0] > 0 ? true : false );
        setPeriod( data[1] );
        fireNodeChanged( new NodeChangedEvent() );
        TicomView.BrabeNor.JLabel_syncOnOff.setText(data[0] == 0 ? "NO" : "YES");
        TicomView.BrabeNor.JLabel_syncPeriod.setText(Integer.toString(data[1]));
        TicomView.BrabeNor.JLabel_Status1.setText( lnk.getLastError() );
      } else {
        System.out.println("Error reading Sync State:"+error);
      }
    }
  }
}
