/*
 * Builds a Swing bean customizer for AcopVideo that edits the image-analysis settings: analysis
 * mode and type, a primary region, a threshold region and threshold, fit and smoothing flags, an
 * averaging count and a background image. Widgets are created lazily by getters and wired to
 * listeners that reach the ImageAnalysisEngine through acopVideo, so setObject has to bind the
 * bean before any of them fires. In local mode each edit goes straight to the engine. In remote
 * mode (localChanges true) an edit only turns bold and clears appliedToServer until Apply sends
 * everything or Reload restores the cache. Server images refill the widgets and the cached int
 * fields through updateData, and background loading, saving and clearing run one at a time on a
 * daemon worker thread.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.IconCustomizer;
import com.cosylab.gui.components.NumberField;
import com.cosylab.gui.components.util.RunnerHelper;
import com.cosylab.gui.util.GUIUtilities;

import de.pellerio.acop.video.analysis.AnalysisImage;
import de.pellerio.acop.video.analysis.AnalysisMode;
import de.pellerio.acop.video.analysis.AnalysisType;
import de.pellerio.acop.video.analysis.ImageAnalysisEngine;
import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.timageio.TImageIO;
import de.pellerio.tine.types.IMAGE;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.beans.Customizer;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Panel that serves as the java.beans.Customizer for AcopVideo. Each widget getter builds its
 * component once, and the same instance is then shared by the layout code, the listeners and
 * updateData.
 */
public class AnalysisCustomizer extends JPanel implements Customizer {

    private static final long serialVersionUID = 1L;

    /**
     * Text for the file-name and preview labels when there is no background; resetData and the
     * mode combo also fall back to it.
     */
    private static final String NO_BACKGROUND = "No Background";

    /**
     * Preview text shown when the background data converts to a 0 by 0 image.
     */
    private static final String INVALID_BACKGROUND = "Invalid Background";

    /**
     * Assigned to fileName as this very constant, so the mode combo's reference comparison with it
     * holds whenever the background came from the video.
     */
    private static final String VIDEO_BACKGROUND = "from video";

    /**
     * Smallest edge, in pixels, of the background preview: processBackground never scales the icon
     * below it, and the preview label's preferred size uses it.
     */
    private static final int PREVIEW_DIMENSION = 100;

    /**
     * Read-only two-column table model for the Applied Settings tab. It stores no rows; each cell
     * is read on demand from the AnalysisImage last passed to setAImage, with one row per
     * ROW_NAMES entry.
     */
    private class ServerSettingsModel extends DefaultTableModel {
        private static final long serialVersionUID = 1L;

        private AnalysisImage image;

        /**
         * Swaps the displayed image and fires a full data change so the table repaints; with a
         * null image the Value column comes back empty.
         */
        public void setAImage(AnalysisImage image) {
            this.image = image;
            fireTableDataChanged();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            // Fixed at the eleven ROW_NAMES entries; getValueAt's switch covers rows 0 to 10 in
            // the same order, so all three must change together.
            return 11;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return "Parameter";
            case 1:
                return "Value";
            }
            return null;
        }

        /**
         * Row labels, in the order in which getValueAt's switch reads the matching AnalysisImage
         * getters.
         */
        private final String[] ROW_NAMES = { "ROI X", "ROI Y", "ROI W", "ROI H", "Threshold ROI X", "Threshold ROI Y", "Threshold ROI W", "Threshold ROI H",
                "Threshold", "Calculate Threshold", "Perform Fit" };

