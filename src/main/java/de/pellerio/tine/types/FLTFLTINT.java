package de.pellerio.tine.types;

import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**This class simulates the structure float,float,int.
*/
public final class FLTFLTINT implements TCompoundDataObject
{

	/**
	 * Parameters follow the byte layout float, float, int; the assignment order does not matter.
	 */
	public void setValues(float newF1Value, float newF2Value, int newIValue){
		ival = newIValue;
		f1val = newF1Value;
		f2val = newF2Value;
	}

	public float f1val;

	public float f2val;

	public int ival;

	public int getSizeInBytes(){
		return sizeInBytes;
	}
	public short getFormat(){
		return dFormat;
	}
	/**
	 * Two 4-byte floats and one 4-byte int, 4 + 4 + 4 = 12 bytes.
	 */
	public static int sizeInBytes = 12;

	public static short dFormat = 25;

	/**
	 * One buffer per instance, reset before each serialization.
	 */
	ByteArrayOutputStream dBuffer = new ByteArrayOutputStream(sizeInBytes);

	public byte[] hByteArray;

	public byte[] getByteArray(){
		return hByteArray;
	}

/**Default constructor, floats are set to 0
*/
	public FLTFLTINT()
	{
		f1val = 0.0F;
		f2val = 0.0F;
		ival =  0;
	}
/** Constructor with one float precision value
*@param <f> float precision value
*/
	public FLTFLTINT(float f)
	{
		f1val = f;
		f2val = 0.0F; 
		ival = 0;
	}
/** Constructor with one integer value
*@param <i> integer value
*/
	public FLTFLTINT(int i)
	{
		// A lone integer goes into ival; both floats are zero.
		f1val = 0.0F;
		f2val = 0.0F; 
		ival = i;
	}
/**Constructor with two float values and integer
*@param <f,g> float precision value
*@param <i> integer value
*/
	public FLTFLTINT(float f,float g,int i)
	{
		f1val = f;
		f2val = g; 
		ival = i;
	}

	/**
	 * Writes f1val, f2val, then ival; the result is also kept in hByteArray.
	 */
	public byte[] toByteArray(){
		try {
			dBuffer.reset();
     		DataOutputStream ds = new DataOutputStream(dBuffer);
			byte[] b = Swap.Float(f1val);
    	   	ds.write(b,0,4);
			b = Swap.Float(f2val);
    	   	ds.write(b,0,4);
			// The int is byte-swapped through Swap.Long before writeInt, matching the swapped
			// floats.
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
	 * Decodes from hByteArray in the order toByteArray writes: two 4-byte floats, then the int.
	 */
	public void toStruct(){
		try {
    		ByteArrayInputStream dis = new ByteArrayInputStream(hByteArray);
    		DataInputStream ds = new DataInputStream(dis);
			byte[] b = new byte[4];
    	   	ds.read(b,0,4); 
    	   	f1val = Swap.Float(b);
    	   	ds.read(b,0,4); 
    	   	f2val = Swap.Float(b);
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
		return f1val + fieldSeparator + f2val + fieldSeparator + ival;
	}
}
