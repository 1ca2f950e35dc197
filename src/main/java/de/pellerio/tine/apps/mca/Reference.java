/*
 * Pairs a timestamp with a data array, storing the caller's array itself.
 */
package de.pellerio.tine.apps.mca;

public class Reference {
	
	public final long timestamp;
	public final double[] data;
	
	public Reference(long timestamp, double[] data) {
		this.timestamp = timestamp;
		this.data = data;
	}
}
