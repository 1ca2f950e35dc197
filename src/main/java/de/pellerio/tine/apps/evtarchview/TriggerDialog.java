/*
 * Shows a modal form for a comment text plus five numeric trigger settings, and turns what the
 * user entered into a Trigger. The static show method builds a fresh dialog, fills in the target
 * title and default values, and then blocks in setVisible until Send, Cancel or closing disposes
 * the dialog. Afterwards it reads the fields back. An empty comment means no result, so Cancel and
 * closing empty the comment while Send leaves it as typed. Numeric fields that were emptied fall
 * back to their defaults.
 */
package de.pellerio.tine.apps.evtarchview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.LongDocument;

import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jfree.ui.IntegerDocument;

/**
 * Instances are made only through show, since the constructor is private; each call gets a new
 * dialog.
 */
@AutoScalable
public class TriggerDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Whether this text is empty after the dialog closes decides whether show returns a Trigger or
     * null.
     */
    private JTextArea headerComment;
    private JLabel headerDialogTitle;
    private JTextField triggerTimeField;
    private JTextField triggerLevelField;
    private JTextField rangeStartField;
    private JTextField rangeStopField;
    private JTextField maxOverRangeField;

    private TriggerDialog(JFrame owner) {
        super(owner);
        initialize();
    }

    private void initialize() {
        setTitle("Send Comment");
        setSize(450, 370);
        // Modal, so setVisible(true) in show does not return until the dialog is disposed.
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The handler given to WindowCloseAdapter.closed empties the comment, which show then
        // reads as no result.
        addWindowListener(WindowCloseAdapter.closed(e -> getHeaderComment().setText("")));

        JPanel contentPane = new JPanel(new GridBagLayout());
        contentPane.add(getHeaderDialogTitle(), Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 11, 11, 5, 11));
        contentPane.add(getHeaderComment(), Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 11, 5, 11));
        
        triggerTimeField = new JTextField();
        // Time uses a LongDocument, matching the Long.parseLong in show; the four other fields use
        // IntegerDocument and are read with Integer.parseInt.
        triggerTimeField.setDocument(new LongDocument());
    	rangeStartField = new JTextField();
    	rangeStartField.setDocument(new IntegerDocument());
    	rangeStopField = new JTextField();
    	rangeStopField.setDocument(new IntegerDocument());
    	triggerLevelField = new JTextField();
    	triggerLevelField.setDocument(new IntegerDocument());
    	maxOverRangeField = new JTextField();
    	maxOverRangeField.setDocument(new IntegerDocument());
        
        JPanel fieldPanel = new JPanel(new GridBagLayout());
        fieldPanel.add(new JLabel("Trigger Time:"), Utilities.gbc(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,1,1,1,3));
        fieldPanel.add(triggerTimeField, Utilities.gbc(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,1,1,1,3));
        fieldPanel.add(new JLabel("Range Start:"), Utilities.gbc(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,1,1,1,3));
        fieldPanel.add(rangeStartField, Utilities.gbc(1,1,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,1,1,1,3));
        fieldPanel.add(new JLabel("Range Stop:"), Utilities.gbc(0,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,1,1,1,3));
        fieldPanel.add(rangeStopField, Utilities.gbc(1,2,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,1,1,1,3));
        fieldPanel.add(new JLabel("Trigger Level:"), Utilities.gbc(0,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,1,1,1,3));
        fieldPanel.add(triggerLevelField, Utilities.gbc(1,3,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,1,1,1,3));
        fieldPanel.add(new JLabel("Max Over Range:"), Utilities.gbc(0,4,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,1,1,1,3));
        fieldPanel.add(maxOverRangeField, Utilities.gbc(1,4,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,1,1,1,3));
        contentPane.add(fieldPanel, Utilities.gbc(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 11, 5, 11));
        
        JButton closeButton = new JButton("Cancel");
        // Cancel clears the comment before disposing, so show returns null.
        closeButton.addActionListener(e -> {
            getHeaderComment().setText("");
            dispose();
        });
        JButton sendButton = new JButton("Send");
        // Send only disposes; show then reads whatever the fields hold.
        sendButton.addActionListener(e -> dispose());

        contentPane.add(sendButton, Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 11, 11, 5));
        contentPane.add(closeButton, Utilities.gbc(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 11, 11));
        setContentPane(contentPane);
    }

    public JTextArea getHeaderComment() {
        if (headerComment == null) {
            headerComment = new JTextArea();
        }
        return headerComment;
    }

    public JLabel getHeaderDialogTitle() {
        if (headerDialogTitle == null) {
            headerDialogTitle = new JLabel("Add comment to: ");
        }
        return headerDialogTitle;
    }

    /**
     * Returns null when the comment is empty after closing, as after Cancel or after Send with the
     * comment deleted; otherwise returns a Trigger built from the fields. Example: comment "check"
     * with the fields left at their defaults gives time 0, start 0, stop 0, level 1 and max -1.
     */
    public static Trigger show(JFrame owner, String target, String comment, Component parent) {
        TriggerDialog dialog = new TriggerDialog(owner);
        dialog.setLocationRelativeTo(parent);

        dialog.getHeaderDialogTitle().setText("Add comment to: " + target);
        dialog.getHeaderComment().setText(comment);
        // These defaults match the fallbacks used when a field is emptied: time 0, level 1, start
        // 0, stop 0 and max -1.
        dialog.triggerTimeField.setText("0");
        dialog.triggerLevelField.setText("1");
        dialog.rangeStartField.setText("0");
        dialog.rangeStopField.setText("0");
        dialog.maxOverRangeField.setText("-1");
        
        // Blocks here until a button or window closing disposes the modal dialog.
        dialog.setVisible(true);

        String s = dialog.getHeaderComment().getText();
        // The empty-comment check comes before parsing, so nothing is parsed when the dialog was
        // cancelled. An emptied field falls back to its default.
        if(s==null || s.isEmpty())
        	return null;
        // Time is a long, so it is parsed inline rather than through parseOrDefault.
        long time = dialog.triggerTimeField.getText().isEmpty() ? 0 : Long.parseLong(dialog.triggerTimeField.getText());
        int start = parseOrDefault(dialog.rangeStartField, 0);
        int stop = parseOrDefault(dialog.rangeStopField, 0);
        int level = parseOrDefault(dialog.triggerLevelField, 1);
        int max = parseOrDefault(dialog.maxOverRangeField, -1);
        return new Trigger(s,time,start,stop,level,max);
    }

    /**
     * Returns def for empty text, otherwise the parsed int; for example, an emptied Trigger Level
     * field gives 1.
     */
    private static int parseOrDefault(JTextField field, int def) {
        String text = field.getText();
        return text.isEmpty() ? def : Integer.parseInt(text);
    }
}
