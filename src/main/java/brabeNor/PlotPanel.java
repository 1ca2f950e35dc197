/*
 * Shows a live time plot of one mapped variable read from a server, with a side panel of its
 * index, subindex, format, latest value and update time. The constructor builds the Swing form,
 * fills the info labels, sets up the chart for the variable's data format and attaches a TLink
 * whose callback, DataHandler, appends each new reading. Each reading is stamped with the local
 * wall-clock time in seconds, which is also the unit of the chart's X axis. The slider changes the
 * visible time span, the Print button prints a recolored copy of the chart, and closing the window
 * closes the link and tells the table model.
 */
package brabeNor;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.chart.AcopListener;
import de.pellerio.acop.displayers.AcopChart;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Frame for one plotted variable; the chart and labels are created in initComponents and must
 * exist before the constructor touches them.
 */
public class PlotPanel extends JFrame {
    int[] value = new int[1];
    private byte[] byteRead;
    private short[] shortRead;
    private int[] intRead;
    private float[] floatRead;
    private double[] doubleRead;
    /**
     * Server path and variable being plotted; every format switch and label in the class reads
     * from it.
     */
    private deviceSelection ds;
    /**
     * Told through plotClosed when this window closes.
     */
    private TPDOvariablesTableModel windowCreator;
    /**
     * Created and attached in the constructor and closed in formWindowClosed.
     */
    private TLink link;
    
    public AcopChart Acop_plot;
    public JButton JButton_print;
    private JLabel JLabel_currentValue;
    private JLabel JLabel_dataFormat;
    private JLabel JLabel_index;
    private JLabel JLabel_subindex;
    private JLabel JLabel_updatetAt;
    public JLabel JLabel_plotCaption;
    public JPanel JPanel_bottom;
    public JPanel JPanel_central;
    public JPanel JPanel_left;
    public JPanel JPanel_top;
    public JSlider JSlider_timeRange;
    public JLabel jLabel1;
    public JLabel jLabel2;
    public JLabel jLabel3;
    public JLabel jLabel4;
    public JLabel jLabel5;
    public JLabel jLabel6;

    /**
     * Pairs a server path with the mapped variable to plot, and is handed to the constructor; both
     * values are set once and only read afterwards.
     */
    static class deviceSelection {
        private PdoMappedVariable v;
        private String serverPath;
        
        deviceSelection(String serverPath, PdoMappedVariable v) {
            this.serverPath = serverPath;
            this.v = v;
        }

        public String getServerPath() {
            return serverPath;
        }

        public PdoMappedVariable getV() {
            return v;
        }
    }

