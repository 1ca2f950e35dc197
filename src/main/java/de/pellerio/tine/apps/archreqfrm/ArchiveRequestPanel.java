/*
 * Lets a user pick a context, server, device and property through a Selector, fill in storage and
 * viewer settings, and collect the results as ArchiveRequestEntry items in a list, then send the
 * whole list as one mail. Add builds an entry from the selector, StoragePanel and ViewerPanel,
 * checks its keyword against the context's HISTORY server on a background executor, and appends it
 * on the event thread. Send joins each entry's toMailValue into one body and opens the desktop
 * mail program or, if there is none, MailClientDialog. The same single-thread executor is handed
 * to the Selector and to the dialog, so tasks submitted to it run one at a time in submission
 * order. The selector's busy property switches the three buttons on and off.
 */
package de.pellerio.tine.apps.archreqfrm;

import de.pellerio.tine.apps.common.Selector;
import de.pellerio.tine.apps.common.SelectorPanel;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class ArchiveRequestPanel extends JPanel {

	private static final long serialVersionUID = 4495913702212453772L;

	private JList<ArchiveRequestEntry> entryList;
	private SelectorPanel selectorPanel;
	private StoragePanel storagePanel;
	private ViewerPanel viewerPanel;
	private Selector selector;
	private JButton addRequestButton;
	private JButton deleteButton;
	private JButton sendRequestButton;
	/**
	 * Single worker thread, so tasks queued from the constructor, the selector, addRequest and the
	 * mail dialog never overlap.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public ArchiveRequestPanel(String[] preselection) {
		// Runs first because it creates the selector used below.
		createPanel();
		// The keys read afterwards are context, subsystem, server, device and property; a key
		// missing from the result gives null.
		Map<String, String> parameters = de.pellerio.tine.apps.common.Utilities.argsToParameters(preselection,
				System.getProperties(), "context");
		selector.setPreselection(parameters.get("context"), parameters.get("subsystem"), parameters.get("server"),
				parameters.get("device"), parameters.get("property"));
		// The selector reads its contexts on this executor; when they came before the
		// preselection, the preselected context is selected after them.
		final String context = parameters.get("context");
		executor.execute(() -> {
			// Skipped when no context was given or when it is already selected, compared ignoring
			// case.
			if (context != null && !context.equalsIgnoreCase(selector.getSelectedContext()))
				selector.setSelectedContext(context, false);
		});
	}

	/**
	 * Preselects with subsystem ALL, then fires a context selection so that server, device and
	 * property are applied. The context must not be null, because equalsIgnoreCase is called on
	 * it.
	 */
	public void select(String context, String server, String device, String property) {
		selector.setPreselection(context, "ALL", server, device, property);
		if (context.equalsIgnoreCase(selector.getSelectedContext())) {
			// context is already selected, so reselect it instead
			selector.reselectContext(true);
		} else
			selector.setSelectedContext(context, true);
	}

	private void createPanel() {
		setLayout(new GridBagLayout());
		selector = new Selector(Optional.of(() -> executor), false, true, true);
		// Buttons are disabled while the selector is busy. The lambda reads the button fields only
		// when it runs, so the buttons assigned below must exist before the first busy event.
		selector.addPropertyChangeListener("busy", e -> {
			final boolean enable = !(boolean) e.getNewValue();
			addRequestButton.setEnabled(enable);
			deleteButton.setEnabled(enable);
			sendRequestButton.setEnabled(enable);
		});
		entryList = new JList<>(new DefaultListModel<ArchiveRequestEntry>());
		selectorPanel = new SelectorPanel(selector, true, false);
		selectorPanel.setBorder(BorderFactory.createTitledBorder("Data Retrieval"));
		viewerPanel = new ViewerPanel(selector);
		viewerPanel.setBorder(BorderFactory.createTitledBorder("Data Browsing in Viewer"));
		// The callback receives the chosen size; the viewer check boxes are enabled only above 1,
		// so size 1 disables them and size 2 enables them.
		storagePanel = new StoragePanel(selector,
				size -> viewerPanel.setCheckBoxesEnabled(size.intValue() > 1));
		storagePanel.setBorder(BorderFactory.createTitledBorder("Data Storage"));
		addRequestButton = new JButton("Add");
		addRequestButton.setToolTipText("Add current selection to the list");
		addRequestButton.addActionListener(e -> addRequest());
		deleteButton = new JButton("Remove");
		deleteButton.setToolTipText("Remove selected entry from the list");
		deleteButton.addActionListener(e -> removeSelected());
		sendRequestButton = new JButton("Send Request");
		sendRequestButton.setToolTipText("Send requests to responsible people");
		sendRequestButton.addActionListener(e -> sendRequest());
		JPanel configurationPanel = new JPanel(new GridBagLayout());
		configurationPanel.add(selectorPanel,
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
						GridBagConstraints.HORIZONTAL, 5, 2, 0, 2));
		configurationPanel.add(storagePanel,
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
						GridBagConstraints.HORIZONTAL, 5, 2, 0, 2));
		configurationPanel.add(viewerPanel,
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
						GridBagConstraints.HORIZONTAL, 5, 2, 0, 2));
		configurationPanel.add(addRequestButton,
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, 5));
		JPanel listPanel = new JPanel(new GridBagLayout());
		listPanel.add(new JScrollPane(entryList),
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
						GridBagConstraints.BOTH));
		listPanel.add(deleteButton,
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, 5));
		final JSplitPane masterSplitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// The left configuration side receives 70% of any extra width when the pane is resized.
		masterSplitPanel.setResizeWeight(0.7);
		masterSplitPanel.setOneTouchExpandable(true);
		// Zero minimum sizes let the divider move fully to either edge, including through the
		// one-touch arrows.
		listPanel.setMinimumSize(new Dimension(0, 0));
		configurationPanel.setMinimumSize(new Dimension(0, 0));
		masterSplitPanel.setRightComponent(listPanel);
		masterSplitPanel.setLeftComponent(configurationPanel);
		add(masterSplitPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		add(sendRequestButton,
				de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, 5));
		// Deferred on the event thread because a proportional divider location takes effect only
		// once the split pane has a size.
		SwingUtilities.invokeLater(() -> masterSplitPanel.setDividerLocation(0.7));
	}

	/**
	 * ArchiveRequestEntry does not override equals, so removeElement matches each selected
	 * instance and removes its first occurrence.
	 */
	private void removeSelected() {
		final List<ArchiveRequestEntry> selected = entryList.getSelectedValuesList();
		@SuppressWarnings("unchecked")
		final DefaultListModel<ArchiveRequestEntry> model = (DefaultListModel<ArchiveRequestEntry>) entryList
				.getModel();
		selected.forEach(s -> model.removeElement(s));
	}

	/**
	 * Reads all inputs on the event thread, then checks the keyword on the executor and adds the
	 * entry only if that check passes. Returns without adding when both tolerances fail to parse
	 * or when the MCA path dialog is cancelled.
	 */
	private void addRequest() {
		final ArchiveRequestEntry are = new ArchiveRequestEntry();
		are.setContext(selector.getSelectedContext());
		are.setServer(selector.getSelectedServer());
		are.setDevice(selector.getSelectedDevice());
		are.setProperty(selector.getSelectedProperty());
		are.setSubsystem(storagePanel.getSubsystem());
		are.setDescription(storagePanel.getDesciption());
		are.setFormat(storagePanel.getFormat());
		are.setKeyword(storagePanel.getKeyword());
		are.setMax(viewerPanel.getMax());
		are.setMin(viewerPanel.getMin());
		are.setSize(storagePanel.getCapacity());
		are.setDestinationContext(storagePanel.getContext());
		are.setGetMCADeviceNames(storagePanel.isGetMCADeviceNames());
		boolean absoluteToleranceExists = true;
		boolean relativeToleranceExists = true;
		// A NumberFormatException marks that tolerance as missing and leaves the field at 0.0; one
		// parsed tolerance is enough.
		try {
			are.setAbsoluteTolerance(storagePanel.getAbsoluteTolerance());
		} catch (NumberFormatException ex) {
			absoluteToleranceExists = false;
		}
		try {
			are.setRelativeTolerance(storagePanel.getRelativeTolerance());
		} catch (NumberFormatException ex) {
			relativeToleranceExists = false;
		}
		if (!absoluteToleranceExists && !relativeToleranceExists) {
			JOptionPane.showMessageDialog(this, "At least one of the two tolerance values should be defined.",
					"Tolerance Missing", JOptionPane.ERROR_MESSAGE);
			return;
		}
		are.setUnits(viewerPanel.getUnits());
		are.setResponsible(selector.getResponsible());
		are.setConfigureToDisplayInSTV(viewerPanel.isConfigureToDisplayInSTV());
		are.setConfigureToDisplayInMCA(viewerPanel.isConfigureToDisplayInMCA());
		if (are.isConfigureToDisplayInMCA()) {
			final String path = JOptionPane.showInputDialog(this,
					"Specify the Multi Channel Analyzer browsing path (Subsystem/Configuration):", "MCA Browsing",
					JOptionPane.QUESTION_MESSAGE);
			// Cancel gives null and abandons the entry, while an empty path is accepted.
			if (path == null)
				return;
			are.setMcaBrowsingPath(path);
		}
		// Copied into locals so the background task uses the values from this click, not later UI
		// state.
		final String keyword = storagePanel.getKeyword();
		final String context = selector.getSelectedContext();
		executor.execute(() -> {
			final TDataType dout = new TDataType();
			final TLink link = new TLink("/" + context + "/HISTORY/*", keyword, dout, new TDataType(), (short) 1);
			int cc = link.executeAndClose();
			// 36: the archive does not know the keyword yet, so it can be requested
			if (cc == 36) {
				// The model is changed through invokeLater because this code runs on the executor
				// thread, not the event thread.
				SwingUtilities.invokeLater(
						() -> ((DefaultListModel<ArchiveRequestEntry>) entryList.getModel()).addElement(are));
			} else {
				// Every code other than 36 is reported as an already-registered keyword.
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
						"Selected keyword " + keyword + " is already registered.", "Duplicate Keyword",
						JOptionPane.ERROR_MESSAGE));
			}

		});
	}

	private void sendRequest() {
		@SuppressWarnings("unchecked")
		final DefaultListModel<ArchiveRequestEntry> model = (DefaultListModel<ArchiveRequestEntry>) entryList
				.getModel();
		// Capacity estimate of 400 characters per entry plus 500, for example 1700 for three
		// entries.
		final StringBuilder sb = new StringBuilder(model.getSize() * 400 + 500);
		sb.append("Please, add the following entries to the central archiver:\n\n");
		// Each entry's toMailValue already ends in a newline, so the extra '\n' leaves a blank
		// line between entries.
		IntStream.range(0, model.getSize()).forEach(i -> sb.append(model.getElementAt(i).toMailValue()).append('\n'));

		// The built-in dialog is used when either Desktop itself or its MAIL action is
		// unsupported.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
			// No mail program on this desktop: the built-in client sends the request over SMTP
			// (system property mail.smtp.host=host:port).
			new MailClientDialog(this, "Central Archiver Entry Request", sb.toString(), "requests@mailhost.example", executor);
		} else try {
			// URLEncoder turns spaces into '+', which a mailto URI does not read as a space, so
			// '+' is replaced by %20; "Central Archiver" becomes Central%20Archiver.
			final String subject = URLEncoder.encode("Central Archiver Entry Request", "UTF-8").replace("+", "%20");
			final String body = URLEncoder.encode(sb.toString(), "UTF-8").replace("+", "%20");
			final String recipient = URLEncoder.encode("requests@mailhost.example", "UTF-8").replace("+", "%20");
			final String mailTo = String.format("mailto:%s?subject=%s&body=%s", recipient, subject, body);
			Desktop.getDesktop().mail(new URI(mailTo));
		} catch (IOException | URISyntaxException e) {
			// On failure the method returns before the list reset below, so the entries stay for
			// another attempt.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "The mail client could not be opened: " + e.getMessage(),
					"Send Request", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The list is cleared unless opening the mail client failed.
		entryList.setModel(new DefaultListModel<>());
	}

	/**
	 * Returns whether closing may proceed. When unsent entries remain, the user must confirm. The
	 * selector is shut down only on the paths that return true.
	 */
	public boolean shutDown() {
		if (entryList.getModel().getSize() != 0) {
			final int ans = JOptionPane.showConfirmDialog(this,
					"There are unsent requests. Are you sure you want to exit?", "Unsent Request",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (ans == JOptionPane.YES_OPTION) {
				selector.shutDown();
				return true;
			} else
				return false;
		}
		selector.shutDown();
		return true;
	}

}
