/*
 * Immutable description of one archived property, built either from a bare name or from an HstPrp
 * record, together with whether the selector reports a DAQ reference for that name. Equality,
 * hashing, ordering and display text all depend on name alone, so two instances with one name but
 * different flags are equal. The static toInfo helpers drop null or blank names, build the
 * instances and return them sorted by name.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.tine.histUtils.HstPrp;

import java.util.Arrays;

public class HistoryPropertyInfo implements Comparable<HistoryPropertyInfo> {
	public final String name;
	public final boolean hasNameList;
	public final boolean hasEnumList;
	public final boolean hasSrcList;
	public final boolean hasDescList;
	public final boolean isNameOnly;
	public final boolean hasDAQ;

	public HistoryPropertyInfo(String n) {
		this(n, false);
	}

	/**
	 * Name-only form: all four list flags are false and isNameOnly is true.
	 */
	public HistoryPropertyInfo(String n, boolean hasDaq) {
		name = n;
		hasDescList = false;
		hasEnumList = false;
		hasSrcList = false;
		hasNameList = false;
		isNameOnly = true;
		hasDAQ = hasDaq;
	}
	
	/**
	 * Copies the four list flags from the HstPrp and sets isNameOnly to false.
	 */
	HistoryPropertyInfo(HstPrp source, boolean hasDaq) {
		name = source.getName();
		hasDescList = source.hasDescList;
		hasEnumList = source.hasEnumList;
		hasSrcList = source.hasSrcList;
		hasNameList = source.hasNameList;
		isNameOnly = false;
		hasDAQ = hasDaq;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals an instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		HistoryPropertyInfo other = (HistoryPropertyInfo) obj;
		return (name.equals(other.name));
	}

	@Override
	public int compareTo(HistoryPropertyInfo o) {
		return name.compareTo(o.name);
	}

	/**
	 * Null input returns null, not an empty array. For example, names "b", " ", null and "a" give
	 * two instances in the order a, b, and the selector is asked once for each kept name.
	 */
	static HistoryPropertyInfo[] toInfo(HstPrp[] source, TArchiverSelector selector) {
		if (source == null) {
			return null;
		}
		return Arrays.stream(source).filter(s -> s != null && s.getName() != null && !s.getName().trim().isEmpty())
				.map(s -> new HistoryPropertyInfo(s, selector.hasDAQReference(s.getName()))).sorted()
				.toArray(HistoryPropertyInfo[]::new);
	}

	static HistoryPropertyInfo[] toInfo(String[] source, TArchiverSelector selector) {
		if (source == null) {
			return null;
		}
		return Arrays.stream(source).filter(s -> s != null && !s.trim().isEmpty())
				.map(s -> new HistoryPropertyInfo(s, selector.hasDAQReference(s))).sorted()
				.toArray(HistoryPropertyInfo[]::new);
	}
}
