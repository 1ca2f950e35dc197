/*
 * Reads one field of one element from a device property and feeds it to an ArchiverChannel as
 * either a one-element double array or a string. The constructor reads the data format, sequence
 * length and tag from the connection characteristics, and takes the element index from the
 * channel's history parameters. connect() calls createLink() to build an output buffer that suits
 * the format, then attaches this object as the link callback. Each callback() checks the link
 * status, calls extractData() to pick the field and push it to the channel, and then reports a
 * DataState of "Normal" or "Error". The link field is replaced on every connect, so only the most
 * recent link is held.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.gui.displayers.DataState;
import com.cosylab.util.CommonException;

import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.bitfieldUtils.TBitfield;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.DBLDBLDBL;
import de.pellerio.tine.types.FLTFLT;
import de.pellerio.tine.types.FLTFLTINT;
import de.pellerio.tine.types.FLTINT;
import de.pellerio.tine.types.FLTINTFLTINT;
import de.pellerio.tine.types.FLTINTINT;
import de.pellerio.tine.types.INTFLTFLTFLT;
import de.pellerio.tine.types.INTFLTINT;
import de.pellerio.tine.types.INTINT;
import de.pellerio.tine.types.INTINTFLTFLT;
import de.pellerio.tine.types.INTINTINT;
import de.pellerio.tine.types.INTINTINTINT;
import de.pellerio.tine.types.NAME16DBLDBL;
import de.pellerio.tine.types.NAME16FI;
import de.pellerio.tine.types.NAME16II;
import de.pellerio.tine.types.NAME32DBLDBL;
import de.pellerio.tine.types.NAME64DBL;
import de.pellerio.tine.types.NAME64DBLDBL;
import de.pellerio.tine.types.NAME64DBLDBLDBL;
import de.pellerio.tine.types.NAMEINT;
import de.pellerio.tine.types.UNAME;
import de.pellerio.tine.types.USTRING;
import de.pellerio.tine.types.WINDOW;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements TLinkCallback so that the attached TLink calls callback() each time a new reading
 * arrives.
 */
public class FieldDataSource implements TLinkCallback {

	/**
	 * The field to publish: its index chooses the struct member for fixed-layout formats, and its
	 * name and field format are used for the tagged-structure format.
	 */
	private final TArchiverSelector.Field field;
	private final ConnectionParameters parameters;
	private final TFormat format;
	/**
	 * A new HashMap built from the characteristics of the connection parameters, read for the
	 * "dataFormat", "sequenceLength" and "tag" keys.
	 */
	private final Map<String, Object> characteristics;
	/**
	 * Null until the first connect(); each later connect() closes the link held here and replaces
	 * it.
	 */
	private TLink link;
	private final ArchiverChannel channel;
	/**
	 * Which element of the returned array is read, for every format; it is read once in the
	 * constructor, so later changes to the channel's history parameters have no effect on this
	 * source.
	 */
	private final int index;

	/**
	 * Captures everything createLink() and extractData() need; no link is opened until connect()
	 * is called.
	 */
	public FieldDataSource(ConnectionParameters parameters, TArchiverSelector.Field field, ArchiverChannel channel)
			throws ConnectionFailed {
		this.parameters = parameters;
		this.characteristics = new HashMap<>(DataSourceUtilities.getCharacteristics(parameters));
		this.field = field;
		this.channel = channel;
		this.format = (TFormat) characteristics.get("dataFormat");
		this.index = channel.getHistoryParameters().getHistoryIndex();
	}

	/**
	 * Returns the completion code of attach, or -1 when no link could be built; in that case the
	 * channel is also put into an "Error" state with the message "Cannot register structure".
	 */
	public int connect(int rate) {
		// Closing the previous link first means a repeated connect() does not leave two links
		// delivering callbacks to the same channel.
		if (link != null) {
			link.close();
		}

		link = createLink();
		if (link == null) {
			channel.updateDataState(new DataState("Error", System.currentTimeMillis(), "Cannot register structure"));
			return -1;
		}

		// Registers this object as the callback and passes rate through unchanged; a negative code
		// counts as failure, the new link is closed, and the code is still returned to the caller.
		int cc = link.attach((short)3, this, rate);
		if (cc < 0) {
			link.close();
		}
		return cc;
	}

	/**
	 * Closes the current link but keeps the reference; a later connect() closes it again before
	 * replacing it.
	 */
	public void disconnect() {
		if (link != null) {
			link.close();
		}
	}

