/*
 * Lets the user pick one of nine screen placements for the main window by clicking labels laid out
 * as a small model of the screen: one full screen, four quarters, two stacked halves and two
 * side-by-side halves. A click stores the label's index in screenIndex, compares it with oldIndex,
 * which is the last committed value, and tells the IPrefContainer whether anything changed. onSet
 * applies screenIndex through PrefPositionConsole, onReset returns to oldIndex, and getSaveString
 * writes "PrefPosition=N" for PrefPositionConsole to read back. A check box decides whether the
 * value is saved locally or kept in memory only.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation.optionPanels;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.PrefSpeicherMode;
import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class PrefPositionConsolePnl extends JPanel implements IPrefClient {

	private static final long serialVersionUID = 1L;

	/**
	 * Background of the selected label; the other labels use Color.cyan.
	 */
	private static final Color selectedColor = new Color(0, 200, 200);

	private javax.swing.JPanel jPnlPosition = null;

	private javax.swing.JPanel jPanel1 = null;

	private javax.swing.JPanel jPanel2 = null;

	private javax.swing.JPanel jPanel21 = null;

	private javax.swing.JPanel jPanel22 = null;

	private javax.swing.JPanel jPanel221 = null;

	private javax.swing.JPanel jPanel222 = null;

	private javax.swing.JPanel jPanel3 = null;

	private javax.swing.JPanel jPanel31 = null;

	private javax.swing.JPanel jPanel32 = null;

	private javax.swing.JLabel jLabel = null;

	/**
	 * Label i stands for position i of PrefPositionConsole.setPositionOnScreen; each label is
	 * created on first access through getJLabels.
	 */
	private javax.swing.JLabel jLabels[] = new JLabel[9];

	/**
	 * Static, so all instances of the panel share it and a rebuilt panel keeps the last value; the
	 * constructor takes sI only while the value is still -1.
	 */
	private static int screenIndex = -1;

	/**
	 * Last committed index; each click is compared against it, and onReset returns to it.
	 */
	private int oldIndex = 0;

	private boolean isChanged = false;

	private IPrefContainer prefContainer = null;

	private javax.swing.JCheckBox jCheckBox = null;

	private PrefPositionConsole prefPos = null;

	public PrefPositionConsolePnl(PrefPositionConsole prefPos,
			IPrefContainer prefContainer, int sI) {
		super();
		this.prefPos = prefPos;
		this.prefContainer = prefContainer;
		// For example, if the first panel is built with sI 2, screenIndex becomes 2, and a panel
		// rebuilt later with sI 0 still shows 2.
		if (screenIndex == -1) {
			screenIndex = sI;
		}
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(300, 400);
		oldIndex = screenIndex;
		Logger.SWFW.info("PrefPositionPnl, initialize() screenIndex=" + screenIndex + ", "
				+ " oldIndex=" + oldIndex);
		// Painting first creates all nine labels through getJLabels, so the layout panels built
		// next reuse those same labels and the click handler can loop over a filled array.
		paintLabels(screenIndex);
		this.add(getJPnlPosition());
		this.add(getJCheckBox());
	}

	/**
	 * This method initializes jPanel1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jLabel = new JLabel();
			String newLabel = "Klicken Sie auf die gew\u00fcnschte Bildschirmposition:";
			jLabel.setText(newLabel);
			jPanel1 = new JPanel();
			// The nested getJPanel1 call returns the jPanel1 just assigned, so the layout is bound
			// to that panel itself.
			jPanel1.setLayout(new BoxLayout(getJPanel1(), BoxLayout.X_AXIS));
		}
		return jPanel1;
	}

	/**
	 * This method initializes jLabels[labelIndex]
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabels(int labelIndex) {
		if (jLabels[labelIndex] == null) {
			jLabels[labelIndex] = new JLabel();
			jLabels[labelIndex].setOpaque(true);
			jLabels[labelIndex].setBorder(BorderFactory
					.createBevelBorder(BevelBorder.RAISED));
			jLabels[labelIndex].setText("      ");
			Dimension d = null;
			// The sizes draw the screen to scale: full 100x80, quarters 50x40, upper and lower
			// halves 100x40, left and right halves 50x80.
			switch (labelIndex) {
			case 0:
				d = new Dimension(100, 80);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				d = new Dimension(50, 40);
				break;
			case 5:
			case 6:
				d = new Dimension(100, 40);
				break;
			case 7:
			case 8:
				d = new Dimension(50, 80);
				break;
			}
			jLabels[labelIndex].setPreferredSize(d);
			jLabels[labelIndex].setMaximumSize(d);
			jLabels[labelIndex].setMinimumSize(d);
			jLabels[labelIndex].addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					JLabel lbl = (JLabel) e.getSource();
					JLabel[] jLbls = jLabels;
					for (int i = 0; i < jLbls.length; i++) {
						// Every label is reset before the clicked one is highlighted, so only one
						// label stays highlighted.
						jLbls[i].setBackground(Color.cyan);
					}
					lbl.setBackground(selectedColor);
					// The index is found by matching the clicked label in the array; clicking
					// label 7 sets screenIndex to 7.
					for (int i = 0; i < jLbls.length; i++) {
						if (jLbls[i].equals(lbl)) {
							screenIndex = i;
							break;
						}
					}
					// Clicking the committed label again reports no change, so the container
					// treats the selection as unmodified.
					if (screenIndex != oldIndex) {
						// bei Wechsel einmal setzen
						isChanged = true;
						paintLabels(screenIndex);
					} else {
						isChanged = false;
					}
					// The flag is reported after each click, so the container follows the latest
					// choice.
					prefContainer.setChanged(isChanged);
				}
			});
		}
		return jLabels[labelIndex];
	}

	private void paintLabels(int sIndex) {
		Logger.SWFW.info("PrefPositionPnl, paintLabels() screenIndex=" + sIndex
				+ ", " + " oldIndex=" + oldIndex);
		// Creates any of the nine labels not built yet, then highlights only the one at sIndex.
		for (int i = 0; i < 9; i++) {
			if (i == sIndex) {
				getJLabels(i).setBackground(selectedColor);
			} else {
				getJLabels(i).setBackground(Color.cyan);
			}
			getJLabels(i).repaint();
		}
	}

	/**
	 * This method initializes jPanel2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			jPanel2 = new JPanel();
			jPanel2.setLayout(new BoxLayout(getJPanel2(), BoxLayout.X_AXIS));
			jPanel2.add(getJPanel21(), null);
			jPanel2.add(getJPanel22(), null);
		}
		return jPanel2;
	}

	/**
	 * This method initializes jPanel21
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel21() {
		if (jPanel21 == null) {
			jPanel21 = new JPanel();
			jPanel21.setLayout(new BoxLayout(getJPanel21(), BoxLayout.X_AXIS));
			jPanel21.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.gray, 1), "Voller BildSchirm:",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, GUIFactory
							.createButtonFont(), null));
			jPanel21.add(getJLabels(0), null);
		}
		return jPanel21;
	}

	/**
	 * This method initializes jPanel22
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel22() {
		if (jPanel22 == null) {
			jPanel22 = new JPanel();
			jPanel22.setLayout(new BoxLayout(getJPanel22(), BoxLayout.Y_AXIS));
			jPanel22.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.gray, 1), "Viertel Bildschirm:",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, GUIFactory
							.createButtonFont(), null));
			// Quarters form two rows of two: labels 1 and 2 on top, labels 3 and 4 below.
			jPanel22.add(getJPanel221(), null);
			jPanel22.add(getJPanel222(), null);
		}
		return jPanel22;
	}

	/**
	 * This method initializes jPanel221
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel221() {
		if (jPanel221 == null) {
			jPanel221 = new JPanel();
			jPanel221
					.setLayout(new BoxLayout(getJPanel221(), BoxLayout.X_AXIS));
			jPanel221.add(getJLabels(1), null);
			jPanel221.add(getJLabels(2), null);
		}
		return jPanel221;
	}

	/**
	 * This method initializes jPanel222
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel222() {
		if (jPanel222 == null) {
			jPanel222 = new JPanel();
			jPanel222
					.setLayout(new BoxLayout(getJPanel222(), BoxLayout.X_AXIS));
			jPanel222.add(getJLabels(3), null);
			jPanel222.add(getJLabels(4), null);
		}
		return jPanel222;
	}

	/**
	 * This method initializes jPanel3
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel3() {
		if (jPanel3 == null) {
			jPanel3 = new JPanel();
			jPanel3.setLayout(new BoxLayout(getJPanel3(), BoxLayout.X_AXIS));
			jPanel3.add(getJPanel31(), null);
			jPanel3.add(getJPanel32(), null);
		}
		return jPanel3;
	}

	/**
	 * This method initializes jPanel31
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel31() {
		if (jPanel31 == null) {
			jPanel31 = new JPanel();
			jPanel31.setLayout(new BoxLayout(getJPanel31(), BoxLayout.Y_AXIS));
			jPanel31.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.gray, 1), "Halber BildSchirm:",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, GUIFactory
							.createButtonFont(), null));
			// The upper and lower halves are stacked: label 5 above label 6.
			jPanel31.add(getJLabels(5), null);
			jPanel31.add(getJLabels(6), null);
		}
		return jPanel31;
	}

	/**
	 * This method initializes jPanel32
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel32() {
		if (jPanel32 == null) {
			jPanel32 = new JPanel();
			jPanel32.setLayout(new BoxLayout(getJPanel32(), BoxLayout.X_AXIS));
			jPanel32.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.gray, 1), "Halber Bildschirm:",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, GUIFactory
							.createButtonFont(), null));
			// The left and right halves sit side by side: label 7, then label 8.
			jPanel32.add(getJLabels(7), null);
			jPanel32.add(getJLabels(8), null);
		}
		return jPanel32;
	}

	/**
	 * This method initializes jPnlPosition
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPnlPosition() {
		if (jPnlPosition == null) {
			jPnlPosition = new JPanel();
			jPnlPosition.setLayout(new BoxLayout(jPnlPosition,
					BoxLayout.Y_AXIS));
			jPnlPosition.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.gray, 1),
					"Klicken Sie auf die gew\u00fcnschte Bildschirmposition:",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			jPnlPosition.setAlignmentX(Component.LEFT_ALIGNMENT);
			jPnlPosition.setPreferredSize(new Dimension(300, 240));
			Component filler = Box.createVerticalStrut(15);
			filler.setPreferredSize(new Dimension(0, 80));
			jPnlPosition.add(getJPanel1(), null);
			jPnlPosition.add(getJPanel2(), null);
			jPnlPosition.add(getJPanel3(), null);

		}
		return jPnlPosition;
	}

	public String getSaveString() {
		// For screenIndex 5 this returns "PrefPosition=5", the format
		// PrefPositionConsole.onNewSaveString parses.
		return "PrefPosition" + "=" + screenIndex;
	}

	public void onReset() {
		Logger.SWFW.info("PrefPositionPnl reSet() ");
		Logger.SWFW.info("PrefPositionPnl, reSet() screenIndex=" + screenIndex + ", "
				+ " oldIndex=" + oldIndex);
		// Discards an uncommitted click and moves the window back to the committed position.
		screenIndex = oldIndex;
		prefPos.setPositionOnScreen(screenIndex);
		paintLabels(screenIndex);
	}

	public void onSet() throws Exception {
		Logger.SWFW.info("PrefPositionPnl set() " + screenIndex);
		// Moves the window to the position currently selected in the panel.
		prefPos.setPositionOnScreen(screenIndex);
		paintLabels(screenIndex);
	}

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBox() {
		if (jCheckBox == null) {
			jCheckBox = new JCheckBox();
			jCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
			jCheckBox.setPreferredSize(new Dimension(200, 21));
			jCheckBox.setText("Einstellung abspeichern");
			jCheckBox.setMaximumSize(new Dimension(200, 24));
			jCheckBox.setMinimumSize(new Dimension(200, 24));
			jCheckBox.setVerticalAlignment(SwingConstants.BOTTOM);
		}
		return jCheckBox;
	}

	/**
	 * Called by PrefPositionConsole when a stored value arrives. The given index becomes both the
	 * selection and the committed value, so a later reset returns to it. sI must be between 0 and
	 * 8 to index the label array.
	 */
	public void setLabels(int sI) {
		Logger.SWFW.info("PrefPositionPnl setSaveString() " + sI);
		for (int i = 0; i < jLabels.length; i++) {
			jLabels[i].setBackground(Color.cyan);
		}
		jLabels[sI].setBackground(selectedColor);
		screenIndex = sI;
		oldIndex = sI;
		paintLabels(screenIndex);
	}

	public PrefSpeicherMode getSpeicherMode() {
		// When checked, the value is stored application-locally; when unchecked, it is kept in
		// memory only. The check box exists from initialize onward.
		return jCheckBox.getModel().isSelected() ? PrefSpeicherMode.APPLOCAL
				: PrefSpeicherMode.MEMORYONLY;
	}

}
