/*
 * Builds a keyword index for the preferences tree. Every keyword of each IPreferences that the
 * PrefFrame lists becomes one entry of a combo box, and choosing an entry asks the frame to select
 * that node. The combo box is built once, lazily, while the constructor runs initialize, so
 * prefFrame must be set first and nodes registered later do not appear. Rows are kept in sorted
 * key order, and iPref holds the matching IPreferences at the same index as each row. The panel
 * saves nothing of its own: it has no save string and uses memory-only mode.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.PrefSpeicherMode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Panel shown on {@link PrefGeneral} Node
 */
public class PrefGeneralPnl extends JPanel implements IPrefClient {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps each keyword to the node that declared it; keywords are made unique with trailing
	 * underscores.
	 */
	private HashMap<String, IPreferences> keyWords = new HashMap<String, IPreferences>();

	private Set<?> keySet = null;

	private JComboBox jComboBox = null;

	/**
	 * Runs parallel to the combo model: iPref.get(i) is the node behind row i.
	 */
	private ArrayList<IPreferences> iPref = new ArrayList<IPreferences>();

	private PrefFrame prefFrame = null;

	public PrefGeneralPnl(final PrefFrame prefFrameToUse, final IPrefContainer preferencesContainer) {
		// Must be assigned before initialize, because building the combo box reads this frame's
		// preferences list.
		this.prefFrame = prefFrameToUse;
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		setSize(300, 200);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(getJComboBox(), null);
	}

	public String getSaveString() {
		// General Panel hat keinen Speichereintrag in ini-Datei
		// und ist somit immer speicherfrei
		return null;
	}

	public void onReset() {}

	public void onSet() throws Exception {}

	/**
	 * This method initializes jComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJComboBox() {
		if (jComboBox == null) {

			for (IPreferences iP : prefFrame.getIPreferences()) {
				String[] iPRef = iP.getKeyWords();
				if (iPRef != null && iPRef.length > 0) {
					for (String key : iPRef) {
						// doppelte Schluesselwoerter mit "_" eindeutig machen
						while (keyWords.containsKey(key)) {
							key = key + "_";
						}
						keyWords.put(key, iP);
					}
				}
			}
			keySet = keyWords.keySet();

			DefaultComboBoxModel model = new DefaultComboBoxModel();

			if (!keySet.isEmpty()) {
				// set wird ohne Sortierung ausgegeben
				// => diese wieder herstellen
				Object[] ak = keySet.toArray();
				// Sorting the suffixed keys keeps duplicates next to each other: "Position" sorts
				// before "Position_" because it is the shorter prefix.
				Arrays.sort(ak);
				for (Object k : ak) {
					String s = (String) k;
					Logger.SWFW.debug("PrefGeneral, key: " + s);
					// Strips the uniqueness suffix so both duplicates show the same keyword, each
					// followed by its own node title.
					while (s.endsWith("_")) {
						s = s.substring(0, s.length() - 1);
						Logger.SWFW.debug("PrefGeneral, key: " + s);
					}
					// Formatierung des gefakten Schluesselwortes:
					// Tabulator nach Schluesselwort, dann den Titel des Panels hinzufuegen
					s = s + "\t " + keyWords.get(k).getTitle();
					model.addElement(s);
					// Filling iPref in the same loop as the model keeps list indexes and combo
					// rows aligned.
					iPref.add(keyWords.get(k));
				}
			}

			ComboBoxCellRenderer renderer = new ComboBoxCellRenderer();

			jComboBox = new JComboBox(model);
			jComboBox.setPreferredSize(new Dimension(340, 22));
			jComboBox.setMinimumSize(new Dimension(340, 22));
			jComboBox.setMaximumSize(new Dimension(340, 22));
			jComboBox.setRenderer(renderer);

			jComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					String s = ((JComboBox) e.getSource()).getSelectedItem().toString();
					int index = ((JComboBox) e.getSource()).getSelectedIndex();
					// The selected index, not the row text, picks the node; the text is replaced
					// by the title only for logging.
					s = iPref.get(index).getTitle();
					Logger.SWFW.debug("PrefGeneralPnl, actionPerformed(): " + s);
					// neue Selektion anzeigen
					prefFrame.setPrefSelection(iPref.get(index));
				}
			});

		}
		return jComboBox;
	}

	public PrefSpeicherMode getSpeicherMode() {
		return PrefSpeicherMode.MEMORYONLY;
	}

}
