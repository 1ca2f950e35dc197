/*
 * Shows bunch currents from one of several selectable sources as a bar chart, the time profile of
 * one chosen bunch, and a trend of up to two bunches over time, with machine-wide status values in
 * a bottom strip. The constructor fills the source table, opens links for source 0 through
 * bunchesLink, then attaches the global status links. Link data lands in shared arrays such as
 * bunchCurrents, bunchSum, numBunches and maxBunchCur, which are bound to TDataType objects. The
 * callback redraws the bar chart and labels from those arrays and appends to the trend at most
 * once per time-stamp unit. Clicking a bar retargets the profile monitor and trend slot 1, while
 * the reference combo box and checkbox drive slot 0. Switching source closes the links and resets
 * every chart handle to -1, which tells the draw code to create new curves instead of refreshing
 * old ones.
 */
package bunches;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.logger.DbgLog;
import de.pellerio.tine.traceUtils.TTrace;
import de.pellerio.tine.traceUtils.TTraceHandler;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.NAME64;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.naming.NamingException;
import javax.swing.DefaultComboBoxModel;

/**
 * Monitor and trend display for bunch currents.
 * If a bunch is selected, display both the full bunch fill pattern and the profile trace of that bunch.
 * Autoscale is implemented
 * Selection from the menu allows to switch the data source:
 * - PETRA
 * - EWEG
 * - PETRA source
 */

public class bunchView extends javax.swing.JFrame implements TLinkCallback {
    /**
     * Describes one selectable data source. context, server and property form the link address for
     * the per-bunch array, and trace names the profile property. The optional *Prp names are
     * properties for bunch count, maximum current and fill threshold. When one of them is null,
     * bunchesLink shows the static nbunches or hides that label.
     */
    private class BunchSource {
        String context;
        String server;
        String property;
        String trace;
        String sum;
        String marker;
        /**
         * Taken from the constructor's numeric argument, for example 960 for source 0. nbunches
         * copies it.
         */
        int ntraces;
        int nbunches;
        String nbunchesPrp;
        String maxCurPrp;
        String fillThrPrp;
        
        BunchSource(String ctx,String srv,String prp,String trc,String marker,String sum,int numTraces)
        {
            this.context=ctx;
            this.server=srv;
            this.property=prp;
            this.trace=trc;
            this.ntraces=numTraces;
            this.sum=sum;
            this.marker=marker;
            // Reads ntraces, which is already assigned above, so nbunches always equals numTraces
            // in both constructors.
            this.nbunches=ntraces;
            this.nbunchesPrp=null;
            this.maxCurPrp=null;
            this.fillThrPrp=null;
        }
        
        /**
         * Adds the three property names for count, maximum current and fill threshold. The
         * constructor uses this form only for source 0.
         */
        BunchSource(String ctx,String srv,String prp,String trc,String marker,String sum,int numTraces,
                String nbunches,String maxBunchCurrent,String fillThreshold
        )
        {
            this.context=ctx;
            this.server=srv;
            this.property=prp;
            this.trace=trc;
            this.ntraces=numTraces;
            this.sum=sum;
            this.marker=marker;
            this.nbunches=ntraces;
            this.nbunchesPrp=nbunches;
            this.maxCurPrp=maxBunchCurrent;
            this.fillThrPrp=fillThreshold;
        }
    }
    
    
    /** Creates new form BunchView */
    public bunchView() {
        // Must run first, because every widget field is null until initComponents creates it, and
        // all the calls below configure those widgets.
        initComponents();
        
        setTitle("Bunch Monitor Display");
       
        // add your Accelerators here:
        bunchSource[0]=new BunchSource("PETRA","BunchScope.Data","I.Bunch","BunchTrace",null,"I.Sum",960,
                              "BunchFill.N","BunchFill.IMaximum","BunchFill.IThreshold");
        // The table index matches the menu items: item1 selects 0, item2 selects 1, item3 selects
        // 2 and item4 selects 3, through their handlers calling bunchesLink. Source 1 passes a
        // null sum, so callback adds the bunch values itself to get the sum current.
        bunchSource[1]=new BunchSource("PETRA","Bunche_Eweg","BunchParticlesE9","Trace",null,null,1);
        bunchSource[2]=new BunchSource("PETRA","BunchScope","I.Bunch","BunchTrace",null,"I.Sum",960);
        // Source 3 exists in the table, but its menu item is hidden just below, so the menu cannot
        // reach it.
        bunchSource[3]=new BunchSource("TEST","BunchScopeP3","I.Bunch","BunchTrace",null,"I.Sum",220);
        
        // The marker checkbox becomes visible only if some source defines a marker property. All
        // four entries pass null here, so the loop never breaks and the box stays hidden.
        showMarker.setVisible(false);
        for(int i=0;i<bunchSource.length;i++){
            if(bunchSource[i].marker!= null){
                showMarker.setVisible(true);
                showMarker.setEnabled(true);
                break;
            }
        }
        // Hides the menu entry for source 3. The entry stays in bunchSourceGroup.
        bunchSourceItem4.setVisible(false);
        // Replaces the empty initial state name so the state label has a value to show when
        // callback first runs.
        machineState[0]= new NAME64("undefined");
        
        // Enables tagging so that bunchProfileLink can mark the selected bar through isTagged,
        // using 1 for the new selection and 0 for the old one.
        bunchChart.setDisplayMode(2);
        bunchChart.setTagging(true);
        bunchChart.setTagColor(Color.RED);
        bunchChart.setYGrid(true);
        profileChart.setYGrid(true);
        profileChart.setXGrid(true);
        trendChart.setYGrid(true);
        
       
        
        // Must come before globalsLinks, because bunchesLink copies the context from source 0 and
        // globalsLinks builds its address from that context. It also records selectedSourceIndex
        // as 0.
        bunchesLink(0);// set up initial link
        // The four global links are created once here and stay attached for the lifetime of the
        // frame.
        globalsLinks(); // link machine-wide status values
        
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code creates every widget first, then configures each one and wires its
        // listener to a handler method of this class.
        bunchSourceGroup = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        bunchChart = new de.pellerio.acop.displayers.AcopChart();
        bunchChartAutoScale = new javax.swing.JButton();
        bunchChartScale = new javax.swing.JSpinner();
        bunchChartScaleLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        sumCurrentLabel = new javax.swing.JLabel();
        sumCurrentUnitsLabel = new javax.swing.JLabel();
        numBunchesLabel = new javax.swing.JLabel();
        numBunchesCaption = new javax.swing.JLabel();
        fillThresholdLabel = new javax.swing.JLabel();
        fillThresholdCaption = new javax.swing.JLabel();
        thresholdUnitsLabel = new javax.swing.JLabel();
        maxCurrentLabel = new javax.swing.JLabel();
        maxCurrentUnitsLabel = new javax.swing.JLabel();
        maxCurrentCaption = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        profileChartScale = new javax.swing.JSpinner();
        profileChartScaleLabel = new javax.swing.JLabel();
        profileChartAutoScale = new javax.swing.JButton();
        profileChart = new de.pellerio.acop.displayers.AcopChart();
        profileCurrentLabel = new javax.swing.JLabel();
        profileCurrentUnitsLabel = new javax.swing.JLabel();
        showMarker = new javax.swing.JCheckBox();
        statusPanel = new javax.swing.JPanel();
        statusMessageLabel = new javax.swing.JLabel();
        timeLabel = new javax.swing.JLabel();
        stateLabel = new javax.swing.JLabel();
        energyLabel = new javax.swing.JLabel();
        currentLabel = new javax.swing.JLabel();
        particleTypeLabel = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        trendChart = new de.pellerio.acop.displayers.AcopChart();
        showBunchZero = new javax.swing.JCheckBox();
        trendScaleLabel = new javax.swing.JLabel();
        trendChartScale = new javax.swing.JSpinner();
        trendChartAutoScale = new javax.swing.JButton();
        trendReference = new javax.swing.JComboBox<String>();
        menuBar = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        bunchSourceItem1 = new javax.swing.JRadioButtonMenuItem();
        bunchSourceItem2 = new javax.swing.JRadioButtonMenuItem();
        bunchSourceItem3 = new javax.swing.JRadioButtonMenuItem();
        bunchSourceItem4 = new javax.swing.JRadioButtonMenuItem();

        // Closing the frame ends the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        bunchChart.setBackground(new java.awt.Color(204, 255, 255));
        bunchChart.setBorder(javax.swing.BorderFactory.createCompoundBorder(new javax.swing.border.MatteBorder(null), javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED)));
        bunchChart.setForeground(new java.awt.Color(0, 0, 153));
        bunchChart.setXBestScale(false);
        bunchChart.setXTickLabelColor(new java.awt.Color(0, 0, 153));
        bunchChart.setYTickLabelColor(new java.awt.Color(0, 0, 153));
        bunchChart.setCaption("Bunch Currents");
        bunchChart.setFont(new java.awt.Font("Arial", 1, 14));
        bunchChart.setFrameFont(new java.awt.Font("Arial", 1, 12));
        bunchChart.setFrameForeColor(new java.awt.Color(0, 0, 153));
        bunchChart.setFrameLeftOffset(20);
        bunchChart.setFrameRightOffset(-10);
        bunchChart.setFrameTopOffset(-5);
        bunchChart.setGridColor(new java.awt.Color(153, 153, 153));
        bunchChart.setTagColor(new java.awt.Color(153, 0, 0));
        bunchChart.setTagging(true);
        // Of the chart events, only a click (which selects a bunch) and a mouse move (which
        // updates the tooltip) are handled. The other event methods are empty.
        bunchChart.addAcopListener(new de.pellerio.acop.chart.AcopListener() {
            public void acopMouseClick(de.pellerio.acop.chart.AcopEvent evt) {
                bunchChartClick(evt);
            }
            public void acopMouseDoubleClick(de.pellerio.acop.chart.AcopEvent evt) {
            }
            public void acopMouseMove(de.pellerio.acop.chart.AcopEvent evt) {
                bunchChartAcopMouseMove(evt);
            }
            public void acopMouseEnter(de.pellerio.acop.chart.AcopEvent evt) {
            }
            public void acopMouseExit(de.pellerio.acop.chart.AcopEvent evt) {
            }
            public void acopMouseZoom(de.pellerio.acop.chart.AcopEvent evt) {
            }
            public void acopMousePressed(de.pellerio.acop.chart.AcopEvent evt) {
            }
            public void acopReceive(de.pellerio.acop.chart.AcopEvent evt) {
            }
        });

