/*
 * Grabs a rectangle of the default screen as an image through java.awt.Robot, returning null
 * instead of throwing when no Robot can be created.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Diese Klasse dient der Erzeugung von Screenshots eines Bildschirmbereichs.
 *
 */
public class mstSnapshot {

    public BufferedImage captureWindow(final int x, final int y, final int width, final int height) {
        Robot robot;
        BufferedImage bi = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice screen = ge.getDefaultScreenDevice();
        try {
            robot = new Robot(screen);
            // Coordinates refer to the default screen device; a zero or negative width or height
            // makes createScreenCapture throw IllegalArgumentException, which is not caught here.
            bi = robot.createScreenCapture(new Rectangle(x, y, width, height));
        } catch (AWTException e1) {
            e1.printStackTrace();
        }
        return bi;
    }
}
