/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.customizer.AbstractCustomizerPanel), written from the callers of this tree.
 */
package com.cosylab.gui.components.customizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * A customizer of a bean, shown in its own dialog, with its settings on named pages (aspects).
 * findCustomizer gives the bean's own customizer, or builds one for any bean: a page for the
 * customizer the bean's BeanInfo names (or the class named after the bean with "Customizer"
 * appended), and a "Properties" page that edits the bean's own read/write properties as text.
 */
public abstract class AbstractCustomizerPanel extends JPanel implements Customizer {

	private static final long serialVersionUID = 1L;

	private final JTabbedPane aspects = new JTabbedPane();
	private Object object;
	private JDialog dialog;

	protected AbstractCustomizerPanel() {
		super(new BorderLayout());
		add(aspects, BorderLayout.CENTER);
	}

	/**
	 * Returns a customizer of the bean: the one its BeanInfo names (or the class named after the
	 * bean with "Customizer" appended) when that is an AbstractCustomizerPanel, else a generic one.
	 * Never null.
	 */
	public static AbstractCustomizerPanel findCustomizer(Object bean) {
		Component custom = BeanCustomizerPanel.createBeanCustomizer(bean);
		if (custom instanceof AbstractCustomizerPanel) {
			return (AbstractCustomizerPanel) custom;
		}
		BeanCustomizerPanel panel = new BeanCustomizerPanel();
		panel.setObject(bean);
		if (custom != null) {
			String name = custom.getClass().getSimpleName().replaceFirst("Customizer$", "");
			panel.addAspect(name.isEmpty() ? "Customizer" : name, custom);
		}
		panel.addAspect("Properties", new JScrollPane(new JTable(new PropertyTableModel(bean))));
		return panel;
	}

	@Override
	public void setObject(Object bean) {
		this.object = bean;
	}

	/** Adds a page. */
	protected void addAspect(String name, Component page) {
		aspects.addTab(name, page);
	}

	/** Shows the page of that name; an unknown name leaves the shown page. */
	public void selectAspect(String name) {
		int i = aspects.indexOfTab(name);
		if (i >= 0) {
			aspects.setSelectedIndex(i);
		}
	}

	/** Shows the customizer in a dialog next to the bean (the same dialog each time). */
	public void showDialog() {
		if (dialog == null) {
			Window owner = object instanceof Component ? SwingUtilities.getWindowAncestor((Component) object) : null;
			dialog = new JDialog(owner, "Customizer");
			JButton close = new JButton("Close");
			close.addActionListener(e -> closeDialog());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(close);
			dialog.getContentPane().add(this, BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
		}
		dialog.setVisible(true);
		dialog.toFront();
	}

	/** Hides the dialog, if it is shown. */
	public void closeDialog() {
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}

	/**
	 * The customizer findCustomizer builds for beans without one of their own.
	 */
	private static final class BeanCustomizerPanel extends AbstractCustomizerPanel {

		private static final long serialVersionUID = 1L;

		static Component createBeanCustomizer(Object bean) {
			Class<?> type = null;
			try {
				type = Introspector.getBeanInfo(bean.getClass()).getBeanDescriptor().getCustomizerClass();
			} catch (IntrospectionException e) {
				// no BeanInfo: try the name below
			}
			if (type == null) {
				try {
					type = Class.forName(bean.getClass().getName() + "Customizer", true, bean.getClass().getClassLoader());
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
			if (!Component.class.isAssignableFrom(type) || !Customizer.class.isAssignableFrom(type)) {
				return null;
			}
			try {
				Customizer c = (Customizer) type.getDeclaredConstructor().newInstance();
				c.setObject(bean);
				return (Component) c;
			} catch (ReflectiveOperationException | RuntimeException e) {
				System.err.println("Can't create the customizer " + type.getName() + ": " + e);
				return null;
			}
		}
	}

	/**
	 * The bean's own read/write properties that a property editor can show as text.
	 */
	private static final class PropertyTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final Object bean;
		private final List<PropertyDescriptor> properties = new ArrayList<>();

		PropertyTableModel(Object bean) {
			this.bean = bean;
			Class<?> stop = bean.getClass();
			while (stop.getSuperclass() != null && !stop.getName().startsWith("java")) {
				stop = stop.getSuperclass();
			}
			try {
				BeanInfo info = stop == bean.getClass() ? Introspector.getBeanInfo(bean.getClass())
						: Introspector.getBeanInfo(bean.getClass(), stop);
				for (PropertyDescriptor p : info.getPropertyDescriptors()) {
					if (p.getReadMethod() != null && p.getWriteMethod() != null && editor(p) != null) {
						properties.add(p);
					}
				}
			} catch (IntrospectionException e) {
				System.err.println("Can't read the properties of " + bean.getClass().getName() + ": " + e);
			}
		}

		private static PropertyEditor editor(PropertyDescriptor p) {
			return p.getPropertyType() == null ? null : PropertyEditorManager.findEditor(p.getPropertyType());
		}

		@Override
		public int getRowCount() {
			return properties.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Property" : "Value";
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			PropertyDescriptor p = properties.get(row);
			if (column == 0) {
				return p.getDisplayName();
			}
			try {
				PropertyEditor e = editor(p);
				e.setValue(p.getReadMethod().invoke(bean));
				return e.getAsText();
			} catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
				return "?";
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			PropertyDescriptor p = properties.get(row);
			try {
				PropertyEditor e = editor(p);
				e.setAsText(String.valueOf(value));
				p.getWriteMethod().invoke(bean, e.getValue());
			} catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
				Toolkit.getDefaultToolkit().beep();
				System.err.println("Can't set " + p.getName() + " to '" + value + "': " + ex);
			}
			fireTableRowsUpdated(row, row);
		}
	}
}
