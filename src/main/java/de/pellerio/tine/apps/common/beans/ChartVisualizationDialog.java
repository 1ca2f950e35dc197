/*
 * Builds a three-tab Swing dialog (Color, Scale, Options) that edits a chart's appearance and
 * keeps the chart and the dialog in step both ways. The constructor registers listeners on the
 * chart so that each named chart property change is copied into the lazily created ScalePanel or
 * ChartOptionsPanel. It then copies the current chart values into those panels and builds the
 * tabs. In the other direction, listeners on the two panels write user edits back to the chart,
 * and the color labels write picked colors to the chart's getAcop() object. The chart field must
 * be set before any panel getter runs, since each getter reads it the first time it builds its
 * panel.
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
 * Dialog class for configuring a chart that allows control over predefined
 * and non-intrusive aspects of the chart.
 *
 * @see AcopChart
 * @see ScatterChart
 */
public class ChartVisualizationDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private JPanel cp;
    private JTabbedPane tabPane;
    private JPanel colorPanel;
    /**
     * The chart being edited, assigned once in the constructor and read by every listener, so all
     * edits and refreshes go through this one instance.
     */
    private AbstractChart chart;
    /**
     * Clickable labels, one per editable color; each shows its current color as a ColorIcon and
     * gets a new icon after a successful pick.
     */
    private JLabel cursorMarkerColor;
    private JLabel backgroundColor;
    private JLabel gridColor;
    private JLabel frameColor;
    private JLabel xTickLabelColor;
    private JLabel yTickLabelColor;
    /**
     * Created on the first call to getScalePanel or getChartOptionsPanel; the constructor calls
     * both getters before initialize builds the tabs, so both panels exist by the time they are
     * added.
     */
    private ScalePanel scalePanel;
    private ChartOptionsPanel chartOptionsPanel;

    /**
     * A simple Icon for a color.
     */
    private static class ColorIcon implements Icon {

        /**
         * Fixed for the life of the icon; a color change is shown by swapping in a new ColorIcon
         * rather than changing this one.
         */
        private Color color;

        private ColorIcon(Color color) {
            this.color = color;
        }

        
        @Override
        public int getIconHeight() {
            // Width and height both report 16, so the square painted in paintIcon exactly fills
            // the space the label reserves for the icon.
            return 16;
        }

        
        @Override
        public int getIconWidth() {
            return 16;
        }

        
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            // Fills from the origin Swing passes in, so the square lands where the owning label
            // lays out its icon.
            g.fillRect(x, y, 16, 16);
        }
    }

    /**
     * Constructor.
     *
     * @param chart the chart instance to be re-configured by this dialog.
     */
    public ChartVisualizationDialog(AbstractChart chart) {
        super();
        // Must be assigned before any panel getter runs, because getScalePanel reads
        // chart.getSupportedAxisStyles() the first time it builds the panel.
        this.chart = chart;

        // Ensure synchronization with the chart. Intrusive properties such as min 
        // and max for the Y-Axis should be kept in their respective objects.
        chart.addPropertyChangeListener("yRangeMax",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Reads the current value from the chart getter instead of the event's new
                        // value, so the panel mirrors what the chart reports.
                        getScalePanel().setMax(
                                ChartVisualizationDialog.this.chart
                                .getYRangeMax());
                    }
                });

        chart.addPropertyChangeListener("yRangeMin",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        getScalePanel().setMin(
                                ChartVisualizationDialog.this.chart
                                .getYRangeMin());
                    }
                });
        chart.addPropertyChangeListener("yAutoScale",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        getScalePanel().setAutoScale(
                                ChartVisualizationDialog.this.chart
                                .isYAutoScale());		
                    }
                });
        chart.addPropertyChangeListener("axisStyle",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        getScalePanel().setStyle(
                                ChartVisualizationDialog.this.chart
                                .getAxisStyle());		
                    }
                });
        chart.addPropertyChangeListener("bestScale",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        getChartOptionsPanel()
                                .setUseBestScale(
                                        ChartVisualizationDialog.this.chart
                                        .isBestScale());
                    }
                });

        //TODO: define the location of the following properties better in order 
        // to keep the design as portable as possible.
        chart.addPropertyChangeListener("chubbyLines",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Only ScatterChart has this property; for other chart types the event is
                        // ignored, and the matching option is hidden further down in the
                        // constructor.
                        if (ChartVisualizationDialog.this.chart instanceof ScatterChart) {
                            getChartOptionsPanel().setChubbyLines(
                                    ((ScatterChart) ChartVisualizationDialog.this.chart)
                                    .isChubbyLines());
                        }
                    }
                }
        );

        chart.addPropertyChangeListener("printText",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (ChartVisualizationDialog.this.chart instanceof ScatterChart) {
                            getChartOptionsPanel().setTextSelected(
                                    ((ScatterChart) ChartVisualizationDialog.this.chart)
                                    .isPrintText());
                        }
                    }
                }
        );

        chart.addPropertyChangeListener("showGrid",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        getChartOptionsPanel().setShowGrid(
                                ChartVisualizationDialog.this.chart
                                .isShowGrid());
                    }
                }
        );

        chart.addPropertyChangeListener("lineDisplayMode",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (ChartVisualizationDialog.this.chart instanceof ScatterChart) {
                            getChartOptionsPanel().setLineDisplayMode(
                                    ((ScatterChart) ChartVisualizationDialog.this.chart)
                                    .getLineDisplayMode());
                        }
                    }
                }
        );

        chart.addPropertyChangeListener("extraDigits",
                new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // One chart change updates both the options checkbox and the scale panel,
                        // so the two panels always agree on extra digits.
                        getChartOptionsPanel().setExtraDigits(
                                ChartVisualizationDialog.this.chart.isExtraDigits());
                        getScalePanel().setExtraDigits(
                                ChartVisualizationDialog.this.chart.isExtraDigits());
                    }
                }
        );

        // Hides the three ScatterChart-only controls for other chart types; for such charts this
        // is also the first use of getChartOptionsPanel, which creates the panel.
        if (!(chart instanceof ScatterChart)) {
            getChartOptionsPanel().setTextView(false);
            getChartOptionsPanel().setChubbyLinesView(false);
            getChartOptionsPanel().setLineDisplayModeView(
                    false);
        }

        // Initialise the scale panel using the associated chart.
        getScalePanel().setMax(chart.getYRangeMax());
        // The getScalePanel call just above creates the panel. Unlike the options listener, its
        // listener has no isShowing guard, so any event these setters raise is written straight
        // back to the chart with the value just read from it.
        getScalePanel().setMin(chart.getYRangeMin());
        getScalePanel().setAutoScale(chart.isYAutoScale());
        getScalePanel().setStyle(chart.getAxisStyle());

        // These replace the true defaults that getChartOptionsPanel sets on creation, so the
        // dialog opens showing the chart's actual state.
        getChartOptionsPanel().setUseBestScale(chart.isBestScale());
        getChartOptionsPanel().setShowGrid(chart.isShowGrid());
        getChartOptionsPanel().setExtraDigits(chart.isExtraDigits());
        // Set on both panels, matching the extraDigits chart listener above.
        getScalePanel().setExtraDigits(chart.isExtraDigits());

        // Scatter-only values are copied only when the controls for them were left visible.
        if (chart instanceof ScatterChart) {
            getChartOptionsPanel().setChubbyLines(
                    ((ScatterChart) chart).isChubbyLines());
            getChartOptionsPanel().setTextSelected(
                    ((ScatterChart) chart).isPrintText());
            getChartOptionsPanel().setLineDisplayMode(
                    ((ScatterChart) chart).getLineDisplayMode());
        }

        // Runs last because initialize builds the tabs from the panels filled above and then
        // disables the scale controls.
        initialize();
    }

    /**
     * Initialize the dialog and its components.
     *
     * Call this method from the constructor.
     */
    private void initialize() {
        this.setSize(300, 300);
        // Closing the window disposes the dialog rather than hiding it.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setIconImage(Utilities.getImage("icons/general/Edit16.gif"));
        this.setTitle("Chart Preferences");

        cp = new JPanel(new BorderLayout());
        cp.add(getTabPane(), BorderLayout.CENTER);
        this.setContentPane(cp);
        // Called after setSize, so the position relative to the chart is computed from the 300 by
        // 300 size.
        this.setLocationRelativeTo(chart);

        // The scale controls start disabled; callers turn them on with setScaleEnabled(true).
        // Because setScaleEnabled returns early when the state already matches, the Scale tab is
        // only changed if the panel was enabled at this point.
        setScaleEnabled(false);
    }

    private JTabbedPane getTabPane() {
        if (tabPane == null) {
            // Tab order fixes the indices used elsewhere: 0 is Color, 1 is Scale, 2 is Options.
            // setScaleEnabled toggles index 1, and selectedTab takes these indices.
            tabPane = new JTabbedPane();
            tabPane.add("Color", getColorPanel());

            JPanel scaleTab = new JPanel(new GridBagLayout());
            // NORTHWEST anchor with weights of 1.0 and no fill keeps the panel at its preferred
            // size, pinned to the top-left while the tab takes the spare room.
            scaleTab.add(getScalePanel(), new GridBagConstraints(0, 0, 1, 1,
                    1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            tabPane.add("Scale", scaleTab);

            JPanel optionsTab = new JPanel(new GridBagLayout());
            optionsTab.add(getChartOptionsPanel(), new GridBagConstraints(0, 0,
                    1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            tabPane.add("Options", optionsTab);
        }
        return tabPane;
    }

    private ChartOptionsPanel getChartOptionsPanel() {
        if (chartOptionsPanel == null) {
            chartOptionsPanel = new ChartOptionsPanel();
            chartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Chart Options"));
            chartOptionsPanel.addPropertyChangeListener(new PropertyChangeListener() {
                
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Drops every option change while the dialog is not on screen, including any
                    // raised while the constructor copies chart values in. Nothing is queued, so a
                    // change made while the dialog is hidden never reaches the chart.
                    if (!ChartVisualizationDialog.this.isShowing()) {
                        return; // wait until we are made visible b4 applying changes
                    }

                    // Each branch reads the new value from the panel's getter rather than from evt
                    // and pushes it to the chart; any other property name falls through with no
                    // effect.
                    String propertyName = evt.getPropertyName();
                    if ("useBestScale".equals(propertyName)) {
                        chart.setBestScale(chartOptionsPanel.isUseBestScale());

                    } else if ("showGrid".equals(propertyName)) {
                        chart.setShowGrid(chartOptionsPanel.isShowGrid());

                    } else if ("lineDisplayMode".equals(propertyName)) {
                        // A null mode from the panel is not forwarded, and any exception from the
                        // setter is caught so the listener returns normally.
                        if (chart instanceof ScatterChart
                                && chartOptionsPanel.getLineDisplayMode() != null) {
                            try {
                                ((ScatterChart) chart).setLineDisplayMode(
                                        chartOptionsPanel.getLineDisplayMode());
                            } catch (Exception e) {
                                // should never happen - but catch just in case.
                            }
                        }

                    } else if ("chubbyLines".equals(propertyName)) {
                        if (chart instanceof ScatterChart) {
                            ((ScatterChart) chart).setChubbyLines(
                                    chartOptionsPanel.isChubbyLines());
                        }

                    } else if ("extraDigits".equals(propertyName)) {
                        // Updates the scale panel directly as well as the chart; if the chart then
                        // fires extraDigits, its listener in the constructor copies the value into
                        // both panels again.
                        getScalePanel().setExtraDigits(
                                chartOptionsPanel.isExtraDigits());
                        chart.setExtraDigits(
                                chartOptionsPanel.isExtraDigits());

                    } else if ("textSelected".equals(propertyName)) {
                        if (chart instanceof ScatterChart) {
                            ((ScatterChart) chart).setPrintText(
                                    chartOptionsPanel.isTextSelected());
                        }
                    }

                }
            });

            // Creation-time defaults, which the constructor overwrites with the chart's values.
            // They are set after the listener is attached, but the isShowing guard keeps them from
            // reaching the chart while the dialog is hidden.
            chartOptionsPanel.setUseBestScale(true);
            chartOptionsPanel.setShowGrid(true);
        }
        return chartOptionsPanel;
    }

    private JPanel getColorPanel() {
        if (colorPanel == null) {
            colorPanel = new JPanel(new GridBagLayout());
            cursorMarkerColor = new JLabel("Cursor Marker Color");
            // The swatch starts from the live color on the chart's getAcop() object. Every label
            // below follows the same steps: read the color, pick a new one, write it to the chart
            // and refresh the swatch.
            cursorMarkerColor.setIcon(new ColorIcon(chart.getAcop().getCursorMarkerColor()));
            cursorMarkerColor.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    // Opens the chooser seeded with the current color. showDialog returns null on
                    // cancel, and the null check then leaves both the chart and the swatch
                    // unchanged.
                    Color c = pickColor(chart.getAcop().getCursorMarkerColor(),
                            "Cursor Marker");
                    if (c != null) {
                        chart.getAcop().setCursorMarkerColor(c);
                        // A fresh ColorIcon replaces the old one; setIcon makes the label repaint
                        // with the new swatch.
                        cursorMarkerColor.setIcon(new ColorIcon(c));
                    }
                }
            });

            backgroundColor = new JLabel("Background Color");
            backgroundColor.setIcon(new ColorIcon(chart.getAcop().getBackground()));
            backgroundColor.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    Color c = pickColor(chart.getAcop().getBackground(),
                            "Background");
                    if (c != null) {
                        chart.getAcop().setBackground(c);
                        backgroundColor.setIcon(new ColorIcon(c));
                    }
                }
            });
            gridColor = new JLabel("Grid Color");
            gridColor.setIcon(new ColorIcon(chart.getAcop().getGridColor()));
            gridColor.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    Color c = pickColor(chart.getAcop().getGridColor(), "Grid");
                    if (c != null) {
                        chart.getAcop().setGridColor(c);
                        gridColor.setIcon(new ColorIcon(c));
                    }
                }
            });

            frameColor = new JLabel("Frame Color");
            frameColor.setIcon(new ColorIcon(chart.getAcop().getFrameForeColor()));
            frameColor.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    Color c = pickColor(chart.getAcop().getFrameForeColor(),
                            "Frame");
                    if (c != null) {
                        chart.getAcop().setFrameForeColor(c);
                        frameColor.setIcon(new ColorIcon(c));
                    }
                }
            });

            xTickLabelColor = new JLabel("X Tick Label Color");
            xTickLabelColor.setIcon(new ColorIcon(chart.getAcop().getXTickLabelColor()));
            xTickLabelColor.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    Color c = pickColor(chart.getAcop().getXTickLabelColor(),
                            "X Tick Label");
                    if (c != null) {
                        chart.getAcop().setXTickLabelColor(c);
                        xTickLabelColor.setIcon(new ColorIcon(c));
                    }
                }
            });

            yTickLabelColor = new JLabel("Y Tick Label Color");
            yTickLabelColor.setIcon(new ColorIcon(chart.getAcop().getYTickLabelColor()));
            yTickLabelColor.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    Color c = pickColor(chart.getAcop().getYTickLabelColor(),
                            "Y Tick Label");
                    if (c != null) {
                        chart.getAcop().setYTickLabelColor(c);
                        yTickLabelColor.setIcon(new ColorIcon(c));
                    }
                }
            });

            // Rows follow gridy, not creation order: background at row 0, then cursor marker,
            // grid, frame, and X and Y tick labels. Outer insets of 11 and 5 above plus 5 below
            // each label leave 10 pixels between neighbouring rows.
            colorPanel.add(backgroundColor, new GridBagConstraints(0, 0, 1, 1,
                    1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(11, 11, 5, 11), 0, 0));
            colorPanel.add(cursorMarkerColor, new GridBagConstraints(0, 1, 1, 1,
                    1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 11, 5, 11), 0, 0));
            colorPanel.add(gridColor, new GridBagConstraints(0, 2, 1, 1, 1.0,
                    1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 11, 5, 11), 0, 0));
            colorPanel.add(frameColor, new GridBagConstraints(0, 3, 1, 1, 1.0,
                    1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 11, 5, 11), 0, 0));
            colorPanel.add(xTickLabelColor, new GridBagConstraints(0, 4, 1, 1,
                    1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 11, 5, 11), 0, 0));
            colorPanel.add(yTickLabelColor, new GridBagConstraints(0, 5, 1, 1,
                    1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 11, 11, 11), 0, 0));
        }
        return colorPanel;
    }

    /**
     * Public and lazily built; the first call needs chart already set, because the offered axis
     * styles come from it.
     */
    public ScalePanel getScalePanel() {
        if (scalePanel == null) {
            scalePanel = new ScalePanel();
            scalePanel.setBorder(BorderFactory.createTitledBorder("Chart Scale"));

            // Offer only the axis styles supported by the associated chart.
            final AcopGraphStyleEnum[] styles = chart.getSupportedAxisStyles();
            // The style choices are narrowed to the chart's supported axis styles before the
            // listener is attached.
            scalePanel.setAvailableStyles(styles);
            scalePanel.addPropertyChangeListener(new PropertyChangeListener() {
                
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // No isShowing guard here: every autoScale, max, min or style event goes to
                    // the chart at once, whether or not the dialog is visible.
                    String propertyName = evt.getPropertyName();
                    if ("autoScale".equals(propertyName)) {
                        chart.setYAutoScale(scalePanel.isAutoScale());
                    } else if ("max".equals(propertyName)) {
                        chart.setYRangeMax(scalePanel.getMax());
                    } else if ("min".equals(propertyName)) {
                        chart.setYRangeMin(scalePanel.getMin());
                    } else if ("style".equals(propertyName)) {
                        chart.setAxisStyle(scalePanel.getStyle());
                    }
                }
            });
            // Set after the listener is attached, so any event this raises passes through the
            // listener above, which acts only on the four names it checks.
            scalePanel.setRelativeScaleMode(true);
        }
        return scalePanel;
    }

    /**
     * Show the color picker dialog with a proper name.
     */
    private Color pickColor(Color selected, String title) {
        // Passing this dialog as the parent places the chooser over it; the result is null when
        // the user cancels.
        return JColorChooser.showDialog(this, title, selected);
    }

    /**
     * Completely enable or disable the Axis Scale Options
     *
     * @see AcopChart 
     *
     * @param enabled
     */
    public void setScaleEnabled(boolean enabled) {
        // The early return stops repeated calls from setting the tab again or firing a
        // scaleEnabled event with equal old and new values.
        if (getScalePanel().isEnabled() == enabled) {
            return;
        }
        getScalePanel().setEnabled(enabled);
        // Index 1 is the Scale tab as added in getTabPane; a disabled tab cannot be selected by
        // the user.
        getTabPane().setEnabledAt(1, enabled);
        // Fired through the Component's own property support; for example, enabling from a
        // disabled state sends old value false and new value true.
        firePropertyChange("scaleEnabled", !enabled, enabled);
    }

    /**
     * Get the enabled status of the Scale Panel
     *
     * @return if the Scale Panel is in enabled state
     */
    public boolean isScaleEnabled() {
        return getScalePanel().isEnabled();
    }

    /**
     * Select a tab from the {@link ChartVisualizationDialog}
     * The following are valid :
     * 0 - Color Tab
     * 1 - Scale Tab
     * 2 - Options Tab
     * 
     *
     * @param tab 
     */
    public void selectedTab(int tab) {
        // JTabbedPane accepts -1 to clear the selection and throws IndexOutOfBoundsException for
        // any other value outside 0 to 2.
        getTabPane().setSelectedIndex(tab);
    }

    /**
     * Set the default range of the Scale Panel.
     *
     * @param range the default minimum at index 0 and maximum at index 1
     */
    public void setDefaultRange(double[] range) {
        // The array needs at least two elements: index 0 is the default minimum and index 1 the
        // default maximum. For example, {0.0, 10.0} sets the default min to 0 and the default max
        // to 10. The max is applied before the min.
        getScalePanel().setDefaultMax(range[1]);
        getScalePanel().setDefaultMin(range[0]);
    }
}
