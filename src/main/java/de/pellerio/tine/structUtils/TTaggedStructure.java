/*
 * Holds a structure as an ordered list of named typed arrays and converts it to and from a
 * byte-swapped byte layout. Fields are added with addField, which records each one locally and in
 * TStructRegistry and grows sizeInBytes; a structure with no fields added takes its layout from
 * the registry on first use. initDone fixes the element count once, and toString, toStruct,
 * toByteArray and getFieldValue each call it lazily, so fields should be added before any of them
 * runs. Serialization walks the fields in insertion order, so that order is the byte layout.
 */
package de.pellerio.tine.structUtils;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.endianUtils.Swap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Module including class definitions for the tagged structures.<br>
 * A tagged structure is built from named array fields (byte, short, int,
 * float, double and text), which are serialized byte-swapped.
 */

public class TTaggedStructure implements Cloneable
{
	private String structName;
	private int sizeInBytes;
	private int numOfElements;
	private int numOfFields;
	/**
	 * structField entries in insertion order; this order is the byte layout used by toByteArray
	 * and toStruct.
	 */
	private ArrayList fieldArrayList;
	private byte [] hByteArray;
	private ByteArrayOutputStream boas;
	private boolean initialized;
	private TTaggedStructure instance;
	
	/**
	* Clone method 
	*/
	public Object clone() 
	{
		Object o = null;
		try {
			// Object.clone is shallow, so the copy shares fieldArrayList, the field arrays, boas
			// and instance with the original; null is returned only when the exception is caught.
			o = super.clone(); 
		} 
		catch(CloneNotSupportedException e) {
			System.err.println("TTaggedStructure cannot clone");
		}
		return o;
	}

/**
 * TTaggedStructure constructor with specified the name of data structure
 *@param  <name> class name of the data structure. 
 */	
	public TTaggedStructure(String name)
   { 
   	fieldArrayList = new ArrayList();
   	initialized = false;
    // A new object's fields start null, so both tests always pass: instance becomes this, the
    // outer object later used to build structField entries, and the name is set.
    if ( instance == null) { instance = this; }
	if ( structName == null)
	 {
		structName = new String(name);
	 }
	// numOfElements goes from 0 to 1, the count later passed by the lazy initDone calls.
	numOfElements++;
   }

/**
 * TTaggedStructure constructor using the simple class name as the
 * name of the data structure.
 */	
	public TTaggedStructure()
   { 
   	fieldArrayList = new ArrayList();
   	String name = this.getClass().getName();
   	// Keeps the text after the last '.' or '$', e.g. "a.b.Outer$Inner" gives "Inner", so nested
   	// classes get their simple name.
   	StringTokenizer t = new StringTokenizer(name,".$");
   	String lastToken = name;
   	while (t.hasMoreTokens())
   	{
   		lastToken = t.nextToken();
   	}
   	initialized = false;
    if ( instance == null) { instance = this; }
	if ( structName == null)
	 {
		structName = new String(lastToken);
	 }
	numOfElements++;
   }

/** getName method
* @return <structName> String object with the name
*/
	public String getName(){ return structName; };
/** getSizeInBytes method
* @return <sizeInBytes> int size of the structure in bytes
*/
	public int getSizeInBytes(){ if ( numOfFields == 0 && !initialized ) addRegisteredFields(); return sizeInBytes; };

