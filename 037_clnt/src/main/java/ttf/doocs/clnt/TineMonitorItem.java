/*
 * Receives TINE channel read events, converts them into the shared result data and passes that
 * result to the registered callback through forward(). updateValue converts the raw value with
 * EqCall.Tine2Doocs, while updateError and channelError map failure statuses to an error code and
 * text. Each of these handlers calls forward() while holding this item's monitor, so result and
 * statusOK change in one locked step with the callback. The write callbacks and the deprecated
 * Channel overloads do nothing.
 */
package ttf.doocs.clnt;

import de.pellerio.tine.accesslayer.Channel;
import de.pellerio.tine.accesslayer.ChannelListener;
import de.pellerio.tine.accesslayer.ChannelReadEvent;
import de.pellerio.tine.definitions.TErrorList;

public class TineMonitorItem extends MonitorItem implements ChannelListener {

  Channel channel;

  /**
   * Callers hold the lock on this. In once mode, update is cleared only after a delivery with
   * error 0, so a failed first read keeps the item active.
   */
  private void forward() {
    if (callBackFct != null) {
      callBackFct.dataCallback(result, userDataObj);
    }

    if (once) {
      if (result.error() == 0) {
        update = false;
      }
    }

  }

  @Override
  public void writeFailed(String string, Object o, int i) {
  }

  @Override
  public void writeCompleted(String string, Object o) {
  }

  @Override
  @Deprecated
  public void updateValue(Channel channel) {
  }

  @Override
  @Deprecated
  public void updateErrorStatus(Channel channel) {
  }

  @Override
  public void channelError(String message, Throwable cause) {
    // Records the message under code 234 without touching statusOK, then delivers it like any
    // other update.
    result.error(234, message);
    synchronized (this) {
      forward();
    }
  }

  @Override
  public void updateValue(ChannelReadEvent event) {
    // With no data block there is nothing to fill, so the event is dropped and no callback fires.
    if (result.get_Block() == null) {
      return;
    }

    synchronized (this) {
      // Clears any earlier error first, so a recovered channel reports success.
      result.error(0, "");
      EqCall.Tine2Doocs(event.getRawValue(), result, first);
      this.statusOK = true;
      forward();
    }
  }

  @Override
  public void updateError(ChannelReadEvent event) {
    final int status;
    status = event.getStatus();

    synchronized (this) {
      // For status 38, data is still converted when the completion length is positive; otherwise
      // it becomes error 101 with the event's status text. statusOK is left as it was in both
      // cases.
      if (status == 38) {
        if (event.getRawValue().dCompletionLength > 0) { // data still usable
          EqCall.Tine2Doocs(event.getRawValue(), result, first);
          result.error(0, "");
        } else {
          result.error(101, event.getStatusString());
        }
      } else if (!TErrorList.hasData(status)) {
        this.statusOK = false;

        if (status == 64) {
          result.error(status, "ill. location");
        } else if (status == 113) {
          result.error(status, "unav.: blacklisted");
        } else if (status == 36) {
          result.error(status, "ill. property");
        } else {
          result.error(status, event.getStatusString());
        }
      }
      forward();
    }
  }

}
