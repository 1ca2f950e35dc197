/*
 * Creates one factory and one TInitializer when the class loads, so every getInitializer call
 * returns that same initializer.
 */
package de.pellerio.tine.startup;

/**
 * Hands out the one TInitializer of the process.
 */
public final class TInitializerFactory {

	private static final TInitializerFactory instance = new TInitializerFactory();

	private final TInitializer initializer = new TInitializer();

	private TInitializerFactory() {
	}

	public static TInitializerFactory getInstance() {
		return instance;
	}

	public TInitializer getInitializer() {
		return initializer;
	}
}
