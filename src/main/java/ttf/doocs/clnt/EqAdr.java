/*
 * Holds one address as four fixed 64-byte fields (facility, device, location, property) plus
 * protocol, host and file strings, parses it from text and prints it back. adr strips protocol and
 * host through doProtocolHost, then keeps the rest whole in file for file and epics protocols or
 * cuts it at slashes into the four fields. merge lays a second, possibly relative, address over
 * the current one, and show_adr rebuilds the text.
 */
package ttf.doocs.clnt;

import de.pellerio.tine.dataUtils.TDataType;

import java.util.ArrayList;
import java.util.List;

public class EqAdr {
	/**
	 * The constructors and setters always size each array to 64; unused tail bytes are zero, and
	 * the String getters drop them with trim, so an unset field reads as an empty string, not
	 * null.
	 */
	private EqNameString addr_;

	private String protocol = "";
	private String host = "";
	/** file name in case the ADR is a real file name, e.g. file:/path/filename */
	private String file = "";

	public int ens_; // 1 if a device is given, 2 if a location is given
	public TDataType tData = null;
	public long lastCallError = 0L;


	/**
	 *  Constructor EqAdr
	 */
	public EqAdr() {
		addr_ = new EqNameString();
		addr_.n_facility = new byte[64];
		addr_.n_object = new byte[64];
		addr_.n_location = new byte[64];
		addr_.n_property = new byte[64];
		ens_=0;
	}

	/**
	 * Narrows each char to a byte, keeping only its low eight bits; len must not exceed
	 * arr.length. Because init runs here, every byte setter also clears tData and lastCallError.
	 */
	public void toByteArray(String str, byte[] arr, int len){
		int i;

		init();
		for (i=0; i<len; i++)
			arr[i] = (byte)str.charAt(i);
	}

	/**
	 *  Constructor EqAdr(String adr)
	 *  @param  adr
	 */
	public EqAdr(String adr) {
		addr_ = new EqNameString();
		addr_.n_facility = new byte[64];
		addr_.n_object = new byte[64];
		addr_.n_location = new byte[64];
		addr_.n_property = new byte[64];
		// adr sets ens_ back to 0 before parsing, so this 1 survives only when adr is null.
		ens_=1;
		adr(adr);
	}


	/**
	 *  Method EqName
	 *  @return  addr_
	 */
	public EqNameString EqName() {
		return addr_;
	}

	/**
	 *  Method init
	 */
	private void init() {
		tData = null;
		lastCallError = 0L;
	}

	/**
	 *  Method facility
	 *  @return      String
	 */
	public String facility() {
		if (addr_.n_facility.length > 0)
			return new String(addr_.n_facility).trim();
		return null;
	}

	/**
	 *  Method device
	 * @return      String
	 */
	public String device() {
		if (addr_.n_object.length > 0)
			return new String(addr_.n_object).trim();
		return null;
	}

	/**
	 *  Method location
	 *  @return String
	 */
	public String location() {
		if (addr_.n_location.length > 0)
			return new String(addr_.n_location).trim();
		return null;
	}

	/**
	 *  Method property
	 *  @return      String
	 */
	public String property() {
		if (addr_.n_property.length > 0)
			return new String(addr_.n_property).trim();
		return null;
	}

	/**
	 *  Method protocol
	 *  @return      String
	 */
	public String protocol() {
		return protocol;
	}

	/**
	 *  Method host
	 *  @return      String
	 */
	public String host() {
		return host;
	}

	/**
	 *  Method file
	 *  @return      String
	 */
	public String file() {
		return file;
	}

	/**
	 *  Method set_facility
	 *  @param str
	 */
	public void set_facility(String str){
		int ln = str.length();
		// Longer values are cut to 64 characters, and the fresh zeroed array leaves nothing of the
		// previous value.
		if(ln > 64) {
			ln = 64;
		}
		addr_.n_facility = new byte[64];
		toByteArray(str, addr_.n_facility, ln);
	}

