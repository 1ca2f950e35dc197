/*
 * Works out the local user's UID, GID and supplementary groups and turns them into a shared ONC
 * RPC Unix credential, and keeps two in-memory lists of address-keyed entries. The constructor
 * parses the ENSHOST setting into ENS hosts and space-separated LDAP URLs, picks the current host,
 * then tries identity sources in turn: the AUTH property, the `id` command, the shared LDAP
 * context, and finally an RPC call to the ENS host followed by a registry LDAP search. Each reader
 * returns 0 on success or 1 so the next source is tried. get_enshost fails over between hosts and
 * LDAP through the static hostNumber, fromLdap_ and ens_host_ state. Service entries are keyed by
 * facility, facility/device or facility/device/location, depending on server_mask.
 */
package ttf.doocs.clnt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcClientAuth;
import org.acplt.oncrpc.OncRpcClientAuthUnix;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProgramNotRegisteredException;

public class ENS_DB extends EqServices {
	private String name;
	private ENSinfo info;
	private EqData tine;
	private long lastCall;
	private static String hosts = "";
	/**
	 * Index into EnsHosts of the current ENS host; shared by all instances and advanced by
	 * get_enshost(true).
	 */
	private static int hostNumber = 0;
	public static String localApplication = null;
	/**
	 * Used as the RPC client timeout for both ENS calls in readfromENS.
	 */
	public final int ensTimeout = 1000; // msec

	private static final int debug = 0;

	private static OncRpcClientAuth auth;

	/**
	 * The JNDI environment and context, built once by ldap_connect and shared by readfromLDAP and
	 * getEnsContext until ldap_disconnect clears ctx.
	 */
	private static Hashtable env;
	private static DirContext ctx = null;
	public static String ldapens_pr = null; // space-separated LDAP provider URLs
	/**
	 * Filled by get_enshost_env; after that call it holds at least the default "enshost", so
	 * EnsHosts.get(hostNumber) has an element to return.
	 */
	public static ArrayList<String> EnsHosts = null; // List of non-ldap(!) ENS hosts

	public ENS_DB() {
		// 1 means no identity source has succeeded yet; each reader returns 0 on success, which
		// stops the later readers.
		int flag = 1;
		// Locking services_ keeps two threads from parsing the host settings or resolving the
		// identity at the same time.
		synchronized (services_) {
			/* Initiates env vars at first creation of instance once only */
			get_enshost_env();
			boolean force = Boolean.getBoolean("force-ldap");

			// A new instance starts on whichever host an earlier failover left hostNumber pointing
			// at.
			if (!EnsHosts.isEmpty())
				ens_host_ = EnsHosts.get(hostNumber);
			else
				ens_host_ = get_enshost(false);
			/* try to connect to LDAP only for the 1st time */
			if (fromLdap_ == 1)
				ldap_connect();

			// Runs only while uid_ and gid_ are both 0. Once a reader has set them, later
			// instances skip the lookup, including those that append creates internally.
			if (uid_ == 0 && gid_ == 0) {
				long actTime = System.currentTimeMillis();
				if (lastCall + 10000 < actTime) {
					String usr;
					groups_ = new int[0];
					String os = System.getProperty("os.name");
					Properties props = System.getProperties();

					try {
						// The login-module classes are loaded by reflection, so a JVM without them
						// throws inside the try, and the user.name property is used instead.
						if ((props.getProperty("os.arch").equals("x86")
								|| props.getProperty("os.arch").equals("amd64"))
								&& props.getProperty("os.name").startsWith("Windows")) {
							Class clazz = Class.forName("com.sun.security.auth.module.NTSystem");
							String username = (String) clazz.getMethod("getName").invoke(clazz.newInstance());
							usr = username.toLowerCase();
						} else {
							Class clazz = Class.forName("com.sun.security.auth.module.UnixSystem");
							usr = (String) clazz.getMethod("getUsername").invoke(clazz.newInstance());
						}

					} catch (Exception e) {
						usr = System.getProperty("user.name");
					}

					lastCall = actTime;
					if (flag == 1) {
						System.out.println(new StringBuilder("ens_host_ == ").append(ens_host_).toString());
						if (!ldapens_pr.isEmpty())
							System.out.println(new StringBuilder("Ldap Host == ").append(ldapens_pr).toString());

						if (fromLdap_ == 1)
							System.out.println(new StringBuilder("Connection to LDAP started...").toString());
						// Setting -Dforce-ldap=true skips the property, `id` and directory readers
						// and goes straight to the ENS and registry readers.
						if (!force) {
							flag = readfromProperty();
							if ((os.equals("SunOS")) && (flag == 1)) {
								flag = readfromSystem(usr, false);
							}
							if (os.contains("Mac") && (flag == 1)) {
								flag = readfromSystem(usr, true);
							}
							if (os.equals("Linux") && (flag == 1)) {
								flag = readfromSystem(usr, true);
							}
							// -1 marks the identity as unknown while the directory is searched;
							// get_uid and get_gid report -1 as 0.
							if (fromLdap_ == 1 && (flag == 1)) {
								uid_ = -1; // temporary value for search
								gid_ = -1;
								flag = readfromLDAP(usr);
							}
						}
						if (flag == 1) {
							// readfromENS's result is passed on. With 1, the registry fills UID,
							// GID and groups itself. With 0, it only merges groups and re-reads
							// the IDs in the 0/0 or 555 cases.
							flag = readfromENS(usr);
							flag = readFromRegistry(usr, flag);
						}
					}
					if (flag == 1) {
						System.out.println(new StringBuilder("Error in reading ENS!!!").toString());
					}
					System.out.println(new StringBuilder("ENS: user=").append(usr).append(" --> UID=").append(uid_)
							.append(", GID=").append(gid_).append("; ").toString());
					System.out.print(new StringBuilder("Groups: ").toString());
					for (int i = 0; i < groups_.length; ++i) {
						System.out.print(new StringBuilder().append(groups_[i]).append(" ").toString());
					}
					System.out.println(new StringBuilder("").toString());

					// The credential is rebuilt even when every reader failed, using whatever
					// uid_, gid_ and groups_ hold at this point.
					auth();
				}
			}
		}
	}

