package de.pellerio.acop.video.displayer;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.IMAGE;

/**
 * Holds the link to an image source and handles the image transport.
 */
public final class TineHandler implements TLinkCallback {

	private TineImageReceiver receiver;
	private IMAGE srcImage;
	private byte[] srcBufV2;		// buffer for TINE V2-encoded buffer
	private byte[] srcBufV3;		// buffer for TINE V3-encoded buffer
	private TLink tlink;			// link for acquiring the TINE sever's data
	private boolean isTransfering;	// flag indicating fired callbacks
	private boolean isTransferV3 = true;	// flag indicating the source type
	private boolean isResetReceiver; // set after a new connection is established

	// length (i.e. number of bytes) for TINE V3 transport is fixed
	private int transportLengthV2 = 440920;
	private final int transportLengthV3 = 2048 * 3072;

	public TineHandler(TineImageReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * Callback function.
	 * 
	 * @param link
	 *            in-link
	 */
	public void callback(final TLink link) {
		if (!isTransfering) {
			return;
		}
		if (isTransferV3) {
			if (link.getLinkStatus() == 516) {
				return;
			}
			if (link.getLinkStatus() != 0) {
				System.out.println("Link Error : code=" + link.getLinkStatus() + " msg="
						+ link.getLastError());
				return;
			}
		} else { // !isTransferV3
			if (link.getLinkStatus() == 607) {
				return;
			}
			if (link.getLinkStatus() != 0) {
				System.out.println("Link Error : code=" + link.getLinkStatus() + " msg="
						+ link.getLastError());
				return;
			}
			final VideoHeaderV2 vidH2 = new VideoHeaderV2();
			final String vidFrom = "'V2:/" + link.getContext() + "/" + link.getDeviceServer()
					+ "'";
			final boolean ret = vidH2.packageV2BlobIntoIMAGE(vidFrom, srcBufV2, srcImage);
			if (!ret) {
				System.out.println("TINE Callback: Videotype V2 conversion unsuccessful");
				return;
			}
		}

		if (isResetReceiver) {
			receiver.resetForReceiving();
			isResetReceiver = false;
		}
		// feed the receiver

		this.receiver.updateValue(this.srcImage);
	}

	/**
	 * Open TINE Address for reading from image sources. Both, TINE V2 and V3 are
	 * supported.
	 * 
	 * @param aAddress
	 *            the TINE Address to be opened
	 * @throws ConnectionFailed
	 *             in connection problems or image problems
	 */
	public void openLink(String aAddress, final AccessMode mode, final int accessRate) throws Exception {
		String possiblyIncompleteTineDeviceName = aAddress;
		this.isTransferV3 = this.probeTineV3andV2(possiblyIncompleteTineDeviceName);

		// create the image buffer for either transport type
		if (srcBufV3 == null) {
			srcBufV3 = new byte[transportLengthV3];
		}
		srcImage = new IMAGE();
		srcImage.setImageFrameBuffer(srcBufV3);
		// lets the receiver reset after a new connection is established
		this.isResetReceiver = true;

		if (isTransferV3) {
			// create the TINE address
			String tineAddress = this.getFullQualifiedV3Address(possiblyIncompleteTineDeviceName);

			// create the TDataType variable for TINE
			final TDataType img_dout = new TDataType(srcImage);

			// create link to resource
			tlink = new TLink(tineAddress, img_dout, null, (short) 1);
		} else {
			// create the TINE address
			String tineAddress = this.getFullQualifiedV2Address(possiblyIncompleteTineDeviceName);

			// create the TDataType variable for TINE
			final int v2Size = 1 + this.transportLengthV2;
			if (srcBufV2 == null || srcBufV2.length != v2Size) {
				srcBufV2 = new byte[v2Size];
			}
			final TDataType img_dout = new TDataType(srcBufV2);

			// create link to resource
			tlink = new TLink(tineAddress, img_dout, null, (short) 1);
		}
		// proceed acquisition

		short tMode;

		switch (mode) {
		case POLL:
			tMode = 3;
			break;
		case POLL_NETWORK:
			tMode = 515;
			break;
		case READ:
			tMode = 1;
			break;
		default:
			throw new ConnectionFailed("Cannot establish a connection. AccessMode should be POLL or READ.", null);
		}

		if (tlink.attach(tMode, this, accessRate) < 0) {
			String lastError = tlink.getLastError();
			tlink.cancel();
			tlink = null;
			throw new ConnectionFailed("No permanent connection to server (\"" + lastError + "\".", null);
		}

		// Everything alright
		this.isTransfering = true;
	}

	public void closeLink() {
		if (tlink != null) {
			tlink.cancel();
			tlink = null;
		}
		isTransfering = false;
	}

	private String getFullQualifiedV2Address(String aPartialAddress) {
		String retval = aPartialAddress;
		if (retval.endsWith("/")) {
			retval += "device_0";
		}
		retval += "/FRAME.GET";

		return retval;
	}

	private String getFullQualifiedV3Address(String aPartialAddress) {
		String retval = aPartialAddress;
		if (retval.endsWith("/")) {
			retval += "Output";
		}
		retval += "/Frame.Sched";

		return retval;
	}

	private boolean probeTineV3andV2(final String aPartialAddress) throws Exception {
		// first probe Header Information for TINE V3.0
		byte[] framebits3 = new byte[188];
		final TDataType dout3 = new TDataType(framebits3);

		String addressVSV2 = getFullQualifiedV2Address(aPartialAddress);

		// define genuine TINE address
		String tineAddress = aPartialAddress;
		if (tineAddress.endsWith("/")) {
			tineAddress = tineAddress + "Output";
		}

		final TLink ref = new TLink(tineAddress, "Header", dout3, null, (short) 1);

		try {
			final int cc = ref.execute();
			if (cc == 0) {
				if (dout3.dCompletionLength != 188) {
					throw new ImageException("CF_IMAGE header is not 188 bytes in size. Transfer was cancelled.");
				}
				return true;
			} else {
				String context = "DEFAULT";
				String server = "";
				String device = "device_0";
				String property = "FRAME.GET";

				// split the address into its parts
				String[] list = tineAddress.split("/");
				// list[0]-empty if a context is given, otherwise server
				// list[1]-context
				// list[2]-server

				int l = list.length;
				if (l > 0) {
					// if first value == "" means context is provided
					if (list[0].compareTo("") == 0) {
						if (list.length > 1) // context
							if (list[1].compareTo("") != 0)
								context = list[1];
						if (list.length > 2) // server
							if (list[2].compareTo("") != 0)
								server = list[2];
					} else
						server = list[0]; // context by default
				}
				// the 'FRAME.GET' property is assumed for TINE V2
				// get type of the property buffer
				final TPropertyQuery[] list0 = TQuery.getPropertyInformation(context, server,
						device, property);
				if (list0 == null || list0.length < 1) {
					throw new ConnectionFailed("Probing Address did not succeed. Transfer "
							+ "was cancelled, reason: list of property query information is "
							+ ((list0 == null) ? "NULL" : "empty"), null);
				} else {
					this.transportLengthV2 = list0[0].prpSize;
				}
				
				// now ask the property with the TINE V2 type specifier
				// create the TDataType variable for TINE with the correct buffersize
				byte[] framebits2 = new byte[1+this.transportLengthV2];
				final TDataType dout2 = new TDataType(framebits2);

				final TLink ref2 = new TLink(addressVSV2, dout2, null, (short) 1);
				try {
					final int cc2 = ref2.execute();
					if (cc2 != 0 && cc2 != 607) { // transport errors
						throw new ConnectionFailed("Probing Address did not succeed. Transfer "
								+ "was cancelled.", null);
					}
				} finally {
					framebits2 = null;
					ref2.cancel();
				}
			}
		} finally {
			framebits3 = null;
			ref.cancel();
		}

		return false;
	}

}