	/** String method
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer("");
		// Initializing here fixes the element count at 1 unless initDone was already called with
		// another count.
		if ( !initialized ) { initDone(numOfElements); }
		for (int i=0;i<fieldArrayList.size();i++)
		{
			structField sf = (structField)fieldArrayList.get(i);
			// Format codes: 0 double, 1 short, 2 byte, 3 int, 4 text, 5 float; each field prints
			// as "name -> v1 v2 ..." on its own line.
			switch (sf.format)
			{
				case 0:
					sb.append(sf.name+" ->");
					for (int k=0;k<sf.size;k++)
					{
						sb.append(" "+sf.hDoubles[k]);
					}
					sb.append("\n");
					break;
				case 1:
					sb.append(sf.name+" ->");
					for (int k=0;k<sf.size;k++)
					{
						sb.append(" "+sf.hShorts[k]);
					}
					sb.append("\n");
					break;
				case 2:
					sb.append(sf.name+" ->");
					for (int k=0;k<sf.size;k++)
					{
						sb.append(" "+sf.hBytes[k]);
					}
					sb.append("\n");
					break;
				case 3:
					sb.append(sf.name+" ->");
					for (int k=0;k<sf.size;k++)
					{
						sb.append(" "+sf.hLongs[k]);
					}
					sb.append("\n");
					break;
				case 4:
					sb.append(sf.name+" ->");
					// Text is printed as one string with surrounding blanks trimmed, not char by
					// char.
					sb.append(" "+(new String(sf.hChars)).trim());
					sb.append("\n");
					break;
				case 5:
					sb.append(sf.name+" ->");
					for (int k=0;k<sf.size;k++)
					{
						sb.append(" "+sf.hFloats[k]);
					}
					sb.append("\n");
					break;
				default:	
			}
		}
		return (sb.toString());
	};
	
/**
 * From the object array, update the corresponding object fields from the byte array
*/
	public void toStruct(byte[] data)
	{
		if ( !initialized ) { initDone(numOfElements); }
		try {
		     DataInputStream ds; 
		ByteArrayInputStream dis = new ByteArrayInputStream(data);
		ds = new DataInputStream(dis);
		int sz;
		byte[] db = new byte[8];
			for (int i=0;i<fieldArrayList.size();i++)
			{
				structField sf = (structField)fieldArrayList.get(i);
				// sz is the byte width of one element of the format as given by TFormat; fields
				// are consumed from the stream back to back in list order.
				sz = TFormat.formatSizeOf(sf.format);
				switch (sf.format)
				{
					case 0:
						ds.read(data,0,(sf.size*sz));	
					    for (int k=0;k<sf.size;k++)
					    {
					    	// Each sz-byte slice is copied into the 8-byte scratch buffer so
					    	// Swap.Double sees one value at a time.
					    	System.arraycopy(data,k*sz,db,0,sz);
					    	sf.hDoubles[k] = Swap.Double(db);
						}
						break;
					case 1:
					    for (int k=0;k<sf.size;k++)
					    {
							// Shorts and ints are read through DataInputStream and then passed
							// through Swap, undoing the swap applied in toByteArray.
							sf.hShorts[k] = Swap.Short(ds.readShort());
						}
						break;
					case 2:
						ds.read(data,0,(sf.size*sz));	
					    System.arraycopy(data,0,sf.hBytes,0,sf.size*sz);
						break;
					case 3:
						for (int k=0;k<sf.size;k++)
					    {
							sf.hLongs[k] = Swap.Long(ds.readInt());
						}
						break;
					case 4:
						ds.read(data,0,(sf.size*sz));	
					    for (int k=0;k<sf.size;k++)
					    {
							// Each byte becomes one char, so text is taken as one byte per
							// character.
							sf.hChars[k] = (char)(data[k]);
						}
						break;
					case 5:
						ds.read(data,0,sf.size*sz);
					    for (int k=0;k<sf.size;k++)
					    {
					    	System.arraycopy(data,k*sz,db,0,sz);
							sf.hFloats[k] = Swap.Float(db);
				}
				break;
					default:
				}
			}
		ds.close();
		dis.close();	
		} catch ( IOException e ) { e.printStackTrace(); }
    }

