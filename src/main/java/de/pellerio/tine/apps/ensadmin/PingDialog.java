/*
 * Dialog that checks, as soon as it is constructed, whether a server answers. It runs two probes:
 * an ICMP reachability test of the IP address parsed from the server's module address info, on its
 * own thread, and a control-system link to the server's `SRVSTARTTIME` property, backed by a
 * timeout timer. Both results reach the event thread through `invokeLater`. There they set
 * `csPingReceived` or `ipPingReceived` and update their label, and "Ping completed" appears once
 * both flags are true.
 */
package de.pellerio.tine.apps.ensadmin;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@AutoScalable
public class PingDialog extends JDialog implements TCallback {

	private static final long serialVersionUID = 1L;

	/**
	 * Daemon timer, so it does not keep the JVM alive; it carries only the single link timeout and
	 * is cancelled afterwards.
	 */
	private Timer timer = new Timer(true);

	private JLabel ipPingLabel;
	private JLabel srvPingLabel;
	private JButton closeButton;
	private JLabel pingingLabel;

	private String context;
	private String server;
	private String ip;

	private static final String IP_PING = "ICMP ping result: ";
	private static final String CS_PING = "Control system ping result: ";

	private static final String ACTIVE = "ACTIVE";
	private static final String INACTIVE = "INACTIVE";

	private TLink tLink;
	/**
	 * -1 means no link is attached; `csPing` resets it before each attempt.
	 */
	private int handle = -1;
	private TDataType dataOut;

	/**
	 * Each flag is set once its probe has a result; the completion text needs both.
	 */
	private boolean csPingReceived = false;
	private boolean ipPingReceived = false;

	private ENSAdminEngine engine;

	private static final int TIMEOUT = 5000; // In milliseconds

	public PingDialog(ENSAdminEngine engine, String context, String server) {
		super();
		this.engine = engine;
		this.context = context;
		this.server = server;
		setIconImage(Utilities.getImage("ensadministration.png"));
		initialize();

		startPing();
	}

	private void startPing() {
		String info = TQuery.getModuleAddressInfo(server, context);
		if (info != null) {
			// the IP address sits between the "IP Address : " and "Port Offset :" entries
			try {
				ip = info.substring(info.indexOf("IP Address : ") + 13,
						info.indexOf("Port Offset :")).trim();
			} catch (Exception exc) {
			}
		}

		csPing();
		// Without an address the ICMP result is reported as inactive at once.
		if (ip != null)
			ipPing();
		else {
			ipPingReceived = true;
			setIPActive(false);
		}
	}

	private void setCSActive(boolean active) {
		if (active)
			srvPingLabel.setText(CS_PING + ACTIVE);
		else
			srvPingLabel.setText(CS_PING + INACTIVE);

		if (csPingReceived && ipPingReceived)
			pingingLabel.setText("Ping completed");
	}

	private void setIPActive(boolean active) {
		if (active)
			ipPingLabel.setText(IP_PING + ACTIVE);
		else
			ipPingLabel.setText(IP_PING + INACTIVE);

		if (csPingReceived && ipPingReceived)
			pingingLabel.setText("Ping completed");
	}

	private void ipPing() {
		new Thread(() -> {
			try {
				// If resolution or the reachability test throws, the exception goes to the engine,
				// `ipPingReceived` stays false and "Ping completed" is not shown.
				InetAddress adr = InetAddress.getByName(ip);
				if (adr != null) {
					boolean active = adr.isReachable(TIMEOUT);
					SwingUtilities.invokeLater(() -> {
						ipPingReceived = true;
						setIPActive(active);
					});
				}
			} catch (UnknownHostException e) {
				engine.reportException(e);
			} catch (IOException e) {
				engine.reportException(e);
			}
		}, "IP Ping").start();
	}

	private void csPing() {
		handle = -1;

		try {
			dataOut = new TDataType(32, (short) 4);
			tLink = new TLink("/" + context + "/" + server + "/*",
					"SRVSTARTTIME", dataOut, new TDataType(), (short) 1);
			// A negative handle or a `RuntimeException` while creating the link both count as an
			// inactive server.
			handle = tLink.attach((short) 3, this, 500);
		} catch (RuntimeException e) {
			csPingReceived = true;
			setCSActive(false);
		}

		if (handle < 0) {
			timer.cancel();
			csPingReceived = true;
			setCSActive(false);
		} else {
			// After `TIMEOUT` ms the link is closed and the server marked inactive, but only if no
			// callback result arrived first; the flag is checked on the event thread, where
			// callback results are also applied.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					closeLink();
					timer.cancel();
					SwingUtilities.invokeLater(() -> {
						if (!csPingReceived) {
							csPingReceived = true;
							setCSActive(false);
						}
					});
				}
			}, TIMEOUT);
		}
	}

	public void closeLink() {
		if (tLink == null)
			return;
		tLink.close();
	}

	@Override
	public void callback(int LinkIndex, int LinkStatus) {
		closeLink();
		SwingUtilities.invokeLater(() -> {
			csPingReceived = true;

			// these link status codes mean the server could not be reached
			if ((LinkStatus == 45)
					|| (LinkStatus == 86)
					|| (LinkStatus == 98)) {
				setCSActive(false);
			} else {
				setCSActive(true);
			}
		});
	}

	private void initialize() {
		setSize(300, 130);
		setTitle("Ping: " + context + "/" + server);

		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);

		pingingLabel = new JLabel("Pinging...");
		p.add(pingingLabel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 7, 7, 2, 7));

		ipPingLabel = new JLabel(IP_PING);
		p.add(ipPingLabel, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 7, 2, 7));

		srvPingLabel = new JLabel(CS_PING);
		p.add(srvPingLabel, Utilities.gbc(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 7, 2, 7));

		closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		p.add(closeButton, Utilities.gbc(0, 3, 1, 1, 1.0, 1.0,
				GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 4, 7, 7, 7));

		setContentPane(p);
	}
}
