/*
 * Shows the current image of an archived image channel, with a centred timestamp label above it.
 * setChannel moves this panel's property listener to the new channel and draws that channel's
 * image at once. Later "image" events redraw the video and "actualDataTimestamp" events update the
 * label on the Swing thread. A null or non-image channel only detaches; the last image is not
 * cleared.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.acop.video.AcopVideo;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.types.IMAGE;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ArchiveVideo extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = -4058831873572297265L;

    private AcopVideo video;
    private ArchiverChannel channel;
    private JLabel timestampLabel = new JLabel();

    public ArchiveVideo() {
        super(new BorderLayout());
        timestampLabel.setHorizontalAlignment(SwingConstants.CENTER);
        video = new AcopVideo();
        add(timestampLabel, BorderLayout.NORTH);
        add(video, BorderLayout.CENTER);
    }

    public void setChannel(ArchiverChannel channel) {
        // Detach first so the replaced channel stops updating this panel.
        if (this.channel != null) {
            this.channel.removePropertyChangeListener(this);
        }
        if (channel != null && channel.isImage()) {
            channel.addPropertyChangeListener(this);
            this.channel = channel;
            video.updateValue(channel.getImage());
        } else {
            this.channel = null;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String prop = evt.getPropertyName();
        if ("image".equals(prop)) {
            video.updateValue((IMAGE) evt.getNewValue());
        } else if ("actualDataTimestamp".equals(prop)) {
            // Unboxing expects a non-null Long; the label change is queued on the Swing thread,
            // which Swing components require.
            long time = (Long) evt.getNewValue();
            Utilities.executeOnSwingThread(() -> timestampLabel.setText(Utilities.formatFull(new Date(time))));
        }
    }

}
