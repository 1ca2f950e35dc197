/*
 * Runs attached links and repeated synchronous calls side by side, with every attached link
 * reporting through one DoubleLinkCallback. lnk1 is attached at 500 ms before the loop, and tst2
 * is created and attached on pass 1. lnk2 executes once before the loop and once on each of 15
 * passes, one second apart. tst2 is cancelled on pass 4 and lnk1 on pass 8, so cancellation
 * happens while calls continue.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

public class DoubleTLinkTest 
{

    static DoubleLinkCallback cb = new DoubleLinkCallback();
	
    public DoubleTLinkTest()
    {
    }
    
    public static void main(String[] args) 
    {
    	
    	float[] amp1 =  new float[1];
    	float[] amp2 =  new float[1];
		// Both arrays are new, so this prints 0.0 for each value.
		System.out.println("1 : "+amp1[0]+" 2 : "+amp2[0]);
		float[] sinbuf = new float[1];
		float[] sinbuf1 = new float[1];
		TDataType dout = new TDataType(sinbuf);
		TDataType dout1 = new TDataType(sinbuf1);
		TDataType din = null;
		TDataType din1 = null;
		TLink tst2 = null;
		
		String devnam = "/LINAC2/PiConditions/SKGun";
		String devprp = "displayState";
		TLink lnk1 = new TLink(devnam,devprp,dout,din,(short)1);
		lnk1.attach((short)3, cb, 500);
		System.out.println("attach link : "+lnk1.linkId);
		
		TLink lnk2 = new TLink(devnam,devprp,new TDataType(amp2),null,(short)1);
		int cc = lnk2.execute();
		System.out.println("execute status "+lnk2.getLastError()+" cc "+cc);
		// The timestamp printed and the data shown both come from lnk2's output data object.
		System.out.println("data @ "+lnk2.getOutputDataObject().getDataTimeStamp()+" : "+lnk2.getOutputDataObject().toString());
		
		try 
		{
			for(int i=0;i<15;i++)
			{
				cc = lnk2.execute();
				System.out.println("execute status "+lnk2.getLastError()+" cc "+cc);
				System.out.println("data @ "+lnk2.getOutputDataObject().getDataTimeStamp()+" : "+lnk2.getOutputDataObject().toString());
				if (i==1)
				{				
					tst2 = new TLink("/TEST/LxSineGen/SineGen0","Amplitude",dout1,din1,(short)1);
					tst2.attach((short)3, cb, 500);
					System.out.println("attach link : "+tst2.linkId);
				}
				// Pass 4 comes after pass 1, so tst2 exists by the time it is cancelled; each pass
				// matches at most one of the i checks.
				if (i==8)
				{
					System.out.println("terminating 1st link");
					if (lnk1 != null)
						lnk1.cancel();
				}
				if (i==4)
				{
					System.out.println("terminating 2nd link");
					if (tst2 != null)
						tst2.cancel();
				}
				
				if (i>9)
					System.out.println("Cycle : "+i);
				Thread.sleep(1000);
			}
		} 
		catch (InterruptedException e) 
		{
		}

		lnk2.close();
		System.out.println("Terminating program");
        System.exit(0);
    }
}