        // The auto button rescales the bar chart and copies the resulting maximum back into the
        // spinner.
        bunchChartAutoScale.setText("auto");
        bunchChartAutoScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bunchChartAutoScaleClicked(evt);
            }
        });

        bunchChartScale.setFont(new java.awt.Font("Tahoma", 1, 11));
        bunchChartScale.setPreferredSize(new java.awt.Dimension(50, 20));
        // Any change to the spinner value, whether typed by the user or set by code, reaches
        // bunchChartScaleMax.
        bunchChartScale.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                bunchChartScaleMax(evt);
            }
        });

        bunchChartScaleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        bunchChartScaleLabel.setText("vertical scale");

        jLabel1.setText("Sum Current :");

        sumCurrentLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        sumCurrentLabel.setForeground(new java.awt.Color(204, 51, 0));
        sumCurrentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        sumCurrentLabel.setText("0");
        sumCurrentLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        sumCurrentUnitsLabel.setText("mA");

        numBunchesLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        numBunchesLabel.setForeground(new java.awt.Color(204, 51, 0));
        numBunchesLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        numBunchesLabel.setText("1");
        numBunchesLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        numBunchesCaption.setText("Number Bunches :");

        fillThresholdLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        fillThresholdLabel.setForeground(new java.awt.Color(204, 51, 0));
        fillThresholdLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        fillThresholdLabel.setText("1");
        fillThresholdLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        fillThresholdCaption.setText("Fill Threshold : ");

        thresholdUnitsLabel.setText("mA");

        maxCurrentLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        maxCurrentLabel.setForeground(new java.awt.Color(204, 51, 0));
        maxCurrentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        maxCurrentLabel.setText("0");
        maxCurrentLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        maxCurrentUnitsLabel.setText("mA");

        maxCurrentCaption.setText("Max Current :");

        // Lays out the top panel: the bar chart fills the width, with a single row of scale
        // controls and current, maximum, count and threshold readouts beneath it.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(bunchChart, javax.swing.GroupLayout.DEFAULT_SIZE, 974, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(14, 14, 14)
                        .addComponent(bunchChartScaleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bunchChartScale, javax.swing.GroupLayout.PREFERRED_SIZE, 46, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bunchChartAutoScale)
                        .addGap(26, 26, 26)
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sumCurrentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 53, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(sumCurrentUnitsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(maxCurrentCaption, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(maxCurrentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(maxCurrentUnitsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(numBunchesCaption)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(numBunchesLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(fillThresholdCaption)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fillThresholdLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(thresholdUnitsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically the chart takes all spare height, and the control row keeps its preferred
        // height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(bunchChart, javax.swing.GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(bunchChartAutoScale)
                        .addComponent(bunchChartScale, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(sumCurrentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(bunchChartScaleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(thresholdUnitsLabel)
                        .addComponent(numBunchesLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(numBunchesCaption)
                        .addComponent(maxCurrentUnitsLabel)
                        .addComponent(maxCurrentCaption, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(maxCurrentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(fillThresholdCaption)
                        .addComponent(fillThresholdLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(sumCurrentUnitsLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Like the bar-chart spinner, a change here reaches profileChartScaleChanged.
        profileChartScale.setFont(new java.awt.Font("Tahoma", 1, 11));
        profileChartScale.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                profileChartScaleChanged(evt);
            }
        });

        profileChartScaleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        profileChartScaleLabel.setText("vertical scale");

        profileChartAutoScale.setText("auto");
        profileChartAutoScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                profileChartAutoScaleClicked(evt);
            }
        });

        // The profile chart's axis labels, limits and caption text are replaced at run time by
        // bunchProfileLink and the trace handler.
        profileChart.setBackground(new java.awt.Color(204, 255, 255));
        profileChart.setBorder(javax.swing.BorderFactory.createCompoundBorder(new javax.swing.border.MatteBorder(null), javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED)));
        profileChart.setForeground(new java.awt.Color(0, 0, 153));
        profileChart.setXTickLabelColor(new java.awt.Color(0, 0, 153));
        profileChart.setYTickLabelColor(new java.awt.Color(0, 0, 153));
        profileChart.setCaption("Bunch Profile");
        profileChart.setFont(new java.awt.Font("Arial", 1, 14));
        profileChart.setFrameBottomOffset(10);
        profileChart.setFrameFont(new java.awt.Font("Arial", 1, 12));
        profileChart.setFrameForeColor(new java.awt.Color(0, 0, 153));
        profileChart.setFrameLeftOffset(30);
        profileChart.setFrameRightOffset(-10);
        profileChart.setFrameTopOffset(-5);

        profileCurrentLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        profileCurrentLabel.setForeground(new java.awt.Color(204, 51, 0));
        profileCurrentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        profileCurrentLabel.setText("0");
        profileCurrentLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        profileCurrentUnitsLabel.setText("mA");

        // The marker checkbox starts disabled. The constructor enables it only if some source
        // defines a marker.
        showMarker.setEnabled(false);
        showMarker.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showMarkerActionPerformed(evt);
            }
        });

        // Lays out the profile panel: the chart sits above a row with the scale controls, the
        // current readout, its units and the marker box.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(profileChart, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 489, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(profileChartScaleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 116, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 98, Short.MAX_VALUE)
                        .addComponent(profileChartScale, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(profileChartAutoScale)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(profileCurrentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 96, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(profileCurrentUnitsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(showMarker)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addComponent(profileChart, javax.swing.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(profileCurrentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(profileChartAutoScale)
                    .addComponent(profileChartScale, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(showMarker)
                    .addComponent(profileChartScaleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(profileCurrentUnitsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The status-strip labels hold placeholder text until callback overwrites them with time,
        // state, energy, current and particle type.
        timeLabel.setForeground(new java.awt.Color(204, 51, 0));
        timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        timeLabel.setText("dd.mm.yy hh:mm:ss");
        timeLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        timeLabel.setOpaque(true);

        stateLabel.setForeground(new java.awt.Color(204, 51, 0));
        stateLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        stateLabel.setText("Machnie State");
        stateLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        energyLabel.setForeground(new java.awt.Color(204, 51, 0));
        energyLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        energyLabel.setText("XXX GeV");
        energyLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        energyLabel.setOpaque(true);

        currentLabel.setForeground(new java.awt.Color(204, 51, 0));
        currentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        currentLabel.setText("XXX mA");
        currentLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        currentLabel.setOpaque(true);

        particleTypeLabel.setForeground(new java.awt.Color(204, 51, 0));
        particleTypeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        particleTypeLabel.setText("Electrons");
        particleTypeLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        particleTypeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        // Lays out the status strip as one row of fixed-width labels, with the message label
        // overlaid in a separate group.
        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addComponent(timeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 179, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(stateLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 237, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(energyLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(currentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 108, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(particleTypeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 229, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(83, Short.MAX_VALUE))
            .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(statusPanelLayout.createSequentialGroup()
                    .addGap(21, 21, 21)
                    .addComponent(statusMessageLabel)
                    .addContainerGap(973, Short.MAX_VALUE)))
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(timeLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(currentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(energyLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(stateLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(particleTypeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
            .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(statusPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(statusMessageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(31, Short.MAX_VALUE)))
        );

        // The trend chart's x axis is a time axis, whose range is set by
        // addSelectedBunchToTrendChart when the first slot is drawn.
        trendChart.setBackground(new java.awt.Color(204, 255, 255));
        trendChart.setBorder(javax.swing.BorderFactory.createCompoundBorder(new javax.swing.border.MatteBorder(null), javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED)));
        trendChart.setForeground(new java.awt.Color(0, 0, 153));
        trendChart.setXTickLabelColor(new java.awt.Color(0, 0, 153));
        trendChart.setYTickLabelColor(new java.awt.Color(0, 0, 153));
        trendChart.setCaption("Bunch Current Trend");
        trendChart.setFont(new java.awt.Font("Arial", 1, 14));
        trendChart.setFrameBottomOffset(10);
        trendChart.setFrameFont(new java.awt.Font("Arial", 1, 12));
        trendChart.setFrameForeColor(new java.awt.Color(0, 0, 153));
        trendChart.setFrameLeftOffset(30);
        trendChart.setGraphStyle(4);

        // Checking this box shows the reference bunch in trend slot 0, and unchecking it removes
        // that curve.
        showBunchZero.setText("show ->");
        showBunchZero.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showBunchZeroActionPerformed(evt);
            }
        });

        trendScaleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        trendScaleLabel.setText("vertical scale");

        trendChartScale.setFont(new java.awt.Font("Tahoma", 1, 11));
        trendChartScale.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                trendChartScaleStateChanged(evt);
            }
        });

        trendChartAutoScale.setText("auto");
        trendChartAutoScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                trendChartAutoScaleClicked(evt);
            }
        });

        // These placeholder items are replaced by the bunch names each time bunchesLink opens a
        // source.
        trendReference.setFont(new java.awt.Font("Tahoma", 1, 11));
        trendReference.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Picking a name makes that bunch the reference shown in trend slot 0.
        trendReference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                trendReferenceActionPerformed(evt);
            }
        });

        // Lays out the trend panel: the chart sits above a row with the scale controls, the
        // reference checkbox and the combo box.
        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(trendChart, javax.swing.GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel4Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(trendScaleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(trendChartScale, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(trendChartAutoScale)
                        .addGap(56, 56, 56)
                        .addComponent(showBunchZero)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(trendReference, 0, 83, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addComponent(trendChart, javax.swing.GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(trendScaleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(trendChartScale, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(trendChartAutoScale)
                    .addComponent(trendReference, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(showBunchZero))
                .addGap(11, 11, 11))
        );

        jMenu1.setText("Navigate");

        // The ButtonGroup keeps exactly one source item selected. Changing the selection sends
        // DESELECTED to the old item and SELECTED to the new one.
        bunchSourceGroup.add(bunchSourceItem1);
        // Selected before its listener is added below, so starting up sends no event for source 0.
        // The constructor links that source directly instead.
        bunchSourceItem1.setSelected(true);
        bunchSourceItem1.setText("PETRA Bunches");
        bunchSourceItem1.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                bunchSourceItem1bunchSource1Changed(evt);
            }
        });
        jMenu1.add(bunchSourceItem1);

        bunchSourceGroup.add(bunchSourceItem2);
        bunchSourceItem2.setText("EWEG Bunches");
        bunchSourceItem2.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                bunchSourceItem2bunchSource2Changed(evt);
            }
        });
        jMenu1.add(bunchSourceItem2);

        bunchSourceGroup.add(bunchSourceItem3);
        bunchSourceItem3.setText("PETRA Bunches (source)");
        bunchSourceItem3.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                bunchSourceItem3bunchSource2Changed(evt);
            }
        });
        jMenu1.add(bunchSourceItem3);

        // Item 4 belongs to the group like the others but is made invisible in the constructor.
        bunchSourceGroup.add(bunchSourceItem4);
        bunchSourceItem4.setText("PETRA Test Bunches");
        bunchSourceItem4.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                bunchSourceItem4bunchSource2Changed(evt);
            }
        });
        jMenu1.add(bunchSourceItem4);

        menuBar.add(jMenu1);

        setJMenuBar(menuBar);

        // The top panel spans the full width, the profile and trend panels share the middle row
        // side by side, and the status strip runs along the bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(statusPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes of the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

  /**
   * getHistoIndex gives the bar under the pointer, or a negative value when the click missed every
   * bar. In that case nothing changes.
   */
  private void bunchChartClick(de.pellerio.acop.chart.AcopEvent evt) {//GEN-FIRST:event_bunchChartClick
    int idx = evt.getHistoIndex();
    if (idx < 0) {
      return;
    }
    // Retargets the profile first, then adds the same bunch to the trend. That bunch goes to slot
    // 0 if it is the reference bunch and to slot 1 otherwise.
    bunchProfileLink(idx);
    addSelectedBunchToTrendChart(idx);
  }//GEN-LAST:event_bunchChartClick

    private void bunchChartAutoScaleClicked(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bunchChartAutoScaleClicked
      // After the chart has rescaled itself, its new maximum is written into the spinner so the
      // two agree. That spinner change calls bunchChartScaleMax, which applies the same maximum
      // once more.
      bunchChart.autoScale(false,false,true,false);
      bunchChartScale.setValue(bunchChart.getYMax());
    }//GEN-LAST:event_bunchChartAutoScaleClicked

  private void bunchChartScaleMax(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_bunchChartScaleMax
    // Goes through toString so that any Number in the spinner model parses the same way. Zero or
    // negative values are ignored, so for example spinning down to 0 leaves the axis at its last
    // positive maximum.
    double v = Double.parseDouble(bunchChartScale.getValue().toString());
    if (v > 0.0) {
      bunchChart.setYMax(v);
    }
  }//GEN-LAST:event_bunchChartScaleMax

    private void profileChartScaleChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_profileChartScaleChanged
       // Same rule as the bar chart: only a positive value becomes the new Y maximum of the
       // profile chart.
       double v = Double.parseDouble(profileChartScale.getValue().toString());
        if (v > 0.0) {
            profileChart.setYMax(v);
        }
    }//GEN-LAST:event_profileChartScaleChanged

    private void profileChartAutoScaleClicked(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_profileChartAutoScaleClicked
     // Rescales the profile chart and copies its new maximum into the spinner, whose change
     // handler then re-applies that maximum.
     profileChart.autoScale(false, false, true, false);
        profileChartScale.setValue(profileChart.getYMax());
    }//GEN-LAST:event_profileChartAutoScaleClicked

    private void bunchSourceItem1bunchSource1Changed(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_bunchSourceItem1bunchSource1Changed
        // The group sends events both for deselecting the old item and for selecting the new one.
        // Reacting only to SELECTED links once per switch.
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            bunchesLink(0);
        }
    }//GEN-LAST:event_bunchSourceItem1bunchSource1Changed

    private void bunchSourceItem2bunchSource2Changed(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_bunchSourceItem2bunchSource2Changed
        // Selecting item 2 switches to source 1. bunchesLink returns early if that source is
        // already active.
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            bunchesLink(1);
        }
    }//GEN-LAST:event_bunchSourceItem2bunchSource2Changed

  private void bunchSourceItem3bunchSource2Changed(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_bunchSourceItem3bunchSource2Changed
      // Selecting item 3 switches to source 2.
      if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
        bunchesLink(2);
      }
  }//GEN-LAST:event_bunchSourceItem3bunchSource2Changed

  private void bunchSourceItem4bunchSource2Changed(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_bunchSourceItem4bunchSource2Changed
      // Selecting item 4 switches to source 3, although the item is hidden in the menu.
      if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
        bunchesLink(3);
        }
  }//GEN-LAST:event_bunchSourceItem4bunchSource2Changed

  private void showMarkerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showMarkerActionPerformed
      if (!showMarker.isSelected()) {
      }
  }//GEN-LAST:event_showMarkerActionPerformed

    private void trendChartAutoScaleClicked(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_trendChartAutoScaleClicked
     // Rescales the trend chart and copies its new maximum into the spinner, whose change handler
     // then re-applies that maximum.
     trendChart.autoScale(false, false, true, false);
        trendChartScale.setValue(trendChart.getYMax());
    }//GEN-LAST:event_trendChartAutoScaleClicked

    private void trendChartScaleStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_trendChartScaleStateChanged
       // A positive spinner value becomes the trend chart's Y maximum, and zero or less is
       // ignored.
       double v = Double.parseDouble(trendChartScale.getValue().toString());
        if (v > 0.0) {
            trendChart.setYMax(v);
        }
    }//GEN-LAST:event_trendChartScaleStateChanged

  private void showBunchZeroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showBunchZeroActionPerformed
      // Checking the box draws the current reference bunch into slot 0 through the same path a
      // click uses.
      if (showBunchZero.isSelected()) {
        addSelectedBunchToTrendChart(referenceBunch);
      } else {
        // Unchecking removes the slot 0 curve and its label, then resets the handles to -1 so
        // callback stops appending to that slot. Clearing bunchSelections[0] lets a later re-check
        // pass the duplicate test again.
        if (hTrendDisplay[0] != -1) {
          trendChart.clearScreen(hTrendDisplay[0]);
        }
        if (hTrendText[0] != -1) {
          trendChart.clearText(hTrendText[0]);
        }
        hTrendDisplay[0] = -1;
        bunchSelections[0] = -1;
        hTrendText[0] = -1;
      }
  }//GEN-LAST:event_showBunchZeroActionPerformed

  private void bunchChartAcopMouseMove(de.pellerio.acop.chart.AcopEvent evt) {//GEN-FIRST:event_bunchChartAcopMouseMove
    // Both arrays are checked because bunchNames and bunchCurrents are replaced on a source
    // switch. The tooltip reads like "name -> value units", using the raw float value without df
    // formatting.
    int idx=evt.getHistoIndex();
    if (idx < 0 || idx >= bunchCurrents.length || idx >= bunchNames.length) {
      return; // pointer is not over a bunch
    }
    bunchChart.setToolTipText(bunchNames[idx]+" -> "+bunchCurrents[idx]+" "+bunchUnits);
  }//GEN-LAST:event_bunchChartAcopMouseMove

  private void trendReferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_trendReferenceActionPerformed
    // Linear search for the selected name. If no name matches, i ends at bunchNames.length, which
    // addSelectedBunchToTrendChart later rejects as out of range.
    int i = 0;
    for (i = 0;
            (i < bunchNames.length
            && bunchNames[i].compareTo((String) trendReference.getSelectedItem()) != 0);
            i++) {
      ;
    }
    // Re-picking the current reference changes nothing.
    if (i == referenceBunch) {
      return;
    }
    referenceBunch= i;
    // Slot 0 is emptied and its selection cleared before redrawing, otherwise the duplicate check
    // or the old curve would remain. For example, picking the third name sets referenceBunch to 2
    // and redraws slot 0 for bunch 2.
    if (hTrendDisplay[0] != -1) {
          trendChart.clearScreen(hTrendDisplay[0]);
        }
        if (hTrendText[0] != -1) {
          trendChart.clearText(hTrendText[0]);
        }
        hTrendDisplay[0] = -1;
        bunchSelections[0] = -1;
        hTrendText[0] = -1;
    addSelectedBunchToTrendChart(referenceBunch);
  }//GEN-LAST:event_trendReferenceActionPerformed
    
    

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the frame on the Swing event dispatch thread, where Swing components
        // are expected to be created.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new bunchView().setVisible(true);
            }
        });
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private de.pellerio.acop.displayers.AcopChart bunchChart;
    private javax.swing.JButton bunchChartAutoScale;
    private javax.swing.JSpinner bunchChartScale;
    private javax.swing.JLabel bunchChartScaleLabel;
    private javax.swing.ButtonGroup bunchSourceGroup;
    /**
     * The four source items, mapped to bunchSource entries 0 to 3 by their item handlers.
     */
    private javax.swing.JRadioButtonMenuItem bunchSourceItem1;
    private javax.swing.JRadioButtonMenuItem bunchSourceItem2;
    private javax.swing.JRadioButtonMenuItem bunchSourceItem3;
    private javax.swing.JRadioButtonMenuItem bunchSourceItem4;
    private javax.swing.JLabel currentLabel;
    private javax.swing.JLabel energyLabel;
    private javax.swing.JLabel fillThresholdCaption;
    private javax.swing.JLabel fillThresholdLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JLabel maxCurrentCaption;
    private javax.swing.JLabel maxCurrentLabel;
    private javax.swing.JLabel maxCurrentUnitsLabel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JLabel numBunchesCaption;
    private javax.swing.JLabel numBunchesLabel;
    private javax.swing.JLabel particleTypeLabel;
    private de.pellerio.acop.displayers.AcopChart profileChart;
    private javax.swing.JButton profileChartAutoScale;
    private javax.swing.JSpinner profileChartScale;
    private javax.swing.JLabel profileChartScaleLabel;
    private javax.swing.JLabel profileCurrentLabel;
    private javax.swing.JLabel profileCurrentUnitsLabel;
    private javax.swing.JCheckBox showBunchZero;
    private javax.swing.JCheckBox showMarker;
    private javax.swing.JLabel stateLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JLabel sumCurrentLabel;
    private javax.swing.JLabel sumCurrentUnitsLabel;
    private javax.swing.JLabel thresholdUnitsLabel;
    private javax.swing.JLabel timeLabel;
    private de.pellerio.acop.displayers.AcopChart trendChart;
    private javax.swing.JButton trendChartAutoScale;
    private javax.swing.JSpinner trendChartScale;
    /**
     * Holds the bunch names of the current source, used to choose the reference bunch for trend
     * slot 0.
     */
    private javax.swing.JComboBox trendReference;
    private javax.swing.JLabel trendScaleLabel;
    // End of variables declaration//GEN-END:variables
    
    private double last_ts = 0.0;
    /**
     * Formats every current and energy readout with three decimals, for example 12.34567 becomes
     * "12.346".
     */
    private DecimalFormat df = new DecimalFormat("###0.000");
    /**
     * ff is the font set on the profile and trend charts before their legend text is printed.
     */
    private Font ff = new Font("Arial", Font.BOLD, 18),nf = new Font("Arial", Font.PLAIN, 14);
    /**
     * A chart handle of -1 means nothing is drawn yet. The first data draws and stores the
     * returned handle, and later data refreshes through it. bunchesLink resets the handles to -1
     * after clearing the charts.
     */
    private int hBunchDisplay = -1;
    private int hProfileDisplay = -1;
    /**
     * Handles for the marker curve and its text, used in the same -1 way.
     */
    private int hMarkerDisplay = -1;
    private int hMarkerText = -1;
    /**
     * Legend text handles for trend slots 0 and 1. A handle is cleared before a new label is
     * printed in the same slot.
     */
    private int[] hTrendText = {-1, -1};
    /**
     * Time stamp of the last trend append, used by callback to drop events closer than one
     * time-stamp unit apart.
     */
    private double lastTrendUpdate=0.0;

    /**
     * Size of bunchSelections. addSelectedBunchToTrendChart refuses to add once numBunchSelections
     * reaches this value.
     */
    private static final int MAX_SELECTIONS = 25;
    /**
     * Capacity of the trend history buffers, and also the width of the initial trend x range,
     * counted in time-stamp units back from now.
     */
    private static final int TREND_DEPTH=3600;

    /**
     * Runs for each link attached with this object as callback: the bunch, sum, count and
     * maximum-current links. Only the bunch link redraws the bar chart and the profile readout.
     * Every call refreshes the status labels, and calls that pass the one-unit throttle also
     * append trend points.
     */
    public void callback(TLink link) {
        if (link == bunchLink) { // bunch chart
            // After a source switch the handle is -1 again, so the first array draws a new curve
            // with the bunch names as bar labels.
            if (hBunchDisplay == -1) // first update
            {
                bunchChart.clearScreen();
                hBunchDisplay = bunchChart.draw(bunchCurrents, null, null, bunchNames);
            } else {
                bunchChart.refreshScreen(bunchCurrents, hBunchDisplay); // new data
            }
            // bunchesLink sets lastProfileIndex to -1 through bunchProfileLink(-1) while it swaps
            // links, and restores it with bunchProfileLink(0). Events that arrive in between, or
            // when the index is beyond the new array, stop here and skip all labels and trend
            // updates.
            if(lastProfileIndex<0 || lastProfileIndex>=bunchCurrents.length){ // ignore any ongoing update when we switch a device
                DbgLog.log("link callback", "callback ignored (switching)");
                return;
            }
            String cstr=df.format(bunchCurrents[lastProfileIndex]);
            // In trace-name mode one trace covers several bunches, so the readout lists every
            // current joined by " + ". For example, {1.0, 2.5} becomes "1.000 + 2.500".
            if(useTraceNames){
                    cstr=df.format(bunchCurrents[0]);
                    for(int i=1;i<bunchCurrents.length;i++)
                    cstr += " + " + df.format(bunchCurrents[i]);
                }
            profileCurrentLabel.setText(cstr);
            // Without a sum property the sum is computed here from the bunch array. For example,
            // {1.0, 2.5} gives 3.5, shown as "3.500". Otherwise bunchSum is filled through
            // sumLink.
            if (bunchSumProperty == null) {
                float v = 0;
                for (int i = 0; i < bunchCurrents.length; i++) {
                    v += bunchCurrents[i];
                }
                bunchSum[0] = v;
            }
            // Only the bunch link moves the displayed time. Callbacks from the other links show
            // the last bunch time stamp.
            last_ts = link.getLastDataTimeStamp();
            
        }
        // The global status arrays are attached without a callback, so their new values only
        // become visible when one of these links fires.
        timeLabel.setText(TDataTime.toString(last_ts));
        sumCurrentLabel.setText(" " + df.format(bunchSum[0]));
        stateLabel.setText(machineState[0].getName());
        energyLabel.setText(df.format(beamEnergy[0]) + " GeV");
        currentLabel.setText(df.format(beamCurrent[0]) + " mA");
        particleTypeLabel.setText(particleType[0].getName());
        
        
        // One-element arrays, because appendScreen takes arrays of values and times.
        double[] y = new double[1];
        double[] t = new double[1];
        t[0]=link.getLastDataTimeStamp();
        // With lastTrendUpdate at 100.0, an event at 100.6 is dropped, while one at 101.0 is
        // appended and becomes the new mark. Dropped events also skip the count and maximum labels
        // below.
        if(t[0]<lastTrendUpdate+1.0) // drop multiple events within one second
            return;
        lastTrendUpdate=t[0];
        // Slot 0 follows the reference bunch, and slot 1 follows the bunch last clicked, as stored
        // in bunchSelections[1].
        if (hTrendDisplay[0] != -1){
            y[0] = bunchCurrents[referenceBunch];
            trendChart.appendScreen(y,hTrendDisplay[0],t);
        }
        if (hTrendDisplay[1] != -1){
            y[0] = bunchCurrents[bunchSelections[1]];
            trendChart.appendScreen(y,hTrendDisplay[1],t);
        }
        
        // These labels update only when their links exist. Otherwise bunchesLink has already set a
        // static count or hidden the maximum-current labels.
        if (numbunLink != null) {
          numBunchesLabel.setText("" + numBunches[0]);
        }
        if (maxbunLink != null) {
          maxCurrentLabel.setText("" + maxBunchCur[0]);
        }
    }

    /**
     * Single-element arrays are bound to the global links through TDataType, and callback reads
     * element 0 of each.
     */
    private NAME64 machineState[] = { new NAME64("") };
    private NAME64 particleType[] = { new NAME64("") };
    private float beamEnergy[] = new float[1];
    private float beamCurrent[] = new float[1];
    
    /**
     * One entry per menu item, filled in the constructor.
     */
    private BunchSource bunchSource[]=new BunchSource[4];
    /**
     * Reallocated by bunchesLink for each source with numberBunches elements and bound to the
     * bunch link. Its indices match bunchNames.
     */
    private float[] bunchCurrents;
    private float[] bunchSum=new float[1];  
    private int numBunches[]=new int[1];
    /**
     * Bound to the maximum-current link. callback shows element 0.
     */
    private float[] maxBunchCur=new float[2];  
    /**
     * Links of the active source. bunchesLink closes them when switching source.
     */
    private TLink bunchLink = null,sumLink=null;
    private TLink numbunLink=null,maxbunLink=null;
    /**
     * Slot 0 holds the reference bunch and slot 1 the last clicked bunch, with -1 meaning empty.
     * bunchesLink resets every entry when a source is opened.
     */
    private int [] bunchSelections=new int[MAX_SELECTIONS];
    private int numBunchSelections=0;
    /**
     * Used only when the name query returns null, to make placeholder names. It starts at 2, so
     * that case gives "#0" and "#1". Otherwise it takes the name count.
     */
    private int numberBunches = 2;
    /**
     * Starting values, replaced by bunchesLink from the source table before any link uses them.
     */
    private String bunchContext="PETRA";
    private String bunchServer = "Bunche_Eweg";
    /**
     * Trend history server and property, chosen in bunchesLink from the property's history depth.
     */
    private String bunchTrendServer = "HISTORY";
    private String bunchDevice = "IMA-E03";
    private String bunchProperty = "BunchStrom";
    private String bunchTrendProperty= "BunchStromEweg";
    private String bunchTraceProperty = "Trace";
    private String bunchTraceMarker="TraceMarker";
    /**
     * When null, callback computes the sum itself and no sum link is opened.
     */
    private String bunchSumProperty= "I.Sum";
    /**
     * Units from the property information, with "mA" used when that information is empty.
     */
    private String bunchUnits="mA";
    /**
     * Device names of the current source. A name's index is the bar index and the index into
     * bunchCurrents.
     */
    private String [] bunchNames=null;
    /**
     * Device names for the trace property. These are used instead of bunch names when their count
     * differs from the bunch count.
     */
    private String [] traceNames=null;
    /**
     * Passed both to every link attach and to the trace monitor.
     */
    private int bunchPollingInterval = 500;
    private TPropertyQuery bunchPrpInfo = null;
    private TTrace bunchProfile = null,bunchProfileMarker=null;
    /**
     * Set by bunchProfileLink so that the next profile update recomputes the x axis once and then
     * clears the flag.
     */
    private boolean setXScale=false;
    /**
     * Set in bunchesLink when trace names exist and their number differs from the number of bunch
     * names.
     */
    private boolean useTraceNames=false; // use separate traces for monitoring
    
   /**
    * Receives profile trace updates. It skips bad status and switching periods, rescales the x
    * axis once after each retarget, then draws or refreshes the profile curve.
    */
   private class BunchProfileUpdateHandler implements TTraceHandler {

    public void update(TTrace trace) {
        // A non-zero trace status leaves the chart showing its previous data.
        if(trace.getTraceStatus() != 0){
            return;
        }
        if(lastProfileIndex<0 || lastProfileIndex>=bunchNames.length){
            // ignore any ongoing update when we switch a device
            DbgLog.log("trace update", "update ignored (switching)");
            return;
        }
        try {
            float[] y=trace.getTrace();
            float[] x=trace.getXAxis();
            // Only the first update after bunchProfileLink runs enters this block, because the
            // flag is cleared inside it.
            if(setXScale){
            String xlab="seconds";
            double xscale=1.0;
            // A case-insensitive match on the first three characters accepts unit strings starting
            // with "sec". The first x value picks the scale: 2e-8 is below 1e-7 and gives
            // nanoseconds with factor 1e9, 5e-6 gives microseconds with factor 1e6, and anything
            // else stays in seconds.
            if(bunchProfile.getXAxisUnits().regionMatches(true, 0, "sec", 0, 3)){
                if(x[0]<0.0000001){
                    xlab="nanoseconds";
                    xscale=1.e9;
                } else if(x[0]<0.0001){
                    xlab="microseconds";
                    xscale=1.e6;
                }
            }
            profileChart.setXAxisLabel(xlab);
            profileChart.setXScale(xscale);
            // The x limits are the first and last sample times multiplied by the chosen factor.
            profileChart.setXMin(x[0]*xscale);
            profileChart.setXMax(x[x.length-1]*xscale);
            setXScale=false;
            profileChart.setFont(ff);
            // The legend sits 60% across and 80% up the current axis range. For example, x from 0
            // to 100 and y from 0 to 50 places it at (60, 40).
            double xp=profileChart.getXMin()+(profileChart.getXMax()-profileChart.getXMin())*0.6;
            double yp=profileChart.getYMin()+(profileChart.getYMax()-profileChart.getYMin())*0.8;
            String bstr=bunchNames[lastProfileIndex];
            // In trace-name mode the label shows the first trace name instead of the bunch name.
            if(useTraceNames && traceNames[0]!=null)
                bstr=traceNames[0];
            // Removes the previous label so only the current bunch name stays on the chart.
            profileChart.clearText();
            profileChart.printText("- " + bstr, xp, yp);
            if(showMarker.isSelected()){
            }
            }
            // The handle is -1 again after a source switch, so the new source gets a fresh curve.
            if (hProfileDisplay == -1) // first update
            {
                hProfileDisplay = profileChart.draw(y, x);
            } else // new data
            {
                profileChart.refreshScreen(y, hProfileDisplay, x);

            }
        } catch (IOException ex) {
            // A failed read is printed, and the chart keeps showing its last curve.
            System.out.println("update:" + ex);
        } 
    }
  }
    
   /**
    * Receives marker trace updates for the profile chart and draws them as a red second curve.
    * Updates are skipped unless the marker box is checked.
    */
   private class BunchMarkerUpdateHandler implements TTraceHandler {

    public void update(TTrace trace) {
        if(trace.getTraceStatus() != 0){
            return;
        }
        if(!showMarker.isSelected()){ // ignore updates while the marker is not shown
            return;
        }
        try {
            float[] y=trace.getTrace();
            float[] x=trace.getXAxis();
            if (hMarkerDisplay == -1) // first update
            {
                // The chart foreground is switched to red just for this draw, then restored so
                // that later curves and text use the normal color.
                Color c=profileChart.getForeground();
                profileChart.setForeground(Color.RED);
                hMarkerDisplay = profileChart.draw(y, x);
                profileChart.setForeground(c);
                
            } else // new data
                profileChart.refreshScreen(y, hMarkerDisplay, x);

        } catch (IOException ex) {
            System.out.println("update:" + ex);
        } 
    }
  }
    
   
   /**
    * Bunch index shown in the profile, or -1 while no bunch is selected or a source switch is in
    * progress. callback and the profile handler return early on out-of-range values.
    */
   private int lastProfileIndex=-1;
   private int lastTraceIndex=-1;
   /**
    * Index into traceNames for the current bunch, clamped to the last trace. It is -1 when
    * trace-name mode is off.
    */
   private int traceIndex=-1;
   
   /**
    * Shortens any unit string containing "micro" or "Micro" to "uA", for example "microAmpere".
    * Other strings such as "mA" are returned unchanged.
    */
   private String getCompactUnits(String units){
       if(units.contains("micro") || units.contains("Micro"))
           return "uA";
       return units;
   }
   
   /**
    * Points the profile chart at one bunch. It untags the old bar, stops the old monitor, tags the
    * new bar, opens a TTrace on the bunch's device (or its trace device) and starts monitoring it.
    * Axis labels and limits are then taken from the trace metadata. Passing -1 only stops
    * monitoring.
    */
   private void bunchProfileLink(int index) {
       
        try {
           // Re-clicking the bar already shown changes nothing, and this also avoids restarting
           // its monitor.
           if(lastProfileIndex==index)
               return;
           // Untags the previous bar before the stored index is overwritten.
           bunchChart.isTagged(lastProfileIndex, 0, hBunchDisplay);
           lastProfileIndex=index;
           // For example, index 5 with 3 trace names gives min(5, 2) = 2, so every bunch beyond
           // the last trace uses that last trace.
           traceIndex=useTraceNames? Math.min(index, traceNames.length-1):-1;
            // The handler is created once and reused for every later selection. The stop branch
            // only runs after the first call, when a monitor exists.
            if (bunchProfileUpdater == null) {
                bunchProfileUpdater = new BunchProfileUpdateHandler();
            } else {
                if (!useTraceNames || traceIndex!=lastTraceIndex)
                    bunchProfile.stopMonitor();
            }
            // This check comes after the old monitor is stopped, so bunchProfileLink(-1) from
            // bunchesLink detaches the profile without starting a new one.
            if (index < 0 || index >= bunchNames.length) // no valid bunch selected
            {
                return;
            }
            bunchChart.isTagged(index, 1, hBunchDisplay);
            // Makes the next handler update rescale the x axis for the new trace.
            setXScale=true;
            String tgt=bunchNames[index];
            if(traceIndex!=-1)
                tgt=traceNames[traceIndex];
            // The trace is addressed by context, server, device and trace property of the current
            // source.
            bunchProfile =new TTrace(bunchContext,bunchServer,tgt,bunchTraceProperty);
            bunchProfile.monitorTrace(bunchProfileUpdater,true,bunchPollingInterval);
            profileChart.setYAxisLabel(bunchProfile.getYAxisUnits());
            profileChart.setXAxisLabel(bunchProfile.getXAxisUnits());
            profileChart.setYMax(bunchProfile.getTracePlotMaximum());
            profileChart.setYMin(bunchProfile.getTracePlotMinimum());
            profileChartScaleLabel.setText("vertical scale (" + getCompactUnits(bunchProfile.getYAxisUnits()) + ")");
            // This sets the spinner to the trace maximum, and its change handler applies that
            // value to the chart if it is positive.
            profileChartScale.setValue(bunchProfile.getTracePlotMaximum());
            if (bunchTraceMarker != null) {
            }
      } catch (NamingException ex) {
            // Naming and I/O failures are logged, and the profile stays stopped. lastProfileIndex
            // already holds the new index.
            DbgLog.log("bunchProfileLink", ex.getMessage());
      } catch (IOException ex) {
            DbgLog.log("bunchProfileLink", ex.getMessage());
      }
   }
   
   /**
    * Created on the first profile link and then shared by all later TTrace monitors.
    */
   private BunchProfileUpdateHandler bunchProfileUpdater;
   private BunchMarkerUpdateHandler bunchMarkerUpdater;
   
   /**
    * Reused for each trend load. Each draw passes its point count, so only the first npts entries
    * count.
    */
   double [] bunchTrends=new double[TREND_DEPTH];
   double [] bunchTrendTimes=new double[TREND_DEPTH];
   /**
    * Handles for trend slots 0 and 1, with -1 meaning not drawn. callback only appends to slots
    * whose handle is not -1.
    */
   int [] hTrendDisplay={-1,-1};
   /**
    * Index into bunchNames of the bunch shown in trend slot 0. It is set from the combo box and
    * reset to 0 on each source switch.
    */
   int referenceBunch=0;
   
   /**
    * Loads up to TREND_DEPTH archived points for a bunch and draws them in its trend slot with a
    * legend. If the archive returns nothing, a single current point is drawn instead.
    */
   private void addSelectedBunchToTrendChart(int index){
       if(index<0 || index>=bunchCurrents.length)
           return; // not valid index
       // The reference bunch goes to slot 0 and any other bunch to slot 1. With reference 0,
       // clicking bar 7 fills slot 1, while clicking bar 0 fills slot 0.
       int idx=index==referenceBunch? 0:1;
       DBLDBL[] data = new DBLDBL[TREND_DEPTH];
        if(numBunchSelections>= MAX_SELECTIONS)
            return; // no more selections allowed
        // Only the target trend slot is checked for duplicates. A bunch already shown in that
        // slot is not added again.
        for(int i=0;i<2;i++){ // only two possible selections
            // Only the target slot is compared, so the same bunch already in the other slot is
            // still drawn.
            if(i==idx && index==bunchSelections[i])
            return; // already in selection
        }
        // Slot 1 holds a single bunch, so its previous curve is removed before the new one is
        // drawn.
        if(idx>0 && hTrendDisplay[idx]!=-1){//cancel previous selection - only allow one
            trendChart.clearScreen(hTrendDisplay[idx]);
            hTrendDisplay[idx]=-1;
        }
        // setSelected does not fire the checkbox's ActionListener, so this does not re-enter
        // showBunchZeroActionPerformed.
        if(idx==0 && !showBunchZero.isSelected()){
            showBunchZero.setSelected(true);
        }
        
        bunchSelections[idx]=index;
        double tnow=TDataTime.getDataTimeStamp();
         // The time window is set only when both slots are empty, to [now - TREND_DEPTH, now].
         // Later additions keep the existing window.
         if(hTrendDisplay[0]==-1 && hTrendDisplay[1]==-1){
         trendChart.setXMax(tnow);
         trendChart.setXMin(tnow-TREND_DEPTH);
        }
        String bunch=bunchNames[index];
        int npts=0;
        try{
        // Asks for twice the visible width of history. Any exception is swallowed, which leaves
        // npts at 0 and leads to the fallback below.
        npts=THistory.getArchivedData(bunchContext,bunchTrendServer, bunchTrendProperty,bunch,tnow-7200,tnow,data);
         } catch(Exception e){
          }
        if(npts>0){
            // d1val becomes the value and d2val the time stamp. Bounding by both counts, then
            // clamping npts, keeps the draw within the buffers. If 5000 points were reported, only
            // 3600 are copied and npts becomes 3600.
            for(int i=0;i<data.length && i<npts;i++){
                bunchTrends[i]=data[i].d1val;
                bunchTrendTimes[i]=data[i].d2val;
            }
            if(npts>data.length)
                npts=data.length;
        }else{ //history retrieval failed, fill as much as we can
            // Without history the curve starts from a single point: the live current at the
            // current time stamp.
            npts=1;
            bunchTrends[0]=bunchCurrents[index];
            bunchTrendTimes[0]=TDataTime.getDataTimeStamp();
        }
        // Slot 0 is drawn in red. The saved foreground is restored after its legend text is
        // printed.
        Color c=trendChart.getForeground();
        trendChart.setFont(ff);
        if(idx==0)
        trendChart.setForeground(Color.RED);
        hTrendDisplay[idx] = trendChart.draw(bunchTrends, bunchTrendTimes, null, null, npts,1000);
        if(hTrendText[idx]!=-1)
          trendChart.clearText(hTrendText[idx]);
        // The legend is placed 60% across, with slot 0 at 70% height and slot 1 at 80% so the two
        // labels do not overlap. For y from 0 to 50, that means 35 and 40.
        double xp=trendChart.getXMin()+(trendChart.getXMax()-trendChart.getXMin())*0.6;
        double yp=trendChart.getYMin()+(trendChart.getYMax()-trendChart.getYMin())* (idx==0? 0.7 : 0.8);
        hTrendText[idx]=trendChart.printText("- " + bunch, xp, yp);
        if(idx==0)
        trendChart.setForeground(c);
        if(idx==0 && !showBunchZero.isSelected()){
            showBunchZero.setSelected(true);
        }
   }
   
   /**
    * Active source index, -1 until the first bunchesLink call. Equal indices make bunchesLink
    * return at once.
    */
   private int selectedSourceIndex=-1;
   
    /**
     * Opens a source. On a switch it first closes the old links and resets every chart and handle.
     * It then copies the source fields, queries device names and property information, opens the
     * bunch, sum, count and maximum-current links, reads the threshold once, and starts the
     * profile and trend for bunch 0. Out-of-range indices are ignored.
     */
    private void bunchesLink(int index) {
        if (selectedSourceIndex == index) {
            return;
        }
        if (index >= 0 && index < bunchSource.length) {
            // Clears the selections so the duplicate checks cannot match indices from the previous
            // source.
            for(int i=0;i<MAX_SELECTIONS;i++)
                bunchSelections[i]=-1;
            if (selectedSourceIndex != -1) {
                if (bunchLink != null) {
                    bunchLink.close();
                }
                if (sumLink != null) {
                    sumLink.close();
                }
                // Set to null after closing, because callback and the source's property fields use
                // null to decide whether the count and maximum labels are live.
                if (numbunLink != null) {
                    numbunLink.close();
                    numbunLink = null;
                }
                if (maxbunLink != null) {
                    maxbunLink.close();
                    maxbunLink = null;
                }
                // Stops the profile monitor and sets lastProfileIndex to -1, so callbacks arriving
                // during the switch return early.
                bunchProfileLink(-1);
                // Removes the old curves by their handles. The handles are then reset to -1 so
                // that the new data draws new curves instead of refreshing removed ones.
                bunchChart.clearScreen(hBunchDisplay);
                profileChart.clearScreen(hProfileDisplay);
                profileChart.clearScreen(hMarkerDisplay);
                trendChart.clearScreen();
                trendChart.clearText();
                hBunchDisplay=-1;
                hProfileDisplay=-1;
                hMarkerDisplay=-1;
                hTrendDisplay[0]=hTrendDisplay[1]=-1;
                hTrendText[0]=hTrendText[1]=-1;
                // Unchecks the marker box for a source without a marker property.
                if (bunchSource[index].marker == null) {
                    showMarker.setSelected(false);
                }
            }
            selectedSourceIndex = index;
            bunchContext=bunchSource[index].context;
            bunchServer = bunchSource[index].server;
            bunchProperty=bunchSource[index].property;
            bunchTraceProperty=bunchSource[index].trace;
            bunchTraceMarker=bunchSource[index].marker;
            bunchSumProperty= bunchSource[index].sum;
            // Asks the server for the device names of the bunch property. If it returns null,
            // placeholder names "#0" to "#n-1" are made from the current numberBunches.
            bunchNames=TQuery.getDeviceNames(bunchContext,bunchServer,bunchProperty);
            if (bunchNames == null) {
                bunchNames = new String[numberBunches];
                for (int i = 0; i < numberBunches; i++) {
                    bunchNames[i] = "#" + i;
                }
            }else
                numberBunches=bunchNames.length;
            // Fills the reference combo box with the new names, and slot 0 starts again with bunch
            // 0.
            trendReference.setModel(new DefaultComboBoxModel(bunchNames));
            referenceBunch=0;
            
            // Trace-name mode needs more than one bunch and a non-null trace list of a different
            // size. For example, 960 bunches with 4 traces switches it on, and bunch 10 then uses
            // trace 3.
            useTraceNames=false;
            if(numberBunches > 1){
                traceNames=TQuery.getDeviceNames(bunchContext, bunchServer, bunchTraceProperty);
                if (traceNames != null && traceNames.length != bunchNames.length) {
                    useTraceNames = true;
                }
            }
            // The link goes to the first device, unless the property information below reports a
            // single-element property, in which case "*" is used.
            bunchDevice = bunchNames[0];
            // When no property information comes back, axes, units, scale labels and the trend
            // source keep their previous values.
            TPropertyQuery [] bpi=TQuery.getPropertyInformation(bunchContext, bunchServer, null, bunchProperty);
            if(bpi != null){
            bunchPrpInfo =bpi[0];
            // A zero maximum becomes 50, so the axes and spinners get a positive range. The
            // spinner handlers ignore values of 0 or less.
            if(bunchPrpInfo.prpMaxValue==0)
                bunchPrpInfo.prpMaxValue=50;
            // The unit string is copied, with "mA" used when it is empty.
            bunchUnits=new String(bunchPrpInfo.prpUnits);
            if (bunchUnits.length() == 0) {
                bunchUnits = "mA";
            }
            bunchChart.setYMax(bunchPrpInfo.prpMaxValue);
            bunchChart.setYMin(bunchPrpInfo.prpMinValue);
            bunchChart.setYAxisLabel(bunchUnits);
            profileCurrentUnitsLabel.setText(getCompactUnits( bunchUnits));
            if (bunchPrpInfo.prpSize == 1) { // single bunch property..
                bunchDevice = "*";
            }
            bunchChartScale.setValue(bunchPrpInfo.prpMaxValue);
            bunchChartScaleLabel.setText("vertical scale (" + getCompactUnits( bunchUnits) + ")");
            // Without long history on the source, trends come from the "HISTORY" server under
            // "server.property". Otherwise they come from the source server under "property.HIST".
            if(bunchPrpInfo.prpHistoryDepthLong<1){
                bunchTrendServer ="HISTORY";
                bunchTrendProperty=bunchServer+"."+bunchProperty;
            } else {
                bunchTrendServer = bunchServer;
                bunchTrendProperty=bunchProperty+".HIST";
            }
            trendChart.setYMax(bunchPrpInfo.prpMaxValue);
            trendChart.setYMin(bunchPrpInfo.prpMinValue);
            trendChart.setYAxisLabel(bunchUnits);
            trendChartScale.setValue(bunchPrpInfo.prpMaxValue);
            trendScaleLabel.setText("vertical scale (" +  getCompactUnits( bunchUnits) + ")");
            }
            // Address in the form "/context/server/device", shared by the bunch, sum, count,
            // maximum and threshold links.
            String tgt = "/" + bunchContext + "/" + bunchServer + "/" + bunchDevice;
            // A new array sized to the bunch count is bound to the bunch link. callback and the
            // chart read from it.
            bunchCurrents=new float[numberBunches];
            TDataType dout = new TDataType(bunchCurrents);
            bunchLink = new TLink(tgt, bunchProperty, dout, null, (short) 1);
            // A negative result is treated as failure and printed. Setup carries on, so the chart
            // stays empty until data arrives.
            if( bunchLink.attach((short) 3, this, bunchPollingInterval)<0)
                System.out.println("cannot establish link to " + tgt + " : " + bunchLink.getLastError());
            // One bar width of margin on each side. Above 200 bunches the range is widened to n+40
            // and shifted by 20, so 960 bunches give a maximum of 1000.
            bunchChart.setXMin(-1);
            bunchChart.setXMax(numberBunches+1);
            if(numberBunches>200){
                bunchChart.setXShift(20); // shift the  range by 20 for readability
                bunchChart.setXMax(numberBunches+40);
            } else
               bunchChart.setXShift(0);
            bunchChart.setCaption("Bunch Currents From " + bunchContext + " "  + bunchServer);
            
            // After a switch lastProfileIndex is -1, so this call is never the same-index no-op
            // and always starts the profile for bunch 0.
            bunchProfileLink(0); // look at first trace, assuming all traces are the same
            // A sum link exists only when the source names a sum property. Its units come from
            // that property's information, or from the bunch units when the query returns null.
            if(bunchSumProperty!=null){
                TPropertyQuery [] spi=TQuery.getPropertyInformation(bunchContext, bunchServer, null, bunchSumProperty);
                String sumUnits=bunchUnits;
                if(spi != null)
                    sumUnits=new String(spi[0].prpUnits);
                sumCurrentUnitsLabel.setText(sumUnits);
                dout = new TDataType(bunchSum);
                sumLink = new TLink(tgt, bunchSumProperty, dout, null, (short) 1);
                if (sumLink.attach((short) 3, this, bunchPollingInterval) < 0) {
                    System.out.println("cannot establish link to " + tgt + " : " + sumLink.getLastError());
                }
            } else {
                sumCurrentUnitsLabel.setText(bunchUnits);
            }
            // Unchecked first. addSelectedBunchToTrendChart(0) then draws slot 0 and checks the
            // box again, and because both handles are -1 it also sets the trend time window.
            showBunchZero.setSelected(false);
            addSelectedBunchToTrendChart(0); // show immediately the first, this also sets the trend time scale..
            // Uses a live count link when the source names one. Otherwise the label shows the
            // static nbunches from the table.
            String numBunchesProperty=bunchSource[index].nbunchesPrp;
            if (numBunchesProperty!=null) {
              dout = new TDataType(numBunches);
              numbunLink = new TLink(tgt, numBunchesProperty, dout, null,
                  (short) 1);
              if( numbunLink.attach((short) 3, this,
                  bunchPollingInterval) < 0) {
                System.out.println("cannot establish link to " + tgt + " : " + numbunLink.getLastError());
              }
            }else{ // don't have properties for this info, use static info
                numBunchesLabel.setText(""+bunchSource[index].nbunches);
            }
            
            String maxCurrProperty=bunchSource[index].maxCurPrp;
            // With a maximum-current property the caption, value and units are shown and fed by
            // the link. Without one they are hidden.
            if (maxCurrProperty!=null) {
              dout = new TDataType(maxBunchCur);
              maxbunLink = new TLink(tgt, maxCurrProperty, dout, null,
                  (short) 1);
              if( maxbunLink.attach((short) 3, this,
                  bunchPollingInterval) < 0) {
                System.out.println("cannot establish link to " + tgt + " : " + maxbunLink.getLastError());
              }
              maxCurrentUnitsLabel.setVisible(true);
              maxCurrentLabel.setVisible(true);
              maxCurrentCaption.setVisible(true);
              maxCurrentUnitsLabel.setText(getCompactUnits(bunchUnits));
            }else{ // don't have properties for this info, no data, hide label
                maxCurrentUnitsLabel.setVisible(false);
                maxCurrentLabel.setVisible(false);
                maxCurrentCaption.setVisible(false);
            }
          String fillThreshProperty=bunchSource[index].fillThrPrp;
            // The threshold is read once and not monitored. A non-zero result is printed, and the
            // label then shows whatever thr[0] holds, which starts at 0.0.
            if (fillThreshProperty!=null) {
              // read the fill threshold once
              float[] thr = new float[1];
              dout = new TDataType(thr);
             TLink  tl = new TLink(tgt, fillThreshProperty, dout, null,(short) 1);
              int cc =tl.executeAndClose(1000);
              if( cc !=0 ){
                System.out.println("cannot establish link to " + tgt + " : " + tl.getLastError());
              }
              fillThresholdLabel.setVisible(true);
              thresholdUnitsLabel.setVisible(true);
              fillThresholdCaption.setVisible(true);
              thresholdUnitsLabel.setText(getCompactUnits(bunchUnits));
              fillThresholdLabel.setText(""+thr[0]);
            }else{ // don't have properties for this info, disable label
              fillThresholdLabel.setVisible(false);
              thresholdUnitsLabel.setVisible(false);
              fillThresholdCaption.setVisible(false);
            }
            
        }
    }
    
    /**
     * Attaches four links at "/context/GLOBALS/keyword" for machine state, particle type, energy
     * and beam current, each bound to its single-element field array. They have no callback, so
     * the labels show their values only when a bunch-source callback runs. The links are not
     * stored, so bunchesLink does not close them and they keep the context from the constructor.
     */
    private void globalsLinks(){
        String glbsrc="/"+bunchContext+"/GLOBALS/keyword";
        TDataType dtn=new TDataType(machineState);
        TLink lnk=new TLink(glbsrc, "DeclaredState", dtn, null, (short) 1);
        lnk.attach((short) 5,(TLinkCallback)null,1000);
        dtn=new TDataType(particleType);
        lnk=new TLink(glbsrc, "ParticleTypeText", dtn, null, (short) 1);
        lnk.attach((short) 5,(TLinkCallback)null,1000);
        TDataType dtf=new TDataType(beamEnergy);
        lnk=new TLink(glbsrc, "Energy", dtf, null, (short) 1);
        lnk.attach((short) 5,(TLinkCallback)null,1000);
        dtf=new TDataType(beamCurrent);
        lnk=new TLink(glbsrc, "BeamCurrent", dtf, null, (short) 1);
        lnk.attach((short) 5,(TLinkCallback)null,1000);
    }
    
}
