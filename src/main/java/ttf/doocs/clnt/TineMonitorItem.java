/*
 * Turns channel callbacks into the inherited result: updateValue converts fresh raw data,
 * updateErrorStatus keeps partial data or records an error, and channelError records a message.
 * Each path ends in forward, which passes result to the registered callback.
 */
package ttf.doocs.clnt;

import de.pellerio.tine.accesslayer.Channel;
import de.pellerio.tine.accesslayer.ChannelCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

public class TineMonitorItem extends MonitorItem implements ChannelCallback
{
    Channel channel;

    /**
     * With once set, update is cleared only after an error-free delivery, so it stays set after a
     * failed one-shot read.
     */
    private void forward()
    {
        if (callBackFct!=null) callBackFct.dataCallback(result, userDataObj);
        if (once && result.error()==0) update=false;
    }

    //****************************************************************************************************
    // channel callbacks

    public void writeFailed(String address, Object value, int linkStatus)
    {
    }

    public void writeCompleted(String address, Object value)
    {
    }

    public void updateValue(Channel channel)
    {
        TDataType dout;

        // Updates arriving before a result block exists are dropped without forwarding.
        if (result.get_Block()==null) return;
        dout=channel.getRawValue();

        synchronized(this)
        {
            result.error(0,"");
            EqCall.Tine2Doocs(dout,result,first);
            statusOK=true;
        }
        forward();
    }

    public void updateErrorStatus(Channel channel)
    {
        TDataType dout;
        int err=channel.getStatus();

        if (err==38)  // status 38: the data buffer may still carry a partial result
        {
            synchronized(this)
            {
                dout=channel.getRawValue();
                // A non-zero completion length means data arrived, so it is converted; otherwise
                // error 101 is set.
                if (dout.dCompletionLength>0)
                {
                    EqCall.Tine2Doocs(dout,result,first);
                    result.error(0,"");
                }
                else result.error(101,TErrorList.getErrorString(err));
            }
        }
        else
        {
            // Statuses that still carry data leave result untouched but are still forwarded.
            if (!TErrorList.hasData(err))
            {
                statusOK=false;
                result.error(err,TErrorList.getErrorString(err));
            }
        }
        forward();
    }

    public void channelError(String message, Throwable cause)
    {
        result.error(234,message);
        forward();
    }

}
