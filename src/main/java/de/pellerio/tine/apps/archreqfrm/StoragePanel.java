/*
 * A Swing form that collects the storage settings of an archive request for the property picked in
 * a Selector: data format, size or capacity, description, absolute and relative tolerance,
 * destination context, subsystem, keyword and whether multi-channel element names are also
 * fetched. The constructor builds the widgets, fills them with defaults through update(null), and
 * only then subscribes to the selector, because each listener touches these widgets. After that
 * the selector drives the panel: a new property query refills the fields, busy changes enable or
 * disable them, and list and server-subsystem changes refill or re-pick the combo boxes. The
 * public getters read the widgets on demand, and the numeric ones parse the current text.
 */
package de.pellerio.tine.apps.archreqfrm;

import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.Selector;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.wdog.wizard.TooltipLabel;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class StoragePanel extends JPanel {

  /** Text field that stays highlighted until its content is edited. */
  private static class BGSensitiveField extends JTextField {
    private static final long serialVersionUID = 1L;
    /**
     * Field initializers run after the JTextField constructor but before this class's constructor
     * body, so this holds the look-and-feel default background, not FRESH_COLOR.
     */
    private final Color normalColor = getBackground();

    public BGSensitiveField() {
      setBackground(FRESH_COLOR);
    }
    @Override
    public void setDocument(Document doc) {
      // The listener is attached to whichever document is installed, so the IntegerDocument and
      // DoubleDocument set in initGUI keep the behaviour; any insert, remove or attribute change
      // drops the highlight.
      super.setDocument(doc);
      getDocument().addDocumentListener(new DocumentListener() {

        @Override
        public void removeUpdate(DocumentEvent e) {
          setBackground(normalColor);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
          setBackground(normalColor);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          setBackground(normalColor);
        }
      });
    }

    /**
     * Must run after any setText, because setText fires the document events that clear the
     * highlight.
     */
    void reset() {
      setBackground(FRESH_COLOR);
    }
  }

  /**
   * Highlight for fields the user is asked to check, used by BGSensitiveField and the subsystem
   * editor.
   */
  private static final Color FRESH_COLOR = new Color(153, 217, 234);
  /**
   * Tooltip texts shared by each label and its field; the size tooltip switches to
   * MAX_STRING_LENGTH when the format is TEXT.
   */
  private static final String
  DATA_TYPE = "Data acquisition data type",
  CAPACITY = "Maximum number of elements to acquire",
  MAX_STRING_LENGTH = "Maximum string length",
  DESCRIPTION = "Description to show in the archive viewer",
  ABS_TOLERANCE = "Change in data value needed to force archive to disk",
  REL_TOLERANCE = "Percent change in data value needed to force archive to disk",
  CONTEXT = "Central archive server context",
  SUBSYSTEM = "Archive subsystem",
  GET_MCA_NAMES = "Keyword is a multi-channel array and the element names should also be acquired";
  private static final long serialVersionUID = 1844560423361817308L;

  private final Selector selector;
  private JComboBox<String> formatCombo;
  private JTextField sizeCapacityField;
  private JCheckBox getMCADeviceNames;
  private JTextField descriptionField;
  private BGSensitiveField absoluteToleranceField;
  private BGSensitiveField relativeToleranceField;
  private JComboBox<String> subsystemCombo;
  private JComboBox<String> contextCombo;
  private BGSensitiveField keywordField;
  /**
   * Receives every size that parses from the size field, once per caret event, so repeated values
   * are possible.
   */
  private final Consumer<Integer> sizeChanged;
  private JLabel capacityLabel;

  public StoragePanel(Selector selector, Consumer<Integer> sizeChanged) {
    this.selector = selector;
    this.sizeChanged = sizeChanged;
    initGUI();
    update((TPropertyQuery)null);
    this.selector.addPropertyChangeListener("propertyQuery", PropertyChangeListenerAdapter.<Object[]>p(e->update( (TPropertyQuery) e[0] )));
    // A field is enabled only when the selector is idle and the panel itself is enabled;
    // size-dependent widgets add a capacity rule on top.
    this.selector.addPropertyChangeListener("busy", PropertyChangeListenerAdapter.b(busy->{
      boolean enable = !busy && isEnabled();
      formatCombo.setEnabled( enable );
      Integer capacity = null;
      try {
        capacity = getCapacity();
      } catch(NumberFormatException e1) {
        //NOP
      }
      // A capacity that fails to parse leaves the size field enabled so it can be corrected; for
      // example 0 disables the size field and the checkbox, 1 enables the size field only, and 5
      // enables both.
      sizeCapacityField.setEnabled( enable && (capacity == null || capacity > 0) );
      getMCADeviceNames.setEnabled( enable && capacity != null && capacity > 1 );
      descriptionField.setEnabled( enable );
      absoluteToleranceField.setEnabled( enable );
      relativeToleranceField.setEnabled( enable );
      subsystemCombo.setEnabled( enable );
      contextCombo.setEnabled( enable );
      keywordField.setEnabled( enable );
    }));
    // Each event replaces the whole list of the combo model with the selector's new values.
    this.selector.addPropertyChangeListener("archivedSubsystems", PropertyChangeListenerAdapter.p(((AcopComboBoxModel<String>)subsystemCombo.getModel()) :: setElements));
    this.selector.addPropertyChangeListener("contexts"          , PropertyChangeListenerAdapter.p(((AcopComboBoxModel<String>) contextCombo.getModel())::setElements));
    // The event value is ignored; updateServerSubsystem reads the current value from the selector
    // itself.
    this.selector.addPropertyChangeListener("serverSubsystem", PropertyChangeListenerAdapter.s(v->updateServerSubsystem()));
  }

  private void initGUI() {
    capacityLabel = new TooltipLabel("Size/Capacity:", CAPACITY);
    // Sorting a copy leaves the shared TFormat.availableFormats order untouched.
    String[] s = new String[ TFormat.availableFormats.length ];
    System.arraycopy( TFormat.availableFormats, 0, s, 0, s.length );
    Arrays.sort( s );
    formatCombo = new JComboBox<>( s );
    // This listener uses sizeCapacityField and capacityLabel, created below; that works because no
    // selection change happens before initGUI finishes.
    formatCombo.addItemListener( ItemListenerAdapter.sel(t->{
      if ( "TEXT".equals( t ) ) {
        sizeCapacityField.setToolTipText( MAX_STRING_LENGTH );
        capacityLabel.setToolTipText( MAX_STRING_LENGTH );
      }
      else {
        sizeCapacityField.setToolTipText( CAPACITY );
        capacityLabel.setToolTipText( CAPACITY );
      }
    } ) );
    formatCombo.setToolTipText( DATA_TYPE );
    sizeCapacityField = new JTextField();
    sizeCapacityField.setToolTipText( CAPACITY );
    sizeCapacityField.setDocument( new IntegerDocument() );
    // Caret events also follow every text edit, so each typed digit is parsed; text that does not
    // parse, such as an empty field, is skipped without notifying anyone.
    sizeCapacityField.addCaretListener(e->{
      try {
        int size = Integer.parseInt( sizeCapacityField.getText() );
        getMCADeviceNames.setEnabled(isEnabled() && size > 1);
        sizeChanged.accept( size );
      } catch(NumberFormatException e1) {
        //NOP
      }
    });
    getMCADeviceNames = new JCheckBox();
    getMCADeviceNames.setToolTipText( GET_MCA_NAMES );
    descriptionField = new JTextField();
    descriptionField.setToolTipText( DESCRIPTION );
    absoluteToleranceField = new BGSensitiveField();
    absoluteToleranceField.setToolTipText( ABS_TOLERANCE );
    absoluteToleranceField.setDocument( new DoubleDocument() );
    relativeToleranceField = new BGSensitiveField();
    relativeToleranceField.setToolTipText( REL_TOLERANCE );
    relativeToleranceField.setDocument( new DoubleDocument() );
    // Editable, so the user may type a subsystem that is not in the selector's list.
    subsystemCombo = new JComboBox<>( new AcopComboBoxModel<String>(String.class));
    subsystemCombo.setEditable( true );
    subsystemCombo.setToolTipText( SUBSYSTEM );
    // Choosing an item turns the editor white, which clears the FRESH_COLOR highlight set by
    // updateServerSubsystem.
    subsystemCombo.addItemListener( ItemListenerAdapter.selected(e->subsystemCombo.getEditor().getEditorComponent().setBackground(Color.WHITE)));
    contextCombo = new JComboBox<>(new AcopComboBoxModel<String>(String.class));
    contextCombo.setToolTipText( CONTEXT );
    keywordField = new BGSensitiveField();
    keywordField.setToolTipText( "Suggested name for the property in the archive system" );

    // Column 0 holds labels and columns 1 to 2 hold inputs; the instruction row uses y++ so it
    // sits in row 0 and every later row advances with ++y.
    int y = 0;
    GridBagLayout _thisLayout = new GridBagLayout();
    setLayout(_thisLayout);
    JTextArea instructionsArea = new JTextArea("Please, consider changing the highlighted fields before adding the archive request.");
    instructionsArea.setLineWrap( true );
    instructionsArea.setEditable( false );
    instructionsArea.setWrapStyleWord( true );
    instructionsArea.setFocusable( false );
    // Matching the panel background makes the read-only text area look like a label.
    instructionsArea.setBackground( getBackground() );
    add(instructionsArea, Utilities.gbc(0, y++, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.HORIZONTAL, 0, 5, 15, 5));

    add(new TooltipLabel("Data Type:", DATA_TYPE),                                      Utilities.gbc(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(formatCombo,                                                                    Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(capacityLabel,                                                                  Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(sizeCapacityField,                                                              Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Description:", DESCRIPTION),                                  Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(descriptionField,                                                               Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Absolute Tolerance:", ABS_TOLERANCE),                         Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(absoluteToleranceField,                                                         Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Relative Tolerance:", REL_TOLERANCE),                         Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(relativeToleranceField,                                                         Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Destination Context:", CONTEXT),                              Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(contextCombo,                                                                   Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new TooltipLabel("Subsystem:", SUBSYSTEM),                                      Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(subsystemCombo,                                                                 Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    add(new JLabel("Keyword:"),                                                         Utilities.gbc(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(keywordField,                                                                   Utilities.gbc(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

    // Checkbox rows swap the split: the label spans columns 0 to 1 and the checkbox sits alone in
    // column 2.
    add(new TooltipLabel("Get MCA Device Names?", GET_MCA_NAMES),                       Utilities.gbc(0, ++y, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       0, 5, 5, 5));
    add(getMCADeviceNames,                                                              Utilities.gbc(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
  }

  /**
   * Picks the first archived subsystem whose name contains the server subsystem, ignoring case;
   * for example server subsystem "RF" against ["MAG", "rf-cav"] selects "rf-cav".
   */
  private void updateServerSubsystem() {
    String val = selector.getServerSubsystem();
    // With no server subsystem the search text becomes "..", so usually nothing matches and the
    // fallback below applies.
    if(val == null) { val = ".." ; }
    final String vl = val.toLowerCase();
    final String[] subsystems = selector.getArchivedSubystems();
    Optional<String> subsystem = Utilities.stream( subsystems )
        .filter(v->v.toLowerCase().contains( vl ) )
        .findFirst();
    if(subsystem.isPresent()) {
      subsystemCombo.setSelectedItem( subsystem.get() );
    } else if(subsystems.length > 0) {
      subsystemCombo.setSelectedItem( subsystems[ 0 ] );
    }
    // Set after the selection so the highlight survives a selection event that turns the editor
    // white.
    subsystemCombo.getEditor().getEditorComponent().setBackground( FRESH_COLOR );
  }

  /**
   * A null query resets the panel to defaults; otherwise values come from the query and from the
   * selector's current choices, and the highlights are restored afterwards.
   */
  private void update(TPropertyQuery tpq) {
    if (tpq == null) {
      formatCombo.setSelectedItem( "NULL" );
      sizeCapacityField.setText( "0" );
      getMCADeviceNames.setSelected( false );
      descriptionField.setText( "" );
      absoluteToleranceField.setText( "0" );
      relativeToleranceField.setText( "0.1" );
      // Null clears the selection, so getSubsystem and getContext then return null.
      subsystemCombo.setSelectedItem( null );
      contextCombo.setSelectedItem( null );
      keywordField.setText( "" );
    }
    else {
      formatCombo.setSelectedItem( TFormat.toString((short)tpq.prpFormat) );
      sizeCapacityField.setText( String.valueOf( tpq.prpSize ) );
      getMCADeviceNames.setSelected( false );
      descriptionField.setText( tpq.prpDescription );
      // Left empty so the user must supply tolerances for a real property.
      absoluteToleranceField.setText( "" );
      relativeToleranceField.setText( "" );
      subsystemCombo.setSelectedItem( selector.getSelectedSubsystem() );
      contextCombo.setSelectedItem( selector.getSelectedContext() );
      keywordField.setText( selector.getSelectedServer() + "." + selector.getSelectedProperty() );
    }
    // Runs after every setText above, because those edits have just cleared the highlights.
    keywordField.reset();
    absoluteToleranceField.reset();
    relativeToleranceField.reset();
    // Runs last, so its choice overrides the subsystem set from the selector whenever a match or
    // any archived subsystem exists.
    updateServerSubsystem();
  }

  public String getFormat() {
    return (String)formatCombo.getSelectedItem();
  }

  /**
   * Throws NumberFormatException if the size text is empty or not an integer.
   */
  public int getCapacity() {
    return Integer.parseInt( sizeCapacityField.getText() );
  }

  public String getDesciption() {
    return descriptionField.getText();
  }

  public String getKeyword() {
    return keywordField.getText();
  }

  /**
   * Throws NumberFormatException while the field is empty, as it is after update with a non-null
   * query; getRelativeTolerance below behaves the same.
   */
  public double getAbsoluteTolerance() {
    return Double.parseDouble( absoluteToleranceField.getText() );
  }

  public double getRelativeTolerance() {
    return Double.parseDouble( relativeToleranceField.getText() );
  }

  public boolean isGetMCADeviceNames() {
    return getMCADeviceNames.isSelected();
  }

  /**
   * The combo is editable, so this can be typed text that is not in the list.
   */
  public String getSubsystem() {
    return (String) subsystemCombo.getSelectedItem();
  }

  public String getContext() {
    return (String) contextCombo.getSelectedItem();
  }

}
