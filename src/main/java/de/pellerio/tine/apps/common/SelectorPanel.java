/*
 * Presents five editable, autocompleting combo boxes (context, subsystem, server, device,
 * property) that mirror and drive a Selector. Selector property-change events push element lists
 * and selections into the combos. Enter in a combo editor or closing a combo's popup sends the
 * user's choice back to the Selector, in most paths after recording it with rememberSelection. The
 * silently flag makes those user-side listeners ignore events while the panel updates itself, and
 * firstTimeAfterSilence turns the first remembering action after setSilently into a
 * setPreselection call. The combos are enabled only while both the panel is enabled and the
 * Selector is not busy.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.Selector.Selection;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Combos are created lazily by their getters, and the constructor runs initialize and
 * initializeConnections, so every combo exists before any public method is called.
 */
public class SelectorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Handles Enter in the editor of the context, subsystem, server and device combos; the three
	 * callbacks and the Selection value bind one instance to one Selector dimension.
	 */
	private class KeyListener extends KeyAdapter
    {
        private final JComboBox<String> combo;
        private final Supplier<String> selectedProvider;
        private final Consumer<Boolean> reselect;
        private final BiConsumer<String, Boolean> select;
        private final Selector.Selection selection;
    	
    	KeyListener(JComboBox<String> combo, Supplier<String> selectedProvider, Consumer<Boolean> reselect, BiConsumer<String, Boolean> select, Selection selection)
    	{
    		this.combo = combo;
    		this.select = select;
    		this.selectedProvider = selectedProvider;
    		this.reselect = reselect;
    		this.selection = selection;
    	}
    	
    	@Override
		public void keyPressed(KeyEvent e)
		{
			// Keys are ignored while setSilently or refreshFromSelector is changing the combos.
			if(silently)
			{
				return;
			}
			if(e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				String s = (String)combo.getSelectedItem();
				// Example: with selected server "A", typing "A" and Enter remembers "A" and calls
				// reselect(true); typing "B" clears the remembered selection and calls select("B",
				// true). A null item always takes the select branch.
				if(s != null && s.equals(selectedProvider.get()))
				{
					// shouldRememberSelection runs before reselect or select, so a pending
					// preselection is sent with the panel's values before the Selector acts on the
					// key.
					if(shouldRememberSelection())
					{
						selector.rememberSelection(selection, s);
					}
					reselect.accept(true);
				}
				else
				{
					if(shouldRememberSelection())
					{
						selector.rememberSelection(selection, null);
					}
					select.accept(s, true);
				}
			}
		}
    }
    
    /**
     * Commits the selected item to the Selector whenever a combo's popup closes, after remembering
     * it; used for all five combos, including property.
     */
    private class PopupListener implements PopupMenuListener
    {
        private final BiConsumer<String, Boolean> consumer;
        private final JComboBox<String> combo;
        private final Selection selection;
    	
    	PopupListener(BiConsumer<String, Boolean> c, JComboBox<String> combo, Selection selection)
    	{
    		this.consumer = c;
    		this.combo = combo;
    		this.selection = selection;
    	}
    	
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			if(silently)
			{
				return;
			}
			if(shouldRememberSelection())
			{
				selector.rememberSelection(selection, (String)combo.getSelectedItem());
			}
			// The value is whatever is selected when the popup closes, possibly null or unchanged,
			// and the consumer is called in every case.
			consumer.accept((String)combo.getSelectedItem(), true);
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e)
		{
		}
    }
    
    /**
     * Editable combo backed by an AcopComboBoxModel with SwingX autocompletion; its element list
     * is replaced through getAcopModel().setElements.
     */
    private static class Combo extends JComboBox<String>
    {
    	private static final long serialVersionUID = 1L;

		public Combo(String tooltip)
    	{
    		setModel(new AcopComboBoxModel<String>(String.class));
    		setEditable(true);
    		AutoCompleteDecorator.decorate(this);
    		// A heavyweight popup, so the list can be drawn above heavyweight components.
    		setLightWeightPopupEnabled(false);
    		setToolTipText(tooltip);
			DecoratedCombo.removeBackspaceHandler(this);
    	}
    	
    	@SuppressWarnings("unchecked")
		public AcopComboBoxModel<String> getAcopModel()
    	{
    		// The cast holds only while the model set in the constructor is still installed; after
    		// setModel with another type this throws ClassCastException.
    		return (AcopComboBoxModel<String>)super.getModel();
    	}
    }
    
    private Combo contextCombo;
    private Combo subsystemCombo;
    private Combo deviceServerCombo;
    private Combo deviceNameCombo;
    private Combo devicePropertyCombo;
    
    private final Selector selector;
    private final boolean showSubsystem;
	/**
	 * True only during setSilently and refreshFromSelector; both listener types return at once
	 * while it is set.
	 */
	private boolean silently = false;
	/**
	 * Set at the end of setSilently and cleared by the next shouldRememberSelection call.
	 */
	private boolean firstTimeAfterSilence = false;
	/**
	 * Last busy value reported by the Selector, combined with isEnabled in the busy listener and
	 * in setEnabled.
	 */
	private boolean selectorBusy = false;
	private final boolean verticalLayout;
    
    public SelectorPanel(Selector selector, boolean showSubsystem, boolean verticalLayout)
    {
    	super();
    	// selector must be assigned before initialize, because the combo getters create bound
    	// method references on it, and these throw NullPointerException when the receiver is null.
    	this.selector = selector;
    	this.showSubsystem = showSubsystem;
    	this.verticalLayout = verticalLayout;
    	initialize();
    	initializeConnections();
    }
    
    private void initializeConnections()
    {
    	// Each list property replaces one combo model's elements, and each selected* property sets
    	// that combo's selected item.
    	selector.addPropertyChangeListener("properties", PropertyChangeListenerAdapter.p(getDevicePropertyCombo().getAcopModel()::setElements));
    	selector.addPropertyChangeListener("selectedProperty", PropertyChangeListenerAdapter.p(getDevicePropertyCombo()::setSelectedItem));
    	selector.addPropertyChangeListener("devices", PropertyChangeListenerAdapter.p(getDeviceNameCombo().getAcopModel()::setElements));
    	selector.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.p(getDeviceNameCombo()::setSelectedItem));
    	selector.addPropertyChangeListener("servers", PropertyChangeListenerAdapter.p(getDeviceServerCombo().getAcopModel()::setElements));
    	selector.addPropertyChangeListener("selectedServer", PropertyChangeListenerAdapter.p(getDeviceServerCombo()::setSelectedItem));
    	selector.addPropertyChangeListener("contexts", PropertyChangeListenerAdapter.p(getContextCombo().getAcopModel()::setElements));
    	selector.addPropertyChangeListener("selectedContext", PropertyChangeListenerAdapter.p(getContextCombo()::setSelectedItem));
    	selector.addPropertyChangeListener("subsystems", PropertyChangeListenerAdapter.p(getSubsystemCombo().getAcopModel()::setElements));
    	selector.addPropertyChangeListener("selectedSubsystem", PropertyChangeListenerAdapter.p(getSubsystemCombo()::setSelectedItem));
    	// While busy all five combos are disabled; they are enabled again only when the Selector
    	// is idle and the panel itself is enabled.
    	selector.addPropertyChangeListener("busy", PropertyChangeListenerAdapter.b(busy ->
    	{
    		selectorBusy = busy;
    		boolean enable = !busy && isEnabled();
    		getContextCombo().setEnabled(enable);
    		getSubsystemCombo().setEnabled(enable);
    		getDeviceServerCombo().setEnabled(enable);
    		getDeviceNameCombo().setEnabled(enable);
    		getDevicePropertyCombo().setEnabled(enable);
    	}));
    	
    	// Copies the Selector's current lists and selections once, since the listeners above react
    	// only to later changes.
    	String[] properties = selector.getProperties();
    	getDevicePropertyCombo().getAcopModel().setElements(properties);
    	getDevicePropertyCombo().setSelectedItem(selector.getSelectedProperty());
    	
    	String[] devices = selector.getDevices();
    	getDeviceNameCombo().getAcopModel().setElements(devices);
    	getDeviceNameCombo().setSelectedItem(selector.getSelectedDevice());
    	
    	String[] servers = selector.getServers();
    	getDeviceServerCombo().getAcopModel().setElements(servers);
    	getDeviceServerCombo().setSelectedItem(selector.getSelectedServer());
    	
    	String[] contexts = selector.getContexts();
    	getContextCombo().getAcopModel().setElements(contexts);
    	getContextCombo().setSelectedItem(selector.getSelectedContext());
    	
    	String[] subsystems = selector.getSubystems();
    	getSubsystemCombo().getAcopModel().setElements(subsystems);
    	getSubsystemCombo().setSelectedItem(selector.getSelectedSubsystem());
    }
    
    private void initialize()
    {
    	// Without showSubsystem the subsystem combo is not laid out, though initializeConnections
    	// still creates and binds it.
    	JPanel contextPanel = Utilities.makeBorder(getContextCombo(), "Context", false);
    	JPanel serverPanel = Utilities.makeBorder(getDeviceServerCombo(), "Server", false);
    	JPanel devicePanel = Utilities.makeBorder(getDeviceNameCombo(), "Device", false);
    	JPanel propertyPanel = Utilities.makeBorder(getDevicePropertyCombo(), "Property", false);
    	if(showSubsystem)
    	{
    		// Horizontal with subsystem is a 2x3 grid: context, subsystem and the enlarged Drop
    		// Area label, then server, device and property, in the order added; vertical is 5x1
    		// without the label.
    		setLayout(verticalLayout ? new GridLayout(5, 1) : new GridLayout(2, 3));
        	JPanel subsystemPanel = Utilities.makeBorder(getSubsystemCombo(), "Subsystem", false);
        	JLabel dropLabel = new JLabel("Drop Area");
        	dropLabel.setFont(dropLabel.getFont().deriveFont(dropLabel.getFont().getSize() * 1.8f));
        	dropLabel.setHorizontalAlignment(JLabel.CENTER);
        	Utilities.addToGridPanel(this, new Component[]{contextPanel, subsystemPanel});
        	if(!verticalLayout)
        	{
        		add(dropLabel);
        	}
    	}
    	else
    	{
    		// 2x2 or 4x1 grid holding context, then server, device and property.
    		setLayout(verticalLayout ? new GridLayout(4, 1) : new GridLayout(2, 2));
        	add(contextPanel);
    	}
    	Utilities.addToGridPanel(this, new Component[]{serverPanel, devicePanel, propertyPanel});
    }
    
    /**
     * Builds the combo on the first call and wires its Enter and popup listeners to the Selector's
     * context methods; later calls return the same instance, so listeners are attached once.
     */
    private Combo getContextCombo()
    {
    	if(contextCombo == null)
    	{
    		contextCombo = new Combo("Select Context");
    		contextCombo.getEditor().getEditorComponent()
    				.addKeyListener(new KeyListener(contextCombo, selector::getSelectedContext, selector::reselectContext, selector::setSelectedContext, Selection.CONTEXT));
    		contextCombo.addPopupMenuListener(new PopupListener(selector::setSelectedContext, contextCombo, Selection.CONTEXT));
    	}
    	return contextCombo;
    }
    
    private Combo getSubsystemCombo()
    {
    	// Same lazy build and wiring as the context combo, bound to the subsystem methods.
    	if(subsystemCombo == null)
    	{
    		subsystemCombo = new Combo("Select Subsystem");
    		subsystemCombo.getEditor().getEditorComponent()
    				.addKeyListener(new KeyListener(subsystemCombo, selector::getSelectedSubsystem, selector::reselectSubsystem, selector::setSelectedSubsystem, Selection.SUBSYSTEM));
    		subsystemCombo.addPopupMenuListener(new PopupListener(selector::setSelectedSubsystem, subsystemCombo, Selection.SUBSYSTEM));
    	}
    	return subsystemCombo;
    }
    
    private Combo getDeviceServerCombo()
    {
    	if(deviceServerCombo == null)
    	{
    		deviceServerCombo = new Combo("Select Server");
    		deviceServerCombo.getEditor().getEditorComponent()
    				.addKeyListener(new KeyListener(deviceServerCombo, selector::getSelectedServer, selector::reselectServer, selector::setSelectedServer, Selection.SERVER));
    		deviceServerCombo.addPopupMenuListener(new PopupListener(selector::setSelectedServer, deviceServerCombo, Selection.SERVER));
    	}
    	return deviceServerCombo;
    }
    
    private Combo getDeviceNameCombo()
    {
    	if(deviceNameCombo == null)
    	{
    		deviceNameCombo = new Combo("Select Device");
    		deviceNameCombo.getEditor().getEditorComponent()
    				.addKeyListener(new KeyListener(deviceNameCombo, selector::getSelectedDevice, selector::reselectDevice, selector::setSelectedDevice, Selection.DEVICE));
    		deviceNameCombo.addPopupMenuListener(new PopupListener(selector::setSelectedDevice, deviceNameCombo, Selection.DEVICE));
    	}
    	return deviceNameCombo;
    }
    
    private Combo getDevicePropertyCombo()
    {
    	if(devicePropertyCombo == null)
    	{
    		devicePropertyCombo = new Combo("Selected Property");
    		// Enter here goes through KeyPressAdapter straight to setSelectedProperty, without the
    		// silently check, rememberSelection or reselect used by the other combos.
    		devicePropertyCombo.getEditor().getEditorComponent()
    				.addKeyListener(KeyPressAdapter.pressEnter(e -> selector.setSelectedProperty((String)devicePropertyCombo.getSelectedItem(), true)));
    		devicePropertyCombo.addPopupMenuListener(new PopupListener(selector::setSelectedProperty, devicePropertyCombo, Selection.PROPERTY));
    	}
    	return devicePropertyCombo;
    }
	
	/**
	 * Example: setEnabled(true) while the Selector reports busy leaves all five combos disabled
	 * until the busy listener sees false.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		boolean enable = enabled && !selectorBusy;
		getContextCombo().setEnabled(enable);
		getSubsystemCombo().setEnabled(enable);
		getDeviceNameCombo().setEnabled(enable);
		getDeviceServerCombo().setEnabled(enable);
		getDevicePropertyCombo().setEnabled(enable);
	}
	
	/**
	 * Returns false just once after setSilently, sending the panel's five current values as a
	 * preselection instead; every other call returns true.
	 */
	private boolean shouldRememberSelection()
	{
		if(firstTimeAfterSilence)
		{
			firstTimeAfterSilence = false;
			selector.setPreselection(getSelectedContext(), getSelectedSubsystem(), getSelectedServer(), getSelectedDevice(), getSelectedProperty());
			return false;
		}
		return true;
	}
	
	/**
	 * Shows the given values without notifying the Selector; with nullElements it first passes
	 * null to setElements of the server, device and property models. The subsystem combo is left
	 * untouched, and the next remembering action sends a preselection.
	 */
	public void setSilently(String context, String server, String device, String property, boolean nullElements)
	{
		silently = true;
		if(nullElements)
		{
			getDeviceServerCombo().getAcopModel().setElements(null);
			getDeviceNameCombo().getAcopModel().setElements(null);
			getDevicePropertyCombo().getAcopModel().setElements(null);
		}
		getContextCombo().setSelectedItem(context);
		getDeviceServerCombo().setSelectedItem(server);
		getDeviceNameCombo().setSelectedItem(device);
		getDevicePropertyCombo().setSelectedItem(property);
		firstTimeAfterSilence = true;
		silently = false;
	}
	
	/**
	 * Reloads the context, server, device and property lists from the Selector with listeners
	 * muted; subsystems are not reloaded and no selected item is set here.
	 */
	public void refreshFromSelector()
	{
		silently = true;
		getContextCombo().getAcopModel().setElements(selector.getContexts());
		getDeviceServerCombo().getAcopModel().setElements(selector.getServers());
		getDeviceNameCombo().getAcopModel().setElements(selector.getDevices());
		getDevicePropertyCombo().getAcopModel().setElements(selector.getProperties());
		silently = false;
	}
	
	/**
	 * The combo's selected item cast to String, which may be null; the other four getters work the
	 * same way.
	 */
	public String getSelectedProperty()
	{
		return (String)getDevicePropertyCombo().getSelectedItem();
	}
	
	public String getSelectedDevice()
	{
		return (String)getDeviceNameCombo().getSelectedItem();
	}
	
	public String getSelectedServer()
	{
		return (String)getDeviceServerCombo().getSelectedItem();
	}
	
	public String getSelectedSubsystem()
	{
		return (String)getSubsystemCombo().getSelectedItem();
	}
	
	public String getSelectedContext()
	{
		return (String)getContextCombo().getSelectedItem();
	}
}
