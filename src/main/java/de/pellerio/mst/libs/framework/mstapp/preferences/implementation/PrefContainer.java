/*
 * Right-hand panel of the preferences window, with a title label on top, the current page's
 * component in the centre and a row of cancel, reset, apply and OK buttons below. PrefFrame hands
 * it a page through setActualIPref and a title through setTitle, and the buttons then act on that
 * page's client. Pending changes are not kept in a field but as the enabled state of apply, OK and
 * reset, which setChanged switches together and isChanged reads back. Applying runs the client's
 * onSet and, for locally stored pages, writes its save string to the frame's storage; failures go
 * to onSetError.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.PrefSpeicherMode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Anzeige eines Preference-Panels.<br>
 * 
 */
public class PrefContainer extends JPanel implements IPrefContainer {


    /** Klassenkennung */
	private static final long serialVersionUID = 5461142332262354578L;
	
	/**
	 * Owning frame, used to hide the window after OK or cancel and to reach the storage and the
	 * raw page behind a wrapper.
	 */
	private PrefFrame prefFrame;
	/**
	 * Page currently shown; null only until PrefFrame sets the first page while building its tree.
	 */
	private IPreferences actualIPref = null;
    private NiceButton jButApply = null;
    private NiceButton jButCancel = null;
    private NiceButton jButOK = null;
    private NiceButton jButSetToDefault = null;
    private JLabel jLblTitle = null;
    private JPanel jPnlStandardButtons = null;
    private JPanel jPnlPref = null;

	public PrefContainer(PrefFrame prefFrame) {
		super();
		this.prefFrame = prefFrame;
		initialize();
    }

    IPreferences getActualIPref() {
		Logger.SWFW.debug("PrefPanelContainer, getActualIPref=" + actualIPref.toString());
        return actualIPref;
    }
    
    /**
     * Client of the current page; a page must already be set, because getActualIPref dereferences
     * it for logging.
     */
    private IPrefClient getClient() {
    	return getActualIPref().getPrefClient();
    }

