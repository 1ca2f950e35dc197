/*
 * Shows a dialog that measures a set of channels between two time points. Each TimeSelector maps
 * its slider range 0..10000 linearly onto the dialog's min..max, which showDialog computes, and
 * keeps its text field in step with the slider. Slider release and the step buttons call loadData.
 * It sends the two times to the engine as a boundary and, on the executor, fills each table row
 * with the channel's values at both times and their difference. Change listeners keep the start
 * slider below the end slider. While the dialog has focus, a one-second timer runs sync. Closing
 * clears the boundary to NaN and removes the engine listener that shows the time difference.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.FocusEventAdapter;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * This table shows the values of multiple channels for a selected interval. 
 * 
 */
@AutoScalable
public class BoundaryViewer extends JDialog {
	private static final long serialVersionUID = 1L;

	private JTable table;

	private TableModel model;

	private TimeSelector startTimeSelector;

	private TimeSelector endTimeSelector;

	private TRVEngine engine;

	/*
	 * Repeats the given action while the mouse button is held down.
	 */
	private class StepAdapter extends MouseAdapter {

		private Timer timer;
		public StepAdapter(ActionListener listener) {
			timer = new Timer(300,listener);
		}
		@Override
		public void mousePressed(MouseEvent e) {
			timer.start();
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			timer.stop();
		}
	}
	/**
	 * One table row; the three values are written by loadData's worker task and read by the table
	 * model.
	 */
	private static class Data {
		public final TRVChannel channel;
		public double startValue;
		public double endValue;
		public double difference;

		public Data(TRVChannel channel) {
			super();
			this.channel = channel;
		}
	}

	private class TableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private ArrayList<Data> data = new ArrayList<>();

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public String getColumnName(int column) {
			switch(column) {
			case 0:
				return "Channel";
			case 1:
				return "Start Value";
			case 2:
				return "End Value";
			case 3:
				return "Difference";
			case 4:
				return "Units";
			default:
				return super.getColumnName(column);
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex) {
			case 0:
			case 4:
				return String.class;
			case 1:
			case 2:
			case 3:
				return Double.class;
			default:
				return super.getClass();
			}
		}

		@Override
		public int getColumnCount() {
			return 5;
		}

		/**
		 * Columns 1 to 3 return the autoboxed doubles last stored by loadData.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Data c = data.get(rowIndex);
			switch(columnIndex) {
			case 0:
				return c.channel.getName();
			case 1:
				return c.startValue;
			case 2:
				return c.endValue;
			case 3:
				return c.difference;
			case 4:
				return c.channel.getYUnits();
			default:
				return null;
			}
		}
	}
	/**
	 * This panel displays time values along a slider and enables to have it adjusted.
	 */
	private class TimeSelector extends JPanel {
		private static final long serialVersionUID = 1L;
		private JSlider slider;
		private JTextField field;
		private JButton stepUpButton;
		private JButton stepDownButton;
		private JButton forwardButton;
		private JButton backwardButton;
		
