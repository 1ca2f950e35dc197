/*
 * Holds two floats and converts them to and from an 8-byte form in which each float's bytes pass
 * through Swap.Float. toByteArray fills hByteArray and toStruct reads it back, so hByteArray must
 * be set, by toByteArray or directly, before toStruct is called.
 */
package de.pellerio.tine.types;

import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FLTFLT implements TCompoundDataObject
{

	public void setValues(float newF1Value, float newF2Value){
		f1val = newF1Value;
		f2val = newF2Value;
	}

	public float f1val;

	public float f2val;

	public int getSizeInBytes(){
		return sizeInBytes;
	}
	public short getFormat(){
		return dFormat;
	}
	public static int sizeInBytes = 8;

	public static short dFormat = 31;

	/**
	 * Reused by toByteArray and reset on each call, so one call's bytes never mix with the
	 * previous ones.
	 */
	ByteArrayOutputStream dBuffer = new ByteArrayOutputStream(sizeInBytes);

	public byte[] hByteArray;

	public byte[] getByteArray(){
		return hByteArray;
	}

/** Default constructor, floats are set to 0
*/
	public FLTFLT()
	{
		f1val = 0.0F;
		f2val = 0.0F;
	}
/** Constructor with one float precision value
*@param <f> float precision value
*/
	public FLTFLT(float f)
	{
		f1val = f;
		f2val = 0.0F; 
	}

/** Constructor with two float values
*@param <f,g> float precision values
*/
	public FLTFLT(float f,float g)
	{
		f1val = f;
		f2val = g; 
	}

	public byte[] toByteArray(){
		try {
			dBuffer.reset();
     		DataOutputStream ds = new DataOutputStream(dBuffer);
			byte[] b = Swap.Float(f1val);
    	   	ds.write(b,0,4);
			b = Swap.Float(f2val);
    	   	ds.write(b,0,4);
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
	 * Reads f1val from bytes 0 to 3 and f2val from bytes 4 to 7 of hByteArray, reversing
	 * toByteArray.
	 */
	public void toStruct(){
		try {
    		ByteArrayInputStream dis = new ByteArrayInputStream(hByteArray);
    		DataInputStream ds = new DataInputStream(dis);
			byte[] b = new byte[4];
    	   	ds.read(b,0,4); 
    	   	f1val = Swap.Float(b);
			b = new byte[4];
    	   	ds.read(b,0,4); 
    	   	f2val = Swap.Float(b);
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
		// Null restores the default ", "; toString puts the separator between the values, e.g. 1.5
		// and 2.0 give "1.5, 2.0".
		fieldSeparator = separator == null ? ", " : separator;
	}

	public String toString(){
		return f1val + fieldSeparator + f2val;
	}
}