    /**
     * Receives each update from the link and pushes the reading into the chart trace identified by
     * hDisplay.
     */
    class DataHandler implements TLinkCallback
    {
        /**
         * Handle returned by Acop_plot.draw in configureAcopPlot; appendScreen uses it to pick the
         * trace that gets the new point.
         */
        private int hDisplay;

        
        public void callback(TLink link) 
        {
            double[] now=new double[1];

            // Milliseconds divided by 1000 gives seconds as a double, matching the X range set in
            // configureAcopPlot, so a point read 2.5 s after the window opened lands 2.5 units
            // right of XMin.
            now[0]=((double)(new Date().getTime()))/1000.0;
            // Subtracting the base maps formats 512 to 517 onto the cases; a format with no case
            // here appends nothing, yet the update time below is still set.
            switch (ds.getV().dataFormat[0]-512) {  //data format base is 512
                case 0: {
                    double[] dv = new double[1];
                    link.getOutputDataObject().getData(dv);
                    // The Y range only ever widens: starting from 0 to 10, a reading of 12.5
                    // raises YMax to 12.5 and a later reading of 8 leaves it there.
                    if (dv[0] > Acop_plot.getYMax()) {
                        Acop_plot.setYMax(dv[0]);
                    }
                    if (dv[0] < Acop_plot.getYMin()) {
                        Acop_plot.setYMin(dv[0]);
                    }
                    Acop_plot.appendScreen(dv[0], hDisplay, now);
                    JLabel_currentValue.setText(Double.toString(dv[0]));
                    break;
                }
                case 2: {
                    int[] v = new int[1];
                    // The raw output buffer is read as bytes instead of through getData and
                    // converted with CanData.bytesArrayToLong.
                    byte[] dataBuffer = link.getOutputDataObject().getDataBuffer();
                    long vl = CanData.bytesArrayToLong(dataBuffer);
                    // The long is cast to int for the chart, dropping any high bits, while the
                    // label below shows the full long value.
                    v[0] = (int) vl;
                    if (v[0] > Acop_plot.getYMax()) {
                        Acop_plot.setYMax(v[0]);
                    }
                    if (v[0] < Acop_plot.getYMin()) {
                        Acop_plot.setYMin(v[0]);
                    }
                    // Appends the one-element int array, unlike the double and float cases, which
                    // pass a single value.
                    Acop_plot.appendScreen(v, hDisplay, now);
                    JLabel_currentValue.setText(Long.toString(vl));
                    break;
                }
                case 3: {
                    int[] v = new int[1];
                    byte[] dataBuffer = link.getOutputDataObject().getDataBuffer();
                    long vl = CanData.bytesArrayToLong(dataBuffer);
                    v[0] = (int) vl;
                    if (v[0] > Acop_plot.getYMax()) {
                        Acop_plot.setYMax(v[0]);
                    }
                    if (v[0] < Acop_plot.getYMin()) {
                        Acop_plot.setYMin(v[0]);
                    }
                    Acop_plot.appendScreen(v, hDisplay, now);
                    JLabel_currentValue.setText(Long.toString(vl));
                    break;
                }
                case 1: {
                    int[] v = new int[1];
                    byte[] dataBuffer = link.getOutputDataObject().getDataBuffer();
                    long vl = CanData.bytesArrayToLong(dataBuffer);
                    v[0] = (int) vl;
                    if (v[0] > Acop_plot.getYMax()) {
                        Acop_plot.setYMax(v[0]);
                    }
                    if (v[0] < Acop_plot.getYMin()) {
                        Acop_plot.setYMin(v[0]);
                    }
                    Acop_plot.appendScreen(v, hDisplay, now);
                    JLabel_currentValue.setText(Long.toString(vl));
                    break;
                }
                case 5: {
                    float[] fv = new float[1];
                    link.getOutputDataObject().getData(fv);
                    if (fv[0] > Acop_plot.getYMax()) {
                        Acop_plot.setYMax(fv[0]);
                    }
                    if (fv[0] < Acop_plot.getYMin()) {
                        Acop_plot.setYMin(fv[0]);
                    }
                    Acop_plot.appendScreen(fv[0], hDisplay, now);
                    JLabel_currentValue.setText(Float.toString(fv[0]));
                    break;
                }
            }
            // Runs after the switch for every callback, stamping the label with the link's last
            // timestamp as formatted by CanNodeDevice.getTimeStamp.
            JLabel_updatetAt.setText(CanNodeDevice.getTimeStamp(link.getLastTimeStamp()));
        }
        
        DataHandler(int hDisplay) {
            this.hDisplay = hDisplay;
        }
    }
    
    /** Creates new form PlotPanel */
    public PlotPanel(TPDOvariablesTableModel windowCreator, deviceSelection ds) {
        this.ds = ds;
        this.windowCreator = windowCreator;
        initComponents();
        displayVariableInfo();
        setTitle((String)"Plot of " + ds.getV().variableName);
        double[] data = new double[1];
        // One-element double array used as the output data template for the link.
        TDataType dout = new TDataType(data);
        String devname = new String(ds.getServerPath());
        link = new TLink(devname, ds.getV().variableName.toString(), dout, null, (short) 1);
        // For an unsupported format this returns -1, and that value becomes the handler's trace
        // handle.
        int hDisplay = configureAcopPlot(ds.getV().dataFormat[0]);
        if (link.attach((short) 3, new DataHandler(hDisplay), 1000) < 0) {
            System.out.println("Error : link.attach" + link.getLinkStatus());
        }
    }

