/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.NumericStringComparator), written from the callers of this tree.
 */
package com.cosylab.util;

import java.util.Comparator;

/**
 * Compares the string forms of objects in natural order: runs of digits compare by their numeric value,
 * so "dev2" comes before "dev10". Null sorts first.
 */
public class NumericStringComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		return compareStrings(o1.toString(), o2.toString());
	}

	/**
	 * Compares two strings; subclasses may change how the plain characters compare (compareChars).
	 */
	private int compareStrings(String s1, String s2) {
		int i = 0, j = 0;
		int n1 = s1.length(), n2 = s2.length();
		while (i < n1 && j < n2) {
			char c1 = s1.charAt(i), c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i, e2 = j;
				while (e1 < n1 && Character.isDigit(s1.charAt(e1))) e1++;
				while (e2 < n2 && Character.isDigit(s2.charAt(e2))) e2++;
				// skip leading zeros, then the longer run is the larger number
				int z1 = i, z2 = j;
				while (z1 < e1 - 1 && s1.charAt(z1) == '0') z1++;
				while (z2 < e2 - 1 && s2.charAt(z2) == '0') z2++;
				int len1 = e1 - z1, len2 = e2 - z2;
				if (len1 != len2) {
					return len1 - len2;
				}
				int c = s1.substring(z1, e1).compareTo(s2.substring(z2, e2));
				if (c != 0) {
					return c;
				}
				if ((e1 - i) != (e2 - j)) {
					return (e1 - i) - (e2 - j);
				}
				i = e1;
				j = e2;
			} else {
				int c = compareChars(c1, c2);
				if (c != 0) {
					return c;
				}
				i++;
				j++;
			}
		}
		return (n1 - i) - (n2 - j);
	}

	/**
	 * Compares two characters that are not both digits.
	 */
	protected int compareChars(char c1, char c2) {
		return c1 - c2;
	}
}
