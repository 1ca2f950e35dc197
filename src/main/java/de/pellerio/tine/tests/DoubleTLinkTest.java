/*
 * Creates up to three links to numbered instances of one device. Each link is set up by a
 * StartLink object whose run method main calls directly, so the calls execute one after another on
 * the main thread and take indices 0, 1 and 2. A base mode of 1 polls the link forever with
 * executeAndClose; any other non-zero mode attaches it with this class as the callback. main then
 * sleeps in an endless loop, and only an interrupt leads to closing the links and exiting.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TMode;

public class DoubleTLinkTest implements TLinkCallback
{
   public static void main(String[] args)
   {
      instance.new StartLink(3).run();
      instance.new StartLink(3).run();
      instance.new StartLink(3).run();

      try
      {
         Thread.sleep(1000);
      }
      catch (Exception e)
      {}

      try
      {
         while (true)
         {
            Thread.sleep(10000);
         }
      }
      catch (InterruptedException e)
      {
         e.printStackTrace();
      }

      for (TLink lnk : lnks)
      {
         if (lnk != null)
            lnk.close();
      }
      System.out
            .println(">>>>>>>>>>>> Terminating program <<<<<<<<<<<<<");
      System.exit(0);
   }

   @Override
   public void callback(TLink lnk)
   {
      // Any link that is not bound is labelled parent link, including one with no dependents.
      System.out.println(lnk.getFullDeviceNameAndProperty() + " => "
            + ((lnk.isBound()) ? "bound link: " : "parent link: ")
            + lnk.getLinkStatus() + " -> "
            + lnk.getOutputDataObject().toString(10));
   }

   private class StartLink extends Thread
   {
      int mode = 0;

      StartLink(int startmode)
      {
         mode = startmode;
      }

      @Override
      public synchronized void run()
      {
         System.out.println("run thread " + getName());

         // num is read from the shared counter before the counter is incremented, and the check
         // keeps it within the ten slots of lnks.
         int num = nlinks;
         if (num >= 10)
            return;

         // A base mode of 0 returns before the counter or the array is touched, so the slot stays
         // null, and the closing loop in main skips null slots.
         short actmode = TMode.getBaseMode(mode);
         if (actmode == 0)
            return;

         nlinks++;

         String dname = devname + "#" + num;

         TDataType mca = new TDataType(new float[1]);

         lnks[num] = new TLink(dname, prpname, mca, null, (short) 1);

         if (actmode == 1)
         {
            TDataType toutput = lnks[num].getOutputDataObject();
            while (true)
            {
               lnks[num].executeAndClose();

               String linkrole = " solo ";
               if (lnks[num].hasDependents())
                  linkrole = " (parent) ";
               else if (lnks[num].isBound())
                  linkrole = " (dependent) ";

               System.out.print("link : " + lnks[num].linkId + " <"
                     + lnks[num].getLinkStatus() + "> " + linkrole);
               System.out.println("data @ "
                     + toutput.getDataTimeStamp() + " : "
                     + toutput.toString());

               try
               {
                  Thread.sleep(1000);
               }
               catch (Exception e)
               {}
            }
         }
         else
         {
            lnks[num].attach(mode, instance, 200);
         }
      }
   }

   static TLink[] lnks = new TLink[10];
   int nlinks = 0;

   static String devname = "/TEST/LxSineServer/";
   static String prpname = "Amplitude";

   static DoubleTLinkTest instance = new DoubleTLinkTest();

   boolean isInside = false;
}
