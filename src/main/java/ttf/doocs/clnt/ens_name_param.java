package ttf.doocs.clnt;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Arguments of a call to the ENS or to a server: the address and the input data.
 */
public class ens_name_param implements XdrAble {
	public EqDataBlock eq_data = new EqDataBlock();
	public EqNameString eq_name = new EqNameString();

	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		eq_name.xdrEncode(xdr);
		eq_data.xdrEncode(xdr);
	}

	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		eq_name.xdrDecode(xdr);
		eq_data.xdrDecode(xdr);
	}
}
