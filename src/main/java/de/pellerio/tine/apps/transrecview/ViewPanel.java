/*
 * Shows a list of events with a count label, a refresh button, a read-only description pane, a
 * "Keep" checkbox and an update-comment button. A caller pushes events in through setEvents, which
 * fills the list model, updates the count and selects the last event. setSelectedEventIndex then
 * moves the list selection and fires a "selectedEventIndex" property change. setDescription splits
 * the text into a Comment and shows it, ticking the checkbox when its status is KEEP. The refresh
 * button is re-fired to registered action listeners with command CMD_REFRESH, while comment
 * updates and popup deletions go straight to the engine's selector. Every component is created
 * lazily by its getter, so methods may reach any component in any order.
 */
package de.pellerio.tine.apps.transrecview;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.FocusEventAdapter;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.evtarchview.Comment;
import de.pellerio.tine.apps.evtarchview.CommentDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;

/**
 * Panel for viewing transient recorder server events as well as event
 * descriptions.
 */
public class ViewPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JList<Event> eventList;
    private JTextPane textPane;
    private JLabel numberOfEventsLabel;
    private JButton refreshButton;
    private AcopComboBoxModel<Event> eventModel;
    private JPopupMenu eventsPopup;
    private JButton updateCommentButton;
    private JCheckBox eventStatusBox;
    /**
     * Last array given to setEvents, compared element by element so that an equal array causes no
     * refresh.
     */
    private Event[] events;
    /**
     * Raw description text before it is split into a Comment.
     */
    private String description;
    /**
     * A copy-on-write list lets listeners be added while fireActionEvent is iterating.
     */
    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * -1 means no event is selected.
     */
    private int selectedEventIndex = -1;
    private TRVEngine engine;

    /** Command for event list refresh button. */
    public static final String CMD_REFRESH = "refresh";
    private static final String NUM_OF_EVENTS = "Number of Events: ";

    public ViewPanel(TRVEngine engine) {
        this.engine = engine;
        initialize();
    }

    /**
     * Puts all controls in one titled "Events" panel, which is the only child of this panel.
     */
    private void initialize() {
        setLayout(new GridBagLayout());

        JPanel eventsPanel = new JPanel(new GridBagLayout());
        eventsPanel.setBorder(BorderFactory.createTitledBorder("Events"));
        JScrollPane eventScroll = new JScrollPane(getEventList());
        eventsPanel.add(eventScroll, Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, 0, 0, 2, 0));
        eventsPanel.add(getNumberOfEventsLabel(), Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 2, 5, 2, 0));
        eventsPanel.add(getRefreshButton(), Utilities.gbc(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, 2, 0, 2, 0));
        JScrollPane descScroll = new JScrollPane(getDescriptionPane());
        Utilities.setFixedSize(descScroll, new Dimension(1, 60));
        eventsPanel.add(descScroll, Utilities.gbc(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, 2, 0, 2, 0));
        eventsPanel.add(getUpdateCommentButton(), Utilities.gbc(1, 4, 2, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 0, 0, 0));
        eventsPanel.add(getEventStatusBox(), Utilities.gbc(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 2, 0, 0, 0));
        add(eventsPanel, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH));
    }

    /**
     * Wraps each click in a new event whose source is this panel and whose command is CMD_REFRESH,
     * keeping the id, time and modifiers, so listeners never see the button itself.
     */
    private JButton getRefreshButton() {
        if (refreshButton == null) {
            refreshButton = new JButton("Refresh");
            refreshButton.setToolTipText("Reload Events");
            refreshButton.addActionListener((e) -> fireActionEvent(
                            new ActionEvent(this, e.getID(), CMD_REFRESH, e.getWhen(), e.getModifiers())));
        }
        return refreshButton;
    }

    /**
     * Opens the comment dialog filled with the selected event's context, text and current comment.
     * A null result sends nothing to the selector.
     */
    private JButton getUpdateCommentButton() {
        if (updateCommentButton == null) {
            updateCommentButton = new JButton("Update Comment");
            updateCommentButton.addActionListener((e) -> {
                String comment = CommentDialog.show(engine.getSelector().getSelectedEventContext(),
                                engine.getSelector().getSelectedEventAsString(),
                                engine.getSelector().getSelectedEventComment(), this);
                if (comment != null) {
                    engine.getSelector().sendComment(comment);
                }
            });
        }
        return updateCommentButton;
    }

    /**
     * Stays disabled because it only mirrors the KEEP status set by setDescription, and the user
     * cannot toggle it.
     */
    private JCheckBox getEventStatusBox() {
        if (eventStatusBox == null) {
            eventStatusBox = new JCheckBox("Keep");
            eventStatusBox.setEnabled(false);
        }
        return eventStatusBox;
    }

    private JLabel getNumberOfEventsLabel() {
        if (numberOfEventsLabel == null) {
            numberOfEventsLabel = new JLabel(NUM_OF_EVENTS + "0");
        }
        return numberOfEventsLabel;
    }

    private JTextPane getDescriptionPane() {
        if (textPane == null) {
            textPane = new JTextPane();
            textPane.setToolTipText("Description");
            textPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            textPane.setEditable(false);
            textPane.setEditable(false);
            textPane.setFocusable(false);
        }
        return textPane;
    }

    private AcopComboBoxModel<Event> getEventModel() {
        if (eventModel == null) {
            eventModel = new AcopComboBoxModel<>(Event.class);
        }
        return eventModel;
    }

    /**
     * Both items pass the list's current selected indices, which are positions in the list model,
     * to the selector for deletion.
     */
    private JPopupMenu getEventsPopup() {
        if (eventsPopup == null) {
            eventsPopup = new JPopupMenu();
            JMenuItem deleteDeletedEvents = new JMenuItem("Delete Events Marked for Removal");
            deleteDeletedEvents.setToolTipText("Delete Selected Events Only Marked for Removal");
            deleteDeletedEvents.addActionListener((e) -> engine.getSelector()
                            .deleteEventsForDeletion(getEventList().getSelectedIndices()));
            JMenuItem deleteNotKeptEvents = new JMenuItem("Delete Unkept Events");
            deleteNotKeptEvents.setToolTipText("Delete Selected Events Not Marked to Be Kept");
            deleteNotKeptEvents.addActionListener((e) -> engine.getSelector()
                            .deleteEventsForNotKeeping(getEventList().getSelectedIndices()));
            eventsPopup.add(deleteDeletedEvents);
            eventsPopup.add(deleteNotKeptEvents);
        }
        return eventsPopup;
    }

    private JList<Event> getEventList() {
        if (eventList == null) {
            eventList = new JList<>(getEventModel());
            eventList.setToolTipText("Select Event for All Loaded Channels");
            eventList.addMouseListener(
                            MouseClickAdapter.popup((e) -> getEventsPopup().show(eventList, e.getX(), e.getY())));
            // Reacts only when exactly one row is selected, so selecting several rows for the
            // delete popup leaves selectedEventIndex unchanged.
            eventList.addListSelectionListener(ListSelectionAdapter.nonAdjusting((e) -> {
                if (eventList.getSelectedIndices().length == 1) {
                    setSelectedEventIndex(eventList.getSelectedIndex());
                    eventList.requestFocus();
                }
            }));
            eventList.setCellRenderer(new DefaultListCellRenderer() {

                /** Default serial Id. */
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                                    cellHasFocus);
                    Event e = (Event) value;
                    // index + 1 is added as an int before string concatenation, so row index 4
                    // shows "5. ", not "41. ".
                    label.setText(index + 1 + ". " + e.getStringEvent());
                    // The renderer returns the same label for every cell, so the tooltip must be
                    // cleared explicitly or a previous cell's tooltip would remain.
                    if (e.getConfigurationComponent() != null) {
                        label.setToolTipText(e.getConfigurationComponent().getDescription());
                    } else {
                        label.setToolTipText(null);
                    }

                    return label;
                }

            });
            // When focus moves to any JTable, the list takes the focus back at once.
            eventList.addFocusListener(FocusEventAdapter.lost((e) -> {
                if (e.getOppositeComponent() instanceof JTable) {
                    // Do not allow change of focus to tables.
                    eventList.requestFocus();
                }
            }));
            eventList.setFocusable(true);
            // Multiple-interval selection lets the popup act on several events at once.
            eventList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        return eventList;
    }

    /**
     * Returns the selected event index.
     * 
     * @return index
     */
    public int getSelectedEventIndex() {
        return selectedEventIndex;
    }

    /**
     * Sets the selected event index.
     * 
     * @param index
     */
    public void setSelectedEventIndex(int index) {
        // This guard stops a loop: setSelectedIndex below fires the list's selection listener,
        // which calls this method again with the same index.
        if (selectedEventIndex == index) {
            return;
        }
        int oldValue = selectedEventIndex;
        selectedEventIndex = index;
        getEventList().setSelectedIndex(selectedEventIndex);
        getEventList().ensureIndexIsVisible(selectedEventIndex);
        getEventList().requestFocus();

        // Fired only after the list shows the new selection, so listeners see a consistent view.
        firePropertyChange("selectedEventIndex", oldValue, index);
    }

    /**
     * Sets the description text.
     * 
     * @param description
     */
    public void setDescription(String description) {
        // Objects.equals also treats two nulls as equal, so a repeated null causes no update.
        if (Objects.equals(this.description, description)) {
            return;
        }
        String oldValue = this.description;
        this.description = description;
        Comment comment = new Comment(this.description);
        // The pane shows the comment's static text and its comment part joined by one space.
        getDescriptionPane().setText(comment.getStaticText() + " " + comment.getComment());
        // The checkbox is ticked only for status KEEP and cleared for every other status.
        getEventStatusBox().setSelected(comment.getStatus() == Comment.Status.KEEP);
        getEventList().requestFocus();
        firePropertyChange("description", oldValue, this.description);
    }

    /**
     * Returns the description property.
     * 
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the events property.
     * 
     * @param events
     */
    public void setEvents(Event[] events) {
        // Arrays.equals is true when both arrays are null, or when they have equal length and
        // pairwise equal elements.
        if (Arrays.equals(this.events, events)) {
            return;
        }
        Event[] oldValue = this.events;
        this.events = events;
        if (this.events != null) {
            // A null array counts as zero events.
            getNumberOfEventsLabel().setText(NUM_OF_EVENTS + this.events.length);
        } else {
            getNumberOfEventsLabel().setText(NUM_OF_EVENTS + "0");
        }
        if (this.events != null && this.events.length > 0) {
            getEventModel().setElements(this.events);
            // With 5 events this selects index 4, shown as "5. ". The extra scroll call is needed
            // because setSelectedEventIndex returns early, without scrolling, if index 4 was
            // already selected.
            setSelectedEventIndex(this.events.length - 1);
            getEventList().ensureIndexIsVisible(getEventModel().getSize() - 1);
        } else {
            // A null or empty array clears the model and the selection index.
            getEventModel().setElements(null);
            setSelectedEventIndex(-1);
        }
        getEventList().requestFocus();
        firePropertyChange("events", oldValue, this.events);
    }

    /**
     * Returns the events property.
     * 
     * @return events
     */
    public Event[] getEvents() {
        return events;
    }

    /**
     * Adds an action listener.
     * 
     * @param listener
     */
    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    private void fireActionEvent(ActionEvent event) {
        // Listeners are called in the order they were added, on the calling thread.
        listeners.forEach((l) -> l.actionPerformed(event));
    }

    /**
     * Besides this panel, only the refresh button and the event list are switched, and the other
     * controls keep their state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getRefreshButton().setEnabled(enabled);
        getEventList().setEnabled(enabled);
    }

}
