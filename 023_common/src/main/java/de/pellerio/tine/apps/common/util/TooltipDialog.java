/*
 * Shows text in an undecorated, always-on-top popup with a bold title row, a small close button
 * and a scrollable text area that keys cannot change. The constructor builds the content, packs
 * it, then caps each side at 400 pixels and adds 30 pixels of width. A deferred resize adds height
 * if the horizontal scroll bar turns out visible. Dragging the title moves the window: a press
 * stores the pointer and window positions, which the drag handler reads.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

@AutoScalable
public class TooltipDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Screen position of the pointer at the last press on the title.
	 */
	private int screenX;
	private int screenY;
	/**
	 * Window location at that same press, the base each drag offset is added to.
	 */
	private int x;
	private int y;

	private JScrollPane scrollPane;

	public TooltipDialog(String text) {
		setContentPane(initContent(text));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		setUndecorated(true);
		pack();

		// Packed size 600x250 gives width 400 and height 250, so the window becomes 430x250.
		int height = (getHeight() > 400) ? 400 : getHeight();
		int width = (getWidth() > 400) ? 400 : getWidth();

		// Deferred until after the pending layout, so scroll bar visibility is known; the setSize
		// below applies at once.
		SwingUtilities.invokeLater(() -> {
			int h = height;

			// If hscroll bar is visible the height of the window needs to be
			// increased.
			if (scrollPane.getHorizontalScrollBar().isVisible())
				h += 24;

			setSize(width + 30, h);
		});

		setSize(width + 30, height);
	}

	private JPanel initContent(String text) {
		// Only these HTML tags are removed; any other markup stays as literal text.
		text = text.replace("<br>", "\n");
		text = text.replace("<html>", "");
		text = text.replace("</html>", "");

		String title = "Title";
		// The first line becomes the title: "<html>Pump<br>On</html>" gives title "Pump" and text
		// "On".
		if (text.contains("\n")) {
			title = text.split("\n")[0];
			text = text.substring(title.length()).trim();
		}

		Color background = (Color) UIManager.get("ToolTip.background");

		JTextArea area = new JTextArea(text);
		area.setFocusable(true);
		area.setLineWrap(false);
		// Stays editable for selection and caret, but the key listener below consumes every key
		// event except Ctrl+C.
		area.setEditable(true);
		area.setBackground(background);
		area.setSelectionColor(new Color(255, 250, 155));

		area.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				keyTyped(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				keyTyped(e);
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// Typed events carry no key code, so every typed character is consumed.
				if (!(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C))
					e.consume();
			}
		});

		// close - button.
		JButton close = new JButton("X");
		close.addActionListener(e -> dispose());
		close.setBorderPainted(false);
		close.setMargin(new Insets(0, 0, 0, 0));
		close.setVerticalTextPosition(SwingConstants.TOP);
		close.setFocusPainted(false);
		close.setBackground(background);
		Utilities.setFixedSize(close, new Dimension(15, 15));

		JLabel titlePanel = new JLabel(title);
		titlePanel.setFont(titlePanel.getFont().deriveFont(Font.BOLD));
		titlePanel.setBackground(background);
		titlePanel.addMouseListener(MouseClickAdapter.press(e -> {
			screenX = e.getXOnScreen();
			screenY = e.getYOnScreen();
			x = getX();
			y = getY();
		}));
		titlePanel.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// The window moves by the pointer's offset from the press position.
				int deltaX = e.getXOnScreen() - screenX;
				int deltaY = e.getYOnScreen() - screenY;

				setLocation(x + deltaX, y + deltaY);
			}
		});

		JPanel p = new JPanel(new GridBagLayout());
		p.setBackground(background);
		p.setFocusable(false);
		p.setBorder(BorderFactory.createLineBorder(new Color(99, 130, 191)));

		scrollPane = new JScrollPane(area);
		scrollPane.setBorder(null);
		p.add(scrollPane, Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 1));
		p.add(titlePanel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH));
		p.add(close, Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
				GridBagConstraints.NONE, 1, 6, 1, 1));

		return p;
	}
}
