/*
 * Static helpers for a DOOCS configurator: listing facilities, devices, locations and properties
 * through a shared EqCall, converting between DOOCS type codes, XML type names and EqData values,
 * and looking up server locations in an LDAP directory. The listing methods each build a wildcard
 * address one level deeper than the last and read the string part of every returned entry. Type
 * conversion uses the numeric codes 1 int, 2 float, 3 string, 4 bool, 6 double, 20 xml and 103
 * ustr. Two lazily filled static fields hold state: the EqCall and a cache of type names.
 */
package de.pellerio.tine.doocs.configurator;

import de.pellerio.tine.types.NAME64I;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.eq_rpc;
import ttf.doocs.clnt.time_t;

public class Utilities {

	/**
	 * Filled on the first getDataTypeAsString call and reused after that.
	 */
	private static Map<Integer, String> dataTypes;
	private static EqCall call;

	/**
	 * Synchronized so that concurrent first calls create a single EqCall, which all helpers then
	 * share.
	 */
	public synchronized static EqCall getCall() {
		if (call == null)
			call = new EqCall();
		return call;
	}

	public static String[] getFacilities() {
		EqAdr adra = new EqAdr();
		adra.adr("*/*");
		EqData d = getCall().names(adra);
		ArrayList<String> contexts = new ArrayList<>();
		int length = d.array_length();
		for (int i = 0; i < length; i++) {
			contexts.add(new String(d.get_ustr(i).str_data).trim());
		}
		return contexts.toArray(new String[contexts.size()]);
	}

	public static String[] getDevices(String facility) {
		EqAdr adra = new EqAdr();
		adra.adr(facility + "/*");
		EqData d = getCall().names(adra);
		ArrayList<String> devices = new ArrayList<>();
		int length = d.array_length();
		for (int i = 0; i < length; i++) {
			devices.add(new String(d.get_ustr(i).str_data).trim());
		}
		return devices.toArray(new String[devices.size()]);
	}

	public static String[] getLocations(String facility, String device) {
		EqAdr adra = new EqAdr();
		adra.adr(facility + "/" + device + "/*");
		EqData d = getCall().names(adra);
		ArrayList<String> locations = new ArrayList<>();
		int length = d.array_length();
		for (int i = 0; i < length; i++) {
			locations.add(new String(d.get_ustr(i).str_data).trim());
		}
		return locations.toArray(new String[locations.size()]);
	}

	/**
	 * Unlike the other listings, each entry is wrapped in a Property together with its full
	 * address parts and the shared call.
	 */
	public static Property[] getProperties(String facility, String device,
			String location) {
		EqAdr adra = new EqAdr();
		adra.adr(facility + "/" + device + "/" + location + "/*");
		EqData d = getCall().names(adra);
		ArrayList<Property> properties = new ArrayList<>();
		int length = d.array_length();
		for (int i = 0; i < length; i++) {
			properties.add(new Property(d.get_ustr(i), facility, device, location,
					getCall()));
		}
		return properties.toArray(new Property[properties.size()]);
	}