    /**
     * Fills the info labels from the variable; index and subindex are shown in lowercase hex, so
     * an index of 6656 reads as 0x1a00.
     */
    void displayVariableInfo() {
        JLabel_index.setText("0x"+Integer.toString(ds.getV().index[0],16));
        JLabel_subindex.setText("0x"+Integer.toString(ds.getV().subindex[0],16));
        JLabel_dataFormat.setText(getFormatName(ds.getV().dataFormat[0]));
        JLabel_plotCaption.setText(ds.getServerPath()+ "/" + ds.getV().variableName);
    }
    
    /**
     * Sets the chart to a time-based line graph whose X axis starts at the current time in seconds
     * and spans 30 s, with Y starting at 0 to 10 and best scaling on. It then creates a trace of
     * 1000 zeroed points whose array type follows the format and returns the handle from draw, or
     * -1 with a warning for an unsupported format.
     */
    int configureAcopPlot(int dataFormat) {
        Acop_plot.setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
        Acop_plot.setDrawStyle(AcopDisplayMode.PolyLine.ordinal());
        Acop_plot.setXMin(((double) (new Date().getTime()))/1000.0);
        Acop_plot.setXMax(Acop_plot.getXMin() + 30.0);
        Acop_plot.setCaption("");
        Acop_plot.setYMin(0.0);
        Acop_plot.setYMax(10.0);
        Acop_plot.setYBestScale(true);
        Acop_plot.setYGrid(true);
        Acop_plot.setXGrid(true);
        Acop_plot.setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
        Acop_plot.setDrawWidth(1);
        Acop_plot.setGridColor(new Color(246,245,240));
        Acop_plot.setBackground(new Color(59,45,124));
        // The frame color is copied from the grid color set two lines above, so that line must
        // stay first.
        Acop_plot.setFrameForeColor(Acop_plot.getGridColor());
        Acop_plot.setForeground(new Color(153,255,0));
        // Same base offset as in the callback: 515 gives case 3 and an int trace, while 516 falls
        // to default.
        switch (dataFormat - 512) {  //data format base is 512
            case 0:
                return Acop_plot.draw(new double[1000], new double[1000], true);
            case 1:
                return Acop_plot.draw(new short[1000], new short[1000], true);
            case 2:
                return Acop_plot.draw(new byte[1000], new byte[1000], true);
            case 3:
                return Acop_plot.draw(new int[1000], new int[1000], true);
            case 5:
                return Acop_plot.draw(new float[1000], new float[1000], true);
            default:
                System.out.println("Warning: configureAcopPlot("+dataFormat+"), unsupported format");
                return -1;
        }
    }
    
    /**
     * Maps a format code to the name shown in the info panel, such as 517 to FLOAT; a code with no
     * case, such as 516, shows Unknown.
     */
    private String getFormatName(int format) {
        switch (format - 512) {  //data format base is 512
            case 0:
                return "DOUBLE";
            case 1:
                return "SHORT";
            case 2:
                return "BYTE";
            case 3:
                return "INTEGER32";
            case 5:
                return "FLOAT";
            default:
                return "Unknown";
        }
    }
    
