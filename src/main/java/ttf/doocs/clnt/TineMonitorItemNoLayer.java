/*
 * Handles TLink callbacks: it reads the link status and either rebuilds the link or converts its
 * output into the result. For status 25 or 14 it queries the property layout with a 500 timeout
 * and builds the output object from the first entry. It then re-attaches with the same mode and
 * rate and returns without a callback. Otherwise it stores the data or the error, calls back, and
 * in once mode clears update after a success. Exceptions are printed and set statusOK to false.
 */
package ttf.doocs.clnt;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

public class TineMonitorItemNoLayer extends MonitorItem implements TLinkCallback {

  TLink link;

  @Override
  public void callback(final TLink link) {
    boolean calback_allowed = true;
    int err;

    err = link.getLinkStatus();

    if ((err == 25) || (err == 14)) {
      // unknown data format ->get it and create a new link
      TPropertyQuery[] tp = TQuery.getPropertyInformation(link.getContext(), link.getDeviceServer(),
              link.getDeviceName(), link.getProperty(), 500);

      if (tp != null) {
        // Only the first query entry sets the size and format.
        link.setOutputDataObject(new TDataType(tp[0].prpSize, (short) tp[0].prpFormat));
        // rate is scaled to milliseconds before truncation: 2.7 gives 2700.
        link.attach(callMode, this, ((int) (rate * 1000)));
        return;
      } else {
        // Zeroing err skips the error branch, and calback_allowed stops a conversion that would
        // clear error 234. The callback still receives that error.
        calback_allowed = false;
        result.error(234, "Cant't query property");
        err = 0;
      }
    }

    try {
      final TDataType dataOut = link.getOutputDataObject();

      // This check also ends a failed-query pass without any callback when no block exists.
      if (result.get_Block() == null) {
        return;
      }

      if (err != 0) {
        this.statusOK = false;
        result.error(err, link.getLastError());
      } else if (calback_allowed) {
        synchronized (this) {
          result.error(0, "");
          EqCall.Tine2Doocs(dataOut, result, first);
          this.statusOK = true;
        }
      }
      if ((this.callBackFct != null) && (this.callBackFct instanceof EqCallback)) {
        this.callBackFct.dataCallback(result, this.userDataObj);
      }

      if (once) {
        if (result.error() == 0) {
          update = false;
        }
      }
    } catch (Exception ex) {
      this.statusOK = false;
      ex.printStackTrace();
    }
  } // callback()

}
