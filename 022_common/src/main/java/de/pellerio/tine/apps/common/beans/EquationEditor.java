/*
 * Shows a modeless dialog where the user types a formula in x (or y), and maps an array of input
 * values through it into an output array. Callers pass input through setInputX or the static
 * calculateExpression, and read the result with getOutputX. The Apply, OK and Clear buttons
 * recompute fOutputX from fInputX, notify the registered ActionListeners and record the typed text
 * in a ten-entry history. Text from the function area always passes through parseFunction, which
 * replaces pi, before evaluation. Picking a history entry copies it back into the function area.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.ImageHelper;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Parses a simple mathematical expression and maps value x to function of x.
 * 
 * @see de.congrace.exp4j.ExpressionBuilder
 */
public class EquationEditor extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Maximum number of entries kept in the history list; addFunctionToHistory drops the oldest
	 * once this is exceeded.
	 */
	private static final int HISTORY_LENGTH = 10;

	/**
	 * Values to be mapped, set by setInputX and read by every recalculation; initEditor starts it
	 * as an empty array so it is never null before input arrives.
	 */
	private double[] fInputX;
	/**
	 * Result of the last successful or failed calculation; replaced by a new array on each
	 * recalculation rather than written in place.
	 */
	private double[] fOutputX;
	

	/**
	 * Set input value x for this equation editor.
	 * @param aInputX
	 * @return mapped output value f(x)
	 */
	public double[] setInputX(double[] aInputX) {
		// The array is kept by reference. Only a non-empty field triggers a recalculation. With an
		// empty field the output is a copy of the input (the identity); when the calculation
		// throws, zeros of the input's length.
		fInputX = aInputX;
		// The function text is parsed before the null-free isEmpty test, so whitespace-only input
		// counts as empty and selects the identity branch.
		String function = parseFunction();
		if(!function.isEmpty()) {
			try {
				calculateExpression(function);
			} 
			catch (Exception e) {
				fOutputX = new double[fInputX.length];
			}
		} else {
			fOutputX = fInputX.clone();
		}
		
		return fOutputX;
	}
	
	/**
	 * 
	 * @return function entered in function field, or null if none was entered
	 */
	public String getFunction() {
		// Unlike parseFunction, this strips every space and does not replace pi, so "2 * x" comes
		// back as "2*x".
		String s = getFunctionArea().getText();
		s = s.replace(" ", "");
		if (s == null || s.trim().isEmpty()) {
			return null;
		} else {
			return s;
		}
	}
	
	/**
	 * 
	 * @return mapped output value f(x)
	 */
	public double[] getOutputX() {
		return fOutputX;
	}
	
	public void addActionListener(ActionListener aListener) {
		// Registration and snapshotting share the fListeners lock, so listeners can be added or
		// removed from other threads while an event is being fired.
		synchronized (fListeners) {
			fListeners.add(aListener);
		}
	}
	
	public void removeActionListener(ActionListener aListener) {
		synchronized (fListeners) {
			fListeners.remove(aListener);
		}
	}
	
	private void fireActionEvent(ActionEvent aEvent) {
		// Listeners are called on a copy taken under the lock and outside it, so a listener that
		// adds or removes listeners during its callback does not disturb the loop.
		ActionListener[] list = null;
		synchronized (fListeners) {
			list = fListeners.toArray(new ActionListener[fListeners.size()]);
		}
		
		for (ActionListener l : list) {
			l.actionPerformed(aEvent);
		}
	}
	
	/*
	 * GUI ASPECTS OF THE CLASS.
	 */
	
	private ArrayList<ActionListener> fListeners = new ArrayList<ActionListener>();
	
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

	public EquationEditor(String title, Component parent) {
		
		setTitle(title);
		// Positions the dialog relative to the parent component; with a null parent Swing centres
		// it on screen.
		setLocationRelativeTo(parent);
		setIconImage(ImageHelper.createImage("resources/equation.png"));

		// initEditor must run before any recalculation so that fInputX and fOutputX are empty
		// arrays rather than null.
		initEditor();
		initLayout();
		
		// Modeless, so the parent window stays usable while the editor is open and Apply can be
		// pressed repeatedly.
		setModalityType(Dialog.ModalityType.MODELESS);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
	}

	private void initEditor() {
		fInputX = new double[0];
		fOutputX = new double[0];
	}
	
	private void initLayout()
	{
		// Buttons sit left to right in one row: Clear, Apply, OK, Close.
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(getClearButton(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,2,0,2), 0, 0));
		buttonPanel.add(getApplyButton(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,2,0,2), 0, 0));
		buttonPanel.add(getOkButton(), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,2,0,2), 0, 0));
		buttonPanel.add(getCancelButton(), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,2,0,2), 0, 0));

		JPanel functionPanel = new JPanel(new GridBagLayout());
		functionPanel.setBorder(BorderFactory.createTitledBorder("Function"));
		functionPanel.add(getFunctionScroll(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
		
		JPanel historyPanel = new JPanel(new GridBagLayout());
		historyPanel.setBorder(BorderFactory.createTitledBorder("History"));
		// The extra internal padding of 52 pixels gives the history list more height than its few
		// rows would otherwise request.
		historyPanel.add(getHistoryScroll(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 52));
		
		JPanel helpPanel = new JPanel(new BorderLayout());
		helpPanel.setBorder(BorderFactory.createTitledBorder("Help"));
		helpPanel.add(new JScrollPane(getHelpArea()));
		// Fixing the minimum size to the preferred size keeps the help text from being squeezed
		// when the dialog is shrunk.
		helpPanel.setMinimumSize(helpPanel.getPreferredSize());

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());
        contentPanel.add(functionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
        contentPanel.add(historyPanel , new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,0,2), 0, 0));
        // The help panel spans both rows on the right and takes no horizontal weight, so extra
        // width goes to the function and history panels.
        contentPanel.add(helpPanel , 	new GridBagConstraints(1, 0, 1, 2, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2,2,0,2), 0, 0));
        // The button row spans both columns and is anchored east, so it stays right-aligned under
        // the panels.
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2,2,5,5), 0, 0));
        
        setContentPane(contentPanel);
	}

	private JTextPane getHelpArea() {
		if (helpArea == null) {
			helpArea = new JTextPane();
			helpArea.setEditable(false);
			helpArea.setContentType("text/html");
			helpArea.setText("<html><span style=\"font-size:12pt; font-family:Dialog\">"
					+ "Function expects 'x' or 'y' as a variable<br>"
					+ "If function area is empty, identity is used<br>"
					+ "<b>Available functions:</b><br>"
					+ "<i>abs</i>: absolute value<br>" + "<i>acos</i>: arc cosine<br>"
					+ "<i>asin</i>: arc sine<br>" + "<i>atan</i>: arc tangent<br>"
					+ "<i>cbrt</i>: cubic root<br>" + "<i>ceil</i>: nearest upper integer<br>"
					+ "<i>cos</i>: cosine<br>" + "<i>cosh</i>: hyperbolic cosine<br>"
					+ "<i>exp</i>: euler's number raised to the power (e^x)<br>"
					+ "<i>floor</i>: nearest lower integer<br>" + "<i>log</i>: logarithmus naturalis (base e)<br>"
					+ "<i>sin</i>: sine<br>" + "<i>sinh</i>: hyperbolic sine<br>"
					+ "<i>sqrt</i>: square root<br>" + "<i>tan</i>: tangent<br>"
					+ "<i>tanh</i>: hyperbolic tangent<br>" + "<i>pi</i>: 3.14159265358979323846<br>"
					+ "<b>Available operators:</b><br>"
					+ "<i>Addition</i>: 'x + 2'<br>" + "<i>Subtraction</i>: 'x - 2'<br>"
					+ "<i>Multiplication</i>: 'x * 2'<br>" + "<i>Division</i>: 'x / 2'<br>"
					+ "<i>Exponentation</i>: 'x ^ 2'<br>" + "<i>Unary Minus, Plus (Sign Operators)</i>: '+x - (-2)'<br>"
					+ "<i>Modulo</i>: 'x % 2'<br>"

					+ "</span></html>");
		}
		return helpArea;
	}

	private JTextArea getFunctionArea() {
		if(fFunctionArea == null) {
			// Five rows by 45 columns sets the preferred size; line wrapping plus the
			// never-horizontal scroll policy means long formulas wrap instead of scrolling
			// sideways.
			fFunctionArea = new JTextArea(5, 45);
			fFunctionArea.setWrapStyleWord(false);
			fFunctionArea.setLineWrap(true);
		}
		return fFunctionArea;
	}
	
	private JScrollPane getFunctionScroll() {
		if(fFunctionScroll == null) {
			fFunctionScroll = new JScrollPane(getFunctionArea());
			fFunctionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			fFunctionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return fFunctionScroll;
	}
	
	private JList<String> getHistoryList() {
		if(fHistoryList == null) {
			fHistoryList = new JList<String>(getHistoryModel());
			fHistoryList.setLayoutOrientation(JList.VERTICAL);
			fHistoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Selecting a history entry only fills the function area; nothing is recalculated
			// until Apply or OK is pressed.
			fHistoryList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					Object o = fHistoryList.getSelectedValue();
					// A null selection, such as when the selection is cleared, leaves the function
					// area unchanged.
					if(o != null) {
						getFunctionArea().setText(String.valueOf(o));
					}
				}
			});
		}
		return fHistoryList;
	}
	
	private DefaultListModel<String> getHistoryModel() {
		if(fHistoryModel == null) {
			fHistoryModel = new DefaultListModel<String>();
		}
		return fHistoryModel;
	}
	
	private JScrollPane getHistoryScroll() {
		if(fHistoryScroll == null) {
			fHistoryScroll = new JScrollPane(getHistoryList());
			fHistoryScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			fHistoryScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return fHistoryScroll;
	}

	private JButton getClearButton() {
		if(fClearButton == null) {
			fClearButton = new JButton("Clear");
			fClearButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					getFunctionArea().setText("");
					// Clearing then applying runs the empty-function path, so the output becomes a
					// copy of the input and listeners are notified.
					pressedApplyButton(e);
				}
			});
		}
		return fClearButton;
	}
	
	private JButton getOkButton() {
		if(fOkButton == null) {
			fOkButton = new JButton("OK");
			fOkButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					pressedOkButton(e);
				}
			});
		}
		return fOkButton;
	}
	
	private JButton getApplyButton() {
		if(fApplyButton == null) {
			fApplyButton = new JButton("Apply");
			fApplyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					pressedApplyButton(e);
				}
			});
		}
		return fApplyButton;
	}
	
	private JButton getCancelButton() {
		if(fCancelButton == null) {
			fCancelButton = new JButton("Close");
			fCancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					pressedCancelButton(e);
				}
			});
		}
		return fCancelButton;
	}

	private void pressedOkButton(ActionEvent aEvent) {
		String function = parseFunction();
		// OK refuses an empty expression with a warning and keeps the dialog open, whereas Apply
		// treats empty as the identity.
		if(function.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Warning: Empty expression!", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The output is reset to zeros of the input length first, so a failed calculation leaves a
		// zero array rather than the previous result.
		fOutputX = new double[fInputX.length];
		
		try {
			calculateExpression(function);
			fireActionEvent(aEvent);
			addFunctionToHistory();
			// The dialog is disposed only after listeners have been notified and the history
			// updated; any of the caught exceptions skips all of these and keeps the dialog open.
			dispose();
		} catch (UnknownFunctionException e) {
			JOptionPane.showMessageDialog(this, "Error: Unknown function!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (UnparsableExpressionException unparsableException) {
			JOptionPane.showMessageDialog(this, "Error: Unparsable expression!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (IllegalArgumentException illegalArgumentException) {
			JOptionPane.showMessageDialog(this, "Error: Illegal argument!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (ArithmeticException arithmeticException) {
			JOptionPane.showMessageDialog(this, "Error: Arithmetic error!", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void pressedApplyButton(ActionEvent aEvent) {
		// No empty check here: an empty expression yields a copy of the input through the static
		// calculateExpression, and listeners are still notified.
		String function = parseFunction();
		try {
			calculateExpression(function);
			fireActionEvent(aEvent);
			addFunctionToHistory();
		} catch (UnknownFunctionException e) {
			JOptionPane.showMessageDialog(this, "Error: Unknown function!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (UnparsableExpressionException unparsableException) {
			JOptionPane.showMessageDialog(this, "Error: Unparsable expression!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (IllegalArgumentException illegalArgumentException) {
			JOptionPane.showMessageDialog(this, "Error: Illegal argument!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (ArithmeticException arithmeticException) {
			JOptionPane.showMessageDialog(this, "Error: Arithmetic error!", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void pressedCancelButton(ActionEvent aEvent) {
		// Closing discards nothing: fOutputX keeps whatever the last Apply or OK computed.
		dispose();
	}
	
	/**
	 * Trim function expression and replace 'pi' with a number 
	 * @return parsed function expression
	 */
	private String parseFunction() {
		String result = getFunctionArea().getText().trim();
        //replace pi
		String piRegex = "[pP][iI]";
		// The match ignores case, so for example "2*Pi*x" becomes "2*3.141592653589793*x" before
		// it reaches the expression builder.
		result = result.replaceAll(piRegex, String.valueOf(Math.PI));
        return result;
    }
	
	/**
	 * Calculate and store math expression into the output array.
	 * @param aFunction
	 * @throws UnknownFunctionException
	 * @throws UnparsableExpressionException
	 * @throws IllegalArgumentException Exception is thrown if an argument of a function is invalid.
	 * @throws ArithmeticException Exception is thrown if an illegal arithmetical operation is given, usually division by zero.
	 */
	private void calculateExpression(String aFunction) 
			throws UnknownFunctionException, UnparsableExpressionException, IllegalArgumentException, ArithmeticException {
		// Writes to fOutputX only if evaluation finishes; if it throws, the previous array stays
		// in place.
		fOutputX = calculateExpression(aFunction, fInputX);
	}
	
	private void addFunctionToHistory() {
		// Stores the trimmed raw text, not the pi-substituted form, so a recalled entry reads as
		// the user typed it; the newest entry goes to index 0.
		getHistoryModel().add(0, getFunctionArea().getText().trim());
		// Since one entry is added per call, removing index HISTORY_LENGTH drops exactly the
		// oldest, keeping the list at ten entries.
		if(getHistoryModel().getSize() > HISTORY_LENGTH) {
			getHistoryModel().removeElementAt(HISTORY_LENGTH);
		}
	}
	
	
	/*
	 * UTILITY METHODS.
	 */
	
	/**
	 * Calculate requested math expression.
	 * @param aFunction
	 * @param x input values
	 * @return mapped output value f(x)
	 * @throws UnknownFunctionException
	 * @throws UnparsableExpressionException
	 * @throws IllegalArgumentException Exception is thrown if an argument of a function is invalid.
	 * @throws ArithmeticException Exception is thrown if an illegal arithmetical operation is given, usually division by zero.
	 */
	public static double[] calculateExpression(String aFunction, double[] x) 
			throws UnknownFunctionException, UnparsableExpressionException, IllegalArgumentException, ArithmeticException {
		 // instantiate new trace for function result
		double[] fOutputX = new double[x.length];
        
        // Null or empty returns a fresh copy, so the caller never gets the input array itself
        // back.
        if (aFunction == null || aFunction.isEmpty()) {
        	// identity
        	System.arraycopy(x, 0, fOutputX, 0, x.length);
        	return fOutputX;
        } 
        
        // lowercase, so that pi and Pi represent pi number
        aFunction = aFunction.toLowerCase();
        // y variable is accepted, replace y
        aFunction = aFunction.replace('y', 'x');
        // The expression is parsed once and the compiled Calculable is reused for every element;
        // parsing errors surface here before any element is evaluated.
        Calculable calc = new ExpressionBuilder(aFunction)
                .withVariableNames("x")
                .build();
        
        // perform the expression on all values given in the array.
        for (int i = 0; i < x.length; i++) {
        	// Each element is evaluated on its own, for example "2*x+1" on {1, 2, 3} gives {3, 5,
        	// 7}; an exception on any element aborts the whole call.
        	fOutputX[i] = calc.calculate(new double[] { x[i] });
        }

        return fOutputX;
	}

}
