/*
 * Prints an array of text lines either on a printer or into a plain-text logbook file. printText
 * stores every setting in fields, then either starts the printer job or calls printLogbook. The
 * printer job calls print() back once per page index. LineCounter carries the next unprinted line
 * from one page to the next, and pageStartLine records where each page began, so a repeated call
 * for the same page redraws the same lines. printToLogbookWithoutDialog first registers this
 * object as the job's Printable.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import de.pellerio.mst.libs.framework.mstapp.mode.MaschineMgr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JMenuItem;

public class MstPrintText extends MstPrintAll {
    
    private String[] Buffer;
    private String HeadLine = null;
    private String PageLine = null;
    private String FontName = "Tahoma";
    private int HeaderFontSize = 10;
    private int TextFontSize = 10;
    private String Logbook = null;
    private boolean LogbookFlag = false;
    private int LineCounter = 0;
    /**
     * Maps a page index to the Buffer index of that page's first line. It is filled when a page is
     * first rendered and read when the same page is requested again.
     */
    private Map<Integer, Integer> pageStartLine = new HashMap<Integer, Integer>();
    private String line = null;
    
    // ----------------------------------
   /**
     * Sets up the printer job for later use.
     */
    public MstPrintText(){
        super();
        pjob = PrinterJob.getPrinterJob();

    }
    /**
     * LogbookFlag alone decides the outcome: false prints the text on the printer without a
     * dialog, true writes the file. Failures are only printed as stack traces, so the caller gets
     * no signal.
     */
    public void printToLogbookWithoutDialog(String []Buffer, String HeadLine, String PageLine, int HeaderFontSize, int TextFontSize, String FontName, String Logbook, boolean LogbookFlag) {

        this.HeadLine = HeadLine;
        this.HeaderFontSize = HeaderFontSize;
        this.TextFontSize = TextFontSize;
        this.FontName = FontName;
        this.PageLine = PageLine;
        this.Buffer = Buffer;
        this.Logbook = Logbook;
        this.LogbookFlag = LogbookFlag;
        pjob.setPrintable(this);
        try {
            printText(this.Buffer, this.HeadLine, this.PageLine, this.HeaderFontSize, this.TextFontSize, this.FontName, this.Logbook, this.LogbookFlag);
        } catch (PrinterException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    void printLogbook() throws IOException {
        // Logbook is joined to the file name without a separator, so "X" gives a file named
        // "Xlog-ascii". An existing file is overwritten. If it cannot be opened or written, the
        // caller gets an IOException.
        FileOutputStream fos = new FileOutputStream("//logbook01.example/" + this.Logbook + "log-ascii");

         PrintWriter pw = new PrintWriter(fos);
        
        pw.println(this.HeadLine);
        pw.println("");
        // Each Buffer entry becomes one line, and a null entry is written as the text null.
        for (int i = 0; i < this.Buffer.length; i++) {
           pw.println(this.Buffer[i]);
        }
        // PrintWriter never throws on write errors. close() flushes the text first, so checking
        // the error flag afterwards also covers that final write.
        pw.close();
        if (pw.checkError()) {
            throw new IOException("Logbuch Datei nicht geschrieben: " + this.Logbook + "log-ascii");
        }
    }
    // ----------------------------------

    void printText(String []Buffer, String HeadLine, String PageLine, int HeaderFontSize, int TextFontSize, String FontName, String Logbook, boolean LogbookFlag) throws PrinterException, java.io.IOException {
            
        this.HeadLine = HeadLine;
        this.HeaderFontSize = HeaderFontSize;
        this.TextFontSize = TextFontSize;
        this.FontName = FontName;
        this.PageLine = PageLine;
        this.Buffer = Buffer;
        this.Logbook = Logbook;
        this.LogbookFlag = LogbookFlag;
        
        // A new helper is created for each run. It must exist before pjob.print() starts, because
        // print() consults it for every page.
        fph = new MstPrintAll.FilePrintHelper();
        if (!this.LogbookFlag) {
            pjob.print();
        } else {
            printLogbook();
        }

    }
// ----------------------------------    

/**
 * Renders one page of the text buffer; returns NO_SUCH_PAGE once all lines are printed.
 */
public  int print(Graphics g, PageFormat pf, int page) throws PrinterException
    {
    	
    int ret = Printable.PAGE_EXISTS;
    boolean IncreaseCounter;
    try {
	    	
			// The printing system may call print() more than once for the same page index. Every
			// call renders the page and advances LineCounter; a repeat call for a known page first
			// returns LineCounter to the first line of that page, so each line is consumed once.
			if (fph.knownPage(page))
			{
			    Integer start = pageStartLine.get(page);
			    if (start != null) {
			        LineCounter = start;
			    }
			    if (LineCounter < Buffer.length) {
			        line = Buffer[LineCounter];
			    }
			    IncreaseCounter = true;
			}
			else
			{
				long offset = 0;
				// Sums the lengths of all lines not yet printed: with "ab" and "cde" remaining,
				// the offset is 5. A null entry throws here, and the catch below turns that into a
				// PrinterException.
				for(int j=LineCounter;j<Buffer.length;j++)
				{
					String LineForLength = (String)Buffer[j];
					offset = offset + LineForLength.length();
				}
			    // An empty Buffer, or one used up by earlier pages, ends the job here, so an empty
			    // array prints no page at all.
			    if (LineCounter < Buffer.length) {
			        line = Buffer[LineCounter];
			        pageStartLine.put(page, LineCounter);
			        fph.createPage(page);
					fph.setFileOffset(page,offset);	    	
			    }
			    else {
			        // no more pages
			        ret = Printable.NO_SUCH_PAGE;
			    }
			    IncreaseCounter = true;
			}
			if (ret == Printable.PAGE_EXISTS)
			{
				Graphics2D g2 = (Graphics2D)g;
				// Drawing happens at quarter scale, with coordinates and font sizes multiplied by
				// 4. An imageable X of 72 gives xpos (72+2)*4 = 296, which lands 74 points in, and
				// yd = 48 is a 12-point line pitch.
				g2.scale(0.25,0.25);

				int ypos = (int)pf.getImageableY()*4;
				int xpos = ((int)pf.getImageableX()+2)*4;
				int yd = 12*4;
				int ymax = ypos+(int)pf.getImageableHeight()*4-yd;
				int xmax = xpos+(int)pf.getImageableWidth()*4;
					
									
				ypos = ypos+yd;
				g.drawImage(logo,xpos,ypos,imo);
				g.drawImage(logo,xmax - logo.getWidth(imo) - 8 ,ypos,imo);
	
				// The page line's position comes from the logo size alone: a logo 100 wide and 40
				// high puts it at (408, 168) in scaled units.
				xpos = (logo.getWidth(imo)+2)*4;
				ypos = (logo.getHeight(imo)+2)*4;
				
// Headerzeile(n)			
	            g2.setColor(Color.black);
	            g2.setFont(new Font(this.FontName,Font.PLAIN,10*4));
			    if (this.PageLine != null) g.drawString(this.PageLine, xpos, ypos); 
	            // Each extra digit moves the page number one line pitch further left. Page indexes
	            // 0 to 9 start 7*48 = 336 units left of xmax, and 10 to 19 start 384 units left.
	            g.drawString("Seite "+(page+1),xmax-(page/10+7)*yd,ypos);
	            xpos = ((int)pf.getImageableX()+2)*4;
	            g.drawLine(xpos,ypos+6*4,xpos+(int)pf.getImageableWidth()*4,ypos+6*4);
	            ypos = ypos + 2 * yd;
	            
				
				if (page == 0 && this.HeadLine != null) {
				  	g2.setColor(Color.black);
				  	g2.setFont(new Font(this.FontName,Font.BOLD,this.HeaderFontSize*4));
				  	g.drawString(this.HeadLine, xpos, ypos); 
				  	ypos = ypos + 2 * yd;
				}
// Textzeile(n)
			  	g2.setColor(new Color(0,0,127));
			  	g2.setFont(new Font(this.FontName,Font.PLAIN,this.TextFontSize*4));
			  	// LineCounter advances before the current line is drawn. When the page fills and
			  	// the loop breaks, it already points at the next page's first line. After the last
			  	// line it equals Buffer.length, which the next call turns into NO_SUCH_PAGE.
			  	while (LineCounter < this.Buffer.length) {
			  	    if (IncreaseCounter) {
			  	        LineCounter++;
			  	    }
			  	    if (line != null) {
				        g.drawString(line, xpos, ypos);				    
				        ypos += yd;
			  	    }
			  	    if (ypos >= ymax) {
			  	        break;
			  	    }
			  	    if (LineCounter < Buffer.length) {
			  	        line = (String) Buffer[LineCounter];
			  	    }
			    }
	            g2.dispose();
	            g2 = null;
			}
			return ret;
			}
			catch (Exception e)
			{
				throw new PrinterException(e.toString());
			}
}
	
    // ----------------------------------    
   private static JMenuItem jMenuItemListeDrucken = null;

   /**
    * Creates a menu item that opens a print dialog for the contents of the given JList.
    *
    * @param jList the list to print
    * @param mgr the maschine manager
    * @param title text appended to the page line
    * @return JMenuItem the menu item
    */
   public static JMenuItem getJMenuItemListeDrucken(final JList jList,
           final MaschineMgr mgr,
           final String title) {

       // Every call overwrites the static field and returns a new item with its own listener.
       jMenuItemListeDrucken = new JMenuItem();
       jMenuItemListeDrucken.setText("Inhalt der Liste drucken");

       jMenuItemListeDrucken.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {

               PrintDialogText myPrinter = new PrintDialogText();

               // The list contents are read at click time, not when the item is created, and each
               // element is turned into text with toString().
               String [] text = new String[jList.getModel().getSize()];

               for (int i = 0; i < jList.getModel().getSize(); i++){
                   text[i] = jList.getModel().getElementAt(i).toString();
               }

               myPrinter.setText(text);

               myPrinter.setHeadLine(jList.getName());
               myPrinter.setPageLine(mgr.getMaschine().getLangenNamen() + " " + title);
               myPrinter.setHeaderFontSize(14);
               myPrinter.setTextFontSize(10);
               myPrinter.setFontName("Monospaced");
               myPrinter.setDefaultLogbook(mgr.getMaschine().logBuchName);

               myPrinter.showdialog();
           }
       });
       return jMenuItemListeDrucken;
   }

}
