/*
 * Holds the selection state of an ENS administration view (context, FEC, device server, server for
 * context, group) and loads the data behind each selection with TQuery and ENSTools queries. Each
 * change is published as a property change event. Loading runs in private Runnable classes that
 * read the query results, sort them and hand them to private setters, which fire the events.
 * reloadContexts starts the chain, setSelectedContext clears the dependent lists and runs the
 * context loaders, setSelectedFec loads the FEC's device servers, and setSelectedDeviceServer
 * loads info, aliases and a ping. Start-up values from applyParameters wait in predefinedSettings
 * and are each used once, when the matching list is available. updateState counts running loaders
 * so the status stays LOADING_DATA until the last one finishes.
 */
package de.pellerio.tine.apps.ensadmin;

import com.cosylab.util.NumericStringComparator;

import de.pellerio.acop.displayers.tools.CaseInsensitiveComparator;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.GrpMbr;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TFecEntry.fecImportance;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.Utilities;
import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Nearly every private setter compares the new value with the stored one (Arrays.equals or
 * Objects.equals) and fires an event only on a difference, so republishing identical data does not
 * disturb listeners.
 */
public class ENSAdminEngine extends AbstractApplicationService {

    /**
     * Loads every server of one context by calling getServersEx with "ALL" for both filters, and
     * publishes the result as the FEC list.
     */
    private class FillFecs implements Runnable {

        private String context;

        public FillFecs(String context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Returning before the try means no LOADING_DATA/NORMAL pair is sent, which keeps the
            // loading counter in updateState balanced.
            if (context == null) {
                return;
            }

            try {
                updateState(ApplicationState.LOADING_DATA, "Loading Fec Data for " + context + ".");

                ServerQuery[] servers = TQuery.getServersEx(context, "ALL", "ALL");
                if (servers != null) {
                    // This comparator order is kept only for ties: setAvailableFecs sorts the
                    // array again by name, ignoring case, and Arrays.sort on objects is stable.
                    Arrays.sort(servers, comparator);
                }
                setAvailableFecs(servers);
            } finally {
                // The finally block sends NORMAL even when the query throws, so every LOADING_DATA
                // from this task is matched and the counter can drop back to zero.
                updateState(ApplicationState.NORMAL, "FECs for " + context + " loaded.");
            }
        }

    }

    /**
     * Fetches the alias names of one server in one context, sorts them case-insensitively and
     * publishes them.
     */
    private class AliasThread implements Runnable {
        private String con;
        private String srv;

        public AliasThread(String con, String srv) {
            this.con = con;
            this.srv = srv;
        }

        @Override
        public void run() {
            if (con == null || srv == null) {
                return;
            }

            try {
                updateState(ApplicationState.LOADING_DATA, "Loading server aliases for " + con + "/" + srv);

                String[] aliases = ENSTools.getServerAliasList(con, srv);
                // A null result is published as an empty array rather than null. The early return
                // still passes through the finally block.
                if (aliases == null) {
                    setServerAliases(new String[0]);
                    return;
                }

                Arrays.sort(aliases, String.CASE_INSENSITIVE_ORDER);
                setServerAliases(aliases);
            } finally {
                updateState(ApplicationState.NORMAL, "Server aliases loaded for " + con + "/" + srv + ".");
            }
        }

    }

    /**
     * Gathers display information for a device server (srv) and, when one is selected, for its FEC
     * (sq), and publishes both.
     */
    private class FillInfoThread implements Runnable {

        private String con;
        private ServerQuery srv;
        private ServerQuery sq;

        public FillInfoThread(String con, ServerQuery srv, ServerQuery sq) {
            this.con = con;
            this.srv = srv;
            this.sq = sq;
        }

        @Override
        public void run() {
            if (con == null || srv == null) {
                return;
            }

            try {
                String iinfo = "Server = " + srv.getServerName() + " context = " + srv.getContext() + " subsystem = " + srv.getSubsystem() + " os = " + srv.getOs() + " FEC = " + srv.getFecName();
                updateState(ApplicationState.LOADING_DATA, "Loading Server Info for " + iinfo + ".");

                String server = srv.getName();

                // getModuleAddressInfo returns multi-line text. The IP address and port offset
                // values are read from it by label.
                String info = TQuery.getModuleAddressInfo(server, con);
                if (info.indexOf("IP Address") >= 0) {
                    // The value is the text between the first ": " after the label and the next
                    // newline. For example, "Port Offset: 7\n" gives "7".
                    String ii = info.substring(info.indexOf("IP Address"));
                    setIP(ii.substring(ii.indexOf(": ") + 2, ii.indexOf("\n")));
                }

                if (info.indexOf("Port Offset") >= 0) {
                    String ii = info.substring(info.indexOf("Port Offset"));
                    setPort(ii.substring(ii.indexOf(": ") + 2, ii.indexOf("\n")));
                }
                String[] sa = info.split("\n");
                // The info lines are copied, and three slots are added for FEC version, subsystem
                // and hardware. For example, 4 info lines give an array of 7, with the extras at
                // indices 4, 5 and 6.
                String[] sb = new String[sa.length + 3];
                int i = 0;
                // i is declared outside the loop so that it equals sa.length afterwards, and the
                // three appends below continue right after the info lines.
                for (i = 0; i < sa.length; i++) {
                    sb[i] = de.pellerio.tine.apps.common.util.Utilities.getStringValue(sa[i]);
                }
                FECInfo fec = TQuery.getServerInformation(srv.getXref());
                sb[i++] = de.pellerio.tine.apps.common.util.Utilities.getStringValue(fec.getVersion());
                sb[i++] = srv.getSubsystem();
                sb[i++] = de.pellerio.tine.apps.common.util.Utilities.getStringValue(fec.getHardware());
                setLastServerInfo(sb);

                // With no FEC selected, the stored FEC info is cleared so the previous FEC's data
                // is not left on display.
                if (sq != null) {
                    FECInfo inf = TQuery.getServerInformation(sq.getName());
                    setLastFecInfo(inf);
                } else {
                    setLastFecInfo(null);
                }
            } finally {
                updateState(ApplicationState.NORMAL, "Server info loaded for " + con + "/" + srv + ".");
            }
        }

    }

