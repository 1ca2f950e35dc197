package de.pellerio.acop.video;

import de.pellerio.acop.video.analysis.AnalysisData;
import de.pellerio.acop.video.analysis.BesselJ;
import de.pellerio.acop.video.analysis.gaussian.Gaussian2DAnalysisData;
import de.pellerio.acop.video.analysis.gaussian.GaussianAnalysisData;
import de.pellerio.acop.video.analysis.interferometer.InterferometerAnalysisData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * Panel that draws one side profile, with optional statistical and fitted curves over the region
 * of interest. When horizontalOrientation is false, the x and y coordinates are swapped so that
 * the profile index runs downwards.
 */
public class SideProfileDisplayer extends JPanel {

    private static final long serialVersionUID = 1L;

    private boolean horizontalOrientation = true;

    // data
    private double[] profile = null; // y-values of the current profile 
    private double[] statisticalProfile = null; // y-values of the statistical
    // data
    private double[] fittedProfile = null; // y-values of the fitted data

    private double max, min; // values of min and max
    // of all arrays: profile
    // statisticalProfile and fittedProfile
    
    private double canvasStart = 0.0;
    private double canvasSize = 0.0;

    private int roiStart = -1; // start of the roi
    private int roiLength = -1; // length of the roi

    private double roi1 = Double.NaN;// left border of roi which is selecting at
    // the moment
    private double roi2 = Double.NaN;// right border of roi which is selecting
    // at the moment

    private boolean displayStatistics = true;
    /**
     * Guards the profile arrays and the roi bounds shared between setData and drawProfile; min and
     * max are written outside it.
     */
    private Object mutex = new Object();

    public SideProfileDisplayer(boolean horizontalOrientation) {
	this.horizontalOrientation = horizontalOrientation;
	setBackground(Definitions.getBackgroundColor());
    }
    
    /**
     * Null data is ignored and the previous picture stays. Data of any other type changes only the
     * profile and roi, and keeps the old curves and min/max.
     */
    public void setData(AnalysisData data) {
	if (data == null) {
	    return;
	}
	
	synchronized (mutex) {
	    this.profile = data.profile;
	    this.roiStart = data.roiStart;
	    this.roiLength = data.roiLength;
	}
	
	// This check runs after the new profile and roi are stored. If it throws, the display keeps
	// the new profile with the statistical and fitted arrays of the previous call.
	if ((roiStart < 0) || (roiLength < 0) || (roiStart + roiLength > profile.length)) {
	    throw new IllegalStateException("Illegal region of interest!");
	}

	// For gaussian analysis instance of GaussianAnalysisData contains all information
	if (data instanceof GaussianAnalysisData) {
	    setGaussian((GaussianAnalysisData) data);
	}
	else if (data instanceof InterferometerAnalysisData) {
	    setInterferometer((InterferometerAnalysisData) data);
	}
	else if (data instanceof Gaussian2DAnalysisData) {
	    setGaussian2D((Gaussian2DAnalysisData) data);
	}
	
	repaint();
    }
    