	/**
	 * Writes every field in list order into a reused buffer and keeps the result in hByteArray,
	 * which getByteArray then returns.
	 */
	public byte [] toByteArray()
	{
		if ( !initialized ) { initDone(numOfElements); }
		int sz;
		try {
			if ( boas == null )
			{
				// Created once with capacity numOfElements*sizeInBytes and reset on every call, so
				// repeated calls do not accumulate bytes.
				boas = new ByteArrayOutputStream(numOfElements*sizeInBytes);
			}
			boas.reset();
    		DataOutputStream ds = new DataOutputStream(boas);
			for (int i=0;i<fieldArrayList.size();i++)
			{
			    	structField sf = (structField)fieldArrayList.get(i);
			    	sz = TFormat.formatSizeOf(sf.format);
			    	switch (sf.format)
			    	{
			    		case 0:
			    	    	for (int k=0;k<sf.size;k++)
			    	    	{
			    	    		// Swap.Double yields the swapped bytes of one value; only sz of
			    	    		// them are written.
			    	    		ds.write(Swap.Double(sf.hDoubles[k]),0,sz);
			    	    	}
						    break;
			    		case 1:
			    	    	for (int k=0;k<sf.size;k++)
			    	    	{
			    	    		ds.writeShort(Swap.Short(sf.hShorts[k]));
			    	    	}
						    break;
			    		case 2:
			    		    ds.write(sf.hBytes,0,(sf.size*sz));
						    break;
			    		case 3:
			    	    	for (int k=0;k<sf.size;k++)
			    	    	{
			    	    		ds.writeInt(Swap.Long(sf.hLongs[k])); 
			    	    	}
			    	    	break;
			    		case 4:
			    	    	for (int k=0;k<sf.size;k++)
			    	    	{
			    	    		// writeByte keeps only the low 8 bits of each char, matching the
			    	    		// one-byte-per-char reading in toStruct.
			    	    		ds.writeByte(sf.hChars[k]);
			    	    	}
			    	    	break;
			    		case 5:
			    	    	for (int k=0;k<sf.size;k++)
			    	    	{
			    	    		ds.write(Swap.Float(sf.hFloats[k]),0,sz);
			    	    	}
			    	    	break;
			    		default:
			   		}
			   	}
			    	ds.close();
			  	}	
				catch(IOException e)
				{
				  e.printStackTrace();
				  // A write failure ends the whole process instead of returning a partial array.
				  System.exit(1);
				}
    		hByteArray = boas.toByteArray();
    		return hByteArray;
    	}

/**
 * Add the field to the object
*/
	public int addField( Object field)
	{
		// Uses the runtime class name as the field name, e.g. "[I" for an int[] or
		// "java.lang.String" for text.
		return addField(field,field.getClass().getName());
	}

/**
 * Add the named field to the object
*/
	public int addField( Object field , String name)
	{
		// 255 is the unset format; any type not listed below returns -1 and adds nothing to the
		// list or the registry.
		int fieldLength=0;
		short fieldFormat=255;
		String fieldName = name;
		if ( field instanceof byte[] )
		{
			fieldLength = ((byte[])field).length;
			fieldFormat = 2;
		}
		else
		if ( field instanceof short[] )
		{
			fieldLength = ((short[])field).length;
			fieldFormat = 1;
		}
		else
		if ( field instanceof int[] )
		{
			fieldLength = ((int[])field).length;
			fieldFormat = 3;
		}
		else
		if ( field instanceof float[] )
		{
			fieldLength = ((float[])field).length;
			fieldFormat = 5;
		}
		else
		if ( field instanceof double[] )
		{
			fieldLength = ((double[])field).length;
			fieldFormat = 0;
		}
		else
		if ( field instanceof java.lang.String )
		{
			fieldLength = ((String)field).length();
			fieldFormat = 4;
		}
		else
		if ( field instanceof java.lang.StringBuffer )
		{
			fieldLength = ((StringBuffer)field).length();
			fieldFormat = 4;
		}
		else
		if ( field instanceof char[] )
		{
			fieldLength = ((char[])field).length;
			fieldFormat = 4;
		}
		else
		{
			return (-1);
		}
		// Arrays are stored by reference, so later changes to the caller's array show up in
		// toByteArray; String and StringBuffer are copied into a new char array.
		structField sf = instance.new structField(fieldName,fieldLength,field);
		// Inserting at index numOfFields appends, since numOfFields equals the list size and is
		// only incremented afterwards by the private addField.
		fieldArrayList.add(numOfFields,sf);
		return ( addField(fieldName,fieldFormat,fieldLength) );
	}

	private int addField(String fieldName, short fieldFormat , int fieldLength)
	{
		TStructRegistry.fill(structName,fieldFormat,fieldLength,fieldName);
		// Adds length times element size, e.g. an int[4] adds 4*formatSizeOf(3) bytes.
		sizeInBytes += (fieldLength*TFormat.formatSizeOf(fieldFormat));
		numOfFields++;
// Register the fieldFormat fieldLength pair in TStructRegistry.
		return ( 0 );
	}

	public void initDone()
	{
		initDone(1);
	}

