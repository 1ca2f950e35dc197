/*
 * A preferences dialog for an AbstractChart, with three tabs for colors, Y scale and chart
 * options. Data flows both ways: listeners on the chart copy each changed chart property into the
 * ScalePanel or ChartOptionsPanel, and listeners on those panels write the user's edits back into
 * the chart. The getters build the panels and the tab pane on first use, so the constructor's
 * listeners and initialize may call them in any order. Options that only ScatterChart supports are
 * hidden for other charts and ignored in both directions. The scale tab starts disabled until a
 * caller turns it on with setScaleEnabled.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Dialog for the chart that allows to change the axis style (ex. Linear or logarithmic), 
 * minimum and maximum values for the axis, etc
 */
public class ChartVisualizationDialog extends JDialog{

	private static final long serialVersionUID = 1L;
	
	private JPanel contentPanel;
	private JTabbedPane tabPane;
	
	/**
	 * Holds one clickable label per chart color and is built once by getColorPanel.
	 */
	private JPanel colorPanel;
	
	/**
	 * Chart whose properties this dialog mirrors and edits. It is set once in the constructor and
	 * used by every listener.
	 */
	private AbstractChart chart;
	
	private JLabel cursorMarkerColor;
	private JLabel backgroundColor;
	private JLabel gridColor;
	private JLabel frameColor;
	private JLabel xTickLabelColor;
	private JLabel yTickLabelColor;
	
	private ScalePanel scalePanel;
	
	private ChartOptionsPanel chartOptionsPanel;
	
	/**
	 * Fixed 16 by 16 pixel square filled with one color, used as the swatch beside each color
	 * label. A new icon is made whenever a color changes, rather than updating an existing one.
	 */
	private static class ColorIcon implements Icon{
		
		private Color color;
		
		private ColorIcon(Color color){
			this.color = color;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(this.color);
			g.fillRect(x, y, 16, 16);

		}
		
	}
	
