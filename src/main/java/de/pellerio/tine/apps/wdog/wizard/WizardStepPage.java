/*
 * Base for each wizard page: it stores the owning WizardMasterPanel and the page's Step, and it
 * builds a bold title row across three grid columns, plus an optional subtitle row in parentheses.
 * Subclasses supply defaultValues and may override canProceed to keep the wizard on the page.
 */
package de.pellerio.tine.apps.wdog.wizard;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseListener;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class WizardStepPage extends JPanel  {
	private static final long serialVersionUID = -6984172996831727990L;
	protected final WizardMasterPanel masterPanel;
	protected final Step step;

	public WizardStepPage(WizardMasterPanel master, Step step, String title, Optional<String> subtitle){
		this.masterPanel = master;
		this.step = step;
		this.setLayout(new GridBagLayout());
		JLabel titleLabel = new JLabel(title);
		Font font = titleLabel.getFont();
		titleLabel.setFont(font.deriveFont(font.getSize() * 1.5f).deriveFont(Font.BOLD));
		// The gap after the header stays 30 either way: with a subtitle, the subtitle row carries
		// the 30 and the title keeps only 5.
		int bottomOffset = subtitle.isPresent() ? 5 : 30;
		this.add(titleLabel, Utilities.gbc(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, 0, 20, 0, bottomOffset, 0));
		subtitle.ifPresent(s -> {
			JLabel subtitleLabel = new JLabel("("+s+")");
			this.add(subtitleLabel, Utilities.gbc(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, 0, 0, 0, 30, 0));
		});
	}
	
	public Step getStep() {
		return this.step;
	}

	protected MouseListener getDoubleClickMouseAdapter() {
		// A double click goes through the same non-silent nextStep path as the Next button,
		// including the canProceed check.
		return MouseClickAdapter.doubleClick(e -> masterPanel.nextStep(this.step));
	}
	
	protected abstract void defaultValues();
	
	protected boolean canProceed() {
		return true;
	}
}