        /**
         * Column 0 gives the row label, or an empty string outside the array. Column 1 gives the
         * boxed number or boolean from the image. Any other column, or column 1 before an image is
         * set, gives null, which JTable's default renderer draws as an empty cell.
         */
        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return row >= 0 && row < ROW_NAMES.length ? ROW_NAMES[row] : "";
            } else if (column == 1 && image != null) {
                switch (row) {
                case 0:
                    return image.getRoiX();
                case 1:
                    return image.getRoiY();
                case 2:
                    return image.getRoiW();
                case 3:
                    return image.getRoiH();
                case 4:
                    return image.getRoi2X();
                case 5:
                    return image.getRoi2Y();
                case 6:
                    return image.getRoi2W();
                case 7:
                    return image.getRoi2H();
                case 8:
                    return image.getThreshold();
                case 9:
                    return image.isCalculateThreshold();
                case 10:
                    return image.isPerformFit();
                default:
                    return "";
                }
            }
            return null;
        }

    }

    /**
     * Fixed size that GUIUtilities.setFixedSize gives every numeric field.
     */
    private static final Dimension FIELD_DIMENSION = new Dimension(80, 21);

    /**
     * Fixed size of the file-name label whatever the text length; updateFileNameLabel also puts
     * the full text in the tool tip.
     */
    private static final Dimension LABEL_DIMENSION = new Dimension(200, 25);

    /**
     * Extensions accepted by the chooser filter and by the save logic. The first entry, jpg, is
     * the save format when the chosen name has no accepted extension.
     */
    private static final String[] FILE_TYPES = new String[] { "jpg", "jpeg", "png" };

    /**
     * Created on first use by executeTask. It is a single daemon thread, so background tasks run
     * one after another in submission order and do not keep the JVM alive.
     */
    private Executor executor;

    /**
     * Set by setObject; listeners and worker tasks reach the analysis engine, the displayer
     * manager and the color map through it.
     */
    private AcopVideo acopVideo;

    private JComboBox<AnalysisMode> analysisModeCombo;

    private JComboBox<AnalysisType> analysisImageTypeCombo;

    // Parameter application buttons
    private JButton applyToServerButton;

    private JButton synchronizeButton;

    /**
     * Threshold value as a Double; NaN stands for no manual threshold and is the field's initial
     * value.
     */
    private NumberField thresholdField;

    /**
     * Primary region fields. Each is built by getField with sendData2 false, so a local edit is
     * sent with setRoi.
     */
    private NumberField roiXField;

    private NumberField roiYField;

    private NumberField roiWField;

    private NumberField roiHField;

    /**
     * Threshold region fields. Each is built with sendData2 true, so a local edit is sent with
     * setRoi2.
     */
    private NumberField roi2XField;

    private NumberField roi2YField;

    private NumberField roi2WField;

    private NumberField roi2HField;

    /**
     * Averaging count, held as a Long by the widget and as an int in numberOfImages; it is enabled
     * only when the type is not GAUSSIAN and analysis is on.
     */
    private NumberField interferometerNumOfImagesField;

    private JCheckBox calculateThresholdCheckBox;
    private JCheckBox useThresholdCheckBox;
    /**
     * Shows the thresholdPoints count from the last update; its font is also the source of the
     * plain and bold label fonts.
     */
    private JLabel numberOfPixelsLabel;

    private JButton allButton;

    private JButton allThresholdButton;

    private JButton duplicateThresholdButton;

    private JButton currentButton;

    private JButton saveButton;

    private JButton noneButton;

    private JButton browseButton;

    /**
     * Preview area that shows either one of the text states or the scaled background icon.
     */
    private JLabel backgroundLabel;

    private JLabel fileNameLabel;

    private JFileChooser fileChooser;

    private JCheckBox displayNumericalValuesBox;

    private JCheckBox performFitCheckBox;

    private JCheckBox performSmoothCheckBox;

    private JCheckBox displayStatisticsCheckBox;

    private JTabbedPane tabPane;

    private JPanel analysisPanel;

    private JPanel backgroundPanel;

    private JPanel thresholdPanel;

    private JPanel serverSettingsPanel;

    private ServerSettingsModel serverModel;

    /**
     * File the current background was loaded from, or null when the background came from the video
     * or was cleared. Worker tasks write it while the mode combo and updateBackground read it,
     * hence volatile. While it is non-null, updateBackground leaves the background alone.
     */
    private volatile File backgroundFile;

    /**
     * Background pixels as doubles, with their width kept in preciseBackgroundWidth. Only the
     * synchronized setBackgroundImage overloads write the two, so they change together.
     */
    private double[] preciseBackground;

    private int preciseBackgroundWidth;

    /**
     * IMAGE form of the background. Save encodes this one, and processBackground shows a preview
     * only when it is non-null.
     */
    private IMAGE backgroundImage;

    /**
     * True only in REMOTE_ANALYSIS, as set by setAnalysisMode. While it is true, listeners keep
     * edits in the widgets, mark them bold and clear appliedToServer instead of calling the
     * engine.
     */
    private boolean localChanges = false;

    /**
     * Text for the file-name label: a path, VIDEO_BACKGROUND or NO_BACKGROUND. Worker tasks write
     * it and processBackground takes a copy, hence volatile.
     */
    private volatile String fileName;

    /**
     * Cached primary region, either as last accepted from the server or as edited in local mode.
     * Field listeners compare each new value with these to tell a real edit from an echo.
     */
    private int roiX;
    private int roiY;
    private int roiW;
    private int roiH;

    /**
     * Cached threshold region, used in the same way as the primary region cache.
     */
    private int roi2X;
    private int roi2Y;
    private int roi2W;
    private int roi2H;

    /**
     * Image size from the last update. It bounds the region fields and gives the extent used by
     * both Select Entire Image buttons.
     */
    private int imageW;
    private int imageH;

    /**
     * Averaging count last sent to the engine, compared with the field value to detect edits.
     */
    private int numberOfImages;

    private double threshold;
    private int thresholdPoints;
    private boolean calculateThreshold;
    private boolean performFit;
    private boolean performSmoothing;

    /**
     * False while remote edits are pending. While it is false, updateData turns down server
     * refreshes so the edits are not overwritten. Apply, Reload, mode changes and resetData set it
     * back to true.
     */
    private boolean appliedToServer = true;

    /**
     * Set around programmatic widget updates. Every value and item listener in this class returns
     * early while it is true, so refilling the form does not send values back to the engine.
     */
    private boolean suppressChanges = false;

    /**
     * Last non-NaN threshold the field accepted outside programmatic updates, which return before
     * it is recorded. Ticking Apply Threshold sends this value. It starts at 0.
     */
    private double lastThreshold = 0;

    /**
     * Fonts fetched on first use. Plain marks a value that matches the cache; bold marks a remote
     * edit not yet applied.
     */
    private Font plainFont;
    private Font boldFont;

    private Font labelPlainFont;
    private Font labelBoldFont;

    /**
     * Binds the customizer to an AcopVideo, fills the widgets from its current state and
     * subscribes to its changes. Any other bean type throws IllegalArgumentException. Each call
     * registers three more listeners, on the video, on its analysis engine and on its displayer
     * manager.
     */
    @Override
    public void setObject(Object bean) {

        if (!(bean instanceof AcopVideo)) {
            throw new IllegalArgumentException("Only AcopVideo can use this Customizer.");
        }
        acopVideo = (AcopVideo) bean;

        // Initial State
        AnalysisMode am = acopVideo.getAnalysisMode();
        // fileName is seeded before the mode is selected because the mode combo's listener reads
        // it when LOCAL_ANALYSIS is chosen.
        if (am == AnalysisMode.REMOTE_ANALYSIS) {
            fileName = VIDEO_BACKGROUND;
        } else {
            fileName = NO_BACKGROUND;
        }
        getAnalysisModeCombo().setSelectedItem(am);

        AnalysisType type = acopVideo.getAnalysisType();
        getAnalysisImageTypeCombo().setSelectedItem(type);
        getAnalysisImageTypeCombo().setEnabled(am != AnalysisMode.NO_ANALYSIS);
        // Statistics display is enabled only for the GAUSSIAN type.
        getDisplayStatisticsCheckBox().setEnabled(type == AnalysisType.GAUSSIAN);

        // Fitting starts ticked for the two interferometer types and unticked otherwise.
        getPerformFitCheckBox().setSelected(type == AnalysisType.INTERFEROMETER_V || type == AnalysisType.INTERFEROMETER_H);

        getDisplayNumericalValuesBox().setSelected(acopVideo.isDisplayNumericalValues());

        // Without an analysis image the form gets resetData's defaults instead of stale values.
        AnalysisImage ai = acopVideo.getAImage();
        if (ai != null) {
            updateAnalysisData(ai);
        } else {
            resetData();
        }
        // Fetches whatever background the engine holds now, on the worker thread.
        updateBackground();
        // The handler touches widgets, so it is queued onto the event thread with invokeLater
        // whichever thread fires the event.
        acopVideo.addPropertyChangeListener(evt -> {

            SwingUtilities.invokeLater(() -> {
                String name = evt.getPropertyName();
                if ("aImage".equals(name)) {
                    // Update if changed.
                    AnalysisImage aimage = (AnalysisImage) evt.getNewValue();
                    if (aimage == null) {
                        resetData();
                    } else {
                        updateAnalysisData(aimage);
                    }
                } else if ("displayStatistics".equals(name)) {
                    getDisplayStatisticsCheckBox().setSelected(acopVideo.isDisplayStatistics());
                }
            });
        });

        // Reads the flag once now; later changes come through the listener registered above.
        getDisplayStatisticsCheckBox().setSelected(acopVideo.isDisplayStatistics());

        // Local Image Change
        acopVideo.getImageAnalysisEngine().addPropertyChangeListener("preciseBackground", e -> {
            // Refetches the engine's background whenever it reports a new one; updateBackground
            // skips this while a background loaded from a file is active.
            updateBackground();
        });

        // A region drawn on screen fills only the primary region widgets. Passing true as
        // localChanges skips the appliedToServer check and keeps the cached roi values, and
        // suppressChanges stays set for the duration so the field listeners ignore the new values.
        // The threshold region and flags are redisplayed from the cache, and a null rectangle is
        // ignored.
        acopVideo.getDisplayerManager().addPropertyChangeListener("onScreenRoi", e -> {
            Rectangle r = (Rectangle) e.getNewValue();
            if (r != null) {
                updateData(true, imageW, imageH, r.x, r.y, r.width, r.height, roi2X, roi2Y, roi2W, roi2H, threshold, thresholdPoints, calculateThreshold,
                        performFit, performSmoothing);
            }
        });

    }

    /**
     * Builds the whole widget tree at once; nothing is bound until setObject supplies the
     * AcopVideo.
     */
    public AnalysisCustomizer() {
        initialize();
    }

    /**
     * Row 0 holds the mode and type combos, row 3 the titled parameters panel with its tabs and
     * the Apply and Reload buttons, and row 4 the Display Values box. Empty gridy rows take no
     * height in GridBagLayout, so the gaps in numbering do not show.
     */
    private void initialize() {
        setLayout(new GridBagLayout());

        add(getAnalysisModeCombo(), gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 11, 11, 2, 11));
        add(getAnalysisImageTypeCombo(), gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 11, 11, 2, 11));

        JPanel parametersPanel = new JPanel(new GridBagLayout());
        parametersPanel.setBorder(new TitledBorder("Analysis Parameters"));

        // tab

        parametersPanel.add(getTabPane(), gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 2, 2, 2));

        parametersPanel.add(new JLabel("Synchronize With Server:"), gbc(0, 14, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 2, 2, 2));
        JPanel p = new JPanel(new GridBagLayout());
        p.add(getApplyToServerButton(), gbc(0, 15, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 2, 2, 2));
        p.add(getSynchronizeButton(), gbc(1, 15, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 2, 2, 2));
        parametersPanel.add(p, gbc(0, 15, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 0, 0));

        add(parametersPanel, gbc(0, 3, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 4, 11, 4, 11));

        add(getDisplayNumericalValuesBox(), gbc(0, 4, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 11, 11, 11));
    }

    /**
     * Four tabs: parameters, background, threshold and the read-only applied settings.
     */
    private JTabbedPane getTabPane() {
        if (tabPane == null) {
            tabPane = new JTabbedPane();

            tabPane.add("Parameters", getAnalysisPanel());
            tabPane.add("Background", getBackgroundPanel());
            tabPane.add("Threshold", getThresholdPanel());

            tabPane.add("Applied Settings", getServerSettingsPanel());
        }

        return tabPane;
    }

    /**
     * The header is added to NORTH by hand because JTable places its header automatically only
     * inside a JScrollPane. The zero minimum sizes let the tab shrink below the table's natural
     * size.
     */
    private JPanel getServerSettingsPanel() {
        if (serverSettingsPanel == null) {
            serverSettingsPanel = new JPanel(new BorderLayout());
            JTable table = new JTable(getServerModel());
            serverSettingsPanel.add(table.getTableHeader(), BorderLayout.NORTH);
            serverSettingsPanel.add(table, BorderLayout.CENTER);
            table.setMinimumSize(new Dimension(0, 0));
            serverSettingsPanel.setMinimumSize(new Dimension(0, 0));
        }
        return serverSettingsPanel;
    }

    private ServerSettingsModel getServerModel() {
        if (serverModel == null) {
            serverModel = new ServerSettingsModel();
        }
        return serverModel;
    }

    /**
     * Rows are stacked by incrementing y. The last row has weighty 1 and a NORTH anchor, so it
     * takes the spare height and keeps the Select Entire Image button at the top of it.
     */
    private JPanel getAnalysisPanel() {
        if (analysisPanel == null) {
            analysisPanel = new JPanel(new GridBagLayout());

            int y = 0;

            analysisPanel.add(getDisplayStatisticsCheckBox(), gbc(0, y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 2, 2));
            analysisPanel.add(getPerformFitCheckBox(), gbc(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 2, 2, 5));

            analysisPanel.add(getPerformSmoothCheckBox(), gbc(0, ++y, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 5, 5, 2, 5));

            JPanel imagesPanel = new JPanel(new GridBagLayout());
            imagesPanel.add(new JLabel("Num. of Images for Averaging (interferometer):"),
                    gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 5, 2, 2));
            imagesPanel.add(getInterferometerNumOfImagesField(), gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 2, 2, 2));

            analysisPanel.add(imagesPanel, gbc(0, ++y, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 0, 0));

            analysisPanel.add(new JLabel("Region of Interest Parameters [pixels]:"),
                    gbc(0, ++y, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 5, 2, 10));

            analysisPanel.add(new JLabel("Start X:"), gbc(0, ++y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 5, 2, 2));
            analysisPanel.add(getRoiXField(), gbc(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 2));

            analysisPanel.add(new JLabel("Start Y:"), gbc(0, ++y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 5, 2, 2));
            analysisPanel.add(getRoiYField(), gbc(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 2));

            analysisPanel.add(new JLabel("Width:"), gbc(0, ++y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 5, 2, 2));
            analysisPanel.add(getRoiWField(), gbc(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 2));

            analysisPanel.add(new JLabel("Height:"), gbc(0, ++y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 5, 2, 2));
            analysisPanel.add(getRoiHField(), gbc(1, y, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 2, 2, 2));

            analysisPanel.add(getAllButton(), gbc(0, ++y, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE, 2, 2, 2, 2));

        }
        return analysisPanel;
    }

    /**
     * Upper part: threshold value, Apply Threshold, automatic calculation, pixel count and the
     * threshold region fields. Lower part: the two region buttons. Columns inside p1 start at 2,
     * which lays out the same as starting at 0 because empty columns take no width.
     */
    private JPanel getThresholdPanel() {
        if (thresholdPanel == null) {
            thresholdPanel = new JPanel(new GridBagLayout());

            JPanel p1 = new JPanel(new GridBagLayout());
            p1.add(new JLabel("Threshold:"), gbc(2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 2, 2, 5));
            p1.add(getThresholdField(), gbc(3, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 2, 2, 5));
            p1.add(getUseTresholdCheckBox(), gbc(2, 1, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 0, 5));
            p1.add(getCalculateTresholdCheckBox(), gbc(2, 2, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 0, 5));
            p1.add(getNumberOfPixelsLabel(), gbc(2, 3, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 23, 4, 5));

            p1.add(new JLabel("Threshold Calculation Region [pixels]:"), gbc(2, 4, 2, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2, 2, 2, 5));

            p1.add(new JLabel("Start X:"), gbc(2, 5, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 2));
            p1.add(getRoi2XField(), gbc(3, 5, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 5));

            p1.add(new JLabel("Start Y:"), gbc(2, 6, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 2));
            p1.add(getRoi2YField(), gbc(3, 6, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 5));

            p1.add(new JLabel("Width:"), gbc(2, 7, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 2));
            p1.add(getRoi2WField(), gbc(3, 7, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 5));

            p1.add(new JLabel("Height:"), gbc(2, 8, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 2, 2, 2));
            p1.add(getRoi2HField(), gbc(3, 8, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 2, 2, 5));

            JPanel p = new JPanel(new GridBagLayout());
            p.add(getAllThresholdButton(), gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 2, 2, 2, 2));
            p.add(getDuplicateThresholdButton(), gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 2, 2, 2));

            thresholdPanel.add(p1, gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 2, 2, 2, 2));
            thresholdPanel.add(p, gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, 2, 2, 2, 2));
        }

        return thresholdPanel;
    }

    /**
     * Starts at zero; updateData and resetData rewrite it with the PIXELS_USED prefix.
     */
    private JLabel getNumberOfPixelsLabel() {
        if (numberOfPixelsLabel == null) {
            numberOfPixelsLabel = new JLabel("Pixels Used: " + 0);
        }
        return numberOfPixelsLabel;
    }

    /**
     * The preview spans four rows on the left, with Use Current, Use None, Load and Save stacked
     * on the right. Starting at gridy 8 makes no visible difference.
     */
    private JPanel getBackgroundPanel() {
        if (backgroundPanel == null) {
            backgroundPanel = new JPanel(new GridBagLayout());

            backgroundPanel.add(new JLabel("Background Image:"), gbc(0, 8, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 4, 4, 4, 4));
            backgroundPanel.add(getFileNameLabel(), gbc(0, 9, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 4, 4, 8, 4));

            backgroundPanel.add(getBackgroundLabel(), gbc(0, 10, 1, 4, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 4, 4, 4, 4));

            backgroundPanel.add(getCurrentButton(), gbc(1, 10, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 4, 4, 4, 4));
            backgroundPanel.add(getNoneButton(), gbc(1, 11, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 4, 4, 4, 4));
            backgroundPanel.add(getBrowseButton(), gbc(1, 12, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 4, 4, 4, 4));
            backgroundPanel.add(getSaveButton(), gbc(1, 13, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 4, 4, 4, 4));
        }

        return backgroundPanel;
    }

    /**
     * Choosing a mode applies it through setAnalysisMode and then chooses the file-name text.
     * Local mode shows a loaded file's path, or from video if that was the source, and otherwise
     * no background. Remote mode always shows from video, and no analysis shows no background.
     */
    private JComboBox<AnalysisMode> getAnalysisModeCombo() {
        if (analysisModeCombo == null) {
            analysisModeCombo = new JComboBox<>(AnalysisMode.values());

            analysisModeCombo.addActionListener(e -> {

                AnalysisMode mode = (AnalysisMode) analysisModeCombo.getSelectedItem();

                setAnalysisMode(mode);

                if (mode == AnalysisMode.LOCAL_ANALYSIS) {
                    if (backgroundFile != null) {
                        updateFileNameLabel(backgroundFile.getAbsolutePath());
                    } else if (fileName == VIDEO_BACKGROUND) {
                        updateFileNameLabel(VIDEO_BACKGROUND);
                    } else {
                        updateFileNameLabel(NO_BACKGROUND);
                    }
                } else if (mode == AnalysisMode.REMOTE_ANALYSIS) {
                    updateFileNameLabel(VIDEO_BACKGROUND);
                } else {
                    updateFileNameLabel(NO_BACKGROUND);
                }

                // The type combo is usable only while some analysis runs; the averaging count also
                // needs a type other than GAUSSIAN.
                getAnalysisImageTypeCombo().setEnabled(mode != AnalysisMode.NO_ANALYSIS);

                AnalysisType type = (AnalysisType) analysisImageTypeCombo.getSelectedItem();
                getInterferometerNumOfImagesField().setEnabled(type != AnalysisType.GAUSSIAN && mode != AnalysisMode.NO_ANALYSIS);

            });
        }
        return analysisModeCombo;
    }

    /**
     * Passes the new type straight to AcopVideo in either mode and then works out which widgets
     * apply: statistics only for GAUSSIAN, and the averaging count for other types while analysis
     * is on. A non-GAUSSIAN type ticks Perform Fitting. If the box was unticked, that box's
     * listener then sends the flag or marks it pending.
     */
    private JComboBox<AnalysisType> getAnalysisImageTypeCombo() {
        if (analysisImageTypeCombo == null) {
            analysisImageTypeCombo = new JComboBox<>(AnalysisType.values());

            analysisImageTypeCombo.addActionListener(e -> {

                AnalysisType mode = (AnalysisType) analysisImageTypeCombo.getSelectedItem();

                acopVideo.setAnalysisType(mode);

                AnalysisMode amode = (AnalysisMode) getAnalysisModeCombo().getSelectedItem();
                getDisplayStatisticsCheckBox().setEnabled(mode == AnalysisType.GAUSSIAN);
                getInterferometerNumOfImagesField().setEnabled(mode != AnalysisType.GAUSSIAN && amode != AnalysisMode.NO_ANALYSIS);
                if (mode != AnalysisType.GAUSSIAN) {
                    getPerformFitCheckBox().setSelected(true);
                }
            });
        }
        return analysisImageTypeCombo;
    }

    /**
     * Starts at 5 and disabled. A value equal to numberOfImages restores the plain font. A
     * different value is bolded and held in remote mode, or cached and sent in local mode.
     * Example: with numberOfImages 5, typing 8 in local mode sends 8 and caches it, while in
     * remote mode the cache stays 5 until Apply.
     */
    private NumberField getInterferometerNumOfImagesField() {
        if (interferometerNumOfImagesField == null) {
            interferometerNumOfImagesField = new NumberField(Long.valueOf(5L));
            interferometerNumOfImagesField.setNumberType(Long.class);
            interferometerNumOfImagesField.setFormat("%d");
            GUIUtilities.setFixedSize(interferometerNumOfImagesField, FIELD_DIMENSION);

            interferometerNumOfImagesField.addPropertyChangeListener("value", evt -> {
                if (suppressChanges) {
                    return;
                }
                int value = ((Number) evt.getNewValue()).intValue();

                if (numberOfImages == value) {
                    if (localChanges) {
                        interferometerNumOfImagesField.setFont(getPlainFont());
                    }
                    return;
                }
                if (localChanges) {
                    interferometerNumOfImagesField.setFont(getBoldFont());
                    appliedToServer = false;
                } else {
                    numberOfImages = value;
                    acopVideo.getImageAnalysisEngine().setInterferometerNumOfImages(numberOfImages);
                }
            });
            interferometerNumOfImagesField.setEnabled(false);
        }
        return interferometerNumOfImagesField;
    }

    /**
     * Enabled only in remote mode by setAnalysisMode; applyToServer sends all pending edits in one
     * go.
     */
    private JButton getApplyToServerButton() {
        if (applyToServerButton == null) {
            applyToServerButton = new JButton("Apply");
            applyToServerButton.setToolTipText("Apply Parameters to Server");
            applyToServerButton.setEnabled(false);
            applyToServerButton.addActionListener(e -> {
                applyToServer();
            });
        }
        return applyToServerButton;
    }

    /**
     * Throws away pending remote edits. It marks them applied and refills the widgets from the
     * cached values. Passing true keeps the cache as it is and makes every field font plain again.
     */
    private JButton getSynchronizeButton() {
        if (synchronizeButton == null) {
            synchronizeButton = new JButton("Reload");
            synchronizeButton.setToolTipText("Reload Parameters from Server");
            synchronizeButton.setEnabled(false);
            synchronizeButton.addActionListener(e -> {
                appliedToServer = true;
                updateData(true, imageW, imageH, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, threshold, thresholdPoints, calculateThreshold, performFit,
                        performSmoothing);
            });
        }

        return synchronizeButton;
    }

    /**
     * Shows two decimals. The initial NaN is set while suppressChanges is on, so the listener
     * ignores it.
     */
    private NumberField getThresholdField() {
        if (thresholdField == null) {
            thresholdField = new NumberField();
            thresholdField.setNumberType(Double.class);
            thresholdField.setFormat("%3.2f");
            GUIUtilities.setFixedSize(thresholdField, FIELD_DIMENSION);
            thresholdField.addPropertyChangeListener("value", evt -> {
                if (suppressChanges) {
                    return;
                }
                // Unboxes the Double held by the field.
                double value = (double) evt.getNewValue();
                // Records the last real threshold so that ticking Apply Threshold can bring it
                // back.
                if (!Double.isNaN(value)) {
                    lastThreshold = value;
                }
                // NaN never equals itself, so a NaN value against a NaN cache still counts as a
                // change and goes on to the branches below.
                if (threshold == value) {
                    if (localChanges) {
                        thresholdField.setFont(getPlainFont());
                    }
                    return;
                }
                if (localChanges) {
                    thresholdField.setFont(getBoldFont());
                    appliedToServer = false;
                } else {
                    acopVideo.getImageAnalysisEngine().setThreshold(value);
                }
            });
            suppressChanges = true;
            thresholdField.setValue(Double.NaN);
            suppressChanges = false;
        }
        return thresholdField;
    }

    /**
     * Automatic calculation and a manual threshold exclude each other. While this box is ticked,
     * the threshold field is read-only and Apply Threshold is disabled. Unticking makes the field
     * editable only if Apply Threshold is ticked. The new state is bolded and held in remote mode,
     * or sent to the engine in local mode.
     */
    private JCheckBox getCalculateTresholdCheckBox() {
        if (calculateThresholdCheckBox == null) {
            calculateThresholdCheckBox = new JCheckBox("Automatic Threshold Calculation");
            calculateThresholdCheckBox
                    .setToolTipText("Automatic Threshold Calculation (Average Pixel Value in [Threshold ROI - ROI])");
            calculateThresholdCheckBox.addItemListener(e -> {
                if (suppressChanges) {
                    return;
                }
                boolean value = e.getStateChange() == ItemEvent.SELECTED;

                if (localChanges) {
                    calculateThresholdCheckBox.setFont(getLabelBoldFont());
                    appliedToServer = false;
                } else {
                    acopVideo.getImageAnalysisEngine().setCalculateThreshold(value);
                }
                getThresholdField().setEditable(!value && getUseTresholdCheckBox().isSelected());
                getUseTresholdCheckBox().setEnabled(!value);
            });
        }

        return calculateThresholdCheckBox;

    }

    private JCheckBox getUseTresholdCheckBox() {
        if (useThresholdCheckBox == null) {
            useThresholdCheckBox = new JCheckBox("Apply Threshold");
            useThresholdCheckBox.setToolTipText("Select Whether Set Threshold is Used in Calculation or Not");
            // In either mode this listener calls the engine directly: ticking sends lastThreshold
            // and unticking sends NaN. It does not bold anything or clear appliedToServer.
            useThresholdCheckBox.addItemListener(e -> {
                if (suppressChanges) {
                    return;
                }
                boolean value = e.getStateChange() == ItemEvent.SELECTED;
                if (value) {
                    acopVideo.getImageAnalysisEngine().setThreshold(lastThreshold);
                } else {
                    acopVideo.getImageAnalysisEngine().setThreshold(Double.NaN);
                }
                getThresholdField().setEditable(value);
            });
            // Starts disabled if automatic calculation is already ticked.
            useThresholdCheckBox.setEnabled(!getCalculateTresholdCheckBox().isSelected());
        }
        return useThresholdCheckBox;
    }

    private JCheckBox getPerformFitCheckBox() {
        if (performFitCheckBox == null) {
            performFitCheckBox = new JCheckBox("Perform Fitting");
            performFitCheckBox.setToolTipText("Perform Exponential + Linear Function Fit on Side View Data");
            // Remote mode bolds the label and marks the form unapplied; local mode sends the flag
            // at once.
            performFitCheckBox.addItemListener(e -> {
                if (suppressChanges) {
                    return;
                }
                if (localChanges) {
                    performFitCheckBox.setFont(getLabelBoldFont());
                    appliedToServer = false;
                } else {
                    acopVideo.getImageAnalysisEngine().setPerformFit(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
        }
        return performFitCheckBox;
    }

    private JCheckBox getPerformSmoothCheckBox() {
        if (performSmoothCheckBox == null) {
            performSmoothCheckBox = new JCheckBox("Perform Smoothing");
            performSmoothCheckBox.setToolTipText("Smooth Side View Data by Averaging Values With Neighbours");
            // Same pattern as Perform Fitting, but for the smoothing flag.
            performSmoothCheckBox.addItemListener(e -> {
                if (suppressChanges) {
                    return;
                }
                if (localChanges) {
                    performSmoothCheckBox.setFont(getLabelBoldFont());
                    appliedToServer = false;
                } else {
                    acopVideo.getImageAnalysisEngine().setPerformSmoothing(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
        }
        return performSmoothCheckBox;
    }

    private JCheckBox getDisplayStatisticsCheckBox() {
        if (displayStatisticsCheckBox == null) {
            displayStatisticsCheckBox = new JCheckBox("Display Statisics");
            displayStatisticsCheckBox.setToolTipText("Display Statistical Analysis Results");
            // Sent straight to AcopVideo in both modes; the box is enabled only for the GAUSSIAN
            // type.
            displayStatisticsCheckBox.addItemListener(e -> {
                if (suppressChanges) {
                    return;
                }
                acopVideo.setDisplayStatistics(e.getStateChange() == ItemEvent.SELECTED);
            });
        }
        return displayStatisticsCheckBox;
    }

    /**
     * Shared factory for the eight region fields: valueSupplier reads a cached int and consumer
     * writes it. An edit equal to the cached value makes the font plain. In remote mode a
     * different value is bolded and the form marked unapplied. In local mode it is cached and the
     * whole region sent. Example: with roiW 100 in local mode, typing 120 sets roiW to 120 and
     * calls setRoi(roiX, roiY, 120, roiH).
     */
    private NumberField getField(boolean sendData2, IntSupplier valueSupplier, IntConsumer consumer) {
        NumberField field = new NumberField();
        field.setNumberType(Integer.class);
        field.setFormat("%d");
        GUIUtilities.setFixedSize(field, FIELD_DIMENSION);
        // The lower bound is 0; updateData and resetData set the upper bound from the image size.
        field.setMinimum(0);
        field.addPropertyChangeListener("value", evt -> {
            if (suppressChanges) {
                return;
            }
            int value = ((Number) evt.getNewValue()).intValue();

            if (valueSupplier.getAsInt() == value) {
                if (localChanges) {
                    field.setFont(getPlainFont());
                }
                return;
            }
            if (localChanges) {
                field.setFont(getBoldFont());
                appliedToServer = false;
            } else {
                consumer.accept(value);
                // The flag decides which of the two regions the new value belongs to, so only that
                // region is sent.
                if (sendData2) {
                    setData2();
                } else {
                    setData();
                }
            }

        });
        return field;
    }

    private NumberField getRoiXField() {
        if (roiXField == null) {
            // The lambdas read and write this instance's roiX field itself, so the listener always
            // compares against the current cache.
            roiXField = getField(false, (() -> roiX), (v -> roiX = v));
        }
        return roiXField;
    }

    private NumberField getRoiYField() {
        if (roiYField == null) {
            roiYField = getField(false, (() -> roiY), (v -> roiY = v));
        }
        return roiYField;
    }

    private NumberField getRoiWField() {
        if (roiWField == null) {
            roiWField = getField(false, (() -> roiW), (v -> roiW = v));
        }
        return roiWField;
    }

    private NumberField getRoiHField() {
        if (roiHField == null) {
            roiHField = getField(false, (() -> roiH), (v -> roiH = v));
        }
        return roiHField;
    }

    private NumberField getRoi2XField() {
        if (roi2XField == null) {
            roi2XField = getField(true, (() -> roi2X), (v -> roi2X = v));
        }
        return roi2XField;
    }

    private NumberField getRoi2YField() {
        if (roi2YField == null) {
            roi2YField = getField(true, (() -> roi2Y), (v -> roi2Y = v));
        }
        return roi2YField;
    }

    private NumberField getRoi2WField() {
        if (roi2WField == null) {
            roi2WField = getField(true, (() -> roi2W), (v -> roi2W = v));
        }
        return roi2WField;
    }

    private NumberField getRoi2HField() {
        if (roi2HField == null) {
            roi2HField = getField(true, (() -> roi2H), (v -> roi2H = v));
        }
        return roi2HField;
    }

    private JButton getAllButton() {
        if (allButton == null) {
            allButton = new JButton("Select Entire Image");
            allButton.setToolTipText("Select Entire Image for Region of Interest");
            // Sets the primary region to the whole image, 0, 0, imageW, imageH. Passing
            // localChanges makes updateData overwrite the cache in local mode, where setData then
            // sends it. In remote mode the cache is kept and the widgets show the new region as
            // unsent values.
            allButton.addActionListener(e -> {
                updateData(localChanges, imageW, imageH, 0, 0, imageW, imageH, roi2X, roi2Y, roi2W, roi2H, threshold, thresholdPoints, calculateThreshold,
                        performFit, performSmoothing);
                if (!localChanges) {
                    setData();
                }
            });
        }
        return allButton;
    }

    private JButton getAllThresholdButton() {
        if (allThresholdButton == null) {
            allThresholdButton = new JButton("Select Entire Image");
            allThresholdButton.setToolTipText("Threshold Region Is Whole Image");
            // Same as the primary button but for the threshold region, which setRoi2 sends in
            // local mode.
            allThresholdButton.addActionListener(e -> {
                updateData(localChanges, imageW, imageH, roiX, roiY, roiW, roiH, 0, 0, imageW, imageH, threshold, thresholdPoints, calculateThreshold, performFit,
                        performSmoothing);
                if (!localChanges) {
                    setData2();
                }
            });
        }
        return allThresholdButton;
    }

    private JButton getDuplicateThresholdButton() {
        if (duplicateThresholdButton == null) {
            duplicateThresholdButton = new JButton("Copy Values from ROI");
            duplicateThresholdButton.setToolTipText("Threshold Region Is the Same As ROI");
            // Copies the primary region into the threshold region. Example: a primary region of
            // 10, 20, 300, 200 makes the threshold region 10, 20, 300, 200 too.
            duplicateThresholdButton.addActionListener(e -> {
                updateData(localChanges, imageW, imageH, roiX, roiY, roiW, roiH, roiX, roiY, roiW, roiH, threshold, thresholdPoints, calculateThreshold, performFit,
                        performSmoothing);
                if (!localChanges) {
                    setData2();
                }
            });
        }
        return duplicateThresholdButton;
    }

    private JButton getCurrentButton() {
        if (currentButton == null) {
            currentButton = new JButton("Use Current");
            currentButton.addActionListener(e -> {
                // Runs on the worker thread; an engine with no current image leaves the background
                // unchanged. The clone is stored rather than the engine's own instance.
                executeTask(() -> {
                    IMAGE im = acopVideo.getImageAnalysisEngine().getImage();
                    if (im == null) {
                        return;
                    }
                    im = im.clone();
                    // Set before setBackgroundImage so that processBackground's copy of the label
                    // text is already the video label.
                    fileName = VIDEO_BACKGROUND;
                    setBackgroundImage(im, false);
                    // Cleared after the image is stored, so later engine background changes can
                    // replace it through updateBackground.
                    backgroundFile = null;
                });
            });
        }
        return currentButton;
    }

    private JButton getBrowseButton() {
        if (browseButton == null) {
            browseButton = new JButton("Load...");
            browseButton.addActionListener(e -> {

                // The dialog runs on the event thread; only reading and converting the file go to
                // the worker.
                int option = getFileChooser().showOpenDialog(AnalysisCustomizer.this);

                if (option == JFileChooser.APPROVE_OPTION) {

                    File f = getFileChooser().getSelectedFile();

                    executeTask(() -> {
                        try {
                            // If the read throws IOException, fileName and backgroundFile stay as
                            // they were and an error dialog is queued.
                            IMAGE img = TImageIO.read(f).toIMAGE(false);
                            fileName = f.getAbsolutePath();
                            setBackgroundImage(img, false);
                            // Set last; from now on updateBackground leaves this background alone.
                            backgroundFile = f;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            showError("Could not load background image: " + e1.getMessage());
                        }
                    });
                }
            });
        }
        return browseButton;
    }

    private JButton getSaveButton() {
        if (saveButton == null) {
            saveButton = new JButton("Save...");
            // Encodes backgroundImage with the video's current color map and writes it with
            // ImageIO, keeping the file name as typed. The format is the name's own extension when
            // it is in FILE_TYPES, otherwise jpg. Example: background.png is written as png, while
            // background.bmp and background are both written as jpg.
            saveButton.addActionListener(e -> {

                int option = getFileChooser().showSaveDialog(AnalysisCustomizer.this);

                if (option == JFileChooser.APPROVE_OPTION) {

                    File f = getFileChooser().getSelectedFile();

                    executeTask(() -> {
                        if (backgroundImage == null) {
                            return;
                        }
                        BufferedImage bi = ImageAnalysisEngine.toBufferedImage(backgroundImage, acopVideo.getColorMap());

                        List<String> ext = Arrays.asList(FILE_TYPES);
                        int dotIndex = f.getName().lastIndexOf('.');
                        String extension = FILE_TYPES[0];
                        // dotIndex > 0 ignores names that start with a dot. The upper bound
                        // requires at least two characters after the dot, so a.p counts as having
                        // no extension. Matching is case-sensitive, so PHOTO.PNG is saved as jpg.
                        if (dotIndex > 0 && dotIndex < f.getName().length() - 2) {
                            String ex = f.getName().substring(dotIndex + 1);
                            if (ext.contains(ex)) {
                                extension = ex;
                            }
                        }

                        try {
                            ImageIO.write(bi, extension, f);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            showError("Could not save background image: " + e1.getMessage());
                        }

                    });
                }
            });
            // Stays disabled until processBackground shows a valid preview.
            saveButton.setEnabled(false);
        }
        return saveButton;
    }

    private JButton getNoneButton() {
        if (noneButton == null) {
            noneButton = new JButton("Use None");
            noneButton.addActionListener(e -> {
                // On the worker thread, clears the background and passes local false, so the empty
                // background is also pushed to the engine.
                executeTask(() -> {
                    fileName = NO_BACKGROUND;
                    setBackgroundImage((double[]) null, 0, false);
                    backgroundFile = null;
                });
            });
        }
        return noneButton;
    }

    /**
     * Bordered and centred. Its preferred size is the minimum preview size, and processBackground
     * replaces its text with the icon.
     */
    private JLabel getBackgroundLabel() {
        if (backgroundLabel == null) {
            backgroundLabel = new JLabel();
            backgroundLabel.setBorder(new LineBorder(Color.BLACK));
            backgroundLabel.setHorizontalAlignment(JLabel.CENTER);
            backgroundLabel.setText(NO_BACKGROUND);
            backgroundLabel.setPreferredSize(new Dimension(PREVIEW_DIMENSION, PREVIEW_DIMENSION));
        }
        return backgroundLabel;
    }

    private JLabel getFileNameLabel() {
        if (fileNameLabel == null) {
            fileNameLabel = new JLabel("File: N/A");
            fileNameLabel.setHorizontalAlignment(JLabel.CENTER);
            GUIUtilities.setFixedSize(fileNameLabel, LABEL_DIMENSION);
        }
        return fileNameLabel;
    }

    /**
     * Single-file chooser shared by Load and Save, so both start in the last directory used.
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileFilter(new FileFilter() {

                List<String> ext = Arrays.asList(FILE_TYPES);

                // Directories are accepted so the user can browse into them. A file passes only if
                // its extension, checked with the same bounds as the save logic, is in FILE_TYPES.
                @Override
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    String name = f.getName();
                    int index = name.lastIndexOf('.');
                    if (index > 0 && index < name.length() - 2) {
                        name = name.substring(index + 1);
                        if (ext.contains(name)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public String getDescription() {
                    String s = "Images (";
                    for (Iterator<String> iterator = ext.iterator(); iterator.hasNext();) {
                        String e = iterator.next();
                        s += e;
                        if (iterator.hasNext()) {
                            s += ", ";
                        }
                    }
                    s += ")";
                    return s;
                }
            });
        }
        return fileChooser;
    }

    private JCheckBox getDisplayNumericalValuesBox() {
        if (displayNumericalValuesBox == null) {
            displayNumericalValuesBox = new JCheckBox("Display Values");
            // This is an action listener, and setSelected does not fire action events, so
            // setObject's setSelected call does not echo back; only user clicks reach AcopVideo.
            displayNumericalValuesBox.addActionListener(e -> {
                acopVideo.setDisplayNumericalValues(displayNumericalValuesBox.isSelected());
            });
        }
        return displayNumericalValuesBox;
    }

    /**
     * Opens the panel at 500 by 500 through RunnerHelper without calling setObject, so acopVideo
     * stays null.
     */
    public static void main(String[] args) {

        AnalysisCustomizer customizer = new AnalysisCustomizer();

        RunnerHelper.runComponent(customizer, 500, 500);
    }

    /**
     * Apply and Reload are enabled only in remote mode. Every settings widget is enabled unless
     * analysis is off, and AcopVideo is told whether settings may change. Outside remote mode,
     * localChanges is false and edits are sent at once, so pending-edit fonts go back to plain.
     * appliedToServer is set true last so the next server image refills the form.
     */
    private void setAnalysisMode(AnalysisMode mode) {

        getApplyToServerButton().setEnabled(mode == AnalysisMode.REMOTE_ANALYSIS);
        getSynchronizeButton().setEnabled(mode == AnalysisMode.REMOTE_ANALYSIS);

        boolean enable = mode != AnalysisMode.NO_ANALYSIS;
        setSettingsEnabled(enable);

        localChanges = mode == AnalysisMode.REMOTE_ANALYSIS;
        if (!localChanges) {
            Font plainFont = getPlainFont();
            Arrays.asList(getRoiXField(), getRoiYField(), getRoiWField(), getRoiHField(), getRoi2XField(), getRoi2YField(), getRoi2WField(), getRoi2HField(),
                    getThresholdField()).forEach(c -> c.setFont(plainFont));
            Arrays.asList(getCalculateTresholdCheckBox(), getPerformFitCheckBox(), getPerformSmoothCheckBox()).forEach(c -> c.setFont(getLabelPlainFont()));
        }

        acopVideo.setAnalysisMode(mode);

        appliedToServer = true;

    }

    /**
     * The averaging field and the Apply Threshold box are not in this list; the combos and the
     * threshold logic set their enabled state.
     */
    private void setSettingsEnabled(boolean enable) {

        Arrays.asList(getThresholdField(), getCalculateTresholdCheckBox(), getPerformFitCheckBox(), getPerformSmoothCheckBox(), getDisplayStatisticsCheckBox(),
                getRoiXField(), getRoiYField(), getRoiWField(), getRoiHField(),
                getRoi2XField(), getRoi2YField(), getRoi2WField(), getRoi2HField(), getAllButton(), getAllThresholdButton(), getDuplicateThresholdButton(),
                getCurrentButton(), getBrowseButton(), getSaveButton(),
                getNoneButton(),
                getBackgroundLabel()
                ).forEach(c -> c.setEnabled(enable));
        acopVideo.setCanChangeSettings(enable);
    }

    /**
     * Prefix of the pixel-count label written by updateData and resetData.
     */
    private static final String PIXELS_USED = "Pixels Used: ";

    /**
     * Copies the edited primary ROI, threshold and flags into the cache, then sends every field,
     * including the threshold region, in one call, and the averaging count separately. The
     * threshold may be NaN when Apply Threshold
     * is off. Clearing the pending flag lets the next server update refill the fields.
     */
    private void applyToServer() {
        performFit = getPerformFitCheckBox().isSelected();
        performSmoothing = getPerformSmoothCheckBox().isSelected();
        calculateThreshold = getCalculateTresholdCheckBox().isSelected();
        threshold = getUseTresholdCheckBox().isSelected() ? getThresholdField().getValue().doubleValue() : Double.NaN;
        roiX = getRoiXField().getValue().intValue();
        roiY = getRoiYField().getValue().intValue();
        roiW = getRoiWField().getValue().intValue();
        roiH = getRoiHField().getValue().intValue();

        acopVideo.getImageAnalysisEngine().setAnalysisParameters(threshold, roiX, roiY, roiW, roiH, getRoi2XField().getValue().intValue(),

                getRoi2YField().getValue().intValue(), getRoi2WField().getValue().intValue(), getRoi2HField().getValue().intValue(), calculateThreshold,

                performFit, performSmoothing);

        // The averaging count goes in its own call and its font is cleared here, because
        // updateData does not touch this field.
        numberOfImages = getInterferometerNumOfImagesField().getValue().intValue();
        acopVideo.getImageAnalysisEngine().setInterferometerNumOfImages(numberOfImages);
        getInterferometerNumOfImagesField().setFont(getPlainFont());

        appliedToServer = true;

    }

    /**
     * Central refill of the form; the localChanges parameter shadows the field. A server call
     * (false) while remote edits are pending returns false and changes nothing. With false the
     * arguments also replace the cache; with true only the widgets change. The image size and
     * thresholdPoints are always stored. All widget updates run with suppressChanges set, and
     * every region and threshold font ends plain.
     */
    private boolean updateData(boolean localChanges, int imageWidth, int imageHeight, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W,
            int roi2H, double threshold, int thresholdPoints, boolean calculateThreshold, boolean performFit, boolean performSmooth) {

        if (!appliedToServer && !localChanges) {
            return false;
        }
        suppressChanges = true;
        if (!localChanges) {
            this.roiX = roiX;
            this.roiY = roiY;
            this.roiW = roiW;
            this.roiH = roiH;
            this.roi2X = roi2X;
            this.roi2Y = roi2Y;
            this.roi2W = roi2W;
            this.roi2H = roi2H;
            this.threshold = threshold;
            this.calculateThreshold = calculateThreshold;
            this.performFit = performFit;
            performSmoothing = performSmooth;
        }

        this.thresholdPoints = thresholdPoints;
        imageW = imageWidth;
        imageH = imageHeight;

        // Before this point the other listeners may already have run, so the field editability is
        // set from the current Apply Threshold state and corrected below once the threshold is
        // known.
        getCalculateTresholdCheckBox().setSelected(calculateThreshold);
        getThresholdField().setEditable(!calculateThreshold && getUseTresholdCheckBox().isSelected());
        getPerformFitCheckBox().setSelected(performFit);
        getPerformSmoothCheckBox().setSelected(performSmooth);

        // Provisional value based on the current Apply Threshold state; the block below overrides
        // it whenever automatic calculation is off.
        if(getUseTresholdCheckBox().isSelected()) {
            getThresholdField().setValue(threshold);
        } else {
            getThresholdField().setValue(Double.NaN);
        }
        // With automatic calculation off, a NaN threshold unticks Apply Threshold and locks the
        // field, and a real number ticks it and unlocks the field. Example: calculateThreshold
        // false with threshold 12.5 leaves Apply Threshold ticked and the field editable, showing
        // 12.50. With calculation on, Apply Threshold is disabled and keeps its state.
        if (!calculateThreshold) {
            getUseTresholdCheckBox().setEnabled(true);
            if (Double.isNaN(threshold)) {
                getUseTresholdCheckBox().setSelected(false);
                getThresholdField().setValue(Double.NaN);
                getThresholdField().setEditable(false);
            } else {
                getUseTresholdCheckBox().setSelected(true);
                getThresholdField().setValue(threshold);
                getThresholdField().setEditable(true);
            }
        } else {
            getUseTresholdCheckBox().setEnabled(false);
        }

        // Origins may range up to the image size, and sizes up to what remains past the roiX and
        // roi2X arguments. Example: a 640-wide image with roiX 100 caps Start X at 640 and Width
        // at 540.
        getRoiXField().setMaximum(imageWidth);
        getRoiYField().setMaximum(imageHeight);
        getRoiWField().setMaximum(imageWidth - roiX);
        getRoiHField().setMaximum(imageHeight - roiY);

        getRoi2XField().setMaximum(imageWidth);
        getRoi2YField().setMaximum(imageHeight);
        getRoi2WField().setMaximum(imageWidth - roi2X);
        getRoi2HField().setMaximum(imageHeight - roi2Y);

        getRoiXField().setValue(roiX);
        getRoiYField().setValue(roiY);
        getRoiWField().setValue(roiW);
        getRoiHField().setValue(roiH);

        getRoi2XField().setValue(roi2X);
        getRoi2YField().setValue(roi2Y);
        getRoi2WField().setValue(roi2W);
        getRoi2HField().setValue(roi2H);

        getNumberOfPixelsLabel().setText(PIXELS_USED + thresholdPoints);

        Font font = getPlainFont();
        Arrays.asList(getRoiXField(), getRoiYField(), getRoiWField(), getRoiHField(), getRoi2XField(), getRoi2YField(), getRoi2WField(), getRoi2HField(),
                getThresholdField()).forEach(c -> c.setFont(font));
        Arrays.asList(getCalculateTresholdCheckBox(), getPerformFitCheckBox(), getPerformSmoothCheckBox()).forEach(c -> c.setFont(getLabelPlainFont()));

        suppressChanges = false;

        return true;
    }

    /**
     * Defaults used when there is no analysis image: every region and the image size at zero with
     * zero bounds, automatic threshold on, fitting off, smoothing on and no manual threshold. The
     * cached performFit, performSmoothing, thresholdPoints and numberOfImages keep their values.
     * appliedToServer ends true so the next server image fills the form.
     */
    private void resetData() {
        suppressChanges = true;
        roiX = 0;
        roiY = 0;
        roiW = 0;
        roiH = 0;
        roi2X = 0;
        roi2Y = 0;
        roi2W = 0;
        roi2H = 0;
        imageW = 0;
        imageH = 0;
        threshold = 0;
        calculateThreshold = true;
        getThresholdField().setValue(Double.NaN);
        getCalculateTresholdCheckBox().setSelected(true);
        getPerformFitCheckBox().setSelected(false);
        getPerformSmoothCheckBox().setSelected(true);

        getThresholdField().setEditable(false);
        getUseTresholdCheckBox().setSelected(false);

        Arrays.asList(getRoiXField(), getRoiYField(), getRoiWField(), getRoiHField()).forEach(c -> c.setMaximum(0));
        Arrays.asList(getRoiXField(), getRoiYField(), getRoiWField(), getRoiHField()).forEach(c -> c.setValue(0));

        Arrays.asList(getRoi2XField(), getRoi2YField(), getRoi2WField(), getRoi2HField()).forEach(c -> c.setMaximum(0));
        Arrays.asList(getRoi2XField(), getRoi2YField(), getRoi2WField(), getRoi2HField()).forEach(c -> c.setValue(0));

        getNumberOfPixelsLabel().setText(PIXELS_USED + 0);
        suppressChanges = false;
        appliedToServer = true;
    }

    /**
     * Stores an IMAGE background along with its double values. The width is hdr.aoiWidth, or
     * hdr.sourceWidth when aoiWidth is -1. The image is converted with ColorMap.NONE, not the
     * video's color map used for saving, and then decoded with the engine's decoder. local true
     * keeps the result from being pushed to the engine.
     */
    private synchronized void setBackgroundImage(IMAGE img, boolean local) {
        if (img != null) {
            IMAGE.FrameHeader hdr = img.getFrameHeader();
            int w = (hdr.aoiWidth == -1) ? hdr.sourceWidth : hdr.aoiWidth;

            BufferedImage image = ImageAnalysisEngine.toBufferedImage(img, ColorMap.NONE);
            backgroundImage = img;
            preciseBackground = ImageAnalysisEngine.imageToDoubleValues(image, acopVideo.getImageAnalysisEngine().getDecoder());

            preciseBackgroundWidth = w;
        } else {
            backgroundImage = null;
            preciseBackground = null;
            preciseBackgroundWidth = 0;
        }
        processBackground(local);
    }

    /**
     * Takes double values and builds the IMAGE from them. Use None calls it with null and width 0;
     * updateBackground calls it with the engine's own data.
     */
    private synchronized void setBackgroundImage(double[] image, int width, boolean local) {
        preciseBackground = image;
        backgroundImage = ImageAnalysisEngine.toImage(preciseBackground, width);
        preciseBackgroundWidth = width;
        processBackground(local);
    }

    /**
     * Takes a copy of the background state and updates the labels on the event thread. With no
     * doubles or no IMAGE the preview shows NO_BACKGROUND, and a conversion giving 0 by 0 shows
     * INVALID_BACKGROUND. Otherwise Save is enabled and a scaled preview is shown.
     */
    private void processBackground(boolean local) {
        // The values are copied on the calling thread; the widgets are updated on the event thread.
        String name = fileName;
        double[] background = preciseBackground;
        int backgroundWidth = preciseBackgroundWidth;
        boolean hasImage = backgroundImage != null;
        SwingUtilities.invokeLater(() -> {
            updateFileNameLabel(name);

            if (background == null || !hasImage) {
                getBackgroundLabel().setText(NO_BACKGROUND);
                getBackgroundLabel().setIcon(null);
            } else {
                BufferedImage bi = ImageAnalysisEngine.toBufferedImage(background, backgroundWidth);
                if (bi.getWidth() == 0 && bi.getHeight() == 0) {
                    getBackgroundLabel().setText(INVALID_BACKGROUND);
                    getBackgroundLabel().setIcon(null);
                } else {
                    getSaveButton().setEnabled(true);
                    int w = getBackgroundLabel().getWidth();
                    int h = getBackgroundLabel().getHeight();

                    // Before layout the label can report a size of 0, so both edges have a floor
                    // of PREVIEW_DIMENSION. Example: a 0 by 0 label gets a 100 by 100 icon, while
                    // a 240 by 160 label keeps its size.
                    h = Math.max(h, PREVIEW_DIMENSION);
                    w = Math.max(w, PREVIEW_DIMENSION);

                    ImageIcon icon = IconCustomizer.getScaledImage(bi, h, w);
                    getBackgroundLabel().setIcon(icon);
                    getBackgroundLabel().setText(null);
                }
            }
        });

        // Backgrounds that came from the engine (local true) are not sent back to it.
        if (!local) {
            acopVideo.getImageAnalysisEngine().setPreciseBackground(preciseBackground, preciseBackgroundWidth);
        }
    }

    /**
     * Worker tasks call this, so the dialog is queued onto the event thread.
     */
    private void showError(String message) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AnalysisCustomizer.this, message, "Background Image", JOptionPane.ERROR_MESSAGE));
    }

    /**
     * The full text also goes into the tool tip because the label has a fixed width and may cut
     * the text off.
     */
    private void updateFileNameLabel(String text) {
        getFileNameLabel().setText(text);
        getFileNameLabel().setToolTipText(text);
    }

    /**
     * Fetched from the threshold field the first time it is needed; getBoldFont derives its bold
     * variant from it.
     */
    private Font getPlainFont() {
        if (plainFont == null) {
            plainFont = getThresholdField().getFont();
        }
        return plainFont;
    }

    /**
     * Fetched from the pixel-count label the first time it is needed and used for the check box
     * labels.
     */
    private Font getLabelPlainFont() {
        if (labelPlainFont == null) {
            labelPlainFont = getNumberOfPixelsLabel().getFont();
        }
        return labelPlainFont;
    }

    private Font getBoldFont() {
        if (boldFont == null) {
            boldFont = getPlainFont().deriveFont(Font.BOLD);
        }
        return boldFont;
    }

    private Font getLabelBoldFont() {
        if (labelBoldFont == null) {
            labelBoldFont = getLabelPlainFont().deriveFont(Font.BOLD);
        }
        return labelBoldFont;
    }

    /**
     * Sends the cached primary region to the engine in one call.
     */
    private void setData() {
        acopVideo.getImageAnalysisEngine().setRoi(roiX, roiY, roiW, roiH);
    }

    /**
     * Sends the cached threshold region to the engine in one call.
     */
    private void setData2() {
        acopVideo.getImageAnalysisEngine().setRoi2(roi2X, roi2Y, roi2W, roi2H);
    }

    /**
     * Refills the form from a server image and records whether that worked. A false result from
     * updateData keeps appliedToServer false, so pending remote edits survive. The Applied
     * Settings table always gets the new image, whether edits are pending or not.
     */
    private void updateAnalysisData(AnalysisImage ai) {
        appliedToServer = updateData(false, ai.getImageW(), ai.getImageH(), ai.getRoiX(), ai.getRoiY(), ai.getRoiW(), ai.getRoiH(), ai.getRoi2X(), ai.getRoi2Y(),
                ai.getRoi2W(), ai.getRoi2H(), ai.getThreshold(), ai.getThresholdPoints(), ai.isCalculateThreshold(), ai.isPerformFit(), ai.isPerformSmoothing());
        getServerModel().setAImage(ai);
    }

    /**
     * Worker task that mirrors the engine's background unless one was loaded from a file. local
     * true stops processBackground from sending the same data back to the engine.
     */
    private void updateBackground() {
        executeTask(() -> {
            if (backgroundFile != null) {
                return;
            }
            double[] im = acopVideo.getImageAnalysisEngine().getPreciseBackground();
            int width = acopVideo.getImageAnalysisEngine().getBackgroundWidth();
            fileName = VIDEO_BACKGROUND;
            setBackgroundImage(im, width, true);
        });
    }

    /**
     * Creates the single daemon worker on first use. Tasks run in submission order, so a Load
     * followed by Use None ends with no background.
     */
    private void executeTask(Runnable r) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(task -> {
                Thread t = new Thread(task);
                t.setDaemon(true);
                return t;
            });
        }
        executor.execute(r);
    }

    /**
     * Shorthand for the full GridBagConstraints constructor, with insets given as top, left,
     * bottom, right and no internal padding.
     */
    private static GridBagConstraints gbc(int x, int y, int w, int h, int wx, int wy, int anchor, int fill, int insetTop, int insetLeft, int insetBottom,
            int insetRight) {
        return new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, new Insets(insetTop, insetLeft, insetBottom, insetRight), 0, 0);
    }

}
