/*
 * Converts message headers and EqData values to and from a binary layout of self-describing
 * fields, each with a name, a one-byte type code taken from the enum ordinal, an element count and
 * the values, stored little-endian. writeHeader and writeData build lists of ZmqField and hand
 * them to fillBaos, which writes counts and lengths through writeLength and pads numeric values to
 * their element width; writeData emits two structures back to back, a fixed metadata one and one
 * holding the value. readHeader and readData go the other way through readFields, which walks the
 * bytes with read_length and read_int into a map from field name to a list of decoded values,
 * recursing once for the second structure. Writer and reader agree only through the field names
 * and type codes, so a name or code changed on one side must change on the other.
 */
package ttf.doocs.clnt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// ZeroMQ serialization and deserialization
public class ZmqSerializer {

    // possible datatypes
    public enum type {
        /**
         * The wire type byte is the constant's ordinal, so the numbers beside the constants are
         * the protocol codes; inserting or reordering constants changes every encoded message.
         */
        NULL,           // 0
        BOOLEAN,        // 1
        INT8,           // 2
        UINT8,          // 3
        INT16,          // 4
        UINT16,         // 5
        INT32,          // 6
        UINT32,         // 7
        INT64,          // 8
        UINT64,         // 9
        FLOAT32,        // 10
        FLOAT64,        // 11
        TIMESTAMP,      // 12
        EVENT_ID,       // 13
        STRING,         // 14
        FIELD,          // 15
        STRING_VIEW     // 16
    };

    /**
     * Upper bound on the field count that readFields accepts before returning null; it is public
     * and mutable, so changing it affects every later read.
     */
    public static int max_fields_per_structure = 1000;

    /*
        Serialization:

        - variable length encoding for storage mode: a byte below 0x80 is the length itself,
          0x80 is followed by an 8-byte little-endian length aligned to 8 bytes;
          no negative numbers here;

        Message:
        Hdr Structure (number of data fields and array elements may vary):
          - number nFields
          - [name length >= 0] [name] [type] [number nElements] : strings in that array are stored as length + content like Hdr
        Data
          - [Name length >= 0] [name] [type] [number nElements]
          - if STRING, encode the length + string for every string
          - else, encode nElement elements of data, padded to the element size
    */

    // get length of simple types
    public static int getByteLength( int datatype ) {
        // Element width in bytes, used both to compute padding and to step through arrays; NULL,
        // STRING, FIELD, STRING_VIEW and any unknown code give 0, which readFields treats as no
        // padding.
        if (datatype==type.BOOLEAN.ordinal())return 1;
        if (datatype==type.INT8.ordinal())return 1;
        if (datatype==type.UINT8.ordinal())return 1;
        if (datatype==type.INT16.ordinal())return 2;
        if (datatype==type.UINT16.ordinal())return 2;
        if (datatype==type.INT32.ordinal())return 4;
        if (datatype==type.UINT32.ordinal())return 4;
        if (datatype==type.INT64.ordinal())return 8;
        if (datatype==type.UINT64.ordinal())return 8;
        if (datatype==type.FLOAT32.ordinal())return 4;
        if (datatype==type.FLOAT64.ordinal())return 8;
        if (datatype==type.TIMESTAMP.ordinal())return 8;
        if (datatype==type.EVENT_ID.ordinal())return 8;
        return 0;
    }

    // serialize message header to byte sequence
    public static byte[] writeHeader(ZmqMessageHeader mh) {
        // Five fixed fields; readHeader looks them up by name, so their order only decides where
        // padding falls.
        ArrayList<ZmqField> al = new ArrayList<>();
        al.add( new ZmqField("version", type.UINT16.ordinal(), 1, mh.version) );
        al.add( new ZmqField("type", type.UINT16.ordinal(), 1, mh.type) );
        al.add( new ZmqField("uid", type.UINT32.ordinal(), 1, mh.uid) );
        al.add( new ZmqField("gid", type.UINT32.ordinal(), 1, mh.gid) );
        al.add( new ZmqField("address", type.STRING.ordinal(), 1, mh.address) );
        // A fresh stream makes base 0 in fillBaos, so alignment is measured from the first header
        // byte.
        ByteArrayOutputStream out = fillBaos( new ByteArrayOutputStream(), al );
        return out.toByteArray();
    }

