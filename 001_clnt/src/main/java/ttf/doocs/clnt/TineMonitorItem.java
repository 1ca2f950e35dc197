/*
 * Adapts channel callbacks into this monitor item: each data, error-status or channel-error event
 * writes its outcome into the inherited result, then forward() passes result to the registered
 * callback. For a one-shot item, the first delivery with error 0 clears update.
 */
package ttf.doocs.clnt;

import de.pellerio.tine.accesslayer.Channel;
import de.pellerio.tine.accesslayer.ChannelCallback2;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

public class TineMonitorItem extends MonitorItem implements ChannelCallback2{
    
	Channel channel;
	
	private void forward()
	{
	    if (callBackFct != null)
	        callBackFct.dataCallback(result, userDataObj);
	    // Clearing update only when error is 0 keeps a one-shot monitor active until a good value
	    // arrives.
	    if (once && result.error() == 0)
	        update = false;
	}
	
	public void writeFailed(String device, Object userInfo, int status) {
	}
	
	public void writeCompleted(String device, Object userInfo) {
	}

	@Deprecated
	public void updateValue(Channel c) {/*IGNORE DEPRECATED*/}

	@Deprecated
	public void updateErrorStatus(Channel c) {/*IGNORE DEPRECATED*/}
	
	public void channelError(String message, Throwable cause) {
		result.error(234, message);
		forward();
	}
	
	public void updateValue(Channel c, TDataType t) {
		if (result.get_Block() == null)
			return;
		synchronized (this) {
			result.error(0, "");
			EqCall.Tine2Doocs(t, result, first);
			statusOK = true;
		}
		forward();
	}
	
	public void updateErrorStatus(Channel ch, TDataType t, int errorStatus) {
		if (errorStatus == 38) {
			synchronized (this) {
				// With status 38, partial data (completion length above zero) is still converted
				// and reported as success; with none, error 101 is set.
				if (t.dCompletionLength > 0) {
					EqCall.Tine2Doocs(t, result, first);
					result.error(0, "");
				}
				else 
					result.error(101, TErrorList.getErrorString(errorStatus));
			}
		} else if (!TErrorList.hasData(errorStatus)){
	            statusOK=false;
	            result.error(errorStatus, TErrorList.getErrorString(errorStatus));
	    }
		forward();		
	}
}
