/*
 * Shows a preview of a screen component and prints it, or sends it to a logbook, through a new
 * MstPrintForm per button. The caller sets the component and an optional logbook name, then calls
 * showdialog. showdialog captures the component's screen area into myImage, shows it in the scroll
 * pane and enables the matching buttons. Each action button hands the same component, logbook name
 * and image to printForm. The buttons differ in how the printer job is set up and in the boolean
 * passed, and every button disposes the window afterwards.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PrintDialogForm extends JFrame {

    private static final long serialVersionUID = 1L;
    private JPanel jContentPane = null;
    private JButton jButtonDefaultPrinter = null;
    private JButton jButtonDefaultLogbook = null;
    private JButton jButtonPrintDialog = null;
    private JButton jButtonCancel = null;
    /**
     * Component to capture; while it is null the two printer buttons stay disabled.
     */
    private Component myPicture;
    /**
     * Logbook name passed to every print action; a null or empty value leaves the logbook button
     * disabled.
     */
    private String Logbook;
    private JScrollPane jScrollPaneWindow = null;
    private JLabel jLabelWindow = null;
    /**
     * Screen capture made by showdialog; it stays null when no component was set and is then
     * passed to printForm as null.
     */
    private BufferedImage myImage = null;

    public String getDefaultLogbook() {
        return Logbook;
    }

    public Component getPicture() {
        return myPicture;
    }

    public void setDefaultLogbook(String Logbook) {
        this.Logbook = Logbook;
    }

    public void setPicture(Component myPicture) {
        this.myPicture = myPicture;
    }

    /**
     * Call this after setPicture and setDefaultLogbook: only this method enables the buttons. The
     * component must be showing, since getLocationOnScreen throws IllegalComponentStateException
     * otherwise.
     */
    public void showdialog() {

        if (myPicture != null) {
            jButtonDefaultPrinter.setEnabled(true);
            jButtonPrintDialog.setEnabled(true);

            mstSnapshot snapshot = new mstSnapshot();
            // Repaints the component synchronously before the capture so the image holds its
            // current content. The captured rectangle is the component's own screen bounds: a 300
            // by 200 window at (600, 40) is captured as exactly that area.
            myPicture.update(myPicture.getGraphics());
            myImage = snapshot.captureWindow((int) myPicture
                    .getLocationOnScreen().getX(),
                    (int) myPicture.getLocationOnScreen().getY(), myPicture
                            .getWidth(), myPicture.getHeight());

            jLabelWindow.setIcon(new ImageIcon(myImage));
        }
        if ((Logbook != null ) && (!Logbook.equals(""))) {
            // The button label carries the name, so a logbook named A gives "A Logbuch".
            jButtonDefaultLogbook.setText(Logbook + " Logbuch");
            jButtonDefaultLogbook.setEnabled(true);
        }

        setVisible(true);
  }

    private JScrollPane getJScrollPaneWindow() {
        // Creates the label together with the scroll pane, so jLabelWindow exists only after this
        // getter has run. The constructor runs it through getJContentPane before showdialog can
        // reach the label.
        if (jScrollPaneWindow == null) {
            jLabelWindow = new JLabel();
            jLabelWindow.setText("");
            jScrollPaneWindow = new JScrollPane();
            jScrollPaneWindow.setBounds(new Rectangle(15, 12, 361, 237));
            jScrollPaneWindow.setViewportView(jLabelWindow);
        }
        return jScrollPaneWindow;
    }

    public static void main(String[] args) {
        // The picture is a shown window, as the framework's Datei > Drucken hands in its frame.
        JFrame window = new JFrame("Druckbeispiel");
        window.add(new JLabel("Druckbeispiel", JLabel.CENTER));
        window.setBounds(600, 40, 300, 200);
        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        window.setVisible(true);
        PrintDialogForm myPrinter = new PrintDialogForm();
        myPrinter.setPicture(window);
        // An optional first argument becomes the logbook name, which enables the logbook button.
        if (args.length > 0) {
            myPrinter.setDefaultLogbook(args[0]);
        }
        myPrinter.showdialog();
    }

    /**
     * This is the default constructor
     */
    public PrintDialogForm() {
        super();
        initialize();
    }

    /**
     * This method initializes this
     *
     * @return void
     */
    private void initialize() {
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("/resources/Print.gif")));
        // The null layout below places every child by absolute bounds that suit this fixed 556 by
        // 283 size. For example, the buttons at x 397 with width 145 end at 542.
        this.setResizable(false);
        this.setSize(556, 283);
        this.setContentPane(getJContentPane());
        this.setTitle("Druckvorschau");
        this
                .setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
    }

    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(null);
            jContentPane.add(getJButtonDefaultPrinter(), null);
            jContentPane.add(getJButtonDefaultLogbook(), null);
            jContentPane.add(getJButtonPrintDialog(), null);
            jContentPane.add(getJButtonCancel(), null);
            jContentPane.add(getJScrollPaneWindow(), null);
        }
        return jContentPane;
    }

    /**
     * This method initializes jButtonDefaultPrinter
     *
     * @return javax.swing.JButton
     */
    private JButton getJButtonDefaultPrinter() {
        // The button is created once; later calls return the same instance, which showdialog
        // enables when a component is set.
        if (jButtonDefaultPrinter == null) {
            try {
                jButtonDefaultPrinter = new JButton();
                jButtonDefaultPrinter.setBounds(397, 76, 145, 17);
                jButtonDefaultPrinter.setText("Standard-Drucker");
                jButtonDefaultPrinter.setEnabled(false);
                jButtonDefaultPrinter
                        .addActionListener(new ActionListener() {
                            public void actionPerformed(
                                    ActionEvent e) {

                                // Uses the job's default page format and prints without any
                                // dialog. A PrinterException is shown to the user, while an
                                // IOException only gives a stack trace. The window is disposed
                                // either way.
                                MstPrintForm myPrinter = new MstPrintForm();

                                myPrinter.pageformat = myPrinter.pjob
                                        .defaultPage();
                                myPrinter.pjob.setCopies(myPrinter.pjob
                                        .getCopies());
                                myPrinter.pjob.setPrintable(myPrinter);
                                try {
                                    myPrinter.printForm(myPicture, Logbook,
                                            false, myImage);
                                } catch (PrinterException e1) {
                                    e1.printStackTrace();
                                    JOptionPane.showMessageDialog(PrintDialogForm.this,
                                            "Drucken fehlgeschlagen: " + e1.getMessage(),
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                dispose();
                            }
                        });

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jButtonDefaultPrinter;
    }

    /**
     * This method initializes jButtonDefaultLogbook
     *
     * @return javax.swing.JButton
     */
    private JButton getJButtonDefaultLogbook() {
        if (jButtonDefaultLogbook == null) {
            try {
                jButtonDefaultLogbook = new JButton();
                jButtonDefaultLogbook.setBounds(397, 97, 145, 17);

                jButtonDefaultLogbook.setText("Standard-Logbuch");
                jButtonDefaultLogbook.setEnabled(false);
                jButtonDefaultLogbook
                        .addActionListener(new ActionListener() {
                            public void actionPerformed(
                                    ActionEvent e) {

                                // The only action that passes true as the boolean. No page format
                                // or Printable is set up here, and an IOException is the failure
                                // shown to the user.
                                MstPrintForm myPrinter = new MstPrintForm();
                                    try {
                                        myPrinter.printForm(myPicture, Logbook,
                                                true, myImage);
                                    } catch (PrinterException e1) {
                                        e1.printStackTrace();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                        JOptionPane.showMessageDialog(PrintDialogForm.this,
                                                "Logbuch konnte nicht geschrieben werden: " + e1.getMessage(),
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                                    }

                                dispose();
                            }
                        });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jButtonDefaultLogbook;
    }

    /**
     * This method initializes jButtonPrintDialog
     *
     * @return javax.swing.JButton
     */
    private JButton getJButtonPrintDialog() {
        if (jButtonPrintDialog == null) {
            try {
                jButtonPrintDialog = new JButton();
                jButtonPrintDialog.setBounds(397, 118, 145, 17);
                jButtonPrintDialog.setText("Druckeinstellungen");
                jButtonPrintDialog.setEnabled(false);
                jButtonPrintDialog
                        .addActionListener(new ActionListener() {
                            public void actionPerformed(
                                    ActionEvent e) {

                                MstPrintForm myPrinter = new MstPrintForm();

                                    // The page format and job options steps both have to return
                                    // true before anything prints. If either returns false, the
                                    // window still closes.
                                    if (myPrinter.setupPageFormat()) {
                                        if (myPrinter.setupJobOptions()) {
                                            try {
                                                myPrinter.printForm(
                                                        myPicture, Logbook,
                                                        false, myImage);
                                            } catch (PrinterException e1) {
                                                e1.printStackTrace();
                                                JOptionPane.showMessageDialog(PrintDialogForm.this,
                                                        "Drucken fehlgeschlagen: " + e1.getMessage(),
                                                        "Fehler", JOptionPane.ERROR_MESSAGE);
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }

                                dispose();
                            }
                        });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return jButtonPrintDialog;
    }

    /**
     * This method initializes jButtonCancel
     *
     * @return javax.swing.JButton
     */
    private JButton getJButtonCancel() {
        if (jButtonCancel == null) {
            try {
                jButtonCancel = new JButton();
                jButtonCancel.setBounds(417, 168, 99, 22);
                jButtonCancel.setText("Abbrechen");
                jButtonCancel
                        .addActionListener(new ActionListener() {
                            public void actionPerformed(
                                    ActionEvent e) {

                                // Closes the preview without printing.
                                dispose();
                            }
                        });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return jButtonCancel;
    }
}
