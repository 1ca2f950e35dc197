/*
 * Describes one operation category: a name, the procedure names that belong to it, a chart colour,
 * a type and flags that statistics and display code query. Instances sort by order number and then
 * by name, while equality and hashing use only name, type and procedures.
 */
package de.pellerio.tine.apps.operationhistory;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;

public class OperationProfile implements Comparable<OperationProfile> {

	/**
	 * BEAM is the one type left out of the pie chart; the other three make up its slices.
	 */
	public static enum OperationProfileType {
		SLICE, OPTIONAL, ERROR, BEAM
	}

	private final String name;
	private final String[] procedures;
	private final Color color;
	private final OperationProfileType type;
	private final int orderNo;
	private final boolean mustDisplay;
	private final boolean isService;
	private final boolean excludeFromStatistics;
	private final boolean isProblems;
	private final boolean subtractFromAvailability;

	public OperationProfile(String name, String[] devices, OperationProfileType type, Color color, boolean mustDisplay,
			int orderNo, boolean isService, boolean excludeFromStatistics, boolean isProblems, boolean subtractFromAvailability) {
		this.name = name;
		// The devices argument becomes the procedure list as given.
		this.procedures = devices;
		this.type = type;
		this.color = color;
		this.mustDisplay = mustDisplay;
		this.orderNo = orderNo;
		this.isService = isService;
		this.excludeFromStatistics = excludeFromStatistics;
		this.isProblems = isProblems;
		this.subtractFromAvailability = subtractFromAvailability;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public boolean isMustDisplay() {
		return mustDisplay;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return procedures.length;
	}

	/**
	 * Returns a copy, so callers can modify the result without affecting the profile.
	 */
	public String[] getProcedures() {
		return Arrays.copyOf(procedures, procedures.length);
	}

	public String getDevice(int j) {
		return procedures[j];
	}

	@Override
	public String toString() {
		return "OperationProfile::{" + name + ", " + type.toString() + ", " + Arrays.toString(procedures) + "}";
	}

	@Override
	public int hashCode() {
		// Combines exactly the fields equals checks, keeping hashCode consistent with it.
		return Objects.hash(name, type) * 31 + Arrays.hashCode(procedures);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OperationProfile op = (OperationProfile) obj;
		return Objects.equals(name, op.name) && Objects.equals(type, op.type)
				&& Arrays.equals(procedures, op.procedures);
	}

	public boolean isService() {
		return isService;
	}

	public boolean isProblems() {
		return isProblems;
	}

	public boolean isExcludeFromStatistics() {
		return excludeFromStatistics;
	}

	public boolean isSubtractFromAvailability() {
		return subtractFromAvailability;
	}

	/** A warm-up profile (its name says so: "Warm-up", "warming up user run"), listed after the others. */
	public boolean isWarmup() {
		// Matches any name containing "warm" in any letter case, for example "Warm-up" or "warming
		// up user run".
		return name.toLowerCase().contains("warm");
	}

	public Color getColor() {
		return color;
	}

	public OperationProfileType getType() {
		return type;
	}

	public boolean isIncludedInPieChart() {
		// True for SLICE, ERROR and OPTIONAL, false only for BEAM.
		return type == OperationProfileType.SLICE || type == OperationProfileType.ERROR
				|| type == OperationProfileType.OPTIONAL;
	}

	public boolean isBeamStatisticsType() {
		return type == OperationProfileType.BEAM;
	}

	public boolean isOptionalChartSliceType() {
		return type == OperationProfileType.OPTIONAL;
	}

	public boolean isErrorChartSliceType() {
		return type == OperationProfileType.ERROR;
	}

	@Override
	public int compareTo(OperationProfile o) {
		// Lower order numbers sort first: orderNo 1 against 2 gives a negative result; equal order
		// numbers fall back to comparing names as strings.
		int v = Integer.compare(orderNo, o.orderNo);
		if (v != 0) {
			return v;
		}
		return name.compareTo(o.name);
	}
}
