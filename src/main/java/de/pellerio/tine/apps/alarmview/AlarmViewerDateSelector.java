/*
 * Panel that offers two ways to pick a date span and keeps them in sync: a calendar tab backed by
 * a DateSpanSelector, and an interval tab with start and end date selectors plus hour and minute
 * fields. The value that counts is dateSpan. setSelectedDateSpan validates its input, stores it,
 * pushes it into every sub-component through distributeToComponents and then fires a
 * "selectedDateSpan" property change. A calendar selection is applied at once. Edits on the
 * interval tab only enable the Apply and Cancel buttons: Apply builds a span from the fields, and
 * Cancel restores the fields from the stored span.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.SimpleDateSelector;
import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.components.util.FontHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class AlarmViewerDateSelector extends JPanel {
  private static final long        serialVersionUID = 1L;

  private SimpleDateSelector       sdsStart         = null;
  private SimpleDateSelector       sdsEnd           = null;

  private TimeSelector             startTimeSelector;
  private TimeSelector             endTimeSelector;

  private DateSpanSelector         dss              = null;

  private DateSpan                 dateSpan         = null;

  private JTabbedPane              jtp              = null;

  private JPanel                   calendarPanel    = null;
  private JPanel                   intervalPanel    = null;

  private JButton                  applyIntervalButton;
  private JButton                  cancelIntervalButton;

  /**
   * Integer document whose range is set to 0..23 for an hour field or 0..59 for a minute field.
   */
  private static class TimeDocument extends IntegerDocument {
    private static final long serialVersionUID = 1L;

    TimeDocument(final boolean hour) {
      super();
      this.setMinValue(0);
      if (hour) {
        this.setMaxValue(23);
      }
      else {
        this.setMaxValue(59);
      }
    }

    @Override
    protected Number parseNumber(String src) {
      // Text the parent cannot turn into a number, where it returns null, is mapped to 0, so
      // getValue never has to handle null.
      Number n = super.parseNumber(src);
      if(n==null) {
        return 0;
        
      }
      return n;
    }

    /**
     * @return the hour or minute typed, 0 for an empty field
     */
    public Integer getValue() {
      try {
        // Parses the whole current text of the document, so an empty field yields 0.
        return parseNumber(getText(0, getLength())).intValue();
      } catch (javax.swing.text.BadLocationException e) {
        return 0;
      }
    }

  }

  /**
   * Two-digit hour or minute field. Any key activity enables Apply and Cancel, and losing focus or
   * pressing Enter normalizes the text through reset.
   */
  private class TimeField extends JTextField {

    private static final long serialVersionUID = 1L;
    
    private final boolean hour;
    private final boolean start;

    TimeField(final boolean hour, final boolean start) {
      super("00");
      this.hour=hour;
      this.start=start;
      this.setDocument(new TimeDocument(hour));
      // All three key events enable the buttons, including keys that leave the text unchanged.
      this.addKeyListener(new KeyListener() {

        @Override
        public void keyPressed(KeyEvent event) {
          setButtonsEnabled(true);
        }

        @Override
        public void keyReleased(KeyEvent event) {
          setButtonsEnabled(true);
        }

        @Override
        public void keyTyped(KeyEvent event) {
          setButtonsEnabled(true);
        }
      });
      this.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          reset();
        }
      });
      this.addActionListener(e->reset());
      Utilities.setFixedSize(this, new Dimension(20, 20));
    }
    
    // pads a single digit with a leading zero, fills an empty field with the range boundary
    void reset() {
      String text = this.getText();
      // A blank end field gets the upper boundary, so a blank end hour and minute give 23:59,
      // which calculateInterval turns into 23:59:59.999. A blank start field gives 00.
      if(text.isEmpty()) {
        if(start) {
          this.setText("00");
        } else if(hour) {
          this.setText("23"); 
        } else {
          this.setText("59"); 
        }
      }else if(text.length()==1) {
        this.setText("0"+text);
      }
    }
  }

  /**
   * Hour and minute fields laid out as "Hour"/"Min" labels above an "HH : MM" row.
   */
  private class TimeSelector extends JPanel {

    private static final long serialVersionUID = 1L;
    private TimeField         hour;
    private TimeField         minute;

    TimeSelector(final boolean start) {
      super();
      this.setLayout(new GridBagLayout());
      hour = new TimeField(true, start);
      minute = new TimeField(false, start);

      JLabel hourLabel = new JLabel("Hour");
      hourLabel.setFont(FontHelper.getFontWithStyle(Font.PLAIN, hourLabel.getFont()));
      JLabel minuteLabel = new JLabel("Min");
      minuteLabel.setFont(FontHelper.getFontWithStyle(Font.PLAIN, minuteLabel.getFont()));
      this.add(hourLabel, Utilities.gbc(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 2, 1, 0));
      this.add(minuteLabel, Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 2, 1, 0));

      this.add(hour, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 0, 1, 2));

      this.add(new JLabel(":"), Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1, 0, 1, 0));
      this.add(minute, Utilities.gbc(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 2, 1, 4));
      // setDocument in TimeField replaces the document that held the initial "00", so both fields
      // start empty. This reset fills them with 00 for the start selector and 23/59 for the end
      // selector.
      reset();
    }

    public void reset() {
      hour.reset();
      minute.reset();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
      // Propagates the state to both fields, since disabling only the panel would leave them
      // editable.
      hour.setEnabled(enabled);
      minute.setEnabled(enabled);
      super.setEnabled(enabled);
    }
  }

  public AlarmViewerDateSelector() {
    initialize();
  }

  private void initializeIntervalPanel() {
    sdsStart = new SimpleDateSelector(1970, 60);
    startTimeSelector = new TimeSelector(true);
    // Shared by both date selectors. It enables the buttons only when the picked dates differ from
    // the stored span. The time fields are not compared here; they enable the buttons through
    // their own key listeners.
    PropertyChangeListener listener = (evt) -> {
      DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(), sdsEnd.getDate());
      if (!selectedDateSpan.equals(getSelectedDateSpan())) {
        getApplyIntervalButton().setEnabled(true);
        getCancelIntervalButton().setEnabled(true);
      }
    };
    sdsStart.addPropertyChangeListener("date", listener);
    sdsStart.setBorder(null);
    sdsStart.setCompactView(false);

    sdsEnd = new SimpleDateSelector(1970, 60);
    endTimeSelector = new TimeSelector(false);
    sdsEnd.addPropertyChangeListener("date", listener);
    sdsEnd.setBorder(null);
    sdsEnd.setCompactView(false);

    intervalPanel = new JPanel(new GridBagLayout());
    JLabel sDate = new JLabel("Start Date:");
    JLabel eDate = new JLabel("End Date:");
    intervalPanel.add(sDate, Utilities.gbc(0, 0, 1, 1, 0.0, 0.5, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 4));
    intervalPanel.add(startTimeSelector, Utilities.gbc(1, 0, 1, 1, 0.0, 0.5, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));
    intervalPanel.add(sdsStart, Utilities.gbc(2, 0, 1, 1, 1.0, 0.5, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));

    intervalPanel.add(eDate, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 4));
    intervalPanel.add(endTimeSelector, Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));
    intervalPanel.add(sdsEnd, Utilities.gbc(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));

    JPanel buttonsPanInterval = new JPanel();
    buttonsPanInterval.setLayout(new GridLayout(1, 2, 20, 4));
    buttonsPanInterval.add(getApplyIntervalButton());
    buttonsPanInterval.add(getCancelIntervalButton());
    // Row 3 spans all three columns, and weighty 1.0 pushes the button row to the bottom of the
    // tab.
    intervalPanel.add(buttonsPanInterval, Utilities.gbc(0, 3, 3, 1, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, 4));
  }

  private void initializeCalendarPanel() {
    dss = new DateSpanSelector();
    // A calendar pick is applied at once. Disabling the buttons afterwards also covers the case
    // where the span was unchanged and setSelectedDateSpan returned early.
    dss.addPropertyChangeListener("selectedDateSpan", (evt) -> {
      setSelectedDateSpan(dss.getSelectedDateSpan());
      setButtonsEnabled(false);
    });
    calendarPanel = new JPanel(new BorderLayout());
    calendarPanel.add(dss, BorderLayout.CENTER);
  }

  /**
   * This method initializes this panel.
   */
  private void initialize() {
    initializeIntervalPanel();
    initializeCalendarPanel();
    jtp = new JTabbedPane();
    jtp.add("Calendar", calendarPanel);
    // getComponentCount() - 1 is the index of the tab just added.
    jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Calendar");
    jtp.add("Interval", intervalPanel);
    jtp.setToolTipTextAt(jtp.getComponentCount() - 1, "Interval");

    this.setLayout(new BorderLayout());
    this.add(jtp, BorderLayout.CENTER);
  }

  /**
   * Created lazily because it is reached from initializeIntervalPanel, setButtonsEnabled and
   * setEnabled.
   */
  private JButton getApplyIntervalButton() {
    if (applyIntervalButton == null) {
      applyIntervalButton = new JButton("Apply");
      applyIntervalButton.addActionListener((e) -> {
        setSelectedDateSpan(calculateInterval());
      });
      applyIntervalButton.setToolTipText("Apply Date Interval Selection");
    }
    return applyIntervalButton;
  }

  private JButton getCancelIntervalButton() {
    if (cancelIntervalButton == null) {
      cancelIntervalButton = new JButton("Cancel");
      cancelIntervalButton.addActionListener((e) -> {
        // Rolls the interval fields back to the stored span and disables the buttons again.
        sdsStart.setDate(getSelectedDateSpan().getStartingDate());
        sdsEnd.setDate(getSelectedDateSpan().getFinishingDate());
        setTime(getSelectedDateSpan());
        setButtonsEnabled(false);
      });
      cancelIntervalButton.setToolTipText("Cancel Date Interval Selection");
    }
    return cancelIntervalButton;
  }

  /**
   * A null span becomes now..now, and a reversed span is swapped. For example, a start of the 5th
   * with a finish of the 3rd gives the 3rd..5th.
   */
  private DateSpan validate(DateSpan ds) {
    if (ds == null) {
      ds = new DateSpan(new Date(), new Date());
    }
    if (ds.getStartingDate().after(ds.getFinishingDate())) {
      ds = new DateSpan(ds.getFinishingDate(), ds.getStartingDate());
    }
    return ds;
  }

  /**
   * The start is set to hh:mm:00.000 and the end to hh:mm:59.999, so the end minute is included.
   * For example, an end of 14:30 gives 14:30:59.999. One Calendar instance is reused, and every
   * field it uses is set again before the second read.
   */
  private DateSpan calculateInterval() {
    Calendar calendar = new GregorianCalendar();
    int hour = ((TimeDocument)startTimeSelector.hour.getDocument()).getValue().intValue();
    int minute = ((TimeDocument)startTimeSelector.minute.getDocument()).getValue().intValue();
    calendar.set(sdsStart.getYear(), sdsStart.getMonth(), sdsStart.getDay(), hour, minute, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date start = new Date(calendar.getTimeInMillis());
    hour = ((TimeDocument)endTimeSelector.hour.getDocument()).getValue().intValue();
    minute = ((TimeDocument)endTimeSelector.minute.getDocument()).getValue().intValue();
    calendar.set(sdsEnd.getYear(), sdsEnd.getMonth(), sdsEnd.getDay(), hour, minute, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    Date end = new Date(calendar.getTimeInMillis());
    return new DateSpan(start, end);
  }

  /**
   * Does nothing when the validated span equals the stored one. dateSpan is assigned before
   * distribution, so if updating the calendar makes it fire its change, the listener's re-entrant
   * call finds an equal span and returns early.
   */
  public void setSelectedDateSpan(DateSpan ds) {
    ds = validate(ds);
    if (ds.equals(dateSpan)) {
      return;
    }
    DateSpan old = dateSpan;
    dateSpan = ds;
    distributeToComponents(ds);
    setButtonsEnabled(false);
    firePropertyChange("selectedDateSpan", old, dateSpan);
  }

  private void distributeToComponents(DateSpan ds) {
    if (ds == null) {
      return;
    }
    // Only components whose values differ are updated, which avoids needless change events from
    // them.
    if (!ds.equals(dss.getSelectedDateSpan())) {
      dss.setSelectedDateSpan(ds, true);
    }
    if (!ds.getStartingDate().equals(sdsStart.getDate()) || !ds.getFinishingDate().equals(sdsEnd.getDate())) {
      sdsStart.setDate(ds.getStartingDate());
      sdsEnd.setDate(ds.getFinishingDate());
    }
    setTime(ds);
  }

  /**
   * Writes the span's start and finish times into the four fields, zero-padded in the default time
   * zone. For example, 7:05 becomes "07" and "05".
   */
  private void setTime(final DateSpan span) {
    Calendar c = new GregorianCalendar();
    c.setTime(span.getStartingDate());
    String t = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
    if (t.length() == 1) {
      t = "0" + t;
    }
    startTimeSelector.hour.setText(t);
    t = String.valueOf(c.get(Calendar.MINUTE));
    if (t.length() == 1) {
      t = "0" + t;
    }
    startTimeSelector.minute.setText(t);
    c.setTime(span.getFinishingDate());
    t = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
    if (t.length() == 1) {
      t = "0" + t;
    }
    endTimeSelector.hour.setText(t);
    t = String.valueOf(c.get(Calendar.MINUTE));
    if (t.length() == 1) {
      t = "0" + t;
    }
    endTimeSelector.minute.setText(t);
  }

  public DateSpan getSelectedDateSpan() {
    return dateSpan;
  }

  /**
   * Remembers the last requested button state so that setEnabled(true) re-enables Apply and Cancel
   * only if they were active before the panel was disabled.
   */
  private boolean buttonsEnabled = false;

  public void setButtonsEnabled(boolean enable) {
    buttonsEnabled = enable;
    getApplyIntervalButton().setEnabled(enable);
    getCancelIntervalButton().setEnabled(enable);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    getApplyIntervalButton().setEnabled(enabled && buttonsEnabled);
    getCancelIntervalButton().setEnabled(enabled && buttonsEnabled);
    // The whole panel's enabled state is forwarded to the calendar, both date selectors and both
    // time selectors.
    Arrays.asList(dss, sdsEnd, sdsStart, startTimeSelector, endTimeSelector).forEach((c) -> c.setEnabled(enabled));
  }

}