	/**
	 * Returns the shared context, which is null if LDAP never connected or after ldap_disconnect.
	 */
	public DirContext getEnsContext() {
		return ctx;
	}

	/**
	 * Linear search of tine_DB_ for an exact name match; returns the stored copy's data, or null
	 * when nothing matches.
	 */
	public EqData find(String addr) {
		int len = tine_DB_.size();
		for (int i = 0; i < len; ++i) {
			ENS_DB ei = (ENS_DB) tine_DB_.get(i);
			if (ei.name.compareTo(addr) == 0) {
				return ei.tine;
			}
		}
		return null;

	}

	/**
	 * Passes the group list only when it is non-empty; otherwise the three-argument constructor is
	 * used. The result replaces the static credential for every instance.
	 */
	public void auth() {
		if (get_groups().length != 0) {
			auth = new OncRpcClientAuthUnix(get_localhost(), get_uid(), get_gid(), get_groups());
		} else {
			auth = new OncRpcClientAuthUnix(get_localhost(), get_uid(), get_gid());
		}
	}

	/**
	 * The static credential stays null until auth() has run at least once.
	 */
	public OncRpcClientAuth get_auth() {
		return auth;
	}

	/**
	 * Three keys are built from the address, for example "F", "F/D" and "F/D/L". The first entry
	 * in list order wins if its name and mask agree: "F" with mask 1, "F/D" with mask 2, or
	 * exactly "F/D/L" with mask 4. If a mask-4 entry starts with "F/D" and the location is "*",
	 * the search stops at once and returns null.
	 */
	public ENSinfo find(EqAdr ea) {
		ENSinfo rtnInfo = null;

		if (ea == null) {
			return null;
		}
		synchronized (services_) {
			int len = services_.size();

			String addr0 = ea.facility();
			String addr = new StringBuilder().append(ea.facility()).append("/").append(ea.device()).toString();
			String addr2 = new StringBuilder().append(ea.facility()).append("/").append(ea.device()).append("/")
					.append(ea.location()).toString();

			for (int i = 0; i < len; ++i) {
				ENS_DB ei = (ENS_DB) services_.get(i);
				if ((ei.name.equals(addr0)) && (ei.info.server_mask == 1)) {
					rtnInfo = ei.info;
					break;
				}
				if ((ei.name.equals(addr)) && (ei.info.server_mask == 2)) {
					rtnInfo = ei.info;
					break;
				}
				// startsWith also matches names such as "F/DX/..."; the exact comparison below
				// skips those.
				if ((ei.name.startsWith(addr)) && (ei.info.server_mask == 4)) {
					if (ea.location().equals("*")) {
						rtnInfo = null;
						break;
					}
					if (!ei.name.equals(addr2)) {
						continue;
					}
					rtnInfo = ei.info;
					break;
				}

			}

		}

		return rtnInfo;
	}

