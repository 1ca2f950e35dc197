package de.pellerio.tine.types;

import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DBLDBL implements TCompoundDataObject{

	public void setValues(double newD1Value, double newD2Value){
		d1val = newD1Value;
		d2val = newD2Value;
	}

	public double d1val;

	public double d2val;

	public int getSizeInBytes(){
		return sizeInBytes;
	}
	public short getFormat(){
		return dFormat;
	}
	/**
	 * Two 8-byte doubles, 8 + 8 = 16 bytes.
	 */
	public static int sizeInBytes = 16;

	public static short dFormat = 40;

	/**
	 * One buffer per instance, reset before each serialization.
	 */
	ByteArrayOutputStream dBuffer = new ByteArrayOutputStream(sizeInBytes);

	public byte[] hByteArray;

	public byte[] getByteArray(){
		return hByteArray;
	}

/** Default constructor, doubles set to 0
*/
	public DBLDBL()
	{
		d1val = 0.0D;
		d2val = 0.0D;
	}
/** Constructor with one double precision value used for both fields
*@param <d> double precision value
*/
	public DBLDBL(double d)
	{
		d1val = d;
		d2val = d; 
	}

/** Constructor with two double values
*@param <d1> double precision value
*@param <d2> double precision value
*/
	public DBLDBL(double d1,double d2)
	{
		d1val = d1;
		d2val = d2; 
	}

	/**
	 * Writes d1val then d2val, 8 bytes each as returned by Swap.Double; the result is also kept in
	 * hByteArray.
	 */
	public byte[] toByteArray(){
		try {
			dBuffer.reset();
     		DataOutputStream ds = new DataOutputStream(dBuffer);
			byte[] b = Swap.Double(d1val);
    	   	ds.write(b,0,8);
			b = Swap.Double(d2val);
    	   	ds.write(b,0,8);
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
	 * Decodes from hByteArray, which must be set first, in the same order toByteArray writes.
	 */
	public void toStruct(){
		try {
    		ByteArrayInputStream dis = new ByteArrayInputStream(hByteArray);
    		DataInputStream ds = new DataInputStream(dis);
			byte[] b = new byte[8];
    	   	ds.read(b,0,8); 
    	   	d1val = Swap.Double(b);
    	   	ds.read(b,0,8); 
    	   	d2val = Swap.Double(b);
    	   	ds.close();
    	   	dis.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
/** Copy constructor
*@param <d> the values to copy
*/
	public DBLDBL(DBLDBL d)
	{
		d1val = d.d1val;
		d2val = d.d2val;
	}

	String fieldSeparator = ", ";

	public void setFieldSeparator(String separator){
		fieldSeparator = separator == null ? ", " : separator;
	}

	public String toString(){
		return d1val + fieldSeparator + d2val;
	}
}
