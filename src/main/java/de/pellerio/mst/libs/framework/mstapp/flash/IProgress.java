package de.pellerio.mst.libs.framework.mstapp.flash;

/**
 * This receives start-up progress for display and keeps a reservation count that callers read
 * back.
 */
public interface IProgress {

	/**
	 * Implements the ProgressHandling StartScreen. Used by the Framework
	 * 
	 * @param progress
	 * 			Implements the ProgressHandling StartScreen. Used by the Framework
	 */
	public void onProgress(Progress progress);
	
	/**
	 * Inkrements the ProgressHandling StartScreens reserveWise if the parameter is true.
	 * Decrements the ProgressHandling StartScreens reserveWise if the parameter is false.
	 * 
	 * @return the current value of nReservations
	 */
	public int reserveFlashScreen( boolean reserve );
	
}
