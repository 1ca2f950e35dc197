/*
 * Shows the engine's live start date, and the time from that date to the end of the selected date
 * span, in four stacked labels. The panel listens to the engine. A non-null new start date updates
 * the date label, while a null one leaves the old text in place. Any change of the selected span
 * recomputes the elapsed time through refresh.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LiveStartDatePanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  private JLabel startDateLabel;
  private JLabel passTimeLabel;
  private final OperationHistoryEngine myEngine;
  private DateFormat formatter = new SimpleDateFormat("HH:mm:ss E MMM dd yyyy");

  public LiveStartDatePanel(OperationHistoryEngine engine)
  {
    myEngine = engine;
    initComponents();
    myEngine.addPropertyChangeListener("liveStartDate", PropertyChangeAdapter.condition(e -> e.getNewValue() != null,
                                                                                       evt -> {
                                                                                         startDateLabel.setText(formatter
                                                                                                                        .format(evt
                                                                                                                                        .getNewValue()));
                                                                                       }));
    myEngine.addPropertyChangeListener("selectedDateSpan", evt -> { refresh(); });
    // Covers a start date that was set before this panel subscribed, because the listener only
    // sees later changes.
    if (myEngine.getLiveStartDate() != null)
    {
      startDateLabel.setText(formatter.format(myEngine.getLiveStartDate()));
    }
  }

  private void initComponents()
  {
    setLayout(new GridBagLayout());
    JLabel titleLabel = new JLabel("Start Time:");
    // Titles are drawn at 1.5 times the default font size and in bold; the value labels get the
    // larger size only.
    titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize() * 1.5f).deriveFont(Font.BOLD));
    add(titleLabel,
        Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 5, 4, 5));
    startDateLabel = new JLabel(String.valueOf(myEngine.getLiveStartDate()));
    startDateLabel.setFont(startDateLabel.getFont().deriveFont(startDateLabel.getFont().getSize() * 1.5f));
    add(startDateLabel,
        Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 5, 4, 5));
    JLabel passTitleLabel = new JLabel("Time Elapsed:");
    passTitleLabel.setFont(passTitleLabel.getFont().deriveFont(passTitleLabel.getFont().getSize() * 1.5f).deriveFont(Font.BOLD));
    add(passTitleLabel,
        Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 5, 4, 5));
    passTimeLabel = new JLabel("N/A");
    passTimeLabel.setFont(passTimeLabel.getFont().deriveFont(passTimeLabel.getFont().getSize() * 1.5f));
    // Only the last label takes vertical weight, which pushes all four labels to the top of the
    // panel.
    add(passTimeLabel,
        Utilities.gbc(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 5, 4, 5));
  }

  /**
   * Rebuilds the elapsed-time text. It runs on each selected-span change and is public, but a
   * start date change alone does not trigger it.
   */
  public void refresh()
  {
    Date date = myEngine.getLiveStartDate();
    if (date == null)
    {
      passTimeLabel.setText("N/A");
    }
    else
    {
      // Whole seconds from the start date to the span's finishing date; a selected span is
      // expected whenever a start date exists.
      long diff = (myEngine.getSelectedDateSpan().getFinishingDate().getTime() - date.getTime()) / 1000;
      StringBuilder time = new StringBuilder();

      // Each unit is taken off in turn and the remainder carried on. For example, 90061 s gives 1
      // day, leaving 3661 s; that gives 1 h, leaving 61 s; that gives 1 min, leaving 1 s. The
      // result reads '1 days 1 h 1 min 1 s'. A negative difference fails every test and shows as 0
      // days 0 h 0 min followed by the negative seconds.
      if (diff >= 86400)
      {
        time.append(diff / 86400).append(" days ");
        diff = diff % 86400;
      }
      else
      {
        time.append("0 days ");
      }

      if (diff >= 3600)
      {
        time.append(diff / 3600).append(" h ");
        diff = diff % 3600;
      }
      else
      {
        time.append("0 h ");
      }
      if (diff >= 60)
      {
        time.append(diff / 60).append(" min ");
        diff = diff % 60;
      }
      else
      {
        time.append("0 min ");
      }
      time.append(diff).append(" s");
      passTimeLabel.setText(time.toString());
    }
  }
}
