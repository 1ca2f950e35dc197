package de.pellerio.tine.histUtils;

import de.pellerio.tine.types.NAME32DBLDBL;

/**
 * What a request for archived data found: the points of the central archive and of the local
 * history, which of them was returned, the annotations in the range and the status list.
 */
public class THistorySource
{
	private final HstSrc centralArchive = new HstSrc("central archive");
	private final HstSrc localHistory = new HstSrc("local history");
	private int numberOfPointsReturned;
	double[] annotationTimes;
	boolean[] annotationActive;
	NAME32DBLDBL[] statusList;

	public HstSrc getCentralArchive() { return centralArchive; }
	public HstSrc getLocalHistory() { return localHistory; }
	public int getNumberOfPointsReturned() { return numberOfPointsReturned; }
	public void setNumberOfPointsReturned(int n) { numberOfPointsReturned = n; }
	/** @return the annotation times (s) in the requested range, when annotations were asked for */
	public double[] getAnnotationTimes() { return annotationTimes; }
	public boolean[] getAnnotationActive() { return annotationActive; }
	public NAME32DBLDBL[] getStatusList() { return statusList; }
}