    /**
     * Both curves are evaluated at absolute sample positions roiStart + i, so mean and meanFit are
     * in full-profile coordinates. With roiStart = 10, entry 0 is the value at x = 10. The fit
     * adds a linear term slopeFit * x.
     */
    private void setGaussian(GaussianAnalysisData data) {
	double[] statProfile = new double[roiLength];
	double[] fitProfile = null;
	
	double amplitude  = data.amplitude;
	double std        = data.std;
	double mean       = data.mean;
	double constant   = data.constant;
	
	if (data.drawFit) {
	    double amplitudeFit  = data.amplitudeFit;
	    double stdFit        = data.stdFit;
	    double meanFit       = data.meanFit;
	    double constantFit   = data.constantFit;
	    double slopeFit      = data.slopeFit;
	
	    fitProfile = new double[roiLength];
	
	    for (int i = 0; i < roiLength; i++) {
		statProfile[i] = amplitude
			* Math.exp(-(((roiStart + i) - mean) * ((roiStart + i) - mean))
				/ (2 * std * std)) + constant;
		
		fitProfile[i] = amplitudeFit
			* Math.exp(-(((roiStart + i) - meanFit) * ((roiStart + i) - meanFit))
				/ (2 * stdFit * stdFit)) + constantFit
				+ (roiStart + i) * slopeFit;
	    }
	}
	else {
	    for (int i = 0; i < roiLength; i++) {
		statProfile[i] = amplitude
			* Math.exp(-(((roiStart + i) - mean) * ((roiStart + i) - mean))
				/ (2 * std * std)) + constant;
	    }
	}
	
	// Calculating the values of min and max of
	// all arrays: profile, statisticalProfile and fittedProfile
	min = Double.MAX_VALUE;
	// -Double.MAX_VALUE, because Double.MIN_VALUE is the smallest positive double and would break
	// the search for profiles that are entirely negative.
	max = -Double.MAX_VALUE;
	
	// looking for minimum and maximum in array
	{
	    for (int i = 0; i < profile.length; i++) {
		if (profile[i] < min) {
		    min = profile[i];
		}
		if (profile[i] > max) {
		    max = profile[i];
		}
	    }
	    
	    // min and max span the whole profile plus the roi curves, so all curves share one vertical
	    // scale.
	    if (data.drawFit) {
		for (int i = 0; i < roiLength; i++) {
		    if (statProfile[i] < min) {
			min = statProfile[i];
		    }
		    if (statProfile[i] > max) {
			max = statProfile[i];
		    }
		
		    if (fitProfile[i] < min) {
			min = fitProfile[i];
		    }
		    if (fitProfile[i] > max) {
			max = fitProfile[i];
		    }
		}
	    }
	    else {
		for (int i = 0; i < roiLength; i++) {
		    if (statProfile[i] < min) {
			min = statProfile[i];
		    }
		    if (statProfile[i] > max) {
			max = statProfile[i];
		    }
		}
	    }
	}
	
	// update the data, profile was set at the beginning
	synchronized (mutex) {
	    if (data.drawFit) {
		this.fittedProfile = fitProfile;
		this.statisticalProfile = statProfile;
	    }
	    else {
		this.statisticalProfile = statProfile;
		this.fittedProfile = null;
	    }
	}
    }
    
    /**
     * The amplitude is the range of the measured profile, and the curve is lifted by its minimum.
     * With min = 5, max = 25 and constant = 0, the peak at x = mean is 20 + 0 + 5 = 25.
     */
    private void setGaussian2D(Gaussian2DAnalysisData data) {
	// calculate min and max of the current profile
	min = Double.MAX_VALUE;
	max = -Double.MAX_VALUE;
	
	for (int i = 0; i < profile.length; i++) {
	    if (profile[i] < min) {
		min = profile[i];
	    }
	    if (profile[i] > max) {
		max = profile[i];
	    }
	}
	
	// calculate fit values
	double[] fitProfile = null;
	
	if (data.drawFit) {
	    double amplitudeFit  = max - min;
	    double stdFit        = data.std;
	    double meanFit       = data.mean;
	    double constantFit   = data.constant;
	    // Shadows the field, which setData copied from this same value.
	    int roiStart         = data.roiStart; 
	
	    fitProfile = new double[roiLength];
	
	    for (int i = 0; i < roiLength; i++) {
		fitProfile[i] = amplitudeFit
			* Math.exp(-(((roiStart + i) - meanFit) * ((roiStart + i) - meanFit))
				/ (2 * stdFit * stdFit)) + constantFit + min;
	    }
	}
	
	// Calculating min and max of the current profile and fit data
	if (data.drawFit) {
	    for (int i = 0; i < roiLength; i++) {
		if (fitProfile[i] < min) {
		    min = fitProfile[i];
		}
		if (fitProfile[i] > max) {
		    max = fitProfile[i];
		}
	    }
	}
	
	// update the data, profile was set at the beginning
	synchronized (mutex) {
	    statisticalProfile = null; // in this case we have no statistical data
	    if (data.drawFit) {
		this.fittedProfile = fitProfile;
	    }
	    else {
		this.fittedProfile = null;
	    }
	}
    }
    