    /**
     * Checks whether a server responds by attaching a link with a callback to its SRVSTARTTIME
     * property. When it stops, it reports the result through setServerActive.
     */
    private class Ping implements Runnable, TCallback {

        private String context;
        private String server;

        private TLink tLink;
        private int handle;
        private int responseCount = 0;
        private boolean active = false;

        public Ping(String context, String server) {
            this.context = context;
            this.server = server;
        }

        @Override
        public void run() {
            try {
                // Any exception while building or attaching the link counts as no response.
                TDataType dataOut = new TDataType(32, (short) 4);
                tLink = new TLink("/" + context + "/" + server + "/#0", "SRVSTARTTIME", dataOut, new TDataType(), (short) 1);
                handle = tLink.attach((short) 3, this, 500);
            } catch (RuntimeException e) {
                // Setting the count to 5 makes setActive raise it to 6, which passes the limit and
                // stops at once with inactive.
                responseCount = 5;
                setActive(false);
            }

            // A negative handle means the attach failed. After an exception, handle keeps its
            // default of 0, so this block does not report a second time.
            if (handle < 0) {
                responseCount = 5;
                setActive(false);
            }
        }

        @Override
        public void callback(int LinkIndex, int LinkStatus) {
            // these link statuses mean the server could not be reached
            setActive(!(LinkStatus == 45 || LinkStatus == 86 || LinkStatus == 98));
        }

        /**
         * Each callback or failure adds one to the count. The first active response stops the
         * ping, and inactive ones are tolerated until the fifth. For example, four callbacks with
         * status 45 leave it running, and a fifth stops it as inactive.
         */
        private void setActive(boolean active) {
            this.active = active;
            responseCount++;
            if (active || responseCount >= 5) {
                stopPing();
            }
        }

        /**
         * Synchronized because both the callback thread and run can reach here. Nulling the link
         * means a repeated call skips close and only reports again.
         */
        private synchronized void stopPing() {
            if (tLink != null) {
                tLink.close();
                tLink = null;
            }

            setServerActive(context, server, active);
        }
    }

    /**
     * Lists the device servers running on the selected FEC, with at most one entry per local
     * equipment name. It also lists the FECs on the same host as the selected FEC. A newer
     * instance cancels this one so that its stale results are not published.
     */
    private class FillDeviceServersThread implements Runnable {

        private String context;
        private ServerQuery sq;
        private ServerQuery serverForContext;

        /**
         * Set key whose identity is the local equipment name when there is one, and the server
         * name otherwise. A wrapper with a local name never equals one without.
         */
        private class Wrapper {
            public final ServerQuery sq;
            public final String localName;

            public Wrapper(ServerQuery sq, String localName) {
                this.sq = sq;
                this.localName = localName;
            }

            @Override
            public int hashCode() {
                if (localName == null) {
                    return sq.getName().hashCode();
                }
                return localName.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == null) {
                    return false;
                }

                Wrapper w = (Wrapper) obj;
                if (localName == null && w.localName != null) {
                    return false;
                }
                if (localName != null && w.localName == null) {
                    return false;
                }

                if (localName == null) {
                    return Objects.equals(sq.getName(), w.sq.getName());
                }

                return Objects.equals(localName, w.localName);
            }

        }

        /**
         * Volatile so that a cancel() from another thread is seen by the thread executing run.
         */
        private volatile boolean cancelled = false;

