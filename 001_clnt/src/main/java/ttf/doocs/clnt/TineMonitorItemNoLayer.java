/*
 * Handles link callbacks. On link status 25 or 14 it queries the property's size and format,
 * re-attaches the link with a matching output object and returns, so a later callback carries
 * usable data. Otherwise it copies the output object into result via EqCall.Tine2Doocs or records
 * the link error, then notifies callBackFct only if it is an EqCallback.
 */
package ttf.doocs.clnt;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

public class TineMonitorItemNoLayer extends MonitorItem implements TLinkCallback {

    TLink link;

    public void callback(TLink link) {
        boolean noprop = false;
        int err = link.getLinkStatus();
        if (err == 25 || err == 14) {
            TPropertyQuery[] data = TQuery.getPropertyInformation(
                    link.getContext(), link.getDeviceServer(),
                    link.getDeviceName(), link.getProperty(), 500);
            if (data != null) {
                // re-attach with an output object matching the queried property
                link.setOutputDataObject(new TDataType(data[0].prpSize,
                        (short) data[0].prpFormat));
                // The attach interval is rate times 1000, e.g. rate 0.5 gives 500.
                link.attach(callMode, this,
                        (int) (rate * 1000));
                return;
            } else { // property cannot be queried
                result.error(234, "Cant't query property");
                noprop = true;
                // Zeroing err makes the noprop path keep the 234 error rather than overwrite it
                // with the link error, and skips conversion.
                err = 0;
            }
        }
        try {
            // DataOut
            TDataType dout = link.getOutputDataObject();
            if (result.get_Block() == null) {
                return;
            }

            if (err != 0) {
                statusOK = false;
                result.error(err, link.getLastError());
            } else if (!noprop) {
                synchronized (this) {
                    result.error(0, "");
                    EqCall.Tine2Doocs(dout, result, first);
                    statusOK = true;
                }
            }
            if (callBackFct != null && callBackFct instanceof ttf.doocs.clnt.EqCallback) {
                callBackFct.dataCallback(result, userDataObj);
            }
            if (once && result.error() == 0) {
                update = false;
            }
        } catch (Exception ex) {
            statusOK = false;
            ex.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws java.lang.Throwable {
        super.finalize();
    }

}