    // serialize EqData to byte sequence
    public static byte[] writeData(EqData data) {
        // First structure: type, error, a timestamp in milliseconds since the epoch and an event
        // id that is always 0; readData divides the timestamp by 1000 to get seconds.
        ArrayList<ZmqField> al = new ArrayList<>();
        al.add( new ZmqField("type", type.INT32.ordinal(), 1, data.type()) );
        al.add( new ZmqField("error", type.INT32.ordinal(), 1, data.error()) );
        al.add( new ZmqField("time", type.TIMESTAMP.ordinal(), 1, System.currentTimeMillis()) );
        al.add( new ZmqField("event", type.EVENT_ID.ordinal(), 1, 0L) );
        ByteArrayOutputStream out = fillBaos( new ByteArrayOutputStream(), al );

        // Second structure, holding the value; its field names are the keys readData looks up for
        // the same type code.
        ArrayList<ZmqField> datalist = new ArrayList<>();

        // Dispatches on the numeric EqData type code; scalar codes produce one single-element
        // field, array codes copy every element into a primitive array so fillBaos can write it in
        // one loop.
        switch (data.type()) {
            case 0: {
                // The zero byte reads back as an empty second structure with no fields, and the
                // early return skips building one.
                out.write(0);
                return out.toByteArray();
            }
            case 1: {
                datalist.add(new ZmqField("int32", type.INT32.ordinal(), 1, data.get_int()));
                break;
            }
            case 2: {
                datalist.add(new ZmqField("float32", type.FLOAT32.ordinal(), 1, data.get_float()));
                break;
            }
            case 25: {
                datalist.add(new ZmqField("int16", type.INT16.ordinal(), 1, data.get_short()));
                break;
            }
            case 26: {
                datalist.add(new ZmqField("int64", type.INT64.ordinal(), 1, data.get_long()));
                break;
            }
            case 6: {
                datalist.add(new ZmqField("float64", type.FLOAT64.ordinal(), 1, data.get_double()));
                break;
            }
            case 3: {
                datalist.add(new ZmqField("string", type.STRING.ordinal(), 1, data.get_string()));
                break;
            }
            case 20: {
                // XML text travels as an ordinary STRING field, told apart only by its name.
                datalist.add(new ZmqField("xml", type.STRING.ordinal(), 1, data.get_string()));
                break;
            }
            case 28: {
                datalist.add(new ZmqField("uint32", type.UINT32.ordinal(), 1, data.get_int()));
                break;
            }
            case 29: {
                datalist.add(new ZmqField("uint64", type.UINT64.ordinal(), 1, data.get_long()));
                break;
            }
            // Codes 16 and 103 add no field, so the second structure carries only a field count of
            // 0.
            case 16:
            case 103:{
                break;
            }
            case 27: {
                datalist.add(new ZmqField("uint16", type.UINT16.ordinal(), 1, data.get_short()));
                break;
            }
            case 4: {
                // The boolean travels as an Integer; fillBaos writes only its low byte.
                datalist.add(new ZmqField("boolean", type.BOOLEAN.ordinal(), 1, data.get_int()));
                break;
            }
            case 7: {
                datalist.add(new ZmqField("text", type.STRING.ordinal(), 1, data.get_string()));
                break;
            }
            case 116: {
                // UINT16 and INT16 arrays both hold their values as short, so the element type
                // code is the only difference on the wire.
                int al_ = data.array_length();
                short[] svalues = new short[al_];
                for (int i=0; i<al_; i++) svalues[i] = (short)data.get_short(i);
                datalist.add(new ZmqField("array", type.UINT16.ordinal(), al_, svalues));
                break;
            }
            case 113: {
                int al_ = data.array_length();
                short[] svalues = new short[al_];
                for (int i=0; i<al_; i++) svalues[i] = (short)data.get_short(i);
                datalist.add(new ZmqField("array", type.INT16.ordinal(), al_, svalues));
                break;
            }
            case 105: {
                int al_ = data.array_length();
                int[] ivalues = new int[al_];
                for (int i=0; i<al_; i++) ivalues[i] = data.get_int(i);
                datalist.add(new ZmqField("array", type.INT32.ordinal(), al_, ivalues));
                break;
            }
            case 117: {
                int al_ = data.array_length();
                int[] ivalues = new int[al_];
                for (int i=0; i<al_; i++) ivalues[i] = data.get_int(i);
                datalist.add(new ZmqField("array", type.UINT32.ordinal(), al_, ivalues));
                break;
            }
            case 118: {
                int al_ = data.array_length();
                long[] lvalues = new long[al_];
                for (int i=0; i<al_; i++) lvalues[i] = data.get_long(i);
                datalist.add(new ZmqField("array", type.UINT64.ordinal(), al_, lvalues));
                break;
            }
            case 114: {
                int al_ = data.array_length();
                long[] lvalues = new long[al_];
                for (int i=0; i<al_; i++) lvalues[i] = data.get_long(i);
                datalist.add(new ZmqField("array", type.INT64.ordinal(), al_, lvalues));
                break;
            }
            case 100: {
                int al_ = data.array_length();
                float[] fvalues = new float[al_];
                for (int i=0; i<al_; i++) fvalues[i] = data.get_float(i);
                datalist.add(new ZmqField("array", type.FLOAT32.ordinal(), al_, fvalues));
                break;
            }
            case 110: {
                int al_ = data.array_length();
                double[] dvalues = new double[al_];
                for (int i=0; i<al_; i++) dvalues[i] = data.get_double(i);
                datalist.add(new ZmqField("array", type.FLOAT64.ordinal(), al_, dvalues));
                break;
            }
            // Type 15 packs the integer at index 0 and the floats at indexes 1 to 3 as two fields,
            // "integer" and a three-element "floats".
            case 15:{
                datalist.add( new ZmqField("integer", type.INT32.ordinal(), 1, data.get_int(0)) );
                float[] fvalues = new float[3];
                for (int i=0; i<3; i++) fvalues[i] = data.get_float(i+1);
                datalist.add(new ZmqField("floats", type.FLOAT32.ordinal(), 3, fvalues));
                break;
            }
            case 14:{
                // Type 14 stores the four integers at indexes 0 to 3 as one four-element field.
                datalist.add( new ZmqField("integers", type.INT32.ordinal(), 4, new int[] {data.get_int(0),data.get_int(1),data.get_int(2),data.get_int(3)}) );
                break;
            }
            default: {
                // Unknown codes are only logged; datalist stays empty, so the message still ends
                // with a zero-field structure.
                System.err.println("Datatype " + data.type() + " not yet implemented in ZmqSerializer.writeData");
                break;
            }
        }
        // Appends the second structure to the same stream; fillBaos takes the current size as its
        // base, so 8-byte length alignment here is measured from this structure's first byte,
        // matching readFields, which parses it from a copy starting at zero.
        out = fillBaos( out, datalist );

        return out.toByteArray();
    }

