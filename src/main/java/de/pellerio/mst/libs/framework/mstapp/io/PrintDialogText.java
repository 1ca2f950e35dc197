/*
 * Shows a preview of text lines in a list, then prints them or writes them to a logbook file
 * through a new MstPrintText per action. Setters store the lines, headline, page line, fonts and
 * logbook name. showdialog copies these into the list and labels and enables the buttons that have
 * something to work with. The listeners read the fields when clicked, so a setter called after
 * showdialog changes what is printed but not what is shown. Every button, including cancel,
 * disposes the window.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PrintDialogText extends JFrame {
    
    private static final long serialVersionUID = 1L;
    private JPanel jContentPane = null;
    private JScrollPane jScrollPane = null;  
    private JList jList	= null;
    private JLabel jLabelPageHeader = null;
    private JLabel jLabelHeader = null;
    private JButton jButtonDefaultPrinter = null;
    private JButton jButtonPrintDialog = null;
    private JButton jButtonCancel = null;
    /**
     * Lines to show and print. A null array shows a placeholder and keeps the printer buttons
     * disabled. An empty array enables them but prints no page.
     */
    private String []Buffer; 
    private String HeadLine;
    private String PageLine;
    private String FontName = "Tahoma";
    private String Logbook;    
    /**
     * Sizes in points. The preview uses them directly, while MstPrintText multiplies them by 4
     * under a quarter scale, so a size of 14 appears at 14 points in both.
     */
    private int HeaderFontSize = 10;
    private int TextFontSize = 10;
	private JButton jButtonDefaultLogBook = null;



    public String getDefaultLogbook() {
        return Logbook;
    }
	public String getFontName() {
		return FontName;
	}
	public int getHeaderFontSize() {
		return HeaderFontSize;
	}
	public String getHeadLine() {
    	return HeadLine;
    }
	public String getPageLine() {
		return PageLine;
	}
	public String[] getText() {
		return Buffer;
	}
	public int getTextFontSize() {
		return TextFontSize;
	}

    public void setDefaultLogbook(String Logbook) {
        this.Logbook = Logbook;
    }
    public void setFontName(String FontName) {
		this.FontName = FontName;
	}
    public void setHeaderFontSize(int HeaderFontSize) {
		this.HeaderFontSize = HeaderFontSize;
	}
    public void setHeadLine(String HeadLine) {
		this.HeadLine = HeadLine;
	}
    public void setPageLine(String PageLine) {
		this.PageLine = PageLine;
	}
    public void setText(String[] Buffer) {
		this.Buffer = Buffer;
	}
    public void setTextFontSize(int TextFontSize) {
		this.TextFontSize = TextFontSize;
	}
   
    /**
     * Call this after the setters; it is the only place that enables the buttons.
     */
    public void showdialog() {

        jLabelPageHeader.setText(PageLine);
        // Only the headline label takes the chosen font and size; the page line label and the list
        // keep their default fonts.
        jLabelHeader.setFont(new Font(FontName, Font.BOLD, HeaderFontSize));
        jLabelHeader.setText(HeadLine);

        if (Buffer != null) {
            jList.setListData(Buffer);
            jButtonDefaultPrinter.setEnabled(true);           
            jButtonPrintDialog.setEnabled(true);

        } else {
            // Placeholder for the preview only; Buffer itself stays null.
            String[] x = new String[1];
            x[0] = "no text to print, fill ArrayList";
           jList.setListData(x);
        }
        // The logbook button depends only on the name, so it is enabled whenever a name is set,
        // even when Buffer is null.
        if ((Logbook != null ) && (!Logbook.equals(""))) {
            jButtonDefaultLogBook.setText(Logbook + " Logbuch");
            jButtonDefaultLogBook.setEnabled(true);
        }

        this.setVisible(true);
    }

    /**
     * This method initializes jButtonDefaultLogBook
     * 
     * @return javax.swing.JButton
     */
    private JButton getJButtonDefaultLogBook() {
        if (jButtonDefaultLogBook == null) {
            try {
                jButtonDefaultLogBook = new JButton();
                jButtonDefaultLogBook.setBounds(397, 97, 145, 17);

                jButtonDefaultLogBook.setEnabled(false);
                jButtonDefaultLogBook.setText("Standard-Logbuch");
                jButtonDefaultLogBook
                        .addActionListener(new ActionListener() {
                            public void actionPerformed(
                                    ActionEvent e) {

                                // Passes true as the flag, so printText writes the file through
                                // printLogbook and does not start the printer job. An IOException
                                // from the file is shown to the user.
                                MstPrintText myPrinter = new MstPrintText();

                                try {
                                    myPrinter.printText(Buffer, HeadLine,
                                            PageLine, HeaderFontSize,
                                            TextFontSize, FontName, Logbook,
                                            true);
                                } catch (PrinterException e1) {
                                    e1.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    JOptionPane.showMessageDialog(PrintDialogText.this,
                                            "Logbuch konnte nicht geschrieben werden: " + e1.getMessage(),
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
                                }

                                dispose();
                            }
                        });
            } catch (java.lang.Throwable e) {

            }

        }

        return jButtonDefaultLogBook;
    }


    public static void main(String[] args) {
        // Prints the arguments, one line each.
        PrintDialogText myPrinter = new PrintDialogText();
        // args is never null, so with no arguments the list stays empty and the printer buttons
        // are enabled but print no page. No logbook name is set, so the logbook button stays
        // disabled.
        myPrinter.setText(args);
        myPrinter.setHeadLine("PrintDialogText");
        myPrinter.showdialog();
    }
	
	/**
	 * This is the default constructor
	 */
	public PrintDialogText() {
		super();
		initialize();
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/Print.gif")));
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		this.setResizable(false);
		// The null layout places children by absolute bounds that suit this fixed, non-resizable
		// 556 by 283 size.
		this.setSize(556, 283);
		this.setContentPane(getJContentPane());
		this.setTitle("Druckvorschau");
		this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
	}
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// The two labels at y 12 and 33 sit above the list, which starts at y 57 and ends at y
			// 249.
			jContentPane.setLayout(null);

			jContentPane.add(getJScrollPane(), null);
			jContentPane.add(getJLabelPageHeader(), null);
			jContentPane.add(getJLabelHeader(), null);
			jContentPane.add(getJButtonDefaultPrinter(), null);
            jContentPane.add(getJButtonDefaultLogBook(), null);
			jContentPane.add(getJButtonPrintDialog(), null);
			jContentPane.add(getJButtonCancel(), null);

		}
		return jContentPane;
	}
	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			try {
				jScrollPane = new JScrollPane();
				jScrollPane.setViewportView(getJList());
				jScrollPane.setBounds(15, 57, 361, 192);
			} catch (java.lang.Throwable e) {
			}
		}
		return jScrollPane;
	}
	/**
	 * This method initializes jList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getJList() {
		if (jList == null) {
			try {
				jList = new JList();
			} catch (java.lang.Throwable e) {
			}
		}
		return jList;
	}
	
	
	/**
	 * This method initializes jLabelPageHeader	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabelPageHeader() {
		if (jLabelPageHeader == null) {
			try {
				jLabelPageHeader = new JLabel();
				jLabelPageHeader.setBounds(15, 12, 361, 17);
				jLabelPageHeader.setText("PageHeader");
			} catch (java.lang.Throwable e) {
			}
		}
		return jLabelPageHeader;
	}
	/**
	 * This method initializes jLabelHeader	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabelHeader() {
		if (jLabelHeader == null) {
			try {
				jLabelHeader = new JLabel();
				jLabelHeader.setBounds(15, 33, 361, 17);
				jLabelHeader.setText("Header");
			} catch (java.lang.Throwable e) {
			}
		}
		return jLabelHeader;
	}
	/**
	 * This method initializes jButtonDefaultPrinter	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonDefaultPrinter() {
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

								// Registers both the Printable and the default page format, then
								// prints without any dialog. Both exception types are shown to the
								// user.
								MstPrintText myPrinter = new MstPrintText();

								myPrinter.pageformat = myPrinter.pjob
										.defaultPage();
								myPrinter.pjob.setPrintable(myPrinter, myPrinter.pageformat);
								try {
									myPrinter.printText(Buffer, HeadLine,
											PageLine, HeaderFontSize,
											TextFontSize, FontName, Logbook,
											false);
								} catch (PrinterException e1) {
									e1.printStackTrace();
									JOptionPane.showMessageDialog(PrintDialogText.this,
											"Drucken fehlgeschlagen: " + e1.getMessage(),
											"Fehler", JOptionPane.ERROR_MESSAGE);
								} catch (IOException e1) {
									e1.printStackTrace();
									JOptionPane.showMessageDialog(PrintDialogText.this,
											"Drucken fehlgeschlagen: " + e1.getMessage(),
											"Fehler", JOptionPane.ERROR_MESSAGE);
								}

								dispose();
							}
						});
			} catch (java.lang.Throwable e) {
			}
		}
		return jButtonDefaultPrinter;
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

								MstPrintText myPrinter = new MstPrintText();

									// The page format and job options steps both have to return
									// true before printing; otherwise the window closes without
									// printing. Here only a PrinterException is shown to the user.
									if (myPrinter.setupPageFormat()) {								
										if (myPrinter.setupJobOptions()) {
				                            try {
				                                myPrinter.printText(Buffer, HeadLine, PageLine, HeaderFontSize, TextFontSize, FontName, Logbook, false);
				                             } catch (PrinterException e1) {
				                                e1.printStackTrace();
				                                JOptionPane.showMessageDialog(PrintDialogText.this,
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
			} catch (java.lang.Throwable e) {
				e.printStackTrace();
			}
		}
		return jButtonCancel;
	}


}
