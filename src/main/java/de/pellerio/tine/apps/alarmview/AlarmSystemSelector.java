package de.pellerio.tine.apps.alarmview;

import de.pellerio.tine.apps.common.function.SimpleAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog in which the user picks the alarm systems the grid shows. The caller reads the
 * choice after setVisible(true) returns; Cancel keeps the systems that were selected before.
 */
public class AlarmSystemSelector extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JList<String> list = new JList<>();
    private String[] available = new String[0];
    private String[] selected = new String[0];

    public AlarmSystemSelector(JFrame owner) {
        super(owner, "Select Alarm Systems", true);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(260, 320));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(new SimpleAction("All", e -> list.setSelectionInterval(0, available.length - 1))));
        buttons.add(new JButton(new SimpleAction("OK", e -> {
            selected = list.getSelectedValuesList().toArray(new String[0]);
            setVisible(false);
        })));
        buttons.add(new JButton(new SimpleAction("Cancel", e -> setVisible(false))));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JLabel("Systems shown (Ctrl+click to select several):"), BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The systems of the context that can be shown.
     */
    public void setAvailable(String[] available) {
        this.available = available == null ? new String[0] : available.clone();
        list.setListData(this.available);
        setSelected(selected);
    }

    /**
     * Marks the systems shown now; names that are not available are kept out.
     */
    public void setSelected(String[] selected) {
        List<String> names = selected == null ? new ArrayList<>() : Arrays.asList(selected);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < available.length; i++) {
            if (names.contains(available[i])) {
                indices.add(i);
            }
        }
        list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
        this.selected = list.getSelectedValuesList().toArray(new String[0]);
    }

    /**
     * @return the systems chosen with OK, else those set before
     */
    public String[] getSelected() {
        return selected.clone();
    }
}