	/**
	 *  Method set_device
	 *  @param str
	 */
	public void set_device(String str){
		int ln = str.length();
		if(ln > 64) {
			ln = 64;
		}
		addr_.n_object = new byte[64];
		toByteArray(str, addr_.n_object, ln);
	}

	/**
	 *  Method set_location
	 *  @param str
	 */
	public void set_location(String str){
		// Only this setter returns on null; the others call str.length() directly.
		if(str == null) {
			return;
		}
		int ln = str.length();
		if(ln > 64) {
			ln = 64;
		}
		addr_.n_location = new byte[64];
		toByteArray(str, addr_.n_location, ln);
	}

	/**
	 *  Method set_property
	 *  @param str
	 */
	public void set_property(String str){
		int ln = str.length();
		if(ln > 64) {
			ln = 64;
		}
		addr_.n_property = new byte[64];
		toByteArray(str, addr_.n_property, ln);
	}

	/**
	 *  Method set_protocol
	 *  @param str
	 */
	public void set_protocol(String str) {
		protocol = str;
	}

	/**
	 *  Method set_host
	 *  @param str
	 */
	public void set_host(String str) {
		host = str;
	}

	/**
	 *  Method to_upper
	 *  @param  addr
	 *  @return      String
	 */
	private String to_upper(String addr) {
		int len = addr.length();
		char[] a = new char[len];

		for (int i=0; i<len; i++)
			a[i] = Character.toUpperCase(addr.charAt(i));

		return new String(a);
	}

	private String doProtocolHost(String adr) {
		String pro = getProtocol(adr);
		String ho = getHost(adr);
		int j, i=0, cnt=0;
		protocol = pro;

		if ( (j = pro.length()) > 0) i = j+1;
		host = ho;
		if ( (j = ho.length()) > 0) i += j+2;
		j=0;
		while ( (j=adr.indexOf("/", j)) >= 0) {
			j++;
			cnt++;
		}
		if (cnt > 3 && !pro.startsWith("file")) i++;
		else if (adr.startsWith("epics://")) i++;

		return adr.substring(i);
	}

	/**
	 * The text before the first ':' counts only when that colon comes before the first '/', so
	 * "F:x/D" gives "F" but "F/D:x" gives "".
	 */
	private String getProtocol(String adr) {
		int firstSlash = adr.indexOf("/");
		int firstColon = adr.indexOf(":");

		if ( adr.startsWith("epics:")) return "epics";
		else if ( firstSlash >= 0 && firstColon >= 0) {
			if ( firstColon < firstSlash) {
				return adr.substring(0, firstColon);
			} else {
				return "";
			}
		}
		else return "";
	}

	/**
	 * Takes the text between "://" and the next '/'; an address starting with "//" yields the text
	 * up to the next '/' when a further '/' follows. Without a slash closing the host the result
	 * is empty.
	 */
	private String getHost(String adr) {
		int i=0, j=0, k=0;
		i = adr.indexOf("://");
		k = adr.indexOf("//");
		if (i < 0 && k == 0 ) {
			j = adr.indexOf("/", k+2);
			i = adr.indexOf("/", j+1);
			if( i > 3) return adr.substring(k+2,j);
		}
		j = adr.indexOf("/", i+3);
		if ( i >= 0 && j > i) {
			return adr.substring(i+3,j);
		}
		return "";
	}

	/**
	 *  Method set_adr
	 *  @param  adr
	 */
	public void set_adr(String adr) {
		adr(adr);
	}

