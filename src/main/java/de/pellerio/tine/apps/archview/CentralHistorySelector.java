/*
 * Shows a two-column Swing panel for choosing an archived property: context and subsystem combos
 * above a tag list on the left, and a description, annotated properties, device, field, trace
 * index, bit or subdevice selectors, a polling rate and add buttons on the right. Callers push
 * data arrays through the plain setters. Each setter refills its model, restores or picks a
 * selection and fires a bound property change. User choices flow back through listeners into the
 * setSelected methods, which fire their own changes. Add buttons, popup items and a double-click
 * forward ActionEvents carrying the command constants to the registered action listeners, while a
 * busy flag mutes listener feedback during refills.
 */
package de.pellerio.tine.apps.archview;

import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.makeBorder;

import com.cosylab.gui.components.numberfield.LongDocument;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.archview.TArchiverSelector.Bit;
import de.pellerio.tine.apps.archview.TArchiverSelector.DeviceSubDevice;
import de.pellerio.tine.apps.archview.TArchiverSelector.Field;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.TooltipDialog;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * T is the element type of the tag list; the renderer adds an icon only for HistoryPropertyInfo
 * elements, so other types get none.
 */
public class CentralHistorySelector<T> extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Copy-on-write, so a listener can be added while an event is being dispatched without a
	 * ConcurrentModificationException.
	 */
	private List<ActionListener> actionListenerList = new CopyOnWriteArrayList<>();

	private JList<T> tagsList;
	private JComboBox<String> contextCombo;
	private JPanel contextComboPanel;
	private JPanel subdeviceComboPanel;
	private JPanel bitsComboPanel;
	private JComboBox<String> subsystemsCombo;
	private JComboBox<String> deviceCombo;
	private JComboBox<Bit> bitsCombo;
	private JComboBox<String> subdevicesCombo;
	private JComboBox<String> annotatedTagsCombo;
	private JComboBox<Field> fieldCombo;
	private JComboBox<Integer> traceIndexCombo;
	private JPanel fieldComboPanel;
	private JPanel traceIndexComboPanel;

	private JTextField pollingField;
	private JTextArea descriptionArea;
	private JButton addSelectionButton;
	private JButton addAllButton;
	private JButton addAllSubdevicesButton;
	private JButton addAllDevicesButton;
	private String[] devices;
	private Bit selectedBit;
	private Field selectedField;
	private int selectedTraceIndex;
	private JPanel pollingPanel;
	private JButton addToLocalHistoryButton;
	private JPanel annotatedTagPanel;
	private JButton addAnnotatedTagButton;
	private JButton addAllAnnotatedTagsButton;
	private String selectedDevice;
	private String[] subsystems;
	private String selectedSubsystem;
	private String[] contexts;
	private String selectedContext;
	private String description;
	private String selectedAnnotatedTag;
	/**
	 * Starts at 1000 to match the text the polling field is given when it is built, so that
	 * initial text causes no change event.
	 */
	private int selectedPollingRate = 1000;
	private String[] annotatedTags;
	private DeviceSubDevice dsd;
	private String selectedSubdevice;
	private T selectedTag;
	private T[] tags;
	private Bit[] bits;
	private Field[] fields;
	private Integer[] traceIndexes;
	/**
	 * Decides which label and command the Add All button takes when a single bit is selected; see
	 * setSelectedBit.
	 */
	private boolean bitNamesExist = false;
	/**
	 * Tag under the mouse while hover mode is on; setHoveredTagTooltip compares replies against it
	 * to drop texts for a tag the pointer has already left.
	 */
	private T hoveredTag;
	/**
	 * Text for the cell tooltip and for the dialog shown on right-click in hover mode; both are
	 * null when no reply matches the hovered tag.
	 */
	private String hoveredTagTooltip, pinnedText;
	private boolean enableHover = false;
	private JPopupMenu popupMenu;

	public static final String ADD_CMD = "addSelection";
	public static final String ADD_TO_HISTORY = "addToHistory";
	public static final String ADD_ALL_CMD = "addAll";
	public static final String ADD_ALL_BITS_CMD = "addAllBits";
	public static final String ADD_ALL_ACTIVE_BITS_CMD = "addAllActiveBits";
	public static final String ADD_ALL_DEVICES_CMD = "addAllDevices";
	public static final String ADD_ALL_SUBDEVICES_CMD = "addAllSubdevices";
	public static final String ADD_ANNOTATED_CMD = "addAnnotated";
	public static final String ADD_ALL_ANNOTATED_CMD = "addAllAnnotated";
	/**
	 * Title of the subsystem combo border and part of two tooltips, read while initialize builds
	 * them.
	 */
	private String name = "Subsystem";
	/**
	 * Set while a model is refilled, so listener callbacks triggered by adding items return early
	 * instead of pushing each new item into the selected-value fields.
	 */
	private boolean busy = false;
	/**
	 * When false, the Add Devices and Add Subdevices row is never built and setDeviceSubDevice
	 * ignores every call.
	 */
	private final boolean displaySubDevicesMechanism;

	/**
	 * Construct a new CentralHistorySelector
	 */
	public CentralHistorySelector() {
		// Defaults to an empty name, with the polling field, context combo and Add To History
		// button hidden, the subdevice row built and the annotated panel shown.
		this("", false, false, false, true, true);
	}

	public CentralHistorySelector(String name, boolean displayAnnotatedTags) {
		this(name, false, false, false, true, displayAnnotatedTags);
	}

	/**
	 * Construct a new CentralHistorySelector
	 */
	public CentralHistorySelector(String name, boolean enablePollingField, boolean displayContextCombo,
			boolean displayAddToButton, boolean displaySubDevicesMechanism, boolean displayAnnotatedTags) {
		// Both fields must be set before initialize, which reads them while building the layout.
		this.name = name;
		this.displaySubDevicesMechanism = displaySubDevicesMechanism;
		initialize();
		// Visibility is applied only after initialize, because the panels and the button are
		// created there.
		pollingPanel.setVisible(enablePollingField);
		contextComboPanel.setVisible(displayContextCombo);
		getAddToLocalHistoryButton().setVisible(displayAddToButton);
		annotatedTagPanel.setVisible(displayAnnotatedTags);
	}

	/**
	 * Builds two equal columns: the left holds the context and subsystem combos above the
	 * scrolling tag list, and the right holds the description, the annotated row, the stacked
	 * selector combos and the add buttons. Each getter creates its component and listeners on
	 * first call, so this is where every control comes into being.
	 */
	@SuppressWarnings("unchecked")
	private void initialize() {
		setLayout(new GridLayout(1, 2));

		JPanel leftP = new JPanel(new GridBagLayout());
		contextComboPanel = makeBorder(getContextCombo(), "Contexts", false);
		leftP.add(contextComboPanel, gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				2, 9, 2, 3));

		JPanel subsystemComboPanel = makeBorder(getSubsystemsCombo(), name, false);
		leftP.add(subsystemComboPanel, gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2, 9, 2, 3));
		leftP.add(new JScrollPane(getTagsList()), gbc(0, 2, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 2, 11, 11, 5));
		add(leftP);

		annotatedTagPanel = new JPanel(new GridBagLayout());
		annotatedTagPanel
				.setBorder(BorderFactory.createTitledBorder("Annotated Properties"));
		annotatedTagPanel.add(getAnnotatedTagsCombo(), gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 0, 0, 0, 2));
		annotatedTagPanel.add(getAddAnnotatedTagButton(),
				gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 0, 0, 2));
		annotatedTagPanel.add(getAddAllAnnotatedTagsButton(),
				gbc(2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		JPanel rightP = new JPanel(new GridBagLayout());
		JPanel descPanel = makeBorder(getDescriptionArea(), "Description", true);
		// Here the fill is passed as the literal 1, which GridBagConstraints defines as BOTH.
		rightP.add(descPanel, gbc(1, 0, 1, 1, 1.0, 0.7, GridBagConstraints.CENTER, 1, 2, 7, 2, 11));
		rightP.add(annotatedTagPanel,
				gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 5, 2, 11));

		JPanel panel = new JPanel(new GridBagLayout());
		JPanel deviceComboPanel = makeBorder(getDeviceCombo(), "Device Name", false);
		// Next free row in the selector stack.
		int y = 0;
		panel.add(deviceComboPanel, gbc(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				0, 0, 2, 0));

		fieldComboPanel = Utilities.makeBorder(getFieldCombo(), "Selected Field", false);
		traceIndexComboPanel = Utilities.makeBorder(getTraceIndexCombo(), "Trace Index", false);
		panel.add(fieldComboPanel,
				gbc(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));
		panel.add(traceIndexComboPanel,
				gbc(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));
		// Hidden until setTraceIndexes receives a non-empty array; a non-empty setFields switches
		// back.
		traceIndexComboPanel.setVisible(false);

		// the bits and subdevice panels share one row; only one of them is visible at a time
		bitsComboPanel = makeBorder(getBitsCombo(), "Selected Bit", false);
		panel.add(bitsComboPanel,
				gbc(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));

		subdeviceComboPanel = makeBorder(getSubdevicesCombo(), "Selected Subdevice", false);
		panel.add(subdeviceComboPanel,
				gbc(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));
		// Shown in place of the bits panel only while a DeviceSubDevice is set.
		subdeviceComboPanel.setVisible(false);

		pollingPanel = makeBorder(getPollingField(), "Polling rate", false);
		panel.add(pollingPanel,
				gbc(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));

		JPanel temp = new JPanel(new GridBagLayout());
		temp.add(panel, gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
		JPanel p2 = new JPanel(new GridBagLayout());

		JPanel addPanel = new JPanel(new GridBagLayout());
		addPanel.add(getAddSelectionButton(), gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, 0, 0, 0, 2));
		addPanel.add(getAddAllButton(), gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2,
				0, 0));
		addPanel.add(getAddToLocalHistoryButton(), gbc(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2, 2, 0, 2));
		p2.add(addPanel, gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		// These two buttons are only laid out when the mechanism is on. They start disabled and
		// are enabled by setSelectedDevice or setDeviceSubDevice once a DeviceSubDevice exists.
		if (displaySubDevicesMechanism) {
			JPanel pp = new JPanel(new GridBagLayout());
			pp.add(getAddAllDevicesButton(), gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 0, 0, 0, 2));
			pp.add(getAddAllSubDevicesButton(), gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 0, 2, 0, 0));
			p2.add(pp, gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 4, 0, 0, 0));
			getAddAllDevicesButton().setEnabled(false);
			getAddAllSubDevicesButton().setEnabled(false);
		}
		rightP.add(temp,
				gbc(1, 2, 1, 3, 0.5, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 2, 5, 11, 11));
		rightP.add(p2,
				gbc(1, 5, 1, 3, 0.5, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 2, 5, 11, 11));
		add(rightP);
	}

	/**
	 * Backed by an AcopComboBoxModel, which setAnnotatedTags fills through setElements; a user
	 * selection is passed on unless a refill is in progress.
	 */
	private JComboBox<String> getAnnotatedTagsCombo() {
		if (annotatedTagsCombo == null) {
			annotatedTagsCombo = new JComboBox<String>(new AcopComboBoxModel<>(String.class));
			annotatedTagsCombo.addItemListener(ItemListenerAdapter.sel(e -> {
				if (busy)
					return;
				setSelectedAnnotatedTag((String) e);
			}));
			annotatedTagsCombo.setEnabled(false);
			annotatedTagsCombo.setToolTipText("Selected Property");
		}
		return annotatedTagsCombo;
	}

	/**
	 * A user choice goes to setSelectedContext, except while setContexts is filling the model.
	 */
	private JComboBox<String> getContextCombo() {
		if (contextCombo == null) {
			contextCombo = new JComboBox<>();
			contextCombo.addItemListener(ItemListenerAdapter.sel(e -> {
				if (busy)
					return;
				setSelectedContext((String) e);
			}));
			contextCombo.setEnabled(false);
			contextCombo.setToolTipText("Selected Context");
		}
		return contextCombo;
	}

	private JTextArea getDescriptionArea() {
		if (descriptionArea == null) {
			descriptionArea = new JTextArea();
			descriptionArea.setLineWrap(true);
			descriptionArea.setWrapStyleWord(true);
			descriptionArea.setEditable(false);
			descriptionArea.setToolTipText("Description of the Selected Property");
		}
		return descriptionArea;
	}

	/**
	 * Each caret move reparses the whole text. Text that Integer.parseInt rejects, such as an
	 * empty field or a number beyond the int range, is ignored, so the last accepted rate stays.
	 */
	private JTextField getPollingField() {
		if (pollingField == null) {
			pollingField = new JTextField();
			pollingField.setDocument(new LongDocument());
			pollingField.addCaretListener(e -> {
				if (busy)
					return;
				try {
					int pollingRate = Integer.parseInt(pollingField.getText());
					// Deferred so setSelectedPollingRate, which rewrites the field text, does not
					// run inside the caret notification of the edit still in progress.
					SwingUtilities.invokeLater(() -> setSelectedPollingRate(pollingRate));
				} catch (NumberFormatException e1) {
					// ignore
				}
			});
			// Set after the listener is attached; the parsed 1000 equals the starting rate, so no
			// change event results.
			pollingField.setText("1000");
		}
		return pollingField;
	}

	/**
	 * The selection is read when the popup closes rather than through an item listener. Only a
	 * choice made in the drop-down updates selectedSubsystem; setting the model from code does
	 * not.
	 */
	private JComboBox<String> getSubsystemsCombo() {
		if (subsystemsCombo == null) {
			subsystemsCombo = new JComboBox<>();

			subsystemsCombo.addPopupMenuListener(new PopupMenuListener() {

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					setSelectedSubsystem((String) subsystemsCombo.getSelectedItem());
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			subsystemsCombo.setEnabled(false);
			subsystemsCombo.setToolTipText("Selected " + name);
		}
		return subsystemsCombo;
	}

	private JComboBox<Field> getFieldCombo() {
		if (fieldCombo == null) {
			fieldCombo = new JComboBox<>();
			// The field, trace index, bit and subdevice combos pass selections straight to their
			// setters, with no busy check.
			fieldCombo.addItemListener(ItemListenerAdapter.sel(this::setSelectedField));
			fieldCombo.setEnabled(false);
			fieldCombo.setToolTipText("Field name");
		}
		return fieldCombo;
	}

	private JComboBox<Integer> getTraceIndexCombo() {
		if (traceIndexCombo == null) {
			traceIndexCombo = new JComboBox<>();
			traceIndexCombo.addItemListener(ItemListenerAdapter.sel(this::setSelectedTraceIndex));
			traceIndexCombo.setEnabled(false);
			traceIndexCombo.setToolTipText("Trace index");
		}
		return traceIndexCombo;
	}

	private JComboBox<Bit> getBitsCombo() {

		if (bitsCombo == null) {
			bitsCombo = new JComboBox<>();
			bitsCombo.addItemListener(ItemListenerAdapter.sel(this::setSelectedBit));
			bitsCombo.setEnabled(false);
			bitsCombo.setToolTipText("Bit Value: 0/1");

		}
		return bitsCombo;
	}

	private JComboBox<String> getSubdevicesCombo() {
		if (subdevicesCombo == null) {
			subdevicesCombo = new JComboBox<>();
			subdevicesCombo.addItemListener(ItemListenerAdapter.sel(this::setSelectedSubdevice));
			subdevicesCombo.setEnabled(false);
			subdevicesCombo.setToolTipText("Subdevice Name");
		}
		return subdevicesCombo;
	}

	private JComboBox<String> getDeviceCombo() {
		if (deviceCombo == null) {
			deviceCombo = new JComboBox<String>();
			// Editable, so a typed device name can be selected as well as a listed one.
			deviceCombo.setEditable(true);
			deviceCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				if (busy)
					return;
				setSelectedDevice((String) e.getItem());
			}));
			deviceCombo.setEnabled(false);
			deviceCombo.setToolTipText("Selected Device");
		}
		return deviceCombo;
	}

	/**
	 * Loaded once for all instances and shown beside tags whose hasDAQ flag is set.
	 */
	private static Icon icon = IconHelper.createIcon("icons/chart/ChartChubby16.gif");

	@SuppressWarnings("unchecked")
	private JList<T> getTagsList() {
		if (tagsList == null) {
			tagsList = new JList<>(new DefaultListModel<>());
			tagsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// While a hover tooltip is set it is applied to whichever cell is rendered; the icon
			// is only touched for HistoryPropertyInfo values.
			tagsList.setCellRenderer(DefaultListRenderer.with(v -> v, (c, v, i, s, f) -> {
				if (hoveredTagTooltip != null) {
					c.setToolTipText(hoveredTagTooltip);
				}
				if (v instanceof HistoryPropertyInfo) {
					c.setIcon(((HistoryPropertyInfo) v).hasDAQ ? icon : null);
				}
			}));

			// The equality check in setSelectedTag stops the loop when its setSelectedValue call
			// fires this listener again.
			tagsList.addListSelectionListener(e -> setSelectedTag(tagsList.getSelectedValue()));
			// A double-click fires ADD_CMD with the list as source, the same command the Add
			// Selected button sends.
			tagsList.addMouseListener(MouseClickAdapter.doubleClick(
					e -> fireActionEvent(new ActionEvent(tagsList, ActionEvent.ACTION_PERFORMED, ADD_CMD))));
			// Pressing selects the row nearest the pointer, so a right-click also moves the
			// selection to that row.
			tagsList.addMouseListener(MouseClickAdapter
					.press(e -> tagsList.setSelectedIndex(tagsList.locationToIndex(e.getPoint()))));
			tagsList.addMouseListener(MouseClickAdapter.popup(e -> {
				if (tagsList.getSelectedValue() != null) {
					// In hover mode a right-click shows the pinned text in a TooltipDialog at the
					// pointer instead of the Add menu; with no pinned text nothing opens.
					if (enableHover) {
						if (pinnedText != null) {
							final TooltipDialog d = new TooltipDialog(pinnedText);
							d.setLocationRelativeTo(null);
							d.setLocation(e.getLocationOnScreen());
							d.setVisible(true);
						}
					} else {
						getPopup().show(tagsList, e.getPoint().x, e.getPoint().y);
					}
				}
			}));
			tagsList.addMouseMotionListener(new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					if (!enableHover)
						return;

					// locationToIndex returns the nearest cell, so the bounds check below only
					// rejects the -1 of an empty list; hovering below the last row still reports
					// the last tag.
					int index = tagsList.locationToIndex(e.getPoint());
					DefaultListModel<T> model = (DefaultListModel<T>) tagsList.getModel();

					if (index >= 0 && index < model.size()) {
						T tag = model.get(index);
						if (tag != null) {
							hoveredTag = tag;
							// The old value is null, so an event is sent on every mouse move, even
							// over the same tag, and listeners get repeated events for one tag.
							firePropertyChange("hoveredTag", null, tag);
						} else {
							hoveredTag = null;
							// Clearing also sends an event on each move, using a non-null
							// placeholder as the old value.
							firePropertyChange("hoveredTag", "null", null);
						}
					} else {
						hoveredTag = null;
						firePropertyChange("hoveredTag", "null", null);
					}
				}
			});

			tagsList.setEnabled(false);
			tagsList.setToolTipText("Available Properties for the Selected " + name);
		}
		return tagsList;
	}

	/**
	 * Switches right-click behaviour and mouse-move tracking; fires only on an actual change.
	 */
	public void setEnableHover(boolean enableHover) {
		if (this.enableHover == enableHover)
			return;
		this.enableHover = enableHover;

		firePropertyChange("enableHover", !enableHover, enableHover);
	}

	public boolean isEnableHover() {
		return enableHover;
	}

	/**
	 * Accepts a reply only if it still matches hoveredTag. A different tag clears both texts, as
	 * does null for both; otherwise the texts are stored, including when nothing is hovered but a
	 * tag is given. Example: while A is hovered, a late reply for B clears the tooltip. The
	 * repaint lets the renderer pick up the new tooltip.
	 */
	public void setHoveredTagTooltip(String tooltip, String pinnedText, T tag) {
		if (hoveredTag != null && !hoveredTag.equals(tag)) {
			hoveredTagTooltip = null;
			this.pinnedText = null;
		} else if (hoveredTag == null && tag == null) {
			hoveredTagTooltip = null;
			this.pinnedText = null;
		} else {
			hoveredTagTooltip = tooltip;
			this.pinnedText = pinnedText;
		}
		getTagsList().repaint();
	}

	/**
	 * Built once. Both items fire only while a tag is selected, passing on the menu item's own
	 * event with ADD_CMD or ADD_ALL_CMD.
	 */
	private JPopupMenu getPopup() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			JMenuItem addMI = new JMenuItem("Add");
			addMI.addActionListener(e -> {
				if (getTagsList().getSelectedValue() != null)
					fireActionEvent(e);
			});

			addMI.setActionCommand(ADD_CMD);
			JMenuItem addAllMI = new JMenuItem("Add All");
			addAllMI.addActionListener(e -> {
				if (getTagsList().getSelectedValue() != null)
					fireActionEvent(e);
			});
			addAllMI.setActionCommand(ADD_ALL_CMD);
			popupMenu.add(addMI);
			popupMenu.add(addAllMI);
		}
		return popupMenu;
	}

	private JButton getAddAnnotatedTagButton() {
		if (addAnnotatedTagButton == null) {
			addAnnotatedTagButton = new JButton("Add");
			addAnnotatedTagButton.setMargin(new Insets(2, 2, 2, 2));
			addAnnotatedTagButton.setEnabled(false);
			addAnnotatedTagButton.setActionCommand(ADD_ANNOTATED_CMD);
			addAnnotatedTagButton.addActionListener(e -> {
				// Both annotated buttons do nothing until an annotated tag is chosen, even when
				// enabled.
				if (selectedAnnotatedTag == null)
					return;
				fireActionEvent(e);
			});
			addAnnotatedTagButton.setToolTipText("Add Selected Annotated Property to the Chart");
		}
		return addAnnotatedTagButton;
	}

	private JButton getAddAllAnnotatedTagsButton() {
		if (addAllAnnotatedTagsButton == null) {
			addAllAnnotatedTagsButton = new JButton("Add All");
			addAllAnnotatedTagsButton.setMargin(new Insets(2, 2, 2, 2));
			addAllAnnotatedTagsButton.setEnabled(false);
			addAllAnnotatedTagsButton.setActionCommand(ADD_ALL_ANNOTATED_CMD);
			addAllAnnotatedTagsButton.addActionListener(e -> {
				if (selectedAnnotatedTag == null)
					return;
				fireActionEvent(e);
			});
			addAllAnnotatedTagsButton.setToolTipText("Add All Annotated Properties to the Chart");
		}
		return addAllAnnotatedTagsButton;
	}

	/**
	 * Always forwards its event; it is enabled only while a DeviceSubDevice is set.
	 */
	private JButton getAddAllDevicesButton() {
		if (addAllDevicesButton == null) {
			addAllDevicesButton = new JButton("Add Devices");
			addAllDevicesButton.setEnabled(false);
			addAllDevicesButton.setActionCommand(ADD_ALL_DEVICES_CMD);
			addAllDevicesButton.addActionListener(e -> {
				fireActionEvent(e);
			});
			addAllDevicesButton.setToolTipText("Add All Devices For Selected Subdevice");
		}
		return addAllDevicesButton;
	}

	private JButton getAddAllSubDevicesButton() {
		if (addAllSubdevicesButton == null) {
			addAllSubdevicesButton = new JButton("Add Subdevices");
			addAllSubdevicesButton.setEnabled(false);
			addAllSubdevicesButton.setActionCommand(ADD_ALL_SUBDEVICES_CMD);
			addAllSubdevicesButton.addActionListener(e -> {
				fireActionEvent(e);
			});
			addAllSubdevicesButton.setToolTipText("Add All Subdevices For Selected Subdevice");
		}
		return addAllSubdevicesButton;
	}

	/**
	 * Its text, tooltip and action command are rewritten by setSelectedBit, so listeners must read
	 * the command rather than assume ADD_ALL_CMD.
	 */
	private JButton getAddAllButton() {
		if (addAllButton == null) {
			addAllButton = new JButton("Add All");
			addAllButton.setEnabled(false);
			addAllButton.setActionCommand(ADD_ALL_CMD);
			addAllButton.addActionListener(e -> fireActionEvent(e));
			addAllButton.setToolTipText("Add All Devices to the Chart");
		}
		return addAllButton;
	}

	private JButton getAddSelectionButton() {
		if (addSelectionButton == null) {
			addSelectionButton = new JButton("Add Selected");
			addSelectionButton.setEnabled(false);
			addSelectionButton.setActionCommand(ADD_CMD);
			addSelectionButton.addActionListener(e -> fireActionEvent(e));
			addSelectionButton.setToolTipText("Add Selected Trace");
		}
		return addSelectionButton;
	}

	/**
	 * The only add button not disabled at creation; the constructor decides its visibility.
	 */
	private JButton getAddToLocalHistoryButton() {
		if (addToLocalHistoryButton == null) {
			addToLocalHistoryButton = new JButton("Add To History");
			addToLocalHistoryButton.setActionCommand(ADD_TO_HISTORY);
			addToLocalHistoryButton.addActionListener(e -> fireActionEvent(e));
			addToLocalHistoryButton.setToolTipText("Add New Property To History");
		}
		return addToLocalHistoryButton;
	}

	/**
	 * Arrays.equals makes an identical or both-null array a no-op. The refill runs under busy so
	 * the adds are not treated as selections. The stored subsystem is kept if the new list has it;
	 * otherwise the first entry is selected explicitly, because model selection alone never
	 * reaches selectedSubsystem. Null empties and disables the combo, and an empty array enables
	 * an empty combo while the stored selection stays.
	 */
	public void setSubsystems(String[] subsystems) {
		if (Arrays.equals(this.subsystems, subsystems))
			return;
		String[] oldValue = this.subsystems;

		this.subsystems = subsystems;

		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getSubsystemsCombo().getModel();
		model.removeAllElements();
		if (this.subsystems != null) {
			// Read from the field, which clearing the model above does not touch.
			String selectedSubsystem = getSelectedSubsystem();

			busy = true;
			Arrays.stream(this.subsystems).forEach(model::addElement);
			busy = false;

			// -- restore the previous selection (if present)

			if (selectedSubsystem != null && Arrays.asList(this.subsystems).contains(selectedSubsystem)) {
				model.setSelectedItem(selectedSubsystem);
			} else {
				if (this.subsystems.length > 0) {
					model.setSelectedItem(subsystems[0]);
					setSelectedSubsystem(subsystems[0]);
				}
			}
			getSubsystemsCombo().setEnabled(true);
		} else {
			getSubsystemsCombo().setEnabled(false);
		}
		firePropertyChange("subsystems", oldValue, this.subsystems);
	}

	public String[] getSubsystems() {
		return this.subsystems;
	}

	/**
	 * Follows setSubsystems, but the context combo reports selections through its item listener,
	 * which busy mutes during the refill.
	 */
	public void setContexts(String[] contexts) {
		if (Arrays.equals(this.contexts, contexts))
			return;
		String[] oldValue = this.contexts;
		this.contexts = contexts;

		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getContextCombo().getModel();
		model.removeAllElements();
		if (this.contexts != null) {
			String selectedContext = getSelectedContext();
			busy = true;
			Arrays.stream(this.contexts).forEach(model::addElement);
			busy = false;
			if (selectedContext != null && Arrays.asList(this.contexts).contains(selectedContext)) {
				model.setSelectedItem(selectedContext);
			} else {
				if (this.contexts.length > 0) {
					model.setSelectedItem(this.contexts[0]);
					setSelectedContext(this.contexts[0]);
				}
			}
			getContextCombo().setEnabled(true);
		} else {
			getContextCombo().setEnabled(false);
		}
		firePropertyChange("contexts", oldValue, this.contexts);
	}

	public String[] getContexts() {
		return this.contexts;
	}

	/**
	 * Ignored while busy, so model refills cannot change the stored subsystem.
	 */
	public void setSelectedSubsystem(String subsystem) {
		if (busy || Objects.equals(selectedSubsystem, subsystem))
			return;
		String oldSelectedSubsystem = selectedSubsystem;
		selectedSubsystem = subsystem;
		getSubsystemsCombo().setSelectedItem(subsystem);

		firePropertyChange("selectedSubsystem", oldSelectedSubsystem, selectedSubsystem);
	}

	public String getSelectedSubsystem() {
		return this.selectedSubsystem;
	}

	/**
	 * There is no busy check here; the context combo's item listener performs it instead.
	 */
	public void setSelectedContext(String context) {
		if (Objects.equals(selectedContext, context))
			return;
		String oldSelectedContext = selectedContext;
		selectedContext = context;
		getContextCombo().setSelectedItem(context);

		firePropertyChange("selectedContext", oldSelectedContext, selectedContext);
	}

	public String getSelectedContext() {
		return selectedContext;
	}

	/**
	 * Also gates both annotated add buttons: they are enabled only for a non-null tag while the
	 * panel itself is enabled.
	 */
	public void setSelectedAnnotatedTag(String tag) {
		if (Objects.equals(selectedAnnotatedTag, tag))
			return;
		String oldSelectedTag = selectedAnnotatedTag;
		selectedAnnotatedTag = tag;
		getAnnotatedTagsCombo().setSelectedItem(tag);

		getAddAllAnnotatedTagsButton().setEnabled(tag != null && this.isEnabled());
		getAddAnnotatedTagButton().setEnabled(tag != null && this.isEnabled());

		firePropertyChange("selectedAnnotatedTag", oldSelectedTag, selectedAnnotatedTag);
	}

	public String getSelectedAnnotatedTag() {
		return selectedAnnotatedTag;
	}

	/**
	 * The description area is read-only, and within this class only this method writes its text.
	 */
	public void setDescription(String desc) {
		if (Objects.equals(description, desc))
			return;
		String oldDescription = description;
		description = desc;

		getDescriptionArea().setText(description);

		firePropertyChange("description", oldDescription, description);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Refills the device combo under busy, then enables it only for more than one device, since a
	 * single device leaves nothing to choose. The stored device is kept when the new list has it;
	 * otherwise, or when none was stored, the first device is selected. Example: stored "B" with
	 * {"A","B"} stays "B"; with {"A","C"} it becomes "A".
	 */
	public void setDevices(String[] devices) {
		if (Arrays.equals(this.devices, devices))
			return;
		String[] oldValue = this.devices;
		this.devices = devices;

		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getDeviceCombo().getModel();
		model.removeAllElements();

		busy = true;
		Utilities.stream(this.devices).forEach(model::addElement);
		busy = false;

		getDeviceCombo().setEnabled(this.isEnabled() && this.devices != null && this.devices.length > 1);

		if (this.devices != null) {
			boolean set = false;
			if (selectedDevice != null) {
				if (Arrays.stream(this.devices).anyMatch(selectedDevice::equals)) {
					model.setSelectedItem(selectedDevice);
					setSelectedDevice(selectedDevice);
					set = true;
				}
			} else if (model.getSize() > 0)
				setSelectedDevice(model.getElementAt(0));
			if (!set && model.getSize() > 0)
				setSelectedDevice(model.getElementAt(0));
		}

		firePropertyChange("devices", oldValue, this.devices);
	}

	public String[] getDevices() {
		return devices;
	}

	/**
	 * Clamps to 0..1000000 and writes the clamped value back into the field; for example 2500000
	 * is stored and shown as 1000000. The equality test runs before clamping, so a value equal to
	 * the current rate returns without touching the field.
	 */
	public void setSelectedPollingRate(int polling) {
		if (selectedPollingRate == polling)
			return;
		if (polling < 0)
			polling = 0;

		if (polling > 1000000) {
			polling = 1000000;
		}
		long oldValue = selectedPollingRate;
		selectedPollingRate = polling;
		getPollingField().setText(String.valueOf(selectedPollingRate));
		firePropertyChange("selectedPollingRate", oldValue, selectedPollingRate);
	}

	public int getSelectedPollingRate() {
		return selectedPollingRate;
	}

	/**
	 * A non-null device enables Add Selected and splits the add-all buttons on whether a
	 * DeviceSubDevice is set: Add All without one, Add Devices and Add Subdevices with one. A null
	 * device leaves all buttons as they were.
	 */
	public void setSelectedDevice(String device) {
		if (Objects.equals(selectedDevice, device))
			return;
		String oldSelectedDevice = selectedDevice;
		selectedDevice = device;
		getDeviceCombo().setSelectedItem(device);
		if (device != null) {
			getAddSelectionButton().setEnabled(true);
			getAddAllButton().setEnabled(dsd == null);
			getAddAllDevicesButton().setEnabled(dsd != null);
			getAddAllSubDevicesButton().setEnabled(dsd != null);
		}
		firePropertyChange("selectedDevice", oldSelectedDevice, selectedDevice);
	}

	public String getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * With entries, the field panel is shown and the trace index panel hidden; null or empty
	 * leaves whichever panel is visible. The combo is enabled only for two or more fields.
	 */
	public void setFields(Field[] fields) {
		if (Arrays.equals(this.fields, fields))
			return;
		Field[] oldValue = this.fields;
		this.fields = fields;
		DefaultComboBoxModel<Field> model = (DefaultComboBoxModel<Field>) getFieldCombo().getModel();
		model.removeAllElements();
		Utilities.stream(this.fields).forEach(model::addElement);
		getFieldCombo().setEnabled(this.isEnabled() && this.fields != null && this.fields.length > 1);
		if (fields != null && fields.length > 0) {
			fieldComboPanel.setVisible(true);
			traceIndexComboPanel.setVisible(false);
		}
		firePropertyChange("fields", oldValue, this.fields);
	}

	public Field[] getFields() {
		return fields;
	}

	/**
	 * Mirrors setFields: with entries, the trace index panel replaces the field panel, and the
	 * combo needs two or more indexes to be enabled.
	 */
	public void setTraceIndexes(Integer[] indexes) {
		if (Arrays.equals(traceIndexes, indexes))
			return;
		Integer[] oldValue = traceIndexes;
		traceIndexes = indexes;
		DefaultComboBoxModel<Integer> model = (DefaultComboBoxModel<Integer>) getTraceIndexCombo().getModel();
		model.removeAllElements();
		Utilities.stream(traceIndexes).forEach(model::addElement);
		getTraceIndexCombo().setEnabled(this.isEnabled() && traceIndexes != null && traceIndexes.length > 1);
		if (indexes != null && indexes.length > 0) {
			fieldComboPanel.setVisible(false);
			traceIndexComboPanel.setVisible(true);
		}
		firePropertyChange("traceIndexes", oldValue, traceIndexes);
	}

	public Integer[] getTraceIndexes() {
		return traceIndexes;
	}

	/**
	 * The bitNamesExist flag is stored only when the array differs, so passing the same bits with
	 * another flag keeps the old flag.
	 */
	public void setBits(Bit[] bits, boolean bitNamesExist) {
		if (Arrays.equals(this.bits, bits))
			return;
		Bit[] oldValue = this.bits;
		this.bits = bits;
		this.bitNamesExist = bitNamesExist;

		DefaultComboBoxModel<Bit> model = (DefaultComboBoxModel<Bit>) getBitsCombo().getModel();
		model.removeAllElements();
		Utilities.stream(this.bits).forEach(model::addElement);
		getBitsCombo().setEnabled(this.isEnabled() && this.bits != null && this.bits.length > 1);

		firePropertyChange("bits", oldValue, this.bits);
	}

	public Bit[] getBits() {
		return bits;
	}

	/**
	 * Expects a non-null bit, which it dereferences. ALL_BIT restores the plain Add All command;
	 * any other bit turns the button into All Active Bits when bit names exist, or into Add All
	 * Bits otherwise, each with its own command constant.
	 */
	public void setSelectedBit(Bit bit) {
		if (Objects.equals(selectedBit, bit))
			return;
		Bit oldSelectedBit = selectedBit;
		selectedBit = bit;
		getBitsCombo().setSelectedItem(bit);

		if (bit.equals(Bit.ALL_BIT)) {
			getAddAllButton().setText("Add All");
			getAddAllButton().setToolTipText("Add All Devices to the Chart");
			getAddAllButton().setActionCommand(ADD_ALL_CMD);
		} else {
			if (bitNamesExist) {
				getAddAllButton().setText("All Active Bits");
				getAddAllButton().setToolTipText("Add All Active Bits to the Chart");
				getAddAllButton().setActionCommand(ADD_ALL_ACTIVE_BITS_CMD);
			} else {
				getAddAllButton().setText("Add All Bits");
				getAddAllButton().setToolTipText("Add All Bits to the Chart");
				getAddAllButton().setActionCommand(ADD_ALL_BITS_CMD);
			}
		}

		firePropertyChange("selectedBit", oldSelectedBit, selectedBit);
	}

	public void setSelectedField(Field field) {
		if (Objects.equals(selectedField, field))
			return;
		Field oldSelectedField = selectedField;
		selectedField = field;
		getFieldCombo().setSelectedItem(field);
		firePropertyChange("selectedField", oldSelectedField, selectedField);
	}

	public Field getSelectedField() {
		return selectedField;
	}

	/**
	 * The index starts at 0, so selecting index 0 before any other index is a no-op and fires no
	 * event.
	 */
	public void setSelectedTraceIndex(int index) {
		if (selectedTraceIndex == index)
			return;
		int oldSelectedIndex = selectedTraceIndex;
		selectedTraceIndex = index;
		getTraceIndexCombo().setSelectedItem(selectedTraceIndex);
		firePropertyChange("selectedTraceIndex", oldSelectedIndex, selectedTraceIndex);
	}

	public int getSelectedTraceIndex() {
		return selectedTraceIndex;
	}

	public Bit getSelectedBit() {
		return selectedBit;
	}

	/**
	 * There is no equality guard: every call replaces the model contents and fires. Null or empty
	 * clears the selection, which also disables both annotated add buttons; otherwise the first
	 * entry is selected in the combo, and its item listener carries the choice into
	 * selectedAnnotatedTag.
	 */
	public void setAnnotatedTags(String[] tags) {

		String[] oldValue = annotatedTags;
		AcopComboBoxModel<String> model = (AcopComboBoxModel<String>) annotatedTagsCombo.getModel();
		model.setElements(tags);
		annotatedTags = tags;
		if (annotatedTags == null || annotatedTags.length <= 0) {
			setSelectedAnnotatedTag(null);
		} else {
			getAnnotatedTagsCombo().setSelectedIndex(0);
		}
		firePropertyChange("annotatedTags", oldValue, tags);
	}

	public String[] getAnnotatedTags() {
		return annotatedTags;
	}

	/**
	 * Uses the list field directly, so initialize must have run. Null empties and disables the
	 * list; otherwise a previous selection still in the list is reselected, or else the first tag.
	 */
	public void setTags(T[] tags) {
		if (Arrays.equals(this.tags, tags))
			return;
		T[] oldValue = this.tags;
		this.tags = tags;

		DefaultListModel<T> model = (DefaultListModel<T>) tagsList.getModel();
		// Captured before the model is cleared, because clearing changes the list selection and
		// its listener then calls setSelectedTag.
		T previousTag = selectedTag;
		model.removeAllElements();

		if (this.tags == null) {
			getTagsList().setEnabled(false);
		} else {
			Arrays.stream(this.tags).forEach(model::addElement);
			getTagsList().setEnabled(true);
			if (previousTag != null && model.contains(previousTag)) {
				setSelectedTag(previousTag);
			} else if (model.getSize() > 0) {
				setSelectedTag(model.getElementAt(0));
			}
		}
		firePropertyChange("tags", oldValue, tags);
	}

	/**
	 * Switches between bit mode and subdevice mode, and fires no property change of its own. Null
	 * shows the bits panel, enables Add All and clears the subdevice. A value fills and shows the
	 * subdevice combo from its subdevices array, enables Add Devices and Add Subdevices, and keeps
	 * the stored subdevice or else picks the first.
	 */
	public void setDeviceSubDevice(DeviceSubDevice dsd) {
		if (!displaySubDevicesMechanism || Objects.equals(this.dsd, dsd))
			return;
		this.dsd = dsd;
		boolean en = dsd == null;
		bitsComboPanel.setVisible(en);
		subdeviceComboPanel.setVisible(!en);
		getAddAllDevicesButton().setEnabled(!en);
		getAddAllSubDevicesButton().setEnabled(!en);
		getAddAllButton().setEnabled(en);
		if (dsd == null) {
			setSelectedSubdevice(null);
		} else {
			// Cleared before refilling so entries from an earlier DeviceSubDevice do not remain.
			getSubdevicesCombo().removeAllItems();
			Arrays.stream(this.dsd.subdevices).forEach(getSubdevicesCombo()::addItem);
			getSubdevicesCombo().setEnabled(true);
			if (selectedSubdevice != null) {
				setSelectedSubdevice(selectedSubdevice);
			} else if (getSubdevicesCombo().getModel().getSize() > 0) {
				setSelectedSubdevice(getSubdevicesCombo().getModel().getElementAt(0));
			}
		}
	}

	public void setSelectedSubdevice(String subdevice) {
		if (Objects.equals(selectedSubdevice, subdevice))
			return;
		String oldSelectedSubdevice = selectedSubdevice;
		selectedSubdevice = subdevice;
		getSubdevicesCombo().setSelectedItem(selectedSubdevice);
		firePropertyChange("selectedSubdevice", oldSelectedSubdevice, selectedSubdevice);
	}

	public String getSelectedSubdevice() {
		return selectedSubdevice;
	}

	public T[] getTags() {
		return tags;
	}

	/**
	 * Moves the list selection to the tag and scrolls it into view; the event carries the old and
	 * new tag.
	 */
	public void setSelectedTag(T tag) {
		if (Objects.equals(selectedTag, tag))
			return;
		T oldSelectedTag = selectedTag;
		selectedTag = tag;
		getTagsList().setSelectedValue(tag, true);
		firePropertyChange("selectedTag", oldSelectedTag, selectedTag);
	}

	public T getSelectedTag() {
		return selectedTag;
	}

	public void addActionListener(ActionListener listener) {
		actionListenerList.add(listener);
	}

	/**
	 * Listeners run in registration order on the calling thread, which for these Swing sources is
	 * the event dispatch thread.
	 */
	private void fireActionEvent(ActionEvent e) {
		actionListenerList.forEach(l -> l.actionPerformed(e));
	}

	/**
	 * Re-derives each control from the current data rather than copying the flag. Combos need more
	 * than one entry (subdevices at least one), the add-all buttons split on the DeviceSubDevice,
	 * and the annotated buttons need a chosen tag. Example: enabling with devices {"A"} leaves the
	 * device combo disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Arrays.asList(getSubsystemsCombo(), getContextCombo(), getTagsList(), getAnnotatedTagsCombo(),
				getPollingField(), getAddSelectionButton(), getAddToLocalHistoryButton())
				.forEach(c -> c.setEnabled(enabled));
		getDeviceCombo().setEnabled(enabled && devices != null && devices.length > 1);
		getBitsCombo().setEnabled(enabled && bits != null && bits.length > 1);
		getFieldCombo().setEnabled(enabled && fields != null && fields.length > 1);
		getTraceIndexCombo().setEnabled(enabled && traceIndexes != null && traceIndexes.length > 1);
		getSubdevicesCombo().setEnabled(enabled && dsd != null && dsd.subdevices.length > 0);
		getAddAllButton().setEnabled(enabled && dsd == null);
		getAddAllDevicesButton().setEnabled(enabled && dsd != null);
		getAddAllSubDevicesButton().setEnabled(enabled && dsd != null);
		getAddAnnotatedTagButton().setEnabled(enabled && selectedAnnotatedTag != null);
		getAddAllAnnotatedTagsButton().setEnabled(enabled && selectedAnnotatedTag != null);

	}

	/**
	 * Selections are cleared before their lists are emptied, and ALL_BIT comes first so the Add
	 * All button gets back its plain label and command. Contexts, annotated tags, the polling rate
	 * and the DeviceSubDevice are left as they are.
	 */
	public void reset() {
		setSelectedBit(Bit.ALL_BIT);
		setSelectedTag(null);
		setSelectedDevice(null);
		setSelectedSubsystem(null);
		setSelectedField(null);
		setBits(null, false);
		setTags(null);
		setDevices(null);
		setSubsystems(null);
		setFields(null);
		setTraceIndexes(null);
	}

}
