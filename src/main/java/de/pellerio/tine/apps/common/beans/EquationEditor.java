/*
 * A modeless dialog for typing a formula in x or y that is applied element by element to an input
 * array through exp4j. setInputX stores the input and at once recomputes the output from the
 * current text. Apply and Clear recompute, notify the registered action listeners and push the
 * text into a ten-entry history. OK does the same but rejects empty text and then disposes the
 * dialog. Choosing a history entry only copies it back into the text area. The static
 * calculateExpression does the evaluation and needs no dialog instance; scale re-renders the help
 * text at a given factor.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.ImageHelper;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;

/**
 * Points the annotation at the scale method, which rebuilds the help HTML for a scaling factor.
 */
@AutoScalable(scaleMethodName = "scale")
public class EquationEditor extends JDialog {

	/**
	 * Default serial version unique ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Maximum number of entries kept in the history list; older entries are dropped from the end.
	 */
	private static final int HISTORY_LENGTH = 10;

	// region set/get property values
	// ############################################

	public double[] setInputX(double[] aInputX) {
		// Stores the caller's array without copying it, so later Apply or OK presses evaluate this
		// same array.
		fInputX = aInputX;

		String function = parseFunction();
		if (!function.isEmpty()) {
			try {
				// On success the output is replaced. Any failure below instead yields an all-zero
				// array of the input's length, and no dialog is shown.
				calculateExpression(function);
			} catch (Exception e) {
				fOutputX = new double[fInputX.length];
			}
		} else {
			// Empty text means identity, so the output is a copy of the input rather than the same
			// array.
			fOutputX = fInputX.clone();
		}
		return fOutputX;
	}

	public String getFunction() {
		// Returns the raw text with every space removed and pi left unexpanded. It gives null when
		// nothing but whitespace remains.
		String s = getFunctionArea().getText();
		s = s.replace(" ", "");

		if (s != null && !s.trim().isEmpty()) {
			return s;
		}
		return null;
	}

	public double[] getOutputX() {
		return fOutputX;
	}

	// ############################################
	// endregion set/get property values

	// region bound mechanisms
	// ############################################

	public void addActionListener(ActionListener aListener) {
		fListeners.add(aListener);
	}

	public void removeActionListener(ActionListener aListener) {
		fListeners.remove(aListener);
	}

	private void fireActionEvent(ActionEvent aEvent) {
		for (ActionListener l : fListeners) {
			l.actionPerformed(aEvent);
		}
	}

	// ############################################
	// endregion bound mechanisms

	// region member variables
	// ############################################

	private double[] fInputX;
	private double[] fOutputX;

	/**
	 * A copy-on-write list lets listeners add or remove themselves inside actionPerformed without
	 * breaking the iteration in fireActionEvent.
	 */
	private List<ActionListener> fListeners = new CopyOnWriteArrayList<ActionListener>();

	private JTextArea fFunctionArea;
	private JScrollPane fFunctionScroll;
	private JTextPane helpArea;

	private JList<String> fHistoryList;
	private JScrollPane fHistoryScroll;
	private DefaultListModel<String> fHistoryModel;

	private JButton fApplyButton;
	private JButton fOkButton;
	private JButton fCancelButton;
	private JButton fClearButton;

	// ############################################
	// endregion member variables

	// region instantiation
	// ############################################

	public EquationEditor(String title, Component parent) {
		setTitle(title);
		setIconImage(ImageHelper.createImage("resources/equation.png"));

		initEditor();
		initLayout();
		// Modeless, so the caller keeps running; results reach it only through the action
		// listeners and getOutputX.
		setModalityType(Dialog.ModalityType.MODELESS);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(600, 600);
		setLocationRelativeTo(parent);
	}

	private void initEditor() {
		fInputX = new double[0];
		fOutputX = new double[0];
	}

