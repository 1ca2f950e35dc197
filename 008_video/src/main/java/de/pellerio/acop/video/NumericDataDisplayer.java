/*
 * Shows the numeric results of an image analysis in read-only Swing tables, picking one of four
 * bordered panels by the runtime type of the AnalysisImage passed to setData. The constructor
 * builds every panel and its table models once through the lazy getters and stacks all four in the
 * same grid cell. restructure then switches which panels are visible whenever the image name
 * changes. setData sends each image to one fill method, which writes formatted values into fixed
 * rows and columns, reordering and mirroring them according to the orientation set with
 * setImageOrientation. clearData blanks the value cells but keeps the label column and heading
 * rows.
 */
package de.pellerio.acop.video;

import de.pellerio.acop.video.analysis.AnalysisImage;
import de.pellerio.acop.video.analysis.gaussian.AImage;
import de.pellerio.acop.video.analysis.gaussian.AbstractGaussianImage;
import de.pellerio.acop.video.analysis.interferometer.DIFMImage;
import de.pellerio.acop.video.analysis.interferometer.IFMImage;
import de.pellerio.acop.video.displayer.ImageOrientation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The panel only arranges the tables; every set method writes into the table models, and each
 * JTable repaints from the model events that DefaultTableModel fires on setValueAt.
 */
