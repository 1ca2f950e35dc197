/*
 * Callback shared by several links that prints each delivery and flags unusual ones. isInside is
 * set around a 300 ms sleep and cleared at the end, so a second call arriving before the first
 * finishes prints a re-entry warning. Grouped links print every member's status and data. Single
 * links print one line, and also print "ah-ha!" for a "0.0 0" payload, a nonzero status or empty
 * text.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

public class DoubleLinkCallback implements TLinkCallback {

	boolean isInside = false;
	
	@Override
	public void callback(TLink link) 
	{

		if (isInside)
			System.out.println("callback is being re-entered!");
		isInside = true;
		System.out.println("callback at "+System.currentTimeMillis());
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (link.isGrouped())
		{
			TLink[] lnks = link.getGroup().getMembers();
			System.out.println("grouped link return!");
			for(TLink l:lnks)
			{
				TDataType dout = l.getOutputDataObject();
				System.out.print("link : "+l.linkId+" <"+l.getLinkStatus()+"> ");
				System.out.println("data @ "+dout.getDataTimeStamp()+" : "+dout.toString());
			}			
		}
		else
		{
			TDataType dout = link.getOutputDataObject();
			String dstr = dout.toString();
			if (dstr.contains("0.0 0"))
				System.out.println("ah-ha!");
			if (link.getLinkStatus() != 0)
				System.out.println("ah-ha!");
			if (dout.toString().length() == 0)
				System.out.println("ah-ha!");
			System.out.print("link : "+link.linkId+" <"+link.getLinkStatus()+"> ");
			System.out.println("data @ "+dout.getDataTimeStamp()+" : "+dout.toString());
		}
		isInside = false;
	}

}
