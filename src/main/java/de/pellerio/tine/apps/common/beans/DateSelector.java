package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.SimpleDateSelector;
import com.cosylab.gui.components.numberfield.LongDocument;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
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
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The DateSelector is a bean aimed at providing a means for selecting a time
 * interval from a user either by means of selection it from a calendar or by
 * inserting the initial and ending date.
 * 
 */
public class DateSelector extends JPanel
{
   private static final long serialVersionUID = 1L;

   /** SimpleDateSelector in the interval panel for selecting the initial date */
   private SimpleDateSelector sdsStart;

   /** SimpleDateSelector in the interval panel for selecting the ending date */
   private SimpleDateSelector sdsEnd;

   private JTextField utcStartField;

   private JTextField utcEndField;
   /** <code>DateSpanSelector</code> component (a calendar) for selecting a date interval */
   private DateSpanSelector dss;

   /** {@code DateSpan} representing the currently selected time interval */
   private DateSpan dateSpan;

   /** Tabbed pane containing the Calendar, Recent and Interval panels */
   private JTabbedPane jtp;

   /** Panel containing a calendar for selecting the interval of time */
   private JPanel calendarPanel;

   /** Panel containing two SimpleDateSelector components for selecting the interval */
   private JPanel intervalPanel;

   /** Panel containing the spinners as well as the radio buttons for the recent past */
   private JPanel spinPanel;

   private JButton moveForwardButton;

   private JButton moveBackwardButton;

   private JTextField overlapField;

   /** Button for grabbing zoom boundaries */
   private JButton grabCurrentWindowButton;

   /** Spinner used to set the past minutes */
   private JSpinner minSpin;

   /** Spinner used to set the past hours */
   private JSpinner hourSpin;

   /** Spinner used to set the past days */
   private JSpinner daySpin;

   /** Button to accept the selection inside the data interval panel */
   private JButton applyIntervalButton;

   /** Button to accept the selection inside recent panel */
   private JButton applyRecentButton;

   /** Button to cancel the selection inside the data interval panel */
   private JButton cancelIntervalButton;

   /** Button to cancel the selection inside recent panel */
   private JButton cancelRecentButton;

   /** Model for minSpin */
   private SpinnerNumberModel minModel;

   /** Model for hourSpin */
   private SpinnerNumberModel hourModel;

   /** Model for daySpin */
   private SpinnerNumberModel dayModel;

   /** Radio button for selecting the 'minutes' mode */
   private JRadioButton minsRButton;

   /** Radio button for selecting the 'hours' mode */
   private JRadioButton hoursRButton;

   /** Radio button for selecting the 'days' mode */
   private JRadioButton daysRButton;

   private ButtonGroup group;

   /** Flag to show if we are showing the recent view */
   private boolean recentView = true;

   /** Flag to set if we are allowed to show the recent view */
   private boolean allowRecentView = true;

   /** Flag to set if we are allowed to show the manual entry for interval */
   private boolean allowSpanView = true;

   /** Flag to set if we are allowed to show the calendar view */
   private boolean allowCalendarView = true;

   /** Flag to control whether we should allow the selection of days */
   private boolean showDays = false;

   /** Flag to indicate whether we are in compact view */
   private boolean compactView;

   /** Flag to allow the user to select future times */
   private boolean allowFuture = false;

   private boolean allowUTCSetting = false;

   private boolean showNavigationButtons = false;
   
   private boolean showNowButton = false;

   /** Whether the calendar offers the three 8-hour shifts of a day. */
   private boolean showShiftButtons = false;

   /** The shift shown, null for whole days or any other span. */
   private Shift selectedShift;

   private JToggleButton morningShiftButton;
   private JToggleButton afternoonShiftButton;
   private JToggleButton nightShiftButton;

   /** Listener that will be used when the Grab Current Zoom button is used */
   private ActionListener grabCurrentBoundariesListener;

   private boolean debug = false;
   
   /** Flag to indicate whether apply and cancel buttons are enabled */
   private boolean buttonsEnabled = false;
   
   /**
    * Default constructor of the DateSelector
    */
   public DateSelector()
   {
      // Allows all three views, with no UTC fields, shift buttons, Today button or grab button.
      this(true, true, true);
   }

   /**
    * Finer constructor of the DateSelector allowing to specify which views are
    * allowed.
    * 
    * @param allowRecentView
    *           Set to {@code true} if you want to allow the selection of
    *           {@code DateSpan} in recent past
    * @param allowCalendarView
    *           Set to {@code true} if you want to allow the selection of
    *           {@code DateSpan} through dates in a calendar
    * @param allowSpanView
    *           Set to {@code true} if you want to allow the entry of starting
    *           and finishing time in interval mode
    */
   public DateSelector(boolean allowRecentView, boolean allowCalendarView,
         boolean allowSpanView)
   {
      this(allowRecentView, allowCalendarView, allowSpanView, false, false,
            false, null);
   }

   /**
    * The last argument may be null, which hides the "Use Chart Time Interval" button.
    */
   public DateSelector(boolean allowRecentView, boolean allowCalendarView,
         boolean allowSpanView, boolean allowUTCSetting,
         boolean showNavigationButtons, boolean showNowButton,
         ActionListener grabCurrentBoundariesListener)
   {
      this(allowRecentView, allowCalendarView, allowSpanView, allowUTCSetting, showNavigationButtons, showNowButton,
            false, grabCurrentBoundariesListener);
   }

