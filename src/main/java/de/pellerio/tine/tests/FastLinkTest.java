/*
 * Reads two calendar properties and a range of calendar structures synchronously, prints them, and
 * repeats the reads. It then attaches a link whose output lands in the static outputBuffer. The
 * callback treats element 0 of that buffer as a counter and compares it with the previous value to
 * report skipped or non-increasing updates and the elapsed time. The counter state lives in static
 * fields and the time state in fields of the single instance, while main sleeps until interrupted.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TTaggedStructure;

public class FastLinkTest implements TLinkCallback
{
   static FastLinkTest instance = new FastLinkTest();

   private static final int ARRAY_SIZE = 1024;

   static float[] outputBuffer = new float[ARRAY_SIZE];

   static int lastCounter = -1;
   static int thisCounter = 0;
   long delta_t = 0;
   long lastTime = 0;
   long thisTime = 0;

   public static void main(String[] args)
   {
      TDataType availableStates = null;
      TLink p0 = new TLink("/TEST/Calendar/Calendar",
            "AvailableStates");
      // A non-zero return leaves the variable null, and String.valueOf then prints it as null.
      if (p0.execute() == 0)
         availableStates = p0.getOutputDataObject();

      TDataType currentState = null;
      TLink p1 = new TLink("/TEST/Calendar/Calendar",
            "CurrentState");
      if (p1.execute() == 0)
         currentState = p1.getOutputDataObject();

      TPropertyQuery[] qr = TQuery.getPropertyInformation("TEST",
            "Calendar", "Calendar", "ReadCalendar");
      // The structure info for the property's tag is registered before TTaggedStructure objects
      // are built from that tag, and qr[0].prpSize sets how many are allocated.
      TQuery.AcquireAndRegisterStructInfo("TEST", "Calendar",
            qr[0].prpTag);
      TTaggedStructure[] calendar = new TTaggedStructure[qr[0].prpSize];
      for (int i = 0; i < calendar.length; i++)
      {
         calendar[i] = new TTaggedStructure(qr[0].prpTag);
      }

      TDataType calendarStructs = new TDataType(calendar);

      long timeRanges[] = { 1625090400, 1656626400 };
      TDataType timeRange = new TDataType(timeRanges);

      TLink p2 = new TLink("/TEST/Calendar/Calendar",
            "ReadCalendar", calendarStructs, timeRange, (short) 1);

      p2.execute();
      System.out.println(String.valueOf(availableStates));
      System.out.println(String.valueOf(currentState));
      System.out.println(calendarStructs.toString());

      if (p0.execute() == 0)
         availableStates = p0.getOutputDataObject();

      if (p1.execute() == 0)
         currentState = p1.getOutputDataObject();

      p2.execute();
      System.out.println("returned: " + calendarStructs.getCompletionLength() + " things");

      final TDataType otd = new TDataType(outputBuffer);

      final TLink l = new TLink("/TEST/JSineServer/SineGen0", "Sine", otd, null,
            8193);

      l.attach((short) 6, instance, 1000);

      try
      {
         while (true)
         {
            Thread.sleep(1000);
         }
      }
      catch (Exception e)
      {
         System.exit(0);
      }
   }

   @Override
   public void callback(TLink lnk)
   {
      if (lnk.getLinkStatus() != 0)
      {
         System.out.println("problem! -> " + lnk.getLastError());
         return;
      }

      // outputBuffer is the array wrapped by otd, so the link's data is read here directly.
      thisCounter = (int) outputBuffer[0];
      thisTime = System.currentTimeMillis();

      // On the first good update, lastCounter is set one below the counter, so the gap check sees
      // a difference of exactly 1 and delta_t is 0.
      if (lastCounter < 0)
      {
         lastCounter = thisCounter - 1;
         lastTime = thisTime;
      }

      delta_t = thisTime - lastTime;

      // For example, last 5 and this 8 report 2 missed updates, together with the time since the
      // update that carried 5.
      if (thisCounter - lastCounter > 1)
      {
         System.out.println("number missed updates: " + (thisCounter - lastCounter - 1) + " " + TDataTime.toString(thisTime));
         System.out.println("missed time interval: " + delta_t + " msec");
      }
      if (thisCounter <= lastCounter)
      {
         System.out.println("how did this happen? this " + thisCounter + " last " + lastCounter + " " + TDataTime.toString(thisTime));
      }

      lastCounter = thisCounter;
      lastTime = thisTime;
   }
}