	/**
	 *  Method adr
	 *  @param  adr
	 */
	public void adr(String adr) {
		// ens_ is cleared after the null test but before the length and validity tests, so a
		// too-short or invalid address keeps the earlier fields yet resets ens_.
		if (adr == null) return;
		ens_=0;

		int i,j,k,n = 0;
		char dlm = "/".charAt(0);
		char wild = "*".charAt(0);
		int ln = adr.length();
		if (ln < 3)
			return;

		if( !isValidAdr(adr)) return;
		init();

		adr = doProtocolHost(adr);

		if (protocol.startsWith("file")) {
			file = adr;
			return;
		}
		else if (protocol.startsWith("epics")) {
			file = adr;
			return;
		}

		ln = adr.length();
		if (ln < 3)
			return;

		// k counts the slashes seen and picks the field being filled; n is the write position in
		// it. Each slash zero-fills the rest of the current field. A field over 64 characters
		// throws an index error that the catch prints, keeping the bytes already written, and
		// fields past the last one reached keep their earlier contents.
		k=0;
		try {
			for (i=0; i<ln; i++) {
				if (adr.charAt(i) == dlm) {
					if (k==0)
						for (j=n; j<64; j++)
							addr_.n_facility[j] = (byte)'\0';
					else if (k==1)
						for (j=n; j<64; j++)
							addr_.n_object[j] = (byte)'\0';
					else if (k==2 && n < 64)
						for (j=n; j<64; j++)
							addr_.n_location[j] = (byte)'\0';
					else if (k==3)
						for (j=n; j<64; j++)
							addr_.n_property[j] = (byte)'\0';
					k++;
					n=0;
					// A fifth field is ignored; the property has already been padded when this
					// returns.
					if (k > 3) {
						return; // more than four fields
					}
				}
				else {
					if (k == 0) {
						addr_.n_facility[n++] = (byte)adr.charAt(i);
					}
					if (k == 1) {
						addr_.n_object[n++] = (byte)adr.charAt(i);
						// A device of only '*' leaves ens_ at 0. In the location each non-'*'
						// character sets 2 and each '*' sets 1, so its last character decides; any
						// property character sets 2.
						if (adr.charAt(i) != wild) ens_ = 1;
					}
					if (k == 2) {
						addr_.n_location[n++] = (byte)adr.charAt(i);
						if (adr.charAt(i) != wild) ens_ = 2;
						else ens_ = 1;	}
					if (k == 3) {
						addr_.n_property[n++] = (byte)adr.charAt(i);
						ens_ = 2;
					}
				}
			}

			// The last field has no closing slash, so its padding is done after the loop.
			if (k == 3)
				for (j=n; j<64; j++)
					addr_.n_property[j] = (byte)'\0';
			else if (k == 2)
				for (j=n; j<64; j++)
					addr_.n_location[j] = (byte)'\0';
			else if (k == 1)
				for (j=n; j<64; j++)
					addr_.n_object[j] = (byte)'\0';
			else if (k == 0)
				for (j=n; j<64; j++)
					addr_.n_facility[j] = (byte)'\0';
		} catch (Exception e) {
			System.out.println("Exception in call 'adr': " + e.toString() + " ADR arg = " + adr);
		}
	}

	/**
	 *  Method set
	 *  @param  fac
	 *  @param  loc
	 *  @param  dev
	 *  @param  prop
	 */
	public void set(String fac, String loc, String dev, String prop) {
		// Empty arguments leave their field unchanged. No 64-character cap is applied here, so
		// each value must fit. ens_ ends at 2 when a location is given, else 1 when a device is.
		int ln = fac.length();

		if (ln > 0 ) {
			addr_.n_facility = new byte[64];
			toByteArray(fac, addr_.n_facility, ln);
		} 
		ln = dev.length();
		if (ln > 0 ) {
			addr_.n_object = new byte[64];
			toByteArray(dev, addr_.n_object, ln);
			ens_ = 1;	}
		ln = loc.length();
		if (ln > 0 ) {
			addr_.n_location = new byte[64];
			toByteArray(loc, addr_.n_location,ln);
			ens_ = 2;
		}
		ln = prop.length();
		if (ln > 0 ) {
			addr_.n_property = new byte[64];
			toByteArray(prop, addr_.n_property,ln);
		}
	}

