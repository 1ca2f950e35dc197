/*
 * Preferences window with a tree of pages on the left and a PrefContainer on the right, built from
 * a list of IPreferences whose first entry is the root. initialize wraps every page in a Wrapper,
 * fills a raw-to-wrapper map and a wrapper-to-node map, gives parentless pages the root as parent
 * and links the nodes. Only then does it set the content pane, which builds the tree from
 * rootNode. Tree selection, setPrefSelection and setVisible(true) all route to the container's
 * setTitle and setActualIPref, and the container calls back for the storage and for
 * getUnwrappedIP.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import de.pellerio.mst.libs.framework.mstapp.MstApp;
import de.pellerio.mst.libs.framework.mstapp.MstFrame;
import de.pellerio.mst.libs.framework.mstapp.ini.PrefStorage;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class PrefFrame extends MstFrame {

	/**
	 * Huelle um ein <code>IPreferences</code> Objekt, die alle Aufrufe
	 * an das eigentliche Objekt weiterreicht.
	 */
	public class Wrapper implements IPreferences
	{
		/**
		 * Wrapped page; every method except toString forwards to it.
		 */
		private final IPreferences iP;

		/**
		 * Konstruktion des <code>IPreferences</code> Wrappers.
		 *
		 * @param iP
		 *            <p>
		 *            das eigentlich darzustellende <code>IPreferences</code>
		 *            Objekt
		 *            </p>
		 */
		public Wrapper(IPreferences iP)
		{
			if(iP == null)
			{
				final String msg = "IPreferences darf nicht null sein.";
				throw new NullPointerException(msg);
			}
			this.iP = iP;
		}

		public String[] getKeyWords()
		{
			return iP.getKeyWords();
		}

		public IPreferences getParent()
		{
			return iP.getParent();
		}

		public Component getPrefComponent(IPrefContainer prefContainer)
		{
			return iP.getPrefComponent(prefContainer);
		}

		public IPrefClient getPrefClient()
		{
			return iP.getPrefClient();
		}

		public String getTitle()
		{
			return iP.getTitle();
		}

		public void onDispose()
		{
			iP.onDispose();
		}

		public void onNewSaveString(String saveStr)
		{
			iP.onNewSaveString(saveStr);
		}

		public void setParent(IPreferences iU)
		{
			iP.setParent(iU);
		}

		@Override
		public String toString()
		{
			// Returning the title makes DefaultMutableTreeNode.toString, and with it the tree
			// labels and the path text in setPrefSelection, show the page title.
			return getTitle();
		}
	}

	private class JTreeForPrefs extends JTree {

        /** Klassenkennung */
		private static final long serialVersionUID = 1L;

		public JTreeForPrefs(TreeModel newModel) {
            super(newModel);
        }

        @Override
        public String convertValueToText(Object value, boolean selected,
                                         boolean expanded, boolean leaf, int row,
                                         boolean hasFocus) {

            // Page values show their title; any other value, such as a tree node, uses the default
            // conversion, which for a node holding a Wrapper also yields the title.
            if (value instanceof IPreferences) {
                return ((IPreferences) value).getTitle();
            } else {
                return super.convertValueToText(value, selected, expanded, leaf,
                                                row, hasFocus);
            }
        }
    }

	/**
	 * Diese Methode startet den PreferenceManager.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Starts the window through the no-argument constructor: one PrefGeneral page and no
		// storage.
		new PrefFrame().setVisible(true);
	}

    /** Klassenkennung */
	private static final long serialVersionUID = -185407653031772265L;
	private JPanel jContentPane = null;
    private PrefContainer jPnlPref = null;
    private JScrollPane jPnlTree = null;
    private JTree jTree = null;
    private DefaultTreeModel model = null;
    private DefaultMutableTreeNode rootNode = null;
    /**
     * Pages as passed in; index 0 becomes the root and must be a PrefGeneral (see initialize).
     */
    private final List<IPreferences> iPreferences;
    private JSplitPane jSplitPane = null;
    private IPreferences root = null;
    private final PrefStorage storage;

    /**
     * Wrapper overrides neither equals nor hashCode, so lookups here match by identity and need
     * the exact wrapper instance stored in wrapps.
     */
    private HashMap<Wrapper, DefaultMutableTreeNode>
        nodes = new HashMap<Wrapper, DefaultMutableTreeNode>();

    private HashMap<IPreferences, Wrapper>
    wrapps = new HashMap<IPreferences, Wrapper>();

	/**
	 * Konstruktion des <code>PrefFrame</code> Objektes.
	 *
	 * @throws HeadlessException
	 */
	public PrefFrame() throws HeadlessException {
		super();
        // A one-element immutable list, so initialize builds a single root node with no children.
        iPreferences = Collections.<IPreferences>singletonList(new PrefGeneral());
        storage = null;
		initialize();
	}

    /**
     * Konstruktion des <code>Prefrenzen</code> Objektes.
     *
     * @param mstApp aufrufende <code>MstApp</code>-Instanz
     * @param iPreferences Liste mit <code>IPreferences</code> Objekte,
     * welche symbolisieren, wie die Darstellung aufgebaut werden soll.
     * @param prefStorage
     *            <p>
     *            das Speicherobjekt, in welchem die Benutzereinstellungen
     *            gespeichert werden
     *            </p>
     */
    public PrefFrame(MstApp mstApp, List<IPreferences> iPreferences,
    		PrefStorage prefStorage)
    {
		super(mstApp);
		this.iPreferences = iPreferences;
		storage = prefStorage;
        initialize();
    }

    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJSplitPane(), BorderLayout.CENTER);
        }

        return jContentPane;
    }

    public PrefContainer getjPnlPref() {
        if (jPnlPref == null) {
            jPnlPref = new PrefContainer(this);
            jPnlPref.setPreferredSize(new Dimension(200, 300));
            jPnlPref.setMaximumSize(new Dimension(200, 300));
            jPnlPref.setMinimumSize(new Dimension(200, 300));
        }

        return jPnlPref;
    }

    private JScrollPane getJPnlTree() {
        if (jPnlTree == null) {
            jPnlTree = new JScrollPane(getJTree());
            jPnlTree.setPreferredSize(new Dimension(200, 100));
            jPnlTree.setMaximumSize(new Dimension(200, 100));
            jPnlTree.setMinimumSize(new Dimension(200, 100));
        }

        return jPnlTree;
    }

    private JSplitPane getJSplitPane() {
        if (jSplitPane == null) {
            jSplitPane = new JSplitPane();
            jSplitPane.setRightComponent(getjPnlPref());
            jSplitPane.setLeftComponent(getJPnlTree());
        }

        return jSplitPane;
    }

    private JTree getJTree() {
        if (jTree == null) {
            // rootNode must already be set; it is, because this method is first reached through
            // setContentPane at the end of initialize.
            model = new DefaultTreeModel(rootNode);
            jTree = new JTreeForPrefs(model);
            jTree.putClientProperty("JTree.lineStyle", "Angled");
            jTree.setShowsRootHandles(false);
            jTree.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
            // Before any selection the container shows the root page, given here as the raw root
            // object rather than its wrapper.
            getjPnlPref().setTitle(root.toString());
            getjPnlPref().setActualIPref(root);
            jTree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    TreePath path = e.getPath();
                    // Each node's user object is a Wrapper, so the page handed to the container
                    // here is the wrapper.
                    DefaultMutableTreeNode dMTN = (DefaultMutableTreeNode) path
                                                  .getLastPathComponent();
                    IPreferences iP = (IPreferences) ((IPreferences) dMTN
                                                      .getUserObject());
                    String title = iP.toString();
 					Logger.SWFW.debug("PrefFrame, valueChanged() von jTree, iP.toString= " + title);
                    getjPnlPref().setTitle(title);
                    getjPnlPref().setActualIPref(iP);
                }
            });
        }

        return jTree;
    }

    private void initialize() {
        this.setSize(575, 402);
        this.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
        this.setTitle("Options");

        // Wrappers are kept in list order, so index i in the second loop matches
        // iPreferences.get(i).
        List<Wrapper> iWrappedPreferences = new ArrayList<Wrapper>();

        for (int i = 0; i < iPreferences.size(); i++) {
            IPreferences iP = iPreferences.get(i);

            Wrapper iWP = new Wrapper(iP);

            DefaultMutableTreeNode iNode = new DefaultMutableTreeNode(iWP);

            iWrappedPreferences.add(iWP);

            nodes.put(iWP, iNode);

            wrapps.put(iP, iWP);

			Logger.SWFW.debug("PrefFrame, iPreferences: " + iP.getTitle());

            // The first entry becomes root, and each later entry without a parent is hung under
            // it. Example: for [A, B, C] where C already has B as parent, B gets A as parent and C
            // keeps B, giving the chain A, B, C.
            if (i == 0) {
                root = iP;
            }

            if ((i > 0) && (iP.getParent() == null)) {
                iP.setParent(root);
            }
        }

        // Runs only after every wrapper and node exists, because a parent may come later in the
        // list than its child. A parent must be one of the listed raw pages; otherwise wrapps
        // yields null, nodes yields null and add throws a NullPointerException.
        for (int i = 0; i < iPreferences.size(); i++) {
            Wrapper iWP = iWrappedPreferences.get(i);

			Logger.SWFW.debug("PrefFrame, iPreferences: " + iWP.toString());

            IPreferences iPParent = iWP.getParent();

            if (iPParent != null) {
                Wrapper iWPParent = wrapps.get(iPParent);

                DefaultMutableTreeNode iParentNode = nodes.get(iWPParent);
                iParentNode.add(nodes.get(iWP));
            }
        }

        // The cast requires the first list entry to be a PrefGeneral, or a ClassCastException
        // follows; it gives the root page this frame for its panel.
        rootNode = nodes.get(wrapps.get(root));
  		((PrefGeneral)root).setPrefFrame(this);

        // Must come last, since the content pane builds the tree, which needs rootNode and root
        // from above.
        this.setContentPane(getJContentPane());
    }

	public void setPrefSelectionToRoot(){
		setPrefSelection(root);
	}

	public IPreferences getUnwrappedIP(IPreferences iWP) {
    	// Linear search over the raw pages, comparing each one's wrapper with the argument by
    	// identity; returns null when none matches. A non-Wrapper argument makes the cast throw a
    	// ClassCastException.
    	IPreferences iPu = null;
    	for (IPreferences iP: iPreferences)
    		if(wrapps.get(iP).equals((Wrapper)iWP)) {
    			iPu = iP;
    			break;
    		}
    	return iPu;
    }

	public void setPrefSelection(IPreferences iP) {
		Wrapper iWP = null;
		// Accepts either a wrapper or a raw page; a raw page is mapped to its wrapper.
		if (iP instanceof Wrapper)
			iWP = (Wrapper)iP;
		else
			iWP = wrapps.get(iP);

		DefaultMutableTreeNode iNode = null;
		if(nodes.containsKey(iWP))
			iNode = nodes.get(iWP);

        // setSelectionPath fires the tree listener only when the selection actually changes; the
        // explicit title and page calls below also cover re-selecting the node that is already
        // selected.
        TreePath path = new TreePath(model.getPathToRoot(iNode));
        getJTree().setSelectionPath(path);
        String title = path.getLastPathComponent().toString();
		Logger.SWFW.debug("PrefFrame, setPreferenceSelection(): "
                + title);
       getjPnlPref().setTitle(title);
       getjPnlPref().setActualIPref(iWP);
       getjPnlPref().setChanged(false);
    }

	/**
	 * Liefert den Wert des Attributes <code>storage</code>.
	 *
	 * @return gibt den Wert des Attributes <code>storage</code> zurück
	 */
	public final PrefStorage getStorage()
	{
		return storage;
	}

	/**
	 * Beim Anzeigen wird die aktuell gewaehlte Einstellungsseite erneut
	 * ausgewaehlt.
	 *
	 * @param isVisible
	 */
	@Override
	public void setVisible(boolean isVisible)
	{
		// Showing the window selects the current page again before the frame becomes visible, so
		// its component is fetched anew and the change flag is cleared.
		if(isVisible){
			IPreferences iP = getjPnlPref().getActualIPref();
			if(iP != null)
				setPrefSelection(iP);
		}
		super.setVisible(isVisible);
	}

	/**
	 * Liefert den Wert des Attributes <code>iPreferences</code>.
	 *
	 * @return gibt den Wert des Attributes <code>iPreferences</code> zurück
	 */
	public final List<IPreferences> getIPreferences()
	{
		return iPreferences;
	}

}
