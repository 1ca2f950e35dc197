/*
 * Builds a Swing window with a chart panel on the left and a selector panel on the right of a
 * split pane, both bound to one lazily created FecstatsEngine. The first getEngine call creates
 * that engine and registers its two listeners: "contexts" rebuilds the Navigate menu of radio
 * items and "selectedContext" updates the window title. Building the content panel asks the engine
 * to load its contexts. Choosing a menu item passes the selection to the engine's executor
 * service. Blocking the GUI disables the menu and both panels together.
 */
package de.pellerio.tine.apps;

import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.fecstats.ChartsPanel;
import de.pellerio.tine.apps.fecstats.FecstatsEngine;
import de.pellerio.tine.apps.fecstats.SelectorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;

public class FECStatisticsViewer extends AbstractFrame<FecstatsEngine>
{
   private static final long serialVersionUID = 1L;
   private FecstatsEngine   engine;
   private JPanel contentPanel;
   private ChartsPanel chartsPanel;
   private SelectorPanel selectorPanel;
   private JMenu navigateMenu;

   public static void main (String[] aArgs)
   {
      // Tooltips stay visible while the pointer stays on them, because the dismiss delay is the
      // largest int.
      ToolTipManager.sharedInstance ().setDismissDelay (Integer.MAX_VALUE);
      CommonLauncher.launch(FECStatisticsViewer.class, aArgs);
   }

   public FECStatisticsViewer ()
   {
      super ();
      initialize();
   }

   public FECStatisticsViewer (String[] args)
   {
      super(args);
      initialize ();
   }

   private void initialize ()
   {
      setSize (1200, 800);
      setTitle (getApplicationName());
      setIconImage (Utilities.getImage ("fecstatistics.png"));
   }

   @Override
   public FecstatsEngine getEngine ()
   {
      // The null check creates the engine and registers its listeners once; every panel and menu
      // reaches the engine through this method, so all of them share the same instance.
      if (engine == null)
      {
         engine = new FecstatsEngine (this);
         engine.addPropertyChangeListener ("contexts", PropertyChangeListenerAdapter.p (this::fillUpNavigateMenu));
         engine.addPropertyChangeListener ("selectedContext", PropertyChangeListenerAdapter.s (s -> setTitle (getApplicationName () + ": " + s)));
      }
      return engine;
   }

   protected String getApplicationName ()
   {
      return "FEC Statistics Viewer";
   }

   @Override
   protected JComponent getContentPanel ()
   {
      if (contentPanel == null)
      {
         contentPanel = new JPanel (new BorderLayout ());
         JSplitPane pane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT);
         pane.setOneTouchExpandable (true);
         pane.setLeftComponent (getChartsPanel ());
         pane.setRightComponent (getSelectorPanel ());
         // The charts side gets 75% of any extra width when the frame is resized; the divider
         // starts at 800 of the 1200-pixel frame width.
         pane.setResizeWeight (0.75);
         pane.setDividerLocation (800);
         contentPanel.add (pane, BorderLayout.CENTER);
         // Contexts are loaded once, the first time the content panel is built; the resulting
         // "contexts" event fills the Navigate menu.
         getEngine ().loadContexts();
      }
      return contentPanel;
   }

   @Override
   protected JMenuBar getApplicationMenuBar ()
   {
      // Built once: the Navigate menu is added after the inherited menu bar's own menus, and
      // helpMenu is added after it.
      if (menubar == null)
      {
         menubar = super.getApplicationMenuBar ();
         menubar.add (getNavigateMenu ());
         menubar.add (helpMenu);
      }
      return menubar;
   }

   @Override
   protected void setGUIBlocked (boolean block)
   {
      super.setGUIBlocked (block);
      boolean enabled = !block;
      Arrays.asList (new JComponent[]{getNavigateMenu (), getChartsPanel (), getSelectorPanel ()})
         .forEach (c -> c.setEnabled (enabled));
   }

   private ChartsPanel getChartsPanel ()
   {
      if (chartsPanel == null)
      {
         chartsPanel = new ChartsPanel (getEngine ());
         // A zero minimum size lets the one-touch divider collapse this panel completely.
         chartsPanel.setMinimumSize (new Dimension (0, 0));
      }
      return chartsPanel;
   }

   private SelectorPanel getSelectorPanel ()
   {
      if (selectorPanel == null)
      {
         selectorPanel = new SelectorPanel (getEngine ());
         selectorPanel.setMinimumSize (new Dimension (0, 0));
      }
      return selectorPanel;
   }

   private JMenu getNavigateMenu ()
   {
      if (navigateMenu == null)
      {
         navigateMenu = new JMenu ("Navigate");
         navigateMenu.setMnemonic ('N');
         // The initial fill runs while navigateMenu is already assigned, so the getNavigateMenu
         // calls inside fillUpNavigateMenu return this menu and do not recurse.
         fillUpNavigateMenu (getEngine ().getContexts ());
      }
      return navigateMenu;
   }

   private void fillUpNavigateMenu (String[] contexts)
   {
      // A null array leaves the current menu untouched.
      if (contexts == null)
         return;
      // Items are removed first so that repeated "contexts" events do not duplicate entries.
      getNavigateMenu ().removeAll ();
      ButtonGroup bg = new ButtonGroup ();
      String selected = getEngine ().getSelectedContext ();
      boolean itemSelected = false;
      for (String s : contexts)
      {
         JRadioButtonMenuItem item = new JRadioButtonMenuItem (s);
         // Each item captures its own context name s and hands the selection to the engine's
         // executor service.
         item.addActionListener (e -> getEngine ().getExecutorService ().execute (() -> getEngine ().setSelectedContext (s)));
         bg.add (item);
         getNavigateMenu ().add (item);
         // With nothing selected, the first context is chosen and pushed to the engine; after
         // that, selected holds that name, so later items match only if equal. Example: contexts
         // {A, B}, selected null gives A checked and set on the engine; B is left unchecked.
         if (selected == null || s.equals (selected))
         {
            item.setSelected (true);
            if (selected == null)
               getEngine ().setSelectedContext (s);
            selected = s;
            itemSelected = true;
         }
      }
      // If the previous selection is no longer listed (selected "C", contexts {A, B}), the first
      // item is checked and set instead; an empty array selects nothing.
      if (!itemSelected && contexts.length > 0)
      {
         getNavigateMenu ().getItem (0).setSelected (true);
         getEngine ().setSelectedContext (contexts[0]);
      }
      // The title shows whatever context the engine reports after the rebuild.
      String d = getEngine ().getSelectedContext ();
      if (d != null)
         setTitle (getApplicationName () + ": " + d);
   }
}
