/*
 * Shows and edits the scale, point counts, statistics and reference settings of the traces
 * selected in an ArchiverEngine. A single engine listener rebuilds the panel when the selection
 * changes, when normalized mode toggles, and when the channel list changes. One shared listener,
 * attached to each selected channel, pushes later channel changes into the widgets through the
 * Swing thread. User edits on the scale panel, the reference controls and the equation editor are
 * written back to every selected channel, except the equation, which needs exactly one. Most
 * widgets are built lazily by their getters, and the selectingChannels flag suppresses write-back
 * while the reference list is rebuilt.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.chart.StyleComboRenderer;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.beans.EquationEditor;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.ScatterChannel.Reference;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class SelectedTracePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the selected and available channels and the application frame for the equation
	 * dialog, and receives trace removals.
	 */
	private ArchiverEngine engine;
	private ScalePanel scalePanel;
	private JLabel unitsLabel;
	private JLabel pointsLabel;
	private JLabel pointsValue;
	private JLabel pointsLabelCentral;
	private JLabel pointsValueCentral;
	private JLabel pointsLabelLocal;
	private JLabel pointsValueLocal;
	private JButton clearButton;
	private JLabel yMinLabel;
	private JLabel yMaxLabel;
	private JLabel stdLabel;
	private JLabel meanLabel;
	private JLabel yMinValueLabel;
	private JLabel yMaxValueLabel;
	private JLabel stdValueLabel;
	private JLabel meanValueLabel;
	private JPanel referencePanel;
	private JComboBox<Reference> referenceCombo;
	private JComboBox<ArchiverChannel> referenceChannelCombo;
	private JTextField referenceValue;
	private DoubleDocument referenceDocument;
	private JButton equationButton;
	/**
	 * Created on first use; the selection handler retitles it for a single trace and disposes it
	 * otherwise, while the field keeps the same instance.
	 */
	private EquationEditor equationEditor;
	/**
	 * One instance is shared by all selected channels, so removePropertyChangeListener can detach
	 * it by identity from any of them.
	 */
	private PropertyChangeListener selectedChannelListener;
	/**
	 * True only while setReferenceChannels runs for a selection change; the reference-channel
	 * combo listener checks it so the rebuilt list's selection is not written to the newly
	 * selected traces.
	 */
	private boolean selectingChannels;

	/**
	 * initialize must run before the engine connection, because the engine listener writes to the
	 * unit and statistics labels that only initialize creates.
	 */
	public SelectedTracePanel(ArchiverEngine engine) {
		this.engine = engine;
		initialize();
		initializeEngineConnections();
	}


	/**
	 * Registers one engine listener that dispatches on the property name; other property names are
	 * ignored.
	 */
	private void initializeEngineConnections() {
		engine.addPropertyChangeListener(evt -> {
			String propertyName = evt.getPropertyName();
			if ("selectedChannel".equals((propertyName))) {
				// The choices are rebuilt for the new selection, which keeps its own references.
				selectingChannels = true;
				setReferenceChannels();
				selectingChannels = false;
				// The old value is the previous selection array; detaching the shared listener
				// stops those channels from driving the widgets. It is null when there was no
				// earlier selection event value.
				if (evt.getOldValue() != null) {
					ArchiverChannel[] channel = (ArchiverChannel[]) (ArchiverChannel [])evt.getOldValue();
					for (ArchiverChannel c: channel) {
						c.removePropertyChangeListener(getSelectedChannelListener());
					}
				}
				ArchiverChannel[] channel = engine.getSelectedChannel();
				// Scale, remove and reference controls work on any non-empty selection, while
				// point counts and the equation button need exactly one trace.
				boolean hasSelection = channel.length > 0;
				boolean single = channel.length == 1;
				getScalePanel().setEnabled(hasSelection);
				getPointsLabel().setEnabled(single);
				getPointsValue().setEnabled(single);
				getClearButton().setEnabled(hasSelection);
				getReferencePanel().setEnabled(hasSelection);
				getEquationButton().setEnabled(single);
				getPointsLabelCentral().setEnabled(single);
				getPointsValueCentral().setEnabled(single);
				getPointsLabelLocal().setEnabled(single);
				getPointsValueLocal().setEnabled(single);
				// With several or no traces, the formula dialog is disposed rather than left open
				// on a channel that is no longer the single selection.
				if (single) {
					getEquationEditor().setTitle("Enter Formula for: "+channel[0].getName());
				}
				else {
					getEquationEditor().dispose();
				}
				// All four point widgets are reset to red first; for a single trace, one pair is
				// then turned blue to mark whether central or local data is available.
				getPointsValueCentral().setForeground(Color.RED);
				getPointsValueLocal().setForeground(Color.RED);
				getPointsLabelCentral().setForeground(Color.RED);
				getPointsLabelLocal().setForeground(Color.RED);
				// With nothing selected, the scale defaults collapse to 0..0 and every count and
				// statistic shows a placeholder.
				if (!hasSelection) {
					setBorder(BorderFactory.createTitledBorder("Selected Trace: "));
					getScalePanel().setDefaultMin(0);
					getScalePanel().setDefaultMax(0);
					getScalePanel().setLogCritical(false);
					getPointsValue().setText("NA / ");
					getPointsValueCentral().setText("NA / ");
					getPointsValueLocal().setText("NA");
					yMinValueLabel.setText("N/A");
					yMaxValueLabel.setText("N/A");
					meanValueLabel.setText("N/A");
					stdValueLabel.setText("N/A");	
					unitsLabel.setText("Values Units: N/A");
				}
				else {
					if (single) {
						channel[0].addPropertyChangeListener(getSelectedChannelListener());
						setBorder(BorderFactory.createTitledBorder("Selected Trace: "+channel[0].getHistoryParameters().getHistoryProperty()));
						getClearButton().setEnabled(true);
						getScalePanel().setAutoScale(channel[0].isAutoScale());
						// In normalized mode the scale defaults come from the channel's original
						// defaults rather than its current ones; the normalizedMode branch below
						// uses the same rule.
						if (engine.isNormalizedMode()) {
							getScalePanel().setDefaultMax(channel[0].getOriginalDefaultMax());
							getScalePanel().setDefaultMin(channel[0].getOriginalDefaultMin());
						}
						else {
							getScalePanel().setDefaultMax(channel[0].getDefaultMax());
							getScalePanel().setDefaultMin(channel[0].getDefaultMin());
						}
						getScalePanel().setMax(channel[0].getMax());
						getScalePanel().setMin(channel[0].getMin());
						// LIN maps to TimeLin and any other style maps to TimeLog; the scale
						// panel's style listener maps back the other way.
						getScalePanel().setStyle(channel[0].getStyle() == LinLogStyle.LIN ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog);
						getScalePanel().setLogCritical(channel[0].isLogCritical());
						getPointsValue().setText(channel[0].getNumberOfVisiblePoints()+" / ");
						getPointsValueCentral().setText(channel[0].getTotalNumberOfPointsCentral()+" / ");
						getPointsValueLocal().setText(String.valueOf(channel[0].getTotalNumberOfPointsLocal()));
						if (channel[0].getHasCentralData()) {
							getPointsValueCentral().setForeground(Color.BLUE);
							getPointsLabelCentral().setForeground(Color.BLUE);
						}
						else {
							getPointsValueLocal().setForeground(Color.BLUE);
							getPointsLabelLocal().setForeground(Color.BLUE);							
						}
						// Indices 0 to 3 hold min, max, mean and standard deviation, so the array
						// must have at least four entries.
						double[] param = channel[0].getStatisticalParameters();
						yMinValueLabel.setText(AcopUtilities.formatValue(param[0], true));
						yMaxValueLabel.setText(AcopUtilities.formatValue(param[1], true));
						meanValueLabel.setText(AcopUtilities.formatValue(param[2], true));
						stdValueLabel.setText(AcopUtilities.formatValue(param[3], true));	
						// Scaled data is shown as a percentage of range instead of the channel's
						// own Y units.
						unitsLabel.setText("Values Units: "+(channel[0].isScaledData() ? "% of range" : channel[0].getYUnits()));
						
						// setSelectedItem on these combos fires their item listeners when the
						// selection changes. Those listeners write the reference type and
						// reference channel back to the selected channel, so its reference channel
						// is shown before its type, which passes that channel on.
						referenceValue.setText(String.valueOf(channel[0].getReferenceValue()));
						referenceChannelCombo.setSelectedItem(channel[0].getReferenceChannel());
						referenceCombo.setSelectedItem(channel[0].getReferenceType());
					}
					else {
						// Several traces are merged into one scale setting: log critical if any
						// trace is, autoscale and log style only if all are, and defaults spanning
						// the union.
						setBorder(BorderFactory.createTitledBorder("Selected Trace: Multiple"));
						boolean logCritical = false;
						boolean autoscale = true;
						boolean allLog = true;
						// Starting from the largest double and its negative lets the first channel
						// always replace both bounds; for example, defaults 0..10 and -5..3
						// combine to -5..10.
						double min = Double.MAX_VALUE;
						double max = -Double.MAX_VALUE;
						boolean normalized = engine.isNormalizedMode();
						for (TrendChannel ch: channel) {
							ch.addPropertyChangeListener(getSelectedChannelListener());
							logCritical |= ch.isLogCritical();
							autoscale &= ch.isAutoScale();
							allLog &= (ch.getStyle() == LinLogStyle.LOG);
							if (normalized) {
								min = Math.min(min, ch.getOriginalDefaultMin());
								max = Math.max(max,  ch.getOriginalDefaultMax());
							}
							else {
								min = Math.min(min, ch.getDefaultMin());
								max = Math.max(max, ch.getDefaultMax());
							}
						}
						getScalePanel().setDefaultMin(min);
						getScalePanel().setDefaultMax(max);
						// For several traces, the log-critical mark is shown only outside
						// normalized mode.
						getScalePanel().setLogCritical(logCritical &&( normalized == false));
						getScalePanel().setAutoScale(autoscale);
						getScalePanel().setStyle(allLog ? AcopGraphStyleEnum.TimeLog : AcopGraphStyleEnum.TimeLin);
						// Point counts, statistics and units are not combined across traces, so
						// placeholders are shown.
						getPointsValue().setText("NA / ");
						getPointsValueCentral().setText("NA / ");
						getPointsValueLocal().setText("NA");
						yMinValueLabel.setText("N/A");
						yMaxValueLabel.setText("N/A");
						meanValueLabel.setText("N/A");
						stdValueLabel.setText("N/A");
						unitsLabel.setText("Values Units: N/A");
					}
				}
			}
			else if ("normalizedMode".equals(propertyName)) {
				boolean normalized = engine.isNormalizedMode();
				if (normalized) {
					getScalePanel().setRelativeScaleMode(true);
					ArchiverChannel[] channel = engine.getSelectedChannel();
					if (channel.length > 0) {
						double min = Double.MAX_VALUE;
						double max = -Double.MAX_VALUE;
						for (TrendChannel ch: channel) {
							min = Math.min(min, ch.getOriginalDefaultMin());
							max = Math.max(max,  ch.getOriginalDefaultMax());
						}
						getScalePanel().setDefaultMin(min);
						getScalePanel().setDefaultMax(max);
					}
				}
				else {
					ArchiverChannel[] channel = engine.getSelectedChannel();
					if (channel.length > 0) {
						double min = Double.MAX_VALUE;
						double max = -Double.MAX_VALUE;
						for (TrendChannel ch: channel) {
							min = Math.min(min, ch.getDefaultMin());
							max = Math.max(max,  ch.getDefaultMax());
						}
						getScalePanel().setDefaultMin(min);
						getScalePanel().setDefaultMax(max);
					}
					// Autoscale is switched off on the panel whenever normalized mode ends, even
					// with nothing selected.
					getScalePanel().setAutoScale(false);
					getScalePanel().setRelativeScaleMode(false);
				}				
			}
			else if ("channels".equals(propertyName)) {
				setReferenceChannels();
			}
		});
	}

	/**
	 * Fills the reference-channel combo with every engine channel except the selected ones, so a
	 * selected trace is never offered as its own reference, then tries to restore the previous
	 * choice.
	 */
	private void setReferenceChannels() {
		Object selectedValue = referenceChannelCombo.getSelectedItem();
		// Removing and adding items fires item events on this combo. The listener in
		// getReferencePanel forwards those events to the selected channels while the reference
		// type is CHANNEL, except when the selection changes.
		referenceChannelCombo.removeAllItems();
		ArchiverChannel[] channels = engine.getChannels();
		ArchiverChannel[] selected = engine.getSelectedChannel();
		List<ArchiverChannel> list = new ArrayList<>(Arrays.asList(channels));
		// removeAll matches by equals; for example, channels A, B, C with B selected leave A and C
		// as choices.
		list.removeAll(Arrays.asList(selected));
		list.forEach(referenceChannelCombo::addItem);
		// If the previous choice is gone or null, a non-editable JComboBox ignores the call, and
		// with the default combo model the first added channel stays selected.
		referenceChannelCombo.setSelectedItem(selectedValue);
	}

	/**
	 * Builds the fixed layout once: the scale panel, remove button, point captions and values,
	 * statistics grid and reference row with the equation button. The labels hold placeholders
	 * until a selection event arrives.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder("Selected Trace:"));
		add(getScalePanel(), Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 1));
		// p1 holds the three point captions and p2 their values in the same order, so "Points /
		// Central / Local" lines up with its counts.
		JPanel p1 = new JPanel(new GridBagLayout());
		p1.add(getPointsLabel(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,  GridBagConstraints.NONE, 1, 1, 1, 0));
		p1.add(getPointsLabelCentral(), Utilities.gbc(1, 0, 1, 1, 1, 0,  GridBagConstraints.SOUTHEAST,  GridBagConstraints.NONE, 1, 0, 1, 0));
		p1.add(getPointsLabelLocal(), Utilities.gbc(2, 0, 1, 1, 1, 0,  GridBagConstraints.SOUTHEAST,  GridBagConstraints.NONE, 1, 0, 1, 1));
		JPanel p2 = new JPanel(new GridBagLayout());
		p2.add(getPointsValue(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,  GridBagConstraints.NONE, 1, 1, 1, 0));
		p2.add(getPointsValueCentral(), Utilities.gbc(1, 0, 1, 1, 1, 0,  GridBagConstraints.NORTHEAST,  GridBagConstraints.NONE, 1, 0, 1, 0));
		p2.add(getPointsValueLocal(), Utilities.gbc(2, 0, 1, 1, 1, 0,  GridBagConstraints.NORTHEAST,  GridBagConstraints.NONE, 1, 0, 1, 1));
		JPanel p3 = new JPanel(new GridBagLayout());
		// These labels are created directly rather than lazily, so they exist only after
		// initialize has run.
		unitsLabel = new JLabel("Values units: ");
		yMinLabel = new JLabel("Min:");
		yMinLabel.setFont(yMinLabel.getFont().deriveFont(Font.PLAIN));
		yMaxLabel = new JLabel("Max:");
		yMaxLabel.setFont(yMaxLabel.getFont().deriveFont(Font.PLAIN));
		stdLabel = new JLabel("STD:");
		stdLabel.setFont(stdLabel.getFont().deriveFont(Font.PLAIN));
		meanLabel = new JLabel("Mean:");
		meanLabel.setFont(meanLabel.getFont().deriveFont(Font.PLAIN));
		yMinValueLabel = new JLabel("N/A");
		yMaxValueLabel = new JLabel("N/A");
		stdValueLabel = new JLabel("N/A");
		meanValueLabel = new JLabel("N/A");
		p3.add(unitsLabel, Utilities.gbc(0, 0, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(yMaxLabel, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(yMaxValueLabel, Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(yMinLabel, Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(yMinValueLabel, Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(meanLabel, Utilities.gbc(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(meanValueLabel, Utilities.gbc(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(stdLabel, Utilities.gbc(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		p3.add(stdValueLabel, Utilities.gbc(3, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 1));
		add(getClearButton(), Utilities.gbc(0, 1, 1, 2, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 5, 5, 5, 3));
		add(p1, Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 5, 0, 0, 5));
		add(p2, Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,GridBagConstraints.NONE, 0, 0, 5, 5));
		add(p3, Utilities.gbc(0, 3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 5, 5, 5));
		JPanel refpanel = new JPanel(new GridBagLayout());
		refpanel.add(getReferencePanel(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		refpanel.add(getEquationButton(), Utilities.gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, 0, 2, 4, 0));
		add(refpanel, Utilities.gbc(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 0));
	}

	/**
	 * The button only opens the formula dialog; the engine listener and setEnabled enable it just
	 * for a single selected trace.
	 */
	private JButton getEquationButton() {
		if (equationButton == null) {
			equationButton = new JButton(IconHelper.createIcon("equation.png"));
			equationButton.setToolTipText("Enter equation for transformation of all data points");
			equationButton.setMargin(new Insets(1, 1, 1, 1));
			equationButton.addActionListener(e -> getEquationEditor().setVisible(true));
			Utilities.setFixedSize(equationButton, new Dimension(22, 22));
		}
		return equationButton;
	}

	/**
	 * The editor's action handler re-reads the selection when it fires and applies the function
	 * only if exactly one trace is then selected; otherwise the entry is ignored.
	 */
	private EquationEditor getEquationEditor() {
		if (equationEditor == null) {
			equationEditor = new EquationEditor("Enter Formula for: ", engine.getApplication());
			equationEditor.setLocationRelativeTo(engine.getApplication());
			equationEditor.addActionListener(e -> {
				ArchiverChannel[] c = engine.getSelectedChannel();
				if (c.length == 1) {
					c[0].setFunction(equationEditor.getFunction());
				}
			});
		}
		return equationEditor;
	}

	/**
	 * Builds the reference-type combo, the value field and the channel combo together. The field
	 * and channel combo share one grid cell and only one is visible at a time: CHANNEL shows the
	 * combo, any other type shows the field.
	 */
	private JPanel getReferencePanel() {
		if (referencePanel == null) {
			referenceCombo = new JComboBox<>(Reference.values());
			// Each entry's tooltip shows its Reference description; a null value keeps the plain
			// label.
			referenceCombo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value != null) {
						c.setToolTipText(((Reference) value).getDescription());
					}
					return c;
				}
			});
			referenceCombo.setToolTipText("Select the value to subtract from the data");
			referenceChannelCombo = new JComboBox<>();
			referenceChannelCombo.setToolTipText("Select the channel to subtract its data from the selected trace");
			referenceValue = new JTextField();
			referenceValue.setToolTipText("Reference value subtracted from the selected trace");
			referenceDocument = new DoubleDocument();
			referenceValue.setDocument(referenceDocument);
			// Pressing Enter applies the document's parsed value to every selected trace.
			referenceValue.addActionListener(e -> {
				double value = referenceDocument.getValue();
				Arrays.stream(engine.getSelectedChannel()).forEach(c -> c.setReferenceValue(value));
			});
			// Leaving the field resets its text from the first selected trace, so input not
			// confirmed with Enter is discarded.
			referenceValue.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					ArchiverChannel[] channels = engine.getSelectedChannel();
					if (channels.length > 0) {
						referenceValue.setText(String.valueOf(channels[0].getReferenceValue()));
					}
				}
			});
			// Receives the chosen Reference and writes it to every selected trace. CUSTOM also
			// pushes the current field value, and CHANNEL pushes the channel currently shown in
			// the combo.
			referenceCombo.addItemListener(ItemListenerAdapter.<Reference>sel(r -> {
				// referencePanel is assigned further down, but this lambda only reads it when an
				// item event fires, after construction has finished.
				referenceValue.setEnabled(r ==  Reference.CUSTOM && referencePanel.isEnabled());
				ArchiverChannel[] channels = engine.getSelectedChannel();
				referenceChannelCombo.setVisible(false);
				referenceValue.setVisible(true);
				Arrays.stream(channels).forEach(c -> c.setReferenceType(r));
				if (r ==  Reference.CUSTOM) {
					double ref = referenceDocument.getDoubleValue();
					Arrays.stream(channels).forEach(c -> c.setReferenceValue(ref));
				}
				else if (r == Reference.CHANNEL) {
					referenceChannelCombo.setVisible(true);
					referenceValue.setVisible(false);
					ArchiverChannel channel = (ArchiverChannel) referenceChannelCombo.getSelectedItem();
					Arrays.stream(channels).forEach(c -> c.setReferenceChannel(channel));
				}
			}));
			// Overridden so that enabling the panel cascades to the type combo, while the value
			// field is enabled only when CUSTOM is chosen.
			referencePanel = new JPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					referenceCombo.setEnabled(enabled);
					referenceValue.setEnabled(enabled &&  referenceCombo.getSelectedItem() ==  Reference.CUSTOM);
				}
			};
			// Forwards a new reference channel to the selected traces only when the type is
			// CHANNEL and no selection change is rebuilding the list.
			referenceChannelCombo.addItemListener(ItemListenerAdapter.sel(r -> {
				if (referenceCombo.getSelectedItem() == Reference.CHANNEL && !selectingChannels) {
					ArchiverChannel channel = (ArchiverChannel) referenceChannelCombo.getSelectedItem();
					Arrays.stream(engine.getSelectedChannel()).forEach(c -> c.setReferenceChannel(channel));
				}
			}));
			// Renders each entry by its channel name.
			referenceChannelCombo.setRenderer(DefaultListRenderer.with(v -> (ArchiverChannel)v, ArchiverChannel::getName));
			referencePanel.setBorder(BorderFactory.createTitledBorder("Reference Value"));
			referencePanel.add(referenceCombo, Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,  0, 0, 0, 5));
			referencePanel.add(referenceValue, Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			referencePanel.add(referenceChannelCombo, Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			// Hidden until the reference type is set to CHANNEL.
			referenceChannelCombo.setVisible(false);
		}
		return referencePanel;
	}



	/**
	 * The point captions and values share one tooltip and stay disabled until exactly one trace is
	 * selected.
	 */
	private JLabel getPointsLabel() {
		if (pointsLabel == null) {
			pointsLabel = new JLabel("Points / ");
			pointsLabel.setFont(pointsLabel.getFont().deriveFont(Font.PLAIN));
			pointsLabel.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
			pointsLabel.setEnabled(false);
		}
		return pointsLabel;
	}

	private JLabel getPointsValue() {
		if (pointsValue == null) {
			pointsValue = new JLabel("NA / ");
			pointsValue.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
			pointsValue.setEnabled(false);
		}
		return pointsValue;
	}

	private JLabel getPointsLabelCentral() {
		if (pointsLabelCentral == null) {
			pointsLabelCentral = new JLabel("Central / ");
			pointsLabelCentral.setFont(pointsLabelCentral.getFont().deriveFont(Font.PLAIN));
			pointsLabelCentral.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
			pointsLabelCentral.setEnabled(false);
		}
		return pointsLabelCentral;
	}

	/**
	 * The colour of this value and its caption is switched between red and blue by the selection
	 * handler and by the hasCentralData event.
	 */
	private JLabel getPointsValueCentral() {
		if (pointsValueCentral == null) {
			pointsValueCentral = new JLabel(" NA / ");
			pointsValueCentral.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
			pointsValueCentral.setEnabled(false);
		}
		return pointsValueCentral;
	}

	private JLabel getPointsLabelLocal() {
		if (pointsLabelLocal == null) {
			pointsLabelLocal = new JLabel("Local");
			pointsLabelLocal.setFont(pointsLabelLocal.getFont().deriveFont(Font.PLAIN));
			pointsLabelLocal.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
			pointsLabelLocal.setEnabled(false);
		}
		return pointsLabelLocal;
	}

	private JLabel getPointsValueLocal() {
		if (pointsValueLocal == null) {
			pointsValueLocal = new JLabel("NA");
			pointsValueLocal.setToolTipText("Displayed History Points / Available Points on Central Server / Available Points on Local History Server");
			pointsValueLocal.setEnabled(false);
		}
		return pointsValueLocal;
	}

	/**
	 * Removes every selected trace through the engine, not just the first one.
	 */
	private JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton("Remove");
			clearButton.setMargin(new Insets(2, 5, 2, 5));
			clearButton.setToolTipText("Remove Trace");
			clearButton.addActionListener(e -> engine.removeChannel(engine.getSelectedChannel()));
		}
		return clearButton;
	}

	/**
	 * Offers only linear and logarithmic time styles. Each change of autoscale, max, min or style
	 * in the panel is forwarded to every selected trace, with TimeLin mapped to LIN and anything
	 * else to LOG.
	 */
	private ScalePanel getScalePanel() {
		if (scalePanel == null) {
			scalePanel = new ScalePanel();
			AcopGraphStyleEnum[] styles = {AcopGraphStyleEnum.TimeLin,AcopGraphStyleEnum.TimeLog};
			scalePanel.setAvailableStyles(styles);
			scalePanel.setStyleComboRenderer(new StyleComboRenderer());
			scalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(v -> Arrays.stream(engine.getSelectedChannel()).forEach(ch -> ch.setAutoScale(v))));
			scalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(v -> Arrays.stream(engine.getSelectedChannel()).forEach(ch -> ch.setMax(v))));
			scalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(v -> Arrays.stream(engine.getSelectedChannel()).forEach(ch -> ch.setMin(v))));
			scalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(v -> Arrays.stream(engine.getSelectedChannel()).forEach(ch -> ch.setStyle(v == AcopGraphStyleEnum.TimeLin ? LinLogStyle.LIN : LinLogStyle.LOG))));
			// Starts disabled; the selection handler enables it once a trace is selected.
			scalePanel.setEnabled(false);
		}
		return scalePanel;
	}

	/**
	 * Set whether the panel should add extra digits to the scale
	 * @param extraDigits true/false
	 */
	public void setExtraDigits(boolean extraDigits) {
		getScalePanel().setExtraDigits(extraDigits);
	}

	/**
	 * Enables the controls; they only become enabled while traces are selected.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// The equation button is handled separately because it needs exactly one selected trace,
		// while the other controls need at least one.
		Arrays.asList(new JComponent[] {getScalePanel(), getClearButton(), getReferencePanel()}).forEach(c -> c.setEnabled(enabled && engine.getSelectedChannel().length > 0));
		getEquationButton().setEnabled(enabled && engine.getSelectedChannel().length == 1);
	}

	/**
	 * Mirrors property changes of a selected channel into the widgets and detaches itself from
	 * channels that are no longer selected.
	 */
	private PropertyChangeListener getSelectedChannelListener() {
		if (selectedChannelListener == null) {
			selectedChannelListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					ArchiverChannel channel = (ArchiverChannel) evt.getSource();
					if (channel == null) {
						return;
					}
					// The identity check lets a channel that left the selection without being
					// detached drop the listener on its next event.
					if (Arrays.stream(engine.getSelectedChannel()).anyMatch(c-> c == channel) == false) {
						channel.removePropertyChangeListener(this);
						return;
					}
					String propertyName = evt.getPropertyName();
					// Widget updates run through executeOnSwingThread, while the selection check
					// above runs on the thread that fired the event.
					Utilities.executeOnSwingThread(() -> {
						if ("max".equals(propertyName)) {
							getScalePanel().setMax(channel.getMax());
						}
						else if ("min".equals(propertyName)) {
							getScalePanel().setMin(channel.getMin());							
						}
						else if ("autoScale".equals(propertyName)) {
							getScalePanel().setAutoScale(channel.isAutoScale());							
						}
						else if ("logCritical".equals(propertyName)) {
							getScalePanel().setLogCritical(channel.isLogCritical());
						}
						else if ("totalNumberOfPointsCentral".equals(propertyName)) {
							getPointsValueCentral().setText(channel.getTotalNumberOfPointsCentral()+" / ");
						}
						else if ("totalNumberOfPointsLocal".equals(propertyName)) {
							getPointsValueLocal().setText(String.valueOf(channel.getTotalNumberOfPointsLocal()));
						}
						else if ("hasCentralData".equals(propertyName)) {
							// Blue marks the source that holds the data, central or local, and red
							// marks the other.
							if (channel.getHasCentralData()) {
								getPointsLabelCentral().setForeground(Color.BLUE);
								getPointsValueCentral().setForeground(Color.BLUE);	
								getPointsLabelLocal().setForeground(Color.RED);
								getPointsValueLocal().setForeground(Color.RED);	
							}
							else {
								getPointsLabelCentral().setForeground(Color.RED);
								getPointsValueCentral().setForeground(Color.RED);	
								getPointsLabelLocal().setForeground(Color.BLUE);
								getPointsValueLocal().setForeground(Color.BLUE);	
							}
						}
						else if ("tineData".equals(propertyName)) {
							// A tineData event refreshes only the count of visible points.
							getPointsValue().setText(channel.getNumberOfVisiblePoints()+" / ");						
						}
						else if ("defaultMin".equals(propertyName)) {
							// Each event sets the default from this one channel, using its
							// original default in normalized mode, as the selection handler does.
							if (engine.isNormalizedMode()) {
								getScalePanel().setDefaultMin(channel.getOriginalDefaultMin());
							}
							else  {
								getScalePanel().setDefaultMin(channel.getDefaultMin());
							}
						}
						else if ("defaultMax".equals(propertyName)) {
							if (engine.isNormalizedMode()) {
								getScalePanel().setDefaultMax(channel.getOriginalDefaultMax());
							}
							else  {
								getScalePanel().setDefaultMax(channel.getDefaultMax());
							}
						}
						else if ("style".equals(propertyName)) {
							getScalePanel().setStyle(channel.getStyle() == LinLogStyle.LIN ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog);
						}
						else if ("statisticalParameters".equals(propertyName)) {
							double[] param = channel.getStatisticalParameters();
							yMinValueLabel.setText(AcopUtilities.formatValue(param[0], true));
							yMaxValueLabel.setText(AcopUtilities.formatValue(param[1], true));
							meanValueLabel.setText(AcopUtilities.formatValue(param[2], true));
							stdValueLabel.setText(AcopUtilities.formatValue(param[3], true));
						}
						else if ("scaled".equals(propertyName)) {
							unitsLabel.setText("Values Units: "+(channel.isScaledData() ? "% of range" : channel.getYUnits()));
						}
						else if ("referenceValue".equals(propertyName)) {
							referenceValue.setText(String.valueOf(channel.getReferenceValue()));;
						}
						else if ("referenceType".equals(propertyName)) {
							// Setting the type combo fires its item listener, which writes the
							// type, and the reference value or channel, back to every selected
							// trace.
							referenceCombo.setSelectedItem(channel.getReferenceType());			
						}
						else if ("referenceChannel".equals(propertyName)) {
							// Outside a selection change, this also triggers the channel-combo
							// listener, which writes the shown channel to the selected traces when
							// the type is CHANNEL.
							referenceChannelCombo.setSelectedItem(channel.getReferenceChannel());
						}
					});
				}
			};
		}
		return selectedChannelListener;
	}

	/**
	 * Passes the forced dx fraction on to the scale panel.
	 * @param fraction the forced dx fraction
	 */
	public void setForcedDxFraction(double fraction) {
		getScalePanel().setForcedDxFraction(fraction);
	}
}
