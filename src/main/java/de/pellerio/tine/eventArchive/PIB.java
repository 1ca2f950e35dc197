/*
 * Packs a 56-byte probing header and unpacks it again. The header holds a float sampling rate,
 * four ints (pre-trigger values, time offset, low and high counts), a 16-byte units field, two
 * doubles for the low/high EGU range and two shorts. toByteArray runs each numeric field through
 * Swap, writes it into dBuffer and keeps the result in hByteArray. toStruct decodes whatever
 * hByteArray holds back into the fields, so it must follow toByteArray or a direct fill of
 * hByteArray.
 */
package de.pellerio.tine.eventArchive;

import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <P>
 * PIB defines waveform header object which contains probing information.
 * </P>
 */
public class PIB {
	public float SamplingRate; /* sampling rate */
	public int numPreTriggerValues; /* number of values before trigger */
	public int TimeOffset;
	public int LowCount;
	public int HighCount;
	public String Units;
	public double LowEGU; /* Low/High EGU values */
	public double HighEGU;
	public short numDevices;
	public short reserved;
	/**
	 * 4 + 4*4 + 16 + 2*8 + 2*2 = 56, which is exactly what toByteArray writes.
	 */
	public static int sizeInBytes = 56;
	ByteArrayOutputStream dBuffer = new ByteArrayOutputStream(sizeInBytes);
	byte[] hByteArray;

	/**
	 * Creates new PIB
	 */
	public PIB() {
		// Starts empty: the StringBuffer only reserves a capacity of 16 and holds no characters.
		Units = new String(new StringBuffer(16));
	}

	/**
	 * Converts PIB structure into byte array.
	 */
	public byte[] toByteArray() {
		try {
			dBuffer.reset();
			byte[] bstr = new byte[256];
			DataOutputStream ds = new DataOutputStream(dBuffer);
			ds.write(Swap.Float(SamplingRate), 0, 4);
			ds.writeInt(Swap.Long(numPreTriggerValues));
			ds.writeInt(Swap.Long(TimeOffset));
			ds.writeInt(Swap.Long(LowCount));
			ds.writeInt(Swap.Long(HighCount));
			byte[] tmp = Units.getBytes();
			// Units always goes out as exactly 16 bytes in the platform default charset, cut or
			// zero-padded; "mV" gives 2 bytes followed by 14 zeros.
			for (int i = 0; i < 16; i++) {
				bstr[i] = (i < tmp.length) ? tmp[i] : 0;
			}
			ds.write(bstr, 0, 16);
			ds.write(Swap.Double(LowEGU), 0, 8);
			ds.write(Swap.Double(HighEGU), 0, 8);
			ds.writeShort(Swap.Short(numDevices));
			ds.writeShort(Swap.Short(reserved));
			ds.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		hByteArray = dBuffer.toByteArray();
		return hByteArray;
	}

	/**
	 * Converts byte array to PIB structure.
	 */
	public void toStruct() {
		try {
			byte[] bstr = new byte[256];
			ByteArrayInputStream dis = new ByteArrayInputStream(hByteArray);
			DataInputStream ds = new DataInputStream(dis);
			ds.read(bstr, 0, 4);
			SamplingRate = Swap.Float(bstr);
			numPreTriggerValues = Swap.Long(ds.readInt());
			TimeOffset = Swap.Long(ds.readInt());
			LowCount = Swap.Long(ds.readInt());
			HighCount = Swap.Long(ds.readInt());
			ds.read(bstr, 0, 16);
			int n = 0;
			while (n < 16 && bstr[n] != 0) n++;
			Units = new String(bstr, 0, n);
			ds.read(bstr, 0, 8);
			LowEGU = Swap.Double(bstr);
			ds.read(bstr, 0, 8);
			HighEGU = Swap.Double(bstr);
			numDevices = Swap.Short(ds.readShort());
			reserved = Swap.Short(ds.readShort());
			ds.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
/* end of PIB class */