	/**
	 * Builds the cache by reflection over the public static int fields of eq_rpc whose names start
	 * with "DATA", mapping value to name; an unknown code returns null.
	 */
	public static String getDataTypeAsString(int type) {
		if (dataTypes == null) {
			dataTypes = new HashMap<Integer, String>();
			Field[] fields = eq_rpc.class.getFields();
			for (Field f : fields) {
				if (Modifier.isStatic(f.getModifiers())
						&& f.getType() == int.class
						&& f.getName().startsWith("DATA")) {
					try {
						int val = f.getInt(null);
						String name = f.getName();
						// Drops the prefix and one leading underscore, so a field named DATA_X
						// maps to "X".
						name = name.substring(4);
						if (name.startsWith("_"))
							name = name.substring(1);
						dataTypes.put(val, name);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return dataTypes.get(type);
	}

	/**
	 * Only the four scalar types have an XML name; any other code throws, and the message names
	 * the type through getDataTypeAsString.
	 */
	public static String getXMLType(int type) {
		switch (type) {
		case 1: // int
			return "int";
		case 2: // float
			return "float";
		case 6: // double
			return "double";
		case 4: // bool
			return "bool";
		default:
			throw new UnsupportedOperationException("Type "
					+ getDataTypeAsString(type)
					+ " is not supported in XML.");
		}
	}

	/**
	 * Inverse of getXMLType, ignoring case, so "Double" gives 6; any other name throws.
	 */
	public static int getDOOCSType(String xmlType) {
		if (xmlType.equalsIgnoreCase("bool"))
			return 4;
		if (xmlType.equalsIgnoreCase("int"))
			return 1;
		if (xmlType.equalsIgnoreCase("float"))
			return 2;
		if (xmlType.equalsIgnoreCase("double"))
			return 6;
		throw new UnsupportedOperationException("Type " + xmlType
				+ " is not supported.");
	}

	/**
	 * Parses the text according to the type code; number formats that do not parse propagate
	 * NumberFormatException, and code 0 returns an empty EqData.
	 */
	public static EqData toData(String value, int type) {
		EqData data = new EqData();
		switch (type) {
		case 0: // void
			break;
		case 1: // int
			data.set(Integer.parseInt(value));
			break;
		case 2: // float
			data.set(Float.parseFloat(value));
			break;
		case 6: // double
			data.set(Double.parseDouble(value));
			break;
		case 3: // string
			data.set(value);
			break;
		case 4: // bool, given either as a number or as true/false
			try {
				// For example "1" stores 1, "true" stores 1, and "yes" stores 0 because
				// parseBoolean accepts only "true".
				data.set(Integer.valueOf(value).intValue());
			} catch (NumberFormatException nfex) {
				data.set(Boolean.parseBoolean(value) ? 1 : 0);
			}
			break;
		case 20: // xml
			data.set_xml(value);
			break;
		case 103: // ustr
			dUSTR str = new dUSTR();
			String[] d = toUSTRData(value);
			// Text with fewer than three space-separated leading fields, such as "hello", gives
			// null here and ends in IllegalArgumentException.
			if (d == null)
				throw new IllegalArgumentException("Could not transform value " + value + " to USTR. Format should be i f f str");
			// The timestamp is the current time in whole seconds since the epoch.
			str.tm = new time_t((int) (System.currentTimeMillis() / 1000));
			str.i1_data = Integer.parseInt(d[0].trim());
			str.f1_data = Float.parseFloat(d[1].trim());
			str.f2_data = Float.parseFloat(d[2].trim());
			str.str_data = d[3].trim().getBytes();
			data.set(str, 0);
			break;
		default:
			throw new UnsupportedOperationException(getDataTypeAsString(type)
					+ " is not supported.");
		}
		return data;
	}

	/**
	 * Tries toData first; if that throws for type 103, it builds a ustr with 1, 1, 1 and the whole
	 * trimmed text as the string part, and for any other type it throws a new
	 * UnsupportedOperationException in place of the first error.
	 */
	public static EqData toUSTRData(String value, int type) {
		try {
			return toData(value, type);
		} catch (Exception ex) {
			EqData data = new EqData();
			switch (type) {
			case 103: // ustr: fall back to the whole value as the string part
				dUSTR str = new dUSTR();
				str.tm = new time_t((int) (System.currentTimeMillis() / 1000));
				str.i1_data = 1;
				str.f1_data = 1;
				str.f2_data = 1;
				str.str_data = ((String) value).trim().getBytes();
				data.set(str, 0);
				return data;
			default:
				throw new UnsupportedOperationException();
			}
		}
	}

	/**
	 * Splits off three space-separated fields and keeps the rest as the fourth, trimming between
	 * steps so repeated spaces are tolerated: "3 1.5 2.0 hello world" gives "3", "1.5", "2.0",
	 * "hello world"; if a space is missing, indexOf returns -1, substring throws and the result is
	 * null.
	 */
	private static String[] toUSTRData(String value) {
		try {
			value = value.trim();
			int index = value.indexOf(' ');
			String[] data = new String[4];
			data[0] = value.substring(0, index);
			value = value.substring(index + 1).trim();
			index = value.indexOf(' ');
			data[1] = value.substring(0, index);
			value = value.substring(index + 1).trim();
			index = value.indexOf(' ');
			data[2] = value.substring(0, index);
			value = value.substring(index + 1).trim();
			data[3] = value;
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The LDAP host comes from the LDAPENSHOST system property when that is set.
	 */
	private static final String ENSHOST = System.getProperty("LDAPENSHOST", "ldapens.example");

	/**
	 * Returns null for a missing or empty facility or device, an empty map when nothing is found
	 * or any error occurs, and otherwise maps each location name to an array holding its stored
	 * index and a reduced index.
	 */
	public static Map<String, int[]> getSrvLocations(String facil, String device) {
		if (facil == null || facil.isEmpty())
			return null;
		if (device == null || device.isEmpty())
			return null;
		NAME64I[] ni = new NAME64I[256];
		String fac = "facility = " + facil + ",";
		String dev = "device = " + device + ",";
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + ENSHOST
				+ ":389/dc=doocs,dc=de");
		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);
			// Sort the results by index
			String sortKey = "index";

			// Asks the server to sort the entries by their index attribute.
			ctx.setRequestControls(new Control[] {new SortControl(sortKey, true)});

			// The search base is the device entry below its facility entry; the filter keeps
			// entries with server-mask 4 whose location ends in "SVR".
			NamingEnumeration<?> results = ctx
					.search("ldap://" + ENSHOST + ":389/"
							+ dev + fac + "dc=doocs,dc=de",
							"(&(server-mask=4)(location=*SVR))",
							new SearchControls());
			int n = 0; //total number of locations
			while ((results != null) && results.hasMore()) {
				SearchResult entry = (SearchResult) results.next();
				String loc = entry.getAttributes().get("location")
						.get().toString();
				int index = Integer.parseInt(entry.getAttributes()
						.get("index").get().toString());
				ni[n] = new NAME64I(loc, index);
				n++;
			}
			ctx.close(); //Close the context to release the connection
			if (n == 0) {
				return new HashMap<String, int[]>();
			}
			// The reduced numbers divide every index by the smallest power-of-ten factor among
			// them.
			int[] reducedNumbers = new int[n];
			// With a single location, the reduced number keeps the full index and the stored index
			// is set to 0, so the map holds {0, original}.
			if (n == 1) {
				reducedNumbers[0] = ni[0].ival;
				ni[0].ival = 0;
			} else {
				// For example indices 100, 200 and 3000 have factors 100, 100 and 1000, so the
				// divisor is 100 and the reduced numbers are 1, 2 and 30.
				int mmax = 1000000;
				for (int i = 0; i < n; i++) {
					int multiplier = getMultiplier(ni[i].ival);
					if (multiplier < mmax)
						mmax = multiplier;
				}
				for (int i = 0; i < n; i++) {
					reducedNumbers[i] = ni[i].ival / mmax;
				}
			}

			Map<String, int[]> retVal = new HashMap<String, int[]>();
			for (int i = 0; i < n; i++)
				retVal.put(ni[i].name, new int[] {ni[i].ival, reducedNumbers[i]});

			return retVal;
		} catch (Exception e) {
			System.err.println("Error searching LDAP");
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ne) {
					// nothing more to release
				}
			}
			return new HashMap<String, int[]>();
		}
	}
	/**
	 * Returns the largest power of ten that divides v, for example 2000 gives 1000 and 25 gives 1;
	 * zero gives 1.
	 */
	private static int getMultiplier(int v) {
		int m = 1;
		while (v != 0 && v % 10 == 0) {
			v /= 10;
			m *= 10;
		}
		return m;
	}
}
