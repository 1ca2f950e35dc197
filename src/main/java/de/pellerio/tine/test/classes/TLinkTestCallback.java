/*
 * Logs each callback delivery through `DbgLog` under the tag TLinkTestCallback. For a grouped link
 * it writes one line per group member with its id, status and output data. Otherwise it writes a
 * single line for the link itself. "no data" is used whenever the output object is null.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.server.logger.DbgLog;

public class TLinkTestCallback implements TLinkCallback
{    
    public void callback(TLink link) {
        TDataType dout=null;        
        // Group members are logged individually, because a grouped link's callback stands for all
        // of its members, not just the link passed in.
        if (link.isGrouped()) {
            TLink[] grplst = link.getGroup().getMembers();
            
            DbgLog.log("TLinkTestCallback","link is grouped (" + grplst.length + " members)");
            for (int i=0; i<grplst.length; i++) {
                String msg = "link (" + grplst[i].linkId + ") <" + grplst[i].getLinkStatus() + "> : ";
                if ((dout=grplst[i].getOutputDataObject()) != null)
                    msg = msg.concat(dout.toString());
                else
                    msg = msg.concat("no data");
                DbgLog.log("TLinkTestCallback",msg);
            }
        } else {
            String msg = "link : " + link.linkId + " " + link.getLinkStatus();
            if ((dout=link.getOutputDataObject()) != null)
                msg = msg.concat(dout.toString());
            else
                msg = msg.concat("no data");
            DbgLog.log("TLinkTestCallback",msg);
        }
    }
}
