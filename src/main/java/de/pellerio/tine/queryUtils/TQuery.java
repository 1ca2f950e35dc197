package de.pellerio.tine.queryUtils;

import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.bitfieldUtils.TBitfieldRegistry;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.server.TServerSettings;
import de.pellerio.tine.server.connections.TClientStruct;
import de.pellerio.tine.server.connections.TContractStruct;
import de.pellerio.tine.server.equipment.TWriteAccessInfo;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Browsing and meta data queries. The name server (/SITE/ENS) answers for contexts, servers,
 * subsystems and FECs (properties SERVERS, CONTEXTS, FECS, SRVTABLE, FECTABLE); each device
 * server answers for its devices and properties (DEVICES, PROPERTIES, PROPERTYINFO, STRUCTFORM,
 * BITFIELDFORM, SRVSELFTEST and the version properties). Every query goes through a TLink; a
 * failed query returns null and leaves its completion code in getLastQueriedStatus().
 */
public final class TQuery {

    /** Set by browsers: devices are listed per property (property first). */
    public static boolean devices_have_query_function;

    /** Set by browsers and getDeviceProperties: properties are listed per device (device first). */
    public static boolean properties_have_query_function;

    private static final String ENS = "/SITE/ENS";
    private static final int TIMEOUT = 2000;
    private static final int MAX_NAMES = 1024;
    private static final int MAX_TEXT = 64 * 1024;
    private static final int MAX_RECORDS = 256;

    private static final Set<String> STOCK = new LinkedHashSet<String>(Arrays.asList("SRVSTARTTIME", "SRVVERSION",
            "APPVERSION", "APPDATE", "SRVCWD", "SRVCMDLINE", "DEVICES", "PROPERTIES", "PROPERTYINFO", "STRUCTFORM",
            "BITFIELDFORM", "SRVSELFTEST", "SRVCOMMANDS", "SRVSTATS", "ACTIVITY", "SRVLOGFILE", "SRVLOGFILES",
            "SRVCLIENTS", "SRVCONTRACTS", "SRVSETTINGS"));

    private static final Set<String> META = new LinkedHashSet<String>(Arrays.asList("NAM", "SEQ", "NSEQ", "EGU",
            "HIST", "ENUM", "INFO", "ZPOS", "EVENT"));

    private static volatile int lastStatus;

    private TQuery() {
    }

    /** The completion code of the last query. */
    public static int getLastQueriedStatus() {
        return lastStatus;
    }

    // ---------------------------------------------------------------- name server

    public static String[] getContexts() {
        return names(ENS, "CONTEXTS", null);
    }

    /** The contexts in which server runs (all contexts for null or ""). */
    public static String[] getContexts(String server) {
        return getContexts(server, "ALL");
    }

    /**
     * The contexts in which server runs (all contexts for null or ""); with filter "IMPORTANT"
     * only those where one of its FECs has an importance above NONE.
     */
    public static String[] getContexts(String server, String filter) {
        List<String[]> servers = serverTable("");
        if (servers == null) {
            return null;
        }
        boolean important = "IMPORTANT".equalsIgnoreCase(filter);
        List<String[]> fecs = important ? fecTable("") : null;
        Set<String> s = new LinkedHashSet<String>();
        for (String[] r : servers) {
            if (server != null && server.length() > 0 && !r[1].equalsIgnoreCase(server)) {
                continue;
            }
            if (important && importance(fecs, r[3]) == 0) {
                continue;
            }
            s.add(r[0]);
        }
        return s.toArray(new String[0]);
    }

    public static String[] getDeviceServers(String context) {
        return names(ENS, "SERVERS", context);
    }