	/**
	 * Duplicate names are ignored, and the data is copied, so later changes to the caller's EqData
	 * are not seen. Creating the entry runs the constructor, which takes the services_ lock.
	 */
	public void append(String addr, EqData tine) {
		int len = tine_DB_.size();
		for (int i = 0; i < len; ++i) {
			ENS_DB existing = (ENS_DB) tine_DB_.get(i);
			if (existing.name.equals(addr)) {
				return;
			}
		}

		ENS_DB ei = new ENS_DB();
		ei.tine = new EqData();
		ei.tine.copy_from(tine);
		ei.name = addr;
		tine_DB_.add(ei);
	}

	/**
	 * The stored entry shares the caller's info object, so mask 0 is rewritten to 1 in the
	 * caller's object too. Masks other than 0, 1, 2 and 4 add nothing.
	 */
	public void append(EqAdr ea, ENSinfo info) {
		synchronized (services_) {
			if (info.server_mask == 0) {
				ENS_DB ei = new ENS_DB();
				ei.info = info;
				ei.info.server_mask = 1;
				ei.name = ea.facility();
				services_.add(ei);
			} else if (info.server_mask == 1) {
				ENS_DB ei = new ENS_DB();
				ei.info = info;
				ei.name = ea.facility();
				services_.add(ei);
			} else if (info.server_mask == 2) {
				ENS_DB ei = new ENS_DB();
				ei.info = info;
				ei.name = new StringBuilder().append(ea.facility()).append("/").append(ea.device()).toString();
				services_.add(ei);
			} else if (info.server_mask == 4) {
				ENS_DB ei = new ENS_DB();
				ei.info = info;
				ei.name = new StringBuilder().append(ea.facility()).append("/").append(ea.device()).append("/")
						.append(ea.location()).toString();
				services_.add(ei);
			}
		}

	}

