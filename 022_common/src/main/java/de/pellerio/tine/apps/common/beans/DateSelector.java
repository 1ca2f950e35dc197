/*
 * Builds a Swing panel for choosing a time span in up to three views: a calendar with optional
 * Today and shift buttons, an interval view with start and end selectors, UTC-seconds text fields
 * and time-shift buttons, and a recent-past view that counts minutes, hours or days back from now.
 * Every view ends in setSelectedDateSpan, which validates the span, stores it in dateSpan, pushes
 * it into the other components and fires a "selectedDateSpan" property change. The update and
 * valueAdjusting flags stop the listeners from feeding values back into the component that raised
 * them. The constructors store all flags before initialize builds the interval, calendar and
 * recent panels in that order.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.SimpleDateSelector;
import com.cosylab.gui.components.numberfield.LongDocument;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.function.FocusEventAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.TimeParser;
import de.pellerio.tine.apps.common.util.TimeParser.FormatValuePair;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class DateSelector extends JPanel {

   private static final long serialVersionUID = 1L;

   private SimpleDateSelector sdsStart;
   private SimpleDateSelector sdsEnd;
   private JTextField utcStartField;
   private JTextField utcEndField;
   private DateSpanSelector dss;
   private JToggleButton morningShiftButton;
   private JToggleButton afternoonShiftButton;
   private JToggleButton nightShiftButton;

   /**
    * The applied span returned by getSelectedDateSpan; null until the first call to
    * setSelectedDateSpan that goes through, and after that always passed through validate.
    */
   private DateSpan dateSpan;
   private JTabbedPane jtp;
   private JPanel calendarPanel;
   private JPanel intervalPanel;
   private JPanel spinPanel;

   private JButton moveForwardButton;
   private JButton moveBackwardButton;
   private JTextField overlapField;
   private JButton grabCurrentWindowButton;

   private JSpinner minSpin;
   private JSpinner hourSpin;
   private JSpinner daySpin;

   private JButton applyIntervalButton;
   private JButton applyRecentButton;
   private JButton cancelIntervalButton;
   private JButton cancelRecentButton;

   private SpinnerNumberModel minModel;
   private SpinnerNumberModel hourModel;
   private SpinnerNumberModel dayModel;

   private JRadioButton minsRButton;
   private JRadioButton hoursRButton;
   private JRadioButton daysRButton;

   /**
    * Simple testing of bean functionality
    * 
    * @param args
    */
   public static void main(String[] args) {

      // The demo enables every view and button but passes a null boundaries listener, so the "Use
      // Chart Time Interval" button is hidden.
      SwingUtilities.invokeLater( () -> {

         JFrame f = new JFrame();
         f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         f.setContentPane(new DateSelector(true, true, true, true, true, true, true, null));
         f.setSize(300, 300);
         f.setLocationRelativeTo(null);

         f.setVisible(true);
      });
   }

   /**
    * Starts true; initialize and the constructor switch it to false when the calendar view is
    * allowed or the recent view is not.
    */
   private boolean recentView = true;
   private final boolean allowRecentView;
   private final boolean allowSpanView;
   private final boolean allowCalendarView;
   private boolean showDays = false;
   private boolean compactView;
   private boolean allowFuture = false;
   private final boolean allowUTCSetting;
   private final boolean showNavigationButtons;
   private final boolean showNowButton;
   private final boolean showShiftButtons;
   private ActionListener grabCurrentBoundariesListener;
   /**
    * Remembers the last setButtonsEnabled value, so that setEnabled(true) restores the apply and
    * cancel buttons only if they were already active.
    */
   private boolean buttonsEnabled = false;
   /**
    * The shift applied in the calendar view, or null for none; setSelectedDateSpan clears it when
    * the new span no longer matches an 8-hour shift.
    */
   private Shift selectedShift;
   /**
    * Raised while a calendar or navigation event sets the span, so distributeToComponents does not
    * push the same span back into the calendar selector.
    */
   private boolean valueAdjusting = false;
   /**
    * Format of the last text parsed from the start field, used to write the field back in that
    * same format; reset to null when raw seconds are typed.
    */
   private FormatValuePair lastStartFormat = null;
   private FormatValuePair lastEndFormat = null;
   /**
    * Raised while a UTC field is being parsed into its date selector, so caret events during that
    * work are ignored instead of parsed again.
    */
   private boolean update = false;

   /**
    * Told after each calendar cell click whether the click changed the applied span.
    */
   private List<Consumer<Boolean>> cellClickListeners = new ArrayList<Consumer<Boolean>>();

   public DateSelector() {

      // Allows all three views, with no UTC fields, navigation, Today or shift buttons.
      this(true, true, true);
   }

   public DateSelector(boolean allowRecentView, boolean allowCalendarView, boolean allowSpanView) {

      this(allowRecentView, allowCalendarView, allowSpanView, false, false, false, null);
   }

   public DateSelector(boolean allowRecentView, boolean allowCalendarView, boolean allowSpanView, boolean allowUTCSetting, boolean showNavigationButtons, boolean showNowButton,
         ActionListener grabCurrentBoundariesListener) {

      this(allowRecentView, allowCalendarView, allowSpanView, allowUTCSetting, showNavigationButtons, showNowButton, false, grabCurrentBoundariesListener);
   }

   public DateSelector(boolean allowRecentView, boolean allowCalendarView, boolean allowSpanView, boolean allowUTCSetting, boolean showShiftButtons) {

      this(allowRecentView, allowCalendarView, allowSpanView, allowUTCSetting, false, false, showShiftButtons, null);
   }

   /**
    * The flags are assigned before initialize because building the panels reads them, for example
    * to hide the navigation panel or add shift buttons.
    */
   private DateSelector(boolean allowRecentView, boolean allowCalendarView, boolean allowSpanView, boolean allowUTCSetting, boolean showNavigationButtons, boolean showNowButton, boolean showShiftButtons,
         ActionListener grabCurrentBoundariesListener) {

      this.allowRecentView = allowRecentView;
      this.allowCalendarView = allowCalendarView;
      this.allowSpanView = allowSpanView;
      this.allowUTCSetting = allowUTCSetting;
      this.showShiftButtons = showShiftButtons;
      this.showNavigationButtons = showNavigationButtons;
      this.showNowButton = showNowButton;
      this.grabCurrentBoundariesListener = grabCurrentBoundariesListener;

      initialize();
      // With no recent view the span comes from the calendar selector; when the calendar is
      // allowed initialize has already done this, and the repeated call only selects the hours
      // radio button.
      if (!allowRecentView) {
         setRecentView(false, true);
      }
   }

   /**
    * Shows the time as plain seconds when no format was parsed, otherwise formats it with
    * TimeParser in the format the user last typed.
    */
   private static void updateField(long timeInSeconds, FormatValuePair format, JTextField field) {

      if (format == null) {
         field.setText(String.valueOf(timeInSeconds));
      } else {
         field.setText(TimeParser.format(format, timeInSeconds, null));
      }
   }

   /**
    * Initializes the interval panel
    */
   private void initializeIntervalPanel() {

      sdsStart = new SimpleDateSelector(1970, 60);
      // Any change of the start date enables Apply and Cancel when the pair of selector dates
      // differs from the applied span, and then copies the date into the UTC field.
      sdsStart.addPropertyChangeListener("date", e -> {

         DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(), sdsEnd.getDate());
         if (!selectedDateSpan.equals(getSelectedDateSpan())) {
            getApplyIntervalButton().setEnabled(true);
            getCancelIntervalButton().setEnabled(true);
         }

         // The field is updated later, after the current event, and only when its text is not
         // already the same number of seconds, so digits being typed are not overwritten by their
         // own echo.
         SwingUtilities.invokeLater( () -> {

            long time = (long) Utilities.toTineTime(sdsStart.getDate().getTime());
            String text = String.valueOf(time);

            if (utcStartField.getText().equals(text)) {
               return;
            }

            updateField(time, lastStartFormat, utcStartField);

         });
      });

      sdsStart.setBorder(null);
      sdsStart.setMaximumSize(sdsStart.getMinimumSize());

      JPanel utcStartPanel = new JPanel(new GridBagLayout());
      utcStartField = new JTextField();
      utcStartField.setToolTipText("Enter the time UTC seconds or use any of the standard time format: 20-feb-2017, or -6d 4h 20min");
      // Parses the field on each caret move; only a plain number of seconds is applied here, other
      // formats wait for Enter or loss of focus.
      utcStartField.addCaretListener(e -> {

         if (update) {
            return;
         }

         update = true;

         String text = utcStartField.getText();
         try {
            // The return still passes through finally, so update is reset for empty text too.
            if (text.length() == 0) {
               return;
            }
            long l = Long.parseLong(text);
            lastStartFormat = null;
            Date startDate = new Date(Utilities.toUTC(l));
            sdsStart.setDate(startDate);
         } catch (NumberFormatException nfe) {
            // not a utc
         } catch (IllegalArgumentException iae) {
            SwingUtilities.invokeLater(() -> utcStartField.setText(text.substring(0, text.length() - 1)));
         } finally {
            update = false;
         }
      });

      // Called on Enter or focus loss; text that TimeParser can read, such as a date or a relative
      // time, moves the start selector and remembers its format, and unreadable text changes
      // nothing.
      Consumer<Boolean> startFieldUpdate = (focus) -> {

         Optional<FormatValuePair> date = TimeParser.parseTextToDate(utcStartField.getText(), null);
         if (date.isPresent()) {
            update = true;
            /*
             * Set last format even when the new format hasn't been confirmed!
             */
            lastStartFormat = date.get();
            try {
               sdsStart.setDate(lastStartFormat.parsedTime);
            } catch (IllegalArgumentException iae) {
               return;
            } finally {
               update = false;
            }
         }
      };

      utcStartField.addActionListener(e -> startFieldUpdate.accept(false));
      utcStartField.addFocusListener(FocusEventAdapter.lost(e -> startFieldUpdate.accept(false)));

      utcStartField.setMaximumSize(utcStartField.getMinimumSize());
      JLabel startLabel = new JLabel("UTC [s]");
      startLabel.setFont(startLabel.getFont().deriveFont(Font.PLAIN));

      utcStartPanel.add(startLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, 0, 0, 0, 2, 0));
      utcStartPanel.add(utcStartField, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      // The end date selector mirrors the start one: its date listener updates utcEndField and its
      // text handlers use lastEndFormat.
      sdsEnd = new SimpleDateSelector(1970, 60);
      sdsEnd.addPropertyChangeListener("date", e -> {

         DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(), sdsEnd.getDate());
         if (!selectedDateSpan.equals(getSelectedDateSpan())) {
            getApplyIntervalButton().setEnabled(true);
            getCancelIntervalButton().setEnabled(true);
         }

         SwingUtilities.invokeLater( () -> {

            long time = (long) Utilities.toTineTime(sdsEnd.getDate().getTime());
            String text = String.valueOf(time);

            if (utcEndField.getText().equals(text)) {
               return;
            }

            updateField(time, lastEndFormat, utcEndField);

         });
      });

      sdsEnd.setBorder(null);
      sdsEnd.setMaximumSize(sdsEnd.getMinimumSize());

      JPanel utcEndPanel = new JPanel(new GridBagLayout());
      utcEndField = new JTextField();
      utcEndField.setToolTipText("Enter the time UTC seconds or use any of the standard time format: 20-feb-2017, or -6d 4h 20min");
      // Same caret handling as the start field: plain seconds move sdsEnd, non-numbers are
      // ignored, and a number the selector rejects loses its last character.
      utcEndField.addCaretListener(e -> {

         if (update) {
            return;
         }

         update = true;

         String text = utcEndField.getText();
         try {
            if (text.length() == 0) {
               return;
            }
            long l = Long.parseLong(text);
            lastEndFormat = null;
            Date startDate = new Date(Utilities.toUTC(l));
            sdsEnd.setDate(startDate);
         } catch (NumberFormatException nfe) {
            // not a utc
         } catch (IllegalArgumentException iae) {
            SwingUtilities.invokeLater(() -> utcEndField.setText(text.substring(0, text.length() - 1)));
         } finally {
            update = false;
         }
      });

      // Same as startFieldUpdate, for the end field and lastEndFormat.
      Consumer<Boolean> endFieldUpdate = (focus) -> {

         Optional<FormatValuePair> date = TimeParser.parseTextToDate(utcEndField.getText(), null);
         if (date.isPresent()) {
            update = true;
            /*
             * Set last format even when the new format hasn't been confirmed!
             */
            lastEndFormat = date.get();
            try {
               sdsEnd.setDate(lastEndFormat.parsedTime);
            } catch (IllegalArgumentException iae) {
               return;
            } finally {
               update = false;
            }
         }
      };

      utcEndField.addActionListener(e -> endFieldUpdate.accept(false));
      utcEndField.addFocusListener(FocusEventAdapter.lost(e -> endFieldUpdate.accept(false)));

      utcEndField.setMaximumSize(utcEndField.getMinimumSize());
      JLabel endLabel = new JLabel("UTC [s]");
      endLabel.setFont(endLabel.getFont().deriveFont(Font.PLAIN));

      utcEndPanel.add(endLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, 0, 0, 0, 2, 0));
      utcEndPanel.add(utcEndField, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      // Both UTC panels get the same fixed size so the start and end rows line up.
      Utilities.setFixedSize(utcStartPanel, new Dimension(80, 22));
      Utilities.setFixedSize(utcEndPanel, new Dimension(80, 22));

      JPanel startPanel = new JPanel(new GridBagLayout());
      startPanel.add(sdsStart, Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH));
      startPanel.add(utcStartPanel, Utilities.gbc(2, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 0, 2, 0, 3));
      startPanel.setBorder(BorderFactory.createTitledBorder("Start Date:"));

      JPanel endPanel = new JPanel(new GridBagLayout());
      endPanel.add(sdsEnd, Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH));
      endPanel.add(utcEndPanel, Utilities.gbc(2, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 0, 2, 0, 3));
      endPanel.setBorder(BorderFactory.createTitledBorder("End Date:"));

      overlapField = new JTextField();
      // LongDocument restricts the overlap field to whole numbers; the default overlap is 10
      // percent.
      overlapField.setDocument(new LongDocument());
      overlapField.setText(String.valueOf(10));
      Utilities.setFixedSize(overlapField, new Dimension(60, 20));

      moveForwardButton = new JButton(IconHelper.createIcon("icons/navigation/Forward16.gif"));
      moveForwardButton.setMargin(new Insets(2, 2, 2, 2));
      Utilities.setFixedSize(moveForwardButton, new Dimension(20, 20));
      moveForwardButton.setToolTipText("Move forward in time for the selected window");
      // Moves the window forward by its length minus the overlap share. Example: start 1000 s, end
      // 1600 s, overlap 10: diff 600, shift 600 - 60 = 540, giving 1540 to 2140. Any parse failure
      // leaves everything unchanged.
      moveForwardButton.addActionListener(e -> {

         try {

            valueAdjusting = true;
            long start = TimeParser.parseTextToUTCSeconds(utcStartField.getText());
            long end = TimeParser.parseTextToUTCSeconds(utcEndField.getText());
            long overLap = Long.parseLong(overlapField.getText());

            long diff = end - start;
            end = end + diff - (long) (diff * overLap / 100.0);
            start = start + diff - (long) (diff * overLap / 100.0);

            // The fields are written in their remembered formats before the span is applied; the
            // seconds are turned into milliseconds for the DateSpan.
            updateField(start, lastStartFormat, utcStartField);
            updateField(end, lastEndFormat, utcEndField);

            setSelectedDateSpan(new DateSpan(new Date(start * 1000), new Date(end * 1000)));

         } catch (Exception ex) {
            // do nothing
         } finally {
            valueAdjusting = false;
         }
      });

      moveBackwardButton = new JButton(IconHelper.createIcon("icons/navigation/Back16.gif"));
      moveBackwardButton.setMargin(new Insets(2, 2, 2, 2));
      Utilities.setFixedSize(moveBackwardButton, new Dimension(20, 20));
      moveBackwardButton.setToolTipText("Move backward in time for the selected window");
      // The backward move mirrors the forward one: with start 1000, end 1600 and overlap 10 the
      // window moves back 540 seconds, to 460 to 1060.
      moveBackwardButton.addActionListener(e -> {

         try {

            valueAdjusting = true;
            long start = TimeParser.parseTextToUTCSeconds(utcStartField.getText());
            long end = TimeParser.parseTextToUTCSeconds(utcEndField.getText());
            long overLap = Long.parseLong(overlapField.getText());

            long diff = end - start;
            end = end - diff + (long) (diff * overLap / 100.0);
            start = start - diff + (long) (diff * overLap / 100.0);

            updateField(start, lastStartFormat, utcStartField);
            updateField(end, lastEndFormat, utcEndField);

            setSelectedDateSpan(new DateSpan(new Date(start * 1000), new Date(end * 1000)));

         } catch (Exception ex) {
            // do nothing
         } finally {
            valueAdjusting = false;
         }
      });

      JPanel navigationPanel = new JPanel(new GridBagLayout());
      navigationPanel.add(new JLabel("Time Shifting:"), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 0, 0, 0, 15));
      navigationPanel.add(new JLabel("Overlap Time [%]:"), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 0, 0, 0, 2));
      navigationPanel.add(overlapField, Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 0, 0, 5));
      navigationPanel.add(moveBackwardButton, Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 0, 0, 5));
      navigationPanel.add(moveForwardButton, Utilities.gbc(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 0, 0, 5));

      // The navigation panel is always built, so its components exist for setEnabled, and is
      // hidden when not requested.
      if (!showNavigationButtons) {
         navigationPanel.setVisible(false);
      }

      grabCurrentWindowButton = new JButton("Use Chart Time Interval");
      String tooltip = "<html>Use current chart span as the selected interval<br>Remove the zoom, but keep the current start and stop times</html>";
      grabCurrentWindowButton.setToolTipText(tooltip);

      // Without a listener the button is hidden; with one, clicks go straight to the caller's
      // listener and this class does not change the span itself.
      if (grabCurrentBoundariesListener == null) {

         grabCurrentWindowButton.setVisible(false);
      } else {

         grabCurrentWindowButton.addActionListener(grabCurrentBoundariesListener);
      }

      JPanel buttonsPanInterval = new JPanel();
      buttonsPanInterval.setLayout(new GridLayout(1, 2, 20, 0));
      buttonsPanInterval.add(getApplyIntervalButton());
      buttonsPanInterval.add(getCancelIntervalButton());

      JPanel intPanel = new JPanel(new GridBagLayout());
      intPanel.add(startPanel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));
      intPanel.add(endPanel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));
      intPanel.add(navigationPanel, Utilities.gbc(0, 2, 3, 1, 0, 0, GridBagConstraints.NORTH, 0, 0));
      intPanel.add(grabCurrentWindowButton, Utilities.gbc(0, 3, 3, 1, 0, 0, GridBagConstraints.NORTH, 0, 2));
      intPanel.add(buttonsPanInterval, Utilities.gbc(0, 4, 3, 1, 0, 0, GridBagConstraints.SOUTH, 0, 1, 4, 4, 4));

      intervalPanel = new JPanel(new GridBagLayout());
      intervalPanel.add(intPanel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 0));

      // The UTC panels are built in any case and only hidden, so the interval logic that reads
      // their text still has fields to read.
      utcStartPanel.setVisible(allowUTCSetting);
      utcEndPanel.setVisible(allowUTCSetting);
   }

   private void initializeCalendarPanel() {

      dss = new DateSpanSelector();
      dss.setPreferredSize(new Dimension(220, 100));
      dss.setMaximumSize(new Dimension(220, 100));

      // When the calendar reports no single selected date, its span is applied as is; otherwise
      // the current shift is applied to the day of that span, giving the whole day when no shift
      // is selected.
      dss.addPropertyChangeListener("selectedDateSpan", e -> {

         valueAdjusting = true;
         if (dss.getSelectedDate() == null) {
            setSelectedDateSpan(dss.getSelectedDateSpan());
         } else {
            setSelectedShift(selectedShift, dss.getSelectedDateSpan());
         }
         // Calendar changes take effect at once, so the Apply and Cancel buttons of the other
         // views are turned off.
         setButtonsEnabled(false);

         valueAdjusting = false;
      });

      // A click extends the selection from the applied start to the clicked date; validate swaps
      // the ends when the clicked date is earlier.
      dss.addCellClickListener(date -> {

         DateSpan span = getSelectedDateSpan();
         DateSpan newSpan = new DateSpan(span.getStartingDate(), date);

         boolean fired = setSelectedDateSpan(newSpan);
         cellClickListeners.forEach(c -> c.accept(fired));
      });

      calendarPanel = new JPanel(new GridBagLayout());
      calendarPanel.add(dss, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 3));

      if (showNowButton) {
         // Add a Today button selecting the span from the beginning of today until now
         JButton nowButton = new JButton("Today");
         // Selects from the start of the current day up to this moment and notifies the calendar's
         // own listeners, which apply the span.
         nowButton.addActionListener(e -> {

            Calendar calendar = Calendar.getInstance();
            DateSpanSelector.normalizeToBeginningOfDay(calendar);
            DateSpan span = new DateSpan(calendar.getTime(), new Date());
            dss.setSelectedDateSpan(span, true);
         });
         calendarPanel.add(nowButton, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 2));
      }

      // Add Shift buttons...
      morningShiftButton = new JToggleButton("Morning");
      morningShiftButton.setToolTipText("Morning Shift (7.00 - 15.00)");
      afternoonShiftButton = new JToggleButton("Afternoon");
      afternoonShiftButton.setToolTipText("Afternoon Shift (15.00 - 23.00)");
      nightShiftButton = new JToggleButton("Night");
      nightShiftButton.setToolTipText("Night Shift (23.00 - 7.00)");

      Insets margin = new Insets(2, 1, 2, 1);
      morningShiftButton.setMargin(margin);
      afternoonShiftButton.setMargin(margin);
      nightShiftButton.setMargin(margin);

      if (showShiftButtons) {
         // Setup buttons to have different ActionListeners, but similar
         // functionality
         TriFunction<JToggleButton, List<JToggleButton>, Shift, ActionListener> listener =
               (button, others, shift) -> e -> {
                  if (button.isSelected()) {

                     others.forEach(a -> a.setSelected(false));
                     others.forEach(a -> a.setBackground(NON_SELECTED_COLOR));
                     setSelectedShift(shift, null);
                     button.setBackground(SELECTED_COLOR);
                  } else {

                     setSelectedShift(null, null);
                     button.setBackground(NON_SELECTED_COLOR);
                  }
               };

         morningShiftButton.addActionListener(
               listener.apply(morningShiftButton, Arrays.asList(afternoonShiftButton, nightShiftButton), Shift.MORNING));
         afternoonShiftButton.addActionListener(
               listener.apply(afternoonShiftButton, Arrays.asList(morningShiftButton, nightShiftButton), Shift.AFTERNOON));
         nightShiftButton.addActionListener(
               listener.apply(nightShiftButton, Arrays.asList(morningShiftButton, afternoonShiftButton), Shift.NIGHT));

         JPanel shiftButtonPanel = new JPanel(new GridLayout(1, 3, 1, 0));
         Utilities.addToGridPanel(shiftButtonPanel, morningShiftButton, afternoonShiftButton, nightShiftButton);

         calendarPanel.add(shiftButtonPanel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 1, 0, 1, 0));

         shiftButtonPanel.setMaximumSize(new Dimension(220, 25));
      }

   }

   /**
    * Backgrounds for the selected and unselected shift toggle buttons.
    */
   private static Color SELECTED_COLOR = new Color(0, 190, 0);
   private static Color NON_SELECTED_COLOR = new Color(237, 230, 194);

   /**
    * Rebuilds the span on the day of the given span, or of the applied span when null. No shift
    * gives midnight plus 86,399,999 ms, which validate later cuts to 23:59:59; a shift starts at
    * its hour and lasts 8 hours, so NIGHT runs from 23:00 to 07:00 the next day.
    */
   private void setSelectedShift(Shift shift, DateSpan span) {

      selectedShift = shift;

      span = (span == null) ? getSelectedDateSpan() : span;

      Calendar calendar = GregorianCalendar.getInstance();
      calendar.setTime(span.getStartingDate());
      DateSpanSelector.normalizeToBeginningOfDay(calendar);

      if (selectedShift == null) {
         // Essentially put the whole day span
         span = new DateSpan(calendar.getTime(), 86399999L);
      } else {
         calendar.set(Calendar.HOUR_OF_DAY, shift.hour);
         // 8 hours
         span = new DateSpan(calendar.getTime(), 28800000L);
      }

      setSelectedDateSpan(span);
   }

   private void initializeRecentPanel() {

      // Initial values 10 minutes, 2 hours and 5 days; minutes and hours allow 1 to 500, days 1 to
      // 99.
      minModel = new SpinnerNumberModel(10, 1, 500, 1);
      hourModel = new SpinnerNumberModel(2, 1, 500, 1);
      dayModel = new SpinnerNumberModel(5, 1, 99, 1);

      minSpin = new JSpinner(minModel);
      minSpin.setToolTipText("Set Recent Past in Minutes");
      // Only the spinner of the selected unit is enabled; minutes is selected at the end of this
      // method, so both hour and minute start disabled here and the item listener then enables the
      // minutes spinner.
      minSpin.setEnabled(false);

      hourSpin = new JSpinner(hourModel);
      hourSpin.setToolTipText("Set Recent Past in Hours");
      hourSpin.setEnabled(false);

      daySpin = new JSpinner(dayModel);
      daySpin.setToolTipText("Set Recent Past in Days");

      minsRButton = new JRadioButton("Minutes");
      hoursRButton = new JRadioButton("Hours");
      daysRButton = new JRadioButton("Days");

      // Selecting a radio button enables its own spinner, disables the other two, and enables
      // Apply and Cancel since the unit has changed.
      Function<JRadioButton, ItemListener> itemListener =
            (button) -> ItemListenerAdapter.selected(e -> {

               minSpin.setEnabled(button == minsRButton);
               hourSpin.setEnabled(button == hoursRButton);
               daySpin.setEnabled(button == daysRButton);
               button.setEnabled(true);
               getApplyRecentPastButton().setEnabled(true);
               getCancelRecentPastButton().setEnabled(true);
            });

      minsRButton.addItemListener(itemListener.apply(minsRButton));
      hoursRButton.addItemListener(itemListener.apply(hoursRButton));
      daysRButton.addItemListener(itemListener.apply(daysRButton));

      AdvancedButtonGroup.of(minsRButton, hoursRButton, daysRButton);

      // Enables Apply and Cancel once the spinner values give a span that differs from the applied
      // one.
      ChangeListener listener = (e) -> {
         
         if (!calculateRecentPast().equals(getSelectedDateSpan())) {
            setButtonsEnabled(true);
         }         
      };

      minSpin.addChangeListener(listener);
      hourSpin.addChangeListener(listener);
      daySpin.addChangeListener(listener);

      spinPanel = new JPanel(new GridBagLayout());
      spinPanel.add(minsRButton, Utilities.gbc(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 4));
      spinPanel.add(hoursRButton, Utilities.gbc(0, 2, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 4));
      spinPanel.add(daysRButton, Utilities.gbc(0, 3, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 4));

      spinPanel.add(minSpin, Utilities.gbc(1, 1, 1, 1, 0, 1, GridBagConstraints.EAST, 0, 4));
      spinPanel.add(hourSpin, Utilities.gbc(1, 2, 1, 1, 0, 1, GridBagConstraints.EAST, 0, 4));
      spinPanel.add(daySpin, Utilities.gbc(1, 3, 1, 1, 0, 1, GridBagConstraints.EAST, 0, 4, 4, 0, 4));

      JPanel buttonsPanRecent = new JPanel(new GridLayout(1, 2, 20, 4));
      buttonsPanRecent.add(getApplyRecentPastButton());
      buttonsPanRecent.add(getCancelRecentPastButton());
      spinPanel.add(buttonsPanRecent, Utilities.gbc(0, 4, 2, 1, 0, 1, GridBagConstraints.SOUTH, 0, 4));

      // This fires the item listener, so the minutes spinner and the recent Apply and Cancel
      // buttons start enabled.
      minsRButton.setSelected(true);

      // Days stay hidden unless setShowDays(true) is called.
      daysRButton.setVisible(showDays);
      daySpin.setVisible(showDays);
   }

   /**
    * Initializes the main panel
    */
   private void initialize() {

      // The interval panel must be built first: the calendar and recent panels call
      // getApplyIntervalButton and the shared setters that expect its selectors and fields to
      // exist.
      initializeIntervalPanel();

      initializeCalendarPanel();

      initializeRecentPanel();

      setLayout(new BorderLayout());

      int count = 0;
      if (allowCalendarView) {
         count++;
      }
      if (allowSpanView) {
         count++;
      }
      if (allowRecentView) {
         count++;
      }

      // With a single view its panel is added directly and jtp stays null, which the tab methods
      // check for.
      if (count == 1) {

         JPanel panel = null;
         if (allowCalendarView) {
            panel = calendarPanel;
         } else if (allowSpanView) {
            panel = intervalPanel;
         } else if (allowRecentView) {
            panel = spinPanel;
         }
         add(panel, BorderLayout.CENTER);
      } else {

         // Tabs are added in the order Calendar, Interval, Recent Past, and the recent tab is
         // selected when present; setRecentView uses this order to find the recent tab.
         jtp = new JTabbedPane();
         if (allowCalendarView) {
            jtp.add("Calendar", calendarPanel);
            jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Calendar");
         }
         if (allowSpanView) {
            jtp.add("Interval", intervalPanel);
            jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Interval");
         }
         if (allowRecentView) {
            jtp.add("Recent Past", spinPanel);
            jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Recent Past");
            jtp.setSelectedComponent(spinPanel);
         }

         add(jtp, BorderLayout.CENTER);
      }

      // When a calendar exists the bean starts in the calendar view, which also applies the
      // calendar's span as the first dateSpan.
      if (allowCalendarView) {
         setRecentView(false, true);
      }
   }

   /**
    * Created on first use, because both panel builders and setButtonsEnabled ask for it in any
    * order.
    */
   private JButton getApplyIntervalButton() {

      if (applyIntervalButton == null) {
         applyIntervalButton = new JButton("Apply");
         // Apply takes the span from the text of the two UTC fields rather than from the date
         // selectors.
         applyIntervalButton.addActionListener(e -> setSelectedDateSpan(calculateInterval()));
         applyIntervalButton.setToolTipText("Apply Date Interval Selection");
      }
      return applyIntervalButton;
   }

   private JButton getApplyRecentPastButton() {

      if (applyRecentButton == null) {
         applyRecentButton = new JButton("Apply");
         applyRecentButton.addActionListener(e -> setSelectedDateSpan(calculateRecentPast()));
         applyRecentButton.setToolTipText("Apply Recent Past Selection");
      }
      return applyRecentButton;
   }

   private JButton getCancelIntervalButton() {

      if (cancelIntervalButton == null) {
         cancelIntervalButton = new JButton("Cancel");
         cancelIntervalButton.addActionListener(e -> {

            // Cancel puts the applied span back into the selectors; their date listeners then
            // rewrite the UTC fields.
            sdsStart.setDate(getSelectedDateSpan().getStartingDate());
            sdsEnd.setDate(getSelectedDateSpan().getFinishingDate());

            setButtonsEnabled(false);
         });
         cancelIntervalButton.setToolTipText("Cancel Date Interval Selection");
      }
      return cancelIntervalButton;
   }

   private JButton getCancelRecentPastButton() {

      if (cancelRecentButton == null) {
         cancelRecentButton = new JButton("Cancel");
         cancelRecentButton.addActionListener(e -> {

            // The values are set before the buttons are disabled, because each change fires the
            // spinner listener, which may turn the buttons back on.
            daySpin.getModel().setValue(1);
            hourSpin.getModel().setValue(2);
            minSpin.getModel().setValue(10);

            setButtonsEnabled(false);
         });
         cancelRecentButton.setToolTipText("Cancel Recent Past Selection");
      }
      return cancelRecentButton;
   }

   /**
    * Normalises any span: a null span or null end becomes now, reversed ends are swapped, and
    * without allowFuture a start in the future becomes the span from today's midnight to now while
    * an end in the future is cut to now.
    */
   private DateSpan validate(DateSpan ds) {

      if (ds == null) {

         ds = new DateSpan(new Date(), new Date());
      }

      if (ds.getStartingDate() == null) {

         ds = new DateSpan(new Date(), ds.getFinishingDate());
      }
      if (ds.getFinishingDate() == null) {

         ds = new DateSpan(ds.getStartingDate(), new Date());
      }

      if (ds.getStartingDate().after(ds.getFinishingDate())) {

         ds = new DateSpan(ds.getFinishingDate(), ds.getStartingDate());
      }

      if (!allowFuture) {

         if (ds.getStartingDate().getTime() > System.currentTimeMillis()) {
            Calendar calendar = new GregorianCalendar();
            // The milliseconds of the calendar are left as they were; the cut to whole seconds
            // below removes them.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            Date start = new Date(calendar.getTimeInMillis());
            ds = new DateSpan(start, new Date());
         }

         if (ds.getFinishingDate().getTime() > System.currentTimeMillis()) {
            ds = new DateSpan(ds.getStartingDate(), new Date());
         }
      }

      // Both ends are cut to whole seconds, so for example 12:00:00.750 becomes 12:00:00.000,
      // which keeps spans equal to the second values shown in the UTC fields.
      long s = 1000 * (ds.getStartingDate().getTime() / 1000);
      long e = 1000 * (ds.getFinishingDate().getTime() / 1000);

      ds = new DateSpan(new Date(s), new Date(e));
      return ds;
   }

   /**
    * Set this to false to prevent users from choosing times in the FUTURE.
    * DEFAULT is false!
    * 
    * @param allow
    */
   public void setAllowFuture(boolean allow) {

      if (allowFuture == allow) {
         return;
      }
      allowFuture = allow;
      firePropertyChange("allowFuture", !allowFuture, allowFuture);
   }

   public boolean isAllowFuture() {

      return allowFuture;
   }

   /**
    * Builds the interval from the texts of the start and end fields.
    */
   private DateSpan calculateInterval() {

      String utcStart = utcStartField.getText();
      String utcEnd = utcEndField.getText();
      // TimeParser gives seconds, multiplied by 1000 for Date; the result is not validated here,
      // setSelectedDateSpan does that.
      Date startDate = new Date(TimeParser.parseTextToUTCSeconds(utcStart) * 1000);
      Date endDate = new Date(TimeParser.parseTextToUTCSeconds(utcEnd) * 1000);

      return new DateSpan(startDate, endDate);
   }

   /**
    * Calculates a DateSpan starting from the current time and looking backwards
    * to the "recent past" time span based on spinner / slider selections.
    * 
    * @return DateSpan
    */
   private DateSpan calculateRecentPast() {

      // Only the selected unit counts, the other two become 0. Example: hours selected with value
      // 2 gives ((0 * 24 + 2) * 60 + 0) * 60 * 1000 = 7,200,000 ms, ending at the current time.
      int mins = minsRButton.isSelected() ? minModel.getNumber().intValue() : 0;
      int hours = hoursRButton.isSelected() ? hourModel.getNumber().intValue() : 0;
      int days = daysRButton.isSelected() ? dayModel.getNumber().intValue() : 0;

      long span = ((((days * 24) + hours) * 60) + mins) * 60L * 1000L; //in millis!
      long now = System.currentTimeMillis();

      return new DateSpan(new Date(now - span), new Date(now));
   }

   /**
    * Set the selected time span period.
    * 
    * @param ds
    */
   public boolean setSelectedDateSpan(DateSpan ds) {

      ds = validate(ds);
      if (ds.equals(this.dateSpan)) {
         return false;
      }

      DateSpan old = dateSpan;
      dateSpan = ds;

      distributeToComponents(ds);

      // Any span applied from outside or by a view makes the pending Apply and Cancel buttons
      // pointless, so they are turned off.
      setButtonsEnabled(false);

      // A span that is not exactly 8 hours starting at 7, 15 or 23 o'clock drops the shift:
      // setSelectedShift(null, null) applies the whole day of the new start and fires its own
      // event first, so dateSpan is that day when the event below fires.
      if (selectedShift != null) {
         // Verify the new date is still within our shift range
         Calendar c = GregorianCalendar.getInstance();
         c.setTime(dateSpan.getStartingDate());

         int hour = c.get(Calendar.HOUR_OF_DAY);

         if (dateSpan.getTimeSpan() != 28800000L || !(hour == Shift.MORNING.hour
               || hour == Shift.AFTERNOON.hour || hour == Shift.NIGHT.hour)) {
            setSelectedShift(null, null);
            morningShiftButton.setSelected(false);
            afternoonShiftButton.setSelected(false);
            nightShiftButton.setSelected(false);
         }
      }

      // Listeners see the span before this call and the one finally stored.
      firePropertyChange("selectedDateSpan", old, dateSpan);
      return true;
   }

   /**
    * @param ds
    *           The DateSpan the components must be set to
    */
   private void distributeToComponents(DateSpan ds) {

      if (ds == null) {
         return;
      }

      if (!isRecentView()) {

         // Skipped while valueAdjusting, so a span coming from the calendar is not written back
         // into it.
         if (!ds.equals(dss.getSelectedDateSpan()) && !valueAdjusting) {
            dss.setSelectedDateSpan(ds, true);
         }

         if (!ds.getStartingDate().equals(sdsStart.getDate()) || !ds.getFinishingDate().equals(sdsEnd.getDate())) {
            sdsStart.setDate(ds.getStartingDate());
            sdsEnd.setDate(ds.getFinishingDate());
         }
      } else {

         // Spinners are only changed when their current span has a different length, so an equal
         // span from Apply leaves the unit and value as chosen.
         if (calculateRecentPast().getTimeSpan() != ds.getTimeSpan()) {
            // We need to see the selected recent past values....
            Date start = ds.getStartingDate();
            Date end = ds.getFinishingDate();
            double minutes = (end.getTime() - start.getTime()) / (60.0 * 1000.0);

            // Spans over a day choose days, spans over an hour choose hours unless days is already
            // selected, and the value is rounded up. Example: 90 minutes selects hours with
            // ceil(1.5) = 2; 30 minutes with minutes selected gives 30.
            if (minutes > (24 * 60)) {
               daysRButton.setSelected(true);
            } else if (minutes > 60) {

               if (!daysRButton.isSelected()) {
                  hoursRButton.setSelected(true);
               }
            }

            if (daysRButton.isSelected()) {
               dayModel.setValue((int) Math.ceil(minutes / (24.0 * 60.0)));
            } else if (hoursRButton.isSelected()) {
               hourModel.setValue((int) Math.ceil(minutes / (60.0)));
            } else if (minsRButton.isSelected()) {
               minModel.setValue((int) Math.ceil(minutes));
            }
         }
      }
   }

   /**
    * Returns the DateSpan for this bean
    * 
    * @return DateSpan
    */
   public DateSpan getSelectedDateSpan() {

      return dateSpan;
   }

   /**
    * Set our view to the recent past setting (true)
    * 
    * @param recent
    * @param hoursSelected
    */
   public void setRecentView(boolean recent, boolean hoursSelected) {

      // Requests for the recent view are turned into the calendar and interval view when that view
      // is not allowed.
      if (!allowRecentView) {
         recent = false;
      }

      // No change of view: only the radio button is set, with hours or minutes as asked.
      if (recentView == recent) {

         if (hoursSelected) {
            hoursRButton.setSelected(true);
         } else {
            minsRButton.setSelected(true);
         }

         return;
      }

      if (jtp != null) {

         // The recent tab and the other tabs are mutually exclusive: the loop disables every tab
         // for recent mode, then the recent tab is set to the opposite state.
         for (int i = 0; i < jtp.getComponentCount(); i++) {
            jtp.setEnabledAt(i, !recent);
         }

         if (allowRecentView) {

            // The recent tab's index is the count of tabs added before it: with calendar and
            // interval allowed it is 2, with only one of them it is 1.
            int idx = 0;
            if (allowCalendarView) {
               idx++;
            }
            if (allowSpanView) {
               idx++;
            }
            jtp.setEnabledAt(idx, recent);
         }

         if (recent) {
            jtp.setSelectedComponent(spinPanel);
         } else {
            jtp.setSelectedComponent(allowCalendarView ? calendarPanel : intervalPanel);
         }
      }

      recentView = recent;

      // The new view supplies the span: the spinners' span back from now, or the span shown in the
      // calendar.
      if (recentView) {
         setSelectedDateSpan(calculateRecentPast());
      } else {
         setSelectedDateSpan(dss.getSelectedDateSpan());
      }

      if (recent) {
         if (hoursSelected) {
            hoursRButton.setSelected(true);
         } else {
            minsRButton.setSelected(true);
         }
      }

      firePropertyChange("recentView", !recent, recent);
   }

   /**
    * Set the recent button selection
    * 
    * @param idx
    *           0 - minutes, 1 - hours, 2 - days
    */
   public void setSelectedRecentButton(int idx) {

      if (idx == 0) {

         minsRButton.setSelected(true);
      } else if (idx == 1) {

         hoursRButton.setSelected(true);
      } else if (idx == 2) {

         daysRButton.setSelected(true);
      } else {

         throw new IllegalArgumentException("Invalid recent button selection request (" + idx + ").");
      }
   }

   /**
    * Set the selected tab
    * 
    * @param index
    *           tab number passed to the JTabbedPane
    */
   public void setSelectedTabIndex(int index) {

      // A tab is only selected in a way that matches the mode: in recent mode only index 2,
      // otherwise only 0 or 1.
      if (jtp != null && (recentView || index != 2) && (!recentView || index == 2)) {
         if (index == 0) {

            jtp.setSelectedComponent(calendarPanel);
         } else if (index == 1) {

            jtp.setSelectedComponent(intervalPanel);
         } else if (index == 2) {

            jtp.setSelectedComponent(spinPanel);
         }
      }
   }

   /**
    * Return the tab's number
    * 
    * @return int index of the tab selected
    */
   public int getSelectedTabIndex() {

      // Returns 0 when there are no tabs, -1 when the selected component is none of the three
      // panels.
      if (jtp == null) {
         return 0;
      }
      if (jtp.getSelectedComponent() == calendarPanel) {
         return 0;
      } else if (jtp.getSelectedComponent() == intervalPanel) {
         return 1;
      } else if (jtp.getSelectedComponent() == spinPanel) {
         return 2;
      } else {
         // hidden.
         return -1;
      }

   }

   /**
    * Sets all apply and cancel buttons enabled
    */
   public void setButtonsEnabled(boolean enable) {

      this.buttonsEnabled = enable;
      getApplyIntervalButton().setEnabled(enable);
      getCancelIntervalButton().setEnabled(enable);
      getApplyRecentPastButton().setEnabled(enable);
      getCancelRecentPastButton().setEnabled(enable);
   }

   /**
    * Sets whether or not the bean components should be enabled or not
    */
   @Override
   public void setEnabled(boolean enabled) {

      // The outer panel alone does not disable children, so each component is set by hand.
      super.setEnabled(enabled);
      dss.setEnabled(enabled);

      Arrays.asList(getApplyIntervalButton(), getCancelIntervalButton(),
            getApplyRecentPastButton(), getCancelRecentPastButton())
            .forEach(c -> c.setEnabled(enabled && buttonsEnabled));

      // Spinners are enabled only for the unit whose radio button is selected, matching the item
      // listener.
      daySpin.setEnabled(enabled && daysRButton.isSelected());
      hourSpin.setEnabled(enabled && hoursRButton.isSelected());
      minSpin.setEnabled(enabled && minsRButton.isSelected());

      Arrays.asList(sdsEnd, sdsStart, overlapField, moveBackwardButton, moveForwardButton, grabCurrentWindowButton,
            minsRButton, hoursRButton, daysRButton, utcStartField, utcEndField,
            morningShiftButton, afternoonShiftButton, nightShiftButton).forEach(c -> c.setEnabled(enabled));
   }

   /**
    * @return true if we are in the "recent past" mode (true)
    */
   public boolean isRecentView() {

      return recentView;
   }

   /**
    * @param compact
    *           true to use the compact display of the date selectors
    */
   public void setCompactView(boolean compact) {

      if (compactView == compact) {
         return;
      }

      // Only the interval view's two date selectors have a compact form.
      this.sdsStart.setCompactView(compact);
      this.sdsEnd.setCompactView(compact);

      compactView = compact;
      firePropertyChange("compactView", !compact, compact);
   }

   /**
    * @return the compactView
    */
   public boolean getCompactView() {

      return compactView;
   }

   /**
    * @return true if the day mode is enabled in the Recent Past view
    */
   public boolean isShowDays() {

      return showDays;
   }

   /**
    * @param showDays
    *           true to show the day mode in the Recent Past view
    */
   public void setShowDays(boolean showDays) {

      if (this.showDays == showDays) {
         return;
      }
      this.showDays = showDays;
      // Hiding days does not change which radio button is selected.
      daySpin.setVisible(showDays);
      daysRButton.setVisible(showDays);

      firePropertyChange("showDays", !showDays, showDays);
   }

   /**
    * More than 180 minutes is shown in whole hours, rounded; 200 minutes gives round(3.33) = 3
    * hours, while 150 minutes stays 150 minutes; the result is then applied at once.
    */
   public void setRecentSpan(int minutes) {

      if (minutes > (3 * 60)) {
         hoursRButton.setSelected(true);
         hourModel.setValue((int) Math.round(minutes / 60.0));
      } else {
         minsRButton.setSelected(true);
         minModel.setValue(minutes);
      }

      setSelectedDateSpan(calculateRecentPast());
   }

   /**
    * Listeners are only added, never removed, and are called in the order they were added.
    */
   public void addCellClickListener(Consumer<Boolean> listener) {

      cellClickListeners.add(listener);
   }

   /**
    * Lets the shift listener builder take a button, its two partner buttons and a shift in a
    * single lambda.
    */
   private interface TriFunction<T, U, V, R> {

      R apply(T t, U u, V v);
   }

   private enum Shift {

      /**
       * Each shift starts at its hour of day and lasts 8 hours; setSelectedDateSpan checks exactly
       * these three hours.
       */
      MORNING(7), AFTERNOON(15), NIGHT(23);

      int hour;

      Shift(int hour) {

         this.hour = hour;
      }
   }

}