		private com.cosylab.gui.components.numberfield.DoubleDocument document;
		public TimeSelector() {
			super();
			initialize();
		}
		private void initialize() {
			setLayout(new GridBagLayout());
			// The slider works in 10000 steps of the time range, so one step is 1/10000 of max
			// minus min.
			slider = new JSlider(0, 10000, 0);
			add(slider, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1));
			field = new JTextField();
			document = new com.cosylab.gui.components.numberfield.DoubleDocument();
			field.setText("0");
			field.setDocument(document);
			add(field, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
			slider.addChangeListener(e->{
				double d = document.getValue()!=null ? document.getValue() : 0;
				int val = slider.getValue();
				// Linear mapping: with min 0, max 50 and slider value 2500 the field shows 12.5.
				double newVal = min + (max - min) * val / 10000.;
				// The field text is left alone when it already holds the mapped value.
				if(Math.abs(newVal-d)<1E-30) return;
				field.setText(format.format(newVal));
			});
			// Data is loaded only when the mouse is released, not on every change while dragging.
			slider.addMouseListener(MouseClickAdapter.release(e->{
				loadData();
			}));
			field.addActionListener(e->{
				double d = document.getValue()!=null ? document.getValue() : 0;
				// Inverse mapping, truncated to an int: 12.5 in a 0..50 range gives 2500.
				int a = (int)(((d-min)*10000/(max-min)));
				int val = slider.getValue();
				if(val==a) return;
				slider.setValue(a);
			});
			// Gaining focus applies the same inverse mapping as pressing Enter.
			field.addFocusListener(FocusEventAdapter.gained(e->{
				double d = document.getValue()!=null ? document.getValue() : 0;
				int a = (int)(((d-min)*10000/(max-min)));
				if(slider.getValue()==a) return;
				slider.setValue(a);
			}));
			Dimension dim = new Dimension(22,22);
			stepUpButton = new JButton(IconHelper.createIcon("icons/navigation/Plus16.gif"));
			// A click moves one slider step and loads data; holding repeats the step through
			// StepAdapter.
			stepUpButton.addActionListener(e->{
				slider.setValue(slider.getValue()+1);
				loadData();
			});
			stepUpButton.addMouseListener(new StepAdapter(e->{
				slider.setValue(slider.getValue()+1);
			}));
			stepUpButton.setMargin(new Insets(2, 2, 2, 2));
			Utilities.setFixedSize(stepUpButton, dim);
			stepDownButton = new JButton(IconHelper.createIcon("icons/navigation/Minus16.gif"));
			stepDownButton.addActionListener(e->{
				slider.setValue(slider.getValue()-1);
				loadData();
			});
			stepDownButton.addMouseListener(new StepAdapter(e->{
				slider.setValue(slider.getValue()-1);
			}));
			stepDownButton.setMargin(new Insets(2, 2, 2, 2));
			Utilities.setFixedSize(stepDownButton, dim);
			
			forwardButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowRight16.gif"));
			forwardButton.addActionListener(e->{
				// The arrow buttons move 100 steps, which is 1% of the time range.
				slider.setValue(slider.getValue()+100);
				loadData();
			});
			forwardButton.addMouseListener(new StepAdapter(e->{
				slider.setValue(slider.getValue()+100);
			}));
			forwardButton.setMargin(new Insets(2, 2, 2, 2));
			Utilities.setFixedSize(forwardButton, dim);
			
			backwardButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeft16.gif"));
			backwardButton.addActionListener(e->{
				slider.setValue(slider.getValue()-100);
				loadData();
			});
			backwardButton.addMouseListener(new StepAdapter(e->{
				slider.setValue(slider.getValue()-100);
			}));
			backwardButton.setMargin(new Insets(2, 2, 2, 2));
			Utilities.setFixedSize(backwardButton, dim);
			JPanel buttonPanel = new JPanel(new GridLayout(1,4,5,5));
			Utilities.addToGridPanel(buttonPanel, new Component[] {backwardButton,stepDownButton,stepUpButton,forwardButton});
			add(buttonPanel,Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		}
	}


	/**
	 * Formats times with up to five decimal places, for the fields and the time difference.
	 */
	private final java.text.DecimalFormat format = new java.text.DecimalFormat("##.#####");

	private JTextField timeLabel;

	/**
	 * Lower end of the time range for both sliders, set by showDialog; every mapping between
	 * slider and field depends on it.
	 */
	private double min;

	/**
	 * Upper end of the time range, set alongside min.
	 */
	private double max;

	/**
	 * Runs sync once per second while the dialog has focus.
	 */
	private final javax.swing.Timer timer = new javax.swing.Timer(1000, e->sync());

