/*
 * Holds one AdapterFactory, created with the class, so every caller of getInstance shares one
 * factory and the one set of data sources it tracks.
 */
package de.pellerio.acop.transport.adapters;

/**
 * Gives the program's {@link AdapterFactory}.
 */
public final class AdapterFactoryService {

    private static final AdapterFactoryService INSTANCE = new AdapterFactoryService();

    private final AdapterFactory adapterFactory = new AdapterFactory();

    private AdapterFactoryService() {
    }

    public static AdapterFactoryService getInstance() {
        return INSTANCE;
    }

    public AdapterFactory getAdapterFactory() {
        return adapterFactory;
    }
}
