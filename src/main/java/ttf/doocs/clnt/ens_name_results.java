package ttf.doocs.clnt;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Result of a call to the ENS or to a server: the output data.
 */
public class ens_name_results implements XdrAble {
	public EqDataBlock eq_data = new EqDataBlock();

	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		eq_data.xdrEncode(xdr);
	}

	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		eq_data.xdrDecode(xdr);
	}
}