    private JButton getJButApply() {
        if (jButApply == null) {
            jButApply = new NiceButton();
            jButApply.setText("anwenden");
            jButApply.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                	// Apply keeps the window open; any exception from onSet or from storing is
                	// shown to the user instead of reaching Swing.
                	try {
						fireOnSet();
					}
					catch (Exception x) {
						onSetError(x);
					}
                }
            });
        }

        return jButApply;
    }

    private JButton getJButCancel() {
        if (jButCancel == null) {
            jButCancel = new NiceButton();
            jButCancel.setText("abbrechen");
            jButCancel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
            		// Cancel discards edits through the client's onReset, releases the page, then
            		// hides the frame without storing anything.
            		getClient().onReset();
            		getActualIPref().onDispose();
            		prefFrame.setVisible(false);
                }
            });
        }

        return jButCancel;
    }

    private JButton getJButOK() {
        if (jButOK == null) {
            jButOK = new NiceButton();
            jButOK.setText("OK");
            jButOK.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                	// The frame is hidden only after fireOnSet succeeds, so a failed save leaves
                	// the window open with the page still in place.
                	try {
						fireOnSet();
                		getActualIPref().onDispose();
                		prefFrame.setVisible(false);
					}
					catch (Exception x) {
						onSetError(x);
					}
                }
            });
        }

        return jButOK;
    }

    private JButton getJButReset() {
        if (jButSetToDefault == null) {
            jButSetToDefault = new NiceButton();
            jButSetToDefault.setText("zurücksetzen");
            jButSetToDefault.addMouseListener(new MouseAdapter() {
                @Override
				public void mouseClicked(MouseEvent e) {
                    // Reset reverts the client, then marks the panel unchanged, which disables
                    // apply, OK and reset.
                    getClient().onReset();
            		setChanged(false);
                }
            });
        }

        return jButSetToDefault;
    }

    private JPanel getJPnlStandardButtons() {
        if (jPnlStandardButtons == null) {
            jPnlStandardButtons = new JPanel();
            jPnlStandardButtons.setLayout(new BoxLayout(jPnlStandardButtons,
                    BoxLayout.X_AXIS));
            jPnlStandardButtons.setPreferredSize(new Dimension(400, 30));

            // The glue between the two pairs pushes cancel and reset to the left edge and apply
            // and OK to the right.
            Component glue1 = Box.createGlue();
            jPnlStandardButtons.add(getJButCancel(), null);
            jPnlStandardButtons.add(getJButReset(), null);
            jPnlStandardButtons.add(glue1);
            jPnlStandardButtons.add(getJButApply(), null);
            jPnlStandardButtons.add(getJButOK(), null);
        }

        return jPnlStandardButtons;
    }

    private JPanel getJPnlPref() {
        if (jPnlPref == null) {
            jPnlPref = new JPanel();
            jPnlPref.setLayout(new BorderLayout());
            jPnlPref.setPreferredSize(new Dimension(400, 280));
        }

        return jPnlPref;
    }

    private void initialize() {
        jLblTitle = new JLabel();
        jLblTitle.setText("Title");
        jLblTitle.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 18));
        jLblTitle.setHorizontalAlignment(SwingConstants.CENTER);
        jLblTitle.setAlignmentX(0.5F);
        jLblTitle.setPreferredSize(new Dimension(400, 60));
        this.setLayout(new BorderLayout());
        this.setSize(400, 300);
        this.add(jLblTitle, BorderLayout.NORTH);
        this.add(getJPnlPref(), BorderLayout.CENTER);
        this.add(getJPnlStandardButtons(), BorderLayout.SOUTH);

		// Buttons start disabled, so nothing can be applied before setChanged(true) is called.
		setChanged(false);
        
    }

    /**
     * The OK button's enabled flag doubles as the change flag; setChanged keeps apply, OK and
     * reset in step.
     */
    public boolean isChanged() {
        return getJButOK().isEnabled();
    }

    protected void onSetError(Exception ex) {
		String msg0 = "Leider konnte die gewaehlte Konfiguration nicht gesetzt werden.";
		Logger.SWFW.warn(msg0, ex);
		// If ex.getMessage() is null, the dialog shows the text null inside the quotes.
		String msg1 = msg0 + " Die Fehlermeldung lautet: '" + ex.getMessage() + "'";
		JOptionPane.showMessageDialog(null, msg1);
	}

	void setActualIPref(IPreferences newActualIPref) {
		if(actualIPref != null){
            // The old component is looked up and removed before onDispose, because a page such as
            // PrefGeneral drops its panel in onDispose and would hand out a new one afterwards.
            if (actualIPref.getPrefComponent(this) != null) getJPnlPref().remove(actualIPref.getPrefComponent(this));
            actualIPref.onDispose();
		}
        actualIPref = newActualIPref;
		Logger.SWFW.debug("PrefPanel, setActualIPref=" + actualIPref.toString());
        // For a PrefGeneral page this call creates its panel, which getPrefClient later returns as
        // the client.
        getJPnlPref().add(actualIPref.getPrefComponent(this), BorderLayout.CENTER);

        getJPnlPref().repaint();

    }

    /**
     * Cancel is not touched here and stays enabled in every state.
     */
    public void setChanged(boolean isChanged) {
        getJButApply().setEnabled(isChanged);
        getJButOK().setEnabled(isChanged);
        getJButReset().setEnabled(isChanged);
    }

    void setTitle(String title) {
        jLblTitle.setText(title);
    }
    
    private void fireOnSet() throws Exception {
		// The mode is read before onSet; only APPLOCAL pages are persisted here, and every other
		// mode ends after onSet.
		PrefSpeicherMode clienSpeicherMode = getClient().getSpeicherMode();
		getClient().onSet();
    	if(clienSpeicherMode == PrefSpeicherMode.APPLOCAL){
        	String s = getClient().getSaveString();
			Logger.SWFW.debug("PrefPanelContainer SaveString: " + s);
            // Storage is keyed by the raw page, so the wrapper held as the current page is first
            // mapped back through getUnwrappedIP; store() follows each setPrefString directly.
            IPreferences iP = prefFrame.getUnwrappedIP(actualIPref);
			prefFrame.getStorage().setPrefString(iP, s);
			prefFrame.getStorage().store();
        }
    }

}
