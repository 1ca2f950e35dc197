package de.pellerio.tine.histUtils;

/**
 * One source of archived data (the central archive or a local history) and the number of points
 * it gave for the last request.
 */
public class HstSrc
{
	private final String name;
	private int numberPoints;
	boolean isDefault;

	HstSrc(String name) { this.name = name; }

	public String getName() { return name; }
	public int getNumberOfPoints() { return numberPoints; }
	public void setNumberPoints(int n) { numberPoints = n; }
	/** @return whether the data returned came from this source */
	public boolean isDefault() { return isDefault; }
}