    /**
     * Returns true for an empty argument list.
     */
    private static boolean isNotNaN(double ... values) {
	for (double val : values) {
	    if (Double.isNaN(val)) return false;
	}
	return true;
    }
    
    /**
     * Sinc-squared envelope times a (1 + vis * cos) fringe term, evaluated at positions i relative
     * to the roi start. When the orientations differ or a parameter is NaN, the array stays all
     * zeros. Those zeros still enter min/max and are drawn as the fit.
     */
    private void setInterferometer(InterferometerAnalysisData data) {
	
	double[] fitProfile = null;
	
	if (data.drawFit) {
	
	    fitProfile = new double[roiLength];
	
	    if ( (data.isVertical && !data.isInterferometerVertical) ||
	         (!data.isVertical && data.isInterferometerVertical) ) {
	        //nothing
	    }
	    else {
	        final double bg   = data.constant;
	        final double amp  = data.amplitude;
	        final double asinc = data.asinc;
	        final double psinc = data.psinc;
	        final double acos  = data.acos;
	        final double pcos  = data.pcos;
	        final double vis   = data.vis;
	        
		if (isNotNaN(bg, amp, asinc, psinc, acos, pcos, vis)) {
		    if (data.useBesselFunction) {
		        // envelope uses the Bessel function J1 instead of sin
		        for (int i = 0; i < roiLength; i++) {
		                try {
				    // The J1(u)/u envelope replaces sin(u)/u. An exception leaves that entry at 0.
				    double sinc = BesselJ.valueAny(1.0, asinc * (i - psinc)) / (asinc * (i - psinc));
		                    fitProfile[i] = bg + amp*sinc*sinc*(1+vis*Math.cos(acos*(i - pcos)));
		                }
		                catch (Exception e) {
		                    //do nothing
		                }
		        }
		    }
		    else {
		        for (int i = 0; i < roiLength; i++) {
              double sinc = Math.sin(asinc * (i - psinc))/(asinc * (i - psinc));
  		    fitProfile[i] = bg + amp*sinc*sinc*(1+vis*Math.cos(acos*(i - pcos)));
		        }
		    }
		}
	    }
	}
	
	// calculate min and max of the current profile
	min = Double.MAX_VALUE;
	max = -Double.MAX_VALUE;
	for (int i = 0; i < profile.length; i++) {
	    if (profile[i] < min) {
		min = profile[i];
	    }
	    if (profile[i] > max) {
		max = profile[i];
	    }
	}
	
	//calculate min and max of the current profile and fit data
	if (data.drawFit) {
	    for (int i = 0; i < roiLength; i++) {
		if (fitProfile[i] < min) {
		    min = fitProfile[i];
		}
		if (fitProfile[i] > max) {
		    max = fitProfile[i];
		}
	    }
	}
	
	// update the data, profile was set at the beginning
	synchronized (mutex) {
	    statisticalProfile = null; // in this case we have no statistical data
	    if (data.drawFit) {
		this.fittedProfile = fitProfile;
	    }
	    else {
		this.fittedProfile = null;
	    }
	}
	
    }


    /** Remove all data from the canvas and clear all parameters */
    public void clearData() {
	this.profile            = null;
	this.statisticalProfile = null;

	this.fittedProfile      = null;
	// Same start values the min/max searches use, so the next data set recomputes both from
	// scratch.
	this.min                = Double.MAX_VALUE;
	this.max                = -Double.MAX_VALUE;

	this.canvasStart        = 0.0;
	this.canvasSize         = 0.0;
	// -1 matches the initial state of an empty display.
	this.roiStart           = -1;
	this.roiLength          = -1;
	this.roi1               = Double.NaN;
	this. roi2              = Double.NaN;

	repaint();
    }

