/*
 * Dialog that shows, per day, a stacked bar of hours spent in each operation profile, plus a final
 * "Sum" column of average hours per day over the whole span. Beside the chart are a hand-built
 * color legend list and labels for availability and MTBF. setData rebuilds everything: it groups
 * the positive durations by formatted day, fixes the series order and colors from a per-context
 * comparator, and adds the values in hours. It then computes the availability percentage.
 * Right-clicking the legend picks its font, which is stored in a settings file in the user's home
 * directory and loaded again by the constructor.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.FontChooserDialog;
import org.jfree.ui.RectangleEdge;

public class HistogramReportDialog extends JDialog {

    private static final long serialVersionUID = -5672874710337075306L;
    private DefaultCategoryDataset dataset;
    private StackedBarRenderer renderer;
    private DefaultListModel<OperationProfile> legendModel;
    private JList<OperationProfile> legendList;
    private CategoryPlot plot;
    /**
     * Day columns are keyed by this text (weekday and day of month), so two dates that format the
     * same share one column.
     */
    private DateFormat format = new SimpleDateFormat ("E dd.");
    private JLabel availabilityLabel;
    private JLabel mtbfLabel;
    private JCheckBox mtbfCheckBox;

	/**
	 * Updated by applyFont to the font height so that the legend squares match the text height.
	 */
	private int iconSize = 14;
	private static final String MTBF = "MTBF: ";
	private static final String AVAILABILITY = "Availability: ";

	/**
	 * For each context key, maps a profile name, lower-cased and with spaces removed, to its stack
	 * position; contexts not listed here use the fallback ordering in Data.
	 */
	private static Map<String, Map<String, Integer>> orderMap = new HashMap<>();
	static {
		Map<String, Integer> desy = new HashMap<>();
		// Positions run from 0 in the order of the put calls.
		int i = 0;
		desy.put("strahlfuerbkr", i++);
		desy.put("strahlfuerpetra", i++);
		desy.put("strahlfuertestbeams", i++);
		desy.put("bereit", i++);		
		desy.put("sparzustand", i++);		
		desy.put("filefahren", i++);
		desy.put("standby", i++);
		desy.put("studien", i++);
		desy.put("wartung", i++);
		desy.put("switching", i++);
		desy.put("undefiniert", i++);
		desy.put("keinstrahlvonpia", i++);
		desy.put("keinstrahl", i++);
		desy.put("keinefreigabe", i++);
		desy.put("fehler", i++);
		orderMap.put("DESY2", desy);
		
		Map<String, Integer> linac = new HashMap<>();
		i = 0;
		linac.put("strahlfuerlinac", i++);
		linac.put("strahlfuerdesy", i++);
		linac.put("bereit", i++);
		linac.put("filefahren", i++);
		linac.put("standby", i++);
		linac.put("studien", i++);
		linac.put("wartung", i++);
		linac.put("undefiniert", i++);
		linac.put("keinstrahl", i++);
		linac.put("keinefreigabe", i++);
		linac.put("fehler", i++);
		orderMap.put("LINAC2", linac);
		
		Map<String, Integer> petra = new HashMap<>();
		i = 0;
		petra.put("userrun", i++);
		petra.put("userrunaufwaermzeit", i++);
		petra.put("userrun(out-of-specs)", i++);
		petra.put("testrun", i++);
		petra.put("bereit", i++);
		petra.put("undefiniert", i++);
		petra.put("standby", i++);
		petra.put("studien", i++);
		petra.put("wartung", i++);
		petra.put("filefahren", i++);
		petra.put("userrunvorbereitung", i++);
		petra.put("userrunzuwenigstrahl", i++);
		petra.put("keinefreigabe", i++);
		petra.put("fehler", i++);
		orderMap.put("PETRA", petra);
	}
	
	/**
	 * One profile's positive duration on one day; its natural order decides how a day's entries
	 * are sorted.
	 */
	private static class Data implements Comparable<Data> {
		final double value;
		final OperationProfile profile;
		final String context;
		Data(String context, double value, OperationProfile profile) {
			this.context = context;
			this.value = value;
			this.profile = profile;
		}
		
		@Override
		public int compareTo(Data o) {
			// A fixed position wins only when both normalized names are in the context's map, e.g.
			// for PETRA "userrun" (0) sorts before "fehler" (13).
			Map<String, Integer> order = orderMap.get(context);
			if (order != null) {
				Integer o1 = order.get(profile.getName().toLowerCase().replace(" ", "").trim());
				Integer o2 = order.get(o.profile.getName().toLowerCase().replace(" ", "").trim());
				if (o1 != null && o2 != null) {
					return o1.compareTo(o2);
				}
			}
			
			// Fallback tiers: problem profiles come after the others, then
			// excluded-from-statistics ones, then warm-up ones, and remaining ties are broken by
			// plain name.
			if (profile.isProblems() && !o.profile.isProblems()) {
				return 1;
			}
			if (!profile.isProblems() && o.profile.isProblems()) {
				return -1;
			}
			if (profile.isExcludeFromStatistics() && !o.profile.isExcludeFromStatistics()) {
				return 1;
			}
			if (!profile.isExcludeFromStatistics() && o.profile.isExcludeFromStatistics()) {
				return -1;
			}
			if (profile.isWarmup() && !o.profile.isWarmup()) {
				return 1;
			}
			if (!profile.isWarmup() && o.profile.isWarmup()) {
				return -1;
			}
			return profile.getName().compareTo(o.profile.getName());
		}
	}
	
	/**
	 * Orders the series and the legend; unlike Data it has no flag tiers, and any name missing
	 * from the context map compares by plain name.
	 */
	private static Comparator<OperationProfile> getProfileNameComparator(String context) {
		Map<String, Integer> order = orderMap.get(context);
		if (order != null) {
			return (o1, o2) -> {
				Integer oo1 = order.get(o1.getName().toLowerCase().replace(" ", "").trim());
				Integer oo2 = order.get(o2.getName().toLowerCase().replace(" ", "").trim());
				if (oo1 != null && oo2 != null) {
					return oo1.compareTo(oo2);
				} else {
					return o1.getName().compareTo(o2.getName());
				}
			};
		}
		
		return (o1, o2) -> o1.getName().compareTo(o2.getName());
		
	}
	
	/**
	 * Creates an instance of {@link HistogramReportDialog}.
	 * @param parent the parent frame
	 */
	public HistogramReportDialog(JFrame parent) {
		super(parent);
		setSize(900, 600);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(parent);
		// The content panel must exist before loadFont, because applyFont resizes legendList using
		// legendModel.
		setContentPane(getContentPanel());
		loadFont();
	}
	
	private JPanel getContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		dataset = new DefaultCategoryDataset();
		
		renderer = new StackedBarRenderer();
		renderer.setToolTipGenerator(new StandardCategoryToolTipGenerator());
		
	    NumberAxis yAxis = new NumberAxis();

	    // Shifts only the last category, which is the "Sum" column that setData adds after all day
	    // columns, 20 px to the right to leave room for the separator marker.
	    CategoryAxis axis = new CategoryAxis("Date") {
			private static final long serialVersionUID = 513657498830620785L;

			@Override
	    	public double getCategoryStart(int category, int categoryCount,
	    			Rectangle2D area, RectangleEdge edge) {
	    		double start = super.getCategoryStart(category, categoryCount, area, edge);
	    		if (category == categoryCount - 1) {
	    			start += 20;
	    		}
	    		return start;
	    	}
	    	
	    	@Override
	    	public double getCategoryMiddle(int category, int categoryCount,
	    			Rectangle2D area, RectangleEdge edge) {
	    		// The immediate caller's stack frame shows whether the marker is being drawn; only
	    		// in that case is the middle moved into the gap, i.e. the end of the previous
	    		// category plus half a gap plus 10, which is half of the 20 px shift.
	    		if (category == categoryCount - 1) {
	    			// when called for the domain marker, place it in the gap before the last category
	    			Exception ex = new Exception();
	    			ex.fillInStackTrace();
					StackTraceElement[] elements = ex.getStackTrace();
	    			if (elements[1].toString().contains("drawDomainMarker")) {
	    				double start = super.getCategoryEnd(category - 1, categoryCount, area, edge);
	    				start += calculateCategoryGapSize((categoryCount), area, edge) / 2;
	    				start += 10;
	    				return start;
	    			}
	    		}
	    		return super.getCategoryMiddle(category, categoryCount, area, edge);
	    	}
	    };

	    plot = new CategoryPlot(dataset, axis, yAxis, renderer);
	    
	    // A thick gray line bound to the "Sum" category; the axis override above places it in the
	    // gap before that column.
	    CategoryMarker marker = new CategoryMarker("Sum", Color.GRAY, new BasicStroke(5));

	    marker.setDrawAsLine(true);
	    plot.addDomainMarker(marker);
	    
		JFreeChart chart = new JFreeChart(plot);
		ChartPanel chartPanel = new ChartPanel(chart);
		// The chart legend is removed because legendList serves as the legend.
		chart.removeLegend();
		
		chartPanel.setMaximumDrawHeight(Integer.MAX_VALUE);
		chartPanel.setMaximumDrawWidth(Integer.MAX_VALUE);
		chartPanel.setMinimumDrawHeight(0);
		chartPanel.setMinimumDrawWidth(0);
		
		legendModel = new DefaultListModel<>();
		legendList = new JList<>(legendModel);
		Utilities.setFixedSize(legendList, new Dimension(150, 230));
		// A right-button press opens a menu whose single item picks a font, applies it to the
		// legend and saves it; cancelling leaves everything unchanged.
		legendList.addMouseListener(MouseClickAdapter.rpress(e -> {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem fontAI = new JMenuItem("Select Font");
			fontAI.addActionListener(ev -> {
				FontChooserDialog dialog = new FontChooserDialog(this, "Select Font", true, legendList.getFont());
				dialog.setSize(300, 300);
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);
				if (dialog.isCancelled()) {
					return;
				}
				
				Font font = dialog.getSelectedFont();
				applyFont(font, true);
			});
			menu.add(fontAI);
			menu.show(legendList, e.getX(), e.getY());
		}));
		legendList.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		legendList.setCellRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;
			class LegendIcon implements Icon {

				private Color color;
				
				LegendIcon(Color color) {
					this.color = color;
				}
				@Override
				public int getIconHeight() {
					return iconSize;
				}

				@Override
				public int getIconWidth() {
					return iconSize;
				}

				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) {
					g.setColor(color);
					g.fillRect(x, y, iconSize, iconSize);
				}
				
			};
			
			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				OperationProfile profile = (OperationProfile) value;
				
				// Passes false for selection and focus so cells never show a highlight; the text
				// is the profile name, and the icon is a square in the profile color.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, 
						profile.getName(), index, false, false);
				
				label.setIcon(new LegendIcon(profile.getColor()));
				
				return label;
			}
		});
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		
		availabilityLabel = new JLabel(AVAILABILITY + "N/A");
		mtbfLabel = new JLabel(MTBF + "Undefined");
		Font font = availabilityLabel.getFont().deriveFont(20f);
		availabilityLabel.setFont(font);
		mtbfLabel.setFont(font);
	
		// Relative mode renders each stack as a share of its total on a 0 to 1 axis formatted as
		// percent; absolute mode shows hours on a 0 to 24 axis.
		JRadioButton radio1 = new JRadioButton("Relative Time");
		radio1.addItemListener(ItemListenerAdapter.sel(d -> {
			yAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());
			renderer.setRenderAsPercentages(true);
			yAxis.setRange(0d, 1d);
		}));
		JRadioButton radio2 = new JRadioButton("Absolute Time");
		radio2.addItemListener(ItemListenerAdapter.sel(d -> {
			yAxis.setNumberFormatOverride(NumberFormat.getNumberInstance());
			renderer.setRenderAsPercentages(false);
			yAxis.setRange(0d, 24d);
		}));
		Utilities.addToButtonGroup(radio1, radio2);
		// Selecting after the listeners are attached applies percentage mode from the start.
		radio1.setSelected(true);
		
		mtbfCheckBox = new JCheckBox("Show MTBF");
		// The check box only toggles the MTBF label's visibility; setData later sets it for each
		// context.
		mtbfCheckBox.addItemListener(ItemListenerAdapter.stateChanged(mtbfLabel::setVisible));
		mtbfCheckBox.setSelected(true);
		
		JPanel radioPanel = new JPanel(new GridBagLayout());
		radioPanel.add(radio1, Utilities.gbc(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, 5));
		radioPanel.add(radio2, Utilities.gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, 5));
		radioPanel.add(mtbfCheckBox, Utilities.gbc(2, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, 5));
		contentPanel.add(radioPanel, Utilities.gbc(0, 0, 2, 1, 0d, 0d, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, 0));
		contentPanel.add(chartPanel, Utilities.gbc(0, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 5, 5, 5, 0));
		contentPanel.add(legendList, Utilities.gbc(2, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, 5, 0, 5, 5));
		
		JPanel labelPanel = new JPanel(new GridBagLayout());
		labelPanel.add(availabilityLabel, Utilities.gbc(0, 2, 1, 1, 1d, 0d, GridBagConstraints.EAST, 
				GridBagConstraints.NONE, 5, 5, 5, 15));
		labelPanel.add(mtbfLabel, Utilities.gbc(1, 2, 1, 1, 1d, 0d, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, 5, 15, 5, 5));
		
		contentPanel.add(labelPanel, Utilities.gbc(0, 2, 3, 1, 1d, 0d, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, 0));
		
		contentPanel.add(closeButton, Utilities.gbc(0, 3, 3, 1, 0d, 0d, GridBagConstraints.EAST, 
				GridBagConstraints.NONE, 5));
		return contentPanel;
	}
	
	/**
	 * data maps each date to profile durations that are divided by 3600 for display; a negative
	 * mtbf shows "Undefined".
	 */
	public void setData(final String context, Map<Date, Map<OperationProfile, Long>> data,
			DateSpan span, double mtbf) {
		if (mtbf < 0) {
			mtbfLabel.setText(MTBF + "Undefined");
		} else {
			mtbfLabel.setText(MTBF + OperationHistoryUtilities.convertSecondsToString(mtbf));
		}
		// MTBF is shown by default only for the "PETRA" context.
		mtbfCheckBox.setSelected(context.equals("PETRA"));
		
		
		setTitle(span.getStartingDate().toString() + " - " + span.getFinishingDate().toString());
	    
	    dataset.clear();
	    // Maps each profile to its series index, handed out in sorted order starting at 0.
	    Map<OperationProfile, Integer> colors = new HashMap<>();
	    AtomicInteger index = new AtomicInteger(0);
	    
	    Map<String, Long> sum = new HashMap<>();
	    // Single-element arrays let the lambdas below accumulate sums.
	    double[] availableTime = new double[] { 0D };
	    double[] availableFullTime = new double[] { 0D };
	    // Keeps day columns in the order the days are first met, which follows the iteration order
	    // of data.
	    Map<String, List<Data>> chartData = new LinkedHashMap<>();
	    
	    Set<OperationProfile> keys = new HashSet<>();
	    data.forEach((date, dayData) -> {
	    	dayData.forEach((profile, value) -> {
	    		// Zero durations are skipped entirely, so a profile that only ever has 0 gets no
	    		// series and no legend entry.
	    		if (value > 0) {
	    			String key = format.format(date);
	    			
	    			List<Data> listData = chartData.get(key);
	    			if (listData == null) {
	    				listData = new ArrayList<Data>();
	    				chartData.put(key, listData);
	    			}
	    			listData.add(new Data(context, value, profile));
	    			
	    			keys.add(profile);
	    			
	    			// Totals are keyed by name, so profiles sharing a name are merged in the "Sum"
	    			// column.
	    			Long val = sum.get(profile.getName());
	    			if (val == null) {
	    				val = value;
	    			} else {
	    				val += value;
	    			}
	    			sum.put(profile.getName(), val);
	    			
	    			// Example: 20 h outside excluded profiles, of which 2 h are in
	    			// subtract-from-availability profiles, gives 18 h against 20 h, i.e. 90 %.
	    			if (!profile.isExcludeFromStatistics()) {
	    				availableFullTime[0] += value;
	    				if (!profile.isSubtractFromAvailability()) {
	    					availableTime[0] += value;
	    				}
	    			}
	    		}
	    	});
	    });
	    
	    // The first day column, or " " when there is no data.
	    String defaultName = chartData.isEmpty() ? " " : chartData.keySet().iterator().next();
	    
	    legendModel.removeAllElements();
	    
	    // Adding a zero value for every profile in sorted order creates the dataset rows in that
	    // order, so row indices match the indices stored in colors.
	    keys.stream().sorted(getProfileNameComparator(context)).forEach(key -> {
			dataset.addValue(0, key.getName(), defaultName);
			if (!colors.containsKey(key)) {
				colors.put(key, index.getAndIncrement());
				// Inserting at index 0 lists the profiles in reverse of the sorted series order.
				legendModel.add(0, key);
			}
    	});
	    
	    // Resizes the legend for the new number of entries.
	    applyFont(legendList.getFont(), false);
	    
	    chartData.forEach((key, val) -> {
	    	Collections.sort(val);
	    	val.forEach(d -> {
	    		// Seconds to hours, e.g. 5400 becomes 1.5.
	    		dataset.addValue(d.value / 3600, d.profile.getName(), key);
	    	});
	    });
	    
	    // Milliseconds to days, e.g. 604800000 ms gives 7.0.
	    double days = span.getTimeSpan() / (24. * 3600. * 1000);

	    sum.forEach((name, value) -> {
	    	if (value > 0) {
		    	// Average hours per day over the span, e.g. 50400 s over 7 days gives 50400 /
		    	// (3600 * 7) = 2.0.
		    	dataset.addValue(value / (3600. * days), name, "Sum");
			}
	    });
	    
	    // Applies each profile's color to the series index assigned above.
	    colors.forEach((profile, idx) -> renderer.setSeriesPaint(idx, profile.getColor()));

	    // Equal totals, including both being zero, show 100 % without dividing.
	    if (Double.compare(availableTime[0], availableFullTime[0]) == 0) {
	    	availabilityLabel.setText(AVAILABILITY + "100 %");	    	
	    } else {
		    // Truncates to two decimals: a ratio of 0.987654 becomes 9876, then 98.76.
		    double time = (int) ((availableTime[0] / availableFullTime[0]) * 10000) / 100.;
		    availabilityLabel.setText(AVAILABILITY + String.valueOf(time) + " %");
	    }
	}
	
	/**
	 * Rows are the font height plus 2 px, and the width fits a long reference label plus the icon
	 * and padding, e.g. a 16 px font with 10 entries gives a height of 10 * 18 + 2 = 182.
	 */
	private void applyFont(Font font, boolean save) {
		legendList.setFont(font);
		FontMetrics fm = legendList.getFontMetrics(legendList.getFont());
		iconSize = fm.getHeight();
		int height = fm.getHeight() + 2;
		int width = fm.stringWidth("User Run zu wenig Strahl");
		Utilities.setFixedSize(legendList, 
				new Dimension(width + height + 8, legendModel.size() * height + 2));
		legendList.repaint();
		
		// Stores only the three font keys in a new Properties, replacing the whole settings file;
		// write errors are ignored.
		if (save) {
		    Properties settings = new Properties();
	        settings.put("histogramReport.font.family", font.getFamily());
	        settings.put("histogramReport.font.size", String.valueOf(font.getSize()));
	        settings.put("histogramReport.font.style", String.valueOf(font.getStyle()));
		    try (FileOutputStream fos = new FileOutputStream(new File (
		    		System.getProperty("user.home"), ".ohv.settings"))) {
		        settings.store(fos, "");
		    } catch (Exception e) { }
		}
	}
	
	/**
	 * If the file is missing or unreadable the current font is kept; a missing or non-numeric key
	 * makes parseInt throw, and that is ignored too.
	 */
	private void loadFont() {
        Properties settings = new Properties();
	    try (FileInputStream fis = new FileInputStream(new File (
	    		System.getProperty("user.home"), ".ohv.settings"))) {
	        settings.load(fis);
	    } catch (Exception e) { return; }

        String family = settings.getProperty("histogramReport.font.family");
        String size = settings.getProperty("histogramReport.font.size");
        String style = settings.getProperty("histogramReport.font.style");
		
        try {
	        Font font = new Font(family, Integer.parseInt(style), Integer.parseInt(size));
	        applyFont(font, false);
        } catch (Exception e) { }
	}
}
