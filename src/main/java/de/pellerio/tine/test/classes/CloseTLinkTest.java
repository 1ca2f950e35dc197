/*
 * Sends 95.0 as input data to the Noise property in one execute call, receives the reply into
 * output, and closes the link before exiting.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

public class CloseTLinkTest
{
    public static void main(String[] args)
    {

        float[] input = { 95.0f };
        float[] output = { 42.0f };
        TLink lnk = new TLink("/TEST/LxSineGen/SineGen0","Noise",new TDataType(output),new TDataType(input),(short)2);
        lnk.execute();
        lnk.close();
        System.exit(0);
    }
}
