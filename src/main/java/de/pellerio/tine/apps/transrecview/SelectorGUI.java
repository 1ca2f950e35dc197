/*
 * A Swing panel that lets the user pick a configuration name from a combo box, a configuration
 * component from a list, and an event from a numbered list, and shows a read-only description and
 * an event count. Each public setter stores its value, pushes it into the matching widget, and
 * fires a bound property change only when the value really differs. Widget listeners route user
 * picks back through those same setters, so user and programmatic changes raise the same property
 * events. The Refresh button is re-fired as an ActionEvent with command CMD_REFRESH to listeners
 * added through addActionListener. Widgets and models are created lazily by their getters, and
 * initialize assembles the layout from them.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class SelectorGUI extends JPanel
{
    private static final long serialVersionUID = 1L;

    private JComboBox			configNamesCombo;
    private JList				eventList;
    private JTextPane			textPane;
    private JLabel				numberOfEventsLabel;
    private JButton				refreshButton;
    private JList				configurationFilesList;

    private AcopComboBoxModel<ConfigurationComponent>	componentModel;
    private AcopComboBoxModel<String>	eventModel;

    /**
     * Holds the names exactly as passed to setConfigurationNames; the array is stored by
     * reference, not copied, and getConfigurationNames returns that same array.
     */
    private String[]			availableConfigurationNames;
    private String				selectedConfigName;

    /**
     * Stored by reference like the names array, and its contents are handed to the component model
     * that backs the configuration list.
     */
    private ConfigurationComponent[]		configurationComponents;
    private String[]			events;

    private ConfigurationComponent				selectedConfigurationComponent;
    private String				description;

    /**
     * Only ActionListeners are kept here; property change listeners use the support inherited from
     * JComponent through firePropertyChange.
     */
    private EventListenerList	listeners = new EventListenerList();
    /**
     * -1 means no event is selected, the same value JList.getSelectedIndex reports for an empty
     * selection.
     */
    private int selectedEventIndex = -1;

    /**
     * Action command carried by events forwarded from the Refresh button, so listeners can tell
     * them apart with getActionCommand.
     */
    public static final String	CMD_REFRESH = "refresh";
	private static final String NUM_OF_EVENTS = "Number of Events: ";

    public SelectorGUI()
    {
        initialize();
    }

    private void initialize()
    {
        // Two rows with weighty 0.5 and 1.0, so extra vertical space is split one third to the
        // configurations panel and two thirds to the events panel.
        setLayout(new GridBagLayout());

        JPanel configurationPanel = new JPanel(new GridBagLayout());
        configurationPanel.setBorder(BorderFactory.createTitledBorder("Configurations"));

        configurationPanel.add(getConfigNamesCombo(), new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(2,0,2,0), 0, 0));

        JScrollPane scrollPane2 = new JScrollPane(getConfigurationFilesList());
        // A preferred height of 2000 is more than the panel usually has; when preferred sizes do
        // not fit, GridBagLayout falls back to minimum sizes.
        scrollPane2.setPreferredSize(new Dimension(100, 2000));
        configurationPanel.add(scrollPane2, new GridBagConstraints(0,1,2,1,1.0,1.0,GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(2,0,2,0),0,0));

        JPanel eventsPanel = new JPanel(new GridBagLayout());
        eventsPanel.setBorder(BorderFactory.createTitledBorder("Events"));

        JScrollPane scrollPane = new JScrollPane(getEventList());
        // Rows 0 and 1 are empty in this panel and take no space; the event list in row 2 is the
        // only part with weighty, so it absorbs vertical growth.
        eventsPanel.add(scrollPane, new GridBagConstraints(0,2,2,1,1.0,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0,0,2,0),0,0));

        JScrollPane descScroll = new JScrollPane(getDescriptionPane());
        // Minimum, maximum and preferred height are all 40 and weighty is 0, so the description
        // keeps a fixed height while fill BOTH and weightx stretch its width beyond 1.
        descScroll.setMinimumSize(new Dimension(1, 40));
        descScroll.setMaximumSize(new Dimension(1, 40));
        descScroll.setPreferredSize(new Dimension(1,40));
        eventsPanel.add(descScroll, new GridBagConstraints(0,3,2,1,1.0,0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 0, 2, 0),0,0));
        // Label and Refresh button share row 4, anchored left and right respectively.
        eventsPanel.add(getNumberOfEventsLabel(), new GridBagConstraints(0,4,1,1,0,0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2,5,0,0),0,0));
        eventsPanel.add(getRefreshButton(),new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(2,0,0,5),0,0));

        add(configurationPanel, new GridBagConstraints(0,0,1,1,1.0,0.5,GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
        add(eventsPanel,new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
    }

    private JComboBox getConfigNamesCombo()
    {
        if (configNamesCombo == null)
        {
            configNamesCombo = new JComboBox();
            configNamesCombo.addItemListener(new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        // DESELECTED events for the previous item are ignored, so a change of item
                        // only ever sets the new name, never clears it.
                        if (e.getStateChange() == ItemEvent.SELECTED)
                            setSelectedConfigurationName((String)configNamesCombo.getSelectedItem());
                    }
                });
        }
        return configNamesCombo;
    }

    public void setSelectedConfigurationName(String name)
    {
        // Null-safe equality guard. Because the field is updated before setSelectedItem, the item
        // event that call triggers comes back here with an equal name and returns, which prevents
        // endless recursion and duplicate property events.
        if ((selectedConfigName != null && selectedConfigName.equals(name)) || (selectedConfigName == null && name == null))
            return;

        String oldValue = selectedConfigName;
        selectedConfigName = name;
        getConfigNamesCombo().setSelectedItem(selectedConfigName);
        firePropertyChange("selectedConfigurationName", oldValue, selectedConfigName);
    }

    public String getSelectedConfigurationName()
    {
        return selectedConfigName;
    }

    public void setConfigurationNames(String[] names)
    {
        // Equal contents, including both null, leave the combo and listeners untouched.
        if ((availableConfigurationNames == null && names == null) || Arrays.equals(availableConfigurationNames, names))
            return;

        String[] oldValue = availableConfigurationNames;
        availableConfigurationNames = names;

        // Removing all items fires only a DESELECTED event, which the item listener ignores. With
        // the combo's default model, adding the first item to the empty combo selects it, which
        // reaches setSelectedConfigurationName, so a non-empty list ends with its first name
        // selected.
        getConfigNamesCombo().removeAllItems();
        if (names != null && names.length > 0)
            for (int i=0; i < names.length; i++)
                getConfigNamesCombo().addItem(names[i]);
        else
            setSelectedConfigurationName(null);

        firePropertyChange("configurationNames",oldValue, availableConfigurationNames);
    }

    public String[] getConfigurationNames()
    {
        return availableConfigurationNames;
    }

    private JButton getRefreshButton()
    {
        if (refreshButton == null)
        {
            refreshButton = new JButton("Refresh");
            refreshButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                            // The event is re-sourced to this panel and given CMD_REFRESH, keeping
                            // the id, timestamp and modifiers of the original click.
                            fireActionEvent(new ActionEvent(SelectorGUI.this, e.getID(), CMD_REFRESH, e.getWhen(), e.getModifiers()));
                    }
                });
        }
        return refreshButton;
    }

    private JLabel getNumberOfEventsLabel()
    {
        if (numberOfEventsLabel == null)
        {
            // Shows 0 until setEvents supplies a count.
            numberOfEventsLabel = new JLabel(NUM_OF_EVENTS + "0");
        }
        return numberOfEventsLabel;
    }

    private JTextPane getDescriptionPane()
    {
        if (textPane == null)
        {
            textPane = new JTextPane();
            textPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            textPane.setEditable(false);
            textPane.setEditable(false);
        }
        return textPane;

    }

    private JList getConfigurationFilesList()
    {
        if (configurationFilesList == null)
        {
            configurationFilesList =  new JList(getComponentModel());
            configurationFilesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The selected component is taken on mouse click, reading whatever value the list has
            // selected after the click, or null if none.
            configurationFilesList.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        setSelectedConfigurationComponent((ConfigurationComponent)configurationFilesList.getSelectedValue());
                    }
                });

            configurationFilesList.setCellRenderer(new DefaultListCellRenderer()
                {
                    private static final long serialVersionUID = 1L;

                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                            boolean cellHasFocus)
                    {
                        // Components are shown by getName(); any other value, such as null, uses
                        // the default rendering.
                        if (value instanceof ConfigurationComponent)
                            return super.getListCellRendererComponent(list, ((ConfigurationComponent)value).getName(), index, isSelected, cellHasFocus);

                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    }
                });
        }
        return configurationFilesList;
    }

    private AcopComboBoxModel<ConfigurationComponent> getComponentModel()
    {
        if (componentModel == null)
            componentModel = new AcopComboBoxModel<ConfigurationComponent>(ConfigurationComponent.class);

        return componentModel;
    }

    private AcopComboBoxModel<String> getEventModel()
    {
        if (eventModel == null)
            eventModel = new AcopComboBoxModel<String>(String.class);

        return eventModel;
    }

    private JList getEventList()
    {
        if (eventList == null)
        {
            eventList = new JList(getEventModel());
            eventList.addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Intermediate events while the user drags the selection are skipped, so
                        // only the final index is forwarded.
                        if (e.getValueIsAdjusting())
                            return;

                        setSelectedEventIndex(eventList.getSelectedIndex());
                    }
                });

            eventList.setCellRenderer(new DefaultListCellRenderer()
                {
                    private static final long serialVersionUID = 1L;

                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                            boolean cellHasFocus)
                    {
                        // Numbering is 1-based for display only: index 0 holding "Event 0" shows
                        // as "1. Event 0", while selectedEventIndex stays 0-based.
                        return super.getListCellRendererComponent(list, (index+1) + ". " + value, index, isSelected, cellHasFocus);
                    }
                });

            eventList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        return eventList;
    }

    public int getSelectedEventIndex()
    {
        return selectedEventIndex;
    }

    public void setSelectedEventIndex(int index)
    {
        int oldValue = selectedEventIndex;
        // Besides suppressing duplicate events, this stops recursion: setSelectedIndex fires
        // valueChanged, which calls back here with the same index and returns.
        if (oldValue == index)
            return;
        selectedEventIndex = index;
        // -1 is mapped to clearSelection rather than being passed to the list as an index.
        if (selectedEventIndex == -1)
            getEventList().clearSelection();
        else
            getEventList().setSelectedIndex(selectedEventIndex);
        firePropertyChange("selectedEventIndex", oldValue, index);
    }

    public void setDescription(String description)
    {
        // Null-safe guard, so the pane text is replaced and listeners notified only on a real
        // change.
        if ((this.description != null && this.description.equals(description)) || (this.description == null && description == null))
            return;

        String oldValue = this.description;
        this.description = description;
        getDescriptionPane().setText(this.description);
        firePropertyChange("description", oldValue, this.description);
    }

    public String getDescription()
    {
        return description;
    }

    public void setEvents(String[] events)
    {
        if (Arrays.equals(this.events, events) || (this.events == null && events == null))
            return;

        String[] oldValue = this.events;
        this.events = events;

        // A null array counts as zero events in the label.
        if (events != null)
            getNumberOfEventsLabel().setText(NUM_OF_EVENTS + events.length);
        else
            getNumberOfEventsLabel().setText(NUM_OF_EVENTS + "0");
        
        // After loading, the selection is reset and the list scrolls to the last entry; with 100
        // events that is ensureIndexIsVisible(99). The reset fires a property change only if an
        // event was selected before.
        if (events != null && events.length > 0)
        {
            getEventModel().setElements(events);
            setSelectedEventIndex(-1);
            getEventList().ensureIndexIsVisible(events.length - 1);
        }
        else
        {
            getEventModel().setElements(null);
            setSelectedEventIndex(-1);
        }
        firePropertyChange("events", oldValue, this.events);
    }

    public String[] getEvents()
    {
        return events;
    }

    public void setConfigurationComponents(ConfigurationComponent[] configs)
    {
        if (Arrays.equals(configurationComponents, configs) || (configurationComponents == null && configs == null))
            return;

        ConfigurationComponent[] oldValue = configurationComponents;
        configurationComponents = configs;

        // Elements are set before selecting, so the list model already holds configs[0] when
        // setSelectedValue searches for it; the list then scrolls back to the top.
        if (configs != null && configs.length > 0)
        {
            getComponentModel().setElements(configs);
            setSelectedConfigurationComponent(configs[0]);
            getConfigurationFilesList().ensureIndexIsVisible(0);
        }
        else
        {
            getComponentModel().setElements(null);
            setSelectedConfigurationComponent(null);
        }
        firePropertyChange("configurationComponents",oldValue, configurationComponents);
    }

    public ConfigurationComponent[] getConfigurationComponents()
    {
        return configurationComponents;
    }

    public void setSelectedConfigurationComponent(ConfigurationComponent configuration)
    {
        // Uses equals, so a different but equal component object counts as no change.
        if ((selectedConfigurationComponent != null && selectedConfigurationComponent.equals(configuration))
            || (selectedConfigurationComponent == null && configuration == null))
            return;

        ConfigurationComponent oldValue = selectedConfigurationComponent;
        selectedConfigurationComponent = configuration;
        // The true argument scrolls the list to the selected entry. The list has no selection
        // listener, so this does not call back into the setter.
        getConfigurationFilesList().setSelectedValue(selectedConfigurationComponent, true);
        firePropertyChange("selectedConfigurationComponent", oldValue, selectedConfigurationComponent);
    }

    public ConfigurationComponent getSelectedConfigurationComponent()
    {
        return selectedConfigurationComponent;
    }

    public void addActionListener(ActionListener listener)
    {
        listeners.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        listeners.remove(ActionListener.class, listener);
    }

    private void fireActionEvent(ActionEvent event)
    {
        // The array holds pairs of listener class and listener, hence the step of 2 and the check
        // on the class slot; listeners are called in the order they were added.
        Object[] list = listeners.getListenerList();
        for (int i=0; i < list.length; i+=2)
        {
            if (list[i] == ActionListener.class)
                ((ActionListener)list[i+1]).actionPerformed(event);
        }
    }

    /**
     * JPanel.setEnabled does not cascade to children, so each interactive widget is switched here;
     * the description pane is not included and stays non-editable regardless.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        getConfigNamesCombo().setEnabled(enabled);
        getConfigurationFilesList().setEnabled(enabled);
        getRefreshButton().setEnabled(enabled);
        getEventList().setEnabled(enabled);
    }

    /**
     * Demo: loads five components and 100 events, then prints the selected event index on every
     * change. The listener is added after the data is loaded, so the selection changes made during
     * setup are not printed.
     */
    public static void main(String[] args)
    {
        String[] events = new String[100];
        for (int i=0; i < 100; i++)
            events[i] = "Event " + i;

        final SelectorGUI sel = new SelectorGUI();
        ConfigurationComponent[] files = new ConfigurationComponent[5];
        for (int i=0; i < files.length; i++)
            files[i] = new ConfigurationComponent(null, "File " + i, "doris", "server", "trigger","description");
        sel.setConfigurationComponents(files);
        sel.setEvents(events);

        sel.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getPropertyName().equals("selectedEventIndex"))
                        System.out.println(sel.getSelectedEventIndex());
                }
            });
        RunnerHelper.runComponent(sel, 600, 600);
    }
}