public class NumericDataDisplayer extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Read-only variant of DefaultTableModel: no cell accepts editing, so the tables show values
     * but never open an editor. Rows and columns are fixed at construction and filled with
     * setValueAt.
     */
    private static class TableModel extends DefaultTableModel {
        private static final long serialVersionUID = 1161377304568263895L;

        public TableModel(int rowCount, int columnCount) {
            super(rowCount, columnCount);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * One decimal place, used for Gaussian values and thresholds; 12.345 formats as 12.3 and 7 as
     * 7.0. The leading # then 0 keeps at least one integer digit, and the default half-even
     * rounding turns 0.25 into 0.2.
     */
    private final DecimalFormat df = new DecimalFormat("#0.0");
    /**
     * Four decimal places, used only for interferometer fit values; 1.234567 becomes 1.2346.
     */
    private final DecimalFormat hdf = new DecimalFormat("#0.0000");
    
    /**
     * Name of the image for which restructure last ran; setData compares it with each new image's
     * name to decide whether panel visibility must be recomputed. clearData leaves it unchanged.
     */
    private String type = null;
    
    /**
     * The models are created inside the lazy panel getters, not here, so they stay null until the
     * constructor has called those getters; every fill method and clearData write to these fields
     * directly.
     */
    private TableModel tmGaussian3C;
    private TableModel tmGaussian2C;
    private JPanel gaussianPanel;

    private TableModel tmInterferometer2C;
    private JPanel interferometerPanel;

    /**
     * The double interferometer panel splits fit values (two value columns, one per axis) from
     * image data (one value column) into two separate models.
     */
    private TableModel tmDoubleInterferometer3C;
    private TableModel tmDoubleInterferometer2C;
    private JPanel doubleInterferometerPanel;
    
    /**
     * Backs the single-table panel filled for AbstractGaussianImage results.
     */
    private TableModel tmGaussian2D;
    private JPanel gaussian2DPanel;
    
    /**
     * Orientation applied when values are written; NoChange puts X into the first value column and
     * Y into the second with no mirroring.
     */
    private ImageOrientation orientation = ImageOrientation.NoChange;

    /**
     * Shared cell styling: rows listed in headerRows are drawn as centered bold headings, other
     * rows get italic labels in column 0 and leading-aligned values.
     */
    private class CellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;
        /**
         * Row indices drawn as headings; each table passes its own, such as { 0, 8 } for the
         * single interferometer table, where row 8 starts the image data block.
         */
        private int[] headerRows;

        public CellRenderer(int[] headerRows) {
            this.headerRows = headerRows;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // DefaultTableCellRenderer is a JLabel that returns itself from this call and resets
            // its font from the table each time, so the cast holds and the bold or italic font
            // derived below starts from the plain table font for every cell.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Linear scan over the few heading rows; a match returns at once, so heading cells
            // never get the italic first-column font.
            for (int i = 0; i < headerRows.length; i++) {
                if (headerRows[i] == row) {
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                    return label;
                }
            }
            if (column == 0) {
                label.setFont(label.getFont().deriveFont(Font.ITALIC));
            }
            // Alignment must be set on every non-heading call: the same label object renders all
            // cells, so a CENTER left over from a heading row would otherwise carry into the next
            // value cell.
            label.setHorizontalAlignment(SwingConstants.LEADING);
            return label;
        }
    }

    /**
     * Calling the getters here is what creates every table model; the fill methods and clearData
     * never call the getters themselves and rely on these models already existing.
     */
    public NumericDataDisplayer() {
        super(new GridBagLayout());
        // All four panels use identical constraints at grid cell (0,0) with full weight and fill
        // BOTH, so they cover the same area; the visibility flags set in restructure decide which
        // of them the layout shows.
        add(getGaussianPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getGaussian2DPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getInterferometerPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getDoubleInterferometerPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                0), 0, 0));
    }
    
    /**
     * Only stores the value; the tables keep their current contents until the next setData call
     * rewrites them under the new orientation.
     */
    public void setImageOrientation(ImageOrientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Lazy getter: the first call builds the panel and its model, later calls return the same
     * instance without touching the model.
     */
    private JPanel getInterferometerPanel() {
        if (interferometerPanel == null) {
            interferometerPanel = new JPanel(new GridBagLayout());
            // Sixteen rows: 0 is the fit heading, 1 to 7 the fit values, 8 the image data heading
            // and 9 to 15 the image values. These row numbers are hard-coded in setInterferometer
            // and clearData too, so inserting a row means shifting all three places.
            tmInterferometer2C = new TableModel(16, 2);
            tmInterferometer2C.setValueAt("Projection", 0, 0);
            tmInterferometer2C.setValueAt("Value", 0, 1);
            tmInterferometer2C.setValueAt("Background", 1, 0);
            tmInterferometer2C.setValueAt("Amplitude", 2, 0);
            tmInterferometer2C.setValueAt("Asinc", 3, 0);
            tmInterferometer2C.setValueAt("PSinc", 4, 0);
            tmInterferometer2C.setValueAt("ACos", 5, 0);
            tmInterferometer2C.setValueAt("PCos", 6, 0);
            tmInterferometer2C.setValueAt("Vis", 7, 0);

            tmInterferometer2C.setValueAt("IMAGE DATA", 8, 0);
            tmInterferometer2C.setValueAt("VALUE", 8, 1);
            tmInterferometer2C.setValueAt("width [pixels]", 9, 0);
            tmInterferometer2C.setValueAt("height [pixels]", 10, 0);
            tmInterferometer2C.setValueAt("ROI X [pixels]", 11, 0);
            tmInterferometer2C.setValueAt("ROI Y [pixels]", 12, 0);
            tmInterferometer2C.setValueAt("ROI width [pixels]", 13, 0);
            tmInterferometer2C.setValueAt("ROI height [pixels]", 14, 0);
            tmInterferometer2C.setValueAt("threshold", 15, 0);
            JTable interferometerTable = new JTable(tmInterferometer2C);
            // Rows 0 and 8 are the two heading rows and render centered and bold.
            interferometerTable.setDefaultRenderer(Object.class, new CellRenderer(new int[] { 0, 8 }));
            // weighty 0 keeps the table at its preferred height inside the panel instead of
            // stretching it to fill the extra space.
            interferometerPanel.add(interferometerTable, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            interferometerPanel.setBorder(new LineBorder(Color.BLACK));
        }
        return interferometerPanel;
    }
    
    private JPanel getDoubleInterferometerPanel() {
        if (doubleInterferometerPanel == null) {
            doubleInterferometerPanel = new JPanel(new GridBagLayout());
            // Eight rows by three columns: a heading row, then seven fit values, with X in one
            // value column and Y in the other as the orientation decides.
            tmDoubleInterferometer3C = new TableModel(8, 3);
            tmDoubleInterferometer3C.setValueAt("Projection", 0, 0);
            tmDoubleInterferometer3C.setValueAt("Horizontal", 0, 1);
            tmDoubleInterferometer3C.setValueAt("Vertical", 0, 2);
            
            tmDoubleInterferometer3C.setValueAt("Background", 1, 0);
            tmDoubleInterferometer3C.setValueAt("Amplitude", 2, 0);
            tmDoubleInterferometer3C.setValueAt("Asinc", 3, 0);
            tmDoubleInterferometer3C.setValueAt("PSinc", 4, 0);
            tmDoubleInterferometer3C.setValueAt("ACos", 5, 0);
            tmDoubleInterferometer3C.setValueAt("PCos", 6, 0);
            tmDoubleInterferometer3C.setValueAt("Vis", 7, 0);

            // Second model for image data: heading in row 0, dimensions and ROI in rows 1 to 6 and
            // threshold in row 7.
            tmDoubleInterferometer2C = new TableModel(8, 2);
            tmDoubleInterferometer2C.setValueAt("IMAGE DATA", 0, 0);
            tmDoubleInterferometer2C.setValueAt("VALUE", 0, 1);
            tmDoubleInterferometer2C.setValueAt("width [pixels]", 1, 0);
            tmDoubleInterferometer2C.setValueAt("height [pixels]", 2, 0);
            tmDoubleInterferometer2C.setValueAt("ROI X [pixels]", 3, 0);
            tmDoubleInterferometer2C.setValueAt("ROI Y [pixels]", 4, 0);
            tmDoubleInterferometer2C.setValueAt("ROI width [pixels]", 5, 0);
            tmDoubleInterferometer2C.setValueAt("ROI height [pixels]", 6, 0);
            tmDoubleInterferometer2C.setValueAt("threshold", 7, 0);

            JTable interferometerTable3C = new JTable(tmDoubleInterferometer3C);
            // Each of the two tables has only row 0 as its heading.
            interferometerTable3C.setDefaultRenderer(Object.class, new CellRenderer(new int[] { 0 }));
            doubleInterferometerPanel.add(interferometerTable3C, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            JTable interferometerTable2C = new JTable(tmDoubleInterferometer2C);
            interferometerTable2C.setDefaultRenderer(Object.class, new CellRenderer(new int[] { 0 }));
            // gridy 1 places the image data table directly below the fit table.
            doubleInterferometerPanel.add(interferometerTable2C, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            
            doubleInterferometerPanel.setBorder(new LineBorder(Color.BLACK));
        }
        return doubleInterferometerPanel;
    }
    
    private JPanel getGaussianPanel() {
        if (gaussianPanel == null) {
            gaussianPanel = new JPanel(new GridBagLayout());
            // Six rows by three columns; each value cell later holds a "statistic / fit" string
            // for one axis.
            tmGaussian3C = new TableModel(6, 3);
            tmGaussian3C.setValueAt("XY PROJECTION", 0, 0);
            tmGaussian3C.setValueAt("X VALUE (stat./fit)", 0, 1);
            tmGaussian3C.setValueAt("Y VALUE (stat./fit)", 0, 2);

            tmGaussian3C.setValueAt("mean [pixels]", 1, 0);
            tmGaussian3C.setValueAt("STD [pixels]", 2, 0);
            tmGaussian3C.setValueAt("amplitude", 3, 0);
            tmGaussian3C.setValueAt("constant", 4, 0);
            tmGaussian3C.setValueAt("slope", 5, 0);

            JTable gaussianTable3C = new JTable(tmGaussian3C);
            gaussianTable3C.setDefaultRenderer(Object.class, new CellRenderer(new int[] { 0 }));
            gaussianPanel.add(gaussianTable3C, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                    0), 0, 0));

            // Fourteen rows: 2D fit heading at 0, five 2D values at 1 to 5, image data heading at
            // 6 and seven image values at 7 to 13. clearData skips row 6 so that heading survives.
            tmGaussian2C = new TableModel(14, 2);
            tmGaussian2C.setValueAt("2D DATA", 0, 0);
            tmGaussian2C.setValueAt("VALUE", 0, 1);
            tmGaussian2C.setValueAt("STD A [pixels]", 1, 0);
            tmGaussian2C.setValueAt("STD B [pixels]", 2, 0);
            tmGaussian2C.setValueAt("rotation [degrees]", 3, 0);
            tmGaussian2C.setValueAt("amplitude", 4, 0);
            tmGaussian2C.setValueAt("minimum", 5, 0);

            tmGaussian2C.setValueAt("IMAGE DATA", 6, 0);
            tmGaussian2C.setValueAt("VALUE", 6, 1);
            tmGaussian2C.setValueAt("width [pixels]", 7, 0);
            tmGaussian2C.setValueAt("height [pixels]", 8, 0);
            tmGaussian2C.setValueAt("ROI X [pixels]", 9, 0);
            tmGaussian2C.setValueAt("ROI Y [pixels]", 10, 0);
            tmGaussian2C.setValueAt("ROI width [pixels]", 11, 0);
            tmGaussian2C.setValueAt("ROI height [pixels]", 12, 0);
            tmGaussian2C.setValueAt("threshold", 13, 0);

            JTable gaussianTable2C = new JTable(tmGaussian2C);
            // Rows 0 and 6 are headings.
            gaussianTable2C.setDefaultRenderer(Object.class, new CellRenderer(new int[] { 0, 6 }));
            gaussianPanel.add(gaussianTable2C, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                    0), 0, 0));

            gaussianPanel.setBorder(new LineBorder(Color.BLACK));
        }
        return gaussianPanel;
    }
    
    private JPanel getGaussian2DPanel() {
        if (gaussian2DPanel == null) {
            gaussian2DPanel = new JPanel(new GridBagLayout());
            // Fifteen rows with a single heading at row 0; rows 1 to 7 hold fit values and 8 to 14
            // image data, all written by setGaussian2D without any orientation handling.
            tmGaussian2D = new TableModel(15, 2);
            tmGaussian2D.setValueAt("DATA", 0, 0);
            tmGaussian2D.setValueAt("VALUE", 0, 1);
            
            tmGaussian2D.setValueAt("X Mean [pixels]", 1, 0);
            tmGaussian2D.setValueAt("Y Mean [pixels]", 2, 0);
            tmGaussian2D.setValueAt("STD X [pixels]", 3, 0);
            tmGaussian2D.setValueAt("STD Y [pixels]", 4, 0);
            tmGaussian2D.setValueAt("rotation [deg]", 5, 0);
            tmGaussian2D.setValueAt("amplitude", 6, 0);
            tmGaussian2D.setValueAt("constant", 7, 0);
            
            tmGaussian2D.setValueAt("Image width [pixels]", 8, 0);
            tmGaussian2D.setValueAt("Image height [pixels]", 9, 0);            
            tmGaussian2D.setValueAt("ROI X [pixels]", 10, 0);
            tmGaussian2D.setValueAt("ROI Y [pixels]", 11, 0);
            tmGaussian2D.setValueAt("ROI width [pixels]", 12, 0);
            tmGaussian2D.setValueAt("ROI height [pixels]", 13, 0);
            tmGaussian2D.setValueAt("threshold", 14, 0);

            JTable gaussianTable2D = new JTable(tmGaussian2D);
            gaussianTable2D.setDefaultRenderer(Object.class, new CellRenderer(new int[] { 0 }));
            gaussian2DPanel.add(gaussianTable2D, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                    0), 0, 0));
            gaussian2DPanel.setBorder(new LineBorder(Color.BLACK));
        }
        return gaussian2DPanel;
    }
    
    

    /**
     * Records the name and shows each panel only when the image is an instance of that panel's
     * type. The four checks are independent, so an image that is an instance of more than one of
     * these types makes more than one panel visible.
     */
    private void restructure(final AnalysisImage image) {
        type = image.getName();
        getGaussianPanel().setVisible(image instanceof AImage);
        getGaussian2DPanel().setVisible(image instanceof AbstractGaussianImage);
        getInterferometerPanel().setVisible(image instanceof IFMImage);
        getDoubleInterferometerPanel().setVisible(image instanceof DIFMImage);
        
    }

    /**
     * Entry point for new results: null blanks all value cells; otherwise panel visibility is
     * updated if needed and one fill method writes the values.
     */
    public void setData(final AnalysisImage aImage) {

        if (aImage == null) {
            clearData();
            return;
        }

        // restructure runs only when the image name differs from the stored one. type starts as
        // null, so the first image always restructures. If the image name is null, every call
        // restructures again.
        if ((type == null) || !type.equals(aImage.getName())) {
            restructure(aImage);
        }

        // The first matching instanceof wins, in the order AImage, IFMImage, DIFMImage, then
        // AbstractGaussianImage; an image of none of these types gets no values written.
        if (aImage instanceof AImage) {
            setGaussian((AImage) aImage);
        } else if (aImage instanceof IFMImage) {
            setInterferometer((IFMImage) aImage);
        } else if (aImage instanceof DIFMImage) {
            setDoubleInterferometer((DIFMImage) aImage);
        } else if( aImage instanceof AbstractGaussianImage ) {
        	setGaussian2D((AbstractGaussianImage) aImage);
        }
    }

    /**
     * Fills both double interferometer tables. Each orientation branch decides which axis goes
     * into which value column and whether PSinc and PCos (rows 4 and 6) show as ROI size minus
     * value; the other fit values are copied as they are. An orientation that matches no branch
     * leaves those cells with their previous contents, and only the threshold, written after the
     * branches, changes.
     */
    private void setDoubleInterferometer(final DIFMImage image) {
        // NoChange: X values in column 1, Y values in column 2, and image size and ROI in their
        // native order.
        if (orientation == ImageOrientation.NoChange) {
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantX()), 1, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeX()), 2, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincX()), 3, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPsincX()), 4, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosX()), 5, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPcosX()), 6, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisX()), 7, 1);
            
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantY()), 1, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeY()), 2, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincY()), 3, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPsincY()), 4, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosY()), 5, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPcosY()), 6, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisY()), 7, 2);
            
            // Image dimensions and ROI are stored as returned, without formatting, and the
            // renderer shows them through toString.
            tmDoubleInterferometer2C.setValueAt(image.getImageW(), 1, 1);
            tmDoubleInterferometer2C.setValueAt(image.getImageH(), 2, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiX(), 3, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiY(), 4, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiW(), 5, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiH(), 6, 1);
            
        }
        else if (orientation == ImageOrientation.RotationBy90CW) {
            // Quarter turn clockwise: Y moves to column 1 with PSinc and PCos mirrored against the
            // ROI height, so RoiH 200 and PsincY 40 show as 160.0000, while X moves unmirrored to
            // column 2.
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantY()), 1, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeY()), 2, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincY()), 3, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiH() - image.getPsincY()), 4, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosY()), 5, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiH() - image.getPcosY()), 6, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisY()), 7, 1);
            
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantX()), 1, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeX()), 2, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincX()), 3, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPsincX()), 4, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosX()), 5, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPcosX()), 6, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisX()), 7, 2);
            
            // Width with height, ROI X with Y, and ROI width with height swap so the rows describe
            // the rotated image.
            tmDoubleInterferometer2C.setValueAt(image.getImageH(), 1, 1);
            tmDoubleInterferometer2C.setValueAt(image.getImageW(), 2, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiY(), 3, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiX(), 4, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiH(), 5, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiW(), 6, 1);
            
        }
        else if (orientation ==ImageOrientation.RotationBy180) {
            // Half turn: each axis stays in its column, but both are mirrored, X against ROI width
            // and Y against ROI height; image data is not swapped.
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantX()), 1, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeX()), 2, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincX()), 3, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiW() - image.getPsincX()), 4, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosX()), 5, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiW() - image.getPcosX()), 6, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisX()), 7, 1);
            
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantY()), 1, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeY()), 2, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincY()), 3, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiH() - image.getPsincY()), 4, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosY()), 5, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiH() - image.getPcosY()), 6, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisY()), 7, 2);
            
            tmDoubleInterferometer2C.setValueAt(image.getImageW(), 1, 1);
            tmDoubleInterferometer2C.setValueAt(image.getImageH(), 2, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiX(), 3, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiY(), 4, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiW(), 5, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiH(), 6, 1);
            
        }
        else if (orientation ==ImageOrientation.RotationBy90CCW) {
            // Quarter turn counterclockwise: Y goes to column 1 unmirrored and X to column 2
            // mirrored against ROI width, the reverse of the clockwise case; image data swaps as
            // it does for clockwise.
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantY()), 1, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeY()), 2, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincY()), 3, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPsincY()), 4, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosY()), 5, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getPcosY()), 6, 1);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisY()), 7, 1);
            
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getConstantX()), 1, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAmplitudeX()), 2, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAsincX()), 3, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiW() - image.getPsincX()), 4, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getAcosX()), 5, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getRoiW() - image.getPcosX()), 6, 2);
            tmDoubleInterferometer3C.setValueAt(hdf.format(image.getVisX()), 7, 2);
            
            tmDoubleInterferometer2C.setValueAt(image.getImageH(), 1, 1);
            tmDoubleInterferometer2C.setValueAt(image.getImageW(), 2, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiY(), 3, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiX(), 4, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiH(), 5, 1);
            tmDoubleInterferometer2C.setValueAt(image.getRoiW(), 6, 1);
        }
        // The threshold is written for every orientation, with one decimal place.
        tmDoubleInterferometer2C.setValueAt(df.format(image.getThreshold()), 7, 1);
    }

    /**
     * Fills the single interferometer table from the Y fit values only. The orientation branches
     * write only PSinc (row 4), PCos (row 6) and the image data rows; the remaining fit rows and
     * the threshold are written after the branches for every orientation.
     */
    private void setInterferometer(final IFMImage image) {
        if (orientation == ImageOrientation.NoChange) {
            tmInterferometer2C.setValueAt(hdf.format(image.getPsincY()), 4, 1);
            tmInterferometer2C.setValueAt(hdf.format(image.getPcosY()), 6, 1);
            tmInterferometer2C.setValueAt(image.getImageW(), 9, 1);
            tmInterferometer2C.setValueAt(image.getImageH(), 10, 1);
            tmInterferometer2C.setValueAt(image.getRoiX(), 11, 1);
            tmInterferometer2C.setValueAt(image.getRoiY(), 12, 1);
            tmInterferometer2C.setValueAt(image.getRoiW(), 13, 1);
            tmInterferometer2C.setValueAt(image.getRoiH(), 14, 1);
        
        }
        else if (orientation == ImageOrientation.RotationBy90CW) {            
            // The clockwise and counterclockwise branches are identical. The mirror length depends
            // on isVertical: a vertical image uses ROI width, otherwise ROI height. For example,
            // vertical with RoiW 320 and PsincY 100 shows 220.0000.
            tmInterferometer2C.setValueAt(hdf.format((image.isVertical() ? image.getRoiW() : image.getRoiH()) - image.getPsincY()), 4, 1);
            tmInterferometer2C.setValueAt(hdf.format((image.isVertical() ? image.getRoiW() : image.getRoiH()) - image.getPcosY()), 6, 1);
            
            tmInterferometer2C.setValueAt(image.getImageH(), 9, 1);
            tmInterferometer2C.setValueAt(image.getImageW(), 10, 1);
            tmInterferometer2C.setValueAt(image.getRoiY(), 11, 1);
            tmInterferometer2C.setValueAt(image.getRoiX(), 12, 1);
            tmInterferometer2C.setValueAt(image.getRoiH(), 13, 1);
            tmInterferometer2C.setValueAt(image.getRoiW(), 14, 1);
        }
        else if (orientation == ImageOrientation.RotationBy180) {
            
            // The half turn mirrors against the opposite dimension from the quarter turns, ROI
            // height when vertical and ROI width otherwise, and keeps the image data unswapped.
            tmInterferometer2C.setValueAt(hdf.format((image.isVertical() ? image.getRoiH() : image.getRoiW()) - image.getPsincY()), 4, 1);
            tmInterferometer2C.setValueAt(hdf.format((image.isVertical() ? image.getRoiH() : image.getRoiW()) - image.getPcosY()), 6, 1);
            tmInterferometer2C.setValueAt(image.getImageW(), 9, 1);
            tmInterferometer2C.setValueAt(image.getImageH(), 10, 1);
            tmInterferometer2C.setValueAt(image.getRoiX(), 11, 1);
            tmInterferometer2C.setValueAt(image.getRoiY(), 12, 1);
            tmInterferometer2C.setValueAt(image.getRoiW(), 13, 1);
            tmInterferometer2C.setValueAt(image.getRoiH(), 14, 1);
        }
        else if (orientation == ImageOrientation.RotationBy90CCW) {
            tmInterferometer2C.setValueAt(hdf.format((image.isVertical() ? image.getRoiW() : image.getRoiH()) - image.getPsincY()), 4, 1);
            tmInterferometer2C.setValueAt(hdf.format((image.isVertical() ? image.getRoiW() : image.getRoiH()) - image.getPcosY()), 6, 1);
            
            tmInterferometer2C.setValueAt(image.getImageH(), 9, 1);
            tmInterferometer2C.setValueAt(image.getImageW(), 10, 1);
            tmInterferometer2C.setValueAt(image.getRoiY(), 11, 1);
            tmInterferometer2C.setValueAt(image.getRoiX(), 12, 1);
            tmInterferometer2C.setValueAt(image.getRoiH(), 13, 1);
            tmInterferometer2C.setValueAt(image.getRoiW(), 14, 1);
        }
        
        // Rows that do not depend on orientation, written even when the orientation matches no
        // branch above.
        tmInterferometer2C.setValueAt(hdf.format(image.getConstantY()), 1, 1);
        tmInterferometer2C.setValueAt(hdf.format(image.getAmplitudeY()), 2, 1);
        tmInterferometer2C.setValueAt(hdf.format(image.getAsincY()), 3, 1);
        tmInterferometer2C.setValueAt(hdf.format(image.getAcosY()), 5, 1);
        tmInterferometer2C.setValueAt(hdf.format(image.getVisY()), 7, 1);        
        tmInterferometer2C.setValueAt(df.format(image.getThreshold()), 15, 1);
    }

    /**
     * Fills the Gaussian projection table with "statistic / fit" pairs per axis and the 2D table.
     * Mean positions are mirrored against the full image size, not the ROI, while STD, amplitude,
     * constant and slope are only moved between columns.
     */
    private void setGaussian(final AImage image) {
        // NoChange: X pairs in column 1, Y pairs in column 2.
        if (orientation == ImageOrientation.NoChange) {
            tmGaussian3C.setValueAt(df.format(image.getMeanX()) + " / " + df.format(image.getMeanXFit()), 1, 1);
            tmGaussian3C.setValueAt(df.format(image.getMeanY()) + " / " + df.format(image.getMeanYFit()), 1, 2);
            tmGaussian3C.setValueAt(df.format(image.getStdX()) + " / " + df.format(image.getStdXFit()), 2, 1);
            tmGaussian3C.setValueAt(df.format(image.getStdY()) + " / " + df.format(image.getStdYFit()), 2, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeX()) + " / " + df.format(image.getAmplitudeXFit()), 3, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeY()) + " / " + df.format(image.getAmplitudeYFit()), 3, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstX()) + " / " + df.format(image.getConstXFit()), 4, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstY()) + " / " + df.format(image.getConstYFit()), 4, 2);
            // The slope row has no statistic value; its left part is always a formatted zero, so
            // it reads 0.0 / followed by the fitted slope.
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeXFit()), 5, 1);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeYFit()), 5, 2);
            tmGaussian2C.setValueAt(image.getImageW(), 7, 1);
            tmGaussian2C.setValueAt(image.getImageH(), 8, 1);
            tmGaussian2C.setValueAt(image.getRoiX(), 9, 1);
            tmGaussian2C.setValueAt(image.getRoiY(), 10, 1);
            tmGaussian2C.setValueAt(image.getRoiW(), 11, 1);
            tmGaussian2C.setValueAt(image.getRoiH(), 12, 1);
        
        }
        else if (orientation == ImageOrientation.RotationBy90CW) {
            // Clockwise: the X column shows the Y mean mirrored against image height, so ImageH
            // 480 and MeanY 100 give 380.0, and the Y column shows the unmirrored X mean.
            tmGaussian3C.setValueAt(df.format(image.getImageH() - image.getMeanY()) + " / " + df.format(image.getImageH() - image.getMeanYFit()), 1, 1);
            tmGaussian3C.setValueAt(df.format(image.getMeanX()) + " / " + df.format(image.getMeanXFit()), 1, 2);
            tmGaussian3C.setValueAt(df.format(image.getStdY()) + " / " + df.format(image.getStdYFit()), 2, 1);
            tmGaussian3C.setValueAt(df.format(image.getStdX()) + " / " + df.format(image.getStdXFit()), 2, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeY()) + " / " + df.format(image.getAmplitudeYFit()), 3, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeX()) + " / " + df.format(image.getAmplitudeXFit()), 3, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstY()) + " / " + df.format(image.getConstYFit()), 4, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstX()) + " / " + df.format(image.getConstXFit()), 4, 2);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeYFit()), 5, 1);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeXFit()), 5, 2);
            // Image size and ROI swap width with height and X with Y to match the rotated view.
            tmGaussian2C.setValueAt(image.getImageH(), 7, 1);
            tmGaussian2C.setValueAt(image.getImageW(), 8, 1);
            tmGaussian2C.setValueAt(image.getRoiY(), 9, 1);
            tmGaussian2C.setValueAt(image.getRoiX(), 10, 1);
            tmGaussian2C.setValueAt(image.getRoiH(), 11, 1);
            tmGaussian2C.setValueAt(image.getRoiW(), 12, 1);
        }
        else if (orientation == ImageOrientation.RotationBy180) {
            // Half turn mirrors both means, X against image width and Y against image height, and
            // leaves every other value in place.
            tmGaussian3C.setValueAt(df.format(image.getImageW() - image.getMeanX()) + " / " + df.format(image.getImageW() - image.getMeanXFit()), 1, 1);
            tmGaussian3C.setValueAt(df.format(image.getImageH() - image.getMeanY()) + " / " + df.format(image.getImageH() - image.getMeanYFit()), 1, 2);
            tmGaussian3C.setValueAt(df.format(image.getStdX()) + " / " + df.format(image.getStdXFit()), 2, 1);
            tmGaussian3C.setValueAt(df.format(image.getStdY()) + " / " + df.format(image.getStdYFit()), 2, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeX()) + " / " + df.format(image.getAmplitudeXFit()), 3, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeY()) + " / " + df.format(image.getAmplitudeYFit()), 3, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstX()) + " / " + df.format(image.getConstXFit()), 4, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstY()) + " / " + df.format(image.getConstYFit()), 4, 2);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeXFit()), 5, 1);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeYFit()), 5, 2);
            tmGaussian2C.setValueAt(image.getImageW(), 7, 1);
            tmGaussian2C.setValueAt(image.getImageH(), 8, 1);
            tmGaussian2C.setValueAt(image.getRoiX(), 9, 1);
            tmGaussian2C.setValueAt(image.getRoiY(), 10, 1);
            tmGaussian2C.setValueAt(image.getRoiW(), 11, 1);
            tmGaussian2C.setValueAt(image.getRoiH(), 12, 1);
        }
        else if (orientation == ImageOrientation.RotationBy90CCW) {
            // Counterclockwise: the X column shows the unmirrored Y mean, and the Y column shows
            // the X mean mirrored against image width.
            tmGaussian3C.setValueAt(df.format(image.getMeanY()) + " / " + df.format(image.getMeanYFit()), 1, 1);
            tmGaussian3C.setValueAt(df.format(image.getImageW() - image.getMeanX()) + " / " + df.format(image.getImageW() - image.getMeanXFit()), 1, 2);
            tmGaussian3C.setValueAt(df.format(image.getStdY()) + " / " + df.format(image.getStdYFit()), 2, 1);
            tmGaussian3C.setValueAt(df.format(image.getStdX()) + " / " + df.format(image.getStdXFit()), 2, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeY()) + " / " + df.format(image.getAmplitudeYFit()), 3, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewAmplitudeX()) + " / " + df.format(image.getAmplitudeXFit()), 3, 2);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstY()) + " / " + df.format(image.getConstYFit()), 4, 1);
            tmGaussian3C.setValueAt(df.format(image.getSideViewConstX()) + " / " + df.format(image.getConstXFit()), 4, 2);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeYFit()), 5, 1);
            tmGaussian3C.setValueAt(df.format(0) + " / " + df.format(image.getSlopeXFit()), 5, 2);
            tmGaussian2C.setValueAt(image.getImageH(), 7, 1);
            tmGaussian2C.setValueAt(image.getImageW(), 8, 1);
            tmGaussian2C.setValueAt(image.getRoiY(), 9, 1);
            tmGaussian2C.setValueAt(image.getRoiX(), 10, 1);
            tmGaussian2C.setValueAt(image.getRoiH(), 11, 1);
            tmGaussian2C.setValueAt(image.getRoiW(), 12, 1);
        }
        
        // The 2D fit results and threshold are written the same way for every orientation; the
        // rotation angle is shown as delivered, not adjusted for the orientation.
        tmGaussian2C.setValueAt(df.format(image.getStdA()), 1, 1);
        tmGaussian2C.setValueAt(df.format(image.getStdB()), 2, 1);
        tmGaussian2C.setValueAt(df.format(image.getAngle2D()), 3, 1);
        tmGaussian2C.setValueAt(df.format(image.getAmplitude2D()), 4, 1);
        tmGaussian2C.setValueAt(df.format(image.getConst2D()), 5, 1);
        tmGaussian2C.setValueAt(df.format(image.getThreshold()), 13, 1);
    }
    
    /**
     * Fills the Gaussian 2D table directly; orientation is ignored here, so the values always
     * appear in the image's own axes.
     */
    private void setGaussian2D(AbstractGaussianImage image) {
        tmGaussian2D.setValueAt(df.format(image.getMeanX()), 1, 1);
        tmGaussian2D.setValueAt(df.format(image.getMeanY()), 2, 1);
        tmGaussian2D.setValueAt(df.format(image.getStdX()), 3, 1);
        tmGaussian2D.setValueAt(df.format(image.getStdY()), 4, 1);
        tmGaussian2D.setValueAt(df.format(image.getAngle2D()), 5, 1);
        tmGaussian2D.setValueAt(df.format(image.getAmplitude2D()), 6, 1);
        tmGaussian2D.setValueAt(df.format(image.getConst2D()), 7, 1);
        
        tmGaussian2D.setValueAt(image.getImageW(), 8, 1);
        tmGaussian2D.setValueAt(image.getImageH(), 9, 1);
        tmGaussian2D.setValueAt(image.getRoiX(), 10, 1);
        tmGaussian2D.setValueAt(image.getRoiY(), 11, 1);
        tmGaussian2D.setValueAt(image.getRoiW(), 12, 1);
        tmGaussian2D.setValueAt(image.getRoiH(), 13, 1);
        tmGaussian2D.setValueAt(df.format(image.getThreshold()), 14, 1);
    }

    /**
     * Sets every value cell to null so the tables show blanks, while the column 0 labels and the
     * heading rows keep their text. IntStream.range excludes its end, so range(1, 6) covers rows 1
     * to 5. type is not reset, so a later setData with the same image name keeps the current panel
     * visibility.
     */
    public void clearData() {
        IntStream.range(1, 6).forEach( i-> tmGaussian3C.setValueAt(null, i, 1 ) );
        IntStream.range(1, 6).forEach( i-> tmGaussian3C.setValueAt(null, i, 2 ) );
        
        // Rows 6 and 8 are the embedded headings of these two tables; filtering them out keeps
        // their VALUE text in column 1.
        IntStream.range(1, 14).filter( i-> i != 6 ).forEach( i-> tmGaussian2C.setValueAt(null, i, 1 ) );
        IntStream.range(1, 16).filter( i-> i != 8 ).forEach( i-> tmInterferometer2C.setValueAt(null, i, 1 ) );
        
        // Row 0 of each double interferometer table is its only heading, so rows 1 to 7 are all
        // value rows.
        IntStream.range(1, 8).forEach( i-> tmDoubleInterferometer3C.setValueAt(null, i, 1 ) );
        IntStream.range(1, 8).forEach( i-> tmDoubleInterferometer3C.setValueAt(null, i, 2 ) );
        IntStream.range(1, 8).forEach( i-> tmDoubleInterferometer2C.setValueAt(null, i, 1 ) );
        
        // Rows 1 to 14 cover every value row of the Gaussian 2D table, whose only heading is row
        // 0.
        IntStream.range(1, 15).forEach( i-> tmGaussian2D.setValueAt(null, i, 1 ) );
        
    }
}
