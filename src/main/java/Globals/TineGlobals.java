/*
 * Loads a CSV list of keyword, format and size rows from the TINE home directory and builds one
 * data object and one TineGlobal per row, up to 25. It then opens a TLink on each keyword and
 * lists the keywords in a two-column Swing table. Three column handlers each store one parsed
 * field in a shared row handler, and the row handler builds the objects from the fields it last
 * received. Link callbacks find their table row from the link id, record the link status, color
 * the table text and write the received value.
 */
package Globals;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.csvUtils.csv;
import de.pellerio.tine.csvUtils.csvColumn;
import de.pellerio.tine.csvUtils.csvHandler;
import de.pellerio.tine.csvUtils.csvRowHandler;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class TineGlobals extends javax.swing.JFrame
{
    /**
     * Fixed capacity; process drops any rows past this count.
     */
    public static final int MAX_NUM_GLOBALS = 25;
    /**
     * globals, globalData and globalLink are parallel arrays filled at the same index, and
     * nglobals counts the filled slots.
     */
    TineGlobal[] globals = new TineGlobal[MAX_NUM_GLOBALS];
    TDataType[]	globalData = new TDataType[MAX_NUM_GLOBALS];
    TLink[] globalLink = new TLink[MAX_NUM_GLOBALS];
    int nglobals = 0;
    
    class gblListRowHndlr implements csvRowHandler
    {
        private String key;
        private short fmt;
        private int siz;
        /**
         * Builds the data object from the current size and format, then wraps it with the key. It
         * returns 0 whether or not a slot was free.
         */
        public int process(int index)
        {
            if(nglobals < MAX_NUM_GLOBALS)
            {
                globalData[nglobals] = new TDataType(siz, fmt);
                globals[nglobals] = new TineGlobal(key, globalData[nglobals]);
                nglobals++;
            }
            return 0;
        }  
    };
    
    class gblListKeyHndlr implements csvHandler
    {
        private gblListRowHndlr rHndlr;
        gblListKeyHndlr(gblListRowHndlr rowHndlr) {rHndlr = rowHndlr;}
        public int process(String strValue, int index)
        {
            // A null key is stored as an empty string.
            rHndlr.key = strValue != null ? strValue : "";
            return 0;
        }
    };
    
    class gblListFmtHndlr implements csvHandler
    {
        private gblListRowHndlr rHndlr;
        gblListFmtHndlr(gblListRowHndlr rowHndlr) {rHndlr = rowHndlr;}
        public int process(String strValue, int index)
        {
            // A null format stores 0xff; any other text is converted to a format code by TFormat.
            rHndlr.fmt = (strValue != null) ? TFormat.getFormatCode(strValue) : (short) 0xff;
            return 0;
        }
    };
    
    class gblListSizHndlr implements csvHandler
    {
        private gblListRowHndlr rHndlr;
        gblListSizHndlr(gblListRowHndlr rowHndlr) {rHndlr = rowHndlr;}
        public int process(String strValue, int index)
        {
            // Non-numeric text makes parseInt throw NumberFormatException. Nothing in this class
            // catches it, so it passes up through readFile and the constructor.
            rHndlr.siz = (strValue != null) ? Integer.parseInt(strValue) : 0;
            return 0;
        }
    };
    
    // Opens a file containing a formated .csv list
    // of globals and intitializes the list.
    
    int getGlbListFromFile()
    {
        BufferedReader br = null;
        // The list is always read from nglobals.csv directly under the TINE home path.
        String glbFileName = TLinkFactory.getInstance().getInitializer().getTineHome() +
                "/" + "nglobals.csv";
        try 
        {
            // If the open fails, the method returns -1. The constructor ignores that result, so
            // nglobals stays 0 and the table has no rows.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(glbFileName)));
        } 
        catch (Exception e)
        {
            // If the file can't be opened no globals are loaded.
            return -1;
        }
        csvColumn[] glbCols = new csvColumn[3];
        gblListRowHndlr glbRows = new gblListRowHndlr();
        
        // All three handlers share glbRows, so each column fills one field of the row that glbRows
        // builds.
        glbCols[0] = new csvColumn("KEYWORD", "", new gblListKeyHndlr(glbRows));
        glbCols[1] = new csvColumn("FORMAT", "float", new gblListFmtHndlr(glbRows));
        glbCols[2] = new csvColumn("SIZE", "1", new gblListSizHndlr(glbRows));
        
        csv glbFile = new csv(br);
        try
        {
            glbFile.readFile(glbCols, glbRows);
        }
        finally
        {
            // Closing in finally releases the reader even when parsing throws.
            glbFile.close();
        }
        return 0;
    }
    
    public TineGlobals()
    {
        // This must run first, because it creates jTable1, which the rest of the constructor
        // fills.
        initComponents();
        getGlbListFromFile();
        // Set up the table
        Object[][] items = new Object[nglobals][2];
        // Replaces the two placeholder rows with one empty row per loaded global.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(items,
            new String [] { "Key Word", "Value" }
        ));

        // Populate the table and initialize the links
        for(int i = 0; i < nglobals; i++)
        {
            // Each link uses the global's own data object, and receive registers a fresh callback
            // for its updates.
            globalLink[i] = new TLink(globals[i].getName(), globals[i].getDataObject());
            globalLink[i].receive(new GlobalsCallback());
            jTable1.setValueAt(globals[i].getName(), i, 0);
        }
    }
    
    private void initComponents()
    {//GEN-BEGIN:initComponents
        GlobalsPanel = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Globals");
        GlobalsPanel.setFont(new java.awt.Font("Tahoma", 1, 12));
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null}
            },
            new String [] {
                "Key Word", "Value"
            }
        ));
        GlobalsPanel.setViewportView(jTable1);
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(GlobalsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 210, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(GlobalsPanel)
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents
    
    public class GlobalsCallback implements TLinkCallback
    {
        public void callback(TLink link)
        {
            // The row index is the offset from the first link's id. For example, if the first id
            // is 7, a link with id 9 maps to row 2.
            int gid = link.linkId - globalLink[0].linkId;
            int sts = link.getLinkStatus();
            globals[gid].setStatus(sts);
            // setForeground applies to the whole table, so any link with a nonzero status turns
            // every row's text red.
            if(sts != 0)
                jTable1.setForeground(Color.RED);
            else
                jTable1.setForeground(Color.BLACK);
            // The value column shows the text form of the link's output data.
            jTable1.setValueAt(link.getOutputDataObject().toString(), gid, 1);
        }
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[])
    {
        // The frame is built and shown on the Swing event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new TineGlobals().setVisible(true);
            }
        });
    }//GEN-BEGIN:variables
    // Declare variables here
    private javax.swing.JScrollPane GlobalsPanel;
    private javax.swing.JTable jTable1;
    // End of variables declaration//GEN-END:variables
    
}