	/**
	 * @param mAdr
	 */
	public void merge(String mAdr) {
		// Each part of mAdr after protocol and host is applied to its field: a part not starting
		// with '.' replaces it, one starting with '.' is appended to it, and $f, $d, $l and $p
		// become the field values read before any change. Protocol and host change only when mAdr
		// carries them.
		String f_adr = "";
		String d_adr = "";
		String l_adr = "";
		String p_adr = "";
		String pro = getProtocol(mAdr);
		String ho = getHost(mAdr);
		int j, i=0, cnt=0;

		if ( (j = pro.length()) > 0) {
			i = j+1;
			protocol = pro;
		}

		if ( (j = ho.length()) > 0) {
			i += j + 3;
			host = ho;
		}

		j=0;
		while ( (j=mAdr.indexOf("/", j)) >= 0) {
			j++;
			cnt++;
		}
		String adr = mAdr.substring(i);

		if ( !protocol.startsWith("file")) {
			// A part is taken only when a slash follows it, except the property, which takes all
			// the rest: "F/D" yields only f_adr "F".
			if ( adr != null && adr.indexOf("/") >= 0) {
				f_adr = adr.substring(0,adr.indexOf("/"));
				adr = adr.substring(adr.indexOf("/")+1);
				if ( adr != null && adr.indexOf("/") >= 0) {
					d_adr = adr.substring(0,adr.indexOf("/"));
					adr = adr.substring(adr.indexOf("/")+1);
					if ( adr != null && adr.indexOf("/") >= 0) {
						l_adr = adr.substring(0,adr.indexOf("/"));
						p_adr = adr.substring(adr.indexOf("/")+1);
					}
				}
			}

			// For daq addresses without that prefix the parts shift: "daq:DEV/LOC" gives device
			// "DEV", location "LOC" and an empty facility.
			if ( pro.startsWith("daq") && !f_adr.startsWith("XFEL")) {
				l_adr = adr;
				d_adr = f_adr;
				f_adr = "";
			}

			if ( protocol.startsWith("epics")){
				file = adr;
			}


		} else {
			// An absolute path replaces file and a relative one is appended after '/'; the cleared
			// parts leave the byte fields as they were.
			if (adr.startsWith("/")) file = adr;
			else file = file + "/" + adr;			
			f_adr = "";
			d_adr = "";
			l_adr = "";
			p_adr = "";
		}

		// The old values are read before any setter runs, so with device "D1" a part "$d_x"
		// becomes "D1_x".
		init();
		String fac = facility();
		String dev = device();
		String loc = location();
		String prop = property();

		if( f_adr.length() > 0 && !f_adr.startsWith(".")) set_facility(f_adr);
		if( f_adr.startsWith(".")) set_facility(facility() + f_adr);
		if( f_adr.contains("$f")) set_facility(facility().replace("$f", fac));
		if( f_adr.contains("$d")) set_facility(facility().replace("$d", dev));
		if( f_adr.contains("$l")) set_facility(facility().replace("$l", loc));
		if( f_adr.contains("$p")) set_facility(facility().replace("$p", prop));
		if( d_adr.length() > 0 && !d_adr.startsWith(".")) set_device(d_adr);
		if( d_adr.startsWith(".")) set_device(device() + d_adr);
		if( d_adr.contains("$f")) set_device(device().replace("$f", fac));
		if( d_adr.contains("$d")) set_device(device().replace("$d", dev));
		if( d_adr.contains("$l")) set_device(device().replace("$l", loc));
		if( d_adr.contains("$p")) set_device(device().replace("$p", prop));
		if( l_adr.length() > 0  && !l_adr.startsWith(".")) set_location(l_adr);
		if( l_adr.startsWith(".")) set_location(location() + l_adr);
		if( l_adr.contains("$f")) set_location(location().replace("$f", fac));
		if( l_adr.contains("$d")) set_location(location().replace("$d", dev));
		if( l_adr.contains("$l")) set_location(location().replace("$l", loc));
		if( l_adr.contains("$p")) set_location(location().replace("$p", prop));
		if( p_adr.length() > 0 && !p_adr.startsWith(".")) set_property(p_adr);
		if( p_adr.startsWith(".")) set_property(property() + p_adr);
		if( p_adr.contains("$f")) set_property(property().replace("$f", fac));
		if( p_adr.contains("$d")) set_property(property().replace("$d", dev));
		if( p_adr.contains("$l")) set_property(property().replace("$l", loc));
		if( p_adr.contains("$p")) set_property(property().replace("$p", prop));
	}


