/*
 * Shows a fixed HTML help text about the console application manager in a scrollable, read-only
 * dialog with a Close button. show() reuses one shared dialog that is created lazily with the
 * first parent it receives. Each call places that dialog relative to the given parent before
 * making it visible.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

public class HelpDialog extends JDialog {

    /**
     * Shown as markup in the text pane; these headings and paragraphs are the dialog's only
     * content.
     */
    private final static String HELP_TEXT = "<html><body>"+
        "<h2>Console Application Manager</h2>"+
        "<h3>Starting CAM</h3>"+
        "When CAM is started it will load the configuration for the host on which it runs. All applications configured for this host will be listed in the tabs in the main part of the application. "
              + "Some applications might be configured to run on this host, while others might be configured to run on different hosts. The list of all configured hosts is visible in a vertical column on the left part of the applications area.</p>"+
        "<p>If any of the hosts that are listed in the vertical column already run some applications which have never been attached to any CAM instance your CAM will ask you "
              + "if you want to take control of thos. If you select yes, the applications will be added to the list, if you select no, they will be ignored until CAM is restarted.</p>"+
        "<h3>Adding new application</h3>"+
        "To add a new application to CAM, first select the host on which you wish to run that application. If the host is not yet in the vertical column add it by pressing the \"Add Host\" button. "
              + "Then drag application from the tree and drop it into the panel. Alternatively, you may also run the application directly in the host using the standard application launch mechanism. "
              + "If CAM is familiar with the started application and the host is already in the list of monitored hosts, the application will automatically appear in the list of controlled applications.</p>"+
        "</body></html>";

    private static final long serialVersionUID = -4143701823686717838L;
    
    /**
     * Created by the first show() call and kept afterwards, so a later call with another parent
     * still uses the dialog owned by the first one.
     */
    private static HelpDialog SHARED_INSTANCE = null;

    public static void show( Frame parent ){
        if( SHARED_INSTANCE == null ){
            SHARED_INSTANCE = new HelpDialog( parent );
        }
        SHARED_INSTANCE.setLocationRelativeTo( parent );
        // Making the dialog visible again after Close has disposed it shows the same instance,
        // since dispose does not discard the object.
        SHARED_INSTANCE.setVisible( true );
    }
    
    /**
     * Public, so callers may also build separate dialogs beside the shared one.
     */
    public HelpDialog( Frame parent ){
        super( parent );
        setTitle("CAM Help");
        init();
        setSize(500,500);
        setLocationRelativeTo( parent );
    }

    private void init( ){
        JPanel content = new JPanel(new GridBagLayout( ));
        
        JTextPane area = new JTextPane();
        HTMLDocument document = new HTMLDocument();
        area.setStyledDocument(document);
        area.setEditable(false);
        // Switching the content type to HTML makes setText parse HELP_TEXT as markup rather than
        // plain text.
        area.setContentType("text/html");
        area.setText(HELP_TEXT);
        // Moves the caret to the start, so the scroll pane opens at the top of the text.
        area.setCaretPosition( 0 );
        
        JButton button = new JButton("Close");
        button.addActionListener( new ActionListener(){
            
            @Override
            public void actionPerformed( ActionEvent e ){
                // dispose hides and releases the dialog, but the shared reference remains and
                // show() can display it again.
                dispose();
            }
        });

        // The scroll pane takes all extra space with weights 1 and 1 and fill BOTH; the button row
        // has no vertical weight and sits at the right.
        content.add( new JScrollPane(area), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0 ) );
        content.add( button, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0 ) );
        
        setContentPane(content);
    }
}
