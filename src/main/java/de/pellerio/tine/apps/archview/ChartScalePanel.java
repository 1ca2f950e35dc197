package de.pellerio.tine.apps.archview;

import de.pellerio.acop.displayers.chart.MinMaxPanel;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

/**
 * A panel representing the scaling block of the ArchView displayer. It consists two
 * tabbed sub-panels:
 * <ul>
 * <li>Primary Axis
 * <li>Secondary Axis
 * </ul>
 * 
 * @see MinMaxPanel
 * @see LinLogStyle
 * @see AdvancedButtonGroup
 */
public class ChartScalePanel extends JPanel {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /**
   * Type of scale used for panel controls.
   */
  public static enum ScaleType {
    /** Panel scale set to be automatically adjusted. */
    AUTO,

    /** Panel scale set as default. */
    DEFAULT,

    /** Panel scale set according to provided parameters. */
    CUSTOM
  }

  /** The auto radio button. */
  private JRadioButton autoRadioButton;

  /** The default radio button. */
  private JRadioButton defaultRadioButton;

  /** The custom radio button. */
  private JRadioButton customRadioButton;

  /** The secondary min max panel. */
  private MinMaxPanel secondaryMinMaxPanel;

  /** The min max panel. */
  private MinMaxPanel minMaxPanel;

  /** The lin log combo. */
  private JComboBox<LinLogStyle> linLogCombo;

  /** The lin log style. */
  private LinLogStyle linLogStyle;

  /** The lin log combo box enabled. */
  private boolean linLogComboBoxEnabled = true;

  /** The max. */
  private double max = 0.0;

  /** The min. */
  private double min = 0.0;

  /** The secondary min. */
  private double secondaryMin = 0.0;

  /** The secondary max. */
  private double secondaryMax = 0.0;

  /** The scale type. */
  private ScaleType scaleType;

  /** The auto scale button enabled. */
  private boolean autoScaleButtonEnabled = true;

  /** The min max enabled. */
  private boolean minMaxEnabled = false;

  /** The extra digits. */
  private boolean extraDigits = false;

  /**
   * Instantiates a new chart scale panel.
   */
  public ChartScalePanel() {
    super();
    initialize();
  }

  /**
   * Initialization of panel.
   */
  private void initialize() {

    setLayout(new GridBagLayout());

    autoRadioButton = new JRadioButton("Auto");
    // Selecting a button calls setScaleType, and setScaleType selects the matching button; the
    // equality check at the top of setScaleType ends that loop.
    autoRadioButton.addItemListener(ItemListenerAdapter.selected(e -> setScaleType(ScaleType.AUTO)));
    autoRadioButton.setToolTipText("Autoscale Vertical Axis");

    defaultRadioButton = new JRadioButton("Default");
    defaultRadioButton.addItemListener(ItemListenerAdapter
        .selected(e -> setScaleType(ScaleType.DEFAULT)));
    defaultRadioButton.setToolTipText("Apply Default Scale to Vertical Axis");

    customRadioButton = new JRadioButton("Custom");
    customRadioButton.addItemListener(ItemListenerAdapter.selected(e -> setScaleType(ScaleType.CUSTOM)));
    customRadioButton.setToolTipText("Custom Chart Range");

    AdvancedButtonGroup.of(autoRadioButton, defaultRadioButton, customRadioButton);
    // scaleType stays null until this selection reaches setScaleType through the listener above,
    // so this line must come after the listeners and the button group are set up.
    defaultRadioButton.setSelected(true);

    JPanel scalePanel = new JPanel(new GridLayout(3, 1, 1, 1));
    Utilities.addToGridPanel(scalePanel, autoRadioButton, defaultRadioButton, customRadioButton);
    scalePanel.setBorder(BorderFactory.createTitledBorder("Scale"));

    linLogCombo = new JComboBox<LinLogStyle>(LinLogStyle.getValues());
    linLogCombo.addItemListener(ItemListenerAdapter.sel(this::setLinLogStyle));
    linLogCombo.setToolTipText("Sets Scale Type of Vertical Axis");

    // linLogStyle is still null here, so this call always goes through. It sets the combo, and the
    // combo's listener calls back into setLinLogStyle, which returns early.
    setLinLogStyle(LinLogStyle.LIN);

    add(scalePanel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, 1, 1, 2, 1));

