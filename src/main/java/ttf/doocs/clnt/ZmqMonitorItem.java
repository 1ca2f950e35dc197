/*
 * Connects a DOOCS-style address to a ZeroMQ server and hands the results to an EqCallback. The
 * constructor resolves host and port, either from a "host:port" string or by querying the SPN
 * property and the ENS database, then starts a worker thread. That thread's run sends one GET
 * request over a REQ socket and reports the single reply. messageArrived separately decodes a
 * framed stream: a 40-byte envelope sets the data type and length, some types then expect a
 * type-specific header frame, and payload frames fill result before the callback fires. The
 * volatile stop flag is shared between the caller and the worker and suppresses later callbacks.
 */
package ttf.doocs.clnt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

/**
 * A class for the way to deliver data in a monitor fashion
 */

public class ZmqMonitorItem extends MonitorItem implements Runnable {

	/**
	 * Server port; -1 means not resolved, which makes startMonitor report an error instead of
	 * starting the thread.
	 */
	private int	      port       = -1;

	private String	  host;

	private Thread	  thread;

	/**
	 * Set by cancel, destroy, a one-shot callMode or a resolution failure; volatile because the
	 * worker thread reads it when deciding whether to call back.
	 */
	private volatile boolean stop = false;

	/**
	 * Becomes true once a one-shot (callMode 1) delivery has been pushed by messageArrived.
	 */
	boolean	          messageReceived = false;

	/**
	 * Data type from the last 40-byte envelope; -1 until one arrives, and it selects the decoder
	 * for every following frame.
	 */
	int	              datatype   = -1;

	/**
	 * Count from the envelope, kept within 0..Integer.MAX_VALUE; for type 103 it is the number of
	 * string records.
	 */
	private long	  length     = -1;

	/**
	 * Payload size taken from the type-specific header of spectra and images; it bounds how much
	 * of the next frame is decoded.
	 */
	private int	      spectrumLength= -1;

	/**
	 * True after an envelope, meaning the next frame for types 19, 24, 103 and 22 is their own
	 * header rather than payload; those cases clear it again.
	 */
	private boolean	  headertype = false;

	/**
	 * dS, dGS and imgHeader are created lazily by the first envelope of their type and reused for
	 * later frames.
	 */
	private dSPECTRUM dS;

	private dGSPECTRUM dGS;

	private dIMH      imgHeader;

	/**
	 * One record per string, built from the type 103 header frame; later frames fill their
	 * str_data in order.
	 */
	private dUSTR[]   dustra;

	/**
	 * The constructor
	 * 
	 * @param adr
	 *            : The address of the property
	 * @param dataIn
	 *            : The data to put in
	 * @param dataOut
	 *            : The data to get out
	 * @param info
	 *            : The ENS information of the server
	 * @param mode
	 *            : The monitor Mode
	 * @param callBack
	 *            : The callback function
	 * @param userData
	 *            : The user data
	 */
	public ZmqMonitorItem(EqAdr adr, final EqData dataIn, final EqData dataOut, final ENSinfo info, final int mode,
	        final EqCallback callBack, final Object userData) {
		this.adr = adr;
		// dataIn is copied into id, while dataOut itself becomes result and receives the decoded
		// values.
		id.copy_from(dataIn);
		result = dataOut;
		this.info = info;
		callBackFct = callBack;
		userDataObj = userData;
		time = System.currentTimeMillis();
		callMode = mode;
		// Resolution must come before startMonitor, because startMonitor checks host, port and
		// stop.
		getHostAndPort();
		startMonitor();
	}