    /**
     * The device servers of context that match selector: a subsystem or FEC name, or filters
     * "/eqm=NAME", "/sub=NAME", "/fec=NAME", "/ip=ADDRESS" separated by blanks (null: all).
     */
    public static String[] getDeviceServers(String context, String selector) {
        List<String[]> rows = selectServers(context, null, selector);
        if (rows == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        for (String[] r : rows) {
            l.add(r[1]);
        }
        return l.toArray(new String[0]);
    }

    /** The FECs that run device servers of context. */
    public static String[] getServers(String context) {
        List<String[]> rows = serverTable(context);
        if (rows == null) {
            return null;
        }
        Set<String> s = new LinkedHashSet<String>();
        for (String[] r : rows) {
            s.add(r[3]);
        }
        return s.toArray(new String[0]);
    }

    /** The device servers running on a FEC (all contexts), as "/context/server". */
    public static String[] getServersOnFec(String fecName) {
        List<String[]> rows = serverTable("");
        if (rows == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        for (String[] r : rows) {
            if (r[3].equalsIgnoreCase(fecName)) {
                l.add("/" + r[0] + "/" + r[1]);
            }
        }
        return l.toArray(new String[0]);
    }

    public static String[] getDeviceSubsystems() {
        return getDeviceSubsystems("");
    }

    /** The subsystems of the device servers of context ("" or null: all contexts). */
    public static String[] getDeviceSubsystems(String context) {
        List<String[]> rows = serverTable(context == null ? "" : context);
        if (rows == null) {
            return null;
        }
        Set<String> s = new LinkedHashSet<String>();
        for (String[] r : rows) {
            if (r[2].length() > 0) {
                s.add(r[2]);
            }
        }
        return s.toArray(new String[0]);
    }

    /**
     * One entry per FEC running device servers of context ("" = all contexts): name = FEC,
     * xref = its first matching device server. fecOrAddress is "ALL", a FEC name, an address or
     * filters as in getDeviceServers; subsystemOrImportance is "ALL", a subsystem or an
     * importance level name (NONE, LOW, ...: FECs of at least that level; IMPORTANT: above NONE).
     */
    public static ServerQuery[] getServersEx(String context, String fecOrAddress, String subsystemOrImportance) {
        return serverQueries(context, fecOrAddress, subsystemOrImportance, false);
    }

    public static ServerQuery[] getServersEx(String context, String filter, int timeout) {
        return serverQueries(context, filter, "ALL", false, timeout);
    }

    /** Like getServersEx, one entry per device server: name = server, xref = its FEC. */
    public static ServerQuery[] getDeviceServersEx(String context, String fecOrAddress, String subsystemOrImportance) {
        return serverQueries(context, fecOrAddress, subsystemOrImportance, true);
    }

    /** The name server's description of a FEC (empty texts when it does not know the FEC). */
    public static FECInfo getServerInformation(String fecName) {
        String[] r = fecRow(fecName);
        if (r == null) {
            return new FECInfo("", "", "", "", "", "");
        }
        return new FECInfo(col(r, 3), col(r, 4), col(r, 5), col(r, 6), col(r, 8), col(r, 7));
    }

    /**
     * Where server of context runs, one "Name : value" line each: local name (equipment module),
     * front end, IP address, port offset, host and the FEC's location, operating system,
     * description and responsible; null if unknown.
     */
    public static String getModuleAddressInfo(String server, String context) {
        List<String[]> rows = serverTable(context);
        if (rows == null) {
            return null;
        }
        TSrvEntry e = new TSrvEntry(server, context);
        if (e.fecAddr == null) {
            lastStatus = TErrorList.unresolved_address;
            return null;
        }
        String[] r = new String[] { context, server, "", e.fecName, e.eqmName };
        for (String[] x : rows) {
            if (x[1].equalsIgnoreCase(server)) {
                r = x;
                break;
            }
        }
        String[] f = fecRow(r[3]);
        StringBuilder sb = new StringBuilder();
        // one line each, in the order ENSAdminEngine shows them (its rows Local Name .. Responsible)
        sb.append("Local Name : ").append(col(r, 4)).append('\n');
        sb.append("Front End : ").append(r[3]).append('\n');
        sb.append("IP Address : ").append(e.fecAddr.fecHost.getHostAddress()).append('\n');
        sb.append("Port Offset : ").append(e.fecAddr.fecPortOffset).append('\n');
        sb.append("Host : ").append(e.fecAddr.fecHost.getHostName()).append('\n');
        sb.append("Location : ").append(col(f, 5)).append('\n');
        sb.append("Operating System : ").append(col(f, 3)).append('\n');
        sb.append("Description : ").append(col(f, 4)).append('\n');
        sb.append("Responsible : ").append(col(f, 7)).append('\n');
        return sb.toString();
    }

    // ---------------------------------------------------------------- device servers

    public static String[] getDeviceNames(String context, String server) {
        return names(address(context, server, null), "DEVICES", null);
    }

    /** The devices of server that have property (all devices for null or ""). */
    public static String[] getDeviceNames(String context, String server, String property) {
        return names(address(context, server, null), "DEVICES", property == null || property.isEmpty() ? null : property);
    }

    /** As getDeviceNames(context, server, property), keeping the names that match the wildcard filter ('*', '?'). */
    public static String[] getDeviceNames(String context, String server, String property, String filter) {
        String[] d = getDeviceNames(context, server, property);
        if (d == null || filter == null || filter.isEmpty() || filter.equals("*")) {
            return d;
        }
        Pattern p = wildcard(filter);
        List<String> l = new ArrayList<String>();
        for (String s : d) {
            if (p.matcher(s).matches()) {
                l.add(s);
            }
        }
        return l.toArray(new String[0]);
    }

    /**
     * The properties of device (all properties of the server for null or ""). A server that lists
     * its properties for no device answers its property query per device: that sets
     * properties_have_query_function (device first).
     */
    public static String[] getDeviceProperties(String context, String server, String device) {
        String[] p = names(address(context, server, null), "PROPERTIES", device == null ? "" : device);
        if (p != null && (device == null || device.isEmpty())) {
            properties_have_query_function = true;
        }
        return p;
    }

    /** The stock properties the server describes. */
    public static String[] getStockProperties(String context, String server) {
        List<String> l = new ArrayList<String>();
        for (String p : STOCK) {
            TPropertyQuery[] q = getPropertyInformation(context, server, null, p);
            if (q != null) {
                l.add(p);
            }
        }
        return l.isEmpty() ? null : l.toArray(new String[0]);
    }

    public static TPropertyQuery[] getPropertyInformation(String context, String server, String device, String property) {
        return getPropertyInformation(context, server, device, property, TIMEOUT);
    }

    /**
     * The description of property at device (null: the server's first device), or null. A
     * property with wildcards ('*', '?') gives one description per matching property.
     */
    public static TPropertyQuery[] getPropertyInformation(String context, String server, String device, String property,
            int timeout) {
        if (property != null && (property.contains("*") || property.contains("?"))) {
            String[] names = getDeviceProperties(context, server, device);
            if (names == null) {
                return null;
            }
            Pattern p = wildcard(property);
            List<TPropertyQuery> l = new ArrayList<TPropertyQuery>();
            for (String n : names) {
                TPropertyQuery q = p.matcher(n).matches() ? describe(context, server, device, n, new TPropertyQuery(), timeout) : null;
                if (q != null) {
                    l.add(q);
                }
            }
            return l.toArray(new TPropertyQuery[0]);
        }
        // the property's description, then one per overload (descriptions separated by an empty line)
        String[] lines = text(address(context, server, device), "PROPERTYINFO", property, timeout);
        if (lines == null) {
            return null;
        }
        TPropertyQuery[] q = new TPropertyQuery[1 + Math.max(0, fill(new TPropertyQuery(), lines, 0).prpNumOverloads)];
        for (int k = 0; k < q.length; k++) {
            q[k] = fill(new TPropertyQuery(), lines, k);
        }
        return q;
    }

    public static TPropertyQuery[] getStockPropertyInformation(String context, String server, String device,
            String property) {
        return getPropertyInformation(context, server, device, property);
    }

    public static PropertyQueryEx[] getDevicePropertyInformation(String context, String server, String device,
            String property) {
        PropertyQueryEx q = describe(context, server, device, property, new PropertyQueryEx(), TIMEOUT);
        return q == null ? null : new PropertyQueryEx[] { q };
    }

    public static XPropertyQuery[] getDevicePropertyInformationX(String context, String server, String device,
            String property) {
        XPropertyQuery q = describe(context, server, device, property, new XPropertyQuery(), TIMEOUT);
        return q == null ? null : new XPropertyQuery[] { q };
    }

    public static XPropertyQuery[] getStockPropertyInformationX(String context, String server, String device,
            String property) {
        return getDevicePropertyInformationX(context, server, device, property);
    }

    /**
     * Fills max and min (every element) with the range of property of server; returns the
     * completion code.
     */
    public static int getThresholds(String context, String server, String property, float[] max, float[] min) {
        TPropertyQuery[] q = getPropertyInformation(context, server, null, property);
        if (q == null) {
            return lastStatus;
        }
        Arrays.fill(max, q[0].prpMaxValue);
        Arrays.fill(min, q[0].prpMinValue);
        return 0;
    }

    public static String getTineVersion(String context, String server) {
        return line(context, server, "SRVVERSION");
    }

    public static String getAppVersion(String context, String server) {
        return line(context, server, "APPVERSION");
    }

    public static String getAppDate(String context, String server) {
        return line(context, server, "APPDATE");
    }

    /**
     * The properties of the server that can be written; with mode != 0 only those whose access
     * has one of mode's bits as well.
     */
    public static String[] getServerCommands(String context, String server, int mode) {
        String[] props = getDeviceProperties(context, server, null);
        if (props == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        for (String p : props) {
            TPropertyQuery[] q = getPropertyInformation(context, server, null, p);
            if (q != null && (q[0].prpAccess & TAccess.CA_WRITE) != 0 && (mode == 0 || (q[0].prpAccess & mode) != 0)) {
                l.add(p);
            }
        }
        return l.toArray(new String[0]);
    }

    /** The client connections of the server "/context/server" (SRVCLIENTS), or null. */
    public static TClientStruct[] getServerClients(String contextAndServer) {
        TClientStruct[] c = new TClientStruct[MAX_RECORDS];
        for (int i = 0; i < c.length; i++) {
            c[i] = new TClientStruct();
        }
        int n = records(contextAndServer, "SRVCLIENTS", c);
        return n < 0 ? null : Arrays.copyOf(c, n);
    }

    /** The contracts of the server "/context/server" (SRVCONTRACTS), or null. */
    public static TContractStruct[] getServerContracts(String contextAndServer) {
        TContractStruct[] c = new TContractStruct[MAX_RECORDS];
        for (int i = 0; i < c.length; i++) {
            c[i] = new TContractStruct();
        }
        int n = records(contextAndServer, "SRVCONTRACTS", c);
        return n < 0 ? null : Arrays.copyOf(c, n);
    }

    /** The settings of the server "/context/server" (SRVSETTINGS), or null. */
    public static TServerSettings getServerSettings(String contextAndServer) {
        String[] lines = text(contextAndServer, "SRVSETTINGS", null);
        return lines == null ? null : new TServerSettings(lines);
    }

    /** The writable properties of the server "/context/server" with their input, or null. */
    public static TWriteAccessInfo[] getServerCommandList(String contextAndServer) {
        String[] p = (contextAndServer.startsWith("/") ? contextAndServer.substring(1) : contextAndServer).split("/", 2);
        if (p.length < 2) {
            lastStatus = TErrorList.non_existent_elem;
            return null;
        }
        String[] props = getDeviceProperties(p[0], p[1], null);
        if (props == null) {
            return null;
        }
        List<TWriteAccessInfo> l = new ArrayList<TWriteAccessInfo>();
        for (String prp : props) {
            TPropertyQuery[] q = getPropertyInformation(p[0], p[1], null, prp);
            if (q != null && (q[0].prpAccess & TAccess.CA_WRITE) != 0) {
                l.add(new TWriteAccessInfo(prp, q[0].prpAccess, q[0].prpFormatIn, q[0].prpSizeIn));
            }
        }
        return l.toArray(new TWriteAccessInfo[0]);
    }

    /** The server's self test, one item per tested part, or null. */
    public static SelfTestItem[] getServerSelfTest(String context, String server) {
        String[] lines = text(address(context, server, null), "SRVSELFTEST", null);
        if (lines == null) {
            return null;
        }
        List<SelfTestItem> l = new ArrayList<SelfTestItem>();
        for (String[] r : rows(lines)) {
            int status;
            try {
                status = Integer.parseInt(col(r, 1));
            } catch (NumberFormatException e) {
                status = TErrorList.server_error;
            }
            l.add(new SelfTestItem(r[0], status, col(r, 2)));
        }
        return l.toArray(new SelfTestItem[0]);
    }

    /**
     * A report on the server: where it runs (getModuleAddressInfo), its versions and the
     * number of its devices and properties, one line each; null if the server is unknown.
     */
    public static String[] getDeviceServerReport(String context, String server) {
        String info = getModuleAddressInfo(server, context);
        if (info == null) {
            return null;
        }
        List<String> l = new ArrayList<String>(Arrays.asList(info.split("\n")));
        l.add("Library Version : " + getTineVersion(context, server));
        l.add("Application Version : " + getAppVersion(context, server));
        l.add("Application Date : " + getAppDate(context, server));
        String[] d = getDeviceNames(context, server);
        l.add("Devices : " + (d == null ? TErrorList.toString(lastStatus) : Integer.toString(d.length)));
        String[] p = getDeviceProperties(context, server, null);
        l.add("Properties : " + (p == null ? TErrorList.toString(lastStatus) : Integer.toString(p.length)));
        return l.toArray(new String[0]);
    }

    /**
     * Fetches the layout of the structure tag from the server and registers it in
     * TStructRegistry; returns 0 or the completion code.
     */
    public static int AcquireAndRegisterStructInfo(String context, String server, String tag) {
        NAME64DBLDBL[] f = fields(context, server, "STRUCTFORM", tag);
        if (f == null) {
            return lastStatus;
        }
        TStructRegistry.register(context, server, tag, f);
        return 0;
    }

    /**
     * Fetches the fields of the bitfield tag (of format fmt) from the server and registers them in
     * TBitfieldRegistry; returns 0 or the completion code.
     */
    public static int AcquireAndRegisterBitfieldInfo(String context, String server, String tag, short fmt) {
        NAME64DBLDBL[] f = fields(context, server, "BITFIELDFORM", tag);
        if (f == null) {
            return lastStatus;
        }
        String[] names = new String[f.length];
        long[] masks = new long[f.length];
        for (int i = 0; i < f.length; i++) {
            names[i] = f[i].name;
            masks[i] = (long) f[i].d1val;
        }
        TBitfieldRegistry.register(tag, fmt, names, masks);
        return 0;
    }

    /** True for the properties every server has (SRVSTARTTIME, DEVICES, ...). */
    public static boolean isStockProperty(String property) {
        return property != null && STOCK.contains(property.trim().toUpperCase());
    }

    /** True for a property name with a meta decoration (.NAM, .SEQ, .NSEQ, .EGU, .HIST, .ENUM, .INFO, .ZPOS, .EVENT). */
    public static boolean isMetaProperty(String property) {
        int i = property == null ? -1 : property.lastIndexOf('.');
        return i > 0 && META.contains(property.substring(i + 1).toUpperCase());
    }

    // ---------------------------------------------------------------- helpers

    private static String address(String context, String server, String device) {
        return "/" + context + "/" + server + (device == null || device.isEmpty() ? "" : "/" + device);
    }

    /** PROPERTYINFO of property, its key=value lines set on the public fields of q; null on failure. */
    private static <T> T describe(String context, String server, String device, String property, T q, int timeout) {
        String[] lines = text(address(context, server, device), "PROPERTYINFO", property, timeout);
        return lines == null ? null : fill(q, lines, 0);
    }

    /** Sets the key=value lines of the n-th description in lines (an empty line ends each) on q. */
    private static <T> T fill(T q, String[] lines, int n) {
        int block = 0;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                block++;
                continue;
            }
            if (block != n) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                set(q, q.getClass().getField(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
            } catch (NoSuchFieldException | NumberFormatException e) {
                continue;
            }
        }
        return q;
    }

    private static void set(Object o, Field f, String v) {
        try {
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(o, v);
            } else if (t == int.class) {
                f.setInt(o, Integer.parseInt(v));
            } else if (t == short.class) {
                f.setShort(o, (short) Integer.parseInt(v));
            } else if (t == float.class) {
                f.setFloat(o, Float.parseFloat(v));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NAME64DBLDBL[] fields(String context, String server, String property, String tag) {
        NAME64DBLDBL[] out = new NAME64DBLDBL[256];
        TDataType dout = new TDataType(out);
        if (call(address(context, server, null), property, dout, tag, TIMEOUT) != 0) {
            return null;
        }
        return Arrays.copyOf(out, Math.min(dout.getCompletionLength(), out.length));
    }

    /** Reads structure records into out; returns how many came, or -1. */
    private static int records(String device, String property, TTaggedStructure[] out) {
        TDataType dout = new TDataType(out);
        if (call(device, property, dout, null, TIMEOUT) != 0) {
            return -1;
        }
        return Math.min(dout.getCompletionLength(), out.length);
    }

    private static String line(String context, String server, String property) {
        String[] t = text(address(context, server, null), property, null);
        return t == null ? null : String.join("\n", t).trim();
    }

    private static List<String[]> serverTable(String context) {
        return serverTable(context, TIMEOUT);
    }

    private static List<String[]> serverTable(String context, int timeout) {
        String[] t = text(ENS, "SRVTABLE", context == null ? "" : context, timeout);
        return t == null ? null : rows(t);
    }

    private static List<String[]> fecTable(String fec) {
        return fecTable(fec, TIMEOUT);
    }

    private static List<String[]> fecTable(String fec, int timeout) {
        String[] t = text(ENS, "FECTABLE", fec, timeout);
        return t == null ? new ArrayList<String[]>() : rows(t);
    }

    private static String[] fecRow(String fec) {
        for (String[] r : fecTable(fec)) {
            if (r[0].equalsIgnoreCase(fec)) {
                return r;
            }
        }
        return null;
    }

    private static int importance(List<String[]> fecs, String fec) {
        for (String[] r : fecs) {
            if (r[0].equalsIgnoreCase(fec)) {
                try {
                    return Integer.parseInt(col(r, 9));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * The SRVTABLE rows of context that match fecOrAddress ("ALL" or null: all; else a
     * subsystem, FEC name or address, or blank-separated filters /eqm= /sub= /fec= /ip=);
     * fecs (FECTABLE rows, read if null) supplies the addresses.
     */
    private static List<String[]> selectServers(String context, List<String[]> fecs, String fecOrAddress) {
        return selectServers(context, fecs, fecOrAddress, TIMEOUT);
    }

    private static List<String[]> selectServers(String context, List<String[]> fecs, String fecOrAddress, int timeout) {
        List<String[]> rows = serverTable(context, timeout);
        if (rows == null) {
            return null;
        }
        if (fecOrAddress == null || fecOrAddress.isEmpty() || fecOrAddress.equalsIgnoreCase("ALL")) {
            return rows;
        }
        List<String[]> f = fecs != null ? fecs : fecTable("", timeout);
        List<String[]> l = new ArrayList<String[]>();
        for (String[] r : rows) {
            boolean ok = true;
            for (String tok : fecOrAddress.trim().split("\\s+")) {
                String ip = col(rowOf(f, r[3]), 1);
                if (tok.startsWith("/eqm=")) {
                    ok &= col(r, 4).equalsIgnoreCase(tok.substring(5));
                } else if (tok.startsWith("/sub=")) {
                    ok &= r[2].equalsIgnoreCase(tok.substring(5));
                } else if (tok.startsWith("/fec=")) {
                    ok &= r[3].equalsIgnoreCase(tok.substring(5));
                } else if (tok.startsWith("/ip=")) {
                    ok &= ip.equals(tok.substring(4));
                } else {
                    ok &= r[2].equalsIgnoreCase(tok) || r[3].equalsIgnoreCase(tok) || ip.equals(tok);
                }
            }
            if (ok) {
                l.add(r);
            }
        }
        return l;
    }

    private static ServerQuery[] serverQueries(String context, String fecOrAddress, String subsystemOrImportance, boolean perServer) {
        return serverQueries(context, fecOrAddress, subsystemOrImportance, perServer, TIMEOUT);
    }

    private static ServerQuery[] serverQueries(String context, String fecOrAddress, String subsystemOrImportance, boolean perServer,
            int timeout) {
        List<String[]> fecs = fecTable("", timeout);
        List<String[]> rows = selectServers(context, fecs, fecOrAddress, timeout);
        if (rows == null) {
            return null;
        }
        int minImportance = -1;
        String subsystem = null;
        if (subsystemOrImportance != null && !subsystemOrImportance.equalsIgnoreCase("ALL")) {
            for (TFecEntry.fecImportance i : TFecEntry.fecImportance.values()) {
                if (i.name().equalsIgnoreCase(subsystemOrImportance)) {
                    minImportance = i.ordinal();
                }
            }
            if ("IMPORTANT".equalsIgnoreCase(subsystemOrImportance)) {
                minImportance = 1;
            } else if (minImportance < 0) {
                subsystem = subsystemOrImportance;
            }
        }
        List<ServerQuery> l = new ArrayList<ServerQuery>();
        Set<String> seen = new LinkedHashSet<String>();
        for (String[] r : rows) {
            String[] f = rowOf(fecs, r[3]);
            int imp = 0;
            try {
                imp = Integer.parseInt(col(f, 9));
            } catch (NumberFormatException e) {
                imp = 0;
            }
            if ((subsystem != null && !r[2].equalsIgnoreCase(subsystem)) || imp < minImportance) {
                continue;
            }
            if (!perServer && !seen.add(r[3].toUpperCase())) {
                continue;
            }
            ServerQuery q = new ServerQuery();
            q.setName(perServer ? r[1] : r[3]);
            q.setXref(perServer ? r[3] : r[1]);
            q.setXRefIsFec(perServer);
            q.setContext(r[0]);
            q.setSubsystem(r[2]);
            q.setOs(col(f, 3));
            q.setImportance(imp);
            if (col(f, 1).length() > 0) {
                q.setAddress(col(f, 1));
            }
            try {
                q.setPortOffset(Integer.parseInt(col(f, 2)));
            } catch (NumberFormatException e) {
                q.setPortOffset(0);
            }
            l.add(q);
        }
        return l.toArray(new ServerQuery[0]);
    }

    private static String[] rowOf(List<String[]> table, String key) {
        for (String[] r : table) {
            if (r[0].equalsIgnoreCase(key)) {
                return r;
            }
        }
        return null;
    }

    private static String col(String[] row, int i) {
        return row != null && i < row.length ? row[i] : "";
    }

    private static Pattern wildcard(String filter) {
        StringBuilder sb = new StringBuilder();
        for (char c : filter.toCharArray()) {
            sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    private static List<String[]> rows(String[] lines) {
        List<String[]> l = new ArrayList<String[]>();
        for (String line : lines) {
            if (line.trim().length() > 0) {
                String[] c = line.split("\t", -1);
                for (int i = 0; i < c.length; i++) {
                    c[i] = c[i].trim();
                }
                l.add(c);
            }
        }
        return l;
    }

    private static String[] names(String device, String property, String input) {
        NAME64[] out = new NAME64[MAX_NAMES];
        TDataType dout = new TDataType(out);
        if (call(device, property, dout, input, TIMEOUT) != 0) {
            return null;
        }
        int n = Math.min(dout.getCompletionLength(), out.length);
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = out[i] == null ? "" : out[i].getName().trim();
        }
        return s;
    }

    private static String[] text(String device, String property, String input) {
        return text(device, property, input, TIMEOUT);
    }

    private static String[] text(String device, String property, String input, int timeout) {
        char[] out = new char[MAX_TEXT];
        TDataType dout = new TDataType(out);
        if (call(device, property, dout, input, timeout) != 0) {
            return null;
        }
        String s = new String(out, 0, Math.min(dout.getCompletionLength(), out.length));
        int end = s.indexOf('\0');
        s = end < 0 ? s : s.substring(0, end);
        return s.isEmpty() ? new String[0] : s.split("\n");
    }

    private static int call(String device, String property, TDataType dout, String input, int timeout) {
        int cc;
        try {
            TLink l = new TLink(device, property, dout, input == null ? null : new TDataType(input), TAccess.CA_READ);
            cc = l.executeAndClose(timeout);
        } catch (UnresolvedAddressException e) {
            cc = TErrorList.unresolved_address;
        }
        lastStatus = cc;
        return cc;
    }
}
