/*
 * Shows a text in an undecorated, always-on-top dialog. The first line becomes a bold title and
 * the rest fills a text area whose key events are all consumed except Ctrl+C, so text can be
 * selected and copied but not changed. Dragging the title moves the dialog from the mouse and
 * dialog positions recorded on press, and the X button disposes it. The constructor builds the
 * content, packs, then caps the packed size at 400 by 400 before adding 30 pixels of width.
 */
package de.pellerio.tine.apps.common.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This class is used to show tooltip texts in an undecorated dialog that can
 * be dragged by its title.
 * 
 * 
 */
public class TooltipDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Screen position of the mouse when the title was pressed; x and y below hold the dialog
	 * location at that moment.
	 */
	private int screenX;
	private int screenY;

	private int x;
	private int y;

	/**
	 * 
	 * @param text
	 */
	public TooltipDialog(String text) {

		this.setContentPane(this.initContent(text));
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setAlwaysOnTop(true);
		this.setUndecorated(true);

		this.pack();

		// Packing first yields the preferred size; e.g. a packed 600x250 dialog becomes 430x250.
		int height = this.getHeight() > 400 ? 400 : this.getHeight();
		int width = this.getWidth() > 400 ? 400 : this.getWidth();

		this.setSize(width + 30, height);
	}

	/**
	 * @param text
	 * @return
	 */

	private JPanel initContent(String text) {

		// Line-break tags become newlines and html wrappers are dropped, so the text area shows
		// plain text.
		text = text.replace("<br>", "\n");
		text = text.replace("<html>", "");
		text = text.replace("</html>", "");
		String title = "Title";
		// The first line becomes the title and is cut from the body, e.g. "A<br>b c" gives title
		// "A" and body "b c"; text without a line break keeps the title "Title" and shows all of
		// it in the area.
		if (text.contains("\n")) {
			title = text.split("\n")[0];
			text = text.substring(title.length()).trim();
		}

		// Accepts any Color that the look and feel supplies, including a ColorUIResource.
		Color background = (Color) UIManager.get("ToolTip.background"); //$NON-NLS-1$
		final JTextArea area = new JTextArea(text);

		area.setFocusable(true);
		area.setLineWrap(false);
		// Editing stays enabled so the caret and selection work; the key listener below stops the
		// text from changing.
		area.setEditable(true);
		area.setBackground(background);
		area.setSelectionColor(new Color(255, 250, 155));

		area.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Pressed and released events pass through the same filter as typed ones.
				this.keyTyped(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				this.keyTyped(e);
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// only Ctrl+C (copy) passes, all other input is consumed
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C) {
					return;
				}
				e.consume();
			}

		});

		final JButton close = new JButton("X");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TooltipDialog.this.dispose();
			}
		});

		close.setBorderPainted(false);
		close.setMargin(new Insets(0, 0, 0, 0));
		close.setVerticalTextPosition(SwingConstants.TOP);
		close.setFocusPainted(false);
		close.setBackground(background);

		// Setting minimum, maximum and preferred size pins the button at 15x15 under
		// GridBagLayout.
		final Dimension dim = new Dimension(15, 15);
		close.setMinimumSize(dim);
		close.setMaximumSize(dim);
		close.setPreferredSize(dim);

		final JLabel titlePanel = new JLabel(title);

		titlePanel.setFont(titlePanel.getFont().deriveFont(Font.BOLD));
		titlePanel.setBackground(background);
		titlePanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				TooltipDialog.this.screenX = e.getXOnScreen();
				TooltipDialog.this.screenY = e.getYOnScreen();

				// mouseDragged adds the mouse movement since the press to this start location;
				// e.g. a press at screen 500,300 with the dialog at 100,100 and a drag to 520,310
				// moves it to 120,110.
				TooltipDialog.this.x = TooltipDialog.this.getX();
				TooltipDialog.this.y = TooltipDialog.this.getY();
			}
		});

		titlePanel.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				final int deltaX = e.getXOnScreen() - TooltipDialog.this.screenX;
				final int deltaY = e.getYOnScreen() - TooltipDialog.this.screenY;

				TooltipDialog.this.setLocation(TooltipDialog.this.x + deltaX, TooltipDialog.this.y + deltaY);

			}
		});

		final JPanel p = new JPanel(new GridBagLayout());
		p.setBackground(background);
		p.setFocusable(false);
		p.setBorder(BorderFactory.createLineBorder(new Color(99, 130, 191)));

		final JScrollPane pane = new JScrollPane(area);
		pane.setBorder(null);

		// The scroll pane spans both columns of row 1 and takes all extra space; row 0 holds the
		// horizontally stretching title and the fixed close button in the top-right cell.
		p.add(pane, new GridBagConstraints(0, 1, 2, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		p.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		p.add(close, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(1, 6, 1, 1), 0, 0));

		return p;
	}

}