        public FillDeviceServersThread(String context, ServerQuery sq, ServerQuery serverForContext) {
            this.context = context;
            this.sq = sq;
            this.serverForContext = serverForContext;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            try {

                updateState(ApplicationState.LOADING_DATA, "Loading Device Servers for " + context + ".");

                String fec = this.sq != null ? this.sq.getName() : null;
                String[] servers = TQuery.getServersOnFec(fec);
                // The LinkedHashSet keeps insertion order, and add does nothing when an equal
                // wrapper is already present, so the first server seen for a name is kept. The
                // remove before add below replaces it with the preferred one instead.
                HashSet<Wrapper> list = new LinkedHashSet<>();
                if (servers != null) {
                    // we should prioritize the selected server to be selected
                    // from (if not, it will hide a similar one from another context)
                    String priorityName = serverForContext != null ? serverForContext.getName() : null;
                    String priorityContext = serverForContext != null ? serverForContext.getContext() : null;
                    for (String s : servers) {
                        // Entries may start with a slash. It is dropped so that the first element
                        // of the split is the context, as in "/CTX/SRV" to "CTX/SRV" to pair[0] =
                        // "CTX".
                        if (s.charAt(0) == '/') {
                            s = s.substring(1);
                        }
                        String[] pair = s.split("/");
                        ServerQuery[] deviceServers = TQuery.getDeviceServersEx(pair[0], fec, "ALL");
                        if (deviceServers != null) {
                            for (ServerQuery sq : deviceServers) {
                                String localName = new TSrvEntry(sq.getName(), sq.getContext()).eqmName;
                                Wrapper w = new Wrapper(sq, localName);
                                // With no server chosen for the context, servers from the selected
                                // context win. Otherwise only the exact chosen name and context
                                // does. For example, names from contexts A then B with B selected:
                                // A is added, then removed, and B is added.
                                if (priorityName == null) {
                                    if (sq.getContext().equals(context)) {
                                        list.remove(w);
                                    }
                                } else {
                                    if (sq.getName().equals(priorityName) && sq.getContext().equals(priorityContext)) {
                                        list.remove(w);
                                    }
                                }
                                list.add(w);
                            }
                        }
                    }
                }

                Wrapper[] wrappers = list.toArray(new Wrapper[list.size()]);
                ServerQuery[] deviceServers = Arrays.stream(wrappers).map(w -> w.sq).toArray(ServerQuery[]::new);
                if (this.sq != null) {
                    // Queries servers by the FEC's host address with an empty context filter, to
                    // find other FECs on the same machine.
                    ServerQuery[] sameHost = TQuery.getServersEx("", this.sq.getAddress().getHostAddress(), "ALL");
                    List<ServerQuery> hosts = new ArrayList<>();
                    if (sameHost != null) {
                        // Keeps one entry per FEC name. An entry from the selected context
                        // replaces an earlier one with the same FEC name, and any other duplicate
                        // is skipped. The break right after remove ends the iteration before the
                        // list is used again.
                        for (ServerQuery s : sameHost) {
                            boolean exists = false;
                            for (ServerQuery sh : hosts) {
                                if (!sh.getFecName().equals(s.getFecName())) {
                                    continue;
                                }

                                if (s.getContext().equals(context)) {
                                    hosts.remove(sh);
                                } else {
                                    exists = true;
                                }
                                break;
                            }

                            if (!exists) {
                                hosts.add(s);
                            }
                        }
                    }

                    sameHost = hosts.toArray(new ServerQuery[hosts.size()]);

                    // Checking for cancellation before each publish stops a superseded run from
                    // overwriting results of a newer one. The return still runs the finally block.
                    if (!cancelled) {
                        setFECsOnSameHost(sameHost);
                    } else {
                        return;
                    }
                }
                Arrays.sort(deviceServers, comparator);
                if (!cancelled) {
                    setAvailableDeviceServers(deviceServers);
                } else {
                    return;
                }
            } finally {
                updateState(ApplicationState.NORMAL, "Device Servers loading for " + context + " cancelled.");
            }
        }