	// #############################################################################
	/**
	 * Obtain the host and the port
	 */
	private void getHostAndPort() {
		EqData dat = new EqData();
		EqData ed = new EqData();
		EqCall eq = new EqCall();
		time_t t = new time_t(0);
		String adrstrg = adr.toString();
		// Host strings of three or more characters are parsed directly, e.g. "srv:5555" gives host
		// "srv" and port 5555. A host without a colon leaves host null and port -1, so
		// startMonitor reports an error.
		if (adr.host() != null && adr.host().length() >= 3) {
			try {
				// Zmq addresses are defined by the syntax "host:port"
				if (adr.host().contains(":")) {
					host = adr.host().substring(0, adr.host().indexOf(":"));
					port = Integer.parseInt(adr.host().substring(adr.host().indexOf(":") + 1));
				}
			} catch (final NumberFormatException e) {
				System.err.println("ZmqMonitorItem: Error on evaluating host and port: " + e);
				// Setting stop keeps startMonitor from starting the thread.
				stop = true;
			}
		} else {
			// Removes the 9-character "doocszmq:" prefix so that EqAdr parses the plain address.
			if (adrstrg.startsWith("doocszmq:")) adrstrg = adrstrg.substring(9);
			final EqAdr spnea = new EqAdr(adrstrg);
			// The port is asked from the SPN property of the same location, with the original
			// property name passed in the request data.
			spnea.set_property("SPN");
			dat.set(1, (float) 0.0, (float) 0.0, t, adr.property(), 0);
			eq.get(spnea, dat, ed);

			if (ed.error() == 0) {
				// Only type 1 and type 103 replies set the port; other types leave it at -1, which
				// leads to an error callback.
				switch (ed.type()) {
				case 1:
					port = ed.get_int();
					break;
				case 103:
					port = ed.get_uint(0);
					break;
				}
			} else {// stop, if the port address could not be found
				System.err.println("Error getting the port: " + ed.get_string() + "   " + spnea);
				stop = true;
				return;
			}

			// The host name comes from the ENS entry for the address, which also replaces info;
			// trim drops padding from the fixed-size name.
			final ENS_DB ei = new ENS_DB();
			info = ei.find(adr);
			host = new String(info.hostname).trim();
		}
	}

	// ############################################################################

	/**
	 * Start the monitor
	 */
	private void startMonitor() {
		// Any resolution failure ends here in one error callback with code 1234 instead of a
		// thread.
		if (host != null && port >= 0 && stop == false) {
			// open the thread if not open or dead
			if (thread == null || thread.isAlive() == false) {
				thread = new Thread(this);
				thread.setName("ZMQ read " + adr);
			}
			thread.start();
		} else if (callBackFct != null && callBackFct instanceof EqCallback) {
			// error and push "do callback"
			result.error(1234, "ZMQ problem");
			callBackFct.dataCallback(result, userDataObj);
		}
	}

	// #############################################################################

	/**
	 * kill the monitor
	 */
	public void cancel() {
		stop = true;
	}

	// #############################################################################

	/**
	 * kill the monitor
	 */
	@Override
    public void destroy() {
		// stop is set before freeing, so a worker that has not yet reached its stop check skips
		// its callback.
		stop = true;
		result.free();
		id.free();
	}

	// ##############################################################################

