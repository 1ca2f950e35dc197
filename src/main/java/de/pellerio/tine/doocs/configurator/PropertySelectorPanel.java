/*
 * Shows the properties loaded by a PropertySelector in a left list and lets the user collect a
 * chosen set in a right list. A listener on the selector refills the left list on each
 * "properties" event and follows "selectedProperty" by selecting that entry. The arrow buttons or
 * a left double-click move the highlighted entries across: moving right appends them, and moving
 * left merges them back and re-sorts. getSelectedProperties and setSelectedProperties read and
 * replace only the right list.
 */
package de.pellerio.tine.doocs.configurator;

import com.cosylab.gui.components.util.IconHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class PropertySelectorPanel extends SelectorPanel
{

	private static final long	serialVersionUID	= 1L;
	private JList<Property>				propertyList;
	private JList<Property>				selectedPropertyList;
	private JButton				leftButton;
	private JButton				rightButton;

	public PropertySelectorPanel()
	{
		// The panel creates its own selector; nothing is loaded until reload is called.
		super(new PropertySelector());
		initialize();
		initializeConnections();
	}
	

	public void reload()
	{
		// Asynchronous; the left list fills once the "properties" event reaches the event thread.
		selector.reloadNames();
	}

	private void initializeConnections()
	{
		this.selector.addPropertyChangeListener(new PropertyChangeListener()
				{
					@Override
					public void propertyChange(PropertyChangeEvent evt)
					{
						String propertyName = evt.getPropertyName();
						if ("properties".equals(propertyName))
						{
							// The list is read from the selector rather than from the event, so
							// the newest list is shown even when events were queued.
							Property[] properties = selector.getProperties();
							DefaultListModel<Property> model = (DefaultListModel) getPropertyList().getModel();
							model.clear();
							if (properties != null)
							{							
								for (int i = 0; i < properties.length; i++)
								{
									model.addElement(properties[i]);
								}
							}
						} else if ("selectedProperty".equals(propertyName))
						{

							Property property = PropertySelectorPanel.this.selector.getSelectedProperty();						
							// Passing true scrolls the list so the selected entry is visible.
							PropertySelectorPanel.this.getPropertyList().setSelectedValue(property, true);
						}
					}	   
				});
	}

	private void initialize()
	{
		JPanel contentPanel = new JPanel(new GridBagLayout());

		JScrollPane leftPane = new JScrollPane(getPropertyList());
		JScrollPane rightPane = new JScrollPane(getSelectedPropertyList());

		// Both panes get the same small preferred size and equal weight, so extra width is split
		// evenly between them.
		Dimension dim = new Dimension(120, 10);		

		leftPane.setPreferredSize(dim);
		rightPane.setPreferredSize(dim);

		contentPanel.add(leftPane, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The right button sits at the bottom of row 0 and the left button at the top of row 1, so
		// they meet in the middle between the two panes, which each span both rows.
		contentPanel.add(getRightButton(), new GridBagConstraints(1, 0, 1, 1, 0, 1.0, GridBagConstraints.SOUTH,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		contentPanel.add(getLeftButton(), new GridBagConstraints(1, 1, 1, 1, 0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		contentPanel.add(rightPane, new GridBagConstraints(2, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Placed in grid row 1 of this panel.
		this.add(contentPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
	}

	private JButton getLeftButton()
	{
		if (leftButton == null)
		{
			leftButton = new JButton(IconHelper.createIcon("icons/navigation/Back16.gif"));
			leftButton.setToolTipText("Move Selected Properties to the Left");
			leftButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e)
				{
					moveToLeft();
				}
			});
		}
		return leftButton;
	}

	private JButton getRightButton()
	{
		if (rightButton == null)
		{
			rightButton = new JButton(IconHelper.createIcon("icons/navigation/Forward16.gif"));
			rightButton.setToolTipText("Move Selected Properties to the Right");
			rightButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e)
				{
					moveToRight();
				}
			});
		}
		return rightButton;
	}

	private JList<Property> getPropertyList()
	{
		if (propertyList == null)
		{
			DefaultListModel <Property>model = new DefaultListModel<Property>();
			propertyList = new JList<Property>(model);
			// Multiple interval selection lets several entries move in one step.
			propertyList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			propertyList.setToolTipText("Select Properties and move them to Selected List");
			propertyList.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// A double left click moves the highlighted entries to the right list.
					if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e))
					{
						moveToRight();
					}
				}
			});
		}
		return propertyList;
	}

	private JList<Property> getSelectedPropertyList()
	{
		if (selectedPropertyList == null)
		{
			DefaultListModel <Property>model = new DefaultListModel<Property>();
			selectedPropertyList = new JList<Property>(model);
			selectedPropertyList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			selectedPropertyList.setToolTipText("Select Property and remove them from the Selected List");
			selectedPropertyList.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e)
				{
					// A double left click moves the highlighted entries back to the left list.
					if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e))
					{
						moveToLeft();
					}
				}
			});
		}
		return selectedPropertyList;
	}

	/**
	 * Moves the highlighted right entries back into the left list, merged and sorted by Property's
	 * ordering, and keeps them highlighted; for example left {A, C} with B moved gives {A, B, C}
	 * with index 1 selected.
	 */
	private void moveToLeft()
	{
		List<Property> values = getSelectedPropertyList().getSelectedValuesList();
		DefaultListModel<Property> model = (DefaultListModel<Property>) getPropertyList().getModel();
		ArrayList<Property> props = new ArrayList<Property>();
		for (int i = 0; i < model.size(); i++)
		{
			props.add(model.get(i));
		}
		for (int i = 0; i < values.size(); i++)
		{
			props.add(values.get(i));
		}
		Collections.sort(props);
		model.clear();
		// One slot per moved entry, filled with the sorted positions of the moved objects.
		int[] indices = new int[values.size()];
		int index = 0;
		for (int i = 0; i < props.size(); i++)
		{
			model.addElement((props.get(i)));
			if (contains(values, props.get(i)))
				indices[index++] = i;
		}
		DefaultListModel<Property> oldModel = (DefaultListModel<Property>) getSelectedPropertyList().getModel();
		for (Object o : values)
		{
			// removeElement drops the first equal entry for each moved value.
			oldModel.removeElement(o);
		}
		getPropertyList().setSelectedIndices(indices);
	}

	/**
	 * Appends the highlighted left entries to the right list and selects them there; with three
	 * entries already on the right and two moved, the indices are {3, 4}.
	 */
	private void moveToRight()
	{
		List<Property> values = getPropertyList().getSelectedValuesList();
		DefaultListModel<Property> model = (DefaultListModel<Property>) getSelectedPropertyList().getModel();
		int startSize = model.size();
		for (Property o : values)
		{
			model.addElement(o);
		}
		int[] indices = new int[values.size()];
		for (int i = startSize; i < model.size(); i++)
		{
			indices[i - startSize] = i;
		}
		DefaultListModel<Property> oldModel = ((DefaultListModel<Property>) getPropertyList().getModel());
		for (Object o : values)
		{
			oldModel.removeElement(o);
		}
		getSelectedPropertyList().setSelectedIndices(indices);
	}

	/**
	 * Compares by identity, not equals, so only the moved objects themselves match.
	 */
	private boolean contains(List<Property> values, Property p)
	{
		for (Object o : values)
		{
			if (o == p)
				return true;
		}
		return false;
	}

	/**
	 * Swing does not pass the enabled state on to child components, so the lists and buttons are
	 * set here.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		getPropertyList().setEnabled(enabled);
		getSelectedPropertyList().setEnabled(enabled);
		getLeftButton().setEnabled(enabled);
		getRightButton().setEnabled(enabled);
	}

	/**
	 * Returns a new array holding the right list's entries in display order.
	 */
	public Property[] getSelectedProperties()
	{

		DefaultListModel <Property>model = (DefaultListModel<Property>) getSelectedPropertyList().getModel();
		Property[] properties = new Property[model.size()];
		for (int i = 0; i < model.size(); i++)
		{
			properties[i] = (Property) model.get(i);
		}
		return properties;
	}

	/**
	 * Replaces the right list's contents; null leaves it empty. The left list is not changed.
	 */
	public void setSelectedProperties(Property[] properties)
	{
		DefaultListModel <Property>model = (DefaultListModel<Property>) getSelectedPropertyList().getModel();
		model.clear();
		if (properties != null)
		{
			for (Property p : properties)
			{
				model.addElement( p);
			}
		}
	}	
}