   /**
    * A selector whose calendar also offers the morning (7-15), afternoon (15-23) and night
    * (23-7) shifts of the selected day.
    */
   public DateSelector(boolean allowRecentView, boolean allowCalendarView,
         boolean allowSpanView, boolean allowUTCSetting, boolean showShiftButtons)
   {
      this(allowRecentView, allowCalendarView, allowSpanView, allowUTCSetting, false, false,
            showShiftButtons, null);
   }

   private DateSelector(boolean allowRecentView, boolean allowCalendarView,
         boolean allowSpanView, boolean allowUTCSetting,
         boolean showNavigationButtons, boolean showNowButton, boolean showShiftButtons,
         ActionListener grabCurrentBoundariesListener)
   {
      this.showShiftButtons = showShiftButtons;
      this.allowRecentView = allowRecentView;
      this.allowCalendarView = allowCalendarView;
      this.allowSpanView = allowSpanView;
      this.allowUTCSetting = allowUTCSetting;
      this.showNavigationButtons = showNavigationButtons;
      this.showNowButton = showNowButton;
      this.grabCurrentBoundariesListener = grabCurrentBoundariesListener;
      initialize();
      // Forces the non-recent view when recent selection is not allowed.
      if (!allowRecentView)
      {
         setRecentView(false, true);
      }
   }

