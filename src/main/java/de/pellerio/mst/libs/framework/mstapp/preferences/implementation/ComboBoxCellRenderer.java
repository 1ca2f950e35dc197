package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Das Objekte rendert Strings mit Tabulatoren
 */
public class ComboBoxCellRenderer
	extends JLabel
	implements ListCellRenderer {

    /** Klassenkennung */
	private static final long serialVersionUID = -6653843668543215620L;
	
	private int defaultTab = 100;
    private FontMetrics fm = null;

	public ComboBoxCellRenderer() {
	  super();
	  initialize();
	}

	public Component getListCellRendererComponent(JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus){
	
		// An empty combo box passes null. paintComponent reads this text back and splits it at tabs.
		setText(value == null ? "" : value.toString());
		
		return this;
	
	}

	private void initialize() {
	}
	
	  /**
	   * Zeichnet den Text selbst und expandiert dabei Tabulatoren, da JLabel
	   * Tabulatoren sonst nicht expandiert. Der Teil nach dem ersten Tabulator
	   * beginnt fruehestens bei der Standard-Tabposition.
	   */
	@Override
	public void paintComponent( Graphics g ) {
	  // Only the first two tab-separated parts are drawn; any further parts are ignored. Text
	  // without a tab draws as one part.
	  StringTokenizer st = new StringTokenizer(getText(),"\t");
	  if (st.hasMoreTokens()) {
		  // fm is read before the bold font is set, so the ascent and widths come from the
		  // graphics' previous font, not the one drawn.
		  fm = g.getFontMetrics();
    g.setFont(new Font("Dialog", Font.BOLD, 12));
    int x = 0;
    int y = fm.getAscent();
    String sNext = st.nextToken();
    g.drawString (sNext, x, y);
    if (st.hasMoreTokens()) {
      x +=  fm.stringWidth(sNext);
      // The second part starts at defaultTab or later. A 60 px first part puts it at x = 100; a
      // 130 px first part puts it at x = 130.
      if (x <= defaultTab)
        x = defaultTab;
      g.setFont(GUIFactory.createButtonFont());
      sNext = st.nextToken();
      g.drawString(sNext, x, y);
    }
  }
	}

}
