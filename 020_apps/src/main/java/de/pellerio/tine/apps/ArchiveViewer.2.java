package de.pellerio.tine.apps;
import com.cosylab.util.CommonException;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.CentralHistorySelector;
import de.pellerio.tine.apps.archview.ConfigurationSelector;
import de.pellerio.tine.apps.archview.ConfigurationWrapper;
import de.pellerio.tine.apps.archview.LiveButtonPanel;
import de.pellerio.tine.apps.archview.Property;
import de.pellerio.tine.apps.archview.SelectedTracePanel;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.archview.VisualConfiguration;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.channel.CorrelationLinLogStyle;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Archive viewer frame. Every panel and control is created lazily on the first call to its getter
 * and reused afterwards.
 */
public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {

	private ConfigurationSelector<ConfigurationWrapper> configurationSelector;
	private CentralHistorySelector<Property> subsystemSelector;
	private SelectedTracePanel selectedTracePanel;
	private JPanel correlationChartOptionsPanel;
	private JComboBox<CorrelationLinLogStyle> correlationChartLogCombo;

	private JPanel arrayChartOptionsPanel;
	private JComboBox<LinLogStyle> arrayChartLogCombo;
	private JComboBox<AcopDisplayMode> arrayChartDisplayCombo;
	private JCheckBox arrayChartBitsCheckBox;
	private JCheckBox arrayChartLockCheckBox;
	private JButton dataOptionsButton;
	private JPanel arrayPresentationPanel;
	private JRadioButton allDevicesBox;
	private JRadioButton devicesOfSubdeviceBox;
	private JRadioButton subdevicesOfDeviceBox;

	private LiveButtonPanel liveButtonPanel;

	/**
	 * Starts true, matching the Lock Axis check box, which is switched on when it is created.
	 */
	private boolean lockYAxisToMainChart = true;

	/**
	 * Builds the panel that chooses how array channels are presented: all devices, devices of one
	 * subdevice, or subdevices of one device. Each choice updates the chart's current channel and
	 * refreshes the tagged channels.
	 */
	private JPanel getArrayPresentationPanel() {
		if (this.arrayPresentationPanel == null) {
			this.arrayPresentationPanel = new JPanel(new FlowLayout()) {
				private static final long serialVersionUID = 1L;

				// Enabling or disabling the panel cascades to the three radio buttons. This reads
				// their fields, so it must not be called before they are created below; otherwise
				// forEach hits null.
				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					Arrays.asList(new JRadioButton[] { ArchiveViewer.this.allDevicesBox,
							ArchiveViewer.this.devicesOfSubdeviceBox, ArchiveViewer.this.subdevicesOfDeviceBox })
							.forEach(c -> c.setEnabled(enabled));
				}
			};
			this.allDevicesBox = new JRadioButton("All Devices");
			this.allDevicesBox.setToolTipText("Display Historgram of All Devices and Subdevices");
			this.allDevicesBox.addItemListener(ItemListenerAdapter.selected(e -> {
				// The chart may have no channel yet. The tagged channels are refreshed in every
				// case.
				ArchiverChannel ac = (ArchiverChannel) this.getArrayChart().getChannel();
				if (ac != null) {
					ac.setArrayPresentation(ArchiverChannel.ArrayPresentation.ALL);
				}
				getArrayChart().setTaggedChannels(getEngine().getChannels());
			}));
			this.devicesOfSubdeviceBox = new JRadioButton("Devices");
			this.devicesOfSubdeviceBox.setToolTipText("Display Histogram of All Devices For Selected Subdevice");
			this.devicesOfSubdeviceBox.addItemListener(ItemListenerAdapter.selected(e -> {
				ArchiverChannel ac = (ArchiverChannel) this.getArrayChart().getChannel();
				if (ac != null) {
					ac.setArrayPresentation(ArchiverChannel.ArrayPresentation.DEVICES);
				}
				getArrayChart().setTaggedChannels(getEngine().getChannels());
			}));
			this.subdevicesOfDeviceBox = new JRadioButton("Subdevices");
			this.subdevicesOfDeviceBox.setToolTipText("Display Histogram of All Subdevices For Selected Device");
			this.subdevicesOfDeviceBox.addItemListener(ItemListenerAdapter.selected(e -> {
				ArchiverChannel ac = (ArchiverChannel) this.getArrayChart().getChannel();
				if (ac != null) {
					ac.setArrayPresentation(ArchiverChannel.ArrayPresentation.SUBDEVICES);
				}
				getArrayChart().setTaggedChannels(getEngine().getChannels());
			}));

			AdvancedButtonGroup.of(new AbstractButton[] { this.allDevicesBox, this.devicesOfSubdeviceBox,
					this.subdevicesOfDeviceBox });

			// The listeners are already attached, so this initial selection is handled by the ALL
			// handler above, like a user click.
			this.allDevicesBox.setSelected(true);

			Utilities.addToGridPanel(this.arrayPresentationPanel, new Component[] { this.allDevicesBox,
					this.devicesOfSubdeviceBox, this.subdevicesOfDeviceBox });

			// The overridden setEnabled above makes this call switch the radio buttons off too.
			this.arrayPresentationPanel.setEnabled(false); // set all children
															// disabled
		}
		return this.arrayPresentationPanel;
	}

	private SelectedTracePanel getSelectedTracePanel() {
		if (this.selectedTracePanel == null) {
			this.selectedTracePanel = new SelectedTracePanel(getEngine());
		}
		return this.selectedTracePanel;
	}

	private JPanel getArrayChartOptions() {
		if (this.arrayChartOptionsPanel == null) {
			this.arrayChartOptionsPanel = new JPanel(new GridBagLayout());
			this.arrayChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Array Chart Options"));
			this.arrayChartOptionsPanel.add(new JLabel("Axis Scale:"),
					Utilities.gbc(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartLogCombo(),
					Utilities.gbc(0, 1, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartBitsCheckBox(),
					Utilities.gbc(0, 2, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartAxisLockCheckBox(),
					Utilities.gbc(0, 3, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartDisplayModeCombo(),
					Utilities.gbc(0, 4, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
		}

		return this.arrayChartOptionsPanel;
	}

	private JPanel getCorrelationChartOptions() {
		if (this.correlationChartOptionsPanel == null) {
			this.correlationChartOptionsPanel = new JPanel(new GridBagLayout());
			this.correlationChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Corr. Chart Options"));
			this.correlationChartOptionsPanel.add(new JLabel("Axis Scale (X-Y):"),
					Utilities.gbc(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, 0, 1, 2, 1));
			this.correlationChartOptionsPanel.add(this.getCorrChartLogCombo(),
					Utilities.gbc(0, 1, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
		}
		return this.correlationChartOptionsPanel;
	}

	private JComboBox<CorrelationLinLogStyle> getCorrChartLogCombo() {
		if (this.correlationChartLogCombo == null) {
			this.correlationChartLogCombo = new JComboBox<>(CorrelationLinLogStyle.values());
			Utilities.setFixedSize(this.correlationChartLogCombo, new Dimension(10, 21));
			// A value outside these four cases leaves the axis style as it was.
			this.correlationChartLogCombo.addItemListener(ItemListenerAdapter.sel(lin -> {
				if (lin == CorrelationLinLogStyle.LINLIN) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLin);
				} else if (lin == CorrelationLinLogStyle.LINLOG) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLog);
				} else if (lin == CorrelationLinLogStyle.LOGLIN) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLin);
				} else if (lin == CorrelationLinLogStyle.LOGLOG) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLog);
				}
			}));
		}
		return this.correlationChartLogCombo;
	}

	private JComboBox<LinLogStyle> getArrayChartLogCombo() {
		if (this.arrayChartLogCombo == null) {
			this.arrayChartLogCombo = new JComboBox<>(LinLogStyle.getValues());
			Utilities.setFixedSize(this.arrayChartLogCombo, new Dimension(10, 21));
			this.arrayChartLogCombo.addItemListener(ItemListenerAdapter.sel((e) -> {
				// Every value other than LIN selects the logarithmic time axis.
				getArrayChart()
						.setAxisStyle(e == LinLogStyle.LIN ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog);
			}));
		}
		return this.arrayChartLogCombo;
	}

	private JComboBox<AcopDisplayMode> getArrayChartDisplayModeCombo() {
		if (this.arrayChartDisplayCombo == null) {

			// Status and Annotation are left out, so the array chart cannot be switched into those
			// modes.
			AcopDisplayMode[] modes = Arrays.stream(AcopDisplayMode.values())
					.filter(m -> m != AcopDisplayMode.Status && m != AcopDisplayMode.Annotation)
					.toArray(AcopDisplayMode[]::new);

			this.arrayChartDisplayCombo = new JComboBox<>(modes);
			Utilities.setFixedSize(this.arrayChartDisplayCombo, new Dimension(10, 21));
			this.arrayChartDisplayCombo.addItemListener(ItemListenerAdapter.sel(getArrayChart()::setDisplayMode));
			// Starts the combo on the chart's current mode. Because the listener is already
			// attached, the chart's own mode is pushed back to it.
			this.arrayChartDisplayCombo.setSelectedItem(getArrayChart().getDisplayMode());
		}
		return this.arrayChartDisplayCombo;
	}

	private JCheckBox getArrayChartBitsCheckBox() {
		if (this.arrayChartBitsCheckBox == null) {
			this.arrayChartBitsCheckBox = new JCheckBox("Bit Breakdown");
			this.arrayChartBitsCheckBox.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
				ArchiverChannel[] channels = getEngine().getSelectedChannel();
				// Bit breakdown applies only when exactly one channel is selected. With none or
				// several, toggling the box changes nothing.
				if (channels.length == 1) {
					channels[0].setArrayBitBreakdown(selected);
					getArrayChart().setTaggedChannels(getEngine().getChannels());
				}
			}));
			// Starts disabled. Nothing here turns it on.
			this.arrayChartBitsCheckBox.setEnabled(false);
		}
		return this.arrayChartBitsCheckBox;
	}

	private JCheckBox getArrayChartAxisLockCheckBox() {
		if (this.arrayChartLockCheckBox == null) {
			this.arrayChartLockCheckBox = new JCheckBox("Lock Axis");
			this.arrayChartLockCheckBox.setToolTipText("Lock the Vertical Axis to the Main Chart Axis");
			this.arrayChartLockCheckBox.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
				this.lockYAxisToMainChart = selected;
				this.defaultScale();
			}));
			// The listener is attached first, so switching the box on also stores true and runs
			// defaultScale() once during construction. This matches the field's initial value.
			this.arrayChartLockCheckBox.setSelected(true);
		}
		return this.arrayChartLockCheckBox;
	}

	private JButton getDataOptionsButton() {
		if (this.dataOptionsButton == null) {
			this.dataOptionsButton = new JButton("Data Options...");
			this.dataOptionsButton.addActionListener(e -> {
				this.getDataOptionDialog().setVisible(true);
				this.getDataOptionDialog().toFront();
			});
		}
		return this.dataOptionsButton;
	}

	private LiveButtonPanel getLiveButtonPanel() {
		if (this.liveButtonPanel == null) {
			this.liveButtonPanel = new LiveButtonPanel(getEngine());
		}
		return this.liveButtonPanel;
	}

	private ConfigurationSelector<ConfigurationWrapper> getConfigurationSelector() {
		if (this.configurationSelector == null) {
			this.configurationSelector = new ConfigurationSelector<ConfigurationWrapper>();
			this.configurationSelector.addPropertyChangeListener("selectedObject",
					PropertyChangeListenerAdapter.pNotNull(file -> {
						// Loading a configuration can be slow, so it runs on the engine's executor
						// rather than on the event thread.
						getEngine().getExecutorService().execute(() -> {
							if (file.remoteConfiguration != null) {
								try {
									getEngine().addChannels(file.remoteConfiguration.getConfigurations(),
											getEngine().getSelector().getSelectedMachineData().getMachine());
									// This handler runs on the executor thread, so clearing the
									// selector has to be queued back onto the Swing event thread.
									// Clearing it lets the same configuration be picked again
									// later.
									SwingUtilities.invokeLater(() -> {
										getConfigurationSelector().setSelectedObject(null);
									});
								} catch (CommonException e) {
									getEngine().reportException(e);
								}
							} else if (file.localConfiguration != null) {
								VisualConfiguration config = getEngine().openVisualConfiguration(file.localConfiguration);
								// Opening failed or yielded nothing, so the current view is left
								// unchanged.
								if (config == null) {
									return;
								}
								// Applying the configuration touches Swing components, so it is
								// moved to the event thread.
								SwingUtilities.invokeLater(() -> {
									applyVisualConfiguration(config);
								});
							}
						});
					}));
			// Opening a configuration first removes every channel currently shown.
			this.configurationSelector.addActionListener(ActionAdapter.command("open", e -> {
				getEngine().removeAllChannels();
			}));

			this.configurationSelector.setBorder(BorderFactory.createTitledBorder("Pre-Defined Configurations"));
			this.configurationSelector.setMinimumSize(new Dimension(1, 30));
		}
		return this.configurationSelector;
	}

	private CentralHistorySelector<Property> getSubsystemSelector() {
		if (this.subsystemSelector == null) {
			this.subsystemSelector = new CentralHistorySelector<>("Subsystem", false);
			// The subsystem selector offers only ALL_BIT, and ALL_BIT is preselected.
			this.subsystemSelector.setBits(new TArchiverSelector.Bit[] { TArchiverSelector.Bit.ALL_BIT }, false);
			this.subsystemSelector.setSelectedBit(TArchiverSelector.Bit.ALL_BIT);

			// Selector changes are forwarded to the engine's selector only while history browsing
			// is configuration browsing. In other modes the listeners below do nothing.
			Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType()
					.isConfigurationBrowsing();

			this.subsystemSelector.addPropertyChangeListener("selectedSubsystem", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedSubsystem)));
			this.subsystemSelector.addPropertyChangeListener("selectedTag", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedProperty)));
			this.subsystemSelector.addPropertyChangeListener("selectedSubdevice", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedSubdevice)));
			this.subsystemSelector.addPropertyChangeListener("selectedField", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedField)));
			this.subsystemSelector.addPropertyChangeListener("selectedTraceIndex", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedTraceIndex)));

			this.subsystemSelector.addActionListener(e -> {
				// Each command reads the current selection on the event thread and queues the
				// channel additions on the engine's executor.
				if (e.getActionCommand().equals("addSelection")) {
					Property property = this.subsystemSelector.getSelectedTag();
					String dev = this.subsystemSelector.getSelectedDevice();
					if ((dev == null || dev.isEmpty() || dev.equals("keyword")) && property != null) {
						// no concrete device chosen: fall back to the property's device
						dev = property.getDeviceName();
					}
					// Copied into a final local so that the lambda below can capture it, because
					// dev may be reassigned above.
					final String device = dev;
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					// The selection is read here on the event thread, before the task is queued.
					// The background task then works with the choice made at click time, even if
					// the user changes the selector meanwhile.
					TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
					final String subDevice = getEngine().getSelector().getSelectedSubdevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						// Without a selected property, no channel is added.
						if (property != null) {
							if (dsd != null) {
								int deviceIndex = dsd.getDeviceIndex(device);
								int subdeviceIndex = dsd.getSubdeviceIndex(subDevice);
								// Flattens the (device, subdevice) pair into one row-major index,
								// with subdevices varying fastest. For example, with 4 subdevices,
								// device index 2 and subdevice index 1 give 4 * 2 + 1 = 9.
								int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
								getEngine().addChannel(property, device, bit, index, subDevice, dsd, field);
							} else {
								// Without a device/subdevice table the channel is added with index
								// 0 and no subdevice information.
								getEngine().addChannel(property, device, bit, 0, null, null, field);
							}
						}
					});

				} else if (e.getActionCommand().equals("addAll")) {
					Property property = this.subsystemSelector.getSelectedTag();
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.Field field = this.subsystemSelector.getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							try {
								// Chart updates are paused while many channels are added in one
								// go. The finally block resumes them even if addChannels throws.
								this.getTrendChart().setSuspended(true);
								getEngine().addChannels(property, getEngine().getSelector().getAvailableDevices(), bit,
										field);
							} finally {
								this.getTrendChart().setSuspended(false);
							}
						}
					});

				} else if (e.getActionCommand().equals("addAllBits")) {
					final TArchiverSelector.Bit[] bits = getEngine().getSelector().getAvailableBits();
					final Property property = this.subsystemSelector.getSelectedTag();
					final String device = getEngine().getSelector().getSelectedDevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						// Paused before entering try, so the finally block always pairs with this
						// call.
						this.getTrendChart().setSuspended(true);
						try {
							getEngine().addChannels(property, device, bits, field);
						} finally {
							this.getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllActiveBits")) {
					final TArchiverSelector.Bit[] bits = getEngine().getSelector().getActiveBits();
					final Property property = this.subsystemSelector.getSelectedTag();
					final String device = getEngine().getSelector().getSelectedDevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						this.getTrendChart().setSuspended(true);
						try {
							getEngine().addChannels(property, device, bits, field);
						} finally {
							this.getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllDevices")) {
					Property property = this.subsystemSelector.getSelectedTag();
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
					final String subdevice = getEngine().getSelector().getSelectedSubdevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							try {
								this.getTrendChart().setSuspended(true);
								if (dsd == null) {
									getEngine().addChannels(property, getEngine().getSelector().getAvailableDevices(),
											bit, field);
								} else {
									int subdeviceIndex = getEngine().getSelector().getDeviceSubdevice()
											.getSubdeviceIndex(subdevice);
									String[] devices = getEngine().getSelector().getAvailableDevices();
									String[] subdevices = getEngine().getSelector().getDeviceSubdevice().subdevices;
									getEngine().addChannelsForSubdevice(property, devices, bit, subdeviceIndex,
											subdevice, subdevices.length, dsd, field);
								}
							} finally {
								this.getTrendChart().setSuspended(false);
							}
						}
					});
				} else if (e.getActionCommand().equals("addAllSubdevices")) {
					Property property = this.subsystemSelector.getSelectedTag();
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
					String dev = this.subsystemSelector.getSelectedDevice();
					if ((dev == null || dev.isEmpty() || dev.equals("keyword")) && property != null) {
						// no concrete device chosen: fall back to the property's device
						dev = property.getDeviceName();
					}
					// Final copy for capture by the background task, same as for addSelection.
					final String device = dev;
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							try {
								this.getTrendChart().setSuspended(true);
								if (dsd == null) {
									getEngine().addChannels(property, getEngine().getSelector().getAvailableDevices(),
											bit, field);
								} else {
									int deviceIndex = getEngine().getSelector().getDeviceSubdevice()
											.getDeviceIndex(device);
									String[] subdevices = getEngine().getSelector().getDeviceSubdevice().subdevices;
									getEngine().addChannelsForDevice(property, subdevices, device, bit, deviceIndex,
											dsd, field);
								}
							} finally {
								this.getTrendChart().setSuspended(false);
							}
						}
					});
				}

			});

			this.subsystemSelector.setMinimumSize(new Dimension(1, 30));
		}

		return this.subsystemSelector;
	}

}
