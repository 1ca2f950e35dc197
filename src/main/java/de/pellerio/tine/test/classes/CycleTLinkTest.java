/*
 * Attaches a link to a cycle counter property and prints each delivered value with the link's last
 * timestamp. The one-element cycle array is wrapped as output data, so each callback reads the
 * value the link stored there. main only sleeps in 10 ms steps and exits when interrupted.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

import java.util.Date;

public class CycleTLinkTest implements TLinkCallback 
{

	private static CycleTLinkTest instance;
	private static int[] cycle = new int[1];
	
    public static void main(String[] args) 
    {
    	System.out.println("cycle call");
    	instance = new CycleTLinkTest();
    	TDataType dout = new TDataType(cycle);
    	TLink cycleLnk = new TLink("/LINAC2/Bunche_L2/Board3","CycleCounter",dout,null,(short)1);
    	cycleLnk.attach((short)6,instance,1000);
    	try {
			while(true)
				Thread.sleep(10);
		} catch (InterruptedException e) {
			System.exit(0);
		}
    	
    }

	@Override
	public void callback(TLink link)
	{
		System.out.println("cycle "+cycle[0]+" "+(new Date(link.getLastTimeStamp()).toString()));
	}

}
