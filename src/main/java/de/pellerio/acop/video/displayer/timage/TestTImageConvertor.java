/*
 * Round-trips an image between the tine and AWT formats for a visual check. The file is loaded
 * into an IMAGE and converted to a BufferedImage. A grayscale copy is rebuilt into an IMAGE with
 * the original's frame and source headers, converted back, and shown in a window.
 */
package de.pellerio.acop.video.displayer.timage;

import de.pellerio.acop.video.displayer.ImageParser;
import de.pellerio.tine.types.IMAGE;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class TestTImageConvertor {

	public static void main(String[] args) {
		
		TestTImageConvertor app = new TestTImageConvertor();
		
		try {
			// Any exception from the round trip is caught and its stack trace printed, so main
			// never throws.
			app.test();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	private void test() throws Exception{
		IMAGE timage = new IMAGE();
		ImageParser.loadImageFile("splash.png", timage);
		
	    java.awt.Image image = TImageConverter.parseTineImage(timage, false);
		
	    BufferedImage bi = TImageUtils.toBufferedImage(image);
	    
	    int[] rgbArray = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	    TImageUtils.toRawBytes(bi, "jpeg");
	    
	    System.out.println ("<<< jdoe >>> Transfer type: " + bi.getColorModel().getTransferType());
	    System.out.println ("<<< jdoe >>> Image type: " + bi.getType());
	    // Concatenating an int array prints its type and identity hash, not the pixel values.
	    System.out.println ("<<< jdoe >>> rgbArray: " + rgbArray);
	    
	    BufferedImage biGray = TImageUtils.convertToGrayscale(bi);
	    int[] rgbArrayGray = biGray.getRGB(0, 0, biGray.getWidth(), biGray.getHeight(), null, 0, biGray.getWidth());
	    System.out.println ("<<< jdoe >>> biGray Transfer type: " + biGray.getColorModel().getTransferType());
	    System.out.println ("<<< jdoe >>> biGray Image type: " + biGray.getType());
	    System.out.println ("<<< jdoe >>> rgbArrayGray: " + rgbArrayGray);
	    
		IMAGE parsedIMAGE = TImageConverter.parseBufferedImage(biGray, timage.getFrameHeader(), timage.getSourceHeader());
		
		java.awt.Image image2 = TImageConverter.parseTineImage(parsedIMAGE, false);
		BufferedImage bi2 = TImageUtils.toBufferedImage(image2);
		
	    MyPanel panel = new MyPanel(bi2);
	    JFrame frame = new JFrame("Test");
	    // Closing the window ends the JVM; otherwise the Swing thread would keep it running.
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    frame.add(panel);
	    frame.setSize(1024, 800);
	    frame.setVisible(true);
	    
	}

}
