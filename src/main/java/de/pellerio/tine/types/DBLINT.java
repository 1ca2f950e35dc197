package de.pellerio.tine.types;

import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DBLINT implements TCompoundDataObject {

	public void setValues(double newDValue, int newIValue){
		dval = newDValue;
		ival = newIValue;
	}

	public double dval;

	public int ival;

	public int getSizeInBytes(){
		return sizeInBytes;
	}
	public short getFormat(){
		return dFormat;
	}
	/**
	 * One 8-byte double followed by one 4-byte int, 8 + 4 = 12 bytes.
	 */
	public static int sizeInBytes = 12;

	public static short dFormat = 16;

	ByteArrayOutputStream dBuffer = new ByteArrayOutputStream(sizeInBytes);

	public byte[] hByteArray;

	public byte[] getByteArray(){
		return hByteArray;
	}

/** Default constructor, double and integer set to 0
*/
	public DBLINT()
	{
		dval = 0.0D;
		ival = 0;
	}
/** Constructor with one float value
*@param <f> float value
*/
	public DBLINT(float f)
	{
		// The float is widened to double; ival is zero.
		dval = f;
		ival = 0;
	}

/** Constructor with one double precision value
*@param <d> double precision value
*/
	public DBLINT(double d)
	{
		dval = d;
		ival = 0; 
	}

/** Constructor with one integer value
*@param <i> integer value
*/
	public DBLINT(int i)
	{
		// dval keeps its default of 0.0.
		ival = i;
	}

/** Constructor with a float and an integer value
*@param <f> float value
*@param <i> integer value
*/
	public DBLINT(float f,int i)
	{
		dval = f;
		ival = i; 
	}
/** Constructor with a double and an integer value
*@param <d> double precision value
*@param <i> integer value
*/
	public DBLINT(double d,int i)
	{
		dval = d;
		ival = i; 
	}

	/**
	 * Writes the double first, then the int; the result is also kept in hByteArray.
	 */
	public byte[] toByteArray(){
		try {
			dBuffer.reset();
     		DataOutputStream ds = new DataOutputStream(dBuffer);
			byte[] b = Swap.Double(dval);
    	   	ds.write(b,0,8);
			// The int is byte-swapped through Swap.Long before writeInt, matching the swapped
			// double.
			ds.writeInt(Swap.Long(ival));
    	   	ds.close();		
		} 
		catch(IOException e)
			{
			  e.printStackTrace();
			}
		hByteArray = dBuffer.toByteArray();
		return hByteArray;
	}

	/**
	 * Decodes from hByteArray in the order toByteArray writes: the 8-byte double, then the int.
	 */
	public void toStruct(){
		try {
    		ByteArrayInputStream dis = new ByteArrayInputStream(hByteArray);
    		DataInputStream ds = new DataInputStream(dis);
			byte[] b = new byte[8];
    	   	ds.read(b,0,8); 
    	   	dval = Swap.Double(b);
    	   	ival = Swap.Long(ds.readInt());
    	   	ds.close();
    	   	dis.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	String fieldSeparator = ", ";

	public void setFieldSeparator(String separator){
		fieldSeparator = separator == null ? ", " : separator;
	}

	public String toString(){
		return dval + fieldSeparator + ival;
	}
}
