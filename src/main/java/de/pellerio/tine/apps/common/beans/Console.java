/*
 * Mirrors everything written to System.out and System.err into a single shared dialog with a
 * read-only text area. The first getInstance call builds the dialog and swaps both standard
 * streams for MyPrintStream wrappers that still write to the previous streams. Each chunk written
 * is then appended to the text area on the Swing event thread, and stderr output also shows the
 * dialog and brings it to the front. destroy puts the saved streams back.
 */
package de.pellerio.tine.apps.common.beans;

import java.awt.GridBagConstraints;

import javax.swing.SwingUtilities;

/**
 * Console is an utility dialog, which will be
 * shown in case of some unusual situations to
 * output some debug information, which can be
 * traced during the output. It captures effectively
 * all stdout and stderr output.
 */
public class Console extends javax.swing.JDialog
{  
    private static final long serialVersionUID = 1L;

    private javax.swing.JPanel contentPanel;
    private javax.swing.JTextArea textArea;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JButton clearButton;

    private static Console instance;

    /**
     * Demo entry point: once the console exists, the stack trace goes to the wrapped System.err,
     * so the dialog pops up showing it.
     */
    public static void main(String[] args)
    {
        getInstance(null, "console");
        Exception e = new Exception();
        e.printStackTrace();
    }

    /**
     * The parent frame is used only on the first call, when the single instance is built; later
     * calls just change the title of the existing dialog.
     */
    public static final Console getInstance(javax.swing.JFrame parent, String title)
    {
        if (instance == null)
        {
            instance = new Console(parent, title);
        }
        instance.setTitle(title);
        
        return instance;
    }

    private java.text.DateFormat dateFormat;
    /**
     * Produces the "[HH:mm:ss] " prefix, e.g. "[14:05:09] ". The SimpleDateFormat is created on
     * first use and shared, and the method is synchronized because that class must not be used by
     * several threads at once.
     */
    private synchronized String formatDate(java.util.Date date)
    {
        if (dateFormat == null)
        {
            dateFormat = new java.text.SimpleDateFormat("HH:mm:ss");
        }
        return "[" + dateFormat.format(date) + "] ";
    }

    /**
     * Wraps a previous standard stream: bytes still reach the wrapped stream, and a copy goes to
     * the dialog. popup is true only for stderr.
     */
    private class MyPrintStream extends java.io.PrintStream
    {
        private boolean popup;

        public MyPrintStream(java.io.PrintStream prs, boolean popup)
        {
            super(prs);
            this.popup = popup;
        }
        
        public void write(byte[] b) throws java.io.IOException
        {
            super.write(b);
        }
        
        /**
         * Each chunk is decoded with the platform default charset and appended as it comes, with
         * no newline added. Both the append and the popup are posted with invokeLater, so writing
         * threads never touch Swing components directly.
         */
        public void write(byte buf[], int off, int len)
        {
            super.write(buf, off, len);
            final String text = new String(buf, off, len);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    appendMessage(text);
                }
            });
            if (popup)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        setVisible(true);
                        toFront();
                    }
                });
            }
        }
    
        public void write(int b)
        {
            super.write(b);
        }
        
        /**
         * Only Throwable arguments get the time prefix; all other values are printed unchanged.
         */
        public void println(Object obj)
        {
            if (obj instanceof Throwable)
            {
                super.print(formatDate(new java.util.Date()));
            }
            super.println(obj);
        }
    };
    
    /**
     * initialize runs before initializeStreams, so the text area exists before any redirected
     * output can reach appendMessage.
     */
    private Console(javax.swing.JFrame parent, String title)
    {
        super(parent);
        initialize();
        initializeStreams();
        setTitle(title);
    }

    private java.io.PrintStream out;
    private java.io.PrintStream err;

    /**
     * Saves the current streams so destroy can restore them, then installs the wrappers. stderr is
     * the only one that pops the dialog up.
     */
    private void initializeStreams()
    {
        out = System.out;
        err = System.err;
        
        System.setOut(new MyPrintStream(System.out, false));
        System.setErr(new MyPrintStream(System.err, true));
    }

    public void destroy()
    {
        System.setOut(out);
        System.setErr(err);
    }

    public void clear()
    {
        getTextArea().setText("");
    }
    
    /**
     * Public entry that adds the time prefix; the private overload then adds the trailing newline
     * and scrolls.
     */
    public synchronized void reportMessage(String message, java.util.Date date)
    {
        reportMessage(formatDate(date) + message);
    }
    
    private void reportMessage(String message)
    {
        // Setting the vertical scroll bar to its maximum keeps the newest line in view.
        getTextArea().append(message + "\n");
        javax.swing.BoundedRangeModel model = getScrollPane().getVerticalScrollBar().getModel();
        model.setValue(model.getMaximum());
    }
    
    /**
     * Used by the stream wrappers. Text is added as written, so line breaks come only from the
     * output itself.
     */
    public void appendMessage(String message)
    {
        getTextArea().append(message);
        javax.swing.BoundedRangeModel model = getScrollPane().getVerticalScrollBar().getModel();
        model.setValue(model.getMaximum());
    } 

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize()
    {
        this.setSize(500, 500);
        this.setTitle("Console");
        // Hiding instead of disposing keeps the single instance usable for later output and
        // popups.
        this.setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
        this.setContentPane(getContentPanel());
        setLocationRelativeTo(getParent());
    }

    /**
     * This method initializes contentPanel
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getContentPanel()
    {
        if (contentPanel == null)
        {
            contentPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
            // Row 0: the scroll pane takes all extra space (weights 1.0, fill BOTH). Row 1: the
            // Clear button keeps its preferred size and sits at the right edge. The outer margin
            // is 11 and the gap between the rows is 5.
            contentPanel.add(getScrollPane(),
                    new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new java.awt.Insets(11, 11, 5, 11), 0, 0));
            contentPanel.add(getClearButton(),
                    new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                            GridBagConstraints.NONE, new java.awt.Insets(5, 11, 11, 11), 0, 0));
        }
        return contentPanel;
    }

    /**
     * This method initializes clearButton
     * 
     * @return javax.swing.JButton
     */
    private javax.swing.JButton getClearButton()
    {
        if (clearButton == null)
        {
            clearButton = new javax.swing.JButton("Clear Console");
            clearButton.setToolTipText("Clear the Console Window of All Messages");
            clearButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    // Same effect as clear().
                    getTextArea().setText("");
                }
            });
        }
        return clearButton;
    }

    /**
     * This method initializes scrollPane
     * 
     * @return javax.swing.JScrollPane
     */
    private javax.swing.JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new javax.swing.JScrollPane(getTextArea());
        }
        return scrollPane;
    }

    /**
     * This method initializes textArea
     * 
     * @return javax.swing.JTextArea
     */
    private javax.swing.JTextArea getTextArea()
    {
        if (textArea == null)
        {
            textArea = new javax.swing.JTextArea();
            textArea.setWrapStyleWord(true);
            textArea.setBackground(new java.awt.Color(255, 255, 200));
            textArea.setEditable(false);
        }
        return textArea;
    }

}