    /**
     * Builds the form: a caption bar on top, the info panel on the left beside the chart, and the
     * time slider at the bottom, each a bevel-bordered panel with its own GroupLayout.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        JPanel_top = new JPanel();
        JLabel_plotCaption = new JLabel();
        JPanel_central = new JPanel();
        Acop_plot = new AcopChart();
        JPanel_left = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        JLabel_index = new JLabel();
        JLabel_subindex = new JLabel();
        JLabel_dataFormat = new JLabel();
        JLabel_currentValue = new JLabel();
        JLabel_updatetAt = new JLabel();
        JButton_print = new JButton();
        JPanel_bottom = new JPanel();
        JSlider_timeRange = new JSlider();
        jLabel3 = new JLabel();

        // Disposing on close is what fires windowClosed, which runs formWindowClosed to close the
        // link.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        JPanel_top.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        JLabel_plotCaption.setBackground(new Color(204, 204, 255));
        JLabel_plotCaption.setFont(new Font("Arial", 1, 12));
        JLabel_plotCaption.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text; displayVariableInfo replaces it with the server path and variable
        // name.
        JLabel_plotCaption.setText("jLabel1");
        JLabel_plotCaption.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        JLabel_plotCaption.setOpaque(true);
        GroupLayout JPanel_topLayout = new GroupLayout(JPanel_top);
        JPanel_top.setLayout(JPanel_topLayout);
        JPanel_topLayout.setHorizontalGroup(
            JPanel_topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(JLabel_plotCaption, GroupLayout.DEFAULT_SIZE, 652, Short.MAX_VALUE)
        );
        JPanel_topLayout.setVerticalGroup(
            JPanel_topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(JLabel_plotCaption, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE)
        );

        JPanel_central.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        // Only acopReceive is forwarded; every mouse and zoom event from the chart is ignored.
        Acop_plot.addAcopListener(new AcopListener() {
            public void acopMouseClick(AcopEvent evt){ }
            public void acopMouseDoubleClick(AcopEvent evt){ }
            public void acopMouseMove(AcopEvent evt){ }
            public void acopMouseEnter(AcopEvent evt){ }
            public void acopMouseExit(AcopEvent evt){ }
            public void acopMouseZoom(AcopEvent evt){ }
            public void acopMousePressed(AcopEvent evt){ }
            public void acopReceive(AcopEvent evt) {
                Acop_plotAcopReceive(evt);
            }
        });

        GroupLayout JPanel_centralLayout = new GroupLayout(JPanel_central);
        JPanel_central.setLayout(JPanel_centralLayout);
        JPanel_centralLayout.setHorizontalGroup(
            JPanel_centralLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, JPanel_centralLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(Acop_plot, GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE)
                .addContainerGap())
        );
        JPanel_centralLayout.setVerticalGroup(
            JPanel_centralLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(JPanel_centralLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(Acop_plot, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                .addContainerGap())
        );

        JPanel_left.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jLabel1.setText("Index:");

        jLabel2.setText("Subindex:");

        jLabel4.setText("Data format:");

        jLabel5.setText("Current value:");

        jLabel6.setText("Updated at:");

        // These zeros are placeholders until displayVariableInfo and the first callback overwrite
        // them.
        JLabel_index.setText("0");

        JLabel_subindex.setText("0");

        JLabel_dataFormat.setText("0");

        JLabel_currentValue.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel_currentValue.setText("0");
        JLabel_currentValue.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        JLabel_updatetAt.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel_updatetAt.setText("0");
        JLabel_updatetAt.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        JButton_print.setText("Print");
        JButton_print.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JButton_printActionPerformed(evt);
            }
        });

        // Labels sit in a right-aligned column beside a column of values, with the Print button
        // below the five rows.
        GroupLayout JPanel_leftLayout = new GroupLayout(JPanel_left);
        JPanel_left.setLayout(JPanel_leftLayout);
        JPanel_leftLayout.setHorizontalGroup(
            JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(JPanel_leftLayout.createSequentialGroup()
                .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(JPanel_leftLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel5)
                            .addComponent(jLabel4)
                            .addComponent(jLabel6)
                            .addComponent(jLabel2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(JLabel_subindex, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                            .addComponent(JLabel_index, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                            .addComponent(JLabel_dataFormat, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                            .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(JLabel_currentValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(JLabel_updatetAt, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE))))
                    .addGroup(JPanel_leftLayout.createSequentialGroup()
                        .addGap(95, 95, 95)
                        .addComponent(JButton_print)))
                .addContainerGap())
        );
        JPanel_leftLayout.setVerticalGroup(
            JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(JPanel_leftLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(JLabel_index))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(JLabel_subindex))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(JLabel_dataFormat))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(JLabel_currentValue))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(JPanel_leftLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(JLabel_updatetAt))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 213, Short.MAX_VALUE)
                .addComponent(JButton_print)
                .addContainerGap())
        );

        JPanel_bottom.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        // The slider runs in seconds up to 3600, one hour, with labels every 600 s and minor ticks
        // every 30 s; its listener is added after these settings.
        JSlider_timeRange.setMajorTickSpacing(600);
        JSlider_timeRange.setMaximum(3600);
        JSlider_timeRange.setMinorTickSpacing(30);
        JSlider_timeRange.setPaintLabels(true);
        JSlider_timeRange.setPaintTicks(true);
        JSlider_timeRange.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                JSlider_timeRangeStateChanged(evt);
            }
        });

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("X-axis time range: ");

        GroupLayout JPanel_bottomLayout = new GroupLayout(JPanel_bottom);
        JPanel_bottom.setLayout(JPanel_bottomLayout);
        JPanel_bottomLayout.setHorizontalGroup(
            JPanel_bottomLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(JPanel_bottomLayout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                .addGap(54, 54, 54)
                .addComponent(JSlider_timeRange, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                .addContainerGap())
        );
        JPanel_bottomLayout.setVerticalGroup(
            JPanel_bottomLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(JPanel_bottomLayout.createSequentialGroup()
                .addGroup(JPanel_bottomLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(JPanel_bottomLayout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addComponent(jLabel3))
                    .addComponent(JSlider_timeRange, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE))
                .addContainerGap())
        );

        // The top and bottom panels span the full width; the left panel is fixed at 245 wide while
        // the chart panel takes the rest.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(JPanel_top, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(JPanel_left, GroupLayout.PREFERRED_SIZE, 245, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(JPanel_central, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(JPanel_bottom, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(JPanel_top, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JPanel_central, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(JPanel_left, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(JPanel_bottom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        // Sizes the frame to the preferred sizes of the layouts above.
        pack();
    }//GEN-END:initComponents

    /**
     * Saves the chart's colors and caption, switches to dark lines on white with the variable name
     * as caption, prints, then restores each saved value. The restore must follow printScreen, or
     * the on-screen chart would keep the print colors.
     */
    private void JButton_printActionPerformed(ActionEvent evt) {//GEN-FIRST:event_JButton_printActionPerformed
        Color grid = Acop_plot.getGridColor();
        Color bckg = Acop_plot.getBackground();
        Color frame = Acop_plot.getFrameForeColor();
        Color fgrd = Acop_plot.getForeground();
        String caption = Acop_plot.getCaption();
        Acop_plot.setCaption(ds.getV().variableName.toString());
        Acop_plot.setGridColor(Color.DARK_GRAY);
        Acop_plot.setBackground(Color.WHITE);
        Acop_plot.setFrameForeColor(Color.DARK_GRAY);
        Acop_plot.setForeground(Color.BLACK);
        Acop_plot.printScreen();
        Acop_plot.setGridColor(grid);
        Acop_plot.setBackground(bckg);
        Acop_plot.setFrameForeColor(frame);
        Acop_plot.setForeground(fgrd);
        Acop_plot.setCaption(caption);
    }//GEN-LAST:event_JButton_printActionPerformed

    /**
     * Runs once the frame is disposed: the link is closed when one was created, then the table
     * model is told through plotClosed.
     */
    private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        if (link != null) {
            link.close();
        }
        windowCreator.plotClosed(this);
    }//GEN-LAST:event_formWindowClosed

    /**
     * Keeps the X start and moves only the end, so the span in seconds equals the slider value
     * with a floor of 3: a value of 0 gives a 3 s span and 600 gives ten minutes.
     */
    private void JSlider_timeRangeStateChanged(ChangeEvent evt) {//GEN-FIRST:event_JSlider_timeRangeStateChanged
        int t = JSlider_timeRange.getValue();
        if (t<3){
            t = 3;
        }
        Acop_plot.setXMax(t + Acop_plot.getXMin());
    }//GEN-LAST:event_JSlider_timeRangeStateChanged

    /**
     * Only logs the received chart event to standard output.
     */
    private void Acop_plotAcopReceive(AcopEvent evt) {//GEN-FIRST:event_Acop_plotAcopReceive
        System.out.println("Acop_plotAcopReceive: " + evt);
    }//GEN-LAST:event_Acop_plotAcopReceive

}
