/*
 * Gives an AcopSpider a "History" action that opens the archive viewer for all links the spider
 * holds. On the event thread it shows a wait cursor and takes the links; a background thread then
 * builds one "-C" argument per link, launches the viewer, reports any exception through addError,
 * and restores the cursor in a finally block.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.launcher.Launcher;
import de.pellerio.tine.apps.ArchiveViewer;
import de.pellerio.tine.client.TLink;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LocalHistorySpider extends AcopSpider {

	private static final long serialVersionUID = 1L;

	public LocalHistorySpider() {
		setCustomAction(new AbstractAction("History") {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				final Cursor prevCursor = getSpiderDialog().getCursor();
				getSpiderDialog().setCursor(new Cursor(Cursor.WAIT_CURSOR));
				final TLink[] links = getLinks();
				new Thread(new Runnable() {

					public void run() {
						try {
							// One argument per link, e.g. device "D" and property "P" give
							// "-CD/P".
							String[] args = new String[links.length];
							for (int i = 0; i < args.length; i++) {
								args[i] = new StringBuilder("-C").append(
										links[i].getFullDeviceName()).append("/").append(
										links[i].getProperty()).toString();
							}
							Launcher.launch(ArchiveViewer.class, args, false);

						}
						catch (Exception e) {
							addError(e);
						}
						finally {
							// Runs even when the launch fails, so the wait cursor never stays on.
							getSpiderDialog().setCursor(prevCursor);
						}
					}
				}).start();
			}
		});

	}

}
