package de.pellerio.tine.apps;

import static de.pellerio.tine.apps.common.function.PropertyChangeAdapter.condition;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.s;
import static de.pellerio.tine.apps.common.util.Utilities.extractDeviceIndex;

import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.CentralHistorySelector;
import de.pellerio.tine.apps.archview.HistoryPropertyInfo;
import de.pellerio.tine.apps.archview.MachineData;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.archview.TArchiverSelector.Bit;
import de.pellerio.tine.apps.archview.TArchiverSelector.DeviceSubDevice;
import de.pellerio.tine.apps.common.AbstractFrame;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.util.function.Predicate;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Frame over an ArchiverEngine that hosts two selector panels, one for the central archive and one
 * for local histories. Both write into the same engine selector, and each panel's listeners act
 * only while the engine's browsing type matches that panel.
 */
public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {


	private CentralHistorySelector<HistoryPropertyInfo> centralHistorySelector;
	private CentralHistorySelector<HistoryPropertyInfo> localHistorySelector;


	/**
	 * Builds the central-archive panel on first call and caches it. Every property listener is
	 * wrapped in a condition, so this panel changes the engine selector only while central archive
	 * browsing is active.
	 */
	private CentralHistorySelector<HistoryPropertyInfo> getCentralHistorySelector() {
		if (centralHistorySelector == null) {
			centralHistorySelector = new CentralHistorySelector<HistoryPropertyInfo>("Subsystem", false, false, false, true, true);
			// The predicate is checked on each event rather than once, so switching the browsing
			// type later takes effect without re-registering listeners.
			Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType().isCentralArchive();
			centralHistorySelector.addPropertyChangeListener("selectedSubsystem",
					condition(cond, s(getEngine().getSelector()::setSelectedSubsystem)));
			centralHistorySelector.addPropertyChangeListener("selectedTag",
					condition(cond, p(getEngine().getSelector()::setSelectedTag)));
			centralHistorySelector.addPropertyChangeListener("selectedDevice",
					condition(cond, s(getEngine().getSelector()::setSelectedDevice)));
			centralHistorySelector.addPropertyChangeListener("selectedBit",
					condition(cond, p(getEngine().getSelector()::setSelectedBit)));
			centralHistorySelector.addPropertyChangeListener("hoveredTag",
					condition(cond, p(getEngine().getSelector()::setHoveredTag)));
			centralHistorySelector.addPropertyChangeListener("selectedSubdevice",
					condition(cond, s(getEngine().getSelector()::setSelectedSubdevice)));
			// This event drives the debug menu item's checked state, not the engine selector.
			centralHistorySelector.addPropertyChangeListener("enableHover",
					condition(cond, b(getSourceDebugMenuItem()::setSelected)));
			centralHistorySelector.addPropertyChangeListener("selectedAnnotatedTag",
					condition(cond, s(getEngine().getSelector()::setSelectedAnnotatedProperty)));
			centralHistorySelector.addPropertyChangeListener("selectedField",
					condition(cond, p(getEngine().getSelector()::setSelectedField)));
			centralHistorySelector.addPropertyChangeListener("selectedTraceIndex",
					condition(cond, p(getEngine().getSelector()::setSelectedTraceIndex)));
			// Field and bit are read on the event thread when the button is pressed. The
			// background tasks below read the rest of the selector state later, when they run, so
			// that state may have changed in between.
			centralHistorySelector.addActionListener(e -> {
				TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
				TArchiverSelector.Bit bit = getEngine().getSelector().getSelectedBit();
				if (e.getActionCommand().equals("addSelection")) {
					getEngine().getExecutorService().execute(() -> {
						// With no device selected, the channel is addressed as "#0" with device
						// and trace index 0.
						if (getEngine().getSelector().getSelectedDevice() == null) {

							getEngine().addChannel(getEngine().getSelector().getSelectedMachineData().getMachine(),
									getEngine().getSelector().getSelectedMachineData().getArchiveServer(), "#0",
									getEngine().getSelector().getSelectedTag(), 0, 0, false, null, null, field, bit);
						} else if (getEngine().getSelector().getSelectedSubdevice() != null) {
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());
							int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
							// The flat index is laid out device by device. For example, with 4
							// subdevices, device 2 and subdevice 1 give 4 * 2 + 1 = 9.
							int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
							getEngine().addChannel(index, getEngine().getSelector().getSelectedSubdevice(), dsd, false, field, bit);
						} else {
							// A device is selected but no subdevice, so index 0 is used.
							getEngine().addChannel(0, null, null, false, field, bit);
						}
					});
				} else if (e.getActionCommand().equals("addAnnotated")) {
					getEngine().getExecutorService().execute(() -> {
						if (getEngine().getSelector().getSelectedDevice() == null) {
							getEngine().addChannel(getEngine().getSelector().getSelectedMachineData().getMachine(),
									getEngine().getSelector().getSelectedMachineData().getArchiveServer(), "#0",
									new HistoryPropertyInfo(getEngine().getSelector().getSelectedAnnotatedProperty()), 0, 0,
									false, null, null, field, bit);
						} else if (getEngine().getSelector().getSelectedSubdevice() != null) {
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
							int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());
							int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
							getEngine().addChannel(index, getEngine().getSelector().getSelectedSubdevice(), dsd, true, field, bit);
						} else {
							getEngine().addChannel(0, null, null, true, field, bit);
						}
					});
				} else if (e.getActionCommand().equals("addAll")) {
					String[] devices = getEngine().getSelector().getAvailableDevices();
					// No device list means nothing to add.
					if (devices == null) {
						return;
					}
					// The confirmation runs on the event thread before any work is queued, so a
					// refusal queues nothing.
					if (devices.length > 25) {
						int ans = JOptionPane.showConfirmDialog(ArchiveViewer.this,
								"You are about to add " + devices.length + " channels. Are you sure?", "Too Many Channels",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (ans == JOptionPane.NO_OPTION) {
							return;
						}
					}
					getEngine().getExecutorService().execute(() -> {
						try {
							// The chart is suspended during the bulk add. The finally block
							// resumes it even if addChannels throws.
							getTrendChart().setSuspended(true);
							getEngine().addChannels(getEngine().getSelector().getSelectedMachineData().getMachine(),
									getEngine().getSelector().getSelectedMachineData().getArchiveServer(), devices,
									getEngine().getSelector().getSelectedTag(), false, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllAnnotated")) {
					String[] properties = getEngine().getSelector().getAnnotatedPropertes();
					// A null or empty list queues no task.
					if (properties == null || properties.length == 0) {
						return;
					}
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							for (String s : properties) {
								getEngine().addChannel(getEngine().getSelector().getSelectedMachineData().getMachine(),
										getEngine().getSelector().getSelectedMachineData().getArchiveServer(), "#0",
										new HistoryPropertyInfo(s), 0, 0, false, null, null, field, Bit.ALL_BIT);
							}
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllBits")) {
					// The available bits are taken at click time. The rest of the selection is
					// read when the task runs.
					Bit[] bits = getEngine().getSelector().getAvailableBits();
					getEngine().getExecutorService().execute(() -> {
						getTrendChart().setSuspended(true);
						try {
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							// In central mode the data server comes from the machine data. The
							// local panel uses the selected server instead.
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllActiveBits")) {
					Bit[] bits = getEngine().getSelector().getActiveBits();
					getEngine().getExecutorService().execute(() -> {
						getTrendChart().setSuspended(true);
						try {
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllDevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String subdevice = getEngine().getSelector().getSelectedSubdevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int subdeviceIndex = dsd.getSubdeviceIndex(subdevice);
							String[] devices = getEngine().getSelector().getAvailableDevices();
							String[] subdevices = dsd.subdevices;
							getEngine().addChannelsForSubdevice(context, server, dataServer, property, subdevice, subdeviceIndex,
									devices, subdevices.length, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllSubdevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(device);
							String[] subdevices = dsd.subdevices;
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannelsForDevice(context, server, dataServer, property, device, deviceIndex, subdevices,
									devices, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				}
			});

			// The minimum width of 1 lets the surrounding layout shrink this panel horizontally
			// while it keeps a height of 30.
			centralHistorySelector.setMinimumSize(new Dimension(1, 30));
		}
		return centralHistorySelector;
	}

	/**
	 * Builds the local-history panel on first call and caches it. Its listeners act only while
	 * local-history browsing is active.
	 */
	private CentralHistorySelector<HistoryPropertyInfo> getLocalHistorySelector() {
		if (localHistorySelector == null) {
			localHistorySelector = new CentralHistorySelector<>("Server", false, true, true, true, false);
			// The local panel offers only ALL_BIT, and it starts with that bit selected.
			localHistorySelector.setBits(new Bit[] { Bit.ALL_BIT }, false);
			localHistorySelector.setSelectedBit(Bit.ALL_BIT);

			Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType().isLocalHistory();
			// In local mode the "selectedSubsystem" event carries a server name.
			localHistorySelector.addPropertyChangeListener("selectedSubsystem",
					condition(cond, s(getEngine().getSelector()::setSelectedServer)));
			localHistorySelector.addPropertyChangeListener("selectedTag", condition(cond, p(getEngine().getSelector()::setSelectedTag)));
			localHistorySelector.addPropertyChangeListener("selectedDevice",
					condition(cond, s(getEngine().getSelector()::setSelectedDevice)));
			localHistorySelector.addPropertyChangeListener("selectedBit", condition(cond, p(getEngine().getSelector()::setSelectedBit)));
			localHistorySelector.addPropertyChangeListener("selectedContext",
					condition(cond, s(getEngine().getSelector()::setSelectedLocalContext)));
			localHistorySelector.addPropertyChangeListener("selectedSubdevice",
					condition(cond, s(getEngine().getSelector()::setSelectedSubdevice)));
			localHistorySelector.addPropertyChangeListener("selectedField", condition(cond, p(getEngine().getSelector()::setSelectedField)));
			localHistorySelector.addPropertyChangeListener("selectedTraceIndex",
					condition(cond, p(getEngine().getSelector()::setSelectedTraceIndex)));
			localHistorySelector.addActionListener(e -> {
				TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
				TArchiverSelector.Bit bit = getEngine().getSelector().getSelectedBit();
				if (e.getActionCommand().equals("addSelection")) {
					getEngine().getExecutorService().execute(() -> {
						// If no local context is selected, the machine of the selected machine
						// data is used. If that is also missing, nothing is added.
						String context = getEngine().getSelector().getSelectedLocalContext();
						if (context == null) {
							MachineData machine = getEngine().getSelector().getSelectedMachineData();
							if (machine == null) {
								return;
							}
							context = machine.getMachine();
						}
						// Both the subdevice and its mapping must be present before the flat index
						// is computed.
						if (getEngine().getSelector().getSelectedSubdevice() != null
								&& getEngine().getSelector().getDeviceSubdevice() != null) {
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
							int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());

							// Same layout as the central panel: subdevice count times device index
							// plus subdevice index. The device index is passed as well.
							int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
							getEngine().addChannel(context, getEngine().getSelector().getSelectedServer(),
									getEngine().getSelector().getSelectedDevice(), getEngine().getSelector().getSelectedTag(),
									deviceIndex, index, false, getEngine().getSelector().getSelectedSubdevice(), dsd, field, bit);
						} else if (getEngine().getSelector().getSelectedTraceIndex() > -1) {

							getEngine().addChannel(context, getEngine().getSelector().getSelectedServer(),
									getEngine().getSelector().getSelectedDevice(), getEngine().getSelector().getSelectedTag(),
									extractDeviceIndex(getEngine().getSelector().getAvailableDevices(),
											getEngine().getSelector().getSelectedDevice()),
									getEngine().getSelector().getSelectedTraceIndex(), false, null, null, field, bit);

						} else {

							// Without a trace or subdevice, trace index 0 is used. The device
							// index is looked up in the available device list.
							getEngine().addChannel(context, getEngine().getSelector().getSelectedServer(),
									getEngine().getSelector().getSelectedDevice(), getEngine().getSelector().getSelectedTag(),
									extractDeviceIndex(getEngine().getSelector().getAvailableDevices(),
											getEngine().getSelector().getSelectedDevice()),
									0, false, null, null, field, bit);
						}
					});
				} else if (e.getActionCommand().equals("addAll")) {
					String[] devices = getEngine().getSelector().getAvailableDevices();
					if (devices == null) {
						return;
					}
					if (devices.length > 25) {
						int ans = JOptionPane.showConfirmDialog(ArchiveViewer.this,
								"You are about to add " + devices.length + " channels. Are you sure?", "Too Many Channels",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (ans == JOptionPane.NO_OPTION) {
							return;
						}
					}
					getEngine().getExecutorService().execute(() -> {
						// The context is resolved before the try block, so an early return here
						// skips the chart resume, and the chart was never suspended.
						String context = getEngine().getSelector().getSelectedLocalContext();
						if (context == null) {
							MachineData machine = getEngine().getSelector().getSelectedMachineData();
							if (machine == null) {
								return;
							}
							context = machine.getMachine();
						}
						try {
							getTrendChart().setSuspended(true);
							getEngine().addChannels(context, getEngine().getSelector().getSelectedServer(), devices,
									getEngine().getSelector().getSelectedTag(), false, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllBits")) {
					Bit[] bits = getEngine().getSelector().getAvailableBits();
					getEngine().getExecutorService().execute(() -> {
						try {
							// An early return inside this try still runs the finally block, so
							// setSuspended(false) is called even though suspension was never
							// turned on.
							String context = getEngine().getSelector().getSelectedLocalContext();
							if (context == null) {
								MachineData machine = getEngine().getSelector().getSelectedMachineData();
								if (machine == null) {
									return;
								}
								context = machine.getMachine();
							}
							getTrendChart().setSuspended(true);
							String server = getEngine().getSelector().getSelectedServer();
							// Local histories use the selected server as the data server too.
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllActiveBits")) {
					Bit[] bits = getEngine().getSelector().getActiveBits();
					getEngine().getExecutorService().execute(() -> {
						try {
							String context = getEngine().getSelector().getSelectedLocalContext();
							if (context == null) {
								MachineData machine = getEngine().getSelector().getSelectedMachineData();
								if (machine == null) {
									return;
								}
								context = machine.getMachine();
							}
							getTrendChart().setSuspended(true);
							String server = getEngine().getSelector().getSelectedServer();
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});
				} else if (e.getActionCommand().equals("addToHistory")) {
					// This command runs directly on the event thread and only opens the dialog. No
					// channel is added here.
					this.getAddToLocalHistoryDialog().setVisible(true);
					HistoryPropertyInfo info = getEngine().getSelector().getSelectedTag();
					// A null tag sends a null name to the dialog.
					this.getAddToLocalHistoryDialog().setValues(getEngine().getSelector().getSelectedLocalContext(),
							getEngine().getSelector().getSelectedServer(), getEngine().getSelector().getSelectedDevice(),
							info != null ? info.name : null);
					// The dialog may already be open behind the frame, so it is brought to the
					// front.
					this.getAddToLocalHistoryDialog().toFront();
				} else if (e.getActionCommand().equals("addAllDevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							// Unlike the other local commands, this one has no fallback to the
							// machine context.
							String context = getEngine().getSelector().getSelectedLocalContext();
							String server = getEngine().getSelector().getSelectedServer();
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String subdevice = getEngine().getSelector().getSelectedSubdevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int subdeviceIndex = dsd.getSubdeviceIndex(subdevice);
							String[] devices = getEngine().getSelector().getAvailableDevices();
							String[] subdevices = dsd.subdevices;
							getEngine().addChannelsForSubdevice(context, server, dataServer, property, subdevice, subdeviceIndex,
									devices, subdevices.length, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllSubdevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							String context = getEngine().getSelector().getSelectedLocalContext();
							String server = getEngine().getSelector().getSelectedServer();
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(device);
							String[] subdevices = dsd.subdevices;
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannelsForDevice(context, server, dataServer, property, device, deviceIndex, subdevices,
									devices, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				}
			});
			// Loading the contexts is deferred to a later event-thread turn and then run on the
			// executor, so the fetch happens off the event thread. The result is handed back to
			// the event thread because the Swing component may only be updated there.
			SwingUtilities.invokeLater(() -> {
				getEngine().getExecutorService().execute(() -> {
					String[] contexts = getEngine().getSelector().getAvailableLocalContexts();
					SwingUtilities.invokeLater(() -> {
						localHistorySelector.setContexts(contexts);
					});

				});

			});
			localHistorySelector.setMinimumSize(new Dimension(1, 30));
		}
		return localHistorySelector;
	}

}
