package de.pellerio.tine.types;

import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// This class simulates the structure float,int.

public final class FLTINT implements TCompoundDataObject {

	public int getSizeInBytes(){
		return sizeInBytes;
	}

	public void setValues(float newFValue, int newIValue){
		ival = newIValue;
		fval = newFValue;
	}
	public short getFormat(){
		return dFormat;
	}
	public float fval;

	public int ival;

	/**
	 * One 4-byte float followed by one 4-byte int, 4 + 4 = 8 bytes.
	 */
	public static int sizeInBytes = 8;

	public static short dFormat = 14;

	/**
	 * One buffer per instance, reset before each serialization.
	 */
	ByteArrayOutputStream dBuffer = new ByteArrayOutputStream(sizeInBytes);

	public byte[] hByteArray;

	public byte[] getByteArray(){
		return hByteArray;
	}

/** Default constructor, integers and float set to 0
*/
	public FLTINT()
	{
		fval = 0.0F;
		ival = 0;
	}
/** Constructor with one float precision value
*@param <f> float precision value
*/
	public FLTINT(float f)
	{
		fval = f;
		ival = 0; 
	}

/** Constructor with one integer value
*@param <i> integer value
*/
	public FLTINT(int i)
	{
		// fval keeps its default of 0.0.
		ival = i;
	}

/** Constructor with a float and an integer value
*@param <f> float precision value
*@param <i> integer value
*/
	public FLTINT(float f,int i)
	{
		fval = f;
		ival = i; 
	}

	/**
	 * Writes the float first, then the int; the result is also kept in hByteArray.
	 */
	public byte[] toByteArray(){
		try {
			dBuffer.reset();
     		DataOutputStream ds = new DataOutputStream(dBuffer);
			byte[] b = Swap.Float(fval);
    	   	ds.write(b,0,4);
			// The int is byte-swapped through Swap.Long before writeInt, matching the swapped
			// float.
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
	 * Decodes from hByteArray, which must be set first: the 4-byte float, then the int.
	 */
	public void toStruct(){
		try {
    		ByteArrayInputStream dis = new ByteArrayInputStream(hByteArray);
    		DataInputStream ds = new DataInputStream(dis);
			byte[] b = new byte[4];
    	   	ds.read(b,0,4); 
    	   	fval = Swap.Float(b);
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
		return fval + fieldSeparator + ival;
	}
}