	public void initDone(int numElements)
	{
		// Only the first call has effect; the element count and buffer size cannot change
		// afterwards.
		if ( !initialized )
		{
			if ( numOfFields == 0 ) addRegisteredFields();
			initialized = true;
			numOfElements = numElements;
			// A zeroed buffer of numOfElements*sizeInBytes bytes, returned by getByteArray until
			// toByteArray replaces it.
			hByteArray = new byte[numOfElements*sizeInBytes];
			// Passes the element count to the registry under format 255.
			TStructRegistry.fill(structName,(short)255,numOfElements);
		}
	}

	/**
	 * A structure made only with its tag takes the plain fields (formats 0 to 5) of the layout
	 * registered under the tag.
	 */
	private void addRegisteredFields()
	{
		TStructDescription sd = TStructRegistry.get(structName);
		// Nothing is added when no layout is registered under the name or it is complex, leaving
		// the structure empty with size 0.
		if ( sd == null || sd.isComplex() ) return;
		for (de.pellerio.tine.types.NAME64DBLDBL f : sd.getFields())
		{
			// Each registered entry gives the format code in d1val and the element count in d2val,
			// e.g. d1val 5 and d2val 3 add a float[3] under the entry's name; unknown codes are
			// skipped.
			int n = (int)f.d2val;
			switch ((int)f.d1val)
			{
				case 0: addField(new double[n],f.name); break;
				case 1: addField(new short[n],f.name); break;
				case 2: addField(new byte[n],f.name); break;
				case 3: addField(new int[n],f.name); break;
				case 4: addField(new char[n],f.name); break;
				case 5: addField(new float[n],f.name); break;
				default:
			}
		}
	}

	/**
	 * The value of the named field: its array (double[], short[], byte[], int[], float[]) or,
	 * for a text field, its trimmed text; null for an unknown name.
	 */
	public Object getFieldValue(String fieldName)
	{
		if ( !initialized ) { initDone(numOfElements); }
		for (int i=0;i<fieldArrayList.size();i++)
		{
			structField sf = (structField)fieldArrayList.get(i);
			// The first field with the name wins; the returned array is the live one, so writing
			// into it changes what toByteArray sends.
			if ( !sf.name.equals(fieldName) ) continue;
			switch (sf.format)
			{
				case 0: return sf.hDoubles;
				case 1: return sf.hShorts;
				case 2: return sf.hBytes;
				case 3: return sf.hLongs;
				case 4: return sf.hChars == null ? null : (new String(sf.hChars)).trim();
				case 5: return sf.hFloats;
				default: return null;
			}
		}
		return null;
	}

	/**
	 * A field name with a value, e.g. one column of a structure handed on as a result row.
	 */
	public class FieldValue
	{
		private final String name;
		private final Object value;

		public FieldValue(String name, Object value)
		{
			this.name = name;
			this.value = value;
		}
	}

	public byte[] getByteArray()
	{
		// initDone does nothing after its first call, so this returns either the zeroed buffer or
		// the last toByteArray result.
		initDone(numOfElements);
		return hByteArray;
	}

	/**
	 * One field: its name, element count and format code, plus the array of that format; the
	 * arrays of other formats stay null.
	 */
	private class structField
	{
		String name;
		int size;
		short format;
		byte [] hBytes;
		short [] hShorts;
		int [] hLongs;
		float [] hFloats;
		double [] hDoubles;
		char [] hChars;
		
		structField(String fieldname,int fieldsize,Object buffer)
		{
			this.name = fieldname;
			// size comes from the caller; for text it is the string or char-array length.
			this.size = fieldsize;
// decide the data type
			if ( buffer instanceof byte[] )
			{
				hBytes = (byte[])buffer;
				format = 2;
			}
			else
			if ( buffer instanceof short[] )
			{
				hShorts = (short[])buffer;
				format = 1;
			}
			else
			if ( buffer instanceof int[] )
			{
				hLongs = (int[])buffer;
				format = 3;
			}
			else
			if ( buffer instanceof float[] )
			{
				hFloats = (float[])buffer;
				format = 5;
			}
			else
			if ( buffer instanceof double[] )
			{
				hDoubles = (double[])buffer;
				format = 0;
			}
			else
			if ( buffer instanceof char[] )
			{
				hChars = (char[])buffer;
				format = 4;
			}
			else
			if ( buffer instanceof String || buffer instanceof StringBuffer )
			{
				hChars = buffer.toString().toCharArray();
				format = 4;
			}
		}
	}
}// TTaggedStructure
