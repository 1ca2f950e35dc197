package de.pellerio.mst.libs.framework.mstapp;

import de.pellerio.mst.libs.framework.mstapp.ini.MasterMgrForIniFiles;
import de.pellerio.mst.libs.framework.mstapp.menu.IPopupMenuMgr;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Ein Fenster für MstApps, das seinen MstApp Kontext kennt.
 * 
 * Befreundet mit dem MstApp
 */
public class MstFrame extends JFrame{
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The middle man. Der vermittelnde zwischen JFrame und Anwendung 
	 */
	final private MstApp mstApp;
	
	
	/**
	 * Wenn diese Anwendung überhaupt im Rahmen des Visual Editors verwendest
	 * sein kann, dann nimmt es hier nicht den typischen Weg durch das Framework
	 */
	public final boolean isInsideVisualEditor;
	
	
	
	public MstFrame(final MstApp mstApp){
		
		super();
		
		// Rejected here so that initialize() and getPopUpMenuMgr() can rely on a context.
		if(mstApp == null){
			throw new NullPointerException("Das Kontextobjekt MstApp darf nicht null sein");
		}
		this.mstApp = mstApp;
		
		isInsideVisualEditor=false;
		
		initialize();
	}
	
	
	
	/**
	 * Standard Konstruktor. Es soll nur für den Visual Editor.
	 * Dafür wird ein Dummy MstApp erzeugt.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public MstFrame(){
		
		super();
		
		mstApp = createDummyMstApp();
		// Only this constructor sets the flag to true.
		isInsideVisualEditor=true;
		
		initialize();
		
	}
	

	
	
	/**
	 * @return das mitgegebene MstApp, im Visual Editor ein Dummy MstApp. 
	 */
	public MstApp getMstApp(){
		return mstApp;
	}
	
	

	
	public IPopupMenuMgr getPopUpMenuMgr(){
		return getMstApp().getPopUpMenuMgr();
	}
	
	
	
	private MstApp createDummyMstApp(){
		
		String fcAppName = getClass().getName();
		// The class name is the only start argument.
		String[] fakedArgs = { fcAppName };
		ParamDecoder decoder = new ParamDecoder(fakedArgs);		
		Main main = new Main("Dummy TG");
		// Must be set on main before the MstApp constructor runs, because that constructor reads
		// the INI manager from main.
		MasterMgrForIniFiles fileMgr = new MasterMgrForIniFiles(decoder.appName, main.getMessageMgr());
		main.setMasterMgrForIniFiles(fileMgr);
		MstApp mstApp = new MstApp(main, decoder);
		// Runs only after the context exists, because it is passed in here.
		main.reverseInit(mstApp, decoder.appName);
		return mstApp;

	}
	
	
	
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        this.setSize(683, 57);
        this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle("MstFrame Basis Frame für MstApp Kontext wissende Frames");

		// Needs mstApp, so both constructors assign it before calling initialize().
		addMouseListener(getMstApp().getPopUpMenuMgr().getStandardPopUpMouseListener()); 
        
	}

	
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel jContentPane = null;
	private JPanel getJContentPane() {
		// Created on the first call; later calls return the same panel.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
		}
		return jContentPane;
	}

	
   
}
