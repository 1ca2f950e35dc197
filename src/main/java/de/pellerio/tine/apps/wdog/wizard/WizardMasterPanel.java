/*
 * Runs a five-page configuration wizard inside one panel, made of a gradient title bar, a holder
 * that shows one step page at a time, and a row of Default, Back, Next, Finish and Exit buttons.
 * Next walks StartingFile, Server, Process, Watchdog and Save in that order. Each forward move
 * first calls the current page's getUpdatedSettings and then fills the next page from the shared
 * SettingsContainer, while Back refills the earlier page from that same container. Loading and
 * saving go through SourceHandler on a single worker thread, and a loaded result is handed back to
 * the Swing event thread before any page changes. After every page change configureButtons has to
 * run so that the enabled buttons match the step shown.
 */
package de.pellerio.tine.apps.wdog.wizard;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WizardMasterPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Shows one step page at a time, filling the whole cell, and records it in stepPanel, which
     * the master reads everywhere to learn the current step.
     */
    private static class PanelHolder extends JPanel {
        private static final long serialVersionUID = 1660896103384973534L;

        PanelHolder() {
            super(new GridBagLayout());
        }

        void setPanel(WizardStepPage panel) {
            // removeAll comes first so the holder never shows two pages at once; validate and
            // repaint then lay out and draw the newly added page.
            removeAll();
            stepPanel = panel;
            add(panel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
            validate();
            repaint();
        }

        /**
         * Null until the first setPanel call; the constructor sets it before the button panel is
         * built, because configureButtons reads it.
         */
        private WizardStepPage stepPanel;
    }

    /**
     * A single worker thread, so a load and a later save never overlap and run in the order they
     * were submitted; a load result is handed back to the event thread through
     * SwingUtilities.invokeLater.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new TINEThreadFactory("WizardWorker", false, true));
    private PanelHolder panelHolder = new PanelHolder();
    private StartingConfigPanel startingConfigPanel = new StartingConfigPanel(this);
    private ServerSettingsPanel serverSetingsPanel = new ServerSettingsPanel(this);
    private ProcessConfigurationPanel processConfigurationPanel = new ProcessConfigurationPanel(this);
    private WatchdogSettingsPanel watchdogSettingsPanel = new WatchdogSettingsPanel(this);
    private SaveSettingsPanel saveSettingsPanel = new SaveSettingsPanel(this);
    private SourceHandler sourceHandler = new SourceHandler(this);
    /**
     * Null until the first successful load and replaced only by a later load from the starting
     * page; cancel treats null as nothing to lose.
     */
    private SettingsContainer settingsContainer;

    private JButton backButton;
    private JButton nextButton;
    private JButton finishButton;
    private JButton defaultButton;

    public WizardMasterPanel() {
        setLayout(new GridBagLayout());
        add(createTopPanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                0, 0, 1, 0, 0, 80));
        add(panelHolder, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 0, 0, 5));
        // Must come before createButtonPanel below, because configureButtons reads the current
        // page's step and a null stepPanel would throw a NullPointerException.
        panelHolder.setPanel(startingConfigPanel);
        // A 1x1 panel with a gray line border, stretched horizontally, draws a separator between
        // the page and the buttons.
        final JPanel line = new JPanel();
        Utilities.setFixedSize(line, new Dimension(1, 1));
        line.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        add(line, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5));
        add(createButtonPanel(), Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, 10, 5, 5, 5));
    }

    private JPanel createTopPanel() {
        JPanel top = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;
            private final Color COLOR1 = new Color(181, 230, 29);
            private final Color COLOR2 = new Color(150, 150, 150);

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;
                // The gradient ends at four times the panel height, so the bar shows mostly the
                // green end of the ramp; for a 500x80 bar the ramp runs from (0, 0) to (500, 320).
                Paint paint = new GradientPaint(0, 0, COLOR1, this.getWidth(), this.getHeight() * 4, COLOR2);
                g2d.setPaint(paint);
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        JLabel titleLabel = new JLabel("Watchdog Server Configuration Wizard");
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        // Three times the default label size, so 12 becomes 36, and then bold.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize() * 3.0f).deriveFont(Font.BOLD));
        top.add(titleLabel, BorderLayout.CENTER);

        return top;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        this.backButton = new JButton("< Back");
        // Back and Next act on the step of the page shown at click time, not on a step fixed when
        // the button was made.
        this.backButton.addActionListener(e -> previousStep(this.panelHolder.stepPanel.getStep()));
        this.nextButton = new JButton("Next >");
        this.nextButton.addActionListener(e -> nextStep(this.panelHolder.stepPanel.getStep()));
        this.finishButton = new JButton("Finish");
        this.finishButton.addActionListener(e -> finish());
        this.defaultButton = new JButton("Default");
        this.defaultButton.addActionListener(e -> defaultValues());
        JButton cancelButton = new JButton("Exit");
        cancelButton.addActionListener(e -> cancel());
        buttonPanel.add(defaultButton, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 0, 0, 0, 0, 3));
        buttonPanel.add(backButton, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 0, 0, 0, 0, 3));
        buttonPanel.add(nextButton, Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0, 0, 0, 0, 15));
        buttonPanel.add(finishButton, Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0, 0, 0, 0, 15));
        buttonPanel.add(cancelButton, Utilities.gbc(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0));
        configureButtons();
        return buttonPanel;
    }

    private void configureButtons() {
        // Every step enables all four buttons except two: StartingFile disables Back, Default and
        // Finish, and Save disables Default and Next. Exit is never changed here.
        Step step = this.panelHolder.stepPanel.getStep();
        boolean back = true, finish = true, defaultValues = true, next = true;
        switch (step) {
            case StartingFile:
                back = false;
                defaultValues = false;
                finish = false;
                break;
            case Save:
                defaultValues = false;
                next = false;
                break;
            default:
                break;
        }
        backButton.setEnabled(back);
        nextButton.setEnabled(next);
        finishButton.setEnabled(finish);
        defaultButton.setEnabled(defaultValues);
    }

    public void nextStep(Step currentStep) {
        nextStep(currentStep, false);
    }

    /**
     * silent is true only when called from finish, and it skips the hostname prompt. A page whose
     * canProceed returns false keeps the wizard where it is.
     */
    private void nextStep(Step currentStep, boolean silent) {
        if (!this.panelHolder.stepPanel.canProceed())
            return;
        switch (currentStep) {
            case StartingFile:
                // Read on the event thread before the load is handed to the worker, which sees
                // only this captured value.
                StartingConfigPanel.Selection s = this.startingConfigPanel.getSelection();
                Consumer<SettingsContainer> onSuccess = sc ->
                {
                    this.settingsContainer = sc;
                    this.serverSetingsPanel.setSettings(sc.getServer(), this.sourceHandler.getContexts());
                    this.panelHolder.setPanel(this.serverSetingsPanel);
                    configureButtons();
                };
                // When settings are already loaded, answering No reuses them and skips the load.
                // Yes, or closing the dialog, falls through to a fresh load that replaces them.
                if (this.settingsContainer != null) {
                    int ans = JOptionPane.showConfirmDialog(this, "Do you want to start working on a new configuration?\nAll current settings will be lost.", "Start New", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // keep working on the current settings
                    if (ans == JOptionPane.NO_OPTION) {
                        onSuccess.accept(this.settingsContainer);
                        break;
                    }
                }
                // The load runs off the event thread. If it returns an empty Optional nothing
                // happens and the starting page stays shown; otherwise onSuccess runs back on the
                // event thread to store the container and switch to the server page.
                this.executor.execute(() -> this.sourceHandler.loadConfiguration(s).ifPresent(sc -> SwingUtilities.invokeLater(() -> onSuccess.accept(sc))));
                break;
            case Server:
                this.serverSetingsPanel.getUpdatedSettings();
                if (!silent) {
                    // Offers the stored hostname as the default. Cancelling returns null and
                    // leaves the wizard on the server page, although that page's settings were
                    // already read above.
                    String hostName = (String) JOptionPane.showInputDialog(this, "Enter/confirm the hostname on which the watchdog will run:", "Hostname", JOptionPane.QUESTION_MESSAGE, null, null, this.settingsContainer.getHostName());
                    if (hostName == null)
                        return;
                    this.settingsContainer.setHostName(hostName);
                }
                this.processConfigurationPanel.setSettings(this.settingsContainer);
                this.panelHolder.setPanel(this.processConfigurationPanel);
                configureButtons();
                break;
            case Process:
                this.processConfigurationPanel.getUpdatedSettings();
                this.watchdogSettingsPanel.setSettings(this.settingsContainer.getGeneral());
                this.panelHolder.setPanel(this.watchdogSettingsPanel);
                configureButtons();
                break;
            case Watchdog:
                this.watchdogSettingsPanel.getUpdatedSettings();
                this.panelHolder.setPanel(this.saveSettingsPanel);
                configureButtons();
                break;
            // Next is disabled on the save page, so this branch is reached only through a direct
            // nextStep call.
            case Save:
                finish();
                break;
            default:
                break;
        }
    }

    public void previousStep(Step currentStep) {
        // Going back is blocked as well when the current page refuses to be left. StartingFile has
        // no earlier page and falls to the default case.
        if (!this.panelHolder.stepPanel.canProceed())
            return;
        switch (currentStep) {
            case Server:
                // Returns to the starting page without clearing settingsContainer, so a later Next
                // asks whether to discard it.
                this.panelHolder.setPanel(this.startingConfigPanel);
                configureButtons();
                break;
            case Process:
                this.panelHolder.setPanel(this.serverSetingsPanel);
                // Each backward move refills the restored page from the shared container; the page
                // being left is not asked for its updated settings here.
                this.serverSetingsPanel.setSettings(this.settingsContainer.getServer(), this.sourceHandler.getContexts());
                configureButtons();
                break;
            case Watchdog:
                this.panelHolder.setPanel(this.processConfigurationPanel);
                this.processConfigurationPanel.setSettings(this.settingsContainer);
                configureButtons();
                break;
            case Save:
                this.panelHolder.setPanel(this.watchdogSettingsPanel);
                this.watchdogSettingsPanel.setSettings(this.settingsContainer.getGeneral());
                configureButtons();
                break;
            default:
                break;
        }
    }

    private void finish() {
        // EMPTY is overwritten before it is used. sel exists because selection is reassigned, so
        // it is not effectively final and the lambda cannot capture it.
        StartingConfigPanel.Selection selection = StartingConfigPanel.Selection.EMPTY;
        if (this.panelHolder.stepPanel.getStep() == Step.Save) {
            selection = this.saveSettingsPanel.getSelection();
            StartingConfigPanel.Selection sel = selection;
            // Saving runs on the worker thread while the wizard stays on the save page; nothing
            // here waits for the save or reports its outcome.
            this.getExecutor().execute(() -> this.sourceHandler.saveConfiguration(this.settingsContainer, sel));
        } else {
            // The silent advance stores the current page's edits and skips the hostname prompt.
            // The wizard then jumps straight to the save page, whatever page nextStep moved to,
            // unless the page refused to be left.
            WizardStepPage page = this.panelHolder.stepPanel;
            nextStep(page.getStep(), true);
            if (this.panelHolder.stepPanel == page)
                return;
            this.panelHolder.setPanel(this.saveSettingsPanel);
            configureButtons();
        }
    }

    private void defaultValues() {
        // Delegates to whichever page is shown; the Default button is disabled on the starting and
        // save pages.
        this.panelHolder.stepPanel.defaultValues();
    }

    private void cancel() {
        // Asks only when settings exist and are unsaved. No keeps the wizard open, while Yes or
        // closing the dialog disposes the enclosing window.
        if (this.settingsContainer != null && !this.settingsContainer.isSaved()) {
            int ans = JOptionPane.showConfirmDialog(this, "Are you sure you want to exit? All settings will be lost.", "Exit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans == JOptionPane.NO_OPTION)
                return;
        }
        SwingUtilities.getWindowAncestor(this).dispose();
    }

    public void showErrorMessage(String message, String title) {
        try {
            // invokeAndWait blocks the calling thread until the user dismisses the dialog; an
            // interruption, or an exception thrown by the dialog code, is passed to
            // reportException.
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE));
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void reportException(Throwable e) {
        e.printStackTrace(System.out);
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }
}
