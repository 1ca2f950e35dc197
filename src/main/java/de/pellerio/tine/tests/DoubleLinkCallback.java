/*
 * Prints each link update it receives. For a grouped link, it prints every group member's id,
 * status, timestamp and data. For a single link, it first prints "ah-ha!" once for each of three
 * checks that holds: the text contains "0.0 0", the status is non-zero, or the text is empty. It
 * then prints the link's own line. The isInside flag brackets the body so that a call overlapping
 * a previous one prints a warning.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

public class DoubleLinkCallback implements TLinkCallback
{
	boolean isInside = false;

	@Override
	public void callback(TLink lnk)
	{
		if (isInside)
		    System.out.println("callback is being re-entered!");
		
		isInside = true;
		
		long mytime = System.currentTimeMillis();
		System.out.println("callback at "+mytime);
		
		// The 300 ms pause widens the window in which a second delivery can overlap this one.
		try                          {Thread.sleep(300);}
		catch(InterruptedException e){e.printStackTrace();}

		if (lnk.isGrouped())
		{
			TLink[] lnkgrp = lnk.getGroup().getMembers();
			
			System.out.println("grouped link return!");
				
			for (TLink glnk : lnkgrp)
			{
				final TDataType toutput = glnk.getOutputDataObject();
					
				System.out.print("link : "+glnk.linkId+" <"+glnk.getLinkStatus()+"> ");
				System.out.println("data @ "+toutput.getDataTimeStamp()+" : "+toutput.toString());
			}
		}
		else
		{
			final TDataType toutput = lnk.getOutputDataObject();
			
			if (toutput.toString().contains("0.0 0")) System.out.println("ah-ha!");
			if (lnk.getLinkStatus() != 0)             System.out.println("ah-ha!");
			if (toutput.toString().length() == 0)     System.out.println("ah-ha!");

			
			System.out.print("link : "+lnk.linkId+" <"+lnk.getLinkStatus()+"> ");
			System.out.println("data @ "+toutput.getDataTimeStamp()+" : "+toutput.toString());
		}
		
		isInside = false;
	}

}