	private void initLayout() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(getClearButton(),
				Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 2, 0, 2));
		buttonPanel.add(getApplyButton(),
				Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 2, 0, 2));
		buttonPanel.add(getOkButton(), Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 2, 0, 2));
		buttonPanel.add(getCancelButton(),
				Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0, 0, 2, 0, 2));

		JPanel functionPanel = new JPanel(new GridBagLayout());
		functionPanel.setBorder(BorderFactory.createTitledBorder("Function"));
		functionPanel.add(getFunctionScroll(),
				Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

		JPanel historyPanel = new JPanel(new GridBagLayout());
		historyPanel.setBorder(BorderFactory.createTitledBorder("History"));
		historyPanel.add(getHistoryScroll(),
				Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

		JPanel helpPanel = new JPanel(new BorderLayout());
		helpPanel.setBorder(BorderFactory.createTitledBorder("Help"));
		helpPanel.add(new JScrollPane(getHelpArea()));
		// Pins the help panel to its preferred size, so it keeps its width while the function and
		// history panels take the extra space.
		Utilities.setFixedSize(helpPanel, helpPanel.getPreferredSize());

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.add(functionPanel,
				Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
		contentPanel.add(historyPanel,
				Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 2, 0, 2));
		// The help panel spans both rows in the second column, beside the function and history
		// panels.
		contentPanel.add(helpPanel,
				Utilities.gbc(1, 0, 1, 2, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 2, 2, 0, 2));
		contentPanel.add(buttonPanel,
				Utilities.gbc(0, 2, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 2, 5, 5));

		setContentPane(contentPanel);
	}

	private JTextPane getHelpArea() {
		if (helpArea == null) {
			helpArea = new JTextPane();
			helpArea.setEditable(false);
			helpArea.setContentType("text/html");
			helpArea.setText(getText(1));
			helpArea.setMargin(new Insets(1, 3, 2, 2));
		}

		return helpArea;
	}

	private String getText(float scalingFactor) {
		// The font size is 12 points times the factor, truncated; a factor of 1.5 gives 18pt.
		int size = (int) (12 * scalingFactor);
		String text = "<html>"
				+ "<span style=\"font-size:"+size+"pt; font-family:Dialog\">" + "Function expects 'x' or 'y' as a variable<br>"
				+ "If function area is empty, identity is used<br>" + "<b>Available functions:</b><br>"
				+ "<i>abs</i>: absolute value<br>" + "<i>acos</i>: arc cosine<br>" + "<i>asin</i>: arc sine<br>"
				+ "<i>atan</i>: arc tangent<br>" + "<i>cbrt</i>: cubic root<br>" + "<i>ceil</i>: nearest upper integer<br>"
				+ "<i>cos</i>: cosine<br>" + "<i>cosh</i>: hyperbolic cosine<br>"
				+ "<i>exp</i>: euler's number raised to the power (e^x)<br>" + "<i>floor</i>: nearest lower integer<br>"
				+ "<i>log</i>: logarithmus naturalis (base e)<br>" + "<i>sin</i>: sine<br>" + "<i>sinh</i>: hyperbolic sine<br>"
				+ "<i>sqrt</i>: square root<br>" + "<i>tan</i>: tangent<br>" + "<i>tanh</i>: hyperbolic tangent<br>"
				+ "<i>pi</i>: 3.14159265358979323846<br>" + "<b>Available operators:</b><br>" + "<i>Addition</i>: 'x + 2'<br>"
				+ "<i>Subtraction</i>: 'x - 2'<br>" + "<i>Multiplication</i>: 'x * 2'<br>" + "<i>Division</i>: 'x / 2'<br>"
				+ "<i>Exponentation</i>: 'x ^ 2'<br>" + "<i>Unary Minus, Plus (Sign Operators)</i>: '+x - (-2)'<br>"
				+ "<i>Modulo</i>: 'x % 2'<br>" + "</span></html>";
		return text;
	}

	private JTextArea getFunctionArea() {
		if (fFunctionArea == null) {
			fFunctionArea = new JTextArea(5, 45);
			fFunctionArea.setWrapStyleWord(false);
			fFunctionArea.setLineWrap(true);
		}

		return fFunctionArea;
	}

	private JScrollPane getFunctionScroll() {
		if (fFunctionScroll == null) {
			fFunctionScroll = new JScrollPane(getFunctionArea());
			fFunctionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			fFunctionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}

		return fFunctionScroll;
	}

	private JList<String> getHistoryList() {
		if (fHistoryList == null) {
			fHistoryList = new JList<String>(getHistoryModel());
			fHistoryList.setLayoutOrientation(JList.VERTICAL);
			fHistoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Selecting an entry only fills the text area. The user still has to press Apply or OK
			// to evaluate it.
			fHistoryList.getSelectionModel().addListSelectionListener(e -> {
				Object o = fHistoryList.getSelectedValue();
				if (o != null) {
					getFunctionArea().setText(String.valueOf(o));
				}
			});
		}

		return fHistoryList;
	}

	private DefaultListModel<String> getHistoryModel() {
		if (fHistoryModel == null) {
			fHistoryModel = new DefaultListModel<String>();
		}

		return fHistoryModel;
	}

	private JScrollPane getHistoryScroll() {
		if (fHistoryScroll == null) {
			fHistoryScroll = new JScrollPane(getHistoryList());
			fHistoryScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			fHistoryScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}

		return fHistoryScroll;
	}

	private JButton getClearButton() {
		if (fClearButton == null) {
			fClearButton = new JButton("Clear");
			fClearButton.addActionListener(e -> {
				// Clearing and then applying evaluates empty text, so the output becomes a copy of
				// the input and listeners are told. An empty entry is also pushed into the
				// history.
				getFunctionArea().setText("");
				pressedApplyButton(e);
			});
		}

		return fClearButton;
	}

	private JButton getOkButton() {
		if (fOkButton == null) {
			fOkButton = new JButton("OK");
			fOkButton.addActionListener(e -> pressedOkButton(e));
		}

		return fOkButton;
	}

	private JButton getApplyButton() {
		if (fApplyButton == null) {
			fApplyButton = new JButton("Apply");
			fApplyButton.addActionListener(e -> pressedApplyButton(e));
		}

		return fApplyButton;
	}

	private JButton getCancelButton() {
		if (fCancelButton == null) {
			fCancelButton = new JButton("Close");
			fCancelButton.addActionListener(e -> pressedCancelButton(e));
		}

		return fCancelButton;
	}

	// ############################################
	// endregion instantiation

	// region callbacks
	// ############################################

	private void pressedOkButton(ActionEvent aEvent) {
		String function = parseFunction();

		// Unlike Apply, OK refuses empty text and leaves the dialog open.
		if (function.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Warning: Empty expression!", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The output is reset to zeros first; if evaluation fails, it stays zeroed while the
		// dialog remains open for correction.
		fOutputX = new double[fInputX.length];

		try {
			calculateExpression(function);

			// Listeners fire before dispose, so they can read getOutputX while the dialog still
			// exists.
			fireActionEvent(aEvent);
			addFunctionToHistory();
			dispose();
		} catch (UnknownFunctionException e) {
			JOptionPane.showMessageDialog(this, "Error: Unknown function!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (UnparsableExpressionException f) {
			JOptionPane.showMessageDialog(this, "Error: Unparsable expression!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (IllegalArgumentException g) {
			JOptionPane.showMessageDialog(this, "Error: Illegal argument!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (ArithmeticException h) {
			JOptionPane.showMessageDialog(this, "Error: Arithmetic error!", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void pressedApplyButton(ActionEvent aEvent) {
		String function = parseFunction();

		try {
			// Empty text is allowed here and yields the identity copy. On failure the private
			// overload leaves the previous output unchanged.
			calculateExpression(function);

			fireActionEvent(aEvent);
			addFunctionToHistory();
		} catch (UnknownFunctionException e) {
			JOptionPane.showMessageDialog(this, "Error: Unknown function!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (UnparsableExpressionException f) {
			JOptionPane.showMessageDialog(this, "Error: Unparsable expression!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (IllegalArgumentException g) {
			JOptionPane.showMessageDialog(this, "Error: Illegal argument!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (ArithmeticException h) {
			JOptionPane.showMessageDialog(this, "Error: Arithmetic error!", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void pressedCancelButton(ActionEvent aEvent) {
		dispose();
	}

	// ############################################
	// endregion callbacks

	// region helpers
	// ############################################

	private String parseFunction() {
		String result = getFunctionArea().getText().trim();
		String piRegex = "[pP][iI]";
		// The pi constant is matched case-insensitively and replaced by its digits before
		// evaluation, so "2*Pi" becomes "2*3.141592653589793".
		result = result.replaceAll(piRegex, String.valueOf(Math.PI));
		return result;
	}

	private void calculateExpression(String aFunction) throws UnknownFunctionException, UnparsableExpressionException,
			IllegalArgumentException, ArithmeticException {
		// The field is assigned only when evaluation returns; a thrown exception leaves the old
		// output in place.
		fOutputX = calculateExpression(aFunction, fInputX);
	}

	private void addFunctionToHistory() {
		// Stores the trimmed raw text, without pi expanded, at index 0 so the newest entry is on
		// top. Duplicates are not filtered.
		getHistoryModel().add(0, getFunctionArea().getText().trim());

		if (getHistoryModel().getSize() > HISTORY_LENGTH) {
			// After an insert the list holds at most eleven entries, so removing index 10 drops
			// the oldest and keeps ten.
			getHistoryModel().removeElementAt(HISTORY_LENGTH);
		}
	}

	// ############################################
	// endregion helpers

	// region static helpers
	// ############################################

	public static double[] calculateExpression(String aFunction, double[] x)
			throws UnknownFunctionException, UnparsableExpressionException, IllegalArgumentException, ArithmeticException {
		// The result is always a new array of the input's length, so the caller's array is never
		// written.
		double[] fOutputX = new double[x.length];
		if (aFunction != null && !aFunction.isEmpty()) {
			aFunction = aFunction.toLowerCase().trim();
			// Lowercasing and swapping y for x lets both letters act as the single variable. "2*Y"
			// becomes "2*x", and input {1, 3} gives {2, 6}.
			aFunction = aFunction.replace('y', 'x');

			// Building the expression is where unknown functions and unparsable text raise their
			// exceptions.
			Calculable calc = new ExpressionBuilder(aFunction).withVariableNames("x").build();

			for (int i = 0; i < x.length; i++) {
				// The single value is passed in the order of the declared variable names, here
				// only x.
				fOutputX[i] = calc.calculate(new double[] { x[i] });
			}

			return fOutputX;
		}

		// A null or empty function gives an element-by-element copy of the input, which is the
		// identity.
		System.arraycopy(x, 0, fOutputX, 0, x.length);
		return fOutputX;
	}

	// ############################################
	// endregion static helpers

	public void scale(final float scalingFactor) {
		// helpArea is created during construction by initLayout, so it exists by the time scale
		// can be called.
		helpArea.setText(getText(scalingFactor));
	}
}
