/*
 * Asks the user, in a modal dialog, where the operation history calculation should start. One
 * dialog instance is created on first use and kept in a static field. showDialog resets its
 * result, shows the dialog and blocks until a button or the window close disposes it, then returns
 * the chosen date. A null result means either 'use the recent timespan' or a closed window, and
 * isCancelled tells these two apart.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.DateTimeSelector;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

@AutoScalable
public class LiveStarterDialog extends JDialog
{

  private static final long serialVersionUID = 1L;

  private JPanel contentPanel;

  private DateTimeSelector selector;

  private JButton useRecentHistoryButton;

  private JButton confirmButton;

  private JButton nowButton;
  /**
   * Result of the last showing; null for the recent-timespan choice or when nothing was chosen.
   */
  private Date utc = null;
  /**
   * Stays true unless one of the three buttons is pressed, so closing the window counts as
   * cancelling.
   */
  private boolean cancelled = true;

  /**
   * Shared instance; the parent passed on later calls is ignored.
   */
  private static LiveStarterDialog editor;

  private LiveStarterDialog(JFrame parent)
  {
    super(parent);
    initialize();
  }

  private void initialize()
  {
    setSize(430, 220);
    setTitle("Live Starter");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setLocationRelativeTo(getParent());
    // Being modal makes setVisible in showDialog block until dispose is called.
    setModal(true);
    setContentPane(getContentPanel());
  }

  private JPanel getContentPanel()
  {
    if (contentPanel == null)
    {
      contentPanel = new JPanel(new GridBagLayout());
      JTextArea area = new JTextArea();
      area.setEditable(false);
      area.setBackground(getBackground());
      area.setWrapStyleWord(true);
      area.setLineWrap(true);
      area.setText("Please select the start date from which you want to calculate the operation history,"
                   + " or press 'Use Recent Timespan' to use the recent timespan selector to configure the calculation range.");
      contentPanel.add(area, Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 14, 5, 14));
      selector = new DateTimeSelector();
      selector.setYearRange(1990, 40);
      contentPanel.add(selector, Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 14, 5, 14));
      confirmButton = new JButton("Confirm Start Date");
      confirmButton.addActionListener(e -> {
        utc = selector.getDate();
        cancelled = false;
        dispose();
      });
      useRecentHistoryButton = new JButton("Use Recent Timespan");
      useRecentHistoryButton.addActionListener(e -> {
        utc = null;
        cancelled = false;
        dispose();
      });
      nowButton = new JButton("Now");
      nowButton.addActionListener(e -> {
        utc = new Date();
        cancelled = false;
        dispose();
      });
      JPanel buttonPanel = new JPanel(new GridBagLayout());
      buttonPanel.add(nowButton, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 5));
      buttonPanel.add(confirmButton, Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 0, 5));
      buttonPanel.add(useRecentHistoryButton, Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
      contentPanel.add(buttonPanel, Utilities.gbc(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 10, 14, 10, 14));
    }
    return contentPanel;

  }

  /**
   * Reads the shared instance, so it only has meaning after showDialog has run at least once.
   */
  public static boolean isCancelled()
  {
    return editor.cancelled;
  }

  public static Date showDialog(JFrame parent, boolean reset)
  {
    if (editor == null)
    {
      editor = new LiveStarterDialog(parent);
    }
    // Reset before showing, so a previous answer cannot carry over into this one.
    editor.utc = null;
    editor.cancelled = true;
    if (reset)
    {
      // Without a reset, the selector keeps the date picked last time.
      editor.selector.setDate(new Date());
    }
    editor.setVisible(true);
    return editor.utc;
  }

}
