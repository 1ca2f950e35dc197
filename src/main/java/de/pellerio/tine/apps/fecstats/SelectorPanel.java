/*
 * Left-hand control panel for the FEC statistics view, kept in step with a FecstatsEngine in both
 * directions. User actions go straight into engine setters: choosing a server, a counter, a date
 * span or a bin size. Engine property-change events come back to refill or reselect the server
 * combo, the counter list, the date selector and the FEC information table. Widgets are created
 * lazily by getters, so initialize, the listeners and the startup restore can reach any widget in
 * any order. The listeners must be registered before initializeStartingParameters runs.
 */
package de.pellerio.tine.apps.fecstats;

import com.cosylab.gui.components.numberfield.DoubleDocument;

import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SelectorPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Only counters whose whole name equals one of these six names are listed, because matches()
     * needs a full match: "REBOOTCNT" is kept, "REBOOTCNT2" is dropped.
     */
    private final Pattern pattern = Pattern.compile("BUSYTIME|CLNRECONNECTS|CONMISSES|REBOOTCNT|SYNCCALLS|TIMEOUTCNT");
    private FecstatsEngine engine;
    private JList<Property> countersList;
    private DefaultListModel<Property> countersModel;
    private JComboBox<String> serverSelector;
    private JPanel descriptionPanel;
    private JTable fecDescriptionTable;
    /**
     * Last front-end record pushed by the engine; the description table reads it on every repaint
     * and shows empty values while it is null.
     */
    private FecData fecData;
    private DateSelector dateSelector;
    private JTextField binField;
    private AcopSpider acopSpider;

    public SelectorPanel(FecstatsEngine engine) {
        this.engine = engine;

        initialize();
    }

    private void initialize() {
        JPanel serversPanel = new JPanel(new BorderLayout());
        serversPanel.setBorder(BorderFactory.createTitledBorder("Available Servers"));
        serversPanel.add(getServersCombo(), BorderLayout.CENTER);

        JPanel countersPanel = new JPanel(new BorderLayout());
        countersPanel.setBorder(BorderFactory.createTitledBorder("Available Counters"));

        JScrollPane counterScroll = new JScrollPane(getCountersList());
        countersPanel.add(counterScroll, BorderLayout.CENTER);

        JPanel binPanel = new JPanel(new GridBagLayout());
        binPanel.setBorder(BorderFactory.createTitledBorder("Bin Size"));
        binPanel.add(getBinField(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
        binPanel.add(new JLabel("h"), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));

        setLayout(new GridBagLayout());

        // Two equal rows: the counter list on top and the FEC information table below.
        JPanel listsPanel = new JPanel(new GridLayout(2, 1));

        listsPanel.add(countersPanel);
        listsPanel.add(getDescriptionPanel());

        add(serversPanel, Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
        add(listsPanel, Utilities.gbc(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
        add(getDateSelector(), Utilities.gbc(0, 3, 2, 1, 1, 0.3, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
        add(binPanel, Utilities.gbc(0, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 2, 2, 160));
        add(getSpider(), Utilities.gbc(1, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 4, 2, 2, 2));

        // Listeners come first so later engine changes are caught; the restore that follows covers
        // state the engine already held.
        initializePropertyChangeListeners();
        initializeStartingParameters();
    }

    private void initializePropertyChangeListeners() {
        engine.addPropertyChangeListener("properties",
                PropertyChangeListenerAdapter.p(this::fillUpCountersList));

        engine.addPropertyChangeListener("selectedProperty", evt -> changedSelectedProperty());

        // Engine-driven span changes are pushed into the selector, whose own listener forwards
        // user changes back to the engine.
        engine.addPropertyChangeListener("selectedDateSpan",
                PropertyChangeListenerAdapter.p(getDateSelector()::setSelectedDateSpan));

        engine.addPropertyChangeListener("fecData",
                PropertyChangeListenerAdapter.p((FecData data) -> {
                    // The field must be set before firing, because fireTableDataChanged makes the
                    // table call getValueAt again, which reads fecData.
                    fecData = data;
                    ((AbstractTableModel) fecDescriptionTable.getModel()).fireTableDataChanged();
                }));

        engine.addPropertyChangeListener("servers",
                PropertyChangeListenerAdapter.p(((AcopComboBoxModel<String>) getServersCombo().getModel())::setElements));

        // When the engine selects a front end, the combo shows the first server it reports for it;
        // a null or empty server array leaves the combo as it was.
        engine.addPropertyChangeListener("selectedFECName", evt -> {
            String fec = engine.getSelectedFECName();

            String[] server = engine.getServersForFEC(fec);

            if (server != null && server.length > 0) {
                getServersCombo().setSelectedItem(server[0]);
            }
        });

        // The "servers" listener only sees later changes, so the current server list is loaded
        // once here.
        AcopComboBoxModel<String> model = (AcopComboBoxModel<String>) getServersCombo().getModel();
        model.setElements(engine.getServers());
    }

    private void initializeStartingParameters() {
        // When the engine holds no initial parameters, the panel starts empty.
        if (engine.hasInitialParameters()) {
            if (engine.getProperties() != null) {
                fillUpCountersList(engine.getProperties());

                // The selected property is applied only after the list is filled, because
                // setSelectedValue can only select an element already in the model.
                if (engine.getSelectedProperty() != null) {
                    changedSelectedProperty();
                }
            }

            if (engine.getSelectedDateSpan() != null) {
                getDateSelector().setSelectedDateSpan(engine.getSelectedDateSpan());
            }
        }
    }

    private JComboBox<String> getServersCombo() {
        if (serverSelector == null) {
            // A server chosen in the combo is passed to engine.selectServer through the
            // ComboListener.
            serverSelector = new DecoratedCombo<String>(new AcopComboBoxModel<String>(String.class), true, false, new DecoratedCombo.ComboListener<String>(engine::selectServer, null));
        }

        return serverSelector;
    }

    private JList<Property> getCountersList() {
        if (countersList == null) {
            countersList = new JList<>(getCountersModel());
            countersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            countersList.setLayoutOrientation(JList.VERTICAL);

            // A change in the list selection becomes the engine's selected property.
            countersList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
                engine.setSelectedProperty(countersList.getSelectedValue());
            }));

            countersList.setCellRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 3453071359813623856L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    // The cast assumes the model holds only Property objects, as
                    // fillUpCountersList ensures; the tooltip is the HTML description looked up by
                    // property name.
                    label.setToolTipText(Property.getPropertyDescriptionInHTML(((Property) value).getPropertyName()));

                    return label;
                }
            });
        }

        return countersList;
    }

    private DefaultListModel<Property> getCountersModel() {
        if (countersModel == null) {
            countersModel = new DefaultListModel<>();
        }

        return countersModel;
    }

    private JPanel getDescriptionPanel() {
        if (descriptionPanel == null) {
            descriptionPanel = new JPanel(new BorderLayout());
            descriptionPanel.setBorder(new TitledBorder("Selected FEC Information"));

            JScrollPane descriptionScroll = new JScrollPane(getFecDescriptionTable());
            descriptionPanel.add(descriptionScroll, BorderLayout.CENTER);
        }

        return descriptionPanel;
    }

    private JTable getFecDescriptionTable() {
        if (fecDescriptionTable == null) {
            // Fixed key/value table of 11 rows and 2 columns: column 0 holds the labels, column 1
            // the matching fecData fields. The row numbers in both switches and getRowCount must
            // change together when a row is added.
            TableModel model = new AbstractTableModel() {
                private static final long serialVersionUID = 1L;

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    if (columnIndex == 0) {
                        switch (rowIndex) {
                            case 0:
                                return "Selected FEC";
                            case 1:
                                return "Subsystem";
                            case 2:
                                return "Version";
                            case 3:
                                return "OS";
                            case 4:
                                return "Address";
                            case 5:
                                return "Port Offset";
                            case 6:
                                return "Host Computer";
                            case 7:
                                return "Responsible";
                            case 8:
                                return "Description";
                            case 9:
                                return "Location";
                            case 10:
                                return "Importance";
                        }
                    } else if (columnIndex == 1) {
                        // Before the engine sends any data, the value column stays blank.
                        if (fecData == null) {
                            return null;
                        }

                        switch (rowIndex) {
                            case 0:
                                return fecData.getFrontEnd();
                            case 1:
                                return fecData.getSubsystem();
                            case 2:
                                return fecData.getVer();
                            case 3:
                                return fecData.getOs();
                            case 4:
                                return fecData.getAddress();
                            case 5:
                                return fecData.getPortOffset();
                            case 6:
                                return fecData.getHostComputer();
                            case 7:
                                return fecData.getResponsible();
                            case 8:
                                return fecData.getDescription();
                            case 9:
                                return fecData.getLocation();
                            case 10:
                                return fecData.getImportance();
                        }
                    }

                    return null;
                }

                @Override
                public int getRowCount() {
                    return 11;
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }
            };

            fecDescriptionTable = new JTable(model);
            // With no header, the two columns read as a plain label/value list.
            fecDescriptionTable.setTableHeader(null);
        }

        return fecDescriptionTable;
    }

    private DateSelector getDateSelector() {
        if (dateSelector == null) {
            dateSelector = new DateSelector();

            dateSelector.addPropertyChangeListener("selectedDateSpan", evt -> engine.setSelectedDateSpan(dateSelector.getSelectedDateSpan()));
        }

        return dateSelector;
    }

    private JTextField getBinField() {
        if (binField == null) {
            binField = new JTextField();
            binField.setHorizontalAlignment(SwingConstants.RIGHT);
            binField.setDocument(new DoubleDocument());

            // Each insert, removal or attribute change recomputes the bin size, so the engine
            // follows every keystroke.
            binField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    onBinFieldUpdate();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    onBinFieldUpdate();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    onBinFieldUpdate();
                }
            });
        }

        return binField;
    }

    /**
     * The bin size is typed in hours and sent in whole seconds. "1.5" gives 1.5 * 3600 = 5400. An
     * empty or unparsable text gives 0. The long cast drops fractions: 0.0001 h is 0.36 s, which
     * becomes 0.
     */
    private void onBinFieldUpdate() {
        String text = binField.getText().trim();
        Double hours;

        try {
            hours = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            hours = 0d;
        }

        engine.setBinSize((long) (hours * 3600));
    }

    private AcopSpider getSpider() {
        if (acopSpider == null) {
            acopSpider = new AcopSpider();
            Utilities.setFixedSize(acopSpider, new Dimension(40, 40));
        }

        return acopSpider;
    }

    private void fillUpCountersList(Property[] properties) {
        // The old entries are removed first, so the list always mirrors the latest property array;
        // null entries are skipped before their name is read.
        getCountersModel().clear();

        Arrays.stream(properties)
                .filter(prop -> (prop != null) && pattern.matcher(prop.getPropertyName()).matches())
                .forEach(getCountersModel()::addElement);
    }

    /**
     * Selects the engine's current property in the list and scrolls it into view. A blank bin
     * field is then set to "1.0", and its document listener passes 3600 seconds to the engine.
     */
    private void changedSelectedProperty() {
        Property p = engine.getSelectedProperty();

        getCountersList().setSelectedValue(p, true);

        if (getBinField().getText().isEmpty()) {
            getBinField().setText("1.0");
        }
    }
}
