package ttf.doocs.clnt;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The payload of an EqData as it goes over the wire: type, error, time stamp, error text and the
 * values in five typed vectors. EqData says which vector holds what for each type.
 */
public class EqDataBlock implements XdrAble {
	public int type;
	public int error;
	public int time;
	public byte[] text = new byte[0];
	public int[] ints = new int[0];
	public float[] floats = new float[0];
	public double[] doubles = new double[0];
	public long[] longs = new long[0];
	public byte[][] strings = new byte[0][];

	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(type);
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(time);
		xdr.xdrEncodeDynamicOpaque(text);
		xdr.xdrEncodeIntVector(ints);
		xdr.xdrEncodeFloatVector(floats);
		xdr.xdrEncodeDoubleVector(doubles);
		xdr.xdrEncodeLongVector(longs);
		xdr.xdrEncodeInt(strings.length);
		for (byte[] s : strings)
			xdr.xdrEncodeDynamicOpaque(s == null ? new byte[0] : s);
	}

	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		type = xdr.xdrDecodeInt();
		error = xdr.xdrDecodeInt();
		time = xdr.xdrDecodeInt();
		text = xdr.xdrDecodeDynamicOpaque();
		ints = xdr.xdrDecodeIntVector();
		floats = xdr.xdrDecodeFloatVector();
		doubles = xdr.xdrDecodeDoubleVector();
		longs = xdr.xdrDecodeLongVector();
		strings = new byte[xdr.xdrDecodeInt()][];
		for (int i = 0; i < strings.length; i++)
			strings[i] = xdr.xdrDecodeDynamicOpaque();
	}
}
