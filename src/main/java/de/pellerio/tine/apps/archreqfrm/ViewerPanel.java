/*
 * A Swing form for the viewer side of an archive request: units, default plotting minimum and
 * maximum, and two checkboxes that offer the keyword to a multi-channel analyzer or a scope trace
 * viewer. As in the storage panel, the constructor builds the widgets, applies defaults with
 * update(null) and then follows the selector's "propertyQuery" and "busy" events. A checkbox is
 * enabled only when the selector is idle, the panel is enabled and the caller has allowed it
 * through setCheckBoxesEnabled; the trace-viewer box also needs isTrace, which the last query
 * sets. The getters read the widgets on demand.
 */
package de.pellerio.tine.apps.archreqfrm;

import com.cosylab.gui.components.numberfield.DoubleDocument;

import de.pellerio.tine.apps.common.Selector;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.wdog.wizard.TooltipLabel;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ViewerPanel extends JPanel {

  private static final String
  CONFIGURE_IN_MCA = "Keyword is a multi-channel array and should be offered in the multi-channel analyzer",
  CONFIGURE_IN_STV = "Keyword is a trace array and should be offered in the scope trace viewer"
      ;
  private static final long serialVersionUID = 1844560423361817308L;

  private JCheckBox isConfigureMCACheck;
  private JCheckBox isConfigureSTVCheck;
  private JTextField unitsField;
  private JTextField maxField;
  private JTextField minField;
  private Selector selector;
  /**
   * Cached from the last query's array type, so the busy listener and setCheckBoxesEnabled can
   * apply the trace rule without a query.
   */
  private boolean isTrace = false;
  /**
   * Starts false, so both checkboxes stay disabled on busy changes until a caller enables them.
   */
  private boolean checkBoxesEnabled = false;

  public ViewerPanel(Selector selector) {
    this.selector = selector;
    initGUI();
    update((TPropertyQuery)null);
    this.selector.addPropertyChangeListener("propertyQuery", PropertyChangeListenerAdapter.<Object[]>p(e->update( (TPropertyQuery) e[0] )));
    // Recomputes enablement from the full rule each time busy changes; the text fields depend only
    // on busy and the panel state.
    this.selector.addPropertyChangeListener("busy", PropertyChangeListenerAdapter.b(busy->{
      boolean enable = !busy && isEnabled();
      isConfigureMCACheck.setEnabled(enable && checkBoxesEnabled);
      isConfigureSTVCheck.setEnabled( enable && isTrace && checkBoxesEnabled );
      unitsField.setEnabled( enable );
      maxField.setEnabled( enable );
      minField.setEnabled( enable );
    }));
  }

  private void initGUI() {

    String[] s = new String[ TFormat.availableFormats.length ];
    System.arraycopy( TFormat.availableFormats, 0, s, 0, s.length );
    Arrays.sort( s );
    isConfigureMCACheck = new JCheckBox();
    isConfigureMCACheck.setToolTipText( CONFIGURE_IN_MCA );
    isConfigureSTVCheck = new JCheckBox();
    isConfigureSTVCheck.setToolTipText( CONFIGURE_IN_STV );
    unitsField = new JTextField();
    maxField = new JTextField();
    maxField.setDocument( new DoubleDocument() );
    minField = new JTextField();
    minField.setDocument( new DoubleDocument() );

    GridBagLayout _thisLayout = new GridBagLayout();
    setLayout(_thisLayout);
    int y = 0;

    // Rows begin at 1 because y is pre-incremented; labels sit in column 0 and inputs span columns
    // 1 to 2.
    add(new JLabel("Units:"),                                                           Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(unitsField,                                                                     Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new JLabel("Default Plotting Min:"),                                            Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(minField,                                                                       Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new JLabel("Default Plotting Max:"),                                            Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(maxField,                                                                       Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Configure in Multi Channel Analyzer?", CONFIGURE_IN_MCA),     Utilities.gbc(0, ++y, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(isConfigureMCACheck,                                                            Utilities.gbc(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Configure in Scope Trace Viewer?", CONFIGURE_IN_STV),         Utilities.gbc(0, ++y, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(isConfigureSTVCheck,                                                            Utilities.gbc(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
  }

  /**
   * Example: selector idle, panel enabled, enabled true and isTrace false gives an enabled
   * analyzer box and a disabled trace box.
   */
  public void setCheckBoxesEnabled(boolean enabled) {
    checkBoxesEnabled = enabled;
    boolean enable = !selector.isBusy() && isEnabled() && checkBoxesEnabled;
    isConfigureMCACheck.setEnabled(enable);
    isConfigureSTVCheck.setEnabled( enable && isTrace );
  }

  /**
   * A null query clears both checkboxes and trace state; otherwise each box is ticked from the
   * query's array type.
   */
  private void update(TPropertyQuery tpq) {
    if (tpq == null) {
      isTrace = false;
      isConfigureMCACheck.setSelected( false );
      isConfigureSTVCheck.setSelected( false );
      unitsField.setText( "N/A" );
      maxField.setText( "0" );
      minField.setText( "0" );
    }
    else {
      isTrace = TArrayType.isTrace( tpq.prpArrayType );
      isConfigureMCACheck.setSelected( TArrayType.isChannel(tpq.prpArrayType) );
      // This enables the trace box from isTrace alone; the next busy event or setCheckBoxesEnabled
      // call applies the full rule again.
      isConfigureSTVCheck.setEnabled( isTrace );
      isConfigureSTVCheck.setSelected( isTrace );
      unitsField.setText( tpq.prpUnits );
      maxField.setText( String.valueOf( tpq.prpMaxValue ) );
      minField.setText( String.valueOf( tpq.prpMinValue ) );
    }
  }

  /**
   * Throws NumberFormatException if the text does not parse; getMin below behaves the same.
   */
  public double getMax() {
    return Double.parseDouble(maxField.getText());
  }

  public double getMin() {
    return Double.parseDouble(minField.getText());
  }

  public boolean isConfigureToDisplayInSTV() {
    return isConfigureSTVCheck.isSelected();
  }

  public boolean isConfigureToDisplayInMCA() {
    return isConfigureMCACheck.isSelected();
  }

  public String getUnits() {
    return unitsField.getText();
  }

  /**
   * True only after a query whose array type counts as a trace.
   */
  public boolean isTrace() {
    return isTrace;
  }

}
