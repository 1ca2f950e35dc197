package de.pellerio.tine.apps.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class implements interpolation methods for plotting. 
 * 
 * 
 *
 */
public class Interpolation {
	
	/**
	 * Possible interpolation types.
	 * 
	 *
	 */
	public enum InterpolationType {POLYLINE, BARLINE};
	
	/**
	 * Interpolates the arrays of the input map. The arrays of the input map have to have the
	 * structure [[time_0, time_1, ..., time_N],[val_0, val_1, ..., val_N]]
	 * 
	 * 
	 * @param input 		    A map with plot data: [string:[[timestamps],[values]]]
	 * @param type 			    The type of the interpolation
	 * @param timestampStart	From which timestamp should the map be interpolated
	 * @param timestampEnd		End timestamp of the interpolation
	 * 
	 * @return			        The map with interpolated arrays.
	 */
	public static Map<String, double[][]> interpolate(Map<String, double[][]> input, InterpolationType type, double timestampStart, double timestampEnd) {
		
		//create list with the timestamps of the input map.
		PrimitiveListDouble timesList = new PrimitiveListDouble();
		// Collects the union of all series' timestamps that fall in [timestampStart,
		// timestampEnd]. The break assumes each series' timestamps are ascending.
		Iterator<Map.Entry<String,double[][]>> it = input.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,double[][]> entry = it.next();
			double[][] temp = entry.getValue();
			for (int i = 0; i < temp[0].length; ++i) {
				if (temp[0][i] < timestampStart) {
					continue;
				}
				else if (temp[0][i] > timestampEnd) {
					break;
				}
				// contains is a linear scan, so this step grows quadratically with the number of
				// distinct timestamps. A timestamp shared by several series is kept once.
				if (!timesList.contains(temp[0][i])) {
					timesList.add(temp[0][i]);
				}

			}
		}
		// Works on a copy, so the caller's map is not modified; LinkedHashMap keeps the input's
		// key order.
		HashMap<String, double[][]> returnMap = new LinkedHashMap<>(input);
		double[] timestamps = timesList.toArray();
		// Series interleave, so the union must be sorted: polyline and barline only walk forward
		// through the samples.
		Arrays.sort(timestamps);
		line(returnMap, timestamps, type);
		
