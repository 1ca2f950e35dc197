/*
 * Holds the four name fields of an address as 64-byte buffers and moves them over XDR as
 * fixed-length opaques, in the order facility, object, location, property.
 */
package ttf.doocs.clnt;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The four name fields of an address, each 64 bytes, NUL padded, as they go over the wire.
 */
public class EqNameString implements XdrAble {
	public byte[] n_facility = new byte[64];
	public byte[] n_object = new byte[64];
	public byte[] n_location = new byte[64];
	public byte[] n_property = new byte[64];

	/**
	 * Fixed opaques carry no length word, so the reader finds each field by its position and this
	 * order must match xdrDecode.
	 */
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeOpaque(n_facility, 64);
		xdr.xdrEncodeOpaque(n_object, 64);
		xdr.xdrEncodeOpaque(n_location, 64);
		xdr.xdrEncodeOpaque(n_property, 64);
	}

	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		n_facility = xdr.xdrDecodeOpaque(64);
		n_object = xdr.xdrDecodeOpaque(64);
		n_location = xdr.xdrDecodeOpaque(64);
		n_property = xdr.xdrDecodeOpaque(64);
	}
}
