package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

/**
 * Waechter fuer Methoden, die nur bestimmte Aufrufer haben sollen (z.B. Setter nur fuer den XMLDecoder).
 * Ein anderer Aufrufer wird mit Stack Trace gemeldet, der Aufruf laeuft weiter.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * Meldet, wenn die Methode nicht aus java.beans (XMLDecoder, XMLEncoder) heraus aufgerufen wird.
	 * 
	 * @return true, wenn der Aufrufer erlaubt ist.
	 */
	public static boolean checkCalledByXMLDecoder() {
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			final String className = element.getClassName();
			if (className.startsWith("java.beans.") || className.startsWith("com.sun.beans.")) {
				return true;
			}
		}
		Logger.SWFW.warn("Diese Methode ist nur fuer den XMLDecoder gedacht.", new IllegalStateException());
		return false;
	}

	/**
	 * Meldet, wenn die Klasse className nicht in der Aufrufkette steht.
	 * 
	 * @return true, wenn der Aufrufer erlaubt ist.
	 */
	public static boolean checkIsCalledByClass(final String className) {
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (element.getClassName().equals(className)) {
				return true;
			}
		}
		Logger.SWFW.warn("Diese Methode ist nur fuer '" + className + "' gedacht.", new IllegalStateException());
		return false;
	}
}