	/**
	 * Mask 0 or 1 uses the facility key and mask 2 uses facility/device; any other mask uses the
	 * three-part key. Only the first entry with a matching name is removed, whatever that entry's
	 * own mask is.
	 */
	public void remove(EqAdr ea, ENSinfo info) {
		synchronized (services_) {
			int len = services_.size();
			for (int i = 0; i < len; ++i) {
				ENS_DB ei = (ENS_DB) services_.get(i);

				if ((info.server_mask == 0) || (info.server_mask == 1)) {
					if (ei.name.equals(ea.facility())) {
						services_.remove(i);
						break;
					}
				} else if (info.server_mask == 2) {
					if (ei.name.equals(
							new StringBuilder().append(ea.facility()).append("/").append(ea.device()).toString())) {
						services_.remove(i);
						break;
					}
				} else {
					if (ei.name.equals(new StringBuilder().append(ea.facility()).append("/").append(ea.device())
							.append("/").append(ea.location()).toString())) {
						services_.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * -1 is the readers' marker for an unknown ID and is reported as 0.
	 */
	public int get_uid() {
		if (uid_ == -1) {
			return 0;
		}
		return this.uid_;
	}

	public int get_gid() {
		if (gid_ == -1) {
			return 0;
		}
		return this.gid_;
	}

	public int[] get_groups() {
		return this.groups_;
	}

	/**
	 * The result has the form "host/address,application" and serves as the machine name of the
	 * Unix credential. readfromENS and readfromLDAP cut at '/' to get the bare host name, and
	 * InetAddress.toString, including the loopback fallback, always contains that '/'.
	 */
	public String get_localhost() {
		if (localhost_ == null) {
			try {
				localhost_ = InetAddress.getLocalHost().toString();
			} catch (SecurityException e) {
				System.out
						.println(new StringBuilder("SecurityException ").append(e.getMessage()).toString());
				localhost_ = InetAddress.getLoopbackAddress().toString();
			} catch (UnknownHostException e) {
				System.out
						.println(new StringBuilder("UnknownHostException ").append(e.getMessage()).toString());
				localhost_ = InetAddress.getLoopbackAddress().toString();
			}
		}
		try {
			if (localApplication == null) {
				// The last stack frame is the outermost caller of the current thread. Its text,
				// ",-1," and the OS name make up the application tag, which is cached in the
				// static field.
				StackTraceElement[] ste = Thread.currentThread().getStackTrace();
				if (ste.length > 0)
					localApplication = new StringBuilder().append(ste[(ste.length - 1)]).append(",-1,")
							.append(System.getProperty("os.name")).toString();
				else
					localApplication = new StringBuilder("jdoocs,-1,")
							.append(System.getProperty("os.name")).toString();

				System.out.println(new StringBuilder(String.valueOf(localhost_)).append(",").append(localApplication)
						.toString());
			}
		} catch (Exception e) {
			localApplication = "jdoocs";
		}
		return new StringBuilder(String.valueOf(localhost_)).append(",").append(localApplication).toString();
	}

	/**
	 * Without tryNext, this returns the cached host. With tryNext and no LDAP, it moves round the
	 * hosts: with [a,b] on a, it moves to b, then index 2 equals len and it wraps to a. If LDAP
	 * URLs exist, the wrap switches to LDAP mode instead, and the next tryNext leaves LDAP mode
	 * and restarts at EnsHosts[0].
	 */
	public String get_enshost(boolean tryNext) {
		String oldHost = ens_host_;
		if ((ens_host_ != null) && !tryNext) {
			return ens_host_;
		}
		if (oldHost == null)
			oldHost = " ";
		int len = 0;

		if (!EnsHosts.isEmpty())
			len = EnsHosts.size();

		if (fromLdap_ == 1) {
			hostNumber = 0;
			if (!tryNext) {
				ens_host_ = ldapens_pr;
			} else {
				fromLdap_ = 0; // fail over as no connection more to LDAP
				hostNumber = 0;
				ens_host_ = EnsHosts.get(hostNumber);
			}
		} else {
			if (!tryNext) {
				ens_host_ = EnsHosts.get(hostNumber);
			}
			if (tryNext) {
				hostNumber++;
				if (hostNumber == len) {
					hostNumber = 0;
					if (!ldapens_pr.isEmpty()) {
						fromLdap_ = 1;
						ens_host_ = ldapens_pr; // all ENS hosts tried -> switch to LDAP
					} else
						ens_host_ = EnsHosts.get(hostNumber); // no LDAP configured: wrap around to first ENS host
				} else
					ens_host_ = EnsHosts.get(hostNumber);
			}
		}

		// oldHost is " " when no host was set, so the first selection is always printed; after
		// that, only a change is printed.
		if (!oldHost.endsWith(ens_host_))
			System.out.println(new StringBuilder("ENS host = ").append(ens_host_).toString());

		return ens_host_;
	}

	public String get_enshost_env() {
		String test_env = System.getProperty("ENSHOST"); // check if java property exists
		if (test_env == null) {
			test_env = System.getProperty("jnlp.ENSHOST"); // check if JNLP property exists
		}
		if (test_env == null) {
			test_env = System.getenv("ENSHOST"); // check system variable
		}
		if (test_env != null && test_env.length() >= "enshost".length()) {
			hosts = test_env;
		}

		if (ENS_DB.ldapens_pr == null || ENS_DB.ldapens_pr.isEmpty() || EnsHosts == null || EnsHosts.isEmpty()) {

			if (ENS_DB.ldapens_pr == null)
				ENS_DB.ldapens_pr = "";
			if (EnsHosts == null)
				EnsHosts = new ArrayList<String>();

			if (hosts != null && hosts.startsWith("ldap://"))
				fromLdap_ = 1;
			else
				fromLdap_ = 0;
			if (ENS_DB.ldapens_pr.isEmpty() && hosts != null && hosts.contains("ldap://")) // at least 1st LDAP host
																							// exists
			{
				// Text before the first LDAP URL is dropped so the split below only sees LDAP
				// entries.
				if (!hosts.startsWith("ldap://")) {
					int k = hosts.indexOf("ldap://");
					hosts = hosts.substring(k);
				}

				String pars_arr[] = hosts.trim().split("ldap://");
				int len = pars_arr.length;
				if (len != 0) {
					for (int i = 0; i < len; i++) {
						String tmp = pars_arr[i];
						if (tmp == null || tmp.equals(""))
							continue;
						tmp = tmp.trim(); // the whole environment string aren't verified

						int index;
						index = tmp.indexOf(':');

						if (index != -1)
							tmp = tmp.substring(0, index);

						index = tmp.indexOf(' ');
						if (index != -1)
							tmp = tmp.substring(0, index);

						if (!tmp.endsWith(".lab.example"))
							tmp = tmp + ".lab.example:389";
						// This catches names that already carried the domain suffix and so skipped
						// the line above.
						if (!tmp.endsWith(":389"))
							tmp = tmp + ":389";
						tmp = "ldap://" + tmp;
						if (!ENS_DB.ldapens_pr.isEmpty()) {
							String ldapens_pr = ENS_DB.ldapens_pr;
							ENS_DB.ldapens_pr = ldapens_pr + " " + tmp;
						} else
							ENS_DB.ldapens_pr = tmp;
					}
				}
				else
					fromLdap_ = 0;
			}

			if (EnsHosts.isEmpty()) // Read ENS hosts also from system ENSHOST variable
			{
				if (test_env != null && test_env.length() >= "enshost".length()) {
					hosts = test_env;
				}
				if (hosts.contains("ens://")) {
					String pars_arr[] = hosts.trim().split("ens://");
					int len = pars_arr.length;
					for (int i = 0; i < len; i++) {
						String tmp = pars_arr[i];
						if (tmp == null || tmp.isEmpty()) {
							continue;
						}
						int index = tmp.indexOf(':');
						if (index != -1)
							tmp = tmp.substring(0, index);
						if (tmp.contains("ldap") || tmp.startsWith("//")) {
							continue;
						}
						EnsHosts.add(tmp);
					}
				}

				StringTokenizer pars = new StringTokenizer(hosts, ": ");

				while (pars.hasMoreTokens()) {
					String tmp = pars.nextToken();
					if (tmp == null || tmp.equals("") || tmp.equals("ldap") || tmp.startsWith("ldap")
							|| tmp.equals("ens") || tmp.startsWith("//"))
						continue;
					EnsHosts.add(tmp);
				}

				if (EnsHosts.size() > 0) {
					System.out.print("ENS hosts == ");
					System.out.print(EnsHosts.get(0));
					if (EnsHosts.size() > 1) {
						for (int i = 1; i < EnsHosts.size(); ++i)
							System.out.print(new StringBuilder(":").append(EnsHosts.get(i)).toString());
					}
					System.out.println(new StringBuilder("").toString());

				}
			}
			// Guarantees at least one host, so get_enshost can always index EnsHosts.
			if (EnsHosts.isEmpty()) {
				EnsHosts.add("enshost");
				System.out.println("ENS host set to default value : enshost");
			}
		} else
			return "LDAP/ENS Host variables already set";

		return "Environment variable ENSHOST resolved";
	}

	/**
	 * AUTH is read as "gid:uid", GID first. For example, "100:2001" gives GID 100 and UID 2001,
	 * while "100" alone gives GID 100 and UID 0.
	 */
	private int readfromProperty() {
		String sauth = System.getProperty((new StringBuilder("AUTH").toString()));
		if (sauth == null) {
			return 1;
		}
		System.out.println(new StringBuilder("Property: ").append(sauth).toString());
		StringTokenizer pars = new StringTokenizer(sauth, ":");
		String line = pars.nextToken();
		if (line != null) {
			gid_ = Integer.valueOf(line).intValue();
			if (pars.hasMoreTokens()) {
				line = pars.nextToken();
				uid_ = Integer.valueOf(line).intValue();
			} else {
				uid_ = 0;
			}
			return 0;
		}

		return 1;
	}

	/**
	 * Asks the ENS host to resolve the name "*winauth/<user>/<host>/version2" through an RPC call
	 * made with a 0/0 Unix credential. A reply of the expected type, with a length of 1, carries
	 * the UID and GID as floats and the groups as text.
	 */
	public int readfromENS(String usr) {
		OncRpcClient client = null;
		float[] floats = new float[2];
		int[] ints = new int[2];
		time_t[] times = new time_t[0];
		byte[] buffer = new byte[80];

		// form EqAdr - from host_name
		String lh = get_localhost();
		String localhost = lh.substring(0, lh.indexOf('/'));
		lh = new StringBuilder().append("*winauth/").append(usr).append("/").append(localhost)
				.append("/version2").toString();
		System.out.println(
				new StringBuilder("ENS_DB.readfromENS(").append(usr).append(")  localhost = ")
						.append(lh).toString());
		EqAdr ea = new EqAdr(lh);

		EqData ed = new EqData();
		ens_name_param params = new ens_name_param();
		params.eq_data = ed.get_Block();
		params.eq_name = ea.EqName();

		ens_name_results result = new ens_name_results();

		String enshost = get_enshost(false);
		OncRpcClientAuth ensauth = new org.acplt.oncrpc.OncRpcClientAuthUnix(get_localhost(), 0, 0);

		try {
			// If the program is not registered on this host, the code fails over once to the next
			// host through get_enshost(true) and repeats the call; any other failure returns 1.
			client = OncRpcClient.newOncRpcClient(InetAddress.getByName(enshost), 541412947, 1, 6);
			client.setTimeout(ensTimeout);
			client.setAuth(ensauth);
			client.call(2, params, result);
		} catch (OncRpcProgramNotRegisteredException e) {
			System.out.println(new StringBuilder("OncRpcProgramNotRegisteredException ").append(e.getMessage())
					.toString());
			enshost = get_enshost(true);
			try {
				client = OncRpcClient.newOncRpcClient(InetAddress.getByName(enshost), 541412947, 1, 6);

				client.setTimeout(ensTimeout);
				client.setAuth(ensauth);
				client.call(2, params, result);
			} catch (org.acplt.oncrpc.OncRpcProgramNotRegisteredException ex) {
				System.out.println(new StringBuilder("OncRpcProgramNotRegisteredException ").append(ex.getMessage())
						.toString());
				return 1;
			} catch (org.acplt.oncrpc.OncRpcException ex) {
				System.out.println(new StringBuilder("OncRpcException ").append(ex.getMessage()).toString());
				return 1;
			} catch (java.io.IOException ex) {
				System.out.println(new StringBuilder("IOException ").append(ex.getMessage()).toString());
				return 1;
			}
		} catch (OncRpcException e) {
			System.out
					.println(new StringBuilder("OncRpcException ").append(e.getMessage()).toString());
			return 1;
		} catch (IOException e) {
			System.out.println(new StringBuilder("IOException ").append(e.getMessage()).toString());
			return 1;
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (OncRpcException ce) {
				}
			}
		}
		ed = new EqData(result.eq_data);
		// A longer reply means the host answers this name without the auth data layout, so the
		// call is treated as failed.
		if ((ed.error() == 0) && (ed.type() == 103)) {
			if (ed.length() > 1) {
				System.out.println("ENS doesn't support auth call !!!");
				return 1;
			}
			ed.get_ustr(ints, floats, times, buffer, 0);
			// trim also strips the trailing NUL bytes of the 80-byte buffer, because they are
			// below the space character.
			String st = new String(buffer).trim();

			uid_ = (int) floats[0];
			gid_ = (int) floats[1];
			if (uid_ == 0 && gid_ == 0) {
				uid_ = -1; // 0/0 is treated as unknown
				gid_ = -1;
			}

			try {
				// A reply that just echoes "user:host" means no groups. Otherwise the text is
				// space-separated numbers, for example "104 0" gives groups [104, 0].
				if (st.equals(new StringBuilder().append(usr).append(":").append(localhost).toString())) {
					System.out.println("no groups entries");
				} else {
					int counter = 0;
					StringTokenizer pars = new StringTokenizer(st, " ");
					groups_ = new int[pars.countTokens()]; // 0 values can be in groups (like "104 0")

					while (pars.hasMoreTokens()) {
						groups_[counter] = Integer.valueOf(pars.nextToken()).intValue();
						++counter;
					}
				}
			} catch (NumberFormatException e) {
				System.out.println(new StringBuilder().append(usr).append(":").append(localhost)
						.append(" != ").append(st).toString());
				System.out
						.println(new StringBuilder("IOException ").append(e.getMessage()).toString());
				return 1;
			}
		} else {
			return 1;
		}
		auth();
		return 0;
	}

	/**
	 * op selects /usr/bin/id (true) or /usr/xpg4/bin/id (false). The code reads the first output
	 * line of `id -g`, `id -u` and `id -G` for the user.
	 */
	public int readfromSystem(String usr, boolean op) {
		int[] grps = new int[16]; // temporary storage
		String program;
		int[] grpExcl = { 12, 14, 62, 79, 80, 81, 98, 100, 101, 102, 204 };// group list to exclude,
																			// listed in numeric
																			// order

		if (op)
			program = "/usr/bin/id";
		else
			program = "/usr/xpg4/bin/id";

		try {
			Process process;
			process = Runtime.getRuntime().exec(new String[] { program, "-g", usr });
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = in.readLine();
			if (line == null)
				return 1;
			gid_ = Integer.valueOf(line).intValue();
			process = Runtime.getRuntime().exec(new String[] { program, "-u", usr });
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			line = in.readLine();
			if (line == null)
				return 1;
			uid_ = Integer.valueOf(line).intValue();
			System.out
					.println(new StringBuilder("program is ").append(program).append(", user ").append(usr)
							.toString());
			process = Runtime.getRuntime().exec(new String[] { program, "-G", usr });
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			line = in.readLine();
			if (line == null)
				return 1;
			line = line.trim();
			StringTokenizer pars = new StringTokenizer(line, " ");
			int counter = 0; // counter [0;16) for each group ID
			String tmp;
			int ident; // gid
			// Up to 16 groups are kept; excluded IDs and the primary GID are skipped. For example,
			// with GID 100, the output "100 12 200" keeps only [200].
			while (counter < grps.length && pars.hasMoreTokens()) {
				tmp = pars.nextToken();
				if (tmp == null)
					break;
				ident = Integer.valueOf(tmp).intValue();
				boolean exclFlag = false;

				for (int i = 0; i < grpExcl.length; ++i) {
					if (ident == grpExcl[i]) {
						exclFlag = true; // i.e. ID to be excluded
						break;
					}
				}

				if (!exclFlag) {
					if (ident != gid_)
						grps[(counter++)] = ident;
				}
			}
			// ** For now we may have array grps[16]
			// ** We must copy from there to allocate correct size array groups_[exact size]
			groups_ = new int[counter];
			System.arraycopy(grps, 0, groups_, 0, counter);

			auth();
		} catch (SecurityException e) {
			System.out
					.println(new StringBuilder("SecurityException ").append(e.getMessage()).toString());
			return 1;
		} catch (IOException e) {
			System.out.println(new StringBuilder("Exception ").append(e.getMessage()).toString());
			return 1;
		} catch (NumberFormatException e) {
			System.out.println(new StringBuilder("Exception ").append(e.getMessage()).toString());
			return 1;
		}
		return 0;
	}

	/**
	 * The context is only built when none exists. If the connection fails, get_enshost(true)
	 * leaves LDAP mode, so the constructor then skips readfromLDAP, which would otherwise use the
	 * null context.
	 */
	public void ldap_connect() {
		try {
			if ((ENS_DB.env == null) || (ctx == null)) {
				ENS_DB.env = new Hashtable();
				ENS_DB.env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
				ENS_DB.env.put("com.sun.jndi.ldap.connect.timeout", "1000");
				ENS_DB.env.put("java.naming.provider.url", ldapens_pr);
				ctx = new InitialDirContext(ENS_DB.env);
			}
		} catch (javax.naming.NameAlreadyBoundException ne) {
			System.err.println(new StringBuilder("binding exception :").append(ne).toString());
		} catch (javax.naming.ServiceUnavailableException e) {
			System.err.println(e);
			ens_host_ = get_enshost(true);
		} catch (NamingException e) {
			System.err.println(e);
			ens_host_ = get_enshost(true);
		}
	}

	/**
	 * ctx is cleared only after a successful close, which lets the next ldap_connect build a fresh
	 * context.
	 */
	public void ldap_disconnect() {
		if (fromLdap_ == 1) {
			if (ctx != null) {
				try {
					ctx.close();
					ctx = null;
				} catch (javax.naming.NameAlreadyBoundException ne) {
					System.err.println(new StringBuilder("binding exception :").append(ne).toString());
				} catch (javax.naming.ServiceUnavailableException e) {
					System.err.println(e);
				} catch (NamingException e) {
					System.err.println(e);
					ens_host_ = get_enshost(true);
				}
			}
		}
	}

	/**
	 * Does a subtree search on the shared context; the user name is a filter argument. A result
	 * whose host attribute is neither "*" nor this host returns 1 at once. With several matches,
	 * the last one's IDs and groups remain. A missing attribute throws NullPointerException, which
	 * is caught below and gives 1.
	 */
	private int readfromLDAP(String usr) {
		String lh = get_localhost();
		String localhost = lh.substring(0, lh.indexOf('/'));

		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(2);

			// user name is passed as filter argument so that it gets escaped
			String filter = "win-ident={0}";

			NamingEnumeration sr = ctx.search("dc=doocsauth,dc=de", filter, new Object[] { usr }, sc);

			if (!sr.hasMore())
				return 1;
			while (sr.hasMore()) {
				SearchResult res = (SearchResult) sr.next();

				String legalhost = res.getAttributes().get("host").get().toString();
				if (!legalhost.equals("*") && !legalhost.equals(localhost)) {
					return 1;
				}

				uid_ = Integer.parseInt(res.getAttributes().get("uid").get().toString());
				gid_ = Integer.parseInt(res.getAttributes().get("gid").get().toString());

				String groups = res.getAttributes().get("groups").get().toString();

				int counter = 0;
				StringTokenizer pars = new StringTokenizer(groups, " ");
				// An empty groups attribute leaves groups_ as it was.
				if (pars.hasMoreTokens()) {
					groups_ = new int[pars.countTokens()];
					String tmp = pars.nextToken();
					while (tmp != null) {
						if (tmp != null) {
							groups_[counter] = Integer.valueOf(tmp).intValue();
							counter++;
						}
						tmp = pars.hasMoreTokens() ? pars.nextToken() : null;
					}
				}
			}
			return 0;
		} catch (Exception e) {
			System.err.println(e);
		}
		return 1;
	}

	/**
	 * Opens its own context with simple bind to the registry. The local ctx shadows the shared one
	 * and is closed in finally. Errors return the incoming flag unchanged; success returns 0.
	 */
	public int readFromRegistry(String usr, int flag) {

		String[] gid_attrs = { "gidNumber" };
		String filter;
		System.out
				.println(new StringBuilder("readFromRegistry (").append(usr).append(") ***************** ")
						.toString());

		DirContext ctx = null;
		try {
			Hashtable env_reg = new Hashtable();
			env_reg.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
			env_reg.put("java.naming.provider.url", "ldap://registry.lab.example:389");
			env_reg.put("java.naming.security.authentication", "simple");
			env_reg.put("java.naming.security.principal", "<LDAP_BIND_DN>");
			env_reg.put("java.naming.security.credentials", "<LDAP_PASSWORD>");
			ctx = new InitialDirContext(env_reg);

			SearchControls sc = new SearchControls();
			sc.setSearchScope(2);
			sc.setReturningAttributes(gid_attrs);
			filter = "memberUid={0}";

			NamingEnumeration sr = ctx.search("ou=group,dc=rgy,dc=desy,dc=de", filter, new Object[] { usr }, sc);
			if (!sr.hasMore()) { // Account not found
				return 1;
			}

			// Collects the gidNumber of every group listing the user as a member, each followed by
			// a space, for example "200 300 ".
			String groups = "";
			while (sr.hasMore()) {
				SearchResult res = (SearchResult) sr.next();
				groups = new StringBuilder().append(groups).append(res.getAttributes().get("gidNumber").get().toString())
						.append(" ").toString();
			}

			int counter = 0;
			StringTokenizer pars = new StringTokenizer(groups, " ");
			int[] reg_groups = new int[0];
			int zahl = 0;

			if ((flag == 1) || (uid_ == 555) || (gid_ == 555)) {
				// With no groups of its own, groups_ becomes a zero-filled array of the registry's
				// size. Those zeros are skipped when copying, so only registry GIDs remain.
				if (groups_.length == 0)
				{
					groups_ = new int[pars.countTokens()];
					for (int k = 0; k < pars.countTokens(); k++)
						groups_[k] = 0;
				} else {
					// count own groups not already delivered by the registry
					for (int i = 0; i < groups_.length; i++) {
						// A leading space is added so that " 200 300 " can be tested for " 300 "
						// without 30 matching 300.
						if ((!(" " + groups).contains(" " + groups_[i] + " ")) && (groups_[i] != 555)) {
							zahl++;
						}
					}

				}
				// For example, with registry "200 300 " and own groups [100, 300]: zahl is 1, cnt
				// is 3, 100 is copied first, and the registry then fills [100, 200, 300]. Counts
				// above 16 are cut to 16.
				int cnt = pars.countTokens() + zahl;
				if (cnt > 16) {
					cnt = 16;
				}

				reg_groups = new int[cnt];
				int k = 0;
				// collecting unique GIDs
				for (int j = 0; (k < cnt) && (j < groups_.length); j++) {
					if ((!(" " + groups).contains(" " + groups_[j] + " ")) && (groups_[j] != 555) && (groups_[j] != 0)) {
						reg_groups[k] = groups_[j];
						k++;
					}
				}

				// filling up the rest of array with registry GIDs
				counter = k;
				for (; k < cnt; k++) {
					reg_groups[k] = 0;
				}

				while (pars.hasMoreTokens() && (counter < 16) && (counter < reg_groups.length)) {
					String tmp = pars.nextToken();
					if (tmp != null) {
						reg_groups[counter] = Integer.valueOf(tmp).intValue();
						counter++;
					}
				}
			}
			// The merge only ran in the flag-1 or 555 cases; otherwise the groups already resolved
			// are kept.
			if (reg_groups.length > 0) {
				groups_ = new int[reg_groups.length];
				System.arraycopy(reg_groups, 0, groups_, 0, reg_groups.length);

			}

			// The IDs are re-read from the people entry when ENS failed, when ENS reported 0/0
			// (stored as -1), or when both are 555. Without a match, the incoming flag is
			// returned.
			if ((flag == 1) || ((uid_ == -1) && (gid_ == -1)) || ((uid_ == 555) && (gid_ == 555))) {
				String[] uid_attrs = { "uidNumber", "gidNumber" };
				filter = "uid={0}";
				sc.setReturningAttributes(uid_attrs);

				sr = ctx.search("ou=People,dc=rgy,dc=desy,dc=de", filter, new Object[] { usr }, sc);
				if (!sr.hasMore())
					return flag;
				while (sr.hasMore()) {

					SearchResult res = (SearchResult) sr.next();
					uid_ = Integer.parseInt(res.getAttributes().get("uidNumber").get().toString());
					gid_ = Integer.parseInt(res.getAttributes().get("gidNumber").get().toString());
				}
			}

			auth();
			return 0;

		} catch (javax.naming.NameAlreadyBoundException ne) {
			System.err.println(new StringBuilder("binding exception :").append(ne).toString());
		} catch (javax.naming.ServiceUnavailableException e) {
			System.err.println(e);
		} catch (NumberFormatException | NamingException e) {
			System.err.println(e);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ce) {
				}
			}
		}
		return flag;
	}
}
