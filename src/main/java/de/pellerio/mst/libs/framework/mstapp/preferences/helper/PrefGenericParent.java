package de.pellerio.mst.libs.framework.mstapp.preferences.helper;

import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Ein einfacher Container-Parent, der nur einen Kommentar anzeigt.
 */
public class PrefGenericParent extends APreferences
{
	private final String kommentar;

	/**
	 * sets the data
	 * 
	 * @param title
	 * @param kommentar
	 * @param theParent
	 */
	public PrefGenericParent(final String title, final String kommentar, final IPreferences theParent)
	{
		// No keywords are passed, so getKeyWords returns an empty array.
		super(title, theParent);
		this.kommentar = kommentar;
	}

	/**
	 * ohne theParent.
	 * 
	 * @param title
	 * @param kommentar
	 */
	public PrefGenericParent(final String title, final String kommentar)
	{
		this(title, kommentar, null);
	}

	/**
	 * Erzeugt ein Panel, das den Kommentar anzeigt.
	 */
	@Override
	public APrefClientPanel createPrefClientPanel(final IPrefContainer prefContainer)
	{
		// Each call makes a new panel, but APreferences keeps it until onDispose.
		return new PrefGenericParentPanel(prefContainer, kommentar);
	}

	/**
	 * Shows only the comment, so all client callbacks are no-ops.
	 */
	private class PrefGenericParentPanel extends APrefClientPanelEinfach
	{
		private static final long serialVersionUID = 1L;

		public PrefGenericParentPanel(final IPrefContainer prefContainer, final String kommentar)
		{
			super(prefContainer);
			this.setLayout(new BorderLayout());
			// The leading html tag makes JLabel render HTML, so kommentar may contain tags such as
			// <br>. A null kommentar is shown as "null".
			final JLabel label = new JLabel("<html> <center>"+kommentar);
			label.setFont(GUIFactory.createButtonFont());
			this.add(label, BorderLayout.CENTER);
			// The panel has nothing to edit, so the tab starts out marked as unchanged.
			prefContainer.setChanged(false);
		}

		/**
		 * @see de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanel#onDispose()
		 */
		@Override
		public void onDispose()
		{
			// do nothing
		}

		/**
		 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient#onReset()
		 */
		public void onReset()
		{
			// do nothing
		}

		/**
		 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient#onSet()
		 */
		public void onSet() throws Exception
		{
			// do nothing
		}

	}
}
