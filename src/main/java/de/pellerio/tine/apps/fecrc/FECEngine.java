/*
 * Runs the background work of a server remote-control GUI: it finds the servers of a chosen
 * context, pings them, and reads diagnostic properties of the selected server. Each query is an
 * inner RunnableTask submitted to a TimeoutExecutor. Its ping() hook runs when the task overstays
 * its timeout; the task then clears the result it owns, resets its state-machine flag and aborts.
 * Results land in fields through private setters that fire property change events only when the
 * value differs, so the GUI listens by property name such as "fecData" or "alarmData". Selection
 * drives the chain: context, then subsystem query, then the debounced search, then the FEC with
 * its debug data, then the server and its per-server readers.
 */
package de.pellerio.tine.apps.fecrc;

import com.cosylab.util.NumericStringComparator;

import de.pellerio.acop.displayers.tools.CaseInsensitiveComparator;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.Utilities;
import de.pellerio.tine.apps.common.util.RunnableTask;
import de.pellerio.tine.apps.common.util.TimeoutExecutor;
import de.pellerio.tine.apps.fecrc.impl.DefaultController;
import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.TServerStatistics;
import de.pellerio.tine.server.connections.TClientStruct;
import de.pellerio.tine.server.connections.TContractStruct;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FECEngine extends AbstractApplicationService {
	/**
	 * Filled on the first successful subsystem query from the list of allowed subsystems and
	 * reused for every later context. It maps a subsystem name to its description; names missing
	 * from the map get a null description.
	 */
	private Map<String, String> subsystemDescriptions;

	/**
	 * Immutable subsystem entry for the selection list. compareTo orders by name only, while
	 * equals and hashCode use name and description; defaultSelected takes part in neither, so two
	 * entries that differ only in that flag are equal.
	 */
	public static class Subsystem implements Comparable<Subsystem> {
		public final String name;
		public final String description;
		public final boolean defaultSelected;

		public Subsystem(String name, String description, boolean defaultSelected) {
			super();
			this.name = name;
			this.description = description;
			this.defaultSelected = defaultSelected;
		}

		@Override
		public int compareTo(Subsystem o) {
			return name.compareTo(o.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(description, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Subsystem other = (Subsystem) obj;
			return Objects.equals(description, other.description) && Objects.equals(name, other.name);
		}
	}

	/**
	 * Reads the device subsystems of one context and publishes them through
	 * setAvailableSubsystems. initializeSubsystems starts it with a 10 s timeout after aborting
	 * the other running queries.
	 */
	private class SubsystemQuery implements RunnableTask {

		private String context;

		private boolean aborted = false;
		private boolean isDone = false;

		public SubsystemQuery(String context) {
			this.context = context;
		}

		@Override
		public void abort() {
			aborted = true;
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Timeout hook: if the query has not finished, it is flagged aborted and null is
		 * published, so listeners see a failed lookup instead of the empty array set when the
		 * context changed.
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			abort();
			setAvailableSubsystems(null);
		}

		@Override
		public void run() {
			String[] subs;
			try {
				subs = TQuery.getDeviceSubsystems(context);
				// The query is retried as long as it returns null and the user answers Yes in the
				// modal dialog; the worker thread blocks on the dialog meanwhile. Answering No
				// returns without publishing, so the empty array set by setSelectedContext stays
				// in place.
				while (subs == null) {
					int ans = JOptionPane.showConfirmDialog(FECEngine.this.getApplication(),
							"Query for device subsystem failed. Would you like to retry?", "Subsystem Query Error",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (ans != JOptionPane.YES_OPTION)
						return;
					subs = TQuery.getDeviceSubsystems(context);
				}
				// The query can run for a long time; a task aborted meanwhile must not overwrite
				// the list of a newer context.
				if (aborted)
					return;
				List<Subsystem> list = new ArrayList<>();
				boolean testExist = false;
				boolean wDogExist = false;
				if (subs != null) {
					// The description map is built once, with fixed buffers of 100 entries; the
					// returned count n tells how many slots the call filled.
					if (subsystemDescriptions == null) {
						String[] subsystems = new String[100];
						String[] descriptions = new String[100];
						int n = ENSTools.getAllowedDeviceSubsystems(subsystems, descriptions);
						subsystemDescriptions = new HashMap<>(n);
						for (int i = 0; i < n; i++)
							subsystemDescriptions.put(subsystems[i], descriptions[i]);
					}
					// Blank names are skipped. TEST and WDOG are held back and appended after
					// sorting, both unselected by default. DMN stays in the sorted part but
					// unselected. Example: {"PLC", "TEST", "DMN", "ACC"} gives ACC (selected), DMN
					// (unselected), PLC (selected), then TEST.
					for (int i = 0; i < subs.length; i++) {
						if (subs[i] == null || subs[i].trim().length() == 0)
							continue;
						if ("TEST".equals(subs[i]))
							testExist = true;
						else if ("WDOG".equals(subs[i]))
							wDogExist = true;

						else {
							boolean selected = !"DMN".equals(subs[i]);
							list.add(new Subsystem(subs[i], subsystemDescriptions.get(subs[i]), selected));
						}
					}
				}
				Collections.sort(list);
				if (wDogExist)
					list.add(new Subsystem("WDOG", subsystemDescriptions.get("WDOG"), false));
				if (testExist)
					list.add(new Subsystem("TEST", subsystemDescriptions.get("TEST"), false));

				if (aborted)
					return;
				// isDone is set before publishing, so a ping arriving during the property change
				// cannot replace the finished list with null.
				isDone = true;
				setAvailableSubsystems(list.toArray(new Subsystem[list.size()]));
			} catch (Exception e) {
				reportException(e);
			}
		}

		@Override
		public String getName() {
			return "FEC - getDeviceSubsystems";
		}
	}

	/**
	 * Reads the contracts of /context/server once and publishes them as serverContracts. A FEC
	 * already pinged and found inactive is skipped; a FEC not yet initialized is still queried.
	 */
	private class ReadContractsHandler implements RunnableTask {
		private String context;
		private TableData fec;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public ReadContractsHandler(String context, TableData fec, String server) {
			this.context = context;
			this.server = server;
			this.fec = fec;
		}

		@Override
		public void run() {
			if (context == null || fec == null || server == null)
				return;
			if (fec.isInitialized()) {
				if (!fec.isActive())
					return;
			}
			// The flag is raised only after the guards, and the finally below resets it on every
			// path out of the try, including the aborted returns.
			getStateMachine().setReadingContracts(true);
			try {
				if (aborted)
					return;
				TContractStruct[] contracts = TQuery.getServerContracts("/" + context + "/" + server);
				if (aborted)
					return;
				setServerContracts(contracts);
			} catch (Exception e) {
				reportException(e);
			} finally {
				getStateMachine().setReadingContracts(false);
			}
			// Reached only when the try completes or its exception is reported; an aborted return
			// skips it, so a later ping still clears the contracts.
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - getServerContracts";
		}

		@Override
		public void abort() {
			aborted = true;
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			// run may still be blocked in the query, so the ping clears the contracts and the
			// reading flag itself before flagging the task aborted.
			setServerContracts(null);
			getStateMachine().setReadingContracts(false);
			abort();
		}

		@Override
		public String toString() {
			return "CONTRACTS: " + server;
		}
	}

	/**
	 * Same shape as ReadContractsHandler, for the list of clients of /context/server, published as
	 * serverClients.
	 */
	private class ReadClientsHandler implements RunnableTask {
		private String context;
		private TableData fec;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public ReadClientsHandler(String context, TableData fec, String server) {
			this.context = context;
			this.server = server;
			this.fec = fec;
		}

		@Override
		public void run() {
			if (context == null || fec == null || server == null)
				return;
			if (fec.isInitialized()) {
				if (!fec.isActive())
					return;
			}
			getStateMachine().setReadingClients(true);
			try {
				if (aborted)
					return;
				TClientStruct[] clients = TQuery.getServerClients("/" + context + "/" + server);
				if (aborted)
					return;
				setServerClients(clients);
			} catch (Exception e) {
				reportException(e);
			} finally {
				getStateMachine().setReadingClients(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - getServerClients";
		}

		@Override
		public void abort() {
			aborted = true;
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setServerClients(null);
			getStateMachine().setReadingClients(false);
			abort();
		}

		@Override
		public String toString() {
			return "CLIENTS: " + server;
		}
	}

	/**
	 * Subscribes to the ACTIVITY property of the selected server and turns each update into an
	 * Activity object. The receive buffer is sized from the registered struct of the property; the
	 * subscription keeps delivering callbacks after run returns, until closeLink.
	 */
	private class ActivityTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private String context;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public ActivityTransportHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingActivity(true);
			try {
				// Closes a link left over from an earlier run of the same handler object before a
				// new one is built.
				if (tLink != null) {
					tLink.close();
				}
				// Fallback tag used when no property information is available or none of its
				// entries carries a tag.
				String tag = "AQS";
				TPropertyQuery[] info = null;
				try {
					if (aborted)
						return;
					// Any failure of the information query cancels the subscription and clears the
					// activity data instead of propagating.
					info = TQuery.getStockPropertyInformation(context, server, "*", "ACTIVITY");
				} catch (Exception e) {
					cancel();
					return;
				}
				if (aborted)
					return;
				if (info != null) {
					// The first entry with a non-empty tag decides both the struct tag and,
					// through index, the element count. Example: info[0] with empty tag, info[1]
					// with tag "X" and prpSize 2 gives tag "X" and index 1.
					int index = 0;
					for (int i = 0; i < info.length; i++) {
						if (info[i].prpTag.length() > 0) {
							tag = info[i].prpTag;
							index = i;
							break;
						}
					}
					TQuery.AcquireAndRegisterStructInfo(context, server, tag);
					if (aborted)
						return;
					// Buffer size is struct bytes times element count, so a 60-byte struct with
					// prpSize 2 gives a 120-byte buffer tagged with the struct. When the tag is
					// unknown to the registry (-1), the buffer is prpSize raw bytes without a tag.
					int ssiz = TStructRegistry.getSizeInBytes(tag);
					if (ssiz != -1) {
						ssiz = ssiz * info[index].prpSize;
						byte[] sdata = new byte[ssiz];
						dataOut = new TDataType(sdata, tag);
					} else {
						ssiz = info[index].prpSize;
						byte[] sdata = new byte[ssiz];
						dataOut = new TDataType(sdata);
					}
				} else {
					// Without property information the fallback tag is used; if the registry does
					// not know it, a TServerStatistics is constructed with null and discarded, so
					// only the side effects of its construction matter before the size is read.
					if (!TStructRegistry.contains(tag)) {
						new TServerStatistics(null);
					}
					int ssiz = TStructRegistry.getSizeInBytes(tag);
					if (ssiz != -1) {
						byte[] sdata = new byte[ssiz];
						dataOut = new TDataType(sdata, tag);
					} else {
						byte[] sdata = new byte[ssiz];
						dataOut = new TDataType(sdata);
					}
				}
				if (aborted)
					return;
				// The link targets all devices of the server; attach registers this object as the
				// callback, and a negative handle means the subscription could not be set up.
				tLink = new TLink("/" + context + "/" + server + "/*", "ACTIVITY", dataOut, new TDataType(),
						(short) 1);
				handle = tLink.attach((short) 3, (TCallback) this, 1000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					cancel();
					return;
				}
			} catch (final RuntimeException e) {
				if (aborted)
					return;
				cancel();
			} finally {
				getStateMachine().setReadingActivity(false);
			}
			// isDone marks that setup finished; updates keep arriving through callback afterwards.
			isDone = true;
		}

		/**
		 * Unlike abort, cancel leaves the aborted flag unset; it only closes the link and clears
		 * the published data.
		 */
		private void cancel() {
			closeLink();
			setActivityData(null);
		}

		@Override
		public String getName() {
			return "FEC - ActivityHandler";
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setActivityData(null);
			getStateMachine().setReadingActivity(false);
			abort();
		}

		/**
		 * Clears the activity data only when a link was open, so calling it on an already closed
		 * handler publishes nothing.
		 */
		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setActivityData(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			// An update for a server that is no longer selected closes the link, so subscriptions
			// left behind by an earlier selection end themselves at their next update.
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			// With a newline delimiter each field of the struct renders on its own line as "label
			// -> value"; toData keeps the value part.
			dataOut.setArrayDelimiter("\n");
			String[] data = dataOut.toString().split("\n");
			if (data.length > 14) {
				Activity d = new Activity(toData(data[0]), server, toData(data[3]), toData(data[2]), toData(data[4]),
						toData(data[5]), toData(data[6]), toData(data[7]), toData(data[13]), toData(data[14]),
						toData(data[8]), toData(data[9]), toData(data[10]), toData(data[11]), toData(data[12]));
				setActivityData(d);
			} else
				setActivityData(null);
		}

		@Override
		public String toString() {
			return "ACTIVITY: " + server;
		}
	}

	/**
	 * Keeps the text after the last '>' and trims it; a string without '>' is returned trimmed as
	 * a whole. Example: "calls -> 12 " gives "12".
	 */
	private static String toData(String d) {
		return d.substring(d.lastIndexOf('>') + 1).trim();
	}

	/**
	 * Subscribes to the ALARMS property; setNAlarmData starts it when the first alarm counts
	 * arrive or the counts change. The buffer is sized from the NALARMS count when available, so
	 * it matches the number of alarms present.
	 */
	private class AlarmTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private String context;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public AlarmTransportHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingAlarms(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				TPropertyQuery[] info = null;
				try {
					// A failing information query aborts every task of the general executor and is
					// turned into ConnectionFailed, which the outer catch handles by closing the
					// link and clearing the alarm data.
					info = TQuery.getStockPropertyInformation(context, server, "*", "ALARMS");
				} catch (final Exception e) {
					abortQueries();
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/*/ALARMS.", null);
				}
				// A null answer takes the same path but without aborting the other queries.
				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/*/ALARMS.", null);
				}
				if (aborted)
					return;
				TQuery.AcquireAndRegisterStructInfo(context, server, info[0].prpTag);
				if (aborted)
					return;
				// The element count defaults to prpSize and is replaced by the NALARMS value read
				// synchronously from the #0 device when that call returns 0 and the count is
				// non-zero. Example: 80-byte struct, prpSize 100, NALARMS 7 gives a 560-byte
				// buffer.
				int ssiz = TStructRegistry.getSizeInBytes(info[0].prpTag);
				int[] c = new int[1];
				TDataType dout = new TDataType(c);

				TLink link = new TLink("/" + context + "/" + server + "/#0", "NALARMS", dout, new TDataType(), (short) 1);
				int cc = link.executeAndClose(1000);
				int size = info[0].prpSize;
				if (cc == 0 && c[0] != 0) {
					size = c[0];
				}
				if (ssiz != -1) {
					ssiz = ssiz * size;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata, info[0].prpTag);
				} else {
					ssiz = size;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata);
				}
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/*", "ALARMS", dataOut, new TDataType(), (short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					abortQueries();
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/*/ALARMS.", null);
				}
			} catch (ConnectionFailed e) {
				if (aborted)
					return;
				closeLink();
				setAlarmData(null);
			} catch (final Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setAlarmData(null);
			} finally {
				getStateMachine().setReadingAlarms(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - AlarmHandler";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setAlarmData(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			dataOut.setArrayDelimiter("\n");
			String data = dataOut.toString();
			if (data != null) {
				setAlarmData(data.trim().split("\n"));
			} else
				setAlarmData(null);
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		@Override
		public void abort() {
			// Setting the flag first makes a failing setup in run return quietly; closeLink then
			// clears the published alarm data.
			aborted = true;
			closeLink();
		}

		@Override
		public void ping() {
			if (isDone)
				return;
			setAlarmData(null);
			getStateMachine().setReadingAlarms(false);
			abort();
		}

		@Override
		public String toString() {
			return "ALARM: " + server;
		}

	}

	/**
	 * Same flow as AlarmTransportHandler for the ALMDEFS property, with the buffer sized from the
	 * NALMDEFS count; results are published as alarmDefinitionsData.
	 */
	private class AlarmDefinitionsTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private String context;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public AlarmDefinitionsTransportHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingAlarmDefs(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				TPropertyQuery[] info = null;
				try {
					info = TQuery.getStockPropertyInformation(context, server, "*", "ALMDEFS");
				} catch (final Exception e) {
					abortQueries();
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/*/ALMDEFS.", null);
				}
				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/*/ALMDEFS.", null);
				}
				if (aborted)
					return;
				TQuery.AcquireAndRegisterStructInfo(context, server, info[0].prpTag);
				if (aborted)
					return;
				int ssiz = TStructRegistry.getSizeInBytes(info[0].prpTag);
				int[] c = new int[1];
				TDataType dout = new TDataType(c);

				TLink link = new TLink("/" + context + "/" + server + "/#0", "NALMDEFS", dout, new TDataType(),
						(short) 1);
				// Synchronous count read with a 1000 ms timeout; a non-zero completion code or a
				// zero count keeps prpSize as the element count.
				int cc = link.executeAndClose(1000);
				int size = info[0].prpSize;
				if (cc == 0 && c[0] != 0) {
					size = c[0];
				}
				if (ssiz != -1) {
					ssiz = ssiz * size;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata, info[0].prpTag);
				} else {
					ssiz = size;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata);
				}
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/*", "ALMDEFS", dataOut, new TDataType(), (short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					abortQueries();
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/*/ALARMS.", null);
				}
			} catch (ConnectionFailed e) {
				if (aborted)
					return;
				closeLink();
				setAlarmDefinitionsData(null);
			} catch (final Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setAlarmDefinitionsData(null);
			} finally {
				getStateMachine().setReadingAlarmDefs(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - AlarmDefinitionsHandler";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setAlarmDefinitionsData(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			dataOut.setArrayDelimiter("\n");
			String data = dataOut.toString();
			if (data != null) {
				setAlarmDefinitionsData(data.trim().split("\n"));
			} else
				setAlarmDefinitionsData(null);
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public void ping() {
			if (isDone)
				return;
			setAlarmDefinitionsData(null);
			getStateMachine().setReadingAlarmDefs(false);
			abort();
		}

		@Override
		public String toString() {
			return "ALMDEFS: " + server;
		}

	}

	/**
	 * Same flow for the ALMWATCHTBL property, but the buffer is sized from prpSize alone, without
	 * a separate count query.
	 */
	private class AlarmWatchTableTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private String context;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public AlarmWatchTableTransportHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingAlarmWatchTable(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				TPropertyQuery[] info = null;
				try {
					info = TQuery.getStockPropertyInformation(context, server, "*", "ALMWATCHTBL");
				} catch (final Exception e) {
					abortQueries();
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/*/ALMWATCHTBL.",
							null);
				}
				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/*/ALMWATCHTBL.",
							null);
				}
				if (aborted)
					return;
				TQuery.AcquireAndRegisterStructInfo(context, server, info[0].prpTag);
				if (aborted)
					return;
				int ssiz = TStructRegistry.getSizeInBytes(info[0].prpTag);

				if (ssiz != -1) {
					ssiz = ssiz * info[0].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata, info[0].prpTag);
				} else {
					ssiz = info[0].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata);
				}
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/*", "ALMWATCHTBL", dataOut, new TDataType(),
						(short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					abortQueries();
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/*/ALMWATCHTBL.",
							null);
				}
			} catch (ConnectionFailed e) {
				if (aborted)
					return;
				closeLink();
				setAlarmWatchTableData(null);
			} catch (final Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setAlarmWatchTableData(null);
			} finally {
				getStateMachine().setReadingAlarmWatchTable(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - AlarmWatchTableHandler";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setAlarmWatchTableData(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			dataOut.setArrayDelimiter("\n");
			String data = dataOut.toString();
			if (data != null) {
				setAlarmWatchTableData(data.trim().split("\n"));
			} else
				setAlarmWatchTableData(null);
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public void ping() {
			if (isDone)
				return;
			setAlarmWatchTableData(null);
			getStateMachine().setReadingAlarmWatchTable(false);
			abort();
		}

		@Override
		public String toString() {
			return "ALMWATCHTBL: " + server;
		}

	}

	/**
	 * Subscribes to NALARMS of the selected server as five ints and publishes each update;
	 * setNAlarmData uses changes in those counts to start or refresh the alarm readers. A FEC
	 * already found inactive is skipped.
	 */
	private class NAlarmTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private int[] sdata;
		private String context;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;
		private TableData fec;

		public NAlarmTransportHandler(String context, String server, TableData fec) {
			this.context = context;
			this.server = server;
			this.fec = fec;
		}

		@Override
		public void run() {
			if (server == null || context == null) {
				return;
			}
			if (fec != null) {
				if (fec.isInitialized()) {
					if (!fec.isActive())
						return;
				}
			}
			getStateMachine().setReadingNAlarm(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				// A fresh buffer per run; callback copies the link data into it before publishing.
				sdata = new int[5];
				dataOut = new TDataType(sdata);
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/*", "NALARMS", dataOut, new TDataType(), (short) 1);
				handle = tLink.attach((short) 3, this, 1000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					closeLink();
					abortQueries();
					setNAlarmData(null);
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/*/NALARMS.", null);
				}
			} catch (Exception e) {
				closeLink();
				abortQueries();
				setNAlarmData(null);
			} finally {
				getStateMachine().setReadingNAlarm(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - NAlarmHandler";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setNAlarmData(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			// getData copies the current link contents into sdata.
			dataOut.getData(sdata);
			// a copy, so that the stored value can be compared with the next update
			setNAlarmData(sdata.clone());
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setNAlarmData(null);
			getStateMachine().setReadingNAlarm(false);
			abort();
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public String toString() {
			return "NALARM: " + server;
		}

	}

	/**
	 * Reads the list of recent commands from SRVCOMMANDS on the #0 device. The link is attached
	 * like a subscription, but callback closes it on the first update, so each run yields one
	 * list.
	 */
	private class GetCommandsHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private String context;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public GetCommandsHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingCommands(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				TPropertyQuery[] info = null;
				try {
					info = TQuery.getStockPropertyInformation(context, server, "#0", "SRVCOMMANDS");
				} catch (final Exception e) {
					abortQueries();
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/#0/SRVCOMMANDS.",
							null);
				}
				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/#0/SRVCOMMANDS.",
							null);
				}
				if (aborted)
					return;
				TQuery.AcquireAndRegisterStructInfo(context, server, info[0].prpTag);
				if (aborted)
					return;

				int ssiz = TStructRegistry.getSizeInBytes(info[0].prpTag);
				if (ssiz != -1) {
					ssiz = ssiz * info[0].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata, info[0].prpTag);
				} else {
					ssiz = info[0].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata);
				}
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/#0", "SRVCOMMANDS", dataOut, new TDataType(),
						(short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					abortQueries();
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/#0/SRVCOMMANDS.",
							null);
				}
			} catch (ConnectionFailed e) {
				if (aborted)
					return;
				closeLink();
				setCommands(null);
			} catch (final Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setCommands(null);
			} finally {
				getStateMachine().setReadingCommands(false);
			}
			isDone = true;

		}

		@Override
		public String getName() {
			return "FEC - CommandsHandler";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setCommands(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			// The link is closed before parsing so only this one update is used; closeLink clears
			// the commands, and the parsed list then replaces them.
			closeLink();
			dataOut.setArrayDelimiter("\n");
			String data = dataOut.toString();
			if (data != null) {
				String[] d = data.trim().split("\n");
				// More than four lines means at least one five-line record: user, address,
				// property, device and timestamp. Each pass consumes five lines through the ++i
				// reads, so ten lines give two commands.
				if (d.length > 4) {
					List<Command> list = new ArrayList<>();
					for (int i = 0; i < d.length; i++) {
						// an entry with an empty user ends the list
						if (d[i].startsWith("[user]") && d[i].endsWith("->"))
							break;
						String user = toData(d[i]);
						String address = toData(d[++i]);
						String property = toData(d[++i]);
						String device = toData(d[++i]);
						// The timestamp value is parsed as a double and converted to epoch time by
						// the shared utility.
						long timestamp = de.pellerio.tine.apps.common.util.Utilities
								.toUTC(Double.parseDouble(toData(d[++i])));
						list.add(new Command(user, address, property, device, timestamp));
					}
					setCommands(list.toArray(new Command[list.size()]));
				} else
					setCommands(null);
			} else
				setCommands(null);
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public void ping() {
			if (isDone)
				return;
			setCommands(null);
			getStateMachine().setReadingCommands(false);
			abort();
		}

		@Override
		public String toString() {
			return "SRVCOMMANDS: " + server;
		}

	}

	/**
	 * Reads the server settings from SRVSETTINGS on the #0 device once; callback closes the link
	 * and publishes the trimmed lines as settings.
	 */
	private class SettingsHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;

		private TDataType dataOut;

		private String context;

		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public SettingsHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingSettings(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				TPropertyQuery[] info = null;
				try {
					info = TQuery.getStockPropertyInformation(context, server, "#0", "SRVSETTINGS");
				} catch (final Exception e) {
					abortQueries();
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/#0/SRVSETTINGS.",
							null);
				}
				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/#0/SRVSETTINGS.",
							null);
				}
				if (aborted)
					return;
				TQuery.AcquireAndRegisterStructInfo(context, server, info[0].prpTag);
				if (aborted)
					return;
				int ssiz = TStructRegistry.getSizeInBytes(info[0].prpTag);

				if (ssiz != -1) {
					ssiz = ssiz * info[0].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata, info[0].prpTag);
				} else {
					ssiz = info[0].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata);
				}
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/#0", "SRVSETTINGS", dataOut, new TDataType(),
						(short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					abortQueries();
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/#0/SRVSETTINGS.",
							null);
				}
			} catch (ConnectionFailed e) {
				if (aborted)
					return;
				closeLink();
				setSettings(null);
			} catch (final Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setSettings(null);
			} finally {
				getStateMachine().setReadingSettings(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - SettingsHandler";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setSettings(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			// Closing first limits the result to one update; the setSettings call below replaces
			// the null published by closeLink.
			closeLink();
			dataOut.setArrayDelimiter("\n");
			String data = dataOut.toString();
			if (data != null) {
				setSettings(data.trim().split("\n"));
			} else
				setSettings(null);
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public void ping() {
			if (isDone)
				return;
			setSettings(null);
			getStateMachine().setReadingSettings(false);
			abort();
		}

		@Override
		public String toString() {
			return "SRVSETTINGS: " + server;
		}

	}

	/**
	 * Reads the names of the server's log files from SRVLOGFILES into up to 100 NAME64 entries,
	 * once per run. callback closes the link, drops blank names and puts the platform's default
	 * log first when it is missing from the list.
	 */
	private class GetLogFilesTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;

		private TDataType dataOut;

		private NAME64[] sdata;

		private final String context;

		private final String server;
		/**
		 * The FEC whose operating system decides which default log name is added; callback
		 * dereferences it, so it must be set when updates arrive.
		 */
		private final TableData data;
		private boolean aborted = false;
		private boolean isDone = false;

		public GetLogFilesTransportHandler(TableData data, String context, String server) {
			this.context = context;
			this.server = server;
			this.data = data;
		}

		@Override
		public void run() {
			getStateMachine().setGettingLogFiles(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				sdata = new NAME64[100];
				dataOut = new TDataType((TCompoundDataObject[]) (Object) sdata);
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/#0", "SRVLOGFILES", dataOut, new TDataType(),
						(short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					closeLink();
					abortQueries();
					setLogFiles(null);
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/#0/SRVLOGFILES.",
							null);
				}
			} catch (final Exception e) {

				if (aborted)
					return;
				closeLink();
				abortQueries();
				setLogFiles(null);
			} finally {
				getStateMachine().setGettingLogFiles(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - LogFilesListLoader";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setLogFiles(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			dataOut.getData((TCompoundDataObject[]) (Object) sdata);
			closeLink();
			List<String> files = new ArrayList<>();
			// Empty and null slots of the fixed 100-entry array are filtered out, so only names
			// the server filled are kept.
			Arrays.stream(sdata).filter((n) -> n != null && n.getName() != null && !n.getName().trim().isEmpty())
					.map(NAME64::getName).forEach(files::add);
			// The default name depends on whether the FEC's reported OS contains "java" in any
			// case. Example: a non-Java server listing only "a.log" yields {"fec.log", "a.log"}.
			if (this.data.getQuery().getOs().toLowerCase().contains("java")) {
				if (!files.contains(DEFAULT_JAVA_FEC_LOG))
					files.add(0, DEFAULT_JAVA_FEC_LOG);
			} else {
				if (!files.contains(DEFAULT_FEC_LOG))
					files.add(0, DEFAULT_FEC_LOG);
			}
			setLogFiles(files.toArray(new String[files.size()]));
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setLogFiles(null);
			getStateMachine().setGettingLogFiles(false);
			abort();
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public String toString() {
			return "GETLOGFILES: " + server;
		}

	}

	/**
	 * Reads the history list from HISTORIES on the #0 device once. With more than one property
	 * entry, the second entry's struct is used with the NHISTORIES count and parsed into full
	 * History records; otherwise up to 150 plain names are read. struct remembers which form
	 * callback must parse.
	 */
	private class GetHistoriesTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;

		private TDataType dataOut;

		private String context;

		private String server;
		private boolean aborted = false;
		private boolean isDone = false;
		private boolean struct = false;

		public GetHistoriesTransportHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setGettingHistories(true);

			try {
				if (tLink != null) {
					tLink.close();
				}
				TPropertyQuery[] info = null;
				try {
					info = TQuery.getStockPropertyInformation(context, server, "#0", "HISTORIES");
				} catch (final Exception e) {
					abortQueries();
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/#0/HISTORIES.",
							null);
				}
				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for " + context + "/" + server + "/#0/HISTORIES.",
							null);
				}
				if (aborted)
					return;
				// The count query follows the alarm handlers: NHISTORIES replaces prpSize when it
				// returns 0 with a non-zero value.
				if (info.length > 1) {
					TQuery.AcquireAndRegisterStructInfo(context, server, info[1].prpTag);
					if (aborted)
						return;
					int ssiz = TStructRegistry.getSizeInBytes(info[1].prpTag);
					int[] c = new int[1];
					TDataType dout = new TDataType(c);
					TLink link = new TLink("/" + context + "/" + server + "/#0", "NHISTORIES", dout, new TDataType(),
							(short) 1);
					int cc = link.executeAndClose(1000);
					int size = info[1].prpSize;
					if (cc == 0 && c[0] != 0) {
						size = c[0];
					}
					if (ssiz != -1) {
						ssiz = ssiz * size;
						byte[] sdata = new byte[ssiz];
						dataOut = new TDataType(sdata, info[1].prpTag);
					} else {
						ssiz = size;
						byte[] sdata = new byte[ssiz];
						dataOut = new TDataType(sdata);
					}
					struct = true;
				} else {
					NAME64[] sdata = new NAME64[150];
					dataOut = new TDataType((TCompoundDataObject[]) (Object) sdata);
				}
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/#0", "HISTORIES", dataOut, new TDataType(),
						(short) 1);
				handle = tLink.attach((short) 1, this, 2000 /* timeout */);
				if (handle < 0) {
					if (aborted)
						return;
					closeLink();
					abortQueries();
					setHistories(null);
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/#0/HISTORIES.",
							null);
				}
			} catch (Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setHistories(null);
			} finally {
				getStateMachine().setGettingHistories(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - HistoriesLoader";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setHistories(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			closeLink();
			List<History> files = new ArrayList<>();
			if (struct) {
				dataOut.setArrayDelimiter("\n");
				String data = dataOut.toString();
				if (data != null) {
					String[] d = data.trim().split("\n");
					// A struct entry renders as eleven lines, so at least eleven are needed; each
					// pass consumes eleven through the ++i reads and the loop stops at the first
					// empty line. Example: 22 lines give two histories.
					if (d.length >= 11) {
						for (int i = 0; i < d.length; i++) {
							if (d[i] == null || d[i].isEmpty())
								break;
							files.add(new History(toData(d[i]), toData(d[++i]), toData(d[++i]), toData(d[++i]),
									toData(d[++i]), toData(d[++i]), toData(d[++i]), toData(d[++i]), toData(d[++i]),
									toData(d[++i]), toData(d[++i])));
						}
					}
				}
			} else {
				// In the name form, each non-blank NAME64 becomes a History carrying only its
				// name.
				NAME64[] sdata = new NAME64[150];
				dataOut.getData((TCompoundDataObject[]) (Object) sdata);
				for (NAME64 n : sdata) {
					if (n != null && n.getName() != null && n.getName().trim().length() > 0)
						files.add(new History(n.getName()));
				}
			}

			// An empty list is published as an empty array rather than null when nothing usable
			// was received.
			setHistories(files.toArray(new History[files.size()]));
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setHistories(null);
			getStateMachine().setGettingHistories(false);
			abort();
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public String toString() {
			return "GETHISTORIES: " + server;
		}

	}

	/**
	 * Reads the tail of one log file with a single synchronous call instead of a subscription and
	 * publishes it as logFileData. The receive buffer reserves 40 units per requested line, so a
	 * depth of 100 asks for 4000.
	 */
	private class LogFileTransportHandler implements RunnableTask {
		private TLink tLink;
		private int handle = -1;

		private TDataType dataOut;
		private String context;
		private String server;
		private String file;
		private String os;
		private int length;
		private boolean aborted = false;
		private boolean isDone = false;
		private boolean defaultFile;

		public LogFileTransportHandler(String context, String server, String file, String os, int length) {
			this.context = context;
			this.server = server;
			this.length = length;
			this.file = file;
			// os must not be null; it is lowercased once so the prefix checks below compare in
			// lower case.
			this.os = os.toLowerCase();
			defaultFile = isDefaultFile();
		}

		@Override
		public void run() {
			try {
				if (tLink != null) {
					tLink.close();
				}
				int ssiz = length * 40;
				dataOut = new TDataType(ssiz, (short) 4);
				if (aborted)
					return;
				// Three addressing forms: the default log is read through LOGFILE on all devices;
				// a Java server takes the file name as the device of SRVLOGFILE; other servers get
				// the file name as input data of SRVLOGFILE on all devices.
				if (defaultFile) {
					tLink = new TLink("/" + context + "/" + server + "/*", "LOGFILE", dataOut, new TDataType(),
							(short) 1);
				} else {
					if (os.startsWith("java")) {
						tLink = new TLink("/" + context + "/" + server + "/" + file, "SRVLOGFILE", dataOut,
								new TDataType(), (short) 1);
					} else {
						tLink = new TLink("/" + context + "/" + server + "/*", "SRVLOGFILE", dataOut,
								new TDataType(file), (short) 1);
					}
				}

				// A negative result means the read failed and the data is cleared. On success the
				// link is closed before the text is stored, because closeLink sets logFileData to
				// null and would erase a result stored earlier.
				handle = tLink.execute(2000, true);
				if (handle < 0) {
					if (aborted)
						return;
					closeLink();
					abortQueries();
					setLogFileData(null);
					return;
				}
				closeLink();
				dataOut.setArrayDelimiter("\n");
				setLogFileData(dataOut.toString().trim());
			} catch (final RuntimeException e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setLogFileData(null);

			} finally {
				getStateMachine().setReadingLogFile(false);
			}
			isDone = true;
		}

		/**
		 * The default name is chosen by platform: "fec.log.0" for Java servers, "fec.log"
		 * otherwise; only an exact match counts.
		 */
		private boolean isDefaultFile() {
			if (os.startsWith("java")) {
				if (DEFAULT_JAVA_FEC_LOG.equals(file))
					return true;
			} else {
				if (DEFAULT_FEC_LOG.equals(file))
					return true;
			}
			return false;
		}

		@Override
		public String getName() {
			return "FEC - LogFileReader";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setLogFileData(null);
			}
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setLogFileData(null);
			getStateMachine().setReadingLogFile(false);
			abort();
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public String toString() {
			return "LOGFILE: " + server;
		}

	}

	/**
	 * Subscribes to SRVSTATS as 16 ints and publishes the first eleven of each update as
	 * statsData.
	 */
	private class StatsTransportHandler implements TCallback, RunnableTask {
		private TLink tLink;
		private int handle = -1;
		private TDataType dataOut;
		private int[] sdata;
		private boolean isDone = false;
		private boolean aborted = false;
		private String context;
		private String server;

		public StatsTransportHandler(String context, String server) {
			this.context = context;
			this.server = server;
		}

		@Override
		public void run() {
			getStateMachine().setReadingStats(true);
			try {
				if (tLink != null) {
					tLink.close();
				}
				int ssiz = 16;
				sdata = new int[ssiz];
				dataOut = new TDataType(sdata);
				if (aborted)
					return;
				tLink = new TLink("/" + context + "/" + server + "/*", "SRVSTATS", dataOut, new TDataType(), (short) 1);
				handle = tLink.attach((short) 1, this, 2000);
				if (handle < 0) {
					if (aborted)
						return;
					closeLink();
					abortQueries();
					setStatsData(null);
					throw new ConnectionFailed("Failed connecting to " + context + "/" + server + "/*/SRVSTATS.", null);
				}
			} catch (final Exception e) {
				if (aborted)
					return;
				closeLink();
				abortQueries();
				setStatsData(null);
			} finally {
				getStateMachine().setReadingStats(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - StatsReader";
		}

		public void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setStatsData(null);
			}
		}

		@Override
		public void callback(int LinkIndex, int LinkStatus) {
			if (server == null || !server.equals(selectedServer) || tLink == null) {
				closeLink();
				return;
			}
			// A new array per update keeps the published value apart from the link buffer, so the
			// Arrays.equals check in setStatsData compares against the previous update.
			int[] data = new int[11];
			System.arraycopy(sdata, 0, data, 0, 11);
			setStatsData(data);
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setStatsData(null);
			getStateMachine().setReadingStats(false);
			abort();
		}

		@Override
		public void abort() {
			aborted = true;
			closeLink();
		}

		@Override
		public String toString() {
			return "STATS: " + server;
		}
	}

	/**
	 * Lists the servers of a context at the current importance, keeps those whose subsystem is
	 * selected and publishes them sorted, with a ping requested. The outer loop runs over the
	 * selected subsystems, so the result is grouped by subsystem before sorting.
	 */
	private class FECQuery implements RunnableTask {

		private String context;

		private String[] subSystems;
		private boolean keepOldData;

		private boolean aborted = false;
		private boolean isDone = false;

		public FECQuery(String context, String[] subSystems, boolean keepOldData) {
			this.context = context;
			this.subSystems = subSystems;
			this.keepOldData = keepOldData;
		}

		@Override
		public void run() {
			getStateMachine().setSearchingFecs(true);
			try {
				// Taken before the query; it is merged back only when keepOldData is set, and it
				// reflects the showActive filter of getFECData.
				TableData[] oldValue = getFECData();

				List<TableData> fecData = new ArrayList<>();
				ServerQuery[] fecs = TQuery.getServersEx(context, "ALL", importance);
				if (aborted)
					return;
				if (fecs != null) {
					for (String s : subSystems) {
						for (ServerQuery mod : fecs) {
							if (s.equals(mod.getSubsystem())) {
								// FEC mode passes the server name as the third argument and the
								// xref as the fourth; DSQuery passes them the other way round.
								TableData tableData = new TableData(mod.getName(), context, mod.getName(), mod.getXref(),
										mod.getSubsystem(), mod);
								fecData.add(tableData);
							}
						}
					}
				}
				if (keepOldData && oldValue != null)
					fecData.addAll(Arrays.asList(oldValue));
				TableData[] fecD = fecData.toArray(new TableData[fecData.size()]);
				// Case-insensitive, number-aware order on the toString of each entry, so "fec2"
				// sorts before "FEC10".
				Arrays.sort(fecD, fecComparator);
				// The list is published only when the task was not aborted while sorting.
				if (aborted)
					return;
				setFECData(fecD, true);
			} catch (final Exception e2) {
				reportException(e2);
			} finally {
				getStateMachine().setSearchingFecs(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - getServerEx";
		}

		@Override
		public void abort() {
			aborted = true;

		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			// Publishing null with demandPing false clears the table without scheduling a ping.
			setFECData(null, false);
			getStateMachine().setSearchingFecs(false);
			abort();
		}

		@Override
		public String toString() {
			return "FEC: " + context;
		}
	}

	/**
	 * Device-server variant of FECQuery: the same filtering, merging and sorting, but over the
	 * device servers of the context.
	 */
	private class DSQuery implements RunnableTask {

		private String context;

		private String[] subSystems;
		private boolean keepOldData;

		private boolean aborted = false;

		private boolean isDone = false;

		public DSQuery(String context, String[] subSystems, boolean keepOldData) {
			this.context = context;
			this.subSystems = subSystems;
			this.keepOldData = keepOldData;
		}

		@Override
		public void run() {
			getStateMachine().setSearchingFecs(true);
			try {
				TableData[] oldValue = getFECData();

				List<TableData> fecData = new ArrayList<>();
				ServerQuery[] fecs = TQuery.getDeviceServersEx(context, "ALL", importance);
				if (aborted)
					return;
				if (fecs != null) {
					for (String s : subSystems) {
						for (ServerQuery mod : fecs) {
							if (s.equals(mod.getSubsystem())) {
								TableData tableData = new TableData(mod.getName(), context, mod.getXref(), mod.getName(),
										mod.getSubsystem(), mod);
								fecData.add(tableData);
							}
						}
					}
				}
				if (keepOldData && oldValue != null)
					fecData.addAll(Arrays.asList(oldValue));
				TableData[] fecD = fecData.toArray(new TableData[fecData.size()]);
				Arrays.sort(fecD, fecComparator);
				if (aborted)
					return;
				setFECData(fecD, true);
			} catch (final Exception e2) {
				reportException(e2);
			} finally {
				getStateMachine().setSearchingFecs(false);
			}
			isDone = true;
		}

		@Override
		public String getName() {
			return "FEC - getDeviceServersEx";
		}

		@Override
		public void abort() {
			aborted = true;

		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setFECData(null, false);
			getStateMachine().setSearchingFecs(false);
			abort();
		}

		@Override
		public String toString() {
			return "DS: " + context;
		}
	}

	/**
	 * Collects the debug view of the selected FEC: equipment modules of its servers, address and
	 * host details, other servers at the same address, application version and importance. The
	 * result is published with the device server to select afterwards.
	 */
	private class DebugDataQuery implements RunnableTask {

		private String context;
		private TableData fec;
		private String server;
		private boolean aborted = false;
		private boolean isDone = false;

		public DebugDataQuery(String context, TableData fec, String selectedDeviceServer) {
			this.context = context;
			this.fec = fec;
			server = selectedDeviceServer;
		}

		@Override
		public void run() {
			getStateMachine().setReadingDebugData(true);
			try {
				DebugData debugData = loadDebugData();
				// A null result means the task was aborted midway; returning skips isDone, so a
				// later ping clears the debug data.
				if (debugData == null)
					return;
				setDebugData(debugData, server);
			} catch (final Exception e) {
				reportException(e);
			} finally {
				getStateMachine().setReadingDebugData(false);
			}
			isDone = true;
		}


		public DebugData loadDebugData() {
			/*
			 * First, collect the equipment modules of the servers running on this FEC.
			 */
			String[] eqpModules = null;
			// The name used for the FEC depends on the search mode: the entry name in FEC mode,
			// its FEC name in device-server mode.
			if (fecMode) {
				eqpModules = TQuery.getServersOnFec(fec.getName());
			} else {
				eqpModules = TQuery.getServersOnFec(fec.getFECName());
			}
			Map<String, EqpModule> modules = new LinkedHashMap<>();
			if (eqpModules != null && eqpModules.length != 0) {
				String name = fecMode ? fec.getName() : fec.getFECName();
				// Each entry is a path such as "/CTX/SRV"; the leading slash is stripped and the
				// first segment is the context in which the device servers on this FEC are listed.
				for (String s : eqpModules) {
					if (s.charAt(0) == '/')
						s = s.substring(1);
					String[] pair = s.split("/");
					ServerQuery[] deviceServers = TQuery.getDeviceServersEx(pair[0], name, "ALL");
					if (deviceServers != null) {
						for (ServerQuery sq : deviceServers) {
							// Modules are keyed by equipment module name; a repeated name is
							// appended to the first EqpModule, and re-putting an existing key
							// keeps its original position in the LinkedHashMap.
							String localName = new TSrvEntry(sq.getName(), sq.getContext()).eqmName;
							EqpModule module = modules.get(localName);
							EqpModule m = new EqpModule(sq.getContext(), sq.getName(), localName);
							if (module == null) {
								modules.put(localName, m);
							} else {
								module.append(m);
								modules.put(localName, module);
							}
						}
					}
				}
			}
			if (aborted)
				return null;
			String data = TQuery.getModuleAddressInfo(fec.getDSName(), context);
			if (aborted)
				return null;
			String[] values = data.split("\n");
			String frontEnd = null;
			String address = null;
			String host = null;
			String portOffset = null;
			if (values != null && values.length >= 5) {
				frontEnd = values[1].substring(values[1].lastIndexOf(':') + 1).trim();
				address = values[2].substring(values[2].lastIndexOf(':') + 1).trim();
				portOffset = values[3].substring(values[3].lastIndexOf(':') + 1).trim();
				host = values[4].substring(values[4].lastIndexOf(':') + 1).trim();
			}

			String appVersion = de.pellerio.tine.apps.common.util.Utilities
					.getStringValue(TQuery.getAppVersion(context, server));
			if (aborted)
				return null;
			// Lists the servers at the same address across all contexts, using the empty string
			// for the context.
			ServerQuery[] sameHost = TQuery.getServersEx("", address, "ALL");

			if (aborted)
				return null;
			// Keeps one server per FEC name. When a later entry with an already listed FEC name
			// belongs to the selected context, the earlier one is removed and the later one added;
			// otherwise the later one is dropped. The loop breaks right after the removal, so
			// iteration never continues over the changed list.
			List<ServerQuery> hosts = new ArrayList<>();
			if (sameHost != null) {
				for (ServerQuery s : sameHost) {
					boolean exists = false;
					for (ServerQuery sh : hosts) {
						if (!sh.getFecName().equals(s.getFecName()))
							continue;
						if (s.getContext().equals(context))
							hosts.remove(sh);
						else
							exists = true;
						break;
					}
					if (!exists)
						hosts.add(s);
				}
			}
			sameHost = hosts.toArray(new ServerQuery[hosts.size()]);
			// An importance outside the enum's range falls back to index 0 before its name is
			// looked up.
			int val = fec.getQuery().getImportance();
			if (val < 0 || val >= TFecEntry.fecImportance.values().length)
				val = 0;
			return new DebugData(fec, sameHost, fec.getDSName(), fec.getSubsystem(), frontEnd, host, address,
					modules.values().toArray(new EqpModule[modules.size()]), fec.getFecInfo(),
					TFecEntry.fecImportance.values()[val].name(), portOffset, appVersion);
		}

		@Override
		public String getName() {
			return "FEC - DebugDataReader";
		}

		@Override
		public void abort() {
			aborted = true;
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			if (isDone)
				return;
			setDebugData(null, null);
			getStateMachine().setReadingDebugData(false);
			abort();
		}

		@Override
		public String toString() {
			return "DEBUG: " + server;
		}
	}

	/**
	 * Runs a PingAll over the FEC list inside the executor. run starts the ping and waits up to
	 * PING_TIMEOUT on this object's monitor; the completed and aborted callbacks set done and
	 * notify to release the wait early. Activity and completion events are forwarded only while
	 * the engine is not aborted.
	 */
	private class PingThread extends PingAll implements RunnableTask, PingAllListener {
		private boolean done = false;

		public PingThread(TableData[] fecs) {
			super(fecs, null);
			listener = this;
		}

		/**
		 * Forwards changes of a FEC's active state to the engine's ping-all listeners.
		 */
		@Override
		public void activeChanged(PingAllEvent e) {
			if (!FECEngine.this.aborted)
				FECEngine.this.fireActiveChanged(e);
		}

		/**
		 * Setting done before notifying lets isDone report true as soon as run wakes.
		 */
		@Override
		public void pingAllCompleted(PingAllEvent e) {
			done = true;
			synchronized (this) {
				notifyAll();
			}
			if (!FECEngine.this.aborted)
				FECEngine.this.firePingAllCompleted(e);
			// The state machine flag is cleared in both the completed and aborted callbacks; run
			// raises it.
			FECEngine.this.getStateMachine().setPingAll(false);
		}

		@Override
		public void pingAllStarted(PingAllEvent e) {
			FECEngine.this.firePingAllStarted(e);
		}

		@Override
		public void pingAllAborted(PingAllEvent e) {
			done = true;
			synchronized (this) {
				notifyAll();
			}
			FECEngine.this.firePingAllAborted(e);
			FECEngine.this.getStateMachine().setPingAll(false);
		}

		@Override
		public void run() {
			FECEngine.this.getStateMachine().setPingAll(true);
			startPingAll();
			synchronized (this) {
				try {
					// An interrupt simply ends the wait; run then returns whether or not the ping
					// finished.
					wait(PING_TIMEOUT);
				} catch (InterruptedException e) {

				}
			}
		}

		/**
		 * Pinger uses this method to make sure that the method completed
		 */
		@Override
		public void ping() {
			// Timeout hook: delegates to the inherited timeoutPing.
			timeoutPing();
		}

		@Override
		public boolean isDone() {
			return done;
		}

		@Override
		public String getName() {
			return "FEC - PingAll";
		}
	}

	/**
	 * Pings one server through a Ping object and forwards its events to the engine's ping
	 * listeners. run returns once the Ping is created and registered in pingObjects; progress and
	 * the final result arrive through the listener.
	 */
	private class SinglePingThread implements RunnableTask {
		private TableData fecD;
		private String server;
		private boolean aborted = false;
		protected boolean isDone = false;
		private Ping object;
		private Controller controller;
		private String address;
		private String hostname;

		public SinglePingThread(TableData fecData, String server, Controller controller, String address,
				String hostname) {
			fecD = fecData;
			this.server = server;
			this.controller = controller;
			this.address = address;
			this.hostname = hostname;
		}

		/**
		 * Synchronized with ping so the Ping object read here is the one run stored.
		 */
		public synchronized void abort() {
			aborted = true;
			if (object != null) {
				object.abort();
			}
		}

		@Override
		public String getName() {
			return "FEC - Ping";
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public boolean isDone() {
			return isDone;
		}

		/**
		 * Timeout hook: aborts the Ping, removes it from pingObjects and fires a completed event
		 * built here, so listeners see an end even when the ping never reported one.
		 */
		public synchronized void ping() {
			abort();
			synchronized (pingObjects) {
				pingObjects.remove(object);
			}
			if (object != null) {
				firePingCompleted(new PingEvent(this, object, server, fecD, System.currentTimeMillis()));
			}
		}

		@Override
		public void run() {
			if (fecD != null) {
				// Resetting the FEC to not initialized lets the isInitialized-guarded readers
				// query it regardless of its last active state until this ping reports.
				fecD.setNotInitialized();
				object = new Ping(fecD, server, new PingListener() {

					@Override
					public void pingCompleted(PingEvent e) {
						// The finished Ping is removed from pingObjects so abortPing only reaches
						// pings still running.
						firePingCompleted(e);
						synchronized (pingObjects) {
							pingObjects.remove(e.getPing());
						}
					}

					@Override
					public void pingStarted(PingEvent e) {
						firePingStarted(e);
					}

					@Override
					public void pingAborted(PingEvent e) {
						firePingAborted(e);
					}

					@Override
					public void daemonCompleted(PingEvent e) {
						firePingDaemonCompleted(e);
					}

					@Override
					public void icmpCompleted(PingEvent e) {
						firePingICMPCompleted(e);
					}

					@Override
					public void serverCompleted(PingEvent e) {
						firePingServerCompleted(e);
					}

				}, controller, address, hostname);
				// Registered under the list's own lock, which abortPing also takes while aborting
				// every Ping in it.
				synchronized (pingObjects) {
					pingObjects.add(object);
				}
			}
			isDone = true;
		}
	}

	/**
	 * Array of options for FEC start importance levels.
	 */
	public static final String[] FEC_IMPORTANCE = { "ALL", "IMPORTANT", "ESSENTIAL", "CRITICAL" };

	/**
	 * Map of colors that defines what color and operating system.
	 */
	public static final Map<String, Color> COLORS = getColors();
	/**
	 * Map of operating systems and corresponding names.
	 */
	public static final Map<String, String> OS_NAMES = getOSNames();
	/**
	 * 15 s limit shared by the PingThread wait, the pingAll task timeout and the debug data query.
	 */
	private static final int PING_TIMEOUT = 15000;
	private TableData[] fecData;
	private DebugData debugData;
	private String selectedContext;
	private TableData selectedFEC;
	private String selectedServer;
	private EqpModule selectedModule;
	private Map<String, Boolean> selectedSubsystems;

	private static final Map<String, String> getOSNames() {
		HashMap<String, String> names = new LinkedHashMap<>();
		names.put("DOS", "Dos");
		names.put("UNIX", "Unix");
		names.put("VXWORKS", "VxWorks");
		names.put("VMS", "VMS");
		names.put("WIN16", "Win16");
		names.put("WIN32", "Win32");
		names.put("JAVA", "Java");
		return names;
	}

	private static final Map<String, Color> getColors() {
		HashMap<String, Color> colors = new LinkedHashMap<>();
		colors.put("DOS", new Color(0, 128, 0));
		colors.put("UNIX", new Color(128, 0, 0));
		colors.put("VXWORKS", new Color(0, 0, 128));
		colors.put("VMS", new Color(192, 64, 0));
		colors.put("WIN16", Color.BLACK);
		colors.put("WIN32", new Color(0, 128, 128));
		colors.put("JAVA", new Color(0, 0, 255));
		return colors;
	}

	/**
	 * Case-insensitive, number-aware string order used for the context list and, through
	 * fecComparator, the FEC table.
	 */
	private static NumericStringComparator comparator = CaseInsensitiveComparator.getDefault();

	/**
	 * Lowercases both sides again before comparing, so entries are ordered by their displayed
	 * text.
	 */
	private static final Comparator<TableData> fecComparator = (o1, o2) -> comparator
		.compare(o1.toString().toLowerCase(), o2.toString().toLowerCase());

	private ActivityTransportHandler activityHandler;
	private Activity activityData;
	private NAlarmTransportHandler nAlarmHandler;
	private int[] nAlarmData;
	private AlarmTransportHandler alarmHandler;
	private AlarmDefinitionsTransportHandler alarmDefsHandler;
	private AlarmWatchTableTransportHandler alarmWatchTableHandler;
	private String[] alarmData;
	private String[] alarmDefinitionsData;
	private String[] alarmWatchTableData;
	private GetLogFilesTransportHandler getLogFilesHandler;
	private String[] logFiles;
	private GetHistoriesTransportHandler getHistoriesHandler;
	private History[] histories;
	private GetCommandsHandler commandsHandler;
	private Command[] commands;
	private SettingsHandler settingsHandler;
	private String[] settings;
	private String selectedLogFile;
	/**
	 * Number of log lines requested by LogFileTransportHandler; 100 lines reserve a 4000-unit
	 * buffer.
	 */
	private int logFileDepth = 100;
	private LogFileTransportHandler logFilesHandler;
	private String logFileData;
	private StatsTransportHandler statsHandler;
	private int[] statsData;
	private boolean advancedFeatures;
	/**
	 * Starts at "ALL"; setFecImportance changes it and schedules a new search.
	 */
	private String importance = FEC_IMPORTANCE[0];
	private boolean showActive = true;
	private TClientStruct[] clients;
	private TContractStruct[] contracts;
	/**
	 * Copy-on-write lists let the fire methods iterate from worker threads while listeners are
	 * added from others.
	 */
	private List<PingListener> pingListeners = new CopyOnWriteArrayList<>();
	private List<PingAllListener> pingAllListeners = new CopyOnWriteArrayList<>();
	private boolean fecMode = true;
	private boolean ignoreServerSetting = false;
	private Timer continuousPingTimer;
	static final String DEFAULT_FEC_LOG = "fec.log";
	static final String DEFAULT_JAVA_FEC_LOG = "fec.log.0";
	/**
	 * Raised when a new FEC list arrives with demandPing and pingNewFecs set; setSelectedFEC and
	 * setSelectedServer consume it by calling pingAll, which clears it once the ping is submitted.
	 */
	private boolean pingNeedsToBeExecuted = false;
	private boolean pingNewFecs = true;
	private boolean pingContinuously = false;
	private FECStateMachine stateMachine = new FECStateMachine();
	/**
	 * Pings started by SinglePingThread; always accessed inside synchronized(pingObjects).
	 */
	private ArrayList<Ping> pingObjects = new ArrayList<>();
	private Subsystem[] availableSubsystems;

	@Override
	public FECStateMachine getStateMachine() {
		// Lazily recreated in case the field was cleared, so callers never get null.
		if (stateMachine == null) {
			stateMachine = new FECStateMachine();
		}
		return stateMachine;
	}

	/**
	 * Volatile because it is written by initializeContexts from whichever thread asks first and
	 * read by others.
	 */
	private volatile String[] availableContexts;
	private ThreadPoolExecutor systemExecutor;
	private final JFrame application;
	private RefreshListener refreshListeners;
	/**
	 * Time of the last pending refresh request in milliseconds, or 0 when none is pending.
	 */
	private long requestRefresh;
	private Locale selectedLocale = Locale.getDefault(Locale.Category.FORMAT);

	/*
	 * Starts the search once a refresh request has been pending for longer than
	 * the period, and reports the progress of the pending request meanwhile.
	 */
	private Thread refresherThread = new Thread(() -> {
		try {
			int period = 2000;
			while (true) {
				// The search runs once a request has been pending for more than two seconds; each
				// refresh() moves the timestamp, so quick changes merge into one search. Example:
				// changes at t=0 and t=1.5 s start one search at about t=3.6 s. refreshListeners
				// is called without a null check, so setRefreshListener must come before the first
				// request; any exception ends the loop for good.
				if (requestRefresh != 0 && System.currentTimeMillis() - requestRefresh > period) {
					requestRefresh = 0;
					performSearch();
					refreshListeners.stopped();
				}
				if (requestRefresh != 0)
					refreshListeners.refreshing(System.currentTimeMillis() - requestRefresh, period);
				Thread.sleep(100);
			}
		} catch (Exception e) {
			return;
		}
	}, "Refresher");
	private TimeoutExecutor pingExecutorService;
	private TimeoutExecutor singlePingExecutorService;

	/**
	 * Allows registering the refresh listener
	 *
	 * @param listener
	 */
	public void setRefreshListener(RefreshListener listener) {
		refreshListeners = listener;
	}

	/**
	 * Creates the service object with specified advancedFeatures flag. If
	 * advancedFeatures is true, the debug data of the FEC will be read and displayed.
	 *
	 * @param advancedFeatures
	 *            and advanced features choice
	 *
	 * @param application
	 */
	public FECEngine(boolean advancedFeatures, JFrame application) {
		this.advancedFeatures = advancedFeatures;
		this.application = application;
		selectedSubsystems = new HashMap<>();
		// Daemon, so the endless polling loop does not keep the JVM alive after the GUI exits.
		refresherThread.setDaemon(true);
		refresherThread.start();
	}



	protected File getErrorLogFile() {
		return new File("FECRemoteControl.log");
	}

	/**
	 * Pings all available FECs
	 */
	public void pingAll() {
		// Ping tasks are always given the full unfiltered list; queued and running PingThreads are
		// dropped first so only one ping-all is active.
		if (fecData == null || fecData.length == 0)
			return;
		getPingExecutorService().removeTasks(PingThread.class);
		getPingExecutorService().abortCurrent(PingThread.class);
		try {
			getPingExecutorService().execute(new PingThread(fecData), PING_TIMEOUT);
			pingNeedsToBeExecuted = false;
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Creating a fresh executor clears the engine's aborted flag, which abortAll needs so it can
	 * run again after it dropped the old executors.
	 */
	private synchronized TimeoutExecutor getPingExecutorService() {
		if (pingExecutorService == null) {
			pingExecutorService = new TimeoutExecutor();
			aborted = false;
		}
		return pingExecutorService;
	}

	private synchronized TimeoutExecutor getSinglePingExecutorService() {
		if (singlePingExecutorService == null) {
			singlePingExecutorService = new TimeoutExecutor("Single Ping");
			aborted = false;
		}
		return singlePingExecutorService;
	}

	/**
	 * Initializes the FEC search.
	 */
	public synchronized void performSearch() {
		// Clears the pending request so the refresher thread does not start the same search again,
		// drops queued work of the earlier selection and empties the table before querying. The
		// query gets up to 60 s.
		requestRefresh = 0;
		removeAllThreads();
		String[] selected = getOnlySelectedSubsystem();
		setFECData(null, false);
		if (selectedContext == null || importance == null || selected == null)
			return;
		if (fecMode) {
			execute(new FECQuery(selectedContext, selected, false), 60000L);
		} else {
			execute(new DSQuery(selectedContext, selected, false), 60000L);
		}
	}

	/**
	 * Asks each of the three executors to drop tasks of the listed classes, covering ping,
	 * per-server readers, debug data and searches.
	 */
	private void removeAllThreads() {
		getSinglePingExecutorService().removeTasks(SinglePingThread.class);
		getPingExecutorService().removeTasks(PingThread.class);
		getExecutorService().removeTasks(LogFileTransportHandler.class);
		getExecutorService().removeTasks(GetLogFilesTransportHandler.class);
		getExecutorService().removeTasks(ActivityTransportHandler.class);
		getExecutorService().removeTasks(GetCommandsHandler.class);
		getExecutorService().removeTasks(GetHistoriesTransportHandler.class);
		getExecutorService().removeTasks(SettingsHandler.class);
		getExecutorService().removeTasks(StatsTransportHandler.class);
		getExecutorService().removeTasks(ReadClientsHandler.class);
		getExecutorService().removeTasks(ReadContractsHandler.class);
		getExecutorService().removeTasks(AlarmTransportHandler.class);
		getExecutorService().removeTasks(NAlarmTransportHandler.class);
		getExecutorService().removeTasks(DebugDataQuery.class);
		getExecutorService().removeTasks(FECQuery.class);
		getExecutorService().removeTasks(DSQuery.class);
	}

	private void setFECData(TableData[] data, boolean demandPing) {
		// Arrays.equals compares elements, so republishing an equal list fires nothing; a ping is
		// requested only for a non-null list.
		if (Arrays.equals(fecData, data))
			return;
		TableData[] old = fecData;
		fecData = data;
		if (data != null && demandPing) {
			pingNeedsToBeExecuted = pingNewFecs;
		}
		firePropertyChange("fecData", old, fecData);
	}

	/**
	 * Returns currently loaded FEC data.
	 *
	 * @return array of FECs
	 */
	public TableData[] getFECData() {
		// With showActive the stored array is returned as is, possibly null; otherwise only
		// inactive FECs, with an empty array when nothing is loaded.
		if (showActive)
			return fecData;
		else {
			if (fecData == null)
				return new TableData[0];
			return Arrays.stream(fecData).filter(c -> !c.isActive()).toArray(TableData[]::new);
		}
	}

	/**
	 * Adds specific subsytem as being selected or not. If selected is true, the
	 * FECs from the specific subsystem will be included in the search. If
	 * selected is false, the FECs from the subsystem will be excluded from the
	 * search result.
	 *
	 * @param subsystem
	 *            a subsystem name
	 * @param selected
	 *            if true, the FECs from specified subsystem will be included in
	 *            the search result.
	 */
	public synchronized void setSubsystem(String subsystem, boolean selected) {
		// Returns early when the subsystem already has the requested state; an absent entry counts
		// as a change.
		if (selectedSubsystems.get(subsystem) != null && selectedSubsystems.get(subsystem).booleanValue() == selected)
			return;
		// Copied before the mutation so listeners receive distinct old and new maps; the new value
		// is the live map.
		Map<String, Boolean> oldValue = new HashMap<>(getSubsystemsSelection());
		selectedSubsystems.put(subsystem, selected);
		firePropertyChange("subsystemsSelection", oldValue, selectedSubsystems);
		refresh();
	}

	/*
	 * Clears the value fecData and updates the fecData variable. as a result the
	 * refresh sequence is started
	 */
	private void refresh() {
		// Clears the table at once and leaves the actual search to the refresher thread after the
		// quiet period.
		setFECData(null, false);
		requestRefresh = System.currentTimeMillis();
	}

	/**
	 * Sets the selection of the subsystems used in the search. Use
	 * {@link #setSubsystem(String, boolean)} to change a single subsystem.
	 *
	 * @param subsystems
	 *            a map of subsystem names to their selection state
	 */
	public void setSubsystemsSelection(Map<String, Boolean> subsystems) {
		if (subsystems == null)
			subsystems = new HashMap<>();
		Map<String, Boolean> oldValue = new HashMap<>(getSubsystemsSelection());
		selectedSubsystems = subsystems;
		firePropertyChange("subsystemsSelection", oldValue, selectedSubsystems);
		refresh();
	}

	/**
	 * Returns the subsystems selection.
	 *
	 * @return map of selected subsystems
	 */
	public Map<String, Boolean> getSubsystemsSelection() {
		return selectedSubsystems;
	}

	/**
	 * Sets selected FEC. The corresponding data will be read simultaneously.
	 *
	 * @param server
	 *            - FEC or FEC device server to be used for selection.
	 */
	public void setSelectedFEC(TableData server) {
		// The FEC's own device server name becomes the server to select once the debug data
		// arrives.
		setSelectedFEC(server, server != null ? server.getDSName() : null);
	}

	/**
	 * Sets selected FEC. The corresponding data will be read simultaneously.
	 * The fec to select is decides based on the FEC non-orthodox device server
	 * passed as deviceServer
	 *
	 * @param server
	 *            - FEC or FEC device server to be used for selection.
	 * @param deviceServer
	 *            the non-orthodox device server to select
	 */
	public void setSelectedFEC(TableData server, String deviceServer) {
		// Re-selecting the same FEC runs a pending ping and applies the device server directly,
		// without reloading debug data.
		if (Objects.equals(selectedFEC, server)) {
			if (pingNeedsToBeExecuted)
				pingAll();
			setSelectedServer(deviceServer);
			return;
		}
		TableData oldValue = selectedFEC;
		selectedFEC = server;
		firePropertyChange("selectedFEC", oldValue, selectedFEC);
		// On a real change only a cleared FEC clears the server; otherwise the server is chosen
		// when DebugDataQuery publishes, and only with advanced features on.
		if (selectedFEC == null)
			setSelectedServer(null);
		if (advancedFeatures)
			readDebugData(deviceServer);
	}

	/**
	 * Returns selected FEC.
	 *
	 * @return the selected fec if any. Null otherwise.
	 */
	public TableData getSelectedFEC() {
		return selectedFEC;
	}

	/**
	 * Sets selected context.
	 *
	 * @param context
	 *            to be used to select.
	 */
	public void setSelectedContext(String context) {
		if (Objects.equals(selectedContext, context))
			return;
		// Contexts are loaded on first use, since a context can be set before the list is
		// requested.
		if (availableContexts == null)
			initializeContexts();
		String oldValue = selectedContext;
		selectedContext = context;
		firePropertyChange("selectedContext", oldValue, selectedContext);
		// The empty array shows that the subsystem query for the new context is pending until it
		// publishes.
		setAvailableSubsystems(new Subsystem[0]);
		initializeSubsystems(context);
	}

	private void initializeSubsystems(String context) {
		// abortAll on the general executor stops every running query, not only an earlier
		// subsystem query, before the new one is queued.
		getExecutorService().abortAll();
		getExecutorService().execute(new SubsystemQuery(context), 10000);
	}

	private void setAvailableSubsystems(Subsystem[] subsystems) {
		if (Arrays.equals(availableSubsystems, subsystems))
			return;
		Subsystem[] oldValue = availableSubsystems;
		availableSubsystems = subsystems;
		firePropertyChange("availableSubsystems", oldValue, availableSubsystems);
	}

	/**
	 * Returns list of subsystems found in the current context. The value is
	 * updates as a result of non-blocking call to TINE at the moment when
	 * context is changed.
	 *
	 * @return list of subsystems; may be null if the query failed or was not run.
	 */
	public Subsystem[] getAvailableSubsystems() {
		return availableSubsystems;
	}

	/**
	 * Returns a list of selected subsystems. Selected means that value of the
	 * corresponding element is true.
	 *
	 * @return array of strings representing the selected subsystems.
	 */
	String[] getOnlySelectedSubsystem() {
		List<String> sub = new ArrayList<>();
		// Names whose value is true are returned; the order follows the map's iteration and only
		// affects the grouping before the FEC list is sorted.
		if (selectedSubsystems == null)
			return sub.toArray(new String[sub.size()]);
		Iterator<String> subsystems = selectedSubsystems.keySet().iterator();
		while (subsystems.hasNext()) {
			String name = subsystems.next();
			if (selectedSubsystems.get(name).booleanValue())
				sub.add(name);
		}
		return sub.toArray(new String[sub.size()]);
	}

	private void readDebugData(String selectedDeviceServer) {
		// Cleared first so the GUI drops the previous FEC's details while the new query runs.
		setDebugData(null, null);
		if (selectedFEC == null)
			return;
		if (selectedContext == null)
			return;
		// Readers of the previous server are dropped so their results cannot mix with the new
		// FEC's.
		getExecutorService().removeTasks(LogFileTransportHandler.class);
		getExecutorService().removeTasks(GetLogFilesTransportHandler.class);
		getExecutorService().removeTasks(ActivityTransportHandler.class);
		getExecutorService().removeTasks(GetCommandsHandler.class);
		getExecutorService().removeTasks(GetHistoriesTransportHandler.class);
		getExecutorService().removeTasks(SettingsHandler.class);
		getExecutorService().removeTasks(StatsTransportHandler.class);
		getExecutorService().removeTasks(ReadClientsHandler.class);
		getExecutorService().removeTasks(ReadContractsHandler.class);
		getExecutorService().removeTasks(AlarmTransportHandler.class);
		getExecutorService().removeTasks(NAlarmTransportHandler.class);
		getExecutorService().removeTasks(SinglePingThread.class);
		getSinglePingExecutorService().removeTasks(SinglePingThread.class);
		getExecutorService().removeTasks(DebugDataQuery.class);
		execute(new DebugDataQuery(selectedContext, selectedFEC, selectedDeviceServer), PING_TIMEOUT);

	}

	private void setDebugData(DebugData data, String selectedServer) {
		if (Objects.equals(debugData, data))
			return;
		DebugData oldValue = getDebugData();
		debugData = data;
		// While listeners handle the new debug data, setSelectedServer calls they make are
		// ignored; the server passed here is applied afterwards. Example: setDebugData(d, "SRV1")
		// lets listeners see d, then selects SRV1.
		if (selectedServer != null)
			ignoreServerSetting = true;
		firePropertyChange("debugData", oldValue, getDebugData());
		ignoreServerSetting = false;
		if (selectedServer != null)
			setSelectedServer(selectedServer);
	}

	/*
	 * Sets the selected module as well as makes a selection of the server
	 */
	void setSelectedModule(EqpModule module) {
		// module must not be null; its server becomes the selected server.
		selectedModule = module;
		setSelectedServer(module.server);
	}

	EqpModule getSelectedModule() {
		return selectedModule;
	}

	/**
	 * Sets selected server name. If device server is selected and the FEC is
	 * known, the related data will be reset and, if advanced features are
	 * enabled, loaded.
	 *
	 * @param deviceServer
	 *            name of the device server to be set.
	 */
	public void setSelectedServer(String deviceServer) {
		// Also returns while setDebugData is firing, so the debug data's server wins over
		// selections made by listeners.
		if (Objects.equals(selectedServer, deviceServer) || ignoreServerSetting)
			return;
		String oldValue = selectedServer;
		selectedServer = deviceServer;
		firePropertyChange("selectedServer", oldValue, selectedServer);

		// All per-server results are cleared before new reads start; histories and settings are
		// cleared by readHistories and readSettings instead.
		setSelectedLogFile(null);
		setActivityData(null);
		setAlarmData(null);
		setAlarmDefinitionsData(null);
		setAlarmWatchTableData(null);
		setLogFileData(null);
		setLogFiles(null);
		setNAlarmData(null);
		setServerClients(null);
		setServerContracts(null);
		setCommands(null);
		setStatsData(null);
		// Alarms, alarm definitions and the watch table are not started here; setNAlarmData starts
		// them when the first alarm counts arrive.
		if (advancedFeatures) {
			if (pingNeedsToBeExecuted)
				pingAll();
			startActivityPoll();
			refreshClients();
			refreshContracts();
			startNAlarmPool();
			readLogFiles();
			readStatsData();
			readHistories();
			readSettings();
			readCommands();
		}
	}

	private void setServerClients(TClientStruct[] data) {
		// Element-wise comparison suppresses events when an equal array arrives.
		if (Arrays.equals(clients, data))
			return;
		TClientStruct[] old = clients;
		clients = data;
		firePropertyChange("serverClients", old, clients);

	}

	/**
	 * Returns list of clients attached to the selected server. Note that this
	 * method returns null if server clients are not counted or in case of a
	 * failure.
	 *
	 * @return list of clients attached to the currently selected server.
	 */
	public TClientStruct[] getServerClients() {
		return clients;
	}

	private void setServerContracts(TContractStruct[] data) {
		if (Arrays.equals(contracts, data))
			return;
		TContractStruct[] old = contracts;
		contracts = data;
		firePropertyChange("serverContracts", old, contracts);
	}

	/**
	 * Returns list of existing contracts for the selected server. Note that
	 * this method returns null if server clients/contracts are not counted or
	 * in case of a failure.
	 *
	 * @return array of {@link TContractStruct} for the selected server.
	 */
	public TContractStruct[] getServerContracts() {
		return contracts;
	}

	/**
	 * Set the importance level to search for the FECs. Refer to the {@link #FEC_IMPORTANCE}
	 * for possible values.
	 *
	 * @param classification
	 *            importance level to be set
	 */
	public void setFecImportance(String classification) {
		// A change schedules a new search through the refresher thread.
		if (Objects.equals(importance, classification))
			return;
		String oldValue = importance;
		importance = classification;
		firePropertyChange("fecImportance", oldValue, importance);
		refresh();
	}

	/**
	 * Returns currently set fec importance
	 *
	 * @return string fec importance constant. One of the {@link #FEC_IMPORTANCE}.
	 */
	public String getFecImportance() {
		return importance;
	}

	/**
	 * Returns currently selected server.
	 *
	 * @return the selected server name or null if no server is selected.
	 */
	public String getSelectedServer() {
		return selectedServer;
	}

	private void readLogFiles() {
		// Without a server the old subscription is closed, which leaves logFiles as an empty
		// array.
		if (selectedContext == null || selectedServer == null) {
			if (getLogFilesHandler != null)
				getLogFilesHandler.closeLink();
		} else {

			getExecutorService().removeTasks(LogFileTransportHandler.class);
			getExecutorService().removeTasks(GetLogFilesTransportHandler.class);
			if (getLogFilesHandler != null)
				getLogFilesHandler.closeLink();
			// The selected FEC is passed because the callback reads its OS to choose the default
			// log name.
			getLogFilesHandler = new GetLogFilesTransportHandler(selectedFEC, selectedContext, selectedServer);
			execute(getLogFilesHandler, 10000L);
		}
	}

	/*
	 * reads log file data from the FEC
	 */
	void readLogFileData() {
		// debugData is required because its OS decides how the file is addressed.
		if (selectedContext == null || selectedServer == null || selectedLogFile == null || debugData == null) {
			if (logFilesHandler != null)
				logFilesHandler.closeLink();
			setLogFileData(null);
		} else {
			getExecutorService().removeTasks(LogFileTransportHandler.class);
			if (logFilesHandler != null)
				logFilesHandler.closeLink();
			logFilesHandler = new LogFileTransportHandler(selectedContext, selectedServer, selectedLogFile,
					debugData.getOs(), logFileDepth);
			execute(logFilesHandler, 10000L);
		}
	}

	private void readHistories() {
		if (selectedContext != null && selectedServer != null) {
			// Cleared before the new read so the GUI does not show the previous server's
			// histories.
			setHistories(null);
			getExecutorService().removeTasks(GetHistoriesTransportHandler.class);
			if (getHistoriesHandler != null)
				getHistoriesHandler.closeLink();
			getHistoriesHandler = new GetHistoriesTransportHandler(selectedContext, selectedServer);
			execute(getHistoriesHandler, 10000L);
		} else if (getHistoriesHandler != null)
			getHistoriesHandler.closeLink();

	}

	private void readSettings() {
		if (selectedContext == null || selectedServer == null) {
			if (settingsHandler != null)
				settingsHandler.closeLink();
		} else {
			setSettings(null);
			getExecutorService().removeTasks(SettingsHandler.class);
			if (settingsHandler != null)
				settingsHandler.closeLink();
			settingsHandler = new SettingsHandler(selectedContext, selectedServer);
			execute(settingsHandler, 10000L);
		}
	}

	/**
	 * Reads the statistics data for the server and send it to the property
	 * listeners.
	 */
	private void readStatsData() {
		if (selectedContext == null || selectedServer == null) {
			// Without a server the statistics are cleared as well as the link closed.
			if (statsHandler != null)
				statsHandler.closeLink();
			setStatsData(null);
		} else {
			getExecutorService().removeTasks(StatsTransportHandler.class);
			if (statsHandler != null)
				statsHandler.closeLink();
			statsHandler = new StatsTransportHandler(selectedContext, selectedServer);
			execute(statsHandler, 10000L);
		}

	}

	/**
	 * Synchronized so two selections cannot interleave closing the old handler and storing the new
	 * one.
	 */
	private synchronized void startActivityPoll() {
		if (selectedContext == null || selectedServer == null) {
			if (activityHandler != null)
				activityHandler.closeLink();
		} else {
			getExecutorService().removeTasks(ActivityTransportHandler.class);
			if (activityHandler != null)
				activityHandler.closeLink();
			activityHandler = new ActivityTransportHandler(selectedContext, selectedServer);
			execute(activityHandler, 10000L);
		}

	}

	private synchronized void readCommands() {
		if (selectedContext == null || selectedServer == null) {
			if (commandsHandler != null)
				commandsHandler.closeLink();
		} else {
			getExecutorService().removeTasks(GetCommandsHandler.class);
			if (commandsHandler != null)
				commandsHandler.closeLink();
			commandsHandler = new GetCommandsHandler(selectedContext, selectedServer);
			execute(commandsHandler, 10000L);
		}
	}

	private void startNAlarmPool() {
		if (selectedContext == null || selectedServer == null) {
			if (nAlarmHandler != null)
				nAlarmHandler.closeLink();
		} else {
			getExecutorService().removeTasks(NAlarmTransportHandler.class);
			if (nAlarmHandler != null)
				nAlarmHandler.closeLink();
			// The selected FEC lets the handler skip a server already found inactive.
			nAlarmHandler = new NAlarmTransportHandler(selectedContext, selectedServer, selectedFEC);
			execute(nAlarmHandler, 10000L);
		}
	}

	private void readAlarms() {
		// Called from setNAlarmData; replaces the running alarm subscription with a new one.
		if (selectedContext == null || selectedServer == null) {
			if (alarmHandler != null)
				alarmHandler.closeLink();
		} else {
			getExecutorService().removeTasks(AlarmTransportHandler.class);
			if (alarmHandler != null)
				alarmHandler.closeLink();
			alarmHandler = new AlarmTransportHandler(selectedContext, selectedServer);
			execute(alarmHandler, 10000L);
		}
	}

	private void readAlarmDefinitions() {
		if (selectedContext == null || selectedServer == null) {
			if (alarmDefsHandler != null)
				alarmDefsHandler.closeLink();
		} else {
			getExecutorService().removeTasks(AlarmDefinitionsTransportHandler.class);
			if (alarmDefsHandler != null)
				alarmDefsHandler.closeLink();
			alarmDefsHandler = new AlarmDefinitionsTransportHandler(selectedContext, selectedServer);
			execute(alarmDefsHandler, 10000L);
		}
	}

	private void readAlarmWatchTable() {
		if (selectedContext == null || selectedServer == null) {
			if (alarmWatchTableHandler != null)
				alarmWatchTableHandler.closeLink();
		} else {
			getExecutorService().removeTasks(AlarmWatchTableTransportHandler.class);
			if (alarmWatchTableHandler != null)
				alarmWatchTableHandler.closeLink();
			alarmWatchTableHandler = new AlarmWatchTableTransportHandler(selectedContext, selectedServer);
			execute(alarmWatchTableHandler, 10000L);
		}
	}

	/**
	 * Return an executor service to execute some tasks on a separate thread.
	 * The service is lazily initialized if needed when this method is called.
	 *
	 * @return the executor service for the async methods
	 */
	@Override
	public synchronized TimeoutExecutor getExecutorService() {
		// Lazily created; like the ping executors, a new one clears the engine's aborted flag.
		if (executorService == null) {
			executorService = new TimeoutExecutor();
			aborted = false;
		}
		return (TimeoutExecutor) executorService;
	}

	void execute(RunnableTask r, long timeout) {
		// Submission failures are reported instead of thrown, so callers continue their sequence
		// of reads.
		try {
			getExecutorService().execute(r, timeout);
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Returns the debugging information with regards to the FEC
	 * currently attached to.
	 *
	 * @return {@link DebugData} if available or null otherwise
	 */
	public DebugData getDebugData() {
		return debugData;
	}

	private void setLogFiles(String[] files) {
		String[] old = logFiles;
		// A null old value bypasses the comparison, so the first call always fires; a null list is
		// stored as an empty array.
		if (old != null && Arrays.equals(files, old))
			return;
		if (files != null) {
			logFiles = files;
		} else {
			logFiles = new String[0];
		}
		firePropertyChange("logFiles", old, logFiles);
	}

	private void setLogFileData(String data) {
		// Objects.equals treats two nulls as equal, so clearing an already empty log fires
		// nothing.
		if (Objects.equals(logFileData, data))
			return;
		String old = logFileData;
		logFileData = data;
		firePropertyChange("logFileData", old, logFileData);
	}

	/**
	 * Returns the data for currently selected log file.
	 *
	 * @return string log file data
	 */
	public String getLogFileData() {
		return logFileData;
	}

	/**
	 * Returns the log files list.
	 *
	 * @return the log files list obtained from the server if any. Or the empty
	 *         array otherwise
	 */
	public String[] getLogFiles() {
		return logFiles;
	}

	/**
	 * Causes to re-read all the available log files. File refresh method can be
	 * used as well.
	 *
	 * @param reloadFile
	 *            if true, the selection of the log file is cleared.
	 */
	public void refreshLogFiles(boolean reloadFile) {
		// Clearing the selection first also clears the shown log data through readLogFileData.
		if (reloadFile)
			setSelectedLogFile(null);
		readLogFiles();
	}

	private void setHistories(History[] histories) {
		// A null argument is stored as an empty array, while listeners receive the argument
		// itself.
		if (Arrays.equals(this.histories, histories))
			return;
		History[] old = this.histories;
		if (histories != null) {
			this.histories = histories;
		} else {
			this.histories = new History[0];
		}
		firePropertyChange("histories", old, histories);
	}

	/**
	 * Returns histories received from the FEC server if any.
	 *
	 * @return the histories list obtained from the server. If histories cannot
	 *         be obtain or were not supported by the server, an empty array will
	 *         be returned.
	 */
	public History[] getHistories() {
		return histories;
	}

	/**
	 * Causes to re-read the histories from the server.
	 */
	public void refreshHistories() {
		readHistories();
	}

	/**
	 * Causes to re-read the server statistics.
	 */
	public void refreshStats() {
		readStatsData();
	}

	/**
	 * Causes to re-read the server clients
	 */
	public void refreshClients() {
		getExecutorService().removeTasks(ReadClientsHandler.class);
		// Runs even with nothing selected; the handler then returns at once because of its null
		// guards.
		execute(new ReadClientsHandler(selectedContext, selectedFEC, selectedServer), 10000L);
	}

	/**
	 * Causes to re-read the server contracts
	 */
	public void refreshContracts() {
		getExecutorService().removeTasks(ReadContractsHandler.class);
		execute(new ReadContractsHandler(selectedContext, selectedFEC, selectedServer), 10000L);
	}

	private void setCommands(Command[] data) {
		if (Arrays.equals(commands, data))
			return;
		Command[] old = commands;
		commands = data;
		firePropertyChange("commands", old, commands);
	}

	/**
	 * Returns the commands list.
	 *
	 * @return the commands list obtained from the server. If commands cannot be
	 *         obtained or were not supported by the server, null will be
	 *         returned.
	 */
	public Command[] getCommands() {
		return commands;
	}

	/**
	 * Causes to re-read the command list
	 */
	public void refreshCommands() {
		readCommands();
	}

	private void setSettings(String[] data) {
		if (Arrays.equals(settings, data))
			return;
		String[] old = settings;
		settings = data;
		firePropertyChange("settings", old, settings);
	}

	/**
	 * Returns settings from the server.
	 *
	 * @return string setting descriptions obtained from the server. Returns
	 *         null if settings were not supported by the server or could not be
	 *         obtained.
	 */
	public String[] getSettings() {
		return settings;
	}

	/**
	 * Causes to re-read the settings
	 */
	public void refreshSettings() {
		readSettings();
	}

	private void setAlarmData(String[] data) {
		if (Arrays.equals(alarmData, data))
			return;
		String[] old = alarmData;
		alarmData = data;
		firePropertyChange("alarmData", old, alarmData);
	}

	/**
	 * Returns the data from the ALARMS property of the FEC
	 * currently selected server.
	 *
	 * @return the content of the ALARMS property if any received from the
	 *         server.
	 */
	public String[] getAlarmData() {
		return alarmData;
	}

	private void setAlarmWatchTableData(String[] data) {
		if (Arrays.equals(alarmWatchTableData, data))
			return;
		String[] old = alarmWatchTableData;
		alarmWatchTableData = data;
		firePropertyChange("alarmWatchTableData", old, alarmWatchTableData);
	}

	/**
	 * Returns the data from the ALMWATCHTBL property of the FEC
	 * currently selected server.
	 *
	 * @return the content of the ALMWATCHTBL property if any received from the
	 *         server.
	 */
	public String[] getAlarmWatchTableData() {
		return alarmWatchTableData;
	}

	private void setAlarmDefinitionsData(String[] data) {
		if (Arrays.equals(alarmDefinitionsData, data))
			return;
		String[] old = alarmDefinitionsData;
		alarmDefinitionsData = data;
		firePropertyChange("alarmDefinitionsData", old, alarmDefinitionsData);
	}

	/**
	 * Returns the data from the ALMDEFS property of the FEC
	 * currently selected server.
	 *
	 * @return the content of the ALMDEFS property if any received from the
	 *         server.
	 */
	public String[] getAlarmDefinitionsData() {
		return alarmDefinitionsData;
	}

	private void setNAlarmData(int[] data) {
		// The first non-null counts after null start the alarm, definition and watch table
		// readers; later updates reread only the alarms, and only when element 0 or 1 changes.
		// Example: {3, 1, ...} followed by {4, 1, ...} rereads the alarms.
		if (Arrays.equals(nAlarmData, data))
			return;
		int[] old = nAlarmData;
		nAlarmData = data;
		firePropertyChange("nAlarmData", old, nAlarmData);
		if (old == null && data != null) {
			readAlarms();
			readAlarmDefinitions();
			readAlarmWatchTable();
		} else if (old != null && data != null) {
			if (old[0] != data[0] || old[1] != data[1]) {
				readAlarms();
			}
		}
	}

	/**
	 * Returns the data from the NALARM property. See also the
	 * {@link #getActivityData()}
	 *
	 * @return the content of the NALARMS property if any received from the
	 *         server.
	 */
	public int[] getNAlarmData() {
		return nAlarmData;
	}

	private void setStatsData(int[] data) {
		if (Arrays.equals(statsData, data))
			return;
		int[] old = statsData;
		statsData = data;
		firePropertyChange("statsData", old, statsData);
	}

	/**
	 * Returns the content of the SRVSTATS property see also the {@link #getDebugData()}
	 *
	 * @return the content of the SRVSTATS property if any (available only if
	 *         advanced features were enabled)
	 */
	public int[] getStatsData() {
		return statsData;
	}

	private void setActivityData(Activity data) {
		// Activity comparison uses Activity.equals, so an update equal to the last one fires
		// nothing.
		if (Objects.equals(activityData, data))
			return;
		Activity old = activityData;
		activityData = data;
		firePropertyChange("activityData", old, activityData);
	}

	/**
	 * Returns the content of the ACTIVITY property this is available
	 * only if advanced features were enabled for the engine. See also the
	 * {@link #getNAlarmData()},{@link #getDebugData()}
	 *
	 * @return the content of the ACTIVITY property
	 */
	public Activity getActivityData() {
		return activityData;
	}

	/**
	 * Returns the selected context (domain)
	 *
	 * @return string defining the selected context. Returns null if context was
	 *         not selected
	 */
	public String getSelectedContext() {
		return selectedContext;
	}

	/**
	 * Sets log file name to read data from
	 *
	 * @param logFile
	 *            name of file to read. If the file name is null, the log file
	 *            data will be set to null.
	 */
	public void setSelectedLogFile(String logFile) {
		// Any change rereads the log data, which clears it when the name is null.
		if (Objects.equals(selectedLogFile, logFile))
			return;
		String old = selectedLogFile;
		selectedLogFile = logFile;
		firePropertyChange("selectedLogFile", old, selectedLogFile);
		readLogFileData();
	}

	/**
	 * Selects default log file
	 */
	void setDefaultLogFile() {
		// The platform default is selected only when the server listed it; otherwise the selection
		// is cleared.
		if (debugData == null) {
			setSelectedLogFile(null);
			return;
		}
		boolean isJava = debugData.getOs().toLowerCase().startsWith("java");
		String log;
		if (isJava)
			log = DEFAULT_JAVA_FEC_LOG;
		else
			log = DEFAULT_FEC_LOG;
		if (logFiles != null) {
			for (int i = 0; i < logFiles.length; i++) {
				if (logFiles[i].equals(log)) {
					setSelectedLogFile(log);
					return;
				}
			}
		}
		setSelectedLogFile(null);
	}

	/**
	 * Gets currently selected log file name
	 *
	 * @return string log file name. If none selected, returns null
	 */
	public String getSelectedLogFile() {
		return selectedLogFile;
	}

	/**
	 * Sets the depth to be used to show the log file in
	 *
	 * @param depth
	 *            number of lines to show.
	 */
	public void setLogFileDepth(int depth) {
		// Fires and rereads the log even when the depth is unchanged.
		int old = logFileDepth;
		logFileDepth = depth;
		firePropertyChange("logFileDepth", old, logFileDepth);
		readLogFileData();
	}

	/**
	 * Returns number of lines that will be shown on the log file
	 *
	 * @return number of lines to be shown.
	 */
	public int getLogFileDepth() {
		return logFileDepth;
	}

	/**
	 * Define if advanced features must be enables or disabled. If enabled, the
	 * engine a is supposed to read alarms, activity, stats, log files, commands
	 * and the like.
	 *
	 * @param advancedFeatures
	 *            flag to enable or disable advanced features.
	 */
	public synchronized void setAdvancedFeaturesOn(boolean advancedFeatures) {
		this.advancedFeatures = advancedFeatures;
		// Turning on reloads the debug data without a server, so the current server selection is
		// kept.
		if (this.advancedFeatures) {
			readDebugData(null);
		} else {
			// Turning off closes the subscription handlers; one-shot readers and the single ping
			// are left as they are.
			if (activityHandler != null)
				activityHandler.closeLink();
			if (nAlarmHandler != null)
				nAlarmHandler.closeLink();
			if (alarmHandler != null)
				alarmHandler.closeLink();
			if (alarmDefsHandler != null)
				alarmDefsHandler.closeLink();
			if (alarmWatchTableHandler != null)
				alarmWatchTableHandler.closeLink();
		}
	}

	/**
	 * Sets the fec mode
	 *
	 * @param mode
	 *            if true the searches are performed for FECs. Dedicated
	 *            servers otherwise
	 */
	public void setFecMode(boolean mode) {
		if (fecMode == mode) {
			return;
		}
		fecMode = mode;
		// The old value is derived as the negation because the field has just changed.
		firePropertyChange("fecMode", !fecMode, fecMode);
		refresh();
	}

	/**
	 * Returns the fec mode
	 *
	 * @return true if the fec mode was selected
	 */
	public boolean isFecMode() {
		return fecMode;
	}

	/**
	 * Returns the array of available contexts
	 *
	 * @return contexts or empty array of TINE is not accessible or it contains
	 *         no contexts
	 */
	public String[] getAvailableContexts() {
		if (availableContexts == null)
			initializeContexts();
		return availableContexts;
	}

	private void initializeContexts() {
		String[] oldValue = this.availableContexts;
		String[] availableContexts = TQuery.getContexts();
		// One retry when the first call gives nothing; a failed lookup ends as an empty array so
		// callers never see null.
		if (availableContexts == null || availableContexts.length == 0) {
			availableContexts = TQuery.getContexts();
		}
		if (availableContexts != null)
			Arrays.sort(availableContexts, comparator);
		else
			availableContexts = new String[0];
		this.availableContexts = availableContexts;
		firePropertyChange("availableContexts", oldValue, this.availableContexts);
	}

	/**
	 * Generates server built in report.
	 */
	public void generateServerReport() {
		String context = getSelectedContext();
		String server = getSelectedServer();
		// Uses the current selection, which may be null.
		new ServerReportDialog(this, application, context, server).showReport();
	}

	/**
	 * Attaches to the currently selected FEC.
	 */
	public void attachFEC() {
		String context = getSelectedContext();
		String server = getSelectedServer();
		if (context == null || server == null) {
			JOptionPane.showMessageDialog(application, "Select a server to attach to.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		AttachFEC attachFEC = new AttachFEC(this);
		attachFEC.setLocationRelativeTo(application);
		attachFEC.setVisible(true);
		// The dialog is shown first; the connection attempt runs on the general executor so the
		// GUI thread is not blocked.
		getExecutorService().execute(() -> attachFEC.connect(context, server));
	}

	/**
	 * Returns the parent application GUI component for the service
	 *
	 * @return the application
	 */
	@Override
	public JFrame getApplication() {
		return application;
	}

	/**
	 * Adds the {@link PingListener} listener
	 *
	 * @param listener
	 *            listener to add
	 */
	public void addPingListener(PingListener listener) {
		pingListeners.add(listener);
	}

	/**
	 * Adds the {@link PingAllListener} listener
	 *
	 * @param listener
	 *            listener to add
	 */
	public void addPingAllListener(PingAllListener listener) {
		pingAllListeners.add(listener);
	}

	/**
	 * Sets the show active flag. If false, only the inactive FECs are returned
	 * and the FECs are pinged continuously.
	 *
	 * @param show
	 *            flag
	 */
	public void setShowActive(boolean show) {
		if (showActive == show)
			return;
		showActive = show;
		firePropertyChange("showActive", !showActive, showActive);
		// Showing only inactive FECs turns on continuous pinging so their state keeps updating;
		// showing all turns it off.
		if (showActive)
			setPingContinuously(false);
		else
			setPingContinuously(true);
	}

	/**
	 * Sets the ping contionuously flag. If contionuously ping is true, a ping all should be started every 2 min.
	 *
	 * @param continuously flag
	 */
	public void setPingContinuously(boolean continuously) {
		if (pingContinuously == continuously)
			return;
		pingContinuously = continuously;
		// Starting creates the timer if needed; stopping cancels it and drops it, so the next
		// start schedules on a new Timer.
		if (pingContinuously) {
			startContinuousPingTimer();
		} else {
			cancelContinuousPingTimer();
		}
		firePropertyChange("pingContinuously", !pingContinuously, pingContinuously);
	}

	/**
	 * Returns the continuously ping flag
	 *
	 * @return the value of the flag
	 */
	public boolean getPingContinuously() {
		return pingContinuously;
	}

	/**
	 * Set the ping new FECs flag. If true, newly loaded FECs are pinged when a
	 * FEC or server is selected.
	 *
	 * @param pingNew
	 *            flag
	 */
	public void setPingNewFecs(boolean pingNew) {
		pingNewFecs = pingNew;
	}

	/**
	 * Engine-wide abort flag: it stops abortAll from running twice, mutes ping-all events in
	 * PingThread and is cleared whenever an executor is created lazily.
	 */
	private boolean aborted = false;

	/**
	 * Tries to abort all of the running background tasks.
	 */
	@Override
	public void abortAll() {
		/*
		 * doesn't make sense to run it more than once
		 */
		if (aborted)
			return;
		// The flag is set before the worker starts, so a second call during the abort returns at
		// once.
		aborted = true;
		Thread t = new Thread(() -> {
			try {
				getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Aborting...");
				abortPing();
				getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Ping aborted. Closing links...");
				abortQueries();
				getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Links closed. Reinitializing...");
				// Both ping executors are shut down and dropped; the next use creates new ones and
				// clears the aborted flag.
				getPingExecutorService().shutDown();
				getSinglePingExecutorService().shutDown();
				singlePingExecutorService = null;
				pingExecutorService = null;
				aborted = true;
				getStateMachine().setState(State.ApplicationState.NORMAL, "Aborted.");
			} catch (Exception e) {
				reportException(e);
			} finally {
				// The state machine is reset whether or not the abort succeeded.
				getStateMachine().reset();
			}
		}, "Abort Everything");
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();

	}

	protected void firePingAllAborted(PingAllEvent e) {
		for (PingAllListener l : pingAllListeners) {
			l.pingAllAborted(e);
		}
	}

	private void abortPing() {
		getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Aborting ping...");
		// The general executor is included in case a PingThread was submitted there.
		getExecutorService().removeTasks(PingThread.class);
		getExecutorService().abortCurrent(PingThread.class);
		getPingExecutorService().removeTasks(PingThread.class);
		getPingExecutorService().abortCurrent(PingThread.class);
		getSinglePingExecutorService().removeTasks(SinglePingThread.class);
		getSinglePingExecutorService().abortCurrent(SinglePingThread.class);
		getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Ping all aborted.");
		// Pings already handed to Ping objects keep running on their own, so each is aborted
		// directly under the list's lock.
		synchronized (pingObjects) {
			for (Ping p : pingObjects) {
				getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Abort ping of " + p.getServer());
				p.abort();
			}
		}
	}

	/**
	 * Returns the show active flag.
	 *
	 * @return flag's value;
	 */
	public boolean getShowActive() {
		return showActive;
	}

	/**
	 * Method called when server has been marked as active or inactive
	 *
	 * @param e
	 *            the event that occurred during ping
	 */
	protected void fireActiveChanged(PingAllEvent e) {
		for (PingAllListener l : pingAllListeners) {
			l.activeChanged(e);
		}
	}

	/**
	 * Method called when ping task has completed
	 *
	 * @param e
	 *            the event that occurred during ping
	 */
	protected void firePingAllCompleted(PingAllEvent e) {
		for (PingAllListener l : pingAllListeners) {
			l.pingAllCompleted(e);
		}
	}

	/**
	 * Method called when ping task has started
	 *
	 * @param e
	 *            the event that occurred during ping
	 */
	protected void firePingAllStarted(PingAllEvent e) {
		for (PingAllListener l : pingAllListeners) {
			l.pingAllStarted(e);
		}
	}

	/**
	 * Pings a single server.
	 *
	 * @param data
	 * @param serverName
	 * @param serverAddress
	 * @param hostName
	 */
	public synchronized void ping(TableData data, String serverName, String serverAddress, String hostName) {
		// A new single ping replaces queued and running ones and gets 5 s.
		getSinglePingExecutorService().removeTasks(SinglePingThread.class);
		getSinglePingExecutorService().abortCurrent(SinglePingThread.class);
		getSinglePingExecutorService()
		.execute(new SinglePingThread(data, serverName, getController(), serverAddress, hostName), 5000L);
	}

	/**
	 * Generates report for the context.
	 */
	public void generateContextReport() {
		// Uses the list as currently filtered by showActive.
		TableData[] fecs = getFECData();
		if (fecs == null || fecs.length == 0) {
			JOptionPane.showMessageDialog(getApplication(), "There are no fecs to generated the report for.",
					"Generate Report", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Generation runs only after confirmation, on the general executor.
		if (JOptionPane.showConfirmDialog(getApplication(),
				"You are about to generate a report for " + fecs.length
				+ " FECs. The report\ngeneration might take a while. Are you sure you want to do this?",
						"Generate Report", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			getExecutorService().execute(new ReportGenerator(this, fecs));
		}
	}

	/**
	 * Controls the system.
	 *
	 * @param owner
	 *            the owner component of the procedure
	 * @param data
	 *            the FEC to use
	 * @param serverName
	 *            server name to control
	 * @param serverAddress
	 *            the server name address
	 * @param cb
	 *            the callback that receives the result of the operation
	 */
	public void control(Component owner, TableData data, String serverName, String serverAddress,
			ControllerCallback cb) {
		// The control call runs on the system executor so a slow remote operation does not block
		// the caller; the callback is invoked on that worker thread.
		getSystemExecutorService().execute(() -> {
			Controller.Message m = getController().control(owner, data.getQuery().getOs(), data.getContext(),
					data.getDSName(), serverName, serverAddress);
			if (m.isSuccessful)
				cb.done(m.message);
			else
				cb.error(m.message);
		});

	}

	/**
	 * Restarts the system.
	 *
	 * @param owner
	 *            the component calling the operation.
	 * @param data
	 *            the FEC to be rebooted
	 * @param deviceName
	 *            device name
	 * @param serverName
	 *            server name to restart
	 * @param serverAddress
	 *            the server name address
	 * @param cb
	 *            the callback to call with the result of the operation
	 */
	public void restart(Component owner, TableData data, String deviceName, String serverName, String serverAddress,
			ControllerCallback cb) {
		getSystemExecutorService().execute(() -> {
			Controller.Message m = getController().restart(owner, data.getQuery().getOs(), data.getContext(),
					deviceName, serverName, serverAddress);
			if (m.isSuccessful)
				cb.done(m.message);
			else
				cb.error(m.message);
		});

	}

	/**
	 * A new DefaultController per call, so no controller state is shared between operations.
	 */
	Controller getController() {
		return new DefaultController();
	}

	private ThreadPoolExecutor getSystemExecutorService() {
		if (systemExecutor == null) {
			ThreadFactory factory = new TINEThreadFactory("TINE-System-Commands", false, true);
			// With an unbounded queue a ThreadPoolExecutor does not grow past its core size, so
			// system commands run one at a time on a single thread.
			systemExecutor = new ThreadPoolExecutor(1, 2, 0, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(),
					factory) {
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					// Exceptions escaping a command are reported from the worker thread.
					if (t != null) {
						reportException(t);
					}
				}
			};
		}
		return systemExecutor;
	}

	private void firePingCompleted(PingEvent e) {
		for (PingListener l : pingListeners) {
			l.pingCompleted(e);
		}
	}

	private void firePingStarted(PingEvent e) {
		for (PingListener l : pingListeners) {
			l.pingStarted(e);
		}
	}

	private void firePingAborted(PingEvent e) {
		for (PingListener l : pingListeners) {
			l.pingAborted(e);
		}
	}

	private void firePingServerCompleted(PingEvent e) {
		for (PingListener l : pingListeners) {
			l.serverCompleted(e);
		}
	}

	private void firePingICMPCompleted(PingEvent e) {
		for (PingListener l : pingListeners) {
			l.icmpCompleted(e);
		}
	}

	private void firePingDaemonCompleted(PingEvent e) {
		for (PingListener l : pingListeners) {
			l.daemonCompleted(e);
		}
	}

	private void startContinuousPingTimer() {
		if (continuousPingTimer == null) {
			continuousPingTimer = new Timer();
		}
		// First ping-all after 40 s, then every 120 s until cancelContinuousPingTimer.
		continuousPingTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				pingAll();
			}
		}, 2 * 20 * 1000, 2 * 60 * 1000);
	}

	private void cancelContinuousPingTimer() {
		if (continuousPingTimer != null) {
			continuousPingTimer.cancel();
			continuousPingTimer = null;
		}
	}
	/**
	 * Returns the default context to use for the logbook
	 *
	 * @return context
	 */
	public String getDefaultLogbookContext() {
		return getSelectedContext();
	}

	/**
	 * Argument and system property key whose value names the context to select at startup.
	 */
	private static final String PRP_MACHINE = "frc.machine";

	/**
	 * Processes the application arguments and selects the context given by the
	 * machine parameter, if any.
	 *
	 * @param parameters to apply
	 */
	public void applyParameters(String[] parameters) {
		// Runs on the general executor because selecting a context may load the context list over
		// the network.
		getExecutorService().execute(() -> {
			Map<String, String> properties = Utilities.argsToParameters(parameters, System.getProperties(),
					PRP_MACHINE);
			String machine = properties.get(PRP_MACHINE);
			if (machine != null)
				setSelectedContext(machine);
		});
	}

	/**
	 * Called by the handlers on failure; it aborts every task of the general executor, not only
	 * the failing one.
	 */
	private void abortQueries() {
		getExecutorService().abortAll();
	}

	/**
	 * Returns the selected locale
	 *
	 * @return locale
	 */
	public Locale getSelectedLocale() {
		return selectedLocale;
	}

	/**
	 * Sets the selected locale
	 *
	 * @param selectedLocale
	 *            locale to set
	 */
	public void setSelectedLocale(Locale selectedLocale) {
		// A null argument never equals the current locale, so it passes this check and is replaced
		// by the default locale.
		if (this.selectedLocale.equals(selectedLocale))
			return;
		Locale oldValue = this.selectedLocale;
		this.selectedLocale = selectedLocale == null ? Locale.getDefault() : selectedLocale;
		firePropertyChange("selectedLocale", oldValue, this.selectedLocale);
	}

}
