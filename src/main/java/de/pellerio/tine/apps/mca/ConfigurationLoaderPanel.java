/*
 * Shows a Load Config and a Save Config button side by side, and passes the file the user picks to
 * the engine's history-configuration load or save method. Both buttons share one lazily built file
 * chooser, so its folder and filter carry over between loading and saving. The panel does no file
 * reading or writing itself; it only picks a File and hands it to the engine.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class ConfigurationLoaderPanel extends JPanel{
	
	private static final long serialVersionUID = 1L;
	
	private MCAEngine engine;
	private JButton loadConfigButton;
	private JButton saveConfigButton;
	private JFileChooser configChooser;
	  
	public ConfigurationLoaderPanel(MCAEngine engine) {
		this.engine = engine;
		initialize();
	}
	
	private void initialize() {
		setLayout(new GridBagLayout());
		loadConfigButton =  new JButton("Load Config");
		loadConfigButton.setToolTipText("Load History Configuration");
		loadConfigButton.setMargin(new Insets(5, 5, 5, 5));
		loadConfigButton.addActionListener((ae) -> {
			// A null parent centres the dialog on the screen; if the user cancels or the dialog
			// fails, the engine is not called.
			int ans = getConfigChooser().showOpenDialog(null);
			if(ans == JFileChooser.APPROVE_OPTION) {
				File file = getConfigChooser().getSelectedFile();
	 			engine.loadHistoryConfiguration(file);
			}
		});
		saveConfigButton =  new JButton("Save Config");
		saveConfigButton.setToolTipText("Save History Configuration");
		saveConfigButton.setMargin(new Insets(5, 5, 5, 5));
		saveConfigButton.addActionListener((ae) -> {
			// The chooser's filter does not add an extension, so the file name is passed on
			// exactly as the user typed it.
			int ans = getConfigChooser().showSaveDialog(null);
			if(ans == JFileChooser.APPROVE_OPTION) {
				File file = getConfigChooser().getSelectedFile();
	 			engine.saveHistoryConfiguration(file);
			}
		});
		Dimension dim = new Dimension(120, 21);
		Utilities.setFixedSize(saveConfigButton, dim);
		Utilities.setFixedSize(loadConfigButton, dim);
		add(loadConfigButton, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 0, 0, 0, 3));
		add(saveConfigButton, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL));
	}
	
	/**
	 * The chooser is created on first use by either button. Its filter accepts directories so the
	 * user can move between folders, and it matches the extension ignoring case, so "RUN.MCA" is
	 * listed too.
	 */
	private JFileChooser getConfigChooser() {
		if(configChooser == null) {
			configChooser = new JFileChooser();
			configChooser.setFileFilter(new SimpleFileFilter("MCA History Configuration (*.mca)", 
					(f)-> (f.isDirectory() || f.getName().toLowerCase().endsWith(".mca"))));
		}
		return configChooser;
	}
	
	/**
	 * Disabling a Swing panel does not disable its child components, so both buttons are switched
	 * here as well.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		loadConfigButton.setEnabled(enabled);
		saveConfigButton.setEnabled(enabled);
	}

}
