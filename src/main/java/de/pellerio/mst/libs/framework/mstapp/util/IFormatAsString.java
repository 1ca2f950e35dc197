/*
 * Strategy that turns a value of type T into its display string.
 */
package de.pellerio.mst.libs.framework.mstapp.util;

public interface IFormatAsString<T> {
	String format(T obj);
}