    public void setRoi(double c1, double c2) {
		this.roi1 = c1;
		this.roi2 = c2;
        repaint();
    }

    /**
     * Sets the canvas position
     * @param start start of canvas
     * @param size size of canvas
     * @param repaintAtOnce if true the canvas is repainted
     */
    public void setCanvasSize(double start, double size, boolean repaintAtOnce) {
		this.canvasSize = size;
		this.canvasStart = start;
    	if (repaintAtOnce) {
    		repaint();
    	}
    }

    public void setCanvasStart(double start) {
    	// Skips the repaint when the start is unchanged.
    	if (this.canvasStart == start) {
    		return;
    	}

    	this.canvasStart = start;
    	repaint();
    }

    public void clearRoi() {
	this.roi1 = Double.NaN;
	this.roi2 = Double.NaN;
	repaint();
    }

    /** The data displayer is a JPanel so you can add it to a GUI. */
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	drawProfile((Graphics2D) g);
	drawRoi((Graphics2D) g);
    }

    void setDisplayStatistics(boolean display) {
	this.displayStatistics = display;
	repaint();
    }

    /**
     * This method draws the profile, the statistical and fitted data and the
     * borders of the roi.
     */
    private void drawProfile(Graphics2D g) {
	GeneralPath dataPath = new GeneralPath(); // Polygon for profile
	GeneralPath statisticsPath = new GeneralPath(); // Polygon for statistical
	// data
	GeneralPath fitPath = new GeneralPath(); // Polygon for fit data

	double delta;

	synchronized (mutex) {
	    if (profile == null || profile.length == 0) {
		return;
	    }
	    
	    int i = 0;
	    int length   = profile.length;

	    // Calculating the y-coefficient of the profile
	    double coeff = (horizontalOrientation ? getHeight() : getWidth()) / (max - min);
	    // Spaces the samples so the first lies at canvasStart and the last at canvasStart +
	    // canvasSize. With 101 samples and a size of 400, delta is 4.
	    delta = canvasSize / (length - 1);

	    if (horizontalOrientation) {
		// Collecting the points for the profile in the actual
		// Path
		for (i = 0; i < length; i++) {
		    double x = canvasStart + i * delta;
		    double y = getHeight() - ((profile[i] - min) * coeff);
	
		    if (i == 0) {
			dataPath.moveTo(x, y);
		    } else {
			dataPath.lineTo(x, y);
		    }
		}

		if (statisticalProfile != null) {
		    // Collecting the points for the statistical data
		    for (i = 0; i < roiLength; i++) {
		        double x = canvasStart + (roiStart + i) * delta;
		        double y = getHeight() - ((statisticalProfile[i] - min) * coeff);
	
			if (i == 0) {
			    statisticsPath.moveTo(x, y);
			} else {
			    statisticsPath.lineTo(x, y);
			}
		    }
		}
	
		if (fittedProfile != null) {
		    // Collecting the points for the fitted data
		    for (i = 0; i < roiLength; i++) {
		        double x = canvasStart + (roiStart + i) * delta;
		        double y = getHeight() - ((fittedProfile[i] - min) * coeff);
	
			if (i == 0) {
			    fitPath.moveTo(x, y);
			} else {
			    fitPath.lineTo(x, y);
			}
		    }
		}
	    } else {
		// Collecting the points for the profile in the actual
		// Path
		for (i = 0; i < length; i++) {
		    double x = canvasStart + i * delta;
		    double y = getWidth() - ((profile[i] - min) * coeff);
	
		    if (i == 0) {
			// Swapped coordinates: the index runs down the panel, and larger values lie nearer the
			// left edge.
			dataPath.moveTo(y, x);
		    } else {
			dataPath.lineTo(y, x);
		    }
		}

		if (statisticalProfile != null) {
		    // Collecting the points for the statistical data
		    for (i = 0; i < roiLength; i++) {
		        double x = canvasStart + (roiStart + i) * delta;
		        double y = getWidth() - ((statisticalProfile[i] - min) * coeff);
	
			if (i == 0) {
			    statisticsPath.moveTo(y, x);
			} else {
			    statisticsPath.lineTo(y, x);
			}
		    }
		}
	
		if (fittedProfile != null) {
		    // Collecting the points for the fitted data
		    for (i = 0; i < roiLength; i++) {
		        double x = canvasStart + (roiStart + i) * delta;
		        double y = getWidth() - ((fittedProfile[i] - min) * coeff);
	
			if (i == 0) {
			    fitPath.moveTo(y, x);
			} else {
			    fitPath.lineTo(y, x);
			}
		    }
		}
	    }
	}
	
	double x1, y1, x2, y2;
	
	// drawing
	x1 = horizontalOrientation ? canvasStart : 0;
	y1 = horizontalOrientation ? 0 : canvasStart;
	x2 = horizontalOrientation ? canvasSize : getWidth();
	y2 = horizontalOrientation ? getHeight() : canvasSize;
	// Rectangle2D takes width and height as its last two arguments, so canvasSize is the extent,
	// not an end point.
	Rectangle2D r = new Rectangle2D.Double(x1, y1, x2, y2);
	
	g.setPaint(Definitions.getCanvasColor());
	g.fill(r);

	g.setPaint(Definitions.getDataColor());
	g.draw(dataPath);
		
	
	// Draw the fitted data
	if (fittedProfile != null) {
	    g.setPaint(Definitions.getFitColor());
	    g.draw(fitPath);
	}
	
	// Draw the statistical data
	if (displayStatistics) {
	    g.setPaint(Definitions.getStatisticsColor());
	    g.draw(statisticsPath);
	}
	
	// Draw the roi (region of interest)
	double p1 = canvasStart + roiStart * delta;
	double p2 = canvasStart + (roiStart + roiLength - 1) * delta;
	
	x1 = horizontalOrientation ? p1 : 0;
	y1 = horizontalOrientation ? 0 : p1;
	x2 = horizontalOrientation ? p1 : getWidth();
	y2 = horizontalOrientation ? getHeight() : p1;
	Line2D l1 = new Line2D.Double(x1, y1, x2, y2);
	
	x1 = horizontalOrientation ? p2 : 0;
	y1 = horizontalOrientation ? 0 : p2;
	x2 = horizontalOrientation ? p2 : getWidth();
	y2 = horizontalOrientation ? getHeight() : p2;
	Line2D l2 = new Line2D.Double(x1, y1, x2, y2);
	
	g.setPaint(Definitions.getRoiColor());
	g.draw(l1);
	g.draw(l2);
	
    }

    /**
     * While selecting a roi in one of the images this method draws the borders
     * of the roi being selected.
     */
    private void drawRoi(Graphics2D g) {
	// Nothing is drawn until both borders are set. clearRoi and clearData reset them to NaN.
	if (Double.isNaN(roi1) || Double.isNaN(roi2)) {
	    return;
	}
	
	double x1, y1, x2, y2;
	x1 = horizontalOrientation ? canvasStart+roi1 : 0;
	y1 = horizontalOrientation ? 0 : canvasStart+roi1;
	x2 = horizontalOrientation ? canvasStart+roi1 : getWidth();
	y2 = horizontalOrientation ? getHeight() : canvasStart+roi1;
	Line2D l1 = new Line2D.Double(x1, y1, x2, y2);
	
	x1 = horizontalOrientation ? canvasStart+roi2 : 0;
	y1 = horizontalOrientation ? 0 : canvasStart+roi2;
	x2 = horizontalOrientation ? canvasStart+roi2 : getWidth();
	y2 = horizontalOrientation ? getHeight() : canvasStart+roi2;
	Line2D l2 = new Line2D.Double(x1, y1, x2, y2);
	
	g.setPaint(Definitions.getRoiSelectingColor());
	g.draw(l1);
	g.draw(l2);
    }
}
