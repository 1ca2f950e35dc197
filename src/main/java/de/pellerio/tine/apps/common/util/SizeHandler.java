package de.pellerio.tine.apps.common.util;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.chart.Acop;
import de.pellerio.tine.apps.common.function.SimpleAction;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The SizeHandler allows automatically scaling of application with a predefined
 * scaling factor, so that components look the same as on other screens already.
 *
 */
public class SizeHandler {

	/**
	 * Simple scaling dialog.
	 */
	@AutoScalable
	private static class ScalingDialog extends JDialog {

		private static final long serialVersionUID = 4776902093795299515L;
		private JSlider slider;

		/**
		 * Creates the scaling dialog.
		 * @param parent the parent window
		 */
		private ScalingDialog(Window parent) {
			super(parent);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setResizable(false);
			setModal(true);
			setTitle("Application Scale");

			// The slider works in percent from 50 to 300 and snaps to steps of 25, e.g. a scale of
			// 1.25 shows as 125.
			int value = Math.round(getSizeMultiplicator() * 100);
			slider = new JSlider(50, 300, value);
			slider.setMajorTickSpacing(50);
			slider.setMinorTickSpacing(25);
			slider.setSnapToTicks(true);
			slider.setPaintTicks(true);
			slider.setPaintTrack(true);
			slider.setPaintLabels(true);

			JLabel title = new JLabel("Select application scale:");
			JLabel warningLabel = new JLabel("Restart is required for changes to take full effect!");
			Font font = warningLabel.getFont();
			font = font.deriveFont(Font.BOLD | Font.ITALIC);
			warningLabel.setFont(font);

			JPanel contentPanel = new JPanel(new GridBagLayout());
			contentPanel.add(title, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 10));
			contentPanel.add(slider, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5));
			contentPanel.add(warningLabel, Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,10));

			JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 5, 5));
			JButton applyButton = new JButton(new SimpleAction("Apply", e -> apply()));
			JButton okButton = new JButton(new SimpleAction("OK", e -> {apply(); dispose();}));
			JButton cancelButton = new JButton(new SimpleAction("Cancel", e -> dispose()));
			Utilities.addToGridPanel(buttonPanel, applyButton, okButton, cancelButton);

			contentPanel.add(buttonPanel, Utilities.gbc(0, 3, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 5));
			setContentPane(contentPanel);
			setSize(350, 200);
			setLocationRelativeTo(parent);
		}

		/**
		 * Called when the scaling has to be applied on components.
		 */
		private void apply() {
			// 175 on the slider becomes a scale of 1.75.
			float scale = slider.getValue()/100f;
			getDefault().updateScale(scale);
		}
	}

	private final static SizeHandler INSTANCE = new SizeHandler();

	/**
	 * The scale the application is shown in. It starts from the system property
	 * size.multiplication (which create() sets from the stored scale), 1 without it; the look and
	 * feel served (tinylaf) keeps no scale of its own.
	 */
	private static float sizeMultiplicator = -1;

	private static float getSizeMultiplicator() {
		if (sizeMultiplicator < 0) {
			try {
				sizeMultiplicator = Float.parseFloat(System.getProperty("size.multiplication", "1"));
			} catch (NumberFormatException e) {
				sizeMultiplicator = 1;
			}
		}
		return sizeMultiplicator;
	}

	final static SizeHandler getDefault() {
		return INSTANCE;
	}

	private Map<Window, Window> cache = new WeakHashMap<Window, Window>();
	private Map<Container, Container> dynamicContainersCache = new WeakHashMap<Container, Container>();
	public static final String SCALE_FILE = ".tineStudioScaling";

	private String applicationName;

	/**
	 * Creates a new SizeHandler.
	 */
	private SizeHandler() {
		// nop
	}

	/**
	 * Initializes the handler and applies the scale stored for the application, unless a scale is already set.
	 * @param appName the application name for storing the scale to a file.
	 */
	public void create(String appName) {
		applicationName = appName;
		String home = System.getProperty("user.home");
		// A scale given as the system property takes precedence, and the file is read only when
		// the property is absent.
		String appliedScale = System.getProperty("size.multiplication");
		if (appliedScale == null) {
			File homeFile = new File(home);
			File scaleFile = new File(homeFile, SCALE_FILE);
			if (scaleFile.exists()) {
				Properties properties = new Properties();
				try (FileReader reader = new FileReader(scaleFile)) {
					// If reading fails, the properties stay empty and no scale is applied.
					properties.load(reader);
				} catch (IOException e) {
					e.printStackTrace();
				}
				String scale = properties.getProperty(appName);
				if (scale != null) {
					try {
						// Only values that parse as a float are passed on. Anything else is
						// ignored silently.
						Float.parseFloat(scale);
						System.setProperty("size.multiplication", scale);
					} catch (NumberFormatException e) {
						// invalid value, nothing to do
					}
				}
			}
		}
	}

	private void storeScale() {
		String home = System.getProperty("user.home");
		File homeFile = new File(home);
		File scaleFile = new File(homeFile, SCALE_FILE);
		Properties properties = new Properties();
		// Existing entries are loaded first so that scales stored for other applications are kept.
		if (scaleFile.exists()) {
			try (FileReader reader = new FileReader(scaleFile)) {
				properties.load(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Keyed by the name passed to create(). Properties does not accept a null key, so create()
		// must have run before this.
		properties.put(applicationName, String.valueOf(getSizeMultiplicator()));
		try (FileOutputStream fos = new FileOutputStream(scaleFile)) {
			properties.store(fos, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs menu for changing scale.
	 * @param mainWindow the main window.
	 */
	public void installMenu(JFrame mainWindow) {
		JMenuBar menuBar = mainWindow.getJMenuBar();
		if (menuBar != null) {
			JMenu menu = null;
			try {
				// JMenuBar.getHelpMenu may throw instead of returning. Any Throwable leads to the
				// search by menu text.
				menu = menuBar.getHelpMenu();
			} catch (Throwable e) {
				// fall back to searching the menus by name
			}
			Action action = new SimpleAction("Change Scale...", e -> new ScalingDialog(mainWindow).setVisible(true));
			if (menu == null) {
				for (int i=0; i<menuBar.getMenuCount(); i++) {
					if ("help".equalsIgnoreCase(menuBar.getMenu(i).getText())) {
						menu = menuBar.getMenu(i);
						break;
					}
				}
			}
			if (menu == null) {
				menu = new JMenu("Help");
				menuBar.add(menu);
				menu.add(action);
			} else {
				// An existing menu gets the action at the top, followed by a separator. A new Help
				// menu gets only the action.
				menu.insert(action, 0);
				menu.insertSeparator(1);
			}
		}
	}

	/**
	 * Applies and updates the scale of the whole running application after that change.
	 * @param scale the new scale.
	 */
	public void updateScale(float scale) {
		float oldValue = getSizeMultiplicator();
		// Changes smaller than 0.01 are ignored, so no rescaling takes place.
		if (Math.abs(oldValue - scale) < 0.01) {
			return;
		}
		// frac is the change relative to the scale already applied, e.g. going from 1.5 to 2.0
		// gives about 1.33. UI defaults and open windows were already scaled by the old value, so
		// they must grow by this ratio and not by the absolute scale.
		float frac = scale / oldValue;
		sizeMultiplicator = frac;
		modifyLookAndFeel(true);
		Map<Window, Window> map = new HashMap<Window, Window>();
		for (Window w : cache.keySet()) {
			// Only annotated windows are put into the cache, so the annotation is present here.
			// Fonts are always rescaled on this path.
			boolean fixedLayout = w.getClass().getAnnotation(AutoScalable.class).fixedLayout();
			rescale(w, fixedLayout, true, true);
			map.put(w, w);
		}
		// The absolute scale is handed over only after all windows are rescaled. storeScale writes
		// SIZE_MULTIPLICATOR, so it has to run after this.
		sizeMultiplicator = scale;
		cache.clear();
		cache.putAll(map);
		storeScale();
	}

	/**
	 * Scales the Look and Feel defaults and registers a listener that rescales annotated windows when they are opened.
	 */
	public void setUpLookAndFeel() {
		// Fonts in the defaults are left unchanged at start-up. Lazy font sizes are still scaled.
		modifyLookAndFeel(false);
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED) {
				Component c = (Component)e.getSource();
				if (c instanceof Window && c.getClass().isAnnotationPresent(AutoScalable.class)) {
					boolean fixedLayout = c.getClass().getAnnotation(AutoScalable.class).fixedLayout();
					boolean staticFonts = c.getClass().getAnnotation(AutoScalable.class).staticFonts();
					// Each window is scaled only once, even if it is opened again later. Menus are
					// not scaled on the first pass.
					if (cache.get(c) == null) {
						Window w = (Window)c;
						rescale(w, fixedLayout, staticFonts, false);
						cache.put(w, w);
					}
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Scales UIDefaults when the scale changes.
	 * @param changeFonts indicates if fonts shall be changed. Should be changed only the very beginning to avoid resizing fonts multiple times.
	 */
	@SuppressWarnings("unused")
	private static void modifyLookAndFeel(boolean changeFonts) {
		float factor = getSizeMultiplicator();
		UIDefaults defaults = UIManager.getDefaults();
		Set<UIDefaults.LazyValue> lazies = new HashSet<UIDefaults.LazyValue>();
		for (Map.Entry<Object, Object> e : defaults.entrySet()) {
			if (e.getValue() instanceof Dimension) {
				// TODO special cases could be added as needed
				if (e.getKey().toString().equals("Spinner.arrowButtonSize")) {
					Dimension dim = (Dimension)e.getValue();
					// Only Spinner.arrowButtonSize is scaled. The Dimension is changed in place,
					// and unbounded sentinel values are kept.
					if (dim.height != Short.MAX_VALUE && dim.height != Integer.MAX_VALUE)
						dim.height *= factor;
					if (dim.width != Short.MAX_VALUE && dim.width != Integer.MAX_VALUE)
						dim.width *= factor;
					defaults.put(e.getKey(), dim);
				}
				continue;
			}
			if (e.getValue() instanceof Font) {
				if (changeFonts) {
					Font font = (Font)e.getValue();
					if (font instanceof FontUIResource) {
						font = new FontUIResource(font.getName(), font.getStyle(), (int)(font.getSize() * factor));
					} else {
						font = font.deriveFont(font.getSize() * factor);
					}
					defaults.put(e.getKey(), font);
				}
				continue;
			}
			if (e.getValue() instanceof UIDefaults.LazyValue) {
				try {
					if (e.getValue().getClass().getName().contains("SwingLazyValue")) {
						UIDefaults.LazyValue val = (UIDefaults.LazyValue)e.getValue();
						if (!lazies.contains(val)) {
							// Reads the private fields "className" and "args" of SwingLazyValue by
							// reflection. Any failure is printed and the entry is left unscaled.
							Field className = val.getClass().getDeclaredField("className");
							className.setAccessible(true);
							String cn = (String)className.get(val);
							if (FontUIResource.class.getCanonicalName().equals(cn)) {
								Field argsField = val.getClass().getDeclaredField("args");
								argsField.setAccessible(true);
								Object[] args = (Object[])argsField.get(val);
								Integer size = (Integer)args[2];
								// args[2] is the size argument of the lazily built FontUIResource.
								// The array is changed in place, so the lazies set keeps a value
								// shared by several keys from being scaled more than once.
								args[2] = (int)(size * factor);
							}
							lazies.add(val);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				continue;
			}
			if (e.getValue() instanceof Insets) {
				Insets insets = (Insets)e.getValue();
				insets.bottom *= factor;
				insets.left *= factor;
				insets.top *= factor;
				insets.right *= factor;
				defaults.put(e.getKey(), insets);
				continue;
			}
			if (e.getValue() instanceof Integer) {
				String key = String.valueOf(e.getKey()).toLowerCase();
				// Integer defaults are scaled only if their key names a size or spacing, and
				// results are truncated: 7 at 1.5 gives 10.
				if (key.contains("width") || key.contains("height") || key.contains("offset")
						|| key.contains("indent") || key.contains("shift") || key.contains("margin")
						|| key.contains("inset") || key.contains("gap")) {
					Integer v = (Integer)e.getValue();
					v = (int)(v * factor);
					defaults.put(e.getKey(), v);
				}
				continue;
			}
			if (e.getValue() instanceof Icon) {
				Icon icon = (Icon)e.getValue();
				// Only ImageIcon defaults are replaced. Other icon types stay unscaled.
				if (icon instanceof ImageIcon) {
					Icon image = scaleIcon(null, icon);
					defaults.put(e.getKey(), image);
				}
			}
		}
	}

	/**
	 * Scales the icon according to global scaling factor.
	 * @param c the component where the icon is installed to.
	 * @param icon original icon.
	 * @return scaled icon.
	 */
	private static Icon scaleIcon(JComponent c, Icon icon) {
		float factor = getSizeMultiplicator();
		if (icon instanceof ImageIcon) {
			Image image = ((ImageIcon)icon).getImage();
			int w = (int)(icon.getIconWidth() * factor);
			int h = (int)(icon.getIconHeight() * factor);
			// A size that truncates to 0 (e.g. 1 pixel at 0.5) returns the original icon.
			if (w > 0 && h > 0) {
				return new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH));
			} else {
				return icon;
			}
		} else if (icon != null) {
			// Icons that are not images are first painted at their own size into an ARGB image,
			// and that image is then scaled.
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			icon.paintIcon(c, g, 0, 0);
			g.dispose();
			int w = (int)(image.getWidth() * factor);
			int h = (int)(image.getHeight() * factor);
			if (w > 0 && h > 0) {
				Image im = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
				return new ImageIcon(im);
			}
			return icon;
		} else {
			return null;
		}
	}

	/**
	 * Scaler function for new dimensions.
	 */
	private static Function<Dimension, Dimension> transform = dim -> {
			Dimension d = new Dimension(dim);
			IntFunction<Integer> multiply = val -> {
				// Short.MAX_VALUE and Integer.MAX_VALUE are left as they are, since they mean
				// "unbounded". Values of 0 and 1 are also kept, so 100x1 at 1.5 becomes 150x1. The
				// result is truncated.
				if (val != Short.MAX_VALUE && val != Integer.MAX_VALUE && val > 1)
					val *= getSizeMultiplicator();
				return val;
			};
			d.height =  multiply.apply(dim.height);
			d.width = multiply.apply(dim.width);
			return d;
		};

	/**
	 * Takes care on dimensions of JTable.
	 * @param table the table to scale.
	 */
	private static void takeCareOfTable(JTable table) {
		float factor = getSizeMultiplicator();
		table.setRowHeight((int)(table.getRowHeight() * factor));
		TableColumnModel columnModel = table.getColumnModel();
		for (int i=0; i<columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			// special case pseudo invisible columns
			int max = column.getMaxWidth();
			int min = column.getMinWidth();
			int pref = column.getPreferredWidth();
			// Covers columns with min, max and preferred all equal, including zero-width hidden
			// ones. All three are scaled, with max first when growing and min first when shrinking,
			// so that no new width is clamped by an old bound. Other columns get only a higher maximum.
			if (min == max && min == pref && factor < 1) {
				column.setMinWidth((int)(min * factor));
				column.setPreferredWidth((int)(pref * factor));
				column.setMaxWidth((int)(max * factor));
			} else if (min == max && min == pref) {
				column.setMaxWidth((int)(max * factor));
				column.setPreferredWidth((int)(pref * factor));
				column.setMinWidth((int)(min * factor));
			} else {
				column.setMaxWidth((int)(column.getMaxWidth() * factor));
			}
		}
	}

	/**
	 * Rescales the window. This method is the starting point for going through all components and scale
	 * them as needed. Best to be invoked from the window opening listener.
	 * @param frame the frame to be rescaled
	 * @param fixedLayout true if after scaling, the component screen position will be also modified (according to location).
	 * @param staticFonts true if fonts shall be changed, false otherwise
	 * @param updateMenus true, if menus shall be processed as well, false otherwise
	 */
	private static void rescale(Window frame, boolean fixedLayout, boolean staticFonts, boolean updateMenus) {
		if (frame instanceof Frame || frame instanceof Dialog) {
			Rectangle bounds = frame.getBounds();
			changeSize(frame, fixedLayout, staticFonts, updateMenus);
			Rectangle newBounds = frame.getBounds();
			// Keeps the window centred: the left edge moves by half the growth, so x 100 and width
			// 400 becoming 600 gives x 0.
			newBounds.x = bounds.x - (newBounds.width - bounds.width)/2;
			newBounds.y = bounds.y - (newBounds.height - bounds.height)/2;
			frame.setBounds(newBounds);
		}
	}

	/**
	 * Listener for componentAdded, which scales just added component with the original setting, no matter what it is.
	 */
	private static class DynamicContainerListener extends ContainerAdapter {

		private final AutoScalable properties;

		private DynamicContainerListener(AutoScalable properties) {
			super();
			this.properties = properties;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ContainerAdapter#componentAdded(java.awt.event.ContainerEvent)
		 */
		@Override
		public void componentAdded(ContainerEvent e) {
			changeSize(e.getChild(), properties.fixedLayout(), properties.staticFonts(), true);
		}

	}

	/**
	 * Checks if given container is annotated ad in this case add the {@link DynamicContainerListener} to the container.
	 * @param container the component to check.
	 */
	private static void checkContainer(Container container) {
		if (container.getClass().isAnnotationPresent(AutoScalable.class)) {
			// A container is registered once. The weak cache lets it be collected when it is no
			// longer used.
			if (!getDefault().dynamicContainersCache.containsKey(container)) {
				getDefault().dynamicContainersCache.put(container, container);
				AutoScalable properties = container.getClass().getAnnotation(AutoScalable.class);
				boolean childrenChange = properties.childComponentsChangeInRuntime();
				if (childrenChange) {
					container.addContainerListener(new DynamicContainerListener(properties));
					// Children of a scroll pane are added to its viewport, so the viewport needs
					// its own listener.
					if (container instanceof JScrollPane) {
						((JScrollPane)container).getViewport().addContainerListener(new DynamicContainerListener(properties));
					}
				}
			}
		}
	}

	/**
	 * Changes the component's scale.
	 * @param c the component to change.
	 * @param fixedLayout true if the fixed layout bounds shall be scaled (also the pure x/y screen location), false otherwise
	 * @param staticFonts true if fonts shall be changed, false otherwise
	 * @param changeMenus true, if menus are changed now, false otherwise
	 */
	private static void changeSize(Component c, boolean fixedLayout, boolean staticFonts, boolean changeMenus) {
		if (c instanceof JMenuBar || c instanceof JPopupMenu) {
			if (!changeMenus) {
				return;
			}
		}
		final float factor = getSizeMultiplicator();
		if (c instanceof JViewport) {
			checkContainer((Container)c);
			// The viewport itself is not resized. Only its table, or the children of its view, are
			// scaled.
			Component view = ((JViewport)c).getView();
			if (view instanceof JTable) {
				takeCareOfTable((JTable)view);
			} else if (view instanceof Container) {
				checkContainer((Container)view);
				for (Component cmp : ((Container)view).getComponents()) {
					changeSize(cmp, fixedLayout, staticFonts, changeMenus);
				}
			}
			return;
		}
		Dimension orgSize = c.getSize();
		Dimension size = c.getSize();
		if (c instanceof Window) {
			// Only the client area is scaled, and the window decorations keep their size. For
			// example, 800x600 with a top inset of 30 at 1.5 gives a client area of 1200x855, so
			// the window becomes 1200x885.
			Insets insets = ((Window)c).getInsets();
			size.height -= insets.top + insets.bottom;
			size.width -= insets.left + insets.right;
			size = transform.apply(size);
			size.height += insets.top + insets.bottom;
			size.width += insets.left + insets.right;
		} else {
			size = transform.apply(size);
		}
		c.setSize(size);
		Dimension max = c.getMaximumSize();
		Dimension min = c.getMinimumSize();
		Dimension pref = c.getPreferredSize();
		// A component whose maximum, minimum and preferred sizes are all equal counts as
		// fixed-size. For a JComponent the new sizes are set only if its "acopFixedSize" client
		// property is true. Other components always get them.
		if (max.equals(min) && max.equals(pref)) {
			// fix size or simple buttons, set all dimensions or resize by setSize()
			max = transform.apply(max);
			min = new Dimension(max);
			pref = new Dimension(max);
			if (c instanceof JComponent) {
				Object obj = ((JComponent)c).getClientProperty("acopFixedSize");
				if (obj instanceof Boolean && (boolean)obj == true) {
					c.setMinimumSize(min);
					c.setMaximumSize(max);
					c.setPreferredSize(pref);
				}
			} else {
				c.setMinimumSize(min);
				c.setMaximumSize(max);
				c.setPreferredSize(pref);
			}
		} else {
			// Only the maximum is raised, so the layout does not cap the component at its old
			// size.
			max = transform.apply(max);
			c.setMaximumSize(max);
		}
		if (fixedLayout) {
			Rectangle r = c.getBounds();
			// In fixed layouts the position is scaled too, e.g. (10,20) at 1.5 becomes (15,30).
			r.x *= factor;
			r.y *= factor;
			c.setBounds(r);
		}
		if (staticFonts) {
			Font font = c.getFont();
			font = font.deriveFont(font.getSize() * factor);
			c.setFont(font);
		}
		if (c.getClass().isAnnotationPresent(AutoScalable.class)) {
			String method = c.getClass().getAnnotation(AutoScalable.class).scaleMethodName();
			if (!method.isEmpty()) {
				try {
					// getDeclaredMethod finds only a method declared on the component's own class
					// that takes one float. If it is missing or fails, the component is left as it
					// is.
					Method scaleMethod = c.getClass().getDeclaredMethod(method, float.class);
					scaleMethod.invoke(c, factor);
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					// ignore
				}
			}
		}
		if (c instanceof Container) {
			// check for dynamic containers adding and removing components
			checkContainer((Container)c);
		}
		if (c instanceof AbstractButton) {
			AbstractButton button = (AbstractButton)c;
			Icon icon = scaleIcon(button, button.getIcon());
			button.setIcon(icon);
		} else if (c instanceof JLabel) {
			JLabel label = (JLabel)c;
			Icon icon = scaleIcon(label, label.getIcon());
			label.setIcon(icon);
		} else if (c instanceof JSplitPane) {
			JSplitPane pane = (JSplitPane)c;
			int loc = pane.getDividerLocation();
			// The divider position is kept as a proportion of the old size, e.g. 200 of 800 pixels
			// becomes 0.25. It is applied later so that it uses the pane's new size. Proportions
			// above 0.95 are set to 1, which puts the divider at the far edge.
			SwingUtilities.invokeLater(() -> {
				if (loc > 0) {
					float fac = 1f;
					if (pane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
						fac = (float)loc/(float)orgSize.width;
					} else {
						fac = (float)loc/(float)orgSize.height;
					}
					if (fac > 0.95)
						fac = 1f;
					pane.setDividerLocation(fac);
				}
			});
		} else if (c instanceof JTable) {
			takeCareOfTable((JTable)c);
		} else if (c instanceof Acop) {
			Acop acop = (Acop)c;
			Font font = acop.getFrameFont();
			acop.setFrameFont(font.deriveFont(font.getSize() * factor));
			int width = acop.getFrameWidth();
			int offset = acop.getFrameBottomOffset();
			// Offsets are measured together with the frame width, and the frame width itself stays
			// unscaled. For example, width 2 and offset 10 at 1.5 give (12*1.5)-2 = 16.
			offset = (int)((width + offset) * factor) - width;
			acop.setFrameBottomOffset(offset);
			offset = acop.getFrameTopOffset();
			offset = (int)((width + offset) * factor) - width;
			acop.setFrameTopOffset(offset);
			offset = acop.getFrameLeftOffset();
			offset = (int)((width + offset) * factor) - width;
			acop.setFrameLeftOffset(offset);
			offset = acop.getFrameRightOffset();
			offset = (int)((width + offset) * factor) - width;
			acop.setFrameRightOffset(offset);
		} else if (c instanceof JComponent && staticFonts) {
			// check if there is a titled border inside
			Border border = ((JComponent)c).getBorder();
			if (border instanceof TitledBorder) {
				Font font = ((TitledBorder)border).getTitleFont();
				font = font.deriveFont(font.getSize() * factor);
				((TitledBorder)border).setTitleFont(font);
			}
		}
		if (c instanceof JMenu) {
			// Menu items sit in the popup menu, not among the JMenu's own children, so they are
			// reached through getMenuComponents.
			for (Component cmp : ((JMenu)c).getMenuComponents()) {
				changeSize(cmp, fixedLayout, staticFonts, changeMenus);
			}
		} else if (c instanceof Container) {
			for (Component cmp : ((Container)c).getComponents()) {
				changeSize(cmp, fixedLayout, staticFonts, changeMenus);
			}
		}
	}
}
