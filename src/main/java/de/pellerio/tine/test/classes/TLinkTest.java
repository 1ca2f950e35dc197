/*
 * A manual test driver for TLink calls. `main` first passes sample strings to the `TStrings` name
 * validators, printing any exception and moving on to the next string. It then does one
 * synchronous read of NTAGS into a one-element short array. Next it attaches two links with
 * `TLinkTestCallback`, changing the amplitude link's input between attaches and sleeping so
 * callbacks can arrive. Finally it calls `System.exit`. Further reads, property queries and polled
 * subscriptions follow that call in `main`, and `callback` is this class's own print-out handler
 * for link data.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.definitions.TStrings;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.queryUtils.XPropertyQuery;
import de.pellerio.tine.types.INTFLTINT;
import de.pellerio.tine.types.NAME16;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.USTRING;

public class TLinkTest implements TLinkCallback
{
    static TLinkTest instance = new TLinkTest();

    private static final int ARRAY_SIZE = 1;

    int[] outputBuffer = new int[ARRAY_SIZE];

    private TDataType createTDataType() {
        TDataType result = null;

        result = new TDataType(outputBuffer);

        result.dFormat = 33;

        return result;
    }

	public TLinkTest() {
    }

	public static void main(String[] args)
	{
	    String ename = "abcdef";
	    // Each validation sits in its own try block, so a rejected name prints its stack trace and
	    // the next check still runs.
	    try {
            TStrings.validateExportName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

	    ename = "abcdefjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjasdffffffffffffffffffffffffaaaaaaaaaaaaaaaaaaaaaaaaaasdf";
        try {
            TStrings.validateExportName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ename = "abc def";
        try {
            TStrings.validateExportName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ename = "abc def";
        try {
            TStrings.validateDeviceName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ename = "abc&def";
        try {
            TStrings.validateDeviceName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ename = "abc\\def";
        try {
            TStrings.validateExportName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ename = "abcdABC12";
        try {
            TStrings.validateSubSystemName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ename = "abc12$";
        try {
            TStrings.validateSubSystemName(ename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        short[] ntgs = new short[1];
        ntgs[0] = 5;
        // The TDataType is built on the `ntgs` array itself, and the print-out below reads
        // `ntgs[0]` directly after `execute`. If nothing is written back, it still shows the
        // preset 5.
        TDataType ens1 = new TDataType(ntgs);
        // The output object comes before the input object in the constructor; here the input is
        // null, so only a read is requested.
        TLink enslnk2 = new TLink("/SITE/ENS2","NTAGS",ens1,null,(short)1);
        int cc = enslnk2.execute();
        System.out.println("returned : " + ntgs[0] + " status " + enslnk2.getLinkStatus());

        //------------------------------------------------------------------------------------------
        // callbacks ----- callbacks ------ callbacks ------ callbacks ------ callbacks
        //------------------------------------------------------------------------------------------
        try {
            float[] input = {1.0F};
            // Output is preset to 42.0, so a printed 42.0 means no data has yet replaced it.
            float[] output = {42.0F};

            // subscribe to a link with both input and output data objects
            TLink noiselnk = new TLink("/TEST/LxSineGen/SineGen0","Noise",new TDataType(output),new TDataType(input),(short)2);
            // A negative return from `attach` is taken as failure and only prints "oops!". The
            // five-second sleep gives the subscription time to deliver callbacks before the next
            // step.
            if ((cc = noiselnk.attach((short)3,new TLinkTestCallback(),1000)) < 0) System.out.println("oops!");
            Thread.sleep(5000L);

            int[] mset = new int[1]; mset[0]=300;
            // Readback is preset to 100, so the later print-out shows 100 if the amplitude
            // readback never updated the array.
            int[] mrb = new int[1]; mrb[0]=100;
            TDataType mdin = new TDataType(mset);
            TDataType mdout = new TDataType(mrb);

            TLink mod1 = new TLink("/TEST/LxSineGen/SineGen0","Amplitude",mdout,mdin,(short)2);
            // The set value changes from 300 to 350 and is pushed with `putData` before `attach`,
            // so the link sends 350, not the initial 300.
            mset[0]=350;
            cc = mdin.putData(mset);
            System.out.println("async amplitude set call");
            if ((cc = mod1.attach((short)3,new TLinkTestCallback(),1000)) < 0) System.out.println("oops!");
            Thread.sleep(5000L);
            System.out.println("amplitude readback now at : "+mrb[0]);
            // The link-table count is printed after each attach so the effect of re-attaching the
            // same link on the table can be watched.
            System.out.println("links in table : "+mod1.tf.getNumberTLinksInTable());
            mset[0]=2;
            cc = mdin.putData(mset);
            System.out.println("2nd mode set call");
            // The same `mod1` link is re-attached with mode 1 and a 500 ms interval after its
            // input is changed to 2. The third attach below uses 3 and has no sleep before the
            // count is printed.
            if ((cc = mod1.attach((short)1,new TLinkTestCallback(),500)) < 0) System.out.println("oops!");
            Thread.sleep(500L);
            System.out.println("links in table : "+mod1.tf.getNumberTLinksInTable());
            mset[0]=3;
            cc = mdin.putData(mset);
            System.out.println("3rd mode set call");
            if ((cc = mod1.attach((short)1,new TLinkTestCallback(),500)) < 0) System.out.println("oops!");
            System.out.println("links in table : "+mod1.tf.getNumberTLinksInTable());
        } catch (Exception e) {
            // Any exception here, including an interrupted sleep, only prints this line with no
            // stack trace, and control falls through to the exit.
            System.out.println("double oops!");
        }
        System.exit(0);

		int[] sinbuf;
		sinbuf = new int[100];

		int[] echobuf = new int[512];
		int[] echoin = new int[512];
		StringBuffer strbuf = new StringBuffer(64);
        // fill arrays
        for(int i=0; i<512; i++)
        {
            echoin[i] = i;
        }
        for(int i=0; i<512; i++)
        {
            echobuf[i] = 10;
        }

        TDataType dout,din;
        NAME16[] echostr = new NAME16[50];

        dout = new TDataType(echostr);
		din = new TDataType(echoin);
        INTFLTINT[] ifi = new INTFLTINT[150];
        TDataType xorb = new TDataType(ifi, 141);

        TLink orb = new TLink("/HERA/HEPBPM/WL197 MX","ORBIT.X",xorb,null,(short)1);
        // This call waits with a 1000 ms timeout, and the link is cancelled once its result has
        // been printed.
        int orb_rc = orb.execute(1000);
        System.out.println("orbit : " + orb_rc + " " + xorb.toString());
        orb.cancel();
        System.out.println("timestamp : " + TDataTime.toString(dout.getDataTimeStamp()));

		dout = new TDataType(strbuf);
		din = new TDataType();
		TLink sin1 = new TLink("/TEST/SINE/SINEDEV_0","SRVVERSION",dout,din,(short)1);

		System.out.println("First call");
		// A zero completion code takes the success branch; any other code is printed as "err:"
		// followed by its number.
		if ((cc=sin1.execute()) == 0)
		{
			// The reply lands in `strbuf`, and `trim` strips the padding around the version text.
			String sinout = "ver: " + strbuf.toString().trim();
			System.out.println(sinout);
		}
		else
		{
			String msg = "err: " + cc;
			System.out.println(msg);
		}
		sin1.cancel();
		// The empty `din` from the version call is reused as the input object for the new link.
		dout = new TDataType(sinbuf);
		sin1 = new TLink("/TEST/SINE/SINEDEV_1","TEST",dout,din,(short)1);

		System.out.println("First call");
		if ((cc=sin1.execute()) == 0)
		{
			// Only the first three and last three of the 100 samples are printed: indices 0 to 2
			// and 97 to 99.
			String sinout = "sin: " + sinbuf[0] + ", " + sinbuf[1] + ", " + sinbuf[2];
			System.out.println(sinout);
			sinout = "sin: " + sinbuf[97] + ", " + sinbuf[98] + ", " + sinbuf[99];
			System.out.println(sinout);
		}
		else
		{
			String msg = "err: " + cc;
			System.out.println(msg);
		}

		sin1.cancel();

        XPropertyQuery[] pqx1;
	    pqx1 = TQuery.getDevicePropertyInformationX("TEST", "SINE", "#0", "SINE");
	    // A null result means no property information was returned, and nothing is printed.
	    if (pqx1 != null)
	    {
	        for (int i=0; i<pqx1.length; i++)
	        {
	            System.out.println("Name:" + pqx1[i].prpName);
	            System.out.println("Description:" + pqx1[i].prpDescription);
	            // `prpFormat` is cast to short because `TFormat.toString` is called with a short
	            // format code.
	            System.out.println("Calling info:" + pqx1[i].prpSize + " " + TFormat.toString((short)pqx1[i].prpFormat));
	            System.out.println("Short history depth: " + pqx1[i].prpHistoryDepthShort);
	            System.out.println("Long history depth: " + pqx1[i].prpHistoryDepthLong);
	            System.out.println("Range:" + pqx1[i].prpMinValue + " to " + pqx1[i].prpMaxValue + " " + pqx1[i].prpUnits);
	        }
	    }

	    pqx1 = TQuery.getDevicePropertyInformationX("HERA", "ADDA", "#0", "PROP26");
	    if (pqx1 != null)
	    {
	        for (int i=0; i<pqx1.length; i++)
	        {
	        	// This loop stops at the first null entry and treats the rest of the array as
	        	// empty.
	        	if (pqx1[i] == null)
	        	    break;

	            System.out.println("Name:" + pqx1[i].prpName);
	            System.out.println("Description:" + pqx1[i].prpDescription);
	            System.out.println("Calling info:" + pqx1[i].prpSize + " " + TFormat.toString((short)pqx1[i].prpFormat));
	            System.out.println("Short history depth: " + pqx1[i].prpHistoryDepthShort);
	            System.out.println("Long history depth: " + pqx1[i].prpHistoryDepthLong);
	            System.out.println("Range:" + pqx1[i].prpMinValue + " to " + pqx1[i].prpMaxValue + " " + pqx1[i].prpUnits);
	        }
	    }

	    USTRING[] egu = new USTRING[1];
	    // The USTRING element is created before wrapping, so its `str`, `f1val` and `f2val` fields
	    // can be read after the call. The print-out labels `f2val` as the maximum and `f1val` as
	    // the minimum.
	    egu[0] = new USTRING();
	    TDataType egudout = new TDataType(egu);
	    TDataType egudin = new TDataType();
	    TLink tl = new TLink("/HERA/HEVACN/PR-WEG:PR367","PRESSURE.EGU",egudout,egudin,(short)1);

	    cc = tl.execute(1000);
		tl.cancel();
		System.out.println("completion " + cc + " egu " + egu[0].str + " maxValue : " + egu[0].f2val + " min : " + egu[0].f1val);

		String[] hproperties = TQuery.getDeviceProperties("HERA", "HEHISTORY", "#0");
		if (hproperties != null)
		{
			for (int i=0; i<hproperties.length; i++)
				System.out.println(hproperties[i]);
		}
		else
			System.out.println("No properties ...");

		// This link is built from the address alone. Its output object is reached through
		// `dOutput`, whose size and format are read after the call.
		TLink sinx = new TLink("/HERA/HEEIDC/GEAR0/Strom");
	    cc = sinx.execute(1000);
	    int dsize = sinx.dOutput.getLastDataSize();
	    int dfmt = sinx.dOutput.getFormat();

		System.out.println("completion " + cc + " size " + dsize + " format " + dfmt);
		// The delimiter is set before `toString`, so array elements print separated by ", ".
		sinx.setArrayDelimiter(", ");
	    System.out.println(sinx.dOutput.toString());


	    float[] tstval = new float[2];
		TLink tst = new TLink("/TEST/SINE/SINEDEV_2","TEST",dout,din,(short)1);
        System.out.println("globals call");
	    float[] glbcurrent = new float[1];
        dout = new TDataType(glbcurrent);
	    // The link is built from a single name plus an output object. `receive` is given a null
	    // callback, so the value is only seen by polling `glbcurrent` in the loop below.
	    TLink glbcur = new TLink("HECur",dout);
        glbcur.receive((TCallback)null);

		tstval = new float[2];
		dout = new TDataType(tstval);
		tst = new TLink("/TEST/SINE/SINEDEV_2","TEST",dout,din,(short)1);
		// With a null callback, these attached links are observed only through their buffers,
		// which the loop below polls.
		tst.attach((short)3,(TCallback)null,1000);

	    NAME32[] n32val = new NAME32[2];
	    NAME16[] n16val = new NAME16[1];
        dout = new TDataType(n32val);
        TLink n32 = new TLink("/LINAC2/LINACSTATE/#0","DECLSTATE",dout,null,(short)1);
        n32.attach((short)3,(TCallback)null,1000);
        dout = new TDataType(n16val);
        TLink n16 = new TLink("/TTF/TTFSTATE/#0","DECLSTATE",dout,null,(short)1);
        n16.attach((short)3,(TCallback)null,1000);

		try
		{
			// The buffers are polled once a second for ten iterations, reading the arrays directly
			// rather than through a callback.
			for (int i=0; i<10; i++)
			{
				Thread.sleep(1000);
				System.out.println("current : " + glbcurrent[0]);
			    System.out.println("test : " + tstval[1]);
                System.out.println("desy2 : " + n32val[1].getName());
                System.out.println("ttf : " + n16val[0].getName());
			 }
	    }
	    catch (InterruptedException e1) {
        }
		System.exit(0);
	}

    public void callback(TLink link)
    {
        // Each delivery prints the full device name, the output data as text and the link status
        // in angle brackets.
        System.out.println("receive : " + link.getFullDeviceName() + " : "  + link.getOutputDataObject().toString() + " <" + link.getLinkStatus() + ">");
    }
}
