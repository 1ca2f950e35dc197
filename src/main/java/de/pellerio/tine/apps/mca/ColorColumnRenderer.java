/*
 * Table cell renderer that paints a channel's colour as the cell background with no text. When the
 * channel has an active annotation outside the visible area, it also draws a white "i" marker and
 * a tooltip with the annotation time and text. The renderer registers itself as the annotation
 * callback. If an annotation is not ready while painting, annotationLoaded fills in the tooltip
 * later, but only for the channel that was rendered most recently with an annotation.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ColorColumnRenderer extends DefaultTableCellRenderer implements TableCellRenderer, AnnotationCallback {

    private static final long serialVersionUID = 1L;
    private static Font ANNOTATION_FONT;
    private static final String ANNOTATION_STRING = "i";

    static {
        try {
            // If creating this font throws, a bold monospaced fallback of the same size is used
            // instead.
            ANNOTATION_FONT = new Font("Monotype Corsiva", Font.BOLD, 15);
        } catch (Exception e) {
            ANNOTATION_FONT = new Font("Courier", Font.BOLD, 15);
        }
    }

    /**
     * Day.month and time of day, without a year.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM HH:mm:ss");
    /**
     * Last channel rendered with an annotation; only loads for this channel update the tooltip.
     */
    private AnnotatedChannel channel;

    @Override
    public void annotationLoaded(AnnotatedChannel annotatedChannel, double timestamp, String data, String error) {
        if (channel == annotatedChannel) {
            setToolTipText(formatter.format(new Date(Utilities.toUTC(timestamp))) + ": " + data);
        }
    }

    @Override
    public void annotationStoreError(AnnotatedChannel c, double timestmap, String errorMessage) {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        AnnotatedChannel annotatedChannel = (AnnotatedChannel) value;
        // An empty string is passed so the cell shows no text unless the annotation marker is set
        // below.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

        // The renderer component is reused for every cell, so colour and tooltip are reset before
        // each cell is set up.
        label.setForeground(Color.BLACK);
        label.setToolTipText(null);
        label.setBackground(annotatedChannel.getColor());
        double annotation = annotatedChannel.getOffscreenActiveAnnotation();

        // NaN means there is no annotation outside the visible area, so a plain colour swatch is
        // drawn.
        if (!Double.isNaN(annotation)) {
            label.setForeground(Color.WHITE);
            label.setText(ANNOTATION_STRING);
            label.setFont(ANNOTATION_FONT);
            channel = annotatedChannel;

            AnnotatedChannel.AnnotationWrapper wrapper = annotatedChannel.getAnnotation(annotation, this);

            // A missing wrapper or a zero timestamp means the annotation is not available yet; the
            // tooltip then waits for annotationLoaded.
            if (wrapper != null && wrapper.timestamp != 0) {
                label.setToolTipText(formatter.format(new Date(Utilities.toUTC(wrapper.timestamp))) + ": " + wrapper.data);
            }
        }

        return label;
    }
}
