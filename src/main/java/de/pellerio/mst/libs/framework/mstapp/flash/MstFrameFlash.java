package de.pellerio.mst.libs.framework.mstapp.flash;

import de.pellerio.mst.libs.framework.mstapp.Main;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * this Frame is intented to demonstrate a waiting State for a slow application
 * Loading during the Progress Varlbes betwen 0 and 100 there will be a Progress-Bar 
 * Into the upper part a Label is Shosen.
 * The Label is intented to be used vor informing about the Application and the load/start/init state.
 * 
 * This Fram has been designed for the MstFrameMain and theire derevation.
 * 
 */
public class MstFrameFlash extends JFrame implements IProgress {

	private static final long serialVersionUID = 1L;
	private static final Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
	
	private final String name;
	private int nReservations;
	
	private JPanel jContentPane = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JButton jButton = null;
	private JProgressBar jProgressBar = null;

	public MstFrameFlash(String appName) throws HeadlessException {
		name = appName;
		// The count starts at 1 for the creator. It is not clamped and can go below zero.
		nReservations = 1;
		initialize();
	}

	/* (non-Javadoc)
	 * @see IProgress#onProgress(Progress)
	 */
	public void onProgress(final Progress progress) {
		// The components are fetched on the calling thread, so the Runnable only captures final
		// locals.
		final JProgressBar progressBar = getJProgressBar();
		final JLabel jlLabel2 = jLabel2;
		
		// On the EDT the update runs directly, because invokeAndWait throws an Error when called
		// from there.
		if ( SwingUtilities.isEventDispatchThread() ) {
			onProgress_Work(progress, progressBar, jlLabel2);
			final String msg = "Progress Bar Update aus dem EDT aufgerufen. Der Wunsch kommt an das EDT " +
					" Ereignisschlangeende und damit wohl zu spät."; 
			Logger.SWFW.warn( "Progress Bar Update aus dem EDT aufgerufen. Der Wunsch kommt an das EDT " +
					" Ereignisschlangeende und damit wohl zu spät." );
		} else {
			try {
				// This blocks the caller until the update has run. An interrupt ends the wait
				// and is passed on, and the queued update may still run afterwards.
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						onProgress_Work(progress, progressBar, jlLabel2);
					}
					
				});
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				Logger.SWFW.warn("UNEXPECTED EXCEPTION.",e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see IProgress#reserveFlashScreen(boolean)
	 */
	public synchronized int reserveFlashScreen( boolean reserve ) {
		if ( reserve ) {
			++nReservations;
		} else {
			--nReservations;
		}
		return nReservations;
	}
	
	private void onProgress_Work( final Progress progress,
			final JProgressBar progressBar, final JLabel jLabel2) {
		progressBar.setValue( progress.getProzentFertig() );
		jLabel2.setText( progress.getName() );
		progressBar.repaint();
		jLabel2.repaint();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setContentPane(getJContentPane());
		this.setSize(460, 160);
		// The 460x160 frame is centred using the screen size read at class load. These bounds
		// supersede the setSize above.
		this.setBounds(
				(dimension.width-460)/2, (dimension.height-160)/2, 
				460, 160);
		this.setTitle("Flash Frame");
		// This replaces the "Flash Frame" title with the application name.
		this.setTitle( name );	
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setVisible(true);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabel1 = new JLabel();
			jLabel1.setBounds(new java.awt.Rectangle(12,10,427,36));
			jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
			jLabel1.setFont(new java.awt.Font("Dialog",1,14));
			jLabel1.setForeground(Color.blue);
			jLabel1.setText(name);
			jLabel2 = new JLabel();
			jLabel2.setBounds(new java.awt.Rectangle(12,36,427,36));
			jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
			jLabel2.setFont(new java.awt.Font("Dialog",0,14));
			jLabel2.setForeground(Color.black);
			jLabel2.setText("");
			jContentPane = new JPanel();
			// With a null layout, every child needs explicit bounds, and resizing the frame does
			// not reflow them.
			jContentPane.setLayout(null);
			jContentPane.add(getJProgressBar(), null);
			jContentPane.add(jLabel1, null);
			jContentPane.add(jLabel2, null);
			jContentPane.add(getJButton(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jProgressBar
	 * 
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			jProgressBar = new JProgressBar();
			jProgressBar.setValue(0);
			jProgressBar.setBounds(new java.awt.Rectangle(114,72,212,25));
		}
		return jProgressBar;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setBounds(new java.awt.Rectangle(151,99,148,18));
			jButton.setText("Programm beenden");
			jButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					Logger.SWFW.info("Abort program");
					// This ends the whole application, not just this frame.
					Main.exit(0);				
				}
			});
		}
		return jButton;
	}

}
