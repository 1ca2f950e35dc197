/*
 * Main window of an event archive editor: lazily built panels and menus all share one EADMEngine,
 * which getEngine creates on first use. Engine property changes drive the Navigate menu, with
 * "contexts" rebuilding its radio items and "selectedContext" selecting the matching item and
 * updating the title, while choosing an item hands the new context back to the engine on its
 * executor. The event step list panel reports ok, cancel, add and edit commands to a listener here
 * that commits or rolls back the details panel and keeps the changed flags of the step and its
 * trigger consistent. The panel getters read the engine field directly, so getEngine must run
 * before any panel is first built.
 */
package de.pellerio.tine.apps;

import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.eadm.EADMEngine;
import de.pellerio.tine.apps.eadm.EventStep;
import de.pellerio.tine.apps.eadm.EventStepDetailsPanel;
import de.pellerio.tine.apps.eadm.EventStepListPanel;
import de.pellerio.tine.apps.eadm.TriggerListPanel;
import de.pellerio.tine.apps.eadm.config.ConfigurationEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * This is the main application Class for the Event Archive Database Manager.
 */
public class EventArchiveDatabaseManager extends AbstractFrame<EADMEngine> {
   private static final long serialVersionUID = 1L;

   /**
    * Created lazily by getEngine(); the panel getters read this field directly and would pass null
    * if it is still unset.
    */
   private EADMEngine engine;

   private JPanel contentPanel;

   //
   // MENU ELEMENTS:
   //
   private JMenu navigateMenu;

   private EventStepDetailsPanel eventStepDetailsPanel;

   private TriggerListPanel triggerListPanel;

   private EventStepListPanel eventStepListPanel;

   private ConfigurationEditor editor;

   /**
    * constructor, initialize this instance
    */
   public EventArchiveDatabaseManager() {
      initialize();
   }

   /**
    * constructor, initialize this instance from command line.
    *
    * @param args String[]
    */
   public EventArchiveDatabaseManager(final String[] args) {
      super(args);
      initialize();
   }

   /**
    * Shared by both constructors; the title starts as the bare application name and gains ":
    * context" once a context is selected.
    */
   private void initialize() {
      setSize(1100, 800);
      setTitle(getApplicationName());
      setIconImage(Utilities.getImage("eventarchivemanager.png"));
   }

   /**
    * getter method for the <b>Navigate</b> menu.
    *
    * @return non-null reference to the only instance of the <b>Navigate</b> menu.
    */
   private JMenu getNavigateMenu() {
      if (navigateMenu == null) {
         navigateMenu = new JMenu("Navigate");
         navigateMenu.setMnemonic('N');
         // The field is assigned before filling, so the getNavigateMenu() calls made inside
         // fillUpNavigateMenu() return this menu instead of recursing back here.
         fillUpNavigateMenu();
      }
      return navigateMenu;
   }

   /**
    * getter method for the configuration editor, synchronized with the currently selected context.
    *
    * @return non-null reference to the only instance of the configuration editor.
    */
   private ConfigurationEditor getEditor() {
      if (editor == null) {
         editor = new ConfigurationEditor(getEngine());
         editor.setLocationRelativeTo(this);
      }
      // Runs on every call, not only on creation, so each time the editor is opened it shows the
      // context currently selected in the engine.
      editor.getHandler().setSelectedContext(getEngine().getSelectedContext());
      return editor;
   }