	/**
	 * data available
	 * 
	 * @param data
	 *            : The bytes received
	 */
	public void messageArrived(final byte[] data) throws Exception {
		// is it a message headertype?
		if (data.length == 40) {
			// A frame of exactly 40 bytes is an envelope. Reversing bytes into a big-endian
			// ByteBuffer reads them as little-endian, so bytes 4..7 hold the type and 8..15 the
			// length; e.g. bytes 4..7 = 13 00 00 00 give type 19.
			datatype = ByteBuffer.wrap(new byte[] { data[7], data[6], data[5], data[4] }).getInt();
			if (datatype == 19 && dS == null) dS = new dSPECTRUM();
			if (datatype == 24 && dGS == null) dGS = new dGSPECTRUM();
			if (datatype == 22 && imgHeader == null) imgHeader = new dIMH();
			length = ByteBuffer
			        .wrap(new byte[] { data[15], data[14], data[13], data[12], data[11], data[10], data[9], data[8] })
			        .getLong();
			// Negative lengths and ones that do not fit an int are rejected before the casts to
			// int below.
			if (length < 0 || length > Integer.MAX_VALUE)
				throw new IllegalArgumentException("ZmqMonitorItem: invalid data length " + length);
			headertype = true;
			return;
		}
		// set the returndata type
		result.set_type(datatype);

		// decode the payload according to the data type
		switch (datatype) {
		// Scalar types are read little-endian from the start of the frame; any extra bytes are
		// ignored.
		case 2:
			final float fval = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			result.set(fval);
			break;
		case 3:
			// The text is decoded with the platform default charset.
			final String sval = new String(data);
			result.set(sval);
			break;
		case 25:
			final short shval = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
			result.set(shval);
			break;
		case 14:
			// Case 14 reads four little-endian ints from bytes 0..15, and case 15 reads an int
			// followed by three floats, so both need a frame of at least 16 bytes.
			final int uc0 = ByteBuffer.wrap(new byte[] { data[3], data[2], data[1], data[0] }).getInt();
			final int uc1 = ByteBuffer.wrap(new byte[] { data[7], data[6], data[5], data[4] }).getInt();
			final int uc2 = ByteBuffer.wrap(new byte[] { data[11], data[10], data[9], data[8] }).getInt();
			final int uc3 = ByteBuffer.wrap(new byte[] { data[15], data[14], data[13], data[12] }).getInt();
			result.set(uc0, uc1, uc2, uc3);
			break;
		case 15:
			final int fS0 = ByteBuffer.wrap(new byte[] { data[3], data[2], data[1], data[0] }).getInt();
			final float fS1 = ByteBuffer.wrap(new byte[] { data[7], data[6], data[5], data[4] }).getFloat();
			final float fS2 = ByteBuffer.wrap(new byte[] { data[11], data[10], data[9], data[8] }).getFloat();
			final float fS3 = ByteBuffer.wrap(new byte[] { data[15], data[14], data[13], data[12] }).getFloat();
			result.set(fS0, fS1, fS2, fS3);
			break;
		case 6:
			final double dval = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			result.set(dval);
			break;
		case 1:
			final int ival = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
			result.set(ival);
			break;
		case 19:
			if (headertype) {
				// Spectrum header frame: the size is a little-endian short at bytes 40..41, the
				// timestamp a long at 16..23 cast to int, start and increment are floats at
				// 24..31, status sits at 32..35, and bytes from 56 on are the comment.
				spectrumLength = ByteBuffer.wrap(new byte[] { data[41], data[40] }).getShort();
				dS.tm = new time_t((int) ByteBuffer
				        .wrap(new byte[] { data[23], data[22], data[21], data[20], data[19], data[18], data[17], data[16] })
				        .getLong());
				dS.s_start = ByteBuffer.wrap(new byte[] { data[27], data[26], data[25], data[24] }).getFloat();
				dS.s_inc = ByteBuffer.wrap(new byte[] { data[31], data[30], data[29], data[28] }).getFloat();
				dS.status = ByteBuffer.wrap(new byte[] { data[35], data[34], data[33], data[32] }).getInt();
				dS.comment = Arrays.copyOfRange(data, 56, data.length);
				headertype = false;
				return;
			}
			// Decodes at most spectrumLength bytes, clamped to the frame, in whole floats; e.g.
			// spectrumLength 10 with a 16-byte frame gives 10 bytes and two floats, and the
			// trailing two bytes are skipped.
			final int dS_length = Math.max(0, Math.min(spectrumLength, data.length));
			final float[] dS_array = new float[dS_length / 4];
			for (int i = 0; i + 4 <= dS_length; i += 4) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 4);
				dS_array[i / 4] = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}
			dS.d_spect_array = dS_array;
			result.set(dS);
			break;
		case 24:
			if (headertype) {
				// Same layout as type 19 shifted by eight bytes (size at 48..49, time at 24..31,
				// floats at 32..39, status at 40..43), but with no comment field.
				spectrumLength = ByteBuffer.wrap(new byte[] { data[49], data[48] }).getShort();
				dGS.tm = new time_t((int) ByteBuffer
				        .wrap(new byte[] { data[31], data[30], data[29], data[28], data[27], data[26], data[25], data[24] })
				        .getLong());
				dGS.s_start = ByteBuffer.wrap(new byte[] { data[35], data[34], data[33], data[32] }).getFloat();
				dGS.s_inc = ByteBuffer.wrap(new byte[] { data[39], data[38], data[37], data[36] }).getFloat();
				dGS.status = ByteBuffer.wrap(new byte[] { data[43], data[42], data[41], data[40] }).getInt();
				headertype = false;
				return;
			}
			final int dGS_length = Math.max(0, Math.min(spectrumLength, data.length));
			final float[] dGS_array = new float[dGS_length / 4];
			for (int i = 0; i + 4 <= dGS_length; i += 4) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 4);
				dGS_array[i / 4] = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}
			dGS.d_gspect_array = dGS_array;
			result.set(dGS);
			break;
		case 100:
			// The element count is min(length, frame size) cast to int and then divided by 4; e.g.
			// length 64 with a 100-byte frame gives 16 floats.
			result.allocate_array(100, (int) Math.min(length, data.length) / 4, 0);
			for (int i = 0; i < length && i < data.length; i += 4) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 4);
				final float s_item = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getFloat();
				result.set(s_item, i / 4);
			}
			break;
		case 110:
			result.allocate_array(110, (int) Math.min(length, data.length) / 8, 0);
			for (int i = 0; i < length && i < data.length; i += 8) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 8);
				final double d_item = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getDouble();
				result.set(d_item, i / 8);
			}
			break;
		case 114:
			// Types 114, 113 and 105 write element by element into result without calling
			// allocate_array first, unlike 100 and 110.
			for (int i = 0; i < length && i < data.length; i += 8) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 8);
				final long l_item = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getLong();
				result.set(l_item, i / 8);
			}
			break;
		case 113:
			for (int i = 0; i < length && i < data.length; i += 2) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 2);
				// Each 2-byte element is read as a signed short and widened to int.
				final int s_item = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getShort();
				result.set(s_item, i / 2);
			}
			break;
		case 105:
			for (int i = 0; i < length && i < data.length; i += 4) {
				final byte[] bdata = Arrays.copyOfRange(data, i, i + 4);
				final int i_item = ByteBuffer.wrap(bdata).order(ByteOrder.LITTLE_ENDIAN).getInt();
				result.set(i_item, i / 4);
			}
			break;
		case 103:
			if (headertype) {
				// The header frame must hold length records of 40 bytes each; e.g. 3 strings need
				// at least 120 bytes.
				if (length > data.length / 40)
					throw new IllegalArgumentException("ZmqMonitorItem: invalid string count " + length);
				counter = 0;
				result.allocate_array(103, (int) length, 0);
				dustra = new dUSTR[(int) length];
				// In each record, bytes 0..3 give i1_data, 4..7 give f1_data, 8..11 give f2_data
				// and 16..19 give the time; bytes 12..15 and 20..39 are not read.
				for (int i = 0; i / 40 < length; i += 40) {
					dustra[i / 40] = new dUSTR();
					dustra[i / 40].i1_data = ByteBuffer.wrap(new byte[] { data[3 + i], data[2 + i], data[1 + i], data[0 + i] })
					        .getInt();
					dustra[i / 40].f1_data = ByteBuffer.wrap(new byte[] { data[7 + i], data[6 + i], data[5 + i], data[4 + i] })
					        .getFloat();
					dustra[i / 40].f2_data = ByteBuffer
					        .wrap(new byte[] { data[11 + i], data[10 + i], data[9 + i], data[8 + i] }).getFloat();
					dustra[i / 40].tm = new time_t(ByteBuffer
					        .wrap(new byte[] { data[19 + i], data[18 + i], data[17 + i], data[16 + i] }).getInt());
				}
				headertype = false;
				return;
			}
			// Each following frame is the text of the next record; the callback fires only after
			// the frame for the last record, e.g. the third frame when length is 3.
			dustra[counter].str_data = data;
			result.set(dustra[counter], counter);
			counter++;
			if (counter < length) return;
			break;
		case 22:
			// Determine header and data
			if (headertype) {
				// Image header frame: 24 little-endian 32-bit fields fill bytes 0..95, the image
				// size is at 96..99, seconds and microseconds are longs at 100..115, a status int
				// is at 116..119, and bytes from 120 on form the comment.
				imgHeader.width = ByteBuffer.wrap(new byte[] { data[3], data[2], data[1], data[0] }).getInt();
				imgHeader.height = ByteBuffer.wrap(new byte[] { data[7], data[6], data[5], data[4] }).getInt();
				imgHeader.aoi_width = ByteBuffer.wrap(new byte[] { data[11], data[10], data[9], data[8] }).getInt();
				imgHeader.aoi_height = ByteBuffer.wrap(new byte[] { data[15], data[14], data[13], data[12] }).getInt();
				imgHeader.x_start = ByteBuffer.wrap(new byte[] { data[19], data[18], data[17], data[16] }).getInt();
				imgHeader.y_start = ByteBuffer.wrap(new byte[] { data[23], data[22], data[21], data[20] }).getInt();
				imgHeader.bpp = ByteBuffer.wrap(new byte[] { data[27], data[26], data[25], data[24] }).getInt();
				imgHeader.ebitpp = ByteBuffer.wrap(new byte[] { data[31], data[30], data[29], data[28] }).getInt();
				imgHeader.hbin = ByteBuffer.wrap(new byte[] { data[35], data[34], data[33], data[32] }).getInt();
				imgHeader.vbin = ByteBuffer.wrap(new byte[] { data[39], data[38], data[37], data[36] }).getInt();
				imgHeader.source_format = ByteBuffer.wrap(new byte[] { data[43], data[42], data[41], data[40] }).getInt();
				imgHeader.image_format = ByteBuffer.wrap(new byte[] { data[47], data[46], data[45], data[44] }).getInt();
				imgHeader.frame = ByteBuffer.wrap(new byte[] { data[51], data[50], data[49], data[48] }).getInt();
				imgHeader.event = ByteBuffer.wrap(new byte[] { data[55], data[54], data[53], data[52] }).getInt();
				imgHeader.scale_x = ByteBuffer.wrap(new byte[] { data[59], data[58], data[57], data[56] }).getFloat();
				imgHeader.scale_y = ByteBuffer.wrap(new byte[] { data[63], data[62], data[61], data[60] }).getFloat();
				imgHeader.image_rotation = ByteBuffer.wrap(new byte[] { data[67], data[66], data[65], data[64] })
				        .getFloat();
				imgHeader.fspare2 = ByteBuffer.wrap(new byte[] { data[71], data[70], data[69], data[68] }).getFloat();
				imgHeader.fspare3 = ByteBuffer.wrap(new byte[] { data[75], data[74], data[73], data[72] }).getFloat();
				imgHeader.fspare4 = ByteBuffer.wrap(new byte[] { data[79], data[78], data[77], data[76] }).getFloat();
				imgHeader.image_flags = ByteBuffer.wrap(new byte[] { data[83], data[82], data[81], data[80] }).getInt();
				imgHeader.ispare2 = ByteBuffer.wrap(new byte[] { data[87], data[86], data[85], data[84] }).getInt();
				imgHeader.ispare3 = ByteBuffer.wrap(new byte[] { data[91], data[90], data[89], data[88] }).getInt();
				imgHeader.ispare4 = ByteBuffer.wrap(new byte[] { data[95], data[94], data[93], data[92] }).getInt();
				spectrumLength = ByteBuffer.wrap(new byte[] { data[99], data[98], data[97], data[96] }).getInt();
				if (spectrumLength < 0)
					throw new IllegalArgumentException("ZmqMonitorItem: invalid image length " + spectrumLength);
				imgHeader.length = ByteBuffer.wrap(new byte[] { data[99], data[98], data[97], data[96] }).getInt();
				result.set_image_comm(Arrays.copyOfRange(data, 120, data.length));
				final long sec = ByteBuffer.wrap(
				        new byte[] { data[107], data[106], data[105], data[104], data[103], data[102], data[101], data[100] })
				        .getLong();
				final long usec = ByteBuffer.wrap(
				        new byte[] { data[115], data[114], data[113], data[112], data[111], data[110], data[109], data[108] })
				        .getLong();
				final int pstat = ByteBuffer.wrap(new byte[] { data[119], data[118], data[117], data[116] }).getInt();
				// The image array is sized from the header before set_image copies in the payload
				// frame.
				result.allocate_array(22, spectrumLength, 0);
				result.set_timestamp(new time_t((int) sec), new time_t((int) usec), pstat);
				headertype = false;
				return;
			}
			// The payload frame is passed along with the size and the header fields decoded above.
			result.set_image(data, spectrumLength, imgHeader);
			break;
		}
		// Types without a case still get their type set and reach this point with no value
		// decoded; the receive time is stored in whole seconds.
		result.set_time((int) (System.currentTimeMillis() / 1000));

		if (callBackFct != null && callBackFct instanceof EqCallback) {
			// push
			callBackFct.dataCallback(result, userDataObj);
		}
		// cancel?
		if (callMode == 1) {
			stop = true;
			messageReceived = true;
		}
	}

	// #############################################################################

	/**
	 * the run method
	 */
	@Override
    public void run() {
		// The nested try-with-resources close the socket and the context when the exchange ends or
		// fails.
		try (ZContext ctx = new ZContext()) {
			// A REQ socket alternates strictly between send and receive, so one request here
			// yields exactly one reply.
			try (ZMQ.Socket socket = ctx.createSocket(SocketType.REQ)) {
				socket.connect("tcp://" + host + ":" + port);
				// define the header
				final ZmqMessageHeader zmheader = new ZmqMessageHeader();
				// The request header carries a GET transaction, the caller's uid and gid from
				// ENS_DB, and the address's file part as target; the data frame is an empty
				// EqData.
				zmheader.type = (short) ZmqMessageHeader.ZmqTransactionType.GET.ordinal();
				zmheader.uid = new ENS_DB().get_uid();
				zmheader.gid = new ENS_DB().get_gid();
				zmheader.address = adr.file();
				// serialize the messages
				final byte[] bheader = ZmqSerializer.writeHeader(zmheader);
				final byte[] bdata = ZmqSerializer.writeData(new EqData());
				final ZMsg msOut = new ZMsg();
				msOut.add(new ZFrame(bheader));
				msOut.add(new ZFrame(bdata));
				boolean sent = msOut.send(socket);
				// A failed send is only logged, and recvMsg below still waits.
				if (!sent) System.err.println("ZeroMQ: Unable to sent request");

				// wait for the result
				final ZMsg ms = ZMsg.recvMsg(socket);
				// The reply must be exactly one header frame and one data frame; otherwise it is
				// logged and no callback is made.
				if (ms.size() != 2) {
					System.err.println("ZmqMonitorItem: wrong Zmq message size (" + ms.size() + ")");
					return;
				}
				// some origin data
				final byte[] header;
				final byte[] eqdata;
				final ZFrame[] parts = new ZFrame[ms.size()];
				ms.toArray(parts);
				header = parts[0].getData();
				final ZmqMessageHeader reqheader = ZmqSerializer.readHeader(header);
				// A mismatched transaction type is only logged, and the data frame is still
				// decoded.
				if (reqheader.type != ZmqMessageHeader.ZmqTransactionType.REPLY.ordinal())
					System.err.println("ZeroMQ: Synchronous reply has transaction type "
				        + ZmqMessageHeader.ZmqTransactionType.values()[reqheader.type] + ", expected type is REPLY");
				eqdata = parts[1].getData();
				// get the result data, set the time and do an autonomus (push)
				// callback
				result = ZmqSerializer.readData(eqdata);
				result.set_time((int) (System.currentTimeMillis() / 1000));
				// Skipped when cancel or destroy set stop in the meantime.
				if (!stop && callBackFct != null && callBackFct instanceof EqCallback) {
					// push
					callBackFct.dataCallback(result, userDataObj);
				}// callback
			}// try
		} catch (final ZMQException ze) {
			// Any failure, from ZeroMQ or elsewhere, ends in reportError.
			System.err.println("ZmqMonitorItem.messageArrived: " + ze);
			reportError();
		} catch (final Exception ex) {
			System.out.println("ZmqMonitorItem.messageArrived: " + ex);
			reportError();
		}
	}

	/**
	 * Sends an error 1234 callback, unless the monitor was stopped, there is no result or no
	 * callback is set.
	 */
	private void reportError() {
		if (!stop && result != null && callBackFct != null) {
			result.error(1234, "ZMQ problem");
			callBackFct.dataCallback(result, userDataObj);
		}
	}

}
