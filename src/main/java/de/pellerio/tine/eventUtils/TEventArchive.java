package de.pellerio.tine.eventUtils;

/**
 * The event archive under the name of the event utilities: see de.pellerio.tine.eventArchive.TEventArchive.
 */
public class TEventArchive extends de.pellerio.tine.eventArchive.TEventArchive
{
}