    // write fields to byte stream
    private static ByteArrayOutputStream fillBaos(ByteArrayOutputStream out, ArrayList<ZmqField> al) {
        // Position where this structure begins; writeLength aligns 8-byte lengths relative to it.
        int base = out.size();
        // The field count is written as a single byte.
        out.write( al.size() );
        try {
            boolean firstField = true;
            for (ZmqField zf : al) {
                // write simple header
                out.write( zf.name.length() );
                // Name bytes come from the platform default charset, while the length byte before
                // them is the character count.
                out.write( zf.name.getBytes() );
                out.write( zf.type );
                // sizeBytes is 1 for counts below 0x80 and 1 + padding + 8 otherwise, and feeds
                // the padding computation below.
                int sizeBytes = writeLength( out, base, zf.size );

                // write value(s)
                Object obj = zf.value;
                if (zf.type== type.STRING.ordinal()) {
                    // A string is written as one length followed by its raw bytes, with no
                    // alignment padding.
                    byte[] sb = ((String)obj).getBytes();
                    writeLength( out, base, sb.length );
                    out.write( sb );
                } else {

                    int bl = getByteLength(zf.type);
                    // Bytes written for this field's header: the name, its length byte, the type
                    // byte and the count bytes; the first field also counts the one-byte field
                    // count written before it.
                    int stringLength = zf.name.length() + 2 + sizeBytes;
                    if (firstField) {
                        stringLength = stringLength + 1;
                        firstField = false;
                    }
                    // Zero bytes needed so the value starts on a multiple of its width. Example:
                    // "version" as the first field gives 7 + 2 + 1 + 1 = 11, and with width 2 the
                    // padding is (2 - 11 % 2) % 2 = 1, putting the value at offset 12.
                    int padding = ((bl - stringLength % bl) % bl);

                    for (int i=0; i<padding; i++) {
                        out.write(0);
                    }

                    // Arrays are written element by element; a single value must be the boxed type
                    // matching the code (Integer, Short, Long, Float or Double) or the cast throws
                    // ClassCastException.
                    switch (zf.type) {
                        case 1:     // BOOLEAN
                        case 2:     // INT8
                        case 3: {   // UINT8
                            // write(int) keeps only the low 8 bits of the value.
                            out.write( ((Integer) obj) );
                            break;
                        }
                        case 4:     // INT16
                        case 5: {   // UINT16
                            if (obj instanceof short[]) {
                                short[] svalues = (short[]) obj;
                                for (short svalue : svalues) {
                                    out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(svalue).array());
                                }
                            } else {
                                out.write( ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((Short) obj).array() );
                            }
                            break;
                        }
                        case 6:     // INT32
                        case 7: {   // UINT32
                            if (obj instanceof int[]) {
                                int[] ivalues = (int[]) obj;
                                for (int ivalue : ivalues) {
                                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ivalue).array());
                                }
                            } else {
                                out.write( ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) obj).array() );
                            }
                            break;
                        }
                        // TIMESTAMP and EVENT_ID share the 8-byte long layout of the 64-bit
                        // integers.
                        case 8:     // INT64
                        case 9:     // UINT64
                        case 12:    // TIMESTAMP
                        case 13: {  // EVENT_ID
                            if (obj instanceof long[]) {
                                long[] lvalues = (long[]) obj;
                                for (long lvalue : lvalues) {
                                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(lvalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long) obj).array());
                            }
                            break;
                        }
                        case 10: {  // FLOAT32
                            if (obj instanceof float[]) {
                                float[] fvalues = (float[]) obj;
                                for (float fvalue : fvalues) {
                                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(fvalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((Float) obj).array());
                            }
                            break;
                        }
                        case 11: {  // FLOAT64
                            if (obj instanceof double[]) {
                                double[] dvalues = (double[]) obj;
                                for (double dvalue : dvalues) {
                                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(dvalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble((Double) obj).array());
                            }
                            break;
                        }
                        default: {
                            System.err.println("ZmqSerializer.fillBaos: unknown object type");
                            break;
                        }
                    }

                }
            }
        } catch (IOException ios) { System.err.println("ZmqSerializer.fillBaos: "+ios); };
        return out;
    }

    // write length in variable length encoding, returns number of bytes written
    private static int writeLength( ByteArrayOutputStream out, int base, int length ) {
        // Lengths 0 to 0x7F are stored as the single byte itself.
        if (length < 0x80) { out.write( length ); return 1; }
        // Longer lengths: the marker byte 0x80, zeros up to the next multiple of 8 counted from
        // base, then the length as an 8-byte little-endian long.
        out.write( 0x80 );
        // Example: with base 0 and 10 bytes written including the marker, padding is (8 - 10 % 8)
        // % 8 = 6, the long starts at offset 16 and the call reports 1 + 6 + 8 = 15 bytes.
        int padding = ((8 - (out.size() - base) % 8) % 8);
        for (int i=0; i<padding; i++) out.write(0);
        out.write( ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(length).array(), 0, 8 );
        return 1 + padding + 8;
    }

    // deserialize message header from byte sequence
    public static ZmqMessageHeader readHeader(byte[] ba) {
        // readFields returns null on malformed input, in which case map.get throws
        // NullPointerException; each value is a list, so get(0) takes its single element, and the
        // casts need the boxed types readFields produces: Short for UINT16, Integer for UINT32 and
        // String for STRING.
        HashMap<String, Object> map = readFields( ba, false );
        ZmqMessageHeader header = new ZmqMessageHeader();
        header.version = (short)((ArrayList)map.get("version")).get(0);
        header.type = (short)((ArrayList)map.get("type")).get(0);
        header.uid = (int)((ArrayList)map.get("uid")).get(0);
        header.gid = (int)((ArrayList)map.get("gid")).get(0);
        header.address = (String)((ArrayList)map.get("address")).get(0);
        return header;
    }

    // deserialize EqData from byte sequence
    public static EqData readData( byte[] ba ) {
        // isData makes readFields also parse the value structure after the metadata and merge its
        // fields into the same map.
        HashMap<String,Object> map = readFields( ba, true );
        EqData ed = new EqData();
        ed.set_type( (int)((ArrayList)map.get("type")).get(0) );
        ed.set_error( (int)((ArrayList)map.get("error")).get(0) );
        // The error text is looked up from the code through EqErrors rather than read from the
        // message.
        ed.set_errorText( EqErrors.getErrorString( (int)((ArrayList)map.get("error")).get(0) ) );
        // The millisecond timestamp is divided by 1000 and narrowed to int seconds.
        ed.set_time( (int)((long)((ArrayList)map.get("time")).get(0)/1000) );

        // Each case reads the field name and element type that the matching layout stores for the
        // same code.
        switch (ed.type()) {
            case 0: {
                break;
            }
            case 1: {
                ed.set( (int)((ArrayList)map.get("int32")).get(0) );
                break;
            }
            case 2: {
                ed.set( (float)((ArrayList)map.get("float32")).get(0) );
                break;
            }
            case 25: {
                ed.set( (short)((ArrayList)map.get("int16")).get(0) );
                break;
            }
            case 26: {
                ed.set( (long)((ArrayList)map.get("int64")).get(0) );
                break;
            }
            case 6: {
                ed.set( (double)((ArrayList)map.get("float64")).get(0) );
                break;
            }
            case 3: {
                ed.set( (String)((ArrayList)map.get("string")).get(0) );
                break;
            }
            case 20: {
                ed.set_xml( (String)((ArrayList)map.get("xml")).get(0) );
                break;
            }
            case 28: {
                ed.set( (int)((ArrayList)map.get("uint32")).get(0) );
                break;
            }
            case 29: {
                ed.set( (long)((ArrayList)map.get("uint64")).get(0) );
                break;
            }
            // Type 16 rebuilds one record from "integer", the first two entries of "floats",
            // "string" and "timestamp", converting the timestamp to seconds.
            case 16: {
                dUSTR ustr = new dUSTR();
                ustr.i1_data = (int)((ArrayList)map.get("integer")).get(0);
                ustr.f1_data = (float)((ArrayList)map.get("floats")).get(0);
                ustr.f2_data = (float)((ArrayList)map.get("floats")).get(1);
                ustr.str_data = ((String)((ArrayList)map.get("string")).get(0)).getBytes();
                ustr.tm = new time_t( (int)((long)((ArrayList)map.get("timestamp")).get(0)/1000) );
                ed.set( ustr, 0 );
                break;
            }
            case 18: {
                // Type 18 expects at least two entries each in "timestamps" and "integers".
                ArrayList<Object> tl = (ArrayList)map.get("timestamps");
                ArrayList<Object> il = (ArrayList)map.get("integers");
                ed.set( new time_t( (int)((long)tl.get(0)/1000) ), new time_t( (int)((long)tl.get(1)/1000) ),
                        (int)il.get(0), (int)il.get(1) );
                break;
            }
            case 27: {
                ed.set( (short)((ArrayList)map.get("uint16")).get(0) );
                break;
            }
            case 4: {
                ed.set_bool( (int)((ArrayList)map.get("boolean")).get(0) );
                break;
            }
            case 7: {
                ed.set( (String)((ArrayList)map.get("text")).get(0) );
                break;
            }
            case 116: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                // The list length sets how many elements are stored, each at its own index.
                for (int i=0; i<il.size(); i++) ed.set( (short)(il.get(i)), i );
                break;
            }
            case 113: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                for (int i=0; i<il.size(); i++) ed.set( (short)(il.get(i)), i );
                break;
            }
            case 105: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                for (int i=0; i<il.size(); i++) ed.set( (int)(il.get(i)), i );
                break;
            }
            case 117: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                for (int i=0; i<il.size(); i++) ed.set( (int)(il.get(i)), i );
                break;
            }
            case 118: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                for (int i=0; i<il.size(); i++) ed.set( (long)(il.get(i)), i );
                break;
            }
            case 114: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                for (int i=0; i<il.size(); i++) ed.set( (long)(il.get(i)), i );
                break;
            }
            case 100: {
                ArrayList<Object> fl = (ArrayList)map.get("array");
                for (int i=0; i<fl.size(); i++) ed.set( (float)(fl.get(i)), i );
                break;
            }
            case 110: {
                ArrayList<Object> il = (ArrayList)map.get("array");
                for (int i=0; i<il.size(); i++) ed.set( (double)(il.get(i)), i );
                break;
            }
            case 15:{
                int i = (int)((ArrayList)map.get("integer")).get(0);
                ArrayList<Object> fl = (ArrayList)map.get("floats");
                ed.set( i, (float)fl.get(0), (float)fl.get(1), (float)fl.get(2) );
                break;
            }
            case 14:{
                ArrayList<Object> il = (ArrayList)map.get("integers");
                ed.set( (int)il.get(0), (int)il.get(1), (int)il.get(2), (int)il.get(3) );
                break;
            }
            case 103:{
                ArrayList<Object> il = (ArrayList)map.get("integers");
                ArrayList<Object> sl = (ArrayList)map.get("strings");
                ArrayList<Object> tl = (ArrayList)map.get("timestamps");
                ArrayList<Object> f1l = (ArrayList)map.get("floats1");
                ArrayList<Object> f2l = (ArrayList)map.get("floats2");
                // One record is built per entry in "strings"; the other four lists need at least
                // as many entries or get(i) throws IndexOutOfBoundsException.
                for (int i=0; i<sl.size(); i++) {
                    dUSTR ustr = new dUSTR();
                    ustr.i1_data = (int)il.get(i);
                    ustr.f1_data = (float)f1l.get(i);
                    ustr.f2_data = (float)f2l.get(i);
                    ustr.str_data = ((String)(sl.get(i))).getBytes();
                    ustr.tm = new time_t( (int)((long)tl.get(i)/1000) );
                    ed.set( ustr, i );
                }
                break;
            }
            default: {
                System.err.println("Datatype " + ed.type() + " not yet implemented in ZmqSerializer.readData");
                break;
            }
        }

        return ed;
    }

    // read bytes to fields
    private static HashMap readFields( byte[] ba, boolean isData ) {
        // read_length returns {bytes consumed, value}; here the value is the number of fields.
        int[] offsetAndLength = read_length( ba, 0 );
        int offset = offsetAndLength[0];
        int num_fields = offsetAndLength[1];
        if (num_fields < 0) { System.err.println("Deserialization: number of fields < 0"); return null; }
        if (num_fields > ZmqSerializer.max_fields_per_structure) { System.err.println("Deserialization: max number of fields exceeded (" + num_fields + " > " + ZmqSerializer.max_fields_per_structure + ")"); return null; }

        HashMap<String, Object> map = new HashMap<>();

        // Each field decodes into a list stored under its name; a repeated name replaces the
        // earlier list.
        for (int i = 0; i < num_fields; i++) {
            ArrayList<Object> value = new ArrayList<>();

            if (offset >= ba.length) { System.err.println("Deserialization: message too short"); return null; }
            // read_int keeps Java's signed byte, so name lengths of 0x80 and above come out
            // negative and are rejected below.
            int len_name = read_int( ba[offset] );
            // Requires room for the name, the type byte and the first count byte. Example: at
            // offset 1 a 7-byte name puts the type at index 9 and the count at index 10, so
            // ba.length must exceed 10.
            if (len_name < 0 || (long)offset + len_name + 2 >= ba.length) { System.err.println("Deserialization: invalid field name length " + len_name); return null; }
            String name = new String(Arrays.copyOfRange(ba, offset+1, offset+len_name+1));
            int field_type = read_int( ba[offset+len_name+1] );
            offsetAndLength = read_length( ba, offset+len_name+2 );
            // Skips the name-length byte, the name, the type byte and however many bytes the count
            // took.
            offset = offset + len_name + 2 + offsetAndLength[0];
            int num_elements = offsetAndLength[1];
            // The count is capped at the bytes remaining, which also bounds list growth by the
            // input size.
            if (num_elements < 0 || (long)num_elements > (long)ba.length - offset) { System.err.println("Deserialization: invalid number of elements " + num_elements); return null; }
            if (field_type == ZmqSerializer.type.STRING.ordinal()) {
                for (int k=0; k<num_elements; k++) {
                    offsetAndLength = read_length( ba, offset );
                    offset = offset + offsetAndLength[0];
                    int length = offsetAndLength[1];
                    if (length < 0 || (long)length > (long)ba.length - offset) { System.err.println("Deserialization: invalid string length " + length); return null; }
                    value.add(new String(Arrays.copyOfRange(ba,offset,offset+length)));
                    offset = offset + length;
                }
                map.put(name,value);
            } else {
                int bl = getByteLength(field_type);
                // Alignment is measured from the start of ba, which for the value structure is a
                // copy beginning at zero; width 0 yields no padding instead of a division by zero.
                int padding = bl == 0 ? 0 : ((bl - offset % bl) % bl);
                // Long arithmetic keeps padding plus all elements from overflowing int before the
                // comparison.
                if ((long)padding + (long)bl * num_elements > (long)ba.length - offset) { System.err.println("Deserialization: data exceeds message length"); return null; }
                for (int k = 0; k < num_elements; k++) {
                    int koffset = offset + padding + bl*k;
                    byte[] bb = Arrays.copyOfRange(ba, koffset, koffset + bl);

                    // convert bytes to values
                    if (field_type == type.BOOLEAN.ordinal()) {
                        // Integer.valueOf(bb[0]) yields the signed byte, so 0xFF reads as -1.
                        value.add(Integer.valueOf(bb[0]));
                    }
                    if (field_type == type.INT16.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getShort());
                    }
                    // Unsigned types come back in the same signed Java type, so values above the
                    // signed maximum appear negative.
                    if (field_type == type.UINT16.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getShort());
                    }
                    if (field_type == type.INT32.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    }
                    if (field_type == type.UINT32.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    }
                    if (field_type == type.INT64.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                    if (field_type == type.UINT64.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                    if (field_type == type.FLOAT32.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    }
                    if (field_type == type.FLOAT64.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getDouble());
                    }
                    if (field_type == type.TIMESTAMP.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                    if (field_type == type.EVENT_ID.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                }

                // add values to map
                map.put(name,value);
                // Advances past the padding and every element.
                offset = offset + padding + bl*num_elements;
            }
        }
        if (isData) {
            // The value structure is parsed from a copy starting at its first byte so its
            // alignment is measured from zero, as the writer measured it from base; the recursive
            // call passes false, so nesting stops after one level, and putAll lets its fields
            // overwrite header fields of the same name.
            ba = Arrays.copyOfRange( ba, offset, ba.length );
            map.putAll(readFields( ba, false ));
        }
        return map;
    }

    /**
     * Decodes a length at offset and returns {bytes consumed, value}; both default to 1.
     */
    private static int[] read_length( byte[] ba, int offset ) {
        // read next bytes in serialization to update offset and length
        int[] length = {1, 1};

        // distinguish modes via first byte
        if (ba[offset]==-128) {
            // -128 is the 0x80 marker as a signed byte; padding aligns the following long to a
            // multiple of 8 from the start of ba. Example: a marker at offset 0 gives padding (8 -
            // 1 % 8) % 8 = 7, the long at bytes 8 to 15 and a step of 16.
            int bl = 8;
            int padding = ((bl - (offset+1) % bl) % bl);
            byte[] bb = Arrays.copyOfRange(ba, offset+1+padding, offset+1+padding+bl);
            // The 8-byte length is narrowed to int, keeping only its low 32 bits.
            length[1] = (int)(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
            length[0] = 1+padding+8;
        } else if (ba[offset] < 128) {
            length[1] = ba[offset];
        } else {
            System.err.println("Deserialization: Unsupported storage mode " + ba[0]);
        }

        return length;
    }

    /**
     * Returns the byte's signed value; callers reject negative results, which come from bytes 0x80
     * and above.
     */
    private static int read_int( byte b ) {
        // read int from byte
        int length = 0;
        if (b < 128) {
            length = b;
        } else {
            System.err.println("ZmqSerializer.read_int: wrong header byte length");
        }
        return length;
    }

}