	/**
	 * Registers one chart listener per property so the panels follow changes made elsewhere; for
	 * example, a chart change to yRangeMax updates the scale panel's maximum. Each listener reads
	 * the chart's current value rather than the event's new value.
	 */
	public ChartVisualizationDialog(AbstractChart ch){
		super();
		chart = ch;
		
		chart.addPropertyChangeListener("yRangeMax", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getScalePanel().setMax(chart.getYRangeMax());
			}
			
		});
		
		chart.addPropertyChangeListener("yRangeMin", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getScalePanel().setMin(chart.getYRangeMin());
			}
			
		});

		chart.addPropertyChangeListener("yAutoScale", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getScalePanel().setAutoScale(chart.isYAutoScale());
			}
			
		});

		chart.addPropertyChangeListener("axisStyle", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getScalePanel().setStyle(chart.getAxisStyle());
			}
			
		});
		
		chart.addPropertyChangeListener("bestScale", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getChartOptionsPanel().setUseBestScale(chart.isBestScale());
			}
			
		});		

		chart.addPropertyChangeListener("chubbyLines", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Scatter-only properties are checked with instanceof because these listeners are
				// registered for every chart type.
				if(chart instanceof ScatterChart){
					getChartOptionsPanel().setChubbyLines(((ScatterChart)chart).isChubbyLines());
				}
			}
			
		});
		
		chart.addPropertyChangeListener("printText", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(chart instanceof ScatterChart){
					getChartOptionsPanel().setTextSelected(((ScatterChart)chart).isPrintText());
				}				
			}
			
		});
		
		chart.addPropertyChangeListener("showGrid", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getChartOptionsPanel().setShowGrid(chart.isShowGrid());
			}
			
		});
		
		chart.addPropertyChangeListener("lineDisplayMode", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				if(chart instanceof ScatterChart){
					getChartOptionsPanel().setLineDisplayMode(((ScatterChart)chart).getLineDisplayMode());
				}
			}
			
		});
		
		chart.addPropertyChangeListener("extraDigits", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				getChartOptionsPanel().setExtraDigits(chart.isExtraDigits());
			}
			
		});
		
		// For charts other than ScatterChart, the text, chubby-line and line-display-mode controls
		// are hidden, matching the listeners that ignore those properties.
		if(!(chart instanceof ScatterChart)){
			getChartOptionsPanel().setTextView(false);
			getChartOptionsPanel().setChubbyLinesView(false);
			getChartOptionsPanel().setLineDisplayModeView(false);
		}

		// Runs after the listeners are registered. It builds the tabs and then disables the scale
		// tab.
		initialize();

	}
	
	private void initialize(){
		setSize(300,300);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("icons/general/Edit16.gif"));
		setTitle("Chart Preferences");
		
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(getTabPane(), BorderLayout.CENTER);
		setContentPane(contentPanel);
		// Places the dialog relative to the chart component.
		setLocationRelativeTo(chart);
		
		
		// With a freshly built scale panel that reports itself enabled, this disables both the
		// panel and the Scale tab. If the panel already reports disabled, setScaleEnabled returns
		// early and leaves the tab unchanged.
		setScaleEnabled(false);
	}
	
	/**
	 * Adds the tabs in a fixed order: Color at index 0, Scale at 1 and Options at 2.
	 * setScaleEnabled and selectedTab depend on this order.
	 */
	private JTabbedPane getTabPane(){
		if(tabPane==null){
			tabPane = new JTabbedPane();
			tabPane.add("Color", getColorPanel());
			
			JPanel p = new JPanel(new GridBagLayout());
			// Wrapping the panel in a GridBagLayout with NONE fill and NORTHWEST anchor keeps it
			// at its preferred size in the top-left corner instead of stretching it over the tab.
			p.add(getScalePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
			tabPane.add("Scale", p);
			
			JPanel o = new JPanel(new GridBagLayout());
			o.add(getChartOptionsPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
			tabPane.add("Options", o);

		}
		
		return tabPane;
	}
	
	/**
	 * Creates the options panel on first call and routes each of its property events to the
	 * matching chart setter by name.
	 */
	private ChartOptionsPanel getChartOptionsPanel(){
		if(chartOptionsPanel==null){
			chartOptionsPanel = new ChartOptionsPanel();
			chartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Chart Options"));
			
			chartOptionsPanel.addPropertyChangeListener(new PropertyChangeListener(){

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if("useBestScale".equals(propertyName)){
						chart.setBestScale(chartOptionsPanel.isUseBestScale());
					}else if("showGrid".equals(propertyName)){
						chart.setShowGrid(chartOptionsPanel.isShowGrid());
					}else if("lineDisplayMode".equals(propertyName)){
						if(chart instanceof ScatterChart){
							// A null mode from the panel is skipped. If the chart throws while
							// taking the mode, the panel is set back to the chart's current mode
							// so the two agree.
							if(chartOptionsPanel.getLineDisplayMode()!=null){
								try{
									((ScatterChart)chart).setLineDisplayMode(chartOptionsPanel.getLineDisplayMode());
								}catch(Exception ebarsException){
									// the chart keeps its current mode, so the panel shows it again
									chartOptionsPanel.setLineDisplayMode(((ScatterChart)chart).getLineDisplayMode());
								}
							}
						}
					}else if("chubbyLines".equals(propertyName)){
						if(chart instanceof ScatterChart){
							((ScatterChart)chart).setChubbyLines(chartOptionsPanel.isChubbyLines());
						}
					}else if("extraDigits".equals(propertyName)){
						// Extra digits affect both the scale panel's number display and the chart,
						// so both are updated from the same panel value.
						getScalePanel().setExtraDigits(chartOptionsPanel.isExtraDigits());
						chart.setExtraDigits(chartOptionsPanel.isExtraDigits());
					}else if("textSelected".equals(propertyName)){
						if(chart instanceof ScatterChart){
							((ScatterChart)chart).setPrintText(chartOptionsPanel.isTextSelected());
						}
					}
				}
			});
			
			// These defaults are set after the listener is attached, so any useBestScale or
			// showGrid event they fire is applied to the chart as well.
			chartOptionsPanel.setUseBestScale(true);
			chartOptionsPanel.setShowGrid(true);

		}

		return chartOptionsPanel;
	}
	
	/**
	 * Builds six labels, one per color of the chart's getAcop() object, each showing the current
	 * color as a swatch. Pressing a label opens a chooser seeded with that color. Only a non-null
	 * result is written to the chart and shown as a new swatch, so cancelling changes nothing.
	 */
	private JPanel getColorPanel(){
		if(colorPanel==null){
			colorPanel = new JPanel(new GridBagLayout());
			
			cursorMarkerColor = new JLabel("Cursor Marker Color");
			cursorMarkerColor.setIcon(new ColorIcon(chart.getAcop().getCursorMarkerColor()));
			cursorMarkerColor.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					Color c = pickColor(chart.getAcop().getCursorMarkerColor(), "Cursor Marker");
					if(c!=null){
						chart.getAcop().setCursorMarkerColor(c);
						cursorMarkerColor.setIcon(new ColorIcon(c));
					}
				}
			});
			
			backgroundColor = new JLabel("Background Color");
			backgroundColor.setIcon(new ColorIcon(chart.getAcop().getBackground()));
			backgroundColor.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					Color c = pickColor(chart.getAcop().getBackground(), "Background");
					if(c!=null){
						chart.getAcop().setBackground(c);
						backgroundColor.setIcon(new ColorIcon(c));
					}
				}
			});

			gridColor = new JLabel("Grid Color");
			gridColor.setIcon(new ColorIcon(chart.getAcop().getGridColor()));
			gridColor.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					Color c = pickColor(chart.getAcop().getGridColor(), "Grid");
					if(c!=null){
						chart.getAcop().setGridColor(c);
						gridColor.setIcon(new ColorIcon(c));
					}
				}
			});
			
			frameColor = new JLabel("Frame Color");
			frameColor.setIcon(new ColorIcon(chart.getAcop().getFrameForeColor()));
			frameColor.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					Color c = pickColor(chart.getAcop().getFrameForeColor(), "Frame");
					if(c!=null){
						chart.getAcop().setFrameForeColor(c);
						frameColor.setIcon(new ColorIcon(c));
					}
				}
			});
			
			xTickLabelColor = new JLabel("X Tick Label Color");
			xTickLabelColor.setIcon(new ColorIcon(chart.getAcop().getXTickLabelColor()));
			xTickLabelColor.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					Color c = pickColor(chart.getAcop().getXTickLabelColor(), "X Tick Label");
					if(c!=null){
						chart.getAcop().setXTickLabelColor(c);
						xTickLabelColor.setIcon(new ColorIcon(c));
					}
				}
			});

			yTickLabelColor = new JLabel("Y Tick Label Color");
			yTickLabelColor.setIcon(new ColorIcon(chart.getAcop().getYTickLabelColor()));
			yTickLabelColor.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					Color c = pickColor(chart.getAcop().getYTickLabelColor(), "Y Tick Label");
					if(c!=null){
						chart.getAcop().setYTickLabelColor(c);
						yTickLabelColor.setIcon(new ColorIcon(c));
					}
				}
			});
			
			// Rows 0 to 5 stack the labels in one left-aligned column. The first row has an 11
			// pixel top inset and the last an 11 pixel bottom inset, while the gaps between rows
			// are 5 pixels.
			colorPanel.add(backgroundColor, new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11,11,5,11), 0, 0));
			colorPanel.add(cursorMarkerColor, new GridBagConstraints(0, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,11,5,11), 0, 0));
			colorPanel.add(gridColor, new GridBagConstraints(0, 2, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,11,5,11), 0, 0));
			colorPanel.add(frameColor, new GridBagConstraints(0, 3, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,11,5,11), 0, 0));
			colorPanel.add(xTickLabelColor, new GridBagConstraints(0, 4, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,11,5,11), 0, 0));
			colorPanel.add(yTickLabelColor, new GridBagConstraints(0, 5, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,11,11,11), 0, 0));


		}
		
		return colorPanel;
	}
		
	/**
	 * Returns panel that allows to change chart scale
	 * @return panel that allows to change chart scale
	 */
	public ScalePanel getScalePanel(){
		// Created on first call. The style choices are limited to the axis styles the chart
		// reports as supported, and each panel event name maps to one chart setter.
		if(scalePanel==null){
			scalePanel = new ScalePanel();
			scalePanel.setBorder(BorderFactory.createTitledBorder("Chart Scale"));
			
			AcopGraphStyleEnum[] styles = chart.getSupportedAxisStyles();
			
			scalePanel.setAvailableStyles(styles);
			
			scalePanel.addPropertyChangeListener(new PropertyChangeListener(){

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if("autoScale".equals(propertyName)){
						chart.setYAutoScale(scalePanel.isAutoScale());
					}else if("max".equals(propertyName)){
						chart.setYRangeMax(scalePanel.getMax());
					}else if("min".equals(propertyName)){
						chart.setYRangeMin(scalePanel.getMin());
					}else if("style".equals(propertyName)){
						chart.setAxisStyle(scalePanel.getStyle());
					}

				}
				
			});
			
			// Relative scale mode is switched on after the listener is attached, so any autoScale,
			// max, min or style event it triggers reaches the chart.
			scalePanel.setRelativeScaleMode(true);
		}
		
		return scalePanel;
	}
	
	/**
	 * Show the dialog to pick a color
	 * @param selected currently selected color
	 * @param title dialog title
	 * @return new color or null, if the dialog was cancelled
	 */
	private Color pickColor(Color selected, String title){
		// JColorChooser.showDialog blocks until the user closes it and returns null on cancel,
		// which the label handlers use to skip the update.
		return JColorChooser.showDialog(ChartVisualizationDialog.this, title, selected);
	}
	
	/**
	 * Enables or disables the panel and the Scale tab at index 1 together. It returns early when
	 * the panel already has the requested state, so scaleEnabled fires only on a real change; for
	 * example, enabling a disabled panel fires false to true.
	 */
	public void setScaleEnabled(boolean enabled){
		if(getScalePanel().isEnabled()==enabled){
			// no change, return
			return;
		}
		getScalePanel().setEnabled(enabled);
		getTabPane().setEnabledAt(1, enabled);
		firePropertyChange("scaleEnabled", !enabled, enabled);
	}
	
	/**
	 * Reads the state from the scale panel itself, so it reflects whatever setScaleEnabled last
	 * applied.
	 */
	public boolean isScaleEnabled(){
		return getScalePanel().isEnabled();
	}
	
	/**
	 * Select tab with specified index
	 * @param tab tab index to select
	 */
	public void selectedTab(int tab){
		// The index follows getTabPane's order: 0 Color, 1 Scale, 2 Options.
		getTabPane().setSelectedIndex(tab);
	}
	
	/**
	 * Expects at least two entries, with range[0] as the default minimum and range[1] as the
	 * default maximum.
	 */
	public void setDefaultRange(double[] range){
		getScalePanel().setDefaultMax(range[1]);
		getScalePanel().setDefaultMin(range[0]);
	}
}
