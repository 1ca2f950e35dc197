package de.pellerio.acop.video.timageio;

import com.sun.imageio.plugins.png.PNGMetadata;

/**
 * The PNG metadata of the JDK's PNG writer, whose chunk fields (tEXt, tIME, sBIT, pHYs, unknown
 * chunks) {@link TImageMetadata} fills.
 */
public class TPNGMetadata extends PNGMetadata {
}