	/**
	 * Expands the first '[' ... ']' group, whose entries are split by ';', into one address per
	 * entry, recursing while a '[' remains: "A/[x;y]/C" gives "A/x/C" and "A/y/C". Without '[' the
	 * input comes back alone; with '[' but no ';' the list is empty.
	 */
	public static List<String> expandAdrString(String adr) {
		List<String> adrs = new ArrayList<String>(); //allocate mem

		int idx = adr.indexOf("[");
		int idxEnd;
		if( idx < 0) {
			adrs.add(adr);
			return adrs;
		}
		idxEnd = adr.indexOf("]");

		int iT = adr.indexOf(";");
		String tmp;
		int i=idx+1;
		while( iT > 0 && i < idxEnd) {

			tmp = adr.substring(0, idx) + adr.substring(i, iT)
					+ adr.substring(idxEnd+1);
			if( tmp.indexOf("[") >= 0) {
				List<String> tmpAdr = expandAdrString(tmp);
				for( int j=0; j < tmpAdr.size(); j++) {
					adrs.add(tmpAdr.get(j));
				}
			} else {
				adrs.add(tmp);
			}
			i = iT+1;
			iT = adr.indexOf(";", i);
			if( iT < 0 || iT > idxEnd) iT = idxEnd;
		}

		return adrs;
	}

	/**
	 *  Method show_adr
	 *  @return      String
	 */
	public String show_adr() {
		int flag = 0;
		String tmp;
		if ( protocol.startsWith("daq")) 
			if         (addr_.n_facility[0] == 'X'){
				tmp = protocol + ":" + new String(addr_.n_facility).trim() +
						"/" + new String(addr_.n_object).trim() + "/" +
						new String(addr_.n_location).trim();
			} else {
				tmp = protocol + ":" + new String(addr_.n_object).trim() + "/" +
						new String(addr_.n_location).trim();
			}
		else tmp = new String(addr_.n_facility).trim() + "/" +
				new String(addr_.n_object).trim() + "/" +
				new String(addr_.n_location).trim() + "/" +
				new String(addr_.n_property).trim();
		if( protocol.startsWith("file")) tmp = file;
		if( protocol.startsWith("epics")) tmp = file;
		if( protocol.length() > 0) flag  = 1;
		if( host.length() > 0) flag += 2;
		switch (flag) {
		case 1: return protocol + ":" + tmp;
		case 2: return "://" + host + "/" + tmp;
		case 3: return protocol + "://" + host + "/" + tmp;
		}
		return tmp;
	}

	@Override
	public String toString() {
		return show_adr();
	}

	/**
	 * Checks shape only: at least three characters and a slash, or a file: or epics: prefix.
	 */
	public static boolean isValidAdr( String str) {
		if ( str == null) return false;
		if ( str.length() < 3) return false;
		if ( str.contains("/") || str.startsWith("file:")) return true;		
		if ( str.startsWith("epics:")) return true;		
		return false;
	}

	/**
	 * A file address needs a path longer than one character and an epics one any text; otherwise
	 * facility and device must be non-empty.
	 */
	public boolean isValidAdr() {
		if( protocol.startsWith("file") && file.length() > 1) return true;
		if( protocol.startsWith("epics") && file.length() > 0) return true;
		if( addr_.n_facility[0] == '\0') return false;
		if(	addr_.n_object[0] == '\0') return false;
		return true;
	}

	public boolean isValidFullAdr() {
		if( protocol.startsWith("file") && file.length() > 1) return true;
		if( protocol.startsWith("epics") && file.length() > 0) return true;
		if( addr_.n_facility[0] == '\0') return false;
		if(	addr_.n_object[0] == '\0') return false;
		if(	addr_.n_location[0] == '\0') return false;
		if(	addr_.n_property[0] == '\0') return false;
		return true;
	}

	public int[] matlab_int(int len) {		
		return new int[len];
	}
	public float[] matlab_float(int len) {
		return new float[len];
	}
	public byte[] matlab_byte(int len) {
		return new byte[len];
	}
}
