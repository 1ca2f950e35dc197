/*
 * Lists one device's archived events for the last 24 hours, first as numbers and then as strings,
 * and exits if the numeric list is null. It then reads ten frames, FRAME.1 to FRAME.10, for the
 * last event into one reused 150000-byte buffer. For each frame it prints the first byte and the
 * returned length.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.eventUtils.TEventArchive;

import java.util.Date;

public class FrameEventTest
{
  public FrameEventTest()
  {
  }
  
  public static void main(String[] args)
  {
      final long timenow = System.currentTimeMillis();
      
      int time_stop  = (int)(timenow/1000);
      // The window is 86400 seconds, counted back from now in whole Unix seconds.
      int time_start = time_stop - (24 * 60 * 60) ;

      System.out.println("looking for events for "+(new Date(1000*(long)time_start)).toString());
      
      int [] evnt_list = TEventArchive.getArchivedDeviceEventList ("DESY2","D2GRAB2", time_start, time_stop);
      if (evnt_list == null)
      {
    	  System.out.println("no events found");
    	  System.exit(0);
      }

      for (int i=0;i<evnt_list.length;i++) System.out.println("event "+i+" : "+evnt_list[i]);
      
      String [] evnt_liststr = TEventArchive.getArchivedDeviceEventListAsString ("DESY2","D2GRAB2", time_start, time_stop);
      
      for (int i=0;i<evnt_liststr.length;i++) System.out.println("event "+i+" : "+evnt_liststr[i]);

      int evnt = evnt_list[evnt_list.length-1];
      int n = 10;
      int lnth = 0;

      Date tdate = new Date();
      // Event values are treated as seconds, so they are scaled to milliseconds for Date.
      tdate.setTime((long)evnt * 1000);
      System.out.println("event : "+evnt+" ("+tdate.toString()+")");
      
      byte [] frame = new byte[150000];
      TDataType tframe = new TDataType(frame);
      for (int i=0; i<n; i++)
      {
    	  TEventArchive.getArchiveData(
    			  "d2grab2","DESY2","DESY2","D2GRAB2","FRAME."+(i+1),"device_0",
    			  lnth,evnt,time_start,time_stop,tframe);
    	  System.out.println("frame "+i+" b1 = "+frame[0]+" : "+tframe.getCompletionLength()+" bytes returned");
      }
      
      System.exit(0);
  }

}
