/*
 * Reads a status property into a bitfield and prints every named field once a second. The
 * TBitfield fetches and registers its field definitions from the server, and the same object is
 * wrapped in the link's output data type. Data arriving for the attached link therefore lands in
 * v[0], which both the main loop and the callback read.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.bitfieldUtils.TBitfield;
import de.pellerio.tine.bitfieldUtils.TField;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

public class BitfieldTLinkTest implements TLinkCallback {

	static BitfieldTLinkTest instance = new BitfieldTLinkTest();
	static TBitfield[] v = new TBitfield[1];
	
    public static void main(String[] args) 
    {
		TField[] flds  = null;
		TBitfield bf = new TBitfield("StsBits",(short)51);
		bf.acquireAndRegisterFields("/TEST/WinSineServer");
    	
		flds = bf.getFields();
		v[0] = bf;
		
		TLink lnk1 = new TLink("/TEST/WinSineServer/SineGen0","Status",new TDataType(v),null,(short)1);
		lnk1.attach((short)3, instance, 1000);
		System.out.println("attach link : "+lnk1.linkId);
		
		try 
		{
			for(int i=0;i<100;i++)
			{
				System.out.println("Cycle : "+i);
				Thread.sleep(1000);
				// Each field is looked up by name in v[0], the object the link writes into, so the
				// printed values follow the latest update.
				for (int k=0;k<flds.length;k++)
				{
					String sf = flds[k].getName();
				    System.out.println(""+sf+" : "+v[0].getField(sf));
				}
			}

		} 
		catch (InterruptedException e) 
		{
		}

		System.out.println("Terminating program");	
        System.exit(0);			
    }

	@Override
	public void callback(TLink link) {
		
		System.out.println("bitfield : "+v[0].toString());
	}

}