   /**
    * private method, fills up the Navigate Menu.
    */
   private void fillUpNavigateMenu() {
      final String[] data = getEngine().getContexts();
      // A null context list leaves the existing items untouched; an empty array clears the menu
      // and selects nothing.
      if (data == null) {
         return;
      }
      getNavigateMenu().removeAll();
      final ButtonGroup bg = new ButtonGroup();
      String selected = getEngine().getSelectedContext();
      boolean itemSelected = false;
      for (final String s : data) {
         final JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
         // Selecting an item changes the engine context on the engine's executor rather than on
         // the event thread; the menu and title then follow through the "selectedContext"
         // listener.
         item.addActionListener(e -> getEngine().getExecutorService().execute(() -> getEngine().setSelectedContext(s)));
         bg.add(item);
         getNavigateMenu().add(item);
         // Selection rule traced: with contexts {A, B, C} and selected B, only B is checked; with
         // selected null, A matches first and becomes the engine context, and because selected is
         // then A, B and C do not match.
         if ((selected == null) || s.equals(selected)) {
            item.setSelected(true);
            if (selected == null) {
               // This code should make sure that we don't set the selected context to null.
               // In case all data values are null (no server/context is available), the selected
               // context will remain null.
               getEngine().setSelectedContext(s);
            }
            selected = s;
            itemSelected = true;
         }
      }
      // Fallback when the selected context is not among the offered ones: with selected X and
      // contexts {A, B}, no item matched, so A is checked and made the engine context.
      if (!itemSelected && (data.length > 0)) {
         getNavigateMenu().getItem(0).setSelected(true);
         getEngine().setSelectedContext(data[0]);
      }
      // Important:
      // The selected context may be null, therefore we have to check before changing the title.
      final String d = getEngine().getSelectedContext();
      if (d != null) {
         setTitle(getApplicationName() + ": " + d);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see de.pellerio.tine.apps.common.AbstractFrame#getContentPanel()
    */
   @Override
   protected JComponent getContentPanel() {
      // Built once: a top row holds the fixed-width trigger list beside the event step list, and
      // the details panel sits below it; the top row takes the vertical weight, so extra height
      // goes to the lists.
      if (contentPanel == null) {
         contentPanel = new JPanel(new GridBagLayout());
         final JPanel topPanel = new JPanel(new GridBagLayout());
         topPanel.add(getTriggerListPanel(),
               Utilities.gbc(0, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 2, 2, 0, 0));
         topPanel.add(getEventStepListPanel(),
               Utilities.gbc(1, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 2, 0, 2));
         contentPanel.add(topPanel, Utilities.gbc(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
         contentPanel.add(getEventStepDetailsPanel(), Utilities.gbc(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
               GridBagConstraints.BOTH, 0, 2, 2, 2));
      }
      return contentPanel;
   }

   /*
    * (non-Javadoc)
    *
    * @see de.pellerio.tine.apps.common.AbstractFrame#getApplicationMenuBar()
    */
   @Override
   protected JMenuBar getApplicationMenuBar() {
      if (menubar == null) {
         // Extends the superclass menu bar; helpMenu is appended last so it follows Options and
         // Navigate.
         menubar = super.getApplicationMenuBar();

         final JMenu optionsMenu = new JMenu("Options");

         final JMenuItem configurationsMI = new JMenuItem("Edit Configurations...");
         configurationsMI.addActionListener(e -> getEditor().setVisible(true));

         final JCheckBoxMenuItem showDisabledTriggers = new JCheckBoxMenuItem("Show Disabled Triggers");
         showDisabledTriggers.addItemListener(e -> getEngine().setShowDisabledTriggers(e.getStateChange() == ItemEvent.SELECTED));
         // The state is set after the listener is attached, so a true engine flag fires the
         // listener and writes the same value back to the engine.
         showDisabledTriggers.setSelected(getEngine().isShowDisabledTriggers());

         final JCheckBoxMenuItem showDisabledActions = new JCheckBoxMenuItem("Show Disabled Actions");
         showDisabledActions.addItemListener(e -> getEngine().setShowDisabledActions(e.getStateChange() == ItemEvent.SELECTED));
         showDisabledActions.setSelected(getEngine().isShowDisabledActions());

         Utilities.addToMenu(optionsMenu,
               new JMenuItem[] { configurationsMI, null, showDisabledTriggers, showDisabledActions });
         menubar.add(optionsMenu);
         menubar.add(getNavigateMenu());
         menubar.add(helpMenu);
      }
      return menubar;
   }

   protected String getApplicationName() {
      return "Event Archive Database Manager";
   }

   /**
    * Getter method for the <b>engine</b> entity.
    *
    * @return non-null reference to only instance of the main application class.
    */
   @Override
   public EADMEngine getEngine() {
      if (engine == null) {
         engine = new EADMEngine(this);
         // A new context list rebuilds the whole Navigate menu and resolves the selection again.
         engine.addPropertyChangeListener("contexts", e -> fillUpNavigateMenu());
         // Items are matched by action command, which for these radio items is their label because
         // none is set explicitly; a context with no matching item leaves the menu and title
         // unchanged.
         engine.addPropertyChangeListener("selectedContext",
               PropertyChangeListenerAdapter.s(ctx -> IntStream.range(0, getNavigateMenu().getItemCount())
                     .mapToObj(i -> getNavigateMenu().getItem(i)).filter(item -> item.getActionCommand().equals(ctx))
                     .findFirst().ifPresent(item -> {
                        item.setSelected(true);
                        setTitle(getApplicationName() + ": " + ctx);
                     })));
      }
      return engine;
   }

   /**
    * Getter method for the views eventStepDetailsPanel entity.
    *
    * @return non-null reference to the only instance of this entity.
    */
   private EventStepDetailsPanel getEventStepDetailsPanel() {
      if (eventStepDetailsPanel == null) {
         eventStepDetailsPanel = new EventStepDetailsPanel(engine);
      }
      return eventStepDetailsPanel;
   }

   /**
    * Getter method for the views triggerListPanel entity.
    *
    * @return non-null reference to the only instance of this entity.
    */
   private TriggerListPanel getTriggerListPanel() {
      if (triggerListPanel == null) {
         triggerListPanel = new TriggerListPanel(engine);
         // Keeps the trigger list at 150 pixels wide so the event step list takes the remaining
         // width of the top row.
         Utilities.setFixedSize(triggerListPanel, new Dimension(150, 1));
      }
      return triggerListPanel;
   }

   /**
    * Getter method for the views eventStepListPanel entity.
    *
    * @return non-null reference to the only instance of this entity.
    */
   private EventStepListPanel getEventStepListPanel() {
      if (eventStepListPanel == null) {
         eventStepListPanel = new EventStepListPanel(engine);
         eventStepListPanel.addActionListener(new ActionListener() {
            // Changed flags of the trigger and step captured when add or edit starts, so cancel
            // can clear only the flags that were not already set before editing.
            boolean triggerModified = false;

            boolean stepModified = false;

            @Override
            public void actionPerformed(final ActionEvent e) {
               final String command = e.getActionCommand();
               if ("ok".equals(command)) {
                  try {
                     // An invalid pipe-output setting throws here; the early return skips the
                     // DISABLED reset and the repaint below, so the display mode stays as it was.
                     getEventStepDetailsPanel().setEventStepFromFields();
                  } catch (IllegalStateException ex) {
                     JOptionPane.showMessageDialog(EventArchiveDatabaseManager.this,
                           "When using pipe output as device list, the data size should be\n"
                                 + "at least 1 and the format should be one of the string types.",
                           "Invalid Settings for Pipe Output as Device List", JOptionPane.ERROR_MESSAGE);
                     return;
                  }
                  if (getEngine().getDisplayMode() == EADMEngine.DisplayMode.ADD) {
                     final EventStep newStep = getEventStepDetailsPanel().getCurrentEventStep();
                     engine.setDisplayMode(EADMEngine.DisplayMode.DISABLED);
                     getEventStepListPanel().addEventStepElement(newStep);
                  }
               } else if ("cancel".equals(command)) {
                  // make sure we restore the previous state
                  final EventStep step = engine.getSelectedEventStep();
                  getEventStepDetailsPanel().selectStep(step, true, null);
                  // Example: editing a step on an unchanged trigger records both flags false, so
                  // cancel clears the changed marks on both; after add, stepModified is true and
                  // the step's mark is kept.
                  if (!stepModified) {
                     step.setNotChanged();
                  }
                  if (!triggerModified) {
                     step.getParentTrigger().setNotChanged();
                  }
               } else if ("add".equals(command)) {
                  final EventStep currentStep = getEventStepDetailsPanel().getCurrentEventStep();
                  triggerModified = currentStep.getParentTrigger().isChanged();
                  stepModified = true;
               } else if ("edit".equals(command)) {
                  final EventStep currentStep = getEventStepDetailsPanel().getCurrentEventStep();
                  triggerModified = currentStep.getParentTrigger().isChanged();
                  stepModified = currentStep.isChanged();
               }
               // Reached after every command except an ok rejected above; the trigger list is
               // repainted because cancel can clear its trigger's changed state.
               engine.setDisplayMode(EADMEngine.DisplayMode.DISABLED);
               getTriggerListPanel().repaint();

            }

         });
      }
      return eventStepListPanel;
   }

   @Override
   protected void setGUIBlocked(final boolean block) {
      // Blocking also disables the three main panels, so no edits can be made while the GUI is
      // blocked.
      super.setGUIBlocked(block);
      getEventStepDetailsPanel().setEnabled(!block);
      getEventStepListPanel().setEnabled(!block);
      getTriggerListPanel().setEnabled(!block);
   }

   /**
    * The main method for this application.
    *
    * @param args The application arguments.
    */
   public static void main(final String[] args) {
      CommonLauncher.launch(EventArchiveDatabaseManager.class, args);
   }

}
