/*
 * Prints one timestamp after a link to SRVSTARTTIME has been attached for every device server of
 * one FEC, and another once each link has delivered. The callback closes each link on its first
 * delivery and counts it. When the count equals the number of links, it prints the second
 * timestamp. main itself sleeps forever.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.startup.TInitializerFactory;

public class FECPingTest implements TLinkCallback 
 {
   int nreturned = 0;
    
   public static void main(String[] args)
   {
      final int bufSize = 256000;
      // The receive buffer size is set before any link is created.
      TInitializerFactory.getInstance().getInitializer().setClnRcvBufferSize(bufSize);
      
      String fec = "LINAC2";
      
      String[] devices = TQuery.getDeviceServers(fec);
      
      // nlinks is set before any attach, so the callback compares against the final count; with no
      // servers, no callback runs and the done line never appears.
      nlinks = devices.length;
      
      TLink [] lnk = new TLink[nlinks];
      
      for (int i=0;i<nlinks;i++)
      {
         String dname = "/"+fec+"/"+devices[i];

         lnk[i] = new TLink(dname,"SRVSTARTTIME",
                                       new TDataType(1,(short)3),null,(short)1);
         
         lnk[i].attach((short)3,instance,1000);
      }
      
      System.out.println("@ "+System.currentTimeMillis()+" all links are out there");

      while (true)
      {
         try
         {
            Thread.sleep(10);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      }
   }

   private static final int SINEBUF_SIZE = 1024;
   private static FECPingTest instance = new FECPingTest();
   
   private static int nlinks=0;
   
   @Override
   public void callback(TLink lnk)
   {
      lnk.close();
      
      nreturned++;
      if (nreturned == nlinks)
      System.out.println("@ "+System.currentTimeMillis()+" we're done");
   }
}
