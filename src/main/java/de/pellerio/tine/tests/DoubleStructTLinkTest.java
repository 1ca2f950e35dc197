/*
 * Reads the SineInfo structure of one sine generator through two attached links that both deliver
 * into the same structure instance, with this class as the callback for both. The structure is a
 * local class whose fields are registered by name and then finalized with initDone. main runs for
 * about 25 seconds, closes only the second link and exits the JVM. Each callback sleeps 300 ms and
 * then prints either every member of the link's group or the link itself, each with a solo, parent
 * or dependent label.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.structUtils.TTaggedStructure;

public class DoubleStructTLinkTest implements TLinkCallback
{
   static DoubleStructTLinkTest instance = new DoubleStructTLinkTest();

   @SuppressWarnings("serial")
   public static void main(String[] args)
   {
	  final class SineInfo extends TTaggedStructure
      {
    	 float [] amplitude = new float[1];
    	 float [] frequency = new float[1];
    	 float [] noiseLevel= new float[1];
    	 float [] phase     = new float[1];
    	 int   [] numberCalls = new int[1];
    	 char  [] description = new char[64];

    	 SineInfo()
    	 {
    		super("SineInfo");
    		
    		// Fields are registered in this order under the given tag names, and initDone comes
    		// after the last addField.
    		addField(amplitude  ,"amplitude"  );
    		addField(frequency  ,"frequency"  );
    		addField(noiseLevel ,"noise"      );
    		addField(phase      ,"phase"      );
    		addField(numberCalls,"calls"      );
    		addField(description,"description");
    		
    		initDone();
    	 }
      }

      final SineInfo [] inputVal  = new SineInfo[1];
      inputVal[0] = new SineInfo();

      final TDataType iData = new TDataType(inputVal);
      // iData and oData wrap the same inputVal array, so both links fill the one SineInfo object
      // and a callback may print values written by the other link.
      final TDataType oData = new TDataType(inputVal);

      String server  = "/TEST/SineServer/SineGen0";
      String address = "SineInfo";

      TDataType syncdata = null;
      
      TLink lnk1 = new TLink(server, address, iData, 
    		                               syncdata,(short) 1);
      lnk1.attach((short) 3,instance,1000);
      System.out.println("attach link : "+lnk1.linkId);

      TLink lnk2 = new TLink(server, address, oData, null,(short) 1);
      lnk2.attach((short) 3,instance,1000);
      System.out.println("attach link : "+lnk2.linkId);

      int seconds=10;
      
      try
      {
      	// This 10 s wait plus the fifteen one-second sleeps below give 25 s in all.
      	Thread.sleep(1000*seconds);
      	
      }catch(InterruptedException e) {e.printStackTrace();}

      try{for (int i=0;i<15;i++) Thread.sleep(1000);}
      catch(InterruptedException e) {}
 
      // lnk1 stays attached; System.exit ends the process either way.
      lnk2.close();
      
      System.out.println(">>>>>>>>>>>> Terminating program <<<<<<<<<<<<<");
      System.exit(0);
   }

   @Override
   public void callback(TLink lnk)
   {
      if (isInside)
         System.out.println("callback is being re-entered!");
      
      isInside = true;
      
      long mytime = System.currentTimeMillis();
      System.out.println("callback at "+mytime);
      
      // The pause keeps each callback busy long enough for a concurrent delivery to reach the
      // isInside check.
      try                          {Thread.sleep(300);}
      catch(InterruptedException e){e.printStackTrace();}
      
      if (lnk.isGrouped())
      {
         TLink[] lnkgrp = lnk.getGroup().getMembers();
         
         System.out.println("grouped link return!");
            
         for (TLink glnk : lnkgrp)
         {
            final TDataType toutput = glnk.getOutputDataObject();
            
            String linkrole="(solo link) ";
            if (glnk.hasDependents()) linkrole="(parent link) ";
            else if (glnk.isBound() ) linkrole="(dependent link) ";  
               
            System.out.print("link : "+glnk.linkId+" <"+glnk.getLinkStatus()+"> "+linkrole);
            System.out.println("data @ "+toutput.getDataTimeStamp()+" : "+toutput.toString());
         }
      }
      else
      {
         final TDataType toutput = lnk.getOutputDataObject();
            
         String linkrole="(solo link) ";
         if (lnk.hasDependents()) linkrole="(parent link) ";
         else if (lnk.isBound() ) linkrole="(dependent link) ";  
            
         System.out.print("link : "+lnk.linkId+" <"+lnk.getLinkStatus()+"> "+linkrole);
         System.out.println("data @ "+toutput.getDataTimeStamp()+" : "+toutput.toString());
      }
      
      isInside = false;
   }

   boolean isInside = false;
}