    JPanel primPanel = new JPanel(new GridBagLayout());
    primPanel.add(getMinMaxPanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, 2, 1, 1, 1));
    primPanel.add(linLogCombo, Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, 2, 1, 1, 1));

    JPanel secPanel = new JPanel(new GridBagLayout());
    secPanel.add(getSecondaryMinMaxPanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 1, 1, 1));

    JTabbedPane mmp = new JTabbedPane();
    mmp.add("Prim", primPanel);
    mmp.add("Sec", secPanel);

    add(mmp, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        2, 1, 1, 1));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Each control combines the panel's enabled state with its own flag. The min/max panels also
    // need CUSTOM scaling. The Default button ignores autoScaleButtonEnabled, so a scale can
    // always be picked while the panel is enabled.
    super.setEnabled(enabled);
    autoRadioButton.setEnabled(enabled && autoScaleButtonEnabled);
    defaultRadioButton.setEnabled(enabled);
    customRadioButton.setEnabled(enabled && autoScaleButtonEnabled);
    getMinMaxPanel().setEnabled(enabled && minMaxEnabled && scaleType == ScaleType.CUSTOM);
    getSecondaryMinMaxPanel().setEnabled(enabled && minMaxEnabled && scaleType == ScaleType.CUSTOM);
    linLogCombo.setEnabled(enabled && linLogComboBoxEnabled);
  }

  /**
   * Returns the scale type.
   *
   * @return the scale type
   */
  public ScaleType getScaleType() {
    return scaleType;
  }

  /**
   * Sets the scale type.
   *
   * @param type the new scale type
   */
  public void setScaleType(final ScaleType type) {
    // Besides suppressing duplicate events, this early return stops the round trip between the
    // radio buttons and this method. A null type selects no button but still stores null and fires
    // the event.
    if (this.scaleType == type) {
      return;
    }

    ScaleType oldValue = this.scaleType;
    this.scaleType = type;
    if (scaleType == ScaleType.AUTO) {
      autoRadioButton.setSelected(true);
    }
    else if (scaleType == ScaleType.DEFAULT) {
      defaultRadioButton.setSelected(true);
    }
    else if (scaleType == ScaleType.CUSTOM) {
      customRadioButton.setSelected(true);
    }

    // The min/max fields can be edited only under CUSTOM scaling, and only while both the panel
    // and minMaxEnabled allow it.
    boolean e = minMaxEnabled && isEnabled() && scaleType == ScaleType.CUSTOM;
    getMinMaxPanel().setEnabled(e);
    getSecondaryMinMaxPanel().setEnabled(e);

    firePropertyChange("scaleType", oldValue, this.scaleType);
  }

  /**
   * Returns the lin log style.
   *
   * @return the lin log style
   */
  public LinLogStyle getLinLogStyle() {
    return linLogStyle;
  }

  /**
   * Sets the lin log style.
   *
   * @param style the new lin log style
   */
  public void setLinLogStyle(final LinLogStyle style) {
    // The field is assigned before the combo is updated, so the combo's listener calling back here
    // returns at this check.
    if (linLogStyle == style) {
      return;
    }

    LinLogStyle oldStyle = linLogStyle;
    linLogStyle = style;
    linLogCombo.setSelectedItem(style);

    firePropertyChange("linLogStyle", oldStyle, linLogStyle);
  }

  /**
   * Returns the max value of primary scale.
   *
   * @return the max
   */
  public double getMax() {
    return max;
  }

  /**
   * Sets the max value of primary scale.
   *
   * @param max the new max
   */
  public void setMax(final double max) {
    setMax(max, true);
  }

  /**
   * Sets the max of primary scale. Property change event fired if flag
   * allows.
   *
   * @param max the max
   * @param notify the notify
   */
  public void setMax(final double max, final boolean notify) {
    // The check uses ==, so 0.0 and -0.0 count as equal and the change is ignored. NaN never
    // equals itself, so setting NaN always proceeds and fires.
    if (this.max == max) {
      return;
    }

    double oldValue = this.max;
    this.max = max;
    // The field is updated before the value goes to the min/max panel. When that panel's "max"
    // listener calls back into setMax, it therefore stops at the equality check.
    getMinMaxPanel().setMax(max, notify);
    if (notify) {
      firePropertyChange("max", oldValue, this.max);
    }
  }

  /**
   * Returns the max value of secondary scale.
   *
   * @return the secondary max
   */
  public double getSecondaryMax() {
    return secondaryMax;
  }

  /**
   * Sets the max value of secondary scale.
   *
   * @param max the new secondary max
   */
  public void setSecondaryMax(final double max) {
    setSecondaryMax(max, true);
  }

  /**
   * Sets the max of secondary scale. Property change event fired if flag
   * allows.
   *
   * @param max the max
   * @param notify the notify
   */
  public void setSecondaryMax(final double max, final boolean notify) {
    if (secondaryMax == max) {
      return;
    }

    double oldValue = secondaryMax;
    secondaryMax = max;
    // The field is updated before the value goes to the secondary panel, so that panel's listener
    // calling back here stops at the equality check.
    getSecondaryMinMaxPanel().setMax(secondaryMax, notify);

    if (notify) {

      firePropertyChange("secondaryMax", oldValue, secondaryMax);
    }
  }

  /**
   * Gets the min value of primary scale.
   *
   * @return the min
   */
  public double getMin() {
    return min;
  }

  /**
   * Sets the min value of primary scale.
   *
   * @param min the new min
   */
  public void setMin(final double min) {
    setMin(min, true);
  }

  /**
   * Sets the min of primary scale. Property change event fired if flag
   * allows.
   *
   * @param min the min
   * @param notify the notify
   */
  public void setMin(final double min, final boolean notify) {
    if (this.min == min) {
      return;
    }

    double oldValue = this.min;
    this.min = min;
    getMinMaxPanel().setMin(min, notify);

    if (notify) {
      firePropertyChange("min", oldValue, this.min);
    }
  }

  /**
   * Returns the min value of secondary scale.
   *
   * @return the secondary min
   */
  public double getSecondaryMin() {
    return secondaryMin;
  }

  /**
   * Sets the min value of secondary scale.
   *
   * @param min the new secondary min
   */
  public void setSecondaryMin(final double min) {
    setSecondaryMin(min, true);
  }

  /**
   * Sets the min of secondary scale. Property change event fired if flag
   * allows.
   *
   * @param min the min
   * @param notify the notify
   */
  public void setSecondaryMin(final double min, final boolean notify) {
    if (secondaryMin == min) {
      return;
    }

    double oldValue = secondaryMin;
    secondaryMin = min;
    getSecondaryMinMaxPanel().setMin(secondaryMin, notify);

    if (notify) {
      firePropertyChange("secondaryMin", oldValue, secondaryMin);
    }
  }

  /**
   * Creates lazily min/max panel of primary scale.
   *
   * @see MinMaxPanel
   * @return the min max panel
   */
  private MinMaxPanel getMinMaxPanel() {
    if (minMaxPanel == null) {
      minMaxPanel = new MinMaxPanel();
      // Edits made in the min/max panel are sent through this panel's setters, which store them
      // and fire this panel's own "min" and "max" events.
      minMaxPanel.addPropertyChangeListener("min",
          PropertyChangeListenerAdapter.d(this::setMin));
      minMaxPanel.addPropertyChangeListener("max",
          PropertyChangeListenerAdapter.d(this::setMax));
    }
    return minMaxPanel;
  }

  /**
   * Creates lazily min/max panel of secondary scale.
   *
   * @return the secondary min max panel
   * @see MinMaxPanel
   */
  private MinMaxPanel getSecondaryMinMaxPanel() {
    if (secondaryMinMaxPanel == null) {
      secondaryMinMaxPanel = new MinMaxPanel();
      secondaryMinMaxPanel.addPropertyChangeListener("min",
          PropertyChangeListenerAdapter.d(this::setSecondaryMin));
      secondaryMinMaxPanel.addPropertyChangeListener("max",
          PropertyChangeListenerAdapter.d(this::setSecondaryMax));
    }
    return secondaryMinMaxPanel;
  }

  /**
   * Checks if is auto scale button enabled.
   *
   * @return true, if is auto scale button enabled
   */
  public boolean isAutoScaleButtonEnabled() {
    return autoScaleButtonEnabled;
  }

  /**
   * Sets the auto scale button enabled.
   *
   * @param enabled the new auto scale button enabled
   */
  public void setAutoScaleButtonEnabled(final boolean enabled) {

    // Unlike the other flag setters, this one has no early return. The old value is given as the
    // negation of the new one, so the event fires on every call, including unchanged ones.
    boolean e = enabled && isEnabled();

    this.autoRadioButton.setEnabled(e);
    this.customRadioButton.setEnabled(e);
    if (!enabled) {
      // Turning auto scaling off forces the Default button on, which moves scaleType to DEFAULT
      // through its listener.
      defaultRadioButton.setSelected(true);
    }

    this.autoScaleButtonEnabled = enabled;

    firePropertyChange("setAutoScaleButtonEnabled", !this.autoScaleButtonEnabled,
        this.autoScaleButtonEnabled);
  }

  /**
   * Sets the lin log combo box enabled flag and updates the combo box
   * enabling state. Property change event fired if flag value different.
   *
   * @param enabled the new lin log combo box enabled
   */
  public void setLinLogComboBoxEnabled(final boolean enabled) {

    if (linLogComboBoxEnabled == enabled) {
      return;
    }

    linLogComboBoxEnabled = enabled;
    linLogCombo.setEnabled(isEnabled() && enabled);
    firePropertyChange("linLogComboBoxEnabled", !enabled, enabled);
  }

  /**
   * Checks if is lin log combo box enabled flag.
   *
   * @return true, if is lin log combo box enabled
   */
  public boolean isLinLogComboBoxEnabled() {
    return this.linLogComboBoxEnabled;
  }

  /**
   * Enables or disables Min/Max panels.
   *
   * @param enabled the new min max enabled
   */
  public void setMinMaxEnabled(final boolean enabled) {

    // This has no early return either. The event's old value is the negation of the new one, so
    // every call fires, even when the flag does not change.
    boolean e = enabled && this.isEnabled() && scaleType == ScaleType.CUSTOM;
    getMinMaxPanel().setEnabled(e);
    getSecondaryMinMaxPanel().setEnabled(e);

    this.minMaxEnabled = enabled;

    firePropertyChange("minMaxEnabled", !this.minMaxEnabled, this.minMaxEnabled);
  }

  /**
   * Returns the enabled value of Min/Max panels.
   *
   * @return true, if is min max enabled
   */
  public boolean isMinMaxEnabled() {
    return minMaxEnabled;
  }

  /**
   * Adds extra digits to all displayed numbers. Property change event fired if
   * flag value different.
   *
   * @param extraDigits the new extra digits
   */
  public void setExtraDigits(final boolean extraDigits) {

    if (this.extraDigits == extraDigits) {
      return;
    }

    this.extraDigits = extraDigits;
    getMinMaxPanel().setExtraDigits(extraDigits);
    getSecondaryMinMaxPanel().setExtraDigits(extraDigits);

    firePropertyChange("extraDigits", !extraDigits, extraDigits);
  }

  /**
   * Returns the extra digits flag.
   *
   * @return true, if is extra digits
   */
  public boolean isExtraDigits() {
    return extraDigits;
  }
}