	/**
	 * Runs for every reading; the DataState timestamp is converted to UTC with Utilities.toUTC,
	 * while extractData passes the raw data timestamp on to updateValue.
	 */
	@Override
	public void callback(TLink link) {
		TDataType data = link.getOutputDataObject();
		long timestamp = Utilities.toUTC(data.getDataTimeStamp());

		// A link status of 0 counts as success; the "Normal" state carries TErrorList's text for
		// that status.
		if (link.getLinkStatus() == 0) {
			try {
				// The value is pushed before the "Normal" state, so a CommonException raised while
				// extracting turns into an "Error" state carrying the exception's message and no
				// "Normal" state is sent for that reading.
				extractData(data);
				channel.updateDataState(new DataState(
						"Normal",
						timestamp,
						TErrorList.toString(link.getLinkStatus())
				));
			} catch (CommonException e) {
				channel.updateDataState(new DataState("Error", timestamp, e.getMessage()));
			}
		} else {
			// Any non-zero status is reported with its TErrorList text, and no value is pushed.
			channel.updateDataState(new DataState("Error", timestamp, TErrorList.toString(link.getLinkStatus())));
		}
	}

	/**
	 * Casts the data object to the array type that matches the format code, takes element [index],
	 * chooses a member by fieldIndex and widens numeric members to double. If a multi-member
	 * layout gets a fieldIndex beyond its members, or the format code is not listed, nothing is
	 * sent.
	 */
	private void extractData(TDataType dataout) throws CommonException {
		// All three stamps are passed to updateValue unchanged, as raw values.
		long timestamp = dataout.getDataTimeStamp();
		long systemStamp = dataout.getSystemDataStamp();
		long userStamp = dataout.getUserDataStamp();

		int fieldIndex = field.getIndex();

		// Each case number is a format code that selects the struct layout of the returned array.
		switch (format.getValue()) {
			case 7: {
				// tagged structure: the field is looked up by name
				Object sobj = dataout.getStructObject();
				// When no struct object is present, nothing is sent and no error is reported.
				if (sobj != null) {
					TTaggedStructure[] structure = (TTaggedStructure[]) sobj;
					// Tagged structures are looked up by the field's name rather than by
					// fieldIndex, and still at element [index].
					Object obj = structure[index].getFieldValue(field.getName());

					// Only the first array element is used; for example int[]{5, 7} gives 5.0. If
					// the value is of any other type, NaN is sent.
					if (TFormat.isNumberFormat(field.getFieldFormat())) {
						double value = Double.NaN;

						if (obj instanceof double[]) value = ((double[]) obj)[0];
						else if (obj instanceof float[]) value = ((float[]) obj)[0];
						else if (obj instanceof long[]) value = ((long[]) obj)[0];
						else if (obj instanceof int[]) value = ((int[]) obj)[0];
						else if (obj instanceof short[]) value = ((short[]) obj)[0];
						else if (obj instanceof byte[]) value = ((byte[]) obj)[0];

						channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { value }));
					} else {
						// Non-numeric fields go out as text; a null value becomes the string
						// "null".
						channel.updateValue(timestamp, systemStamp, userStamp, String.valueOf(obj));
					}
				}
				break;
			}
			case 31: {
				FLTFLT[] fltflt = (FLTFLT[]) dataout.getDataObject();
				// Two-member layout: fieldIndex 0 picks the first member and every other value,
				// including out-of-range ones, picks the second; the cases for codes 14, 15, 40
				// and 54 and the NAMEINT case follow the same rule.
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltflt[index].f1val }));
				} else {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltflt[index].f2val }));
				}
				break;
			}
			case 14: {
				FLTINT[] fltint = (FLTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltint[index].fval }));
				} else {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltint[index].ival }));
				}
				break;
			}
			case 15: {
				INTINT[] intint = (INTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intint[index].i1val }));
				} else {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intint[index].i2val }));
				}
				break;
			}
			case 18: {
				// From here on, the multi-member layouts test each fieldIndex explicitly, so an
				// index such as 5 on this three-member layout sends nothing.
				INTFLTINT[] intfltint = (INTFLTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intfltint[index].i1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intfltint[index].fval }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intfltint[index].i2val }));
				}
				break;
			}
			case 27: {
				// fieldIndex 0 is the single int and 1 to 3 are the three floats; each value is
				// widened to double.
				INTFLTFLTFLT[] intfltfltflt = (INTFLTFLTFLT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intfltfltflt[index].i1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intfltfltflt[index].f1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intfltfltflt[index].f2val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intfltfltflt[index].f3val }));
				}
				break;
			}
			case 34: {
				INTINTFLTFLT[] intintfltflt = (INTINTFLTFLT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintfltflt[index].i1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintfltflt[index].i2val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintfltflt[index].f1val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintfltflt[index].f2val }));
				}
				break;
			}
			case 43: {
				INTINTINT[] intintint = (INTINTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intintint[index].i1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intintint[index].i2val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { intintint[index].i3val }));
				}
				break;
			}
			case 29: {
				INTINTINTINT[] intintintint = (INTINTINTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintintint[index].i1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintintint[index].i2val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintintint[index].i3val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { intintintint[index].i4val }));
				}
				break;
			}
			case 30: {
				// The four int members are published one per fieldIndex, from 0 to 3.
				WINDOW[] window = (WINDOW[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { window[index].i1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { window[index].i2val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { window[index].i3val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { window[index].i4val }));
				}
				break;
			}
			case 24: {
				// Index 0 sends the string member and indexes 1 to 4 send the numeric members; tm
				// goes out as a double like the rest.
				USTRING[] ustring = (USTRING[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, ustring[index].str);
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { ustring[index].ival }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { ustring[index].f1val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { ustring[index].f2val }));
				} else if (fieldIndex == 4) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { ustring[index].tm }));
				}
				break;
			}
			case 25: {
				FLTFLTINT[] fltfltint = (FLTFLTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltfltint[index].f1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltfltint[index].f2val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltfltint[index].ival }));
				}
				break;
			}
			case 26: {
				FLTINTINT[] fltintint = (FLTINTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltintint[index].f1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltintint[index].i1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { fltintint[index].i2val }));
				}
				break;
			}
			case 35: {
				FLTINTFLTINT[] fltintfltint = (FLTINTFLTINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { fltintfltint[index].f1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { fltintfltint[index].i1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { fltintfltint[index].f2val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { fltintfltint[index].i2val }));
				}
				break;
			}
			case 10: {
				// 1st field is 16 char string from NAME16FI, 2nd field is float, 3rd
				// field is int
				NAME16FI[] name16fi = (NAME16FI[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, name16fi[index].name);
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name16fi[index].fval }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name16fi[index].ival }));
				}
				break;
			}
			case 49: {
				// 1st field is 64 char string from NAME64DBLDBLDBL, 2nd, 3rd and 4th fields are doubles
				NAME64DBLDBLDBL[] name64dbldbldbl = (NAME64DBLDBLDBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							name64dbldbldbl[index].name);
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name64dbldbldbl[index].d1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name64dbldbldbl[index].d2val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name64dbldbldbl[index].d3val }));
				}
				break;
			}
			case 45: {
				// 1st field is 64 char string from NAME64DBLDBL, 2nd and 3rd fields are doubles
				NAME64DBLDBL[] name64dd = (NAME64DBLDBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, name64dd[index].name);
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name64dd[index].d1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name64dd[index].d2val }));
				}
				break;
			}
			case 44: {
				// 1st field is 32 char string from NAME32DBLDBL, 2nd and 3rd fields are doubles
				NAME32DBLDBL[] name32dd = (NAME32DBLDBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, name32dd[index].name);
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name32dd[index].d1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name32dd[index].d2val }));
				}
				break;
			}
			case 48: {
				// 1st field is double from DDD, 2nd field is double from DDD, 3rd field is double
				// from DDD
				DBLDBLDBL[] dbldbldbl = (DBLDBLDBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { dbldbldbl[index].d1val }));
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { dbldbldbl[index].d2val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { dbldbldbl[index].d3val }));
				}
				break;
			}
			case 40: {
				// 1st field is double from DD, 2nd field is double from DD
				DBLDBL[] dbldbl = (DBLDBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { dbldbl[index].d1val }));
				} else {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { dbldbl[index].d2val }));
				}
				break;
			}
			case 54: {
				// 64 char name and double field
				NAME64DBL[] name64d = (NAME64DBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, name64d[index].name);
				} else {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { name64d[index].dval }));
				}
				break;
			}
			// Five format codes share the NAMEINT layout, so they are read the same way.
			case 20:
			case 21:
			case 22:
			case 23:
			case 37: {
				NAMEINT[] nameint = (NAMEINT[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, nameint[index].name);
				} else {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { nameint[index].ival }));
				}
				break;
			}
			case 46: {
				// Same pattern as USTRING, except that the fourth numeric member is f3val rather
				// than a time value.
				UNAME[] uname = (UNAME[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, uname[index].str);
				} else if (fieldIndex == 1) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { uname[index].ival }));
				} else if (fieldIndex == 2) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { uname[index].f1val }));
				} else if (fieldIndex == 3) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { uname[index].f2val }));
				} else if (fieldIndex == 4) {
					channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { uname[index].f3val }));
				}
				break;
			}
			case 41: {
				// string of 16 char, double, double
				NAME16DBLDBL[] name16dbldbl = (NAME16DBLDBL[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, name16dbldbl[index].name);
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name16dbldbl[index].d1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name16dbldbl[index].d2val }));
				}
				break;
			}
			case 50:
			case 51:
			case 52:
			case 53: {
				// The bitfield formats ignore fieldIndex: the whole bitfield at [index] is sent as
				// one double from getDoubleValue().
				TBitfield[] bitfield = (TBitfield[]) dataout.getDataObject();
				double val = bitfield[index].getDoubleValue();
				channel.updateValue(timestamp, systemStamp, userStamp, (new double[] { val }));
				break;
			}
			case 42: {
				NAME16II[] name16ii = (NAME16II[]) dataout.getDataObject();
				if (fieldIndex == 0) {
					channel.updateValue(timestamp, systemStamp, userStamp, name16ii[index].name);
				} else if (fieldIndex == 1) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name16ii[index].i1val }));
				} else if (fieldIndex == 2) {
					channel.updateValue(
							timestamp,
							systemStamp,
							userStamp,
							(new double[] { name16ii[index].i2val }));
				}
				break;
			}
			// Unlisted formats are skipped quietly, and callback() still reports "Normal" for
			// them.
			default:
				break;
		}
	}

	/**
	 * Builds the output buffer and the link address "/context/group/device" for the property. It
	 * returns null only when structure registration fails for the tagged-structure format.
	 */
	private TLink createLink() {
		// siz is the number of array elements the buffer holds; extractData indexes into this
		// array with index.
		int siz = (Integer) characteristics.get("sequenceLength");
		String con = parameters.getDeviceContext();
		String srv = parameters.getDeviceGroup();
		String dev = parameters.getDeviceName();
		String prp = parameters.getDeviceProperty();

		TDataType dataOut;
		// The tagged-structure format needs its structure description registered before a buffer
		// can be shaped; a non-zero result makes connect() report "Cannot register structure".
		if (format.getValue() == 7) {
			String tag = (String) characteristics.get("tag");
			int cc = TQuery.AcquireAndRegisterStructInfo(con, srv, tag);
			if (cc != 0) {
				return null;
			}

			TStructDescription sd = TStructRegistry.get(tag, con, srv);
			// -1 marks "no description found" and sends the code to the plain byte-buffer branch
			// below.
			int ssiz = (sd != null) ? sd.getRawLength() : -1;

			if (ssiz != -1) {
				// A simple structure gets siz TTaggedStructure objects built with the tag, and
				// that array is what extractData casts getStructObject() to.
				if (!sd.isComplex()) {
					TTaggedStructure[] tts = new TTaggedStructure[siz];
					for (int i = 0; i < tts.length; i++) {
						tts[i] = new TTaggedStructure(tag);
					}
					dataOut = new TDataType(tts);
				} else {
					// A complex structure gets one raw byte block of the raw length times siz; for
					// example, a raw length of 24 with siz 10 gives a 240-byte buffer.
					ssiz = ssiz * siz;
					byte[] sdata = new byte[ssiz];

					dataOut = new TDataType(sdata, tag);
				}
				// The tag key uses the same "/context/group" prefix as the link address.
				dataOut.setTagKey("/" + con + "/" + srv);
			} else {
				// Without a description, the buffer is siz bytes, with no tag attached.
				ssiz = siz;
				byte[] sdata = new byte[ssiz];

				dataOut = new TDataType(sdata);
			}
		} else {
			String ftag = null;

			// A tag is passed only for bitfield formats and code 63; every other format gets a
			// null tag.
			if (TFormat.isBitfield(format.getValue())
					|| format.getValue() == 63) {
				ftag = (String) characteristics.get("tag");
			}

			dataOut = new TDataType(siz, format.getValue(), ftag);
		}

		// The fourth argument, the input data, is null, so the link sends no input and only
		// receives into dataOut.
		return new TLink("/" + con + "/" + srv + "/" + dev, prp, dataOut, null,
				(short) 1);
	}
}
