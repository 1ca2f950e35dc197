/*
 * Attaches two links to the same device and property, because both names in the list are
 * identical, and uses this class as their shared callback. After one second it starts one writer
 * thread per name, and each thread sends 333.33 to the Amplitude property. main waits for every
 * writer and then exits the JVM, so the attached links report updates only during that span. The
 * callback prints each update with its link id, hash, array length and a label saying whether the
 * link is solo, a parent with dependents or a bound dependent.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

public class DoubleMcaTLinkTest implements TLinkCallback
{
   static DoubleMcaTLinkTest instance = new DoubleMcaTLinkTest();

   public static void main(String[] args)
   {
      // value[0] is 0, so this first array has length zero; it is replaced before any link uses
      // it.
      float[] value = { 0 };
      float[] array = new float[(int) value[0]];

      String[] dnames = { "SineGen0", "SineGen0" };
      String dname = null;
      String pname = "Amplitude";

      array = new float[18];

      for (int i = 0; i < dnames.length; i++)
      {
         dname = "/TEST/SineServer/" + dnames[i];
         // Each link gets its own one-element buffer, so the two links never fill the same array.
         array = new float[(int) 1];
         TDataType mca = new TDataType(array);
         TLink link = new TLink(dname, pname, mca, null, (short) 1);
         link.attach((short) 3, instance, 1000);
      }

      try
      {
         Thread.sleep(1000);
      }
      catch (Exception e)
      {}

      Thread[] writers = new Thread[dnames.length];
      for (int i = 0; i < dnames.length; i++)
      {
         String ldnam = "/TEST/SineServer/" + dnames[i];
         // SetAmplitude is an inner class and needs an enclosing instance. main joins these
         // threads below, so System.exit ends the JVM only after their writes have finished.
         writers[i] = instance.new SetAmplitude(ldnam, pname);
         writers[i].start();
      }

      for (Thread w : writers)
      {
         try
         {
            w.join();
         }
         catch (Exception e)
         {}
      }

      System.out
            .println(">>>>>>>>>>>> Terminating program <<<<<<<<<<<<<");
      System.exit(0);
   }

   @Override
   public void callback(TLink lnk)
   {
      // isInside lives on the single shared instance, so an overlap between any two links'
      // callbacks triggers this warning.
      if (isInside)
         System.out.println("callback is being re-entered!");

      isInside = true;

      long mytime = System.currentTimeMillis();
      System.out.println("link " + lnk.linkId + " (hash "
            + lnk.hashCode() + ") callback at " + mytime);

      final TDataType toutput = lnk.getOutputDataObject();
      System.out.println(lnk.getFullDeviceNameAndProperty() + " "
            + toutput.getArrayLength());

      // hasDependents is tested before isBound, so a link that has dependents is labelled parent
      // even if it is also bound.
      String linkrole = "(solo link) ";
      if (lnk.hasDependents())
         linkrole = "(parent link) ";
      else if (lnk.isBound())
         linkrole = "(dependent link) ";

      System.out.print("link : " + lnk.linkId + " <"
            + lnk.getLinkStatus() + "> " + linkrole);
      System.out.println("data @ " + toutput.getDataTimeStamp() + " : " + toutput.toString());

      isInside = false;
   }

   boolean isInside = false;

   class SetAmplitude extends Thread
   {
      String device;
      String property;

      SetAmplitude(String device, String property)
      {
         this.device = device;
         this.property = property;
      }

      @Override
      public synchronized void run()
      {
         System.out.println("write " + device + "[" + property + "]");

         float[] value = { 333.33f };
         final TDataType data = new TDataType(value);

         TLink lnk1 = new TLink(device, property, null, data, (short) 2);

         try
         {
            lnk1.execute();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }
}