   /**
    * Initialises the interval panel with the SimpleDateSelector pair, the UTC
    * fields, the navigation controls and the apply/cancel buttons.
    */
   private void initializeIntervalPanel()
   {
      sdsStart = new SimpleDateSelector(1970, 60);
      sdsStart.addPropertyChangeListener("date", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(),
                  sdsEnd.getDate());
            // Apply/Cancel are enabled only when the edited dates differ from the committed span.
            // This listener never disables them.
            if (!selectedDateSpan.equals(getSelectedDateSpan()))
            {
               getApplyIntervalButton().setEnabled(true);
               getCancelIntervalButton().setEnabled(true);
            }
            SwingUtilities.invokeLater(new Runnable() {

               @Override
               public void run()
               {
                  String text = String.valueOf((long)Utilities.toTineTime(sdsStart
                        .getDate().getTime()));
                  // Skipping identical text keeps the deferred update from firing another caret
                  // event that would push the same value back into sdsStart.
                  if (utcStartField.getText().equals(text))
                     return;
                  utcStartField.setText(text);
               }
            });
         }
      });
      sdsStart.setBorder(null);

      JPanel utcStartPanel = new JPanel(new GridBagLayout());

      utcStartField = new JTextField();

      utcStartField.setDocument(new LongDocument());
      utcStartField.addCaretListener(new CaretListener() {

         private boolean update = false;

         @Override
         public void caretUpdate(CaretEvent e)
         {
            // Guards against re-entry while sdsStart.setDate runs inside this handler. The flag is
            // reset in finally, so the early return for empty text also clears it.
            if (update)
               return;
            update = true;
            final String text = utcStartField.getText();
            try
            {
               if (text.length() == 0)
                  return;
               long l = Long.parseLong(text);
               Date startDate = new Date(Utilities.toUTC(l));
               sdsStart.setDate(startDate);
            }
            catch (IllegalArgumentException ex)
            {
               SwingUtilities.invokeLater(new Runnable() {

                  @Override
                  public void run()
                  {
                     utcStartField.setText(text.substring(0, text
                           .length() - 1));
                  }

               });
            }
            finally
            {
               update = false;
            }
         }

      });
      // One size is shared by the two UTC fields and the overlap field.
      Dimension dim = new Dimension(40, 20);
      utcStartField.setMinimumSize(dim);
      utcStartField.setMaximumSize(dim);
      utcStartField.setPreferredSize(dim);

      JLabel startLabel = new JLabel("UTC [s]");
      startLabel.setFont(startLabel.getFont().deriveFont(Font.PLAIN));
      utcStartPanel.add(startLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
      utcStartPanel.add(utcStartField, new GridBagConstraints(0, 1, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

      sdsEnd = new SimpleDateSelector(1970, 60);
      sdsEnd.addPropertyChangeListener("date", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {

            DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(),
                  sdsEnd.getDate());
            if (!selectedDateSpan.equals(getSelectedDateSpan()))
            {
               getApplyIntervalButton().setEnabled(true);
               getCancelIntervalButton().setEnabled(true);
            }
            SwingUtilities.invokeLater(new Runnable() {

               @Override
               public void run()
               {
                  String text = String.valueOf((long)Utilities.toTineTime(sdsEnd
                        .getDate().getTime()));
                  if (utcEndField.getText().equals(text))
                     return;
                  utcEndField.setText(text);
               }
            });
         }
      });
      sdsEnd.setBorder(null);

      JPanel utcEndPanel = new JPanel(new GridBagLayout());

      utcEndField = new JTextField();
      utcEndField.setDocument(new LongDocument());
      utcEndField.addCaretListener(new CaretListener() {

         private boolean update = false;

         @Override
         public void caretUpdate(CaretEvent e)
         {
            // Same re-entry guard as on utcStartField, here for sdsEnd.
            if (update)
               return;
            update = true;
            final String text = utcEndField.getText();
            try
            {
               if (text.length() == 0)
                  return;
               long l = Long.parseLong(text);
               Date startDate = new Date(Utilities.toUTC(l));
               sdsEnd.setDate(startDate);
            }
            catch (IllegalArgumentException ex)
            {
               SwingUtilities.invokeLater(new Runnable() {

                  @Override
                  public void run()
                  {
                     utcEndField
                           .setText(text.substring(0, text.length() - 1));
                  }

               });
            }
            finally
            {
               update = false;
            }

         }
      });
      utcEndField.setMinimumSize(dim);
      utcEndField.setMaximumSize(dim);
      utcEndField.setPreferredSize(dim);


      JLabel endLabel = new JLabel("UTC [s]");      
      endLabel.setFont(endLabel.getFont().deriveFont(Font.PLAIN));
      utcEndPanel.add(endLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
      utcEndPanel.add(utcEndField, new GridBagConstraints(0, 1, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

      intervalPanel = new JPanel(new GridBagLayout());
      JLabel sDate = new JLabel("Start Date:");
      JLabel eDate = new JLabel("End Date:");

      intervalPanel.add(sDate, new GridBagConstraints(0, 0, 1, 1, 0, 0.5,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(4,
                  4, 4, 4), 0, 0));
      intervalPanel.add(sdsStart, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.5,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      intervalPanel.add(utcStartPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
            0.5, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 3), 0, 0));
      intervalPanel.add(eDate, new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(4,
                  4, 4, 4), 0, 0));
      intervalPanel.add(sdsEnd, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      intervalPanel.add(utcEndPanel, new GridBagConstraints(2, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 3), 0, 0));

      overlapField = new JTextField();
      overlapField.setDocument(new LongDocument());
      // Default overlap is 10 percent of the window length.
      overlapField.setText(String.valueOf(10));
      overlapField.setMinimumSize(dim);
      overlapField.setMaximumSize(dim);
      overlapField.setPreferredSize(dim);

      moveForwardButton = new JButton(
            IconHelper.createIcon("icons/navigation/Forward16.gif"));
      moveForwardButton.setMargin(new Insets(2, 2, 2, 2));
      moveForwardButton
            .setToolTipText("Move forward in time for the selected window");
      moveForwardButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               long start = Long.parseLong(utcStartField.getText());
               long end = Long.parseLong(utcEndField.getText());
               long overLap = Long.parseLong(overlapField.getText());
               long diff = end - start;
               // Shifts the window forward by its length minus the overlap percentage, so the
               // length stays the same. Example: start 1000, end 1600, overlap 10 gives diff 600
               // and a shift of 600 - 60 = 540, so the new span is 1540 to 2140. The cast drops
               // any fractional second.
               end = end + diff - (long)(diff * overLap / 100.0);
               start = start + diff - (long)(diff * overLap / 100.0);

               utcStartField.setText(String.valueOf(start));
               utcEndField.setText(String.valueOf(end));
               
               setSelectedDateSpan(new DateSpan(new Date(start * 1000), new Date(end * 1000)));
            }
            catch (Exception ex)
            {
            }
         }
      });


      moveBackwardButton = new JButton(
            IconHelper.createIcon("icons/navigation/Back16.gif"));
      moveBackwardButton.setMargin(new Insets(2, 2, 2, 2));
      moveBackwardButton
            .setToolTipText("Move backward in time for the selected window");
      moveBackwardButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               long start = Long.parseLong(utcStartField.getText());
               long end = Long.parseLong(utcEndField.getText());
               long overLap = Long.parseLong(overlapField.getText());
               long diff = end - start;
               // Mirror of the forward shift. Example: start 1000, end 1600, overlap 10 gives a
               // new span of 460 to 1060. The fields are taken as seconds and multiplied by 1000
               // for Date.
               end = end - diff + (long)(diff * overLap / 100.0);
               start = start - diff + (long)(diff * overLap / 100.0);

               utcStartField.setText(String.valueOf(start));
               utcEndField.setText(String.valueOf(end));
               
               setSelectedDateSpan(new DateSpan(new Date(start * 1000), new Date(end * 1000)));
            }
            catch (Exception ex)
            {
            }
         }
      });

      JPanel navigationPanel = new JPanel(new GridBagLayout());
      navigationPanel.add(new JLabel("Time Shifting:"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
      navigationPanel.add(new JLabel("Overlap Time [%]:"),
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));

      navigationPanel.add(overlapField,
            new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
      navigationPanel.add(moveBackwardButton,
            new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
      navigationPanel.add(moveForwardButton,
            new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
      intervalPanel.add(navigationPanel,
            new GridBagConstraints(0, 2, 3, 1, 0, 0, GridBagConstraints.NORTH,
                  GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
      // The shift controls are always built but shown only when requested.
      if (!showNavigationButtons)
         navigationPanel.setVisible(false);

      grabCurrentWindowButton = new JButton("Use Chart Time Interval");
      String tooltip = "<html>Use current chart span as the selected interval"
            + "<br>Remove the zoom, but keep the current start and stop times</html>";
      grabCurrentWindowButton.setToolTipText(tooltip);

      intervalPanel.add(grabCurrentWindowButton, new GridBagConstraints(0, 3,
            3, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(4, 4, 4, 4), 0, 0));
      // Without a listener, the grab button stays hidden and does nothing.
      if (grabCurrentBoundariesListener == null)
         grabCurrentWindowButton.setVisible(false);
      else
         grabCurrentWindowButton
               .addActionListener(grabCurrentBoundariesListener);

      JPanel buttonsPanInterval = new JPanel();
      buttonsPanInterval.setLayout(new GridLayout(1, 2, 20, 4));
      buttonsPanInterval.add(getApplyIntervalButton());
      buttonsPanInterval.add(getCancelIntervalButton());
      intervalPanel.add(buttonsPanInterval, new GridBagConstraints(0, 4, 3, 1,
            0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
            new Insets(4, 4, 4, 4), 0, 0));

      // The UTC fields are always built and kept in sync, but shown only when allowUTCSetting is
      // set.
      utcStartPanel.setVisible(allowUTCSetting);
      utcEndPanel.setVisible(allowUTCSetting);
   }

   /**
    * Initialises the calendar panel containing the DateSpanSelector and,
    * if requested, the "Today" button.
    */
   private void initializeCalendarPanel()
   {
      dss = new DateSpanSelector();
      dss.addPropertyChangeListener("selectedDateSpan",
            new PropertyChangeListener() {
               @Override
               public void propertyChange(PropertyChangeEvent evt)
               {
                  // A calendar selection is committed immediately, without Apply. The buttons are
                  // disabled even when the span was equal and setSelectedDateSpan returned early.
                  // A single day picked while a shift is selected shows that shift of the day.
                  if (selectedShift != null && dss.getSelectedDate() != null)
                  {
                     setSelectedShift(selectedShift, dss.getSelectedDateSpan());
                  }
                  else
                  {
                     setSelectedDateSpan(dss.getSelectedDateSpan());
                  }
                  setButtonsEnabled(false);
               }
            });

      calendarPanel = new JPanel(new GridBagLayout());
      calendarPanel.add(dss, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
                  0, 0, 0), 0, 0));
      if (showNowButton) {
         JButton nowButton = new JButton("Today");
         nowButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // Today selects from the beginning of the current day up to the current time.
               Calendar calendar = Calendar.getInstance();
               DateSpanSelector.normalizeToBeginningOfDay(calendar);
               DateSpan span = new DateSpan(calendar.getTime(), new Date());
               dss.setSelectedDateSpan(span, true);
            }
         });
         calendarPanel.add(nowButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, 
               GridBagConstraints.EAST, GridBagConstraints.NONE,
               new Insets(2, 2, 2, 2), 0, 0));
      }
      if (showShiftButtons)
      {
         morningShiftButton = createShiftButton("Morning", "Morning Shift (7.00 - 15.00)", Shift.MORNING);
         afternoonShiftButton = createShiftButton("Afternoon", "Afternoon Shift (15.00 - 23.00)", Shift.AFTERNOON);
         nightShiftButton = createShiftButton("Night", "Night Shift (23.00 - 7.00)", Shift.NIGHT);
         JPanel shiftButtonPanel = new JPanel(new GridLayout(1, 3, 1, 0));
         Utilities.addToGridPanel(shiftButtonPanel, morningShiftButton, afternoonShiftButton, nightShiftButton);
         shiftButtonPanel.setMaximumSize(new Dimension(220, 25));
         calendarPanel.add(shiftButtonPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0,
               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
               new Insets(1, 0, 1, 0), 0, 0));
      }
   }

   private static final Color SELECTED_COLOR = new Color(0, 190, 0);
   private static final Color NON_SELECTED_COLOR = new Color(237, 230, 194);

   /**
    * A shift button selects its shift of the shown day; pressed again, it selects the whole day.
    * At most one of them is selected.
    */
   private JToggleButton createShiftButton(String text, String tooltip, final Shift shift)
   {
      final JToggleButton button = new JToggleButton(text);
      button.setToolTipText(tooltip);
      button.setMargin(new Insets(2, 1, 2, 1));
      button.setBackground(NON_SELECTED_COLOR);
      button.addActionListener(e -> {
         for (JToggleButton b : new JToggleButton[] { morningShiftButton, afternoonShiftButton, nightShiftButton })
         {
            if (b != button)
            {
               b.setSelected(false);
               b.setBackground(NON_SELECTED_COLOR);
            }
         }
         button.setBackground(button.isSelected() ? SELECTED_COLOR : NON_SELECTED_COLOR);
         setSelectedShift(button.isSelected() ? shift : null, null);
      });
      return button;
   }

   /**
    * Selects the shift (8 h from its start hour), or with null the whole day, of the day on which
    * the span (null: the selected span) starts.
    */
   private void setSelectedShift(Shift shift, DateSpan span)
   {
      selectedShift = shift;
      span = (span == null) ? getSelectedDateSpan() : span;
      Calendar calendar = GregorianCalendar.getInstance();
      calendar.setTime(span.getStartingDate());
      DateSpanSelector.normalizeToBeginningOfDay(calendar);
      if (shift == null)
      {
         span = new DateSpan(calendar.getTime(), 86399999L);
      }
      else
      {
         calendar.set(Calendar.HOUR_OF_DAY, shift.hour);
         span = new DateSpan(calendar.getTime(), 28800000L);
      }
      setSelectedDateSpan(span);
   }

   /**
    * Start hours of the 8-hour shifts.
    */
   private enum Shift
   {
      MORNING(7), AFTERNOON(15), NIGHT(23);

      final int hour;

      Shift(int hour)
      {
         this.hour = hour;
      }
   }

   /**
    * Initialises the recent past panel containing the Spinners and the Radio
    * Buttons.
    */
   private void initializeRecentPanel()
   {
      // Arguments are the initial value, minimum, maximum and step. Minutes start at 10 and hours
      // at 2, both in 1 to 500, and days start at 5 in 1 to 99.
      minModel = new SpinnerNumberModel(10, 1, 500, 1);
      hourModel = new SpinnerNumberModel(2, 1, 500, 1);
      dayModel = new SpinnerNumberModel(5, 1, 99, 1);

      minSpin = new JSpinner(minModel);
      minSpin.setToolTipText("Set Recent Past in Minutes");
      minSpin.setEnabled(false);
      hourSpin = new JSpinner(hourModel);
      hourSpin.setToolTipText("Set Recent Past in Hours");
      hourSpin.setEnabled(false);
      daySpin = new JSpinner(dayModel);
      daySpin.setToolTipText("Set Recent Past in Days");
      group = new ButtonGroup();
      minsRButton = new JRadioButton("Minutes");
      minsRButton.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            // Only SELECTED events act. The ButtonGroup also sends DESELECTED to the previous
            // radio, and that event is ignored.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
               minSpin.setEnabled(true);
               hourSpin.setEnabled(false);
               daySpin.setEnabled(false);
               getApplyRecentPastButton().setEnabled(true);
               getCancelRecentPastButton().setEnabled(true);
            }
         }
      });
      hoursRButton = new JRadioButton("Hours");
      hoursRButton.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
               minSpin.setEnabled(false);
               hourSpin.setEnabled(true);
               daySpin.setEnabled(false);
               getApplyRecentPastButton().setEnabled(true);
               getCancelRecentPastButton().setEnabled(true);
            }
         }
      });
      daysRButton = new JRadioButton("Days");
      daysRButton.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
               minSpin.setEnabled(false);
               hourSpin.setEnabled(false);
               daySpin.setEnabled(true);
               getApplyRecentPastButton().setEnabled(true);
               getCancelRecentPastButton().setEnabled(true);
            }
         }
      });
      group.add(minsRButton);
      group.add(hoursRButton);
      group.add(daysRButton);

      minSpin.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent evt)
         {
            // A change of the spinner enables Apply/Cancel when the span it would produce differs
            // from the committed one.
            if (!calculateRecentPast().equals(getSelectedDateSpan()))
               setButtonsEnabled(true);
         }
      });
      hourSpin.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent evt)
         {
            if (!calculateRecentPast().equals(getSelectedDateSpan()))
               setButtonsEnabled(true);
         }
      });
      daySpin.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent evt)
         {
            if (!calculateRecentPast().equals(getSelectedDateSpan()))
               setButtonsEnabled(true);
         }
      });

      spinPanel = new JPanel(new GridBagLayout());
      spinPanel.add(minsRButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4,
                  4, 4), 0, 0));
      spinPanel.add(hoursRButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4,
                  4, 4), 0, 0));
      spinPanel.add(daysRButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4,
                  4, 4), 0, 0));
      spinPanel.add(minSpin, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4,
                  4, 4, 4), 0, 0));
      spinPanel.add(hourSpin, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4,
                  4, 4, 4), 0, 0));
      spinPanel.add(daySpin, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4,
                  4, 0, 4), 0, 0));

      JPanel buttonsPanRecent = new JPanel();
      buttonsPanRecent.setLayout(new GridLayout(1, 2, 20, 4));
      buttonsPanRecent.add(getApplyRecentPastButton());
      buttonsPanRecent.add(getCancelRecentPastButton());
      spinPanel.add(buttonsPanRecent, new GridBagConstraints(0, 4, 2, 1, 0.0,
            1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
            new Insets(4, 4, 4, 4), 0, 0));
      // Selecting the radio fires its item listener, which enables minSpin and the Recent Past
      // Apply/Cancel buttons.
      minsRButton.setSelected(true);
      daysRButton.setVisible(showDays);
      daySpin.setVisible(showDays);

   }

   /**
    * This method initializes the current component
    * 
    */
   private void initialize()
   {
      initializeIntervalPanel();
      initializeCalendarPanel();
      initializeRecentPanel();

      jtp = new JTabbedPane();

      // Tabs are added in the fixed order Calendar, Interval, Recent Past. setRecentView and
      // setSelectedTabIndex depend on this order.
      if (allowCalendarView)
      {
         jtp.add("Calendar", calendarPanel);
         jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Calendar");
      }
      if (allowSpanView)
      {
         jtp.add("Interval", intervalPanel);
         jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Interval");
      }
      if (allowRecentView)
      {
         jtp.add("Recent Past", spinPanel);
         jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Recent Past");
         jtp.setSelectedComponent(spinPanel);
      }

      this.setLayout(new BorderLayout());
      this.add(jtp, BorderLayout.CENTER);
      // recentView starts as true, so this call switches to the calendar view and commits the
      // calendar's span.
      if (allowCalendarView)
         setRecentView(false, true);
   }

   /**
    * Created on first call, so the date listeners and the layout code share one instance.
    */
   private JButton getApplyIntervalButton()
   {
      if (applyIntervalButton == null)
      {
         applyIntervalButton = new JButton("Apply");
         applyIntervalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
               setSelectedDateSpan(calculateInterval());
            }
         });
         applyIntervalButton.setToolTipText("Apply Date Interval Selection");
      }
      return applyIntervalButton;
   }

   /**
    * Created on first call, so the item listeners and the layout code share one instance.
    */
   private JButton getApplyRecentPastButton()
   {
      if (applyRecentButton == null)
      {
         applyRecentButton = new JButton("Apply");
         applyRecentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
               setSelectedDateSpan(calculateRecentPast());
            }
         });
         applyRecentButton.setToolTipText("Apply Recent Past Selection");
      }
      return applyRecentButton;
   }

   private JButton getCancelIntervalButton()
   {
      if (cancelIntervalButton == null)
      {
         cancelIntervalButton = new JButton("Cancel");
         cancelIntervalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
               // Cancel restores both date editors from the committed span, and their listeners
               // then rewrite the UTC fields.
               sdsStart.setDate(getSelectedDateSpan().getStartingDate());
               sdsEnd.setDate(getSelectedDateSpan().getFinishingDate());
               setButtonsEnabled(false);
            }
         });
         cancelIntervalButton.setToolTipText("Cancel Date Interval Selection");
      }
      return cancelIntervalButton;
   }

   private JButton getCancelRecentPastButton()
   {
      if (cancelRecentButton == null)
      {
         cancelRecentButton = new JButton("Cancel");
         cancelRecentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
               // Cancel resets the spinners to 1 day, 2 hours and 10 minutes, not to the committed
               // span.
               daySpin.getModel().setValue(1);
               hourSpin.getModel().setValue(2);
               minSpin.getModel().setValue(10);
               setButtonsEnabled(false);
            }
         });
         cancelRecentButton.setToolTipText("Cancel Recent Past Selection");
      }
      return cancelRecentButton;
   }

   private DateSpan validate(DateSpan ds)
   {
      // A null span becomes a zero-length span at the current time.
      if (ds == null)
      {
         ds = new DateSpan(new Date(), new Date());
      }
      // If the dates are switched, switch them back.
      if (ds.getStartingDate().after(ds.getFinishingDate()))
      {
         ds = new DateSpan(ds.getFinishingDate(), ds.getStartingDate());
      }

      // If future not allowed, a start in the future turns the interval into
      // the current day up to now, and a finish in the future is cut to now.
      if (!allowFuture)
      {
         if (ds.getStartingDate().getTime() > System.currentTimeMillis())
         {
            Calendar calendar = new GregorianCalendar();
            calendar.set(calendar.get(Calendar.YEAR),
                  calendar.get(Calendar.MONTH),
                  calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            Date start = new Date(calendar.getTimeInMillis());
            ds = new DateSpan(start, new Date());
         }

         // This runs after the start check, so a span adjusted there already ends now and passes
         // unchanged.
         if (ds.getFinishingDate().getTime() > System.currentTimeMillis())
         {
            ds = new DateSpan(ds.getStartingDate(), new Date());
         }
      }
      return ds;
   }

   /**
    * Sets whether you allow the selection of future dates. This property should
    * be set to {@code true} only in cases where you want to set up a profile in
    * the future.
    * 
    * @param allowFuture
    *           true if future dates may be selected
    */
   public void setAllowFuture(boolean allowFuture)
   {
      // Returns early on no change, so the old value passed to firePropertyChange is just the
      // negation.
      if (this.allowFuture == allowFuture)
         return;
      this.allowFuture = allowFuture;
      this.firePropertyChange("allowFuture", !this.allowFuture, this.allowFuture);
   }

   /**
    * Returns a {@code boolean} showing whether the future {@code DateSpan}
    * objects are enabled
    * 
    * @return allowFuture
    */
   public boolean isAllowFuture()
   {
      return allowFuture;
   }

   /**
    * Calculates a {@code DateSpan} for given {@code Date} of start and
    * finishing.
    * 
    * @return a {@code DateSpan} as assembled by the combination of start and
    *         finish
    */
   private DateSpan calculateInterval()
   {
      // The fields hold seconds and are scaled to milliseconds. An empty or non-numeric field
      // makes Long.parseLong throw.
      Date startDate =  new Date(Long.parseLong(utcStartField.getText()) * 1000);
      Date endDate =  new Date(Long.parseLong(utcEndField.getText()) * 1000);
      return new DateSpan(startDate, endDate);
   }

   /**
    * Calculates a {@code DateSpan} comprehending the recent data switches on
    * the currently selected configuration of Radio and Spinner.
    * 
    * @return a {@code DateSpan} as it is set on its recent past spinners
    */
   private DateSpan calculateRecentPast()
   {
      // Only the unit whose radio is selected contributes, and the others count as zero. Example:
      // hours selected with 2 gives (0*24 + 2)*60 + 0 = 120 minutes, which is 7,200,000 ms. The
      // long literal makes the final multiplication use long arithmetic.
      int mins = minsRButton.isSelected() ? minModel.getNumber()
            .intValue() : 0;
      int hours = hoursRButton.isSelected() ? hourModel.getNumber()
            .intValue() : 0;
      int days = daysRButton.isSelected() ? dayModel.getNumber()
            .intValue() : 0;

      long span = ((days * 24 + hours) * 60 + mins) * 60000L;
      long now = System.currentTimeMillis();
      return new DateSpan(new Date(now - span), new Date(now));
   }

   /**
    * Sets the selected {@code DateSpan} on the panel. It fires the
    * PropertyChangeEvent.
    * 
    * @param ds
    *           the {@code DateSpan}
    */
   public void setSelectedDateSpan(DateSpan ds)
   {
      // The span is validated first, then stored before it is distributed, because the
      // sdsStart/sdsEnd and spinner listeners compare against getSelectedDateSpan() and must
      // already see the new value. An equal span returns early, with no redistribution and no
      // event.
      ds = validate(ds);
      if (ds.equals(dateSpan))
         return;
      DateSpan old = dateSpan;
      dateSpan = ds;
      if (debug)
         System.out.println(toString(dateSpan));
      distributeToComponents(ds);

      // This runs after distributeToComponents, because setting spinner values there fires their
      // change listeners, which may have enabled Apply/Cancel again.
      setButtonsEnabled(false);

      // A shift stays selected only while the span is one: 8 h from 7, 15 or 23 o'clock.
      if (selectedShift != null)
      {
         Calendar c = GregorianCalendar.getInstance();
         c.setTime(dateSpan.getStartingDate());
         int hour = c.get(Calendar.HOUR_OF_DAY);
         if (dateSpan.getTimeSpan() != 28800000L || !(hour == Shift.MORNING.hour
               || hour == Shift.AFTERNOON.hour || hour == Shift.NIGHT.hour))
         {
            selectedShift = null;
            for (JToggleButton b : new JToggleButton[] { morningShiftButton, afternoonShiftButton, nightShiftButton })
            {
               b.setSelected(false);
               b.setBackground(NON_SELECTED_COLOR);
            }
         }
      }
      firePropertyChange("selectedDateSpan", old, dateSpan);
   }

   /**
    * This method distributes the {@code DateSpan} information to each managed
    * sub-component.
    * 
    * @param ds
    *           {@code DateSpan} to be distributed
    */
   private void distributeToComponents(DateSpan ds)
   {
      if (ds == null)
         return;
      // Check if we have to update the calendar/interval panel
      if (!isRecentView())
      {
         // Values are compared before setting to avoid redundant selection events from dss, whose
         // listener calls back into setSelectedDateSpan.
         if (!ds.equals(dss.getSelectedDateSpan()))
         {
            dss.setSelectedDateSpan(ds, true);
         }
         if (!ds.getStartingDate().equals(sdsStart.getDate())
               || !ds.getFinishingDate().equals(sdsEnd.getDate()))
         {
            sdsStart.setDate(ds.getStartingDate());
            sdsEnd.setDate(ds.getFinishingDate());
         }
      }
      else
      {
         // Update now the past_spinner
         if (calculateRecentPast().getTimeSpan() != ds.getTimeSpan())
         {
            Date start = ds.getStartingDate();
            Date end = ds.getFinishingDate();
            // Picks the unit from the span length. Over a day selects days, and over an hour
            // selects hours unless days is already chosen. Otherwise the current radio is kept.
            // Example: 150 minutes selects hours with ceil(2.5) = 3, and 2000 minutes selects days
            // with ceil(1.39) = 2.
            double minutes = (end.getTime() - start.getTime()) / (60000d);
            if (minutes > (24 * 60))
            {
               daysRButton.setSelected(true);
            }
            else
            {
               if ((minutes > 60) && !daysRButton.isSelected())
               {
                  hoursRButton.setSelected(true);
               }
            }
            if (daysRButton.isSelected())
            {
               dayModel.setValue((int) Math.ceil(minutes / (24 * 60)));
            }
            else
            {
               if (hoursRButton.isSelected())
               {
                  hourModel.setValue((int) Math.ceil(minutes / 60));
               }
               else
               {
                  if (minsRButton.isSelected())
                  {
                     minModel.setValue((int) Math.ceil(minutes));
                  }
               }
            }
         }
      }
   }

   /**
    * Gets the selected {@code DateSpan} for subscription.
    * 
    * @return current {@code DateSpan}
    */
   public DateSpan getSelectedDateSpan()
   {
      return dateSpan;
   }

   /**
    * Switches between the recent view and the other views, keeping the selected unit of the
    * recent view.
    */
   public void setRecentView(boolean recent)
   {
      setRecentView(recent, hoursRButton.isSelected());
   }

   /**
    * @param recent
    *           Set to {@code true} if you want to show the recent view panel
    * @param hoursSelected
    *           Set to {@code true} if the hours selection is to be active
    *           while in recent view, otherwise the minutes selection is used
    */
   public void setRecentView(boolean recent, boolean hoursSelected)
   {
      if (!allowRecentView)
      {
         recent = false;
      }
      // When the mode is unchanged, only the radio selection is updated. The tabs stay as they are
      // and no event fires.
      if (recentView == recent)
      {
         if (hoursSelected)
         {
            hoursRButton.setSelected(true);
         }
         else
         {
            minsRButton.setSelected(true);
         }
         return;
      }

      // In recent mode every tab except Recent Past is disabled. Otherwise only Recent Past is
      // disabled.
      for (int i = 0; i < jtp.getComponentCount(); i++)
      {
         jtp.setEnabledAt(i, !recent);
      }

      if (allowRecentView)
      {
         // This relies on the tab order used in initialize (Calendar, Interval, Recent Past). With
         // calendar and interval both allowed, the Recent Past tab is at index 2.
         int idx = 0;
         if (allowCalendarView)
            idx++;
         if (allowSpanView)
            idx++;
         jtp.setEnabledAt(idx, recent);
      }

      if (recent)
      {
         jtp.setSelectedComponent(spinPanel);
      }
      else if (allowCalendarView)
      {
         jtp.setSelectedComponent(calendarPanel);
      }
      else if (allowSpanView)
      {
         jtp.setSelectedComponent(intervalPanel);
      }

      // recentView must be updated before setSelectedDateSpan, because distributeToComponents
      // chooses between the calendar/interval editors and the spinners based on isRecentView().
      this.recentView = recent;
      if (recentView)
         setSelectedDateSpan(calculateRecentPast());
      else
         setSelectedDateSpan(dss.getSelectedDateSpan());

      // The radio is selected after the span is committed. Its item listener enables the Recent
      // Past Apply/Cancel buttons.
      if (recent)
      {
         if (hoursSelected)
         {
            hoursRButton.setSelected(true);
         }
         else
         {
            minsRButton.setSelected(true);
         }
      }
      // The old value is simply the negation, which is valid because the early return guarantees
      // that the mode changed.
      this.firePropertyChange("recentView", !recent, recent);
   }

   /**
    * 0 selects minutes, 1 hours and 2 days, and any other value throws. This changes only the
    * radio and does not commit a span.
    */
   public void setSelectedRecentButton(int idx)
   {
      if (idx == 0)
         minsRButton.setSelected(true);
      else
         if (idx == 1)
            hoursRButton.setSelected(true);
         else
            if (idx == 2)
               daysRButton.setSelected(true);
            else
               throw new IllegalArgumentException("Invalid recent button selection request (" + idx + ").");
   }
   
   public void setSelectedTabIndex(int index)
   {
      // Index 2 (Recent Past) is accepted only in recent mode, and 0 or 1 only outside it. Other
      // requests are ignored.
      if ((!recentView && index == 2) || (recentView && index != 2))
         return;
         
      if (index == 0)
         jtp.setSelectedComponent(calendarPanel);
      else if (index == 1)
         jtp.setSelectedComponent(intervalPanel);
      else if (index == 2)
         jtp.setSelectedComponent(spinPanel);
   }
   
   public int getSelectedTabIndex()
   {
      if (jtp.getSelectedComponent() == calendarPanel)
         return 0;
      if (jtp.getSelectedComponent() == intervalPanel)
         return 1;
      if (jtp.getSelectedComponent() == spinPanel)
         return 2;
      
      // Returns -1 when the selected tab is none of the three panels.
      return -1;
   }
   
   /**
    * Sets whether the apply/cancel buttons are enabled. Note that the setting will only take effect if the
    * entire panel is enabled as well.
    *
    * @param b
    *           true to enable the buttons
    */
   public void setButtonsEnabled(boolean b)
   {
      // The flag is kept so that setEnabled can restore the buttons' state when the whole panel is
      // enabled again.
      this.buttonsEnabled = b;
      getApplyIntervalButton().setEnabled(b);
      getCancelIntervalButton().setEnabled(b);      
      getApplyRecentPastButton().setEnabled(b);
      getCancelRecentPastButton().setEnabled(b);         
   }
   
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void setEnabled(boolean b)
   {
      super.setEnabled(b);
      dss.setEnabled(b);
      getApplyIntervalButton().setEnabled(b && buttonsEnabled);
      getCancelIntervalButton().setEnabled(b && buttonsEnabled);
      getApplyRecentPastButton().setEnabled(b && buttonsEnabled);
      getCancelRecentPastButton().setEnabled(b && buttonsEnabled);
      sdsEnd.setEnabled(b);
      sdsStart.setEnabled(b);
      // Each spinner is enabled only when its radio is selected, which matches the item listeners.
      daySpin.setEnabled(b && daysRButton.isSelected());
      hourSpin.setEnabled(b && hoursRButton.isSelected());
      minSpin.setEnabled(b && minsRButton.isSelected());
      moveBackwardButton.setEnabled(b);
      moveForwardButton.setEnabled(b);
      grabCurrentWindowButton.setEnabled(b);
      minsRButton.setEnabled(b);
      hoursRButton.setEnabled(b);
      daysRButton.setEnabled(b);
      utcStartField.setEnabled(b);
      utcEndField.setEnabled(b);
      if (showShiftButtons)
      {
         morningShiftButton.setEnabled(b);
         afternoonShiftButton.setEnabled(b);
         nightShiftButton.setEnabled(b);
      }
   }

   /**
    * Returns whether we are currently in recent view
    * 
    * @return true if we are showing the recent view
    */
   public boolean isRecentView()
   {
      return recentView;
   }

   public void setCompactView(boolean compact)
   {
      // Returns early on no change, so the negated old value in the event is correct.
      if (compactView == compact)
         return;

      sdsStart.setCompactView(compact);
      sdsEnd.setCompactView(compact);

      compactView = compact;
      this.firePropertyChange("compactView", !compact, compact);
   }

   public boolean getCompactView()
   {
      return compactView;
   }

   /**
    * Used only for the debug output in setSelectedDateSpan.
    */
   private String toString(DateSpan ds)
   {
      return "from: " + ds.getStartingDate() + " to: "
            + ds.getFinishingDate() + " spans: " + ds.getTimeSpan();
   }

   /**
    * Returns whether day selection is shown on the interface
    * 
    * @return true if days are shown
    */
   public boolean isShowDays()
   {
      return showDays;
   }

   /**
    * Sets whether day selection is to be shown on the interface
    * 
    * @param showDays
    *           true if days are to be shown
    */
   public void setShowDays(boolean showDays)
   {
      // Returns early on no change, so the negated old value in the event is correct.
      if (this.showDays == showDays)
         return;

      this.showDays = showDays;
      daySpin.setVisible(showDays);
      daysRButton.setVisible(showDays);

      this.firePropertyChange("showDays", !showDays, showDays);
   }

   /**
    * Uses the indicated number of minutes to fill in the Recent Past Panel and
    * selects the resulting {@code DateSpan}.
    * 
    * @param minutes
    *           The recent past span to be used in order to generate a
    *           {@code DateSpan} for the current time
    */
   public void setRecentSpan(int minutes)
   {
      // Spans over 180 minutes are given in whole hours. Example: 200 becomes 3 hours and 210
      // becomes 4 hours by rounding, while 180 stays in minutes.
      if (minutes > 180)
      {
         hoursRButton.setSelected(true);
         hourModel.setValue((int) Math.round(minutes / 60d));
      }
      else
      {
         minsRButton.setSelected(true);
         minModel.setValue(minutes);
      }
      setSelectedDateSpan(calculateRecentPast());
   }

   /**
    * Opens a test frame that prints every committed span. Closing the window exits the JVM.
    */
   public static void main(String[] args)
   {
      final DateSelector ds = new DateSelector();
      ds.addPropertyChangeListener("selectedDateSpan", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            System.out.println(ds.getSelectedDateSpan());
         }
      });

      JFrame frame = new JFrame("DateSelector Test");
      frame.getContentPane().setLayout(new BorderLayout());
      frame.getContentPane().add(ds);
      frame.pack();
      frame.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e)
         {
            System.exit(0);
         }
      });
      frame.setVisible(true);

   }
}