		return returnMap;
	}
	
	/**
	 * Interpolates the arrays of the input map on a fixed raster between startTimestamp and endTimestamp. The arrays of the input map have 
	 * to have the structure [[time_0, time_1, ..., time_N],[val_0, val_1, ..., val_N]]. 
	 * 
	 * @param input 		    A map with plot data: [string:[[timestamps],[values]]]
	 * @param numberOfPoints    Number of points on the raster
	 * @param type 			    The type of the interpolation
	 * @param startTimestamp	From which timestamp should the map be interpolated
	 * @param endTimestamp		End timestamp of the interpolation
	 * 
	 * @return			        The map with interpolated arrays.
	 */
	public static Map<String, double[][]> interpolateWithFixedRaster(Map<String, double[][]> input, int numberOfPoints,
																	 InterpolationType type, double startTimestamp, double endTimestamp) {
		double[] timesList = new double[numberOfPoints];
		// Needs numberOfPoints >= 2. Example: start 0, end 10, 5 points gives increment 2.5 and
		// the raster 0, 2.5, 5, 7.5, 10.
		double increment = (double)(endTimestamp - startTimestamp) / (double) (numberOfPoints - 1);

		for (int i = 0; i < numberOfPoints; ++i) {
			timesList[i] = startTimestamp + i*increment;
		}
			
		HashMap<String, double[][]> returnMap = new LinkedHashMap<>(input);
		line(returnMap, timesList, type);
			
		return returnMap;
	}
	
	
	/**
	 * Interpolates an input matrix on the timesList using the method in the input variable type
	 * 
	 * 
	 * @param input		   A Map with name->matrix pairs where each matrix consists of two arrays [[timestamps],[values]]
	 * @param timesList	   The points on which the input should be interpolated
	 * @param type		   The type of the interpolation
	 * 
	 */
	private static void line(Map<String, double[][]> input, double[] timesList, InterpolationType type) {
		Iterator<Map.Entry<String,double[][]>> it = input.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,double[][]> entry = it.next();
			double[][] arrayIn;
			arrayIn = entry.getValue();
			
			if (type == InterpolationType.POLYLINE) {
				// Replacing the value of an existing key is not a structural change, so the
				// iterator stays valid. Any other type, including null, leaves the entry
				// unchanged.
				input.put(entry.getKey(), Interpolation.polyline(arrayIn, timesList));
			}
			else if (type == InterpolationType.BARLINE) {
				input.put(entry.getKey(), Interpolation.barline(arrayIn, timesList));
			}
		}
	}

	/**
	 * Returns the input matrix interpolated on the timesList with linear interpolation
	 * 
	 * 
	 * @param arrayIn	   A matrix consisting of two arrays [[timestamps],[values]]
	 * @param timesList	   The points on which the input should be interpolated
	 * 
	 * @return			   The interpolated array
	 */
	private static double[][] polyline(double[][] arrayIn, double[] timesList) {
		// Needs at least two samples with strictly ascending timestamps; equal neighbours make the
		// slope infinite or NaN. j is the index of x2.
		int j = 1;
		double x1 = arrayIn[0][0];
		double x2 = arrayIn[0][1];
		double y1 = arrayIn[1][0];
		double y2 = arrayIn[1][1];
		// Example: samples (0,0) and (10,20) give slope 2, so x=5 yields 10 and x=15 yields 30.
		double slope = (y2 - y1) / (x2 - x1);
		double[][] interpolated = new double[2][timesList.length];
		for (int i = 0; i < timesList.length; ++i) {
			double x = interpolated[0][i] = timesList[i];
			if (x == x1) {
				interpolated[1][i] = y1;
			}
			else if (x == x2) {
				interpolated[1][i] = y2;
			}
			else if (x < x1) {
				// Only reachable before the first sample, because the raster ascends. The first
				// segment is extrapolated backwards.
				interpolated[1][i] = y1 - (x1 - x)*slope;
			}
			else if (x > x2) {
				// advance to the segment containing x, or to the last segment
				while (x > x2 && j + 1 != arrayIn[0].length) {
					x1 = arrayIn[0][j];
					y1 = arrayIn[1][j];
					x2 = arrayIn[0][j+1];
					y2 = arrayIn[1][j+1];
					++j;
					slope = (y2 - y1) / (x2 - x1);
				}
				// Past the last sample, the last segment is extrapolated.
				if (x > x2) {
					interpolated[1][i] = y2 + (x - x2)*slope;
				}
				else {
					interpolated[1][i] = y1 + (x - x1)*slope;
				}
			}
			else if (x1 < x && x < x2) {
				interpolated[1][i] = y1 + (x - x1)*slope;
			}
		}
		return interpolated;
	}
	
	/**
	 * Returns the input matrix interpolated on the timesList with barline interpolation.
	 * 
	 * 
	 * @param arrayIn	   A matrix consisting of two arrays [[timestamps],[values]]
	 * @param timesList	   The points on which the input should be interpolated
	 * 
	 * @return			   The interpolated array
	 */
	private static double[][] barline(double[][] arrayIn, double[] timesList) {
		// j only moves forward, so timesList must ascend; each series needs at least one sample.
		int j = 0;
		double[][] interpolated = new double[2][timesList.length];
		for (int i = 0; i < timesList.length; ++i) {
			interpolated[0][i] = timesList[i];
			// Step function: each raster point takes the value of the last sample at or before it.
			// Points before the first sample take the first value, and points after the last
			// sample take the last value. Example: samples (0,1) and (10,2) give x=-3 → 1, x=5 →
			// 1, x=10 → 2.
			if (interpolated[0][i] > arrayIn[0][j]) {
				while (true) {
					if (j + 1 != arrayIn[0].length) {
						if (interpolated[0][i] >= arrayIn[0][j+1]) {
							++j;
						}
						else {
							break;
						}
					}
					else {
						break;
					}
				}
			}
			interpolated[1][i] = arrayIn[1][j];
		}
		return interpolated;
	}
}
