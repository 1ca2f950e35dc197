package de.pellerio.tine.eventArchive;

/**
 * The header of an archived event's data: see de.pellerio.tine.eventUtils.DHS.
 */
public class DHS extends de.pellerio.tine.eventUtils.DHS {
}