	private BoundaryViewer(JFrame parent, TRVEngine engine) {
		super(parent);
		this.engine = engine;
		initialize();
	}
	private void initialize() {
		setContentPane(createContentPanel());
		setSize(600,600);
		setTitle("Measure");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(getParent());
		// Losing focus stops the timer. Regaining it sends the field times back to the engine,
		// restarts the timer and syncs at once.
		addWindowFocusListener(new java.awt.event.WindowFocusListener(){
			@Override
			public void windowLostFocus(WindowEvent e) {
				timer.stop();
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e) {
				Double min = ((DoubleDocument)startTimeSelector.field.getDocument()).getValue();
				Double max = ((DoubleDocument)endTimeSelector.field.getDocument()).getValue();
				if(min==null || max==null) return;
				engine.setBoundary(min, max);
				timer.start();
				sync();
			}
		});

		// Closing sets the boundary to NaN on both sides.
		addWindowListener(WindowCloseAdapter.closed(e->{
			engine.setBoundary(Double.NaN, Double.NaN);
		}));

		// Shows the boundary width whenever either end changes: a boundary from 2.5 to 7.75 shows
		// "5.25".
		java.beans.PropertyChangeListener boundaryListener = evt->{
			String p = evt.getPropertyName();
			if("boundaryMin".equals(p) || "boundaryMax".equals(p)) {
				double max = engine.getBoundaryMax();
				double min = engine.getBoundaryMin();
				timeLabel.setText(format.format(max-min));
			}
		};
		engine.addPropertyChangeListener(boundaryListener);
		// The listener is removed on close so the engine stops updating this dialog.
		addWindowListener(WindowCloseAdapter.closed(e->engine.removePropertyChangeListener(boundaryListener)));
	}
	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		JPanel mainPanel = new JPanel(new GridBagLayout());
		model = new TableModel();
		table = new JTable(model);
		table.getColumnModel().getColumn(0).setWidth(300);
		table.getColumnModel().getColumn(0).setMinWidth(200);
		Utilities.setFixedSize(table.getColumnModel(), 4, 40, true);
		table.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
		JScrollPane pane = new JScrollPane(table);
		startTimeSelector = new TimeSelector();
		startTimeSelector.setBorder(BorderFactory.createTitledBorder("Start Time"));
		endTimeSelector = new TimeSelector();
		endTimeSelector.setBorder(BorderFactory.createTitledBorder("End Time"));
		// If the start slider reaches the end slider, start is moved back: end 5000 and start
		// dragged to 5000 gives 4999.
		startTimeSelector.slider.addChangeListener(e->{
				int start = startTimeSelector.slider.getValue();
				int end = endTimeSelector.slider.getValue();
				if(start>=end) {
					startTimeSelector.slider.setValue(end-1);
				}
		});
		// If the end slider reaches the start slider, end is moved forward to start plus one.
		endTimeSelector.slider.addChangeListener(e->{
			int start = startTimeSelector.slider.getValue();
			int end = endTimeSelector.slider.getValue();
			if(start>=end) {
				endTimeSelector.slider.setValue(start+1);
			}
		});
		JPanel p = new JPanel(new GridBagLayout());
		timeLabel = new JTextField();
		timeLabel.setEditable(false);
		Utilities.setFixedSize(timeLabel, new Dimension(120,21));
		p.add(new JLabel("Time Difference:"),Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,0, 0, 0, 5));
		p.add(timeLabel,Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,0, 0, 0, 5));

		mainPanel.add(startTimeSelector, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		mainPanel.add(endTimeSelector, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		mainPanel.add(p, Utilities.gbc(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,0, 5, 5, 5));
		mainPanel.add(pane, Utilities.gbc(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,0, 5, 5, 5));

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e->{
			dispose();
		});
		contentPanel.add(mainPanel, Utilities.gbc(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,5));
		contentPanel.add(closeButton, Utilities.gbc(0,1,1,1,1.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,0,5,5,5));
		return contentPanel;
	}



	/**
	 * A field without a number resets the boundary to NaN and loads nothing. Otherwise the
	 * boundary is set on the calling thread, each channel is sampled at both times on the
	 * executor, and the table refresh is posted back to the event dispatch thread.
	 */
	private void loadData() {
		Double min = ((DoubleDocument)startTimeSelector.field.getDocument()).getValue();
		Double max = ((DoubleDocument)endTimeSelector.field.getDocument()).getValue();
		if(min==null || max==null) {
			engine.setBoundary(Double.NaN, Double.NaN);
			return;
		}
		engine.setBoundary(min, max);
		engine.getExecutorService().execute(()->{
			for(Data d : model.data) {
				double ymin = d.channel.getValueAt(min);
				double ymax = d.channel.getValueAt(max);
				d.startValue = ymin;
				d.endValue = ymax;
				d.difference = ymax-ymin;
			}
			SwingUtilities.invokeLater(()->model.fireTableDataChanged());
		});
	}
	/**
	 * When the sliders are one step or less apart, start is set to end minus 2, and a synthetic
	 * mouse release lets the start slider's release listener reload the data. For example, end
	 * 3000 and start 2999 become start 2998.
	 */
	private void sync(){
		int start = startTimeSelector.slider.getValue();
		int end = endTimeSelector.slider.getValue();
		if(start>=end || start==end-1) {
			startTimeSelector.slider.setEnabled(false);
			startTimeSelector.slider.setValue(end-2);
			startTimeSelector.slider.setEnabled(true);
			startTimeSelector.slider.dispatchEvent(new MouseEvent(startTimeSelector.slider, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false));
		}
	}

	/**
	 * Builds the dialog, fills the table with clones of the channels, and derives the time range
	 * from the first and last entries of each channel's visible data.
	 */
	public static void showDialog(JFrame parent,TRVEngine engine,TRVChannel[] channels) {
		BoundaryViewer viewer = new BoundaryViewer(parent, engine);
		// Both bounds start at 0, so the range always includes 0: visible data from 5 to 20 gives
		// min 0 and max 20.
		double maximum = 0;
		double minimum = 0;
		for(int i=0,in=channels.length ; i<in ;i++){
			viewer.model.data.add(new Data(channels[i].clone()));
			double[][] d = channels[i].getVisibleData();
			if(d!=null && d.length>0 && d[0].length>0){
				minimum = Math.min(minimum, d[0][0]);
				maximum = Math.max(maximum, d[0][d[0].length-1]);
			}
		}
		viewer.min = minimum;
		viewer.max = maximum;
		// Sliders and fields are set to the range ends before the first loadData, which reads the
		// start and end times from the fields.
		viewer.startTimeSelector.slider.setValue(0);
		viewer.endTimeSelector.slider.setValue(10000);
		viewer.startTimeSelector.field.setText(viewer.format.format(minimum));
		viewer.endTimeSelector.field.setText(viewer.format.format(maximum));
		viewer.model.fireTableDataChanged();
		viewer.loadData();
		viewer.setVisible(true);
	}
}