        public void cancel() {
            cancelled = true;
        }

    }

    /**
     * Loads every device server of a context, passing NONE as the importance filter. A null result
     * becomes an empty array before sorting and publishing.
     */
    private class FillDeviceServersForContextThread implements Runnable {

        private String context;

        public FillDeviceServersForContextThread(String context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                updateState(ApplicationState.LOADING_DATA, "Loading Device Server Queries for " + context + ".");

                ServerQuery[] deviceServers = TQuery.getDeviceServersEx(context, "ALL", TFecEntry.fecImportance.NONE.toString());
                if (deviceServers == null) {
                    deviceServers = new ServerQuery[0];
                }
                Arrays.sort(deviceServers, comparator);
                setDeviceServerQueries(deviceServers);
            } finally {
                updateState(ApplicationState.NORMAL, "Device Server Queries loaded for " + context + ".");
            }
        }
    }

    /**
     * Loads the group names registered for a context and wraps each in a Group. Unlike aliases, a
     * null result is published as null.
     */
    private class FillRegisteredGroups implements Runnable {

        private String context;

        public FillRegisteredGroups(String context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (context == null) {
                return;
            }

            try {
                updateState(ApplicationState.LOADING_DATA, "Loading groups for " + context + ".");

                String[] groups = ENSTools.getGroupsFromGENS(context);
                if (groups != null) {
                    Group[] g = new Group[groups.length];
                    for (int i = 0; i < g.length; i++) {
                        g[i] = new Group(groups[i]);
                    }
                    setGroups(g);
                } else {
                    setGroups(null);
                }
            } finally {
                updateState(ApplicationState.NORMAL, "Groups for " + context + " loaded.");
            }
        }

    }

    /**
     * Loads the members of one group. When the detailed member query gives nothing, it falls back
     * to plain member names, wrapping each in a GrpMbr with only the server set.
     */
    private class FillGroupMembers implements Runnable {

        private String context;
        private String group;

        public FillGroupMembers(String context, String group) {
            this.context = context;
            this.group = group;
        }

        @Override
        public void run() {
            if (context == null || group == null) {
                return;
            }

            try {
                updateState(ApplicationState.LOADING_DATA, "Loading group members for " + context + ":" + group + ".");

                GrpMbr[] mbr = ENSTools.getGroupMemberInformationFromGENS(context, group);
                // If both queries return nothing, mbr stays null or empty and is published as
                // such.
                if (mbr == null || mbr.length == 0) {
                    String[] members = ENSTools.getGroupMembersFromGENS(context, group);
                    if (members != null) {
                        mbr = new GrpMbr[members.length];
                        for (int i = 0; i < members.length; i++) {
                            mbr[i] = new GrpMbr();
                            mbr[i].setServer(members[i]);
                        }
                    }
                }
                setGroupMembers(mbr);
            } finally {
                updateState(ApplicationState.NORMAL, "Group members loaded for " + context + ":" + group + ".");
            }
        }

    }

    /**
     * Shared ordering used by the loaders before publishing their arrays.
     */
    private NumericStringComparator comparator = CaseInsensitiveComparator.getDefault();
    /**
     * Created lazily by getPingService and discarded in internalAbort.
     */
    private ThreadPoolExecutor pingService;

    private String selectedContext;
    private String[] availableContexts;

    private ServerQuery[] availableFecs;
    private ServerQuery selectedFec;

    private fecImportance selectedFecImportance = fecImportance.NONE;

    private ServerQuery selectedDeviceServer;
    private boolean serverActive = false;
    private ServerQuery[] availableDeviceServers;

    // More Data
    private ServerQuery[] sameHostFECs;
    private FECInfo lastFecInfo;
    private String[] lastServerInfo;
    private ServerQuery[] deviceServerQueries;
    private ServerQuery selectedServerForContext;

    private Group[] groups;
    private Group selectedGroup;
    private GrpMbr[] groupMembers;

    private String[] serverAliases;

    private String ip = "";
    private String port = "";

    /**
     * Start-up selections keyed by the ens.* names. Each key is removed when it is applied, so it
     * affects only the first matching list load.
     */
    private HashMap<String, String> predefinedSettings = new HashMap<>();
    /**
     * True while setSelectedContext clears the dependent selections. The setters check it so that
     * clearing does not start background reloads for the old data.
     */
    private boolean busy = false;

    private final Frame application;

    /**
     * Most recent device server loader, kept so that reloadDeviceServers can cancel it before
     * starting another.
     */
    private FillDeviceServersThread deviceServersThread;

    private static final String PRP_MACHINE = "ens.machine";
    private static final String PRP_FEC = "ens.fec";
    private static final String PRP_SERVER = "ens.server";

    public ENSAdminEngine(Frame application) {
        this.application = application;
    }

    /**
     * Ignored while a predefined context is pending. setAvailableContexts removes that key before
     * calling here, so its own call passes.
     */
    public void setSelectedContext(String context) {
        if (predefinedSettings.get(PRP_MACHINE) != null) {
            return;
        }

        if (Objects.equals(selectedContext, context)) {
            return;
        }

        String oldValue = selectedContext;
        selectedContext = context;

        // The dependent lists and selections are cleared under busy, the context event is fired,
        // and then reselectContext loads the new data.
        busy = true;
        setAvailableDeviceServers(new ServerQuery[0]);
        setAvailableFecs(new ServerQuery[0]);
        setSelectedServerForContext(null);
        setSelectedDeviceServer(null);
        setSelectedFec(null);

        busy = false;
        firePropertyChange("selectedContext", oldValue, selectedContext);
        reselectContext();
    }

    @Override
    protected Component getApplication() {
        return application;
    }

    /**
     * The context is copied to a local so the loaders use the value at call time. Called on the
     * event thread, the outer task goes to the executor. There the inner execute calls run inline,
     * so the three loaders run one after another on that worker.
     */
    public void reselectContext() {
        if (selectedContext != null) {
            String context = selectedContext;
            execute(() -> {
                updateState(ApplicationState.LOADING_DATA, "Loading data.");
                execute(new FillFecs(context));
                execute(new FillRegisteredGroups(context));
                execute(new FillDeviceServersForContextThread(context));
                updateState(ApplicationState.NORMAL, "All done.");
            });
        }
    }

    public String getSelectedContext() {
        return selectedContext;
    }

    public String[] getAvailableContexts() {
        return availableContexts;
    }

    /**
     * The incoming array is sorted in place before the equality check, so the same contexts in
     * another order produce no event.
     */
    private void setAvailableContexts(String[] contexts) {

        if (contexts == null && availableContexts == null) {
            return;
        }

        if (contexts != null) {
            Arrays.sort(contexts);
        }

        if (Arrays.equals(availableContexts, contexts)) {
            return;
        }

        String[] oldValue = availableContexts;
        availableContexts = contexts;

        // The predefined context is removed before it is applied, which lets it pass the guard in
        // setSelectedContext. The selection is made before the list event fires.
        String context = predefinedSettings.remove(PRP_MACHINE);
        // need to set to predefined context initially (if found)
        if (context != null) {
            setSelectedContext(context);
        }
        firePropertyChange("availableContexts", oldValue, availableContexts);
    }

    /**
     * Clears the list first so listeners see it empty while loading. A "DEFAULT" entry is appended
     * to the queried contexts and then sorted in with them.
     */
    public void reloadContexts() {
        setAvailableContexts(null);
        execute(() -> {
            try {
                updateState(ApplicationState.LOADING_DATA, "Loading contexts.");
                String[] contexts = TQuery.getContexts();
                if (contexts != null) {
                    String[] newContexts = new String[contexts.length + 1];
                    System.arraycopy(contexts, 0, newContexts, 0, contexts.length);
                    newContexts[contexts.length] = "DEFAULT";
                    contexts = newContexts;
                }
                setAvailableContexts(contexts);
                updateState(ApplicationState.NORMAL, "No contexts found.");
            } catch (Exception e) {
                reportException(e);
            }
        });
    }

    /**
     * The equality check compares the incoming array before this sort, so the same FECs in a
     * different order count as a change and are republished sorted by name.
     */
    private void setAvailableFecs(ServerQuery[] fecs) {
        if (Arrays.equals(fecs, availableFecs)) {
            return;
        }

        if (fecs != null) {
            Arrays.sort(fecs, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        }
        ServerQuery[] oldValue = availableFecs;
        availableFecs = fecs;
        firePropertyChange("availableFecs", oldValue, availableFecs);
    }

    public ServerQuery[] getAvailableFecs() {
        return availableFecs;
    }

    private void setGroups(Group[] groups) {
        if (Arrays.equals(groups, this.groups)) {
            return;
        }
        Group[] oldValue = this.groups;
        this.groups = groups;
        firePropertyChange("groups", oldValue, this.groups);
    }

    public Group[] getGroups() {
        return groups;
    }

    /**
     * Reselecting the same group still reloads its members, so a second selection refreshes the
     * list.
     */
    public void setSelectedGroup(Group group) {
        if (Objects.equals(selectedGroup, group)) {
            reloadGroupMembers();
            return;
        }

        Group oldValue = selectedGroup;
        selectedGroup = group;
        firePropertyChange("selectedGroup", oldValue, selectedGroup);
        reloadGroupMembers();
    }

    private void reloadGroupMembers() {
        // A new group has no members on the server yet, so the list is cleared instead of queried.
        if (selectedContext == null || selectedGroup == null || selectedGroup.isNew()) {
            setGroupMembers(null);
        } else {
            execute(new FillGroupMembers(selectedContext, selectedGroup.name));
        }
    }

    /**
     * Cancels the previous loader and starts one for the current context, FEC and server for
     * context. thisThread runs it inline for callers already on a worker. Returns false, and does
     * nothing, unless both a context and a FEC are selected.
     */
    private boolean reloadDeviceServers(boolean thisThread) {
        if (selectedContext != null && selectedFec != null) {
            if (deviceServersThread != null) {
                deviceServersThread.cancel();
            }
            deviceServersThread = new FillDeviceServersThread(selectedContext, selectedFec, selectedServerForContext);
            if (thisThread) {
                deviceServersThread.run();
            } else {
                getExecutorService().execute(deviceServersThread);
            }

            return true;
        }
        return false;
    }

    public Group getSelectedGroup() {
        return selectedGroup;
    }

    private void setGroupMembers(GrpMbr[] m) {
        if (Arrays.equals(groupMembers, m)) {
            return;
        }
        GrpMbr[] oldValue = groupMembers;
        groupMembers = m;
        firePropertyChange("groupMembers", oldValue, groupMembers);
    }

    public GrpMbr[] getGroupMembers() {
        return groupMembers;
    }

    private void setServerAliases(String[] aliases) {
        if (Arrays.equals(serverAliases, aliases)) {
            return;
        }
        String[] oldValue = serverAliases;
        serverAliases = aliases;
        firePropertyChange("serverAliases", oldValue, serverAliases);
    }

    public String[] getServerAliases() {
        return serverAliases;
    }

    /**
     * Returns -1 without contacting ENS when context, group or server is null or empty. Otherwise
     * it returns the code from ENSTools.
     */
    public int addDeviceServerToGroup(String context, Group group, String deviceServer, String subsystem, int index, String devicePrefix, String deviceSuffix) {
        if (context == null || group == null || deviceServer == null) {
            return -1;
        }

        if (context.isEmpty() || deviceServer.isEmpty() || group == null || group.name.isEmpty()) {
            return -1;
        }

        int cc = ENSTools.addDeviceServerToGroup(context, deviceServer, group.name, subsystem, index, devicePrefix, deviceSuffix);

        // reload is computed before setNew(false). Computed afterwards it would always be true. A
        // new group with no members gets the member appended locally instead of a server query.
        boolean reload = !group.isNew() || (groupMembers != null && groupMembers.length > 0);
        group.setNew(false);

        if (reload) {
            reloadGroupMembers();
        } else {
            GrpMbr newMember = new GrpMbr();
            if (deviceSuffix != null) {
                newMember.setDevPostfix(deviceSuffix);
            }
            if (devicePrefix != null) {
                newMember.setDevPrefix(devicePrefix);
            }
            newMember.setServer(deviceServer);
            newMember.setAppend(index);

            GrpMbr[] members = groupMembers;
            GrpMbr[] mem;
            // For example, a new group with groupMembers null ends up with a one-element array
            // holding the new member.
            if (members == null) {
                mem = new GrpMbr[]{newMember};
            } else {
                mem = new GrpMbr[members.length + 1];
                System.arraycopy(members, 0, mem, 0, members.length);
                mem[members.length] = newMember;
            }
            setGroupMembers(mem);
        }

        return cc;
    }

    /**
     * There are no null checks here, so a null argument throws NullPointerException before ENS is
     * called. Members are reloaded after the call whatever its result.
     */
    public int removeDeviceServerFromGroup(String context, Group group, String deviceServer) {
        if (context.isEmpty() || deviceServer.isEmpty() || group.name.isEmpty()) {
            return -1;
        }

        int res = ENSTools.removeDeviceServerFromGroup(context, deviceServer, group.name);
        reloadGroupMembers();
        return res;
    }

    /**
     * For a FEC in another context, the FEC and server names are stored for use once that
     * context's lists load, and the context is switched. In the current context, only the FEC name
     * is stored and the FEC is selected at once.
     */
    public void setSelectedFecFromScratch(ServerQuery sq) {
        if (sq == null) {
            return;
        }

        String context = sq.getContext();
        if (!context.equals(getSelectedContext())) {
            predefinedSettings.put(PRP_FEC, sq.getFecName());
            predefinedSettings.put(PRP_SERVER, sq.getServerName());
            setSelectedContext(context);
        } else {
            predefinedSettings.put(PRP_FEC, sq.getFecName());
            setSelectedFec(sq);
        }
    }

    public void setSelectedFec(ServerQuery sq) {
        // a predefined FEC takes precedence once the FECs are available
        String fec = predefinedSettings.get(PRP_FEC);
        if (fec != null && availableFecs != null && availableFecs.length > 0) {
            predefinedSettings.remove(PRP_FEC);
            for (ServerQuery s : availableFecs) {
                if (s.getFecName().equals(fec)) {
                    setSelectedFec(s);
                    return;
                }
            }
        }

        // Reselecting the same FEC reloads its device servers and refreshes the importance, unless
        // busy. The importance updates only when a reload was actually started.
        if (Objects.equals(selectedFec, sq)) {
            if (!busy) {
                if (reloadDeviceServers(false)) {
                    // getImportance is used as an index into fecImportance.values().
                    execute(() -> setSelectedFecImportance(fecImportance.values()[sq.getImportance()]));
                }
            }
            return;
        }

        ServerQuery oldValue = selectedFec;
        selectedFec = sq;
        firePropertyChange("selectedFec", oldValue, selectedFec);
        if (selectedContext != null && sq != null) {
            if (!busy) {
                reloadDeviceServers(false);
                execute(() -> setSelectedFecImportance(fecImportance.values()[sq.getImportance()]));
            }
        }
    }

    public ServerQuery getSelectedFec() {
        return selectedFec;
    }

    /**
     * Uses identity comparison, which is sufficient for enum constants.
     */
    public void setSelectedFecImportance(fecImportance selected) {
        if (selectedFecImportance == selected) {
            return;
        }

        fecImportance oldValue = selectedFecImportance;
        selectedFecImportance = selected;
        firePropertyChange("selectedFecImportance", oldValue, selectedFecImportance);
    }

    /**
     * Runs the ENS update off the event thread. On success, the local ServerQuery gets the new
     * ordinal so later selections read it. On failure, an error dialog is shown.
     */
    public void setImportance(ServerQuery fec, fecImportance importance) {
        if (fec == null || importance == null) {
            return;
        }

        execute(() -> {
            int cc = TFecEntry.setImportance(fec.getFecName(), importance);
            if (cc != 0) {
                JOptionPane.showMessageDialog(application, "Could not set FEC Importance: " + TErrorList.toString(cc), "FEC Importance", JOptionPane.ERROR_MESSAGE);
            } else {
                fec.setImportance(importance.ordinal());
                updateState(ApplicationState.NORMAL, "FEC Importance for " + fec + " changed to " + importance + ".");
            }
        });
    }

    public fecImportance getSelectedFecImportance() {
        return selectedFecImportance;
    }

    public void setSelectedDeviceServer(ServerQuery server) {
        // Marks the server inactive until its ping reports. Unless busy, it starts the info, alias
        // and ping loaders. A null server only changes the selection.
        Consumer<ServerQuery> reselectServer = sserver -> {
            if (sserver != null) {
                String context = sserver.getContext();
                String ser = sserver.getName();

                setServerActive(context, ser, false);
                if (!busy) {
                    execute(() -> {
                        updateState(ApplicationState.LOADING_DATA, "Loading server specific information.");
                        execute(new FillInfoThread(context, sserver, selectedFec));
                        execute(new AliasThread(context, ser));
                        execute(new Ping(context, ser));
                        updateState(ApplicationState.NORMAL, "All done.");
                    });
                }
            }
        };

        // Reselecting the same server runs the loaders again without firing a selection event.
        if (Objects.equals(selectedDeviceServer, server)) {
            // If selected server is reset, we force a recalculation to be triggered.
            reselectServer.accept(selectedDeviceServer);
            return;
        }

        ServerQuery oldValue = selectedDeviceServer;
        selectedDeviceServer = server;
        firePropertyChange("selectedDeviceServer", oldValue, selectedDeviceServer);
        reselectServer.accept(selectedDeviceServer);
    }

    /**
     * Results for a server that is no longer the selected one, or for another context, are
     * dropped, so a late ping cannot change the current status.
     */
    private void setServerActive(String context, String server, boolean active) {
        if (Objects.equals(context, selectedContext)) {
            if ((selectedDeviceServer != null && Objects.equals(server, selectedDeviceServer.getName()))) {
                serverActive = active;
                // The old value passed is the opposite of the new one, so the two values in the
                // event always differ.
                firePropertyChange("serverActive", !active, active);
            }
        }
    }

    public boolean isServerActive() {
        return serverActive;
    }

    public ServerQuery getSelectedDeviceServer() {
        return selectedDeviceServer;
    }

    /**
     * Returns whether the list changed. No caller here uses the result.
     */
    private boolean setAvailableDeviceServers(ServerQuery[] servers) {
        if (Arrays.equals(availableDeviceServers, servers)) {
            return false;
        }
        ServerQuery[] oldValue = availableDeviceServers;
        availableDeviceServers = servers;
        firePropertyChange("availableDeviceServers", oldValue, availableDeviceServers);
        return true;
    }

    public ServerQuery[] getAvailableDeviceServers() {
        return availableDeviceServers;
    }

    private void setFECsOnSameHost(ServerQuery[] sameHost) {
        if (Arrays.equals(sameHostFECs, sameHost)) {
            return;
        }
        ServerQuery[] oldValue = sameHostFECs;
        sameHostFECs = sameHost;
        // The event name is "FECsOnSameHost", with capitals, unlike the other property names.
        firePropertyChange("FECsOnSameHost", oldValue, sameHost);
    }

    public ServerQuery[] getFECsOnSameHost() {
        return sameHostFECs;
    }

    private void setLastServerInfo(String[] serverInfo) {
        if (lastServerInfo == null && serverInfo == null) {
            return;
        }

        // The old value is given as null, not the previous array. Both nulls return early.
        lastServerInfo = serverInfo;
        firePropertyChange("lastServerInfo", null, lastServerInfo);
    }

    public String[] getLastServerInfo() {
        return lastServerInfo;
    }

    private void setLastFecInfo(FECInfo lastFecInfo) {
        if (this.lastFecInfo == null && lastFecInfo == null) {
            return;
        }
        this.lastFecInfo = lastFecInfo;
        firePropertyChange("lastFecInfo", null, this.lastFecInfo);
    }

    public FECInfo getLastFecInfo() {
        return lastFecInfo;
    }

    private void setPort(String port) {
        if (Objects.equals(this.port, port)) {
            return;
        }
        String oldValue = this.port;
        this.port = port;
        firePropertyChange("port", oldValue, this.port);
    }

    public String getPort() {
        return port;
    }

    private void setIP(String ip) {
        if (Objects.equals(this.ip, ip)) {
            return;
        }
        String oldValue = this.ip;
        this.ip = ip;
        firePropertyChange("ip", oldValue, this.ip);
    }

    public String getIP() {
        return ip;
    }

    /**
     * A predefined server name is applied only when a non-null server is passed and the context's
     * device server queries are loaded. The key is removed before searching, so a failed search
     * falls through with sq.
     */
    public void setSelectedServerForContext(ServerQuery sq) {
        String pser = predefinedSettings.get(PRP_SERVER);
        if (sq != null && pser != null && deviceServerQueries != null && deviceServerQueries.length > 0) {
            predefinedSettings.remove(PRP_SERVER);
            for (ServerQuery s : deviceServerQueries) {
                if (s.getServerName().equals(pser)) {
                    setSelectedServerForContext(s);
                    return;
                }
            }
        }

        if (Objects.equals(selectedServerForContext, sq)) {
            return;
        }

        ServerQuery oldValue = selectedServerForContext;
        selectedServerForContext = sq;
        firePropertyChange("selectedServerForContext", oldValue, selectedServerForContext);
        // A changed server for the context changes which duplicate FillDeviceServersThread keeps,
        // so the device servers are reloaded unless busy.
        if (!busy) {
            reloadDeviceServers(false);
        }
    }

    public ServerQuery getSelectedServerForContext() {
        return selectedServerForContext;
    }

    private void setDeviceServerQueries(ServerQuery[] deviceServers) {
        if (Arrays.equals(deviceServerQueries, deviceServers)) {
            return;
        }
        ServerQuery[] oldValue = deviceServerQueries;
        deviceServerQueries = deviceServers;
        firePropertyChange("deviceServerQueries", oldValue, deviceServerQueries);
    }

    public ServerQuery[] getDeviceServerQueries() {
        return deviceServerQueries;
    }

    /**
     * Runs the removal off the event thread. On success, the context lists and FECs are reloaded,
     * and the device servers are reloaded inline on the same worker.
     */
    public void removeFEC(String fec) {
        String context = selectedContext;
        execute(() -> {
            int cc = ENSTools.removeFECFromENS(fec);
            if (cc != 0) {
                JOptionPane.showMessageDialog(null, "Could not remove fec " + fec + ".\nTINE error: " + TErrorList.toString(cc), "Error Removing FEC", JOptionPane.ERROR_MESSAGE);
            } else {
                execute(new FillDeviceServersForContextThread(context));
                execute(new FillFecs(context));
                reloadDeviceServers(true);
            }
        });
    }

    /**
     * Same flow as removeFEC, using the server's own context and name for the removal and the
     * selected context for the reloads.
     */
    public void removeDeviceServer(ServerQuery server) {
        String context = selectedContext;
        execute(() -> {
            int cc = ENSTools.removeDeviceServerFromENS(server.getContext(), server.getName());
            if (cc != 0) {
                JOptionPane.showMessageDialog(null, "Could not remove device server " + server + ".\nTINE error: " + TErrorList.toString(cc), "Error Removing Device Server", JOptionPane.ERROR_MESSAGE);
            } else {
                execute(new FillDeviceServersForContextThread(context));
                execute(new FillFecs(context));
                reloadDeviceServers(true);
            }
        });
    }

    /**
     * Appends the group to the local list and fires a groups event. No ENS call is made here.
     */
    public void addGroup(Group group) {
        if (group == null) {
            return;
        }

        Group[] groups = getGroups();
        Group[] newGroups = null;
        if (groups == null) {
            newGroups = new Group[]{group};
        } else {
            newGroups = new Group[groups.length + 1];
            System.arraycopy(groups, 0, newGroups, 0, groups.length);
            newGroups[groups.length] = group;
        }

        setGroups(newGroups);
    }

    /**
     * Sends the export synchronously, then refreshes the FEC list of the selected context and
     * returns the ENS code.
     */
    public int exportToENS(SrvAddr devAddr, FECInfo fecInfo) {
        int cc = ENSTools.sendExportInformationToENS(devAddr, fecInfo);
        execute(new FillFecs(selectedContext));
        return cc;
    }

    /**
     * Work called from the event thread goes to the executor, and anything else runs inline.
     * Nested execute calls inside a task therefore run sequentially on that task's thread.
     */
    private void execute(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            getExecutorService().execute(r);
        } else {
            r.run();
        }
    }

    /**
     * Relative path, so the file lands in the working directory.
     */
    protected File getErrorLogFile() {
        return new File("endadministration.log");
    }

    /**
     * Stops the ping pool, including running tasks, and drops it so that a later getPingService
     * builds a new one.
     */
    protected void internalAbort() {
        try {
            getPingService().shutdownNow();
            pingService = null;
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void applyParameters(String[] parameters) {
        // Merges the arguments with system properties. Each ens.* value found is stored for
        // one-time use during loading.
        Map<String, String> properties = Utilities.argsToParameters(parameters, System.getProperties(), PRP_MACHINE);

        String context = properties.get(PRP_MACHINE);
        if (context != null) {
            predefinedSettings.put(PRP_MACHINE, context);
        }

        String fec = properties.get(PRP_FEC);
        if (fec != null) {
            predefinedSettings.put(PRP_FEC, fec);
        }

        String server = properties.get(PRP_SERVER);
        if (server != null) {
            predefinedSettings.put(PRP_SERVER, server);
        }
    }

    public String getDefaultLogbookContext() {
        return getSelectedContext();
    }

    private ThreadPoolExecutor getPingService() {
        if (pingService == null) {
            // One core thread, up to three threads and a 60-second keep-alive. Because the queue
            // is unbounded, tasks wait for the core thread rather than starting extra threads.
            pingService = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new TINEThreadFactory("ENS Administration Ping", false, true)) {
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);
                    // Exceptions that escape a task are printed instead of being lost.
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            };
        }
        return pingService;
    }

    /**
     * Resets the server entry cache, the link factory's redirection, black and relink lists, and
     * the struct registry.
     */
    public void flushAddressCache() {
        TSrvEntry.reset();
        TLinkFactory tf = TLinkFactory.getInstance();
        tf.flushRedirectionList();
        tf.flushBlackList();
        tf.flushReLinkList();

        TStructRegistry.clear();
    }

    /**
     * Number of loading tasks that have reported LOADING_DATA but not yet NORMAL. Guarded by the
     * synchronized updateState methods.
     */
    private int count = 0;

    private synchronized void updateState(ApplicationState state, String message) {
        updateState(state, message, false);
    }

    /**
     * NORMAL is downgraded to LOADING_DATA while other loaders run or tasks are queued. For
     * example, two loaders start (count 2), the first finishes (count 1, still loading), and the
     * second finishes (count 0, NORMAL if the queue is empty). The count never drops below zero,
     * and forceNormal resets it.
     */
    private synchronized void updateState(ApplicationState state, String message, boolean forceNormal) {
        if (state == ApplicationState.NORMAL) {
            count--;
            if (count < 0) {
                count = 0;
            }
        } else if (state == ApplicationState.LOADING_DATA) {
            count++;
        }

        if (state == ApplicationState.NORMAL) {
            if (forceNormal) {
                count = 0;
            } else if (!((ThreadPoolExecutor) getExecutorService()).getQueue().isEmpty()) {
                state = ApplicationState.LOADING_DATA;
            } else if (count > 0) {
                state = ApplicationState.LOADING_DATA;
            }
        }

        // An empty message keeps the message already shown.
        if (message.isEmpty()) {
            message = getStateMachine().getState().getMessage();
        }
        // After an abort, state updates are dropped.
        if (!isAborted()) {
            getStateMachine().setState(state, message);
        }
    }

}
