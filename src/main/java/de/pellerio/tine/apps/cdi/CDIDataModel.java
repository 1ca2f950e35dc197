/*
 * Splits the rows of a CDI configuration into lists by kind: bitfield and template definitions,
 * field-bus definitions, ordinary entries, and manifest, schedule and server lines, with one
 * column header per table. The array constructor parses remote records with CDIEntry.parseLine and
 * files each result through addEntry, which picks the list and rejects an ordinary row whose
 * bitfield or template reference names no definition yet present. Edits go through the modify
 * methods, which build a changed entry, report problems to a VerifyObserverHelper, and store the
 * result only when no error was reported. The contents leave the model as remote record arrays
 * through the toCdi methods, or as text through printFormated and printForCDI, which weave the
 * parser's comments back in.
 */
package de.pellerio.tine.apps.cdi;

import de.pellerio.cdi.utils.CdiDbEntry;
import de.pellerio.cdi.utils.CdiMfEntry;
import de.pellerio.cdi.utils.CdiSchEntry;
import de.pellerio.cdi.utils.CdiSrvEntry;
import de.pellerio.tine.apps.cdi.gui.CDITable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple data model for a CDI table. All references, modifications from the
 * table are routed thru this model.
 */

public class CDIDataModel
{

    /**
     * Template definition rows; ordinary entries and field buses point into this list by
     * definition name, as tested by containsTemplate.
     */
    private List<CDIEntry> templates = new ArrayList<CDIEntry>();

    /**
     * Bitfield definition rows, searched by definition name whenever a bitfield reference is
     * checked.
     */
    private List<CDIEntry> bitfields = new ArrayList<CDIEntry>();

    /**
     * Rows that are neither definitions nor manifest, schedule or server lines; each one passed
     * the reference check in addEntry or modifyEntry when it was stored.
     */
    private List<CDIEntry> entries = new ArrayList<CDIEntry>();

    /**
     * Field-bus definition rows; addEntry stores them without a reference check, but
     * modifyFieldBus checks references on every edit.
     */
    private List<CDIEntry> fieldBuses = new ArrayList<CDIEntry>();

    /**
     * Manifest rows, parsed against manifestHeader; inside the array constructor the parameter of
     * the same name shadows this field.
     */
    private List<CDIEntry> manifest = new ArrayList<CDIEntry>();

    private List<CDIEntry> schedules = new ArrayList<CDIEntry>();

    private List<CDIEntry> servers = new ArrayList<CDIEntry>();

    /**
     * Used only as the title in printFormated; a null name prints as the word null.
     */
    private String fileName;

    /**
     * Column layout of the main table; its size sets how many values every printed row has,
     * whichever list the row comes from.
     */
    private CDIHeader header;

    /**
     * Layouts of the manifest, schedule and server tables, handed out by getHeader(TableType); the
     * two text printers use only the main header.
     */
    private CDIHeader manifestHeader;

    private CDIHeader scheduleHeader;

    private CDIHeader serverHeader;

    /**
     * Comments captured by CDIParser; those with no preceding entry go above or just below the
     * header line, the rest follow the entry object they were recorded after. Stays null unless
     * setComments is called.
     */
    private CDIParser.Comment[] comments;

    /**
     * When false, printForCDI writes legacy columns under their replacement names; the flag is
     * also passed to every printValue call.
     */
    private boolean keepLegacyColumns = false;

    /**
     * Builds the model from remote records; entries must not be null, while a null manifest,
     * schedule or server array is skipped. The parameters entries and manifest shadow the fields,
     * so in this body they mean the arrays and the lists are filled only through addEntry.
     */
    public CDIDataModel(CdiDbEntry[] entries, CdiMfEntry[] manifest, CdiSchEntry[] schedule, CdiSrvEntry[] server,
            Logger logger)
    {
        // All four headers are stored before parsing; each parseLine call gets the header of its
        // own table, so a line is read against that table's columns.
        CDIHeader header = CDIHeader.fromRemoteFields();
        setHeader(header);
        CDIHeader manifestHeader = CDIHeader.newManifestHeader();
        setManifestHeader(manifestHeader);
        CDIHeader scheduleHeader = CDIHeader.newScheduleHeader();
        setScheduleHeader(scheduleHeader);
        CDIHeader serverHeader = CDIHeader.newServerHeader();
        setServerHeader(serverHeader);
        // Template and bitfield definitions are added in this first pass and every other line is
        // held back, so a line that references a template or bitfield resolves even when it is
        // defined further down the array.
        ArrayList<CDIEntry> cdis = new ArrayList<CDIEntry>(entries.length);
        for (int i = 0; i < entries.length; i++)
        {
            try
            {
                CDIEntry e = CDIEntry.parseLine(entries[i], header, CDIBus.PublicBusType.GENERAL);
                if (e.isTemplateDefinition() || e.isBitfieldDefinition())
                {
                    addEntry(e);
                }
                else
                {
                    cdis.add(e);
                }
            }
            catch (CDIParseException p)
            {
                logger.log(Level.SEVERE, "--> FAILED", p);
                logger.info("    Reason: " + p.getMessage());

                // A line that failed to parse still yields an entry from the exception; it is kept
                // and sorted exactly like a good line instead of being dropped.
                CDIEntry e = p.getEntry();
                if (e.isTemplateDefinition() || e.isBitfieldDefinition())
                {
                    addEntry(e);
                }
                else
                {
                    cdis.add(e);
                }
            }
            catch (IllegalArgumentException e)
            {
                // An IllegalArgumentException from parseLine drops the line entirely; only the log
                // records it.
                logger.log(Level.SEVERE, "--> FAILED", e);
                logger.info("    Reason: " + e.getMessage());
            }
        }

        // Second pass: every definition is now present, so addEntry's reference check sees all
        // templates and bitfields; a row that still names an unknown one throws, is logged here
        // and is left out of the model.
        for (int i = 0; i < cdis.size(); i++)
        {
            try
            {
                addEntry(cdis.get(i));
            }
            catch (IllegalArgumentException e)
            {
                logger.log(Level.SEVERE, "--> FAILED", e);
                logger.info("    Reason: " + e.getMessage());
            }
        }

        // Manifest, schedule and server lines are added in one pass in array order, each parsed
        // with its own header and bus type. The catch covers addEntry as well, so a line it
        // rejects is logged and dropped; a line that failed to parse is still added from the
        // exception.
        if (manifest != null)
        {
            for (int i = 0; i < manifest.length; i++)
            {
                try
                {
                    CDIEntry e = CDIEntry.parseLine(manifest[i], manifestHeader, CDIBus.PublicBusType.MANIFEST);
                    addEntry(e);
                }
                catch (CDIParseException p)
                {
                    logger.log(Level.SEVERE, "--> FAILED", p);
                    logger.info("    Reason: " + p.getMessage());
                    addEntry(p.getEntry());
                }
                catch (IllegalArgumentException e)
                {
                    logger.log(Level.SEVERE, "--> FAILED", e);
                    logger.info("    Reason: " + e.getMessage());
                }
            }
        }

        if (schedule != null)
        {
            for (int i = 0; i < schedule.length; i++)
            {
                try
                {
                    CDIEntry e = CDIEntry.parseLine(schedule[i], scheduleHeader, CDIBus.PublicBusType.SCHEDULE);
                    addEntry(e);
                }
                catch (CDIParseException p)
                {
                    logger.log(Level.SEVERE, "--> FAILED", p);
                    logger.info("    Reason: " + p.getMessage());
                    addEntry(p.getEntry());
                }
                catch (IllegalArgumentException e)
                {
                    logger.log(Level.SEVERE, "--> FAILED", e);
                    logger.info("    Reason: " + e.getMessage());
                }
            }
        }

        if (server != null)
        {

            for (int i = 0; i < server.length; i++)
            {
                try
                {
                    CDIEntry e = CDIEntry.parseLine(server[i], serverHeader, CDIBus.PublicBusType.SERVER);
                    addEntry(e);
                }
                catch (CDIParseException p)
                {
                    logger.log(Level.SEVERE, "--> FAILED", p);
                    logger.info("    Reason: " + p.getMessage());
                    addEntry(p.getEntry());
                }
                catch (IllegalArgumentException e)
                {
                    logger.log(Level.SEVERE, "--> FAILED", e);
                    logger.info("    Reason: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Empty model: the lists exist but headers, fileName and comments stay null until set; both
     * text printers report an empty table while header is null.
     */
    public CDIDataModel()
    {

    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setKeepLegacyColumns(boolean keepLegacyColumns)
    {
        this.keepLegacyColumns = keepLegacyColumns;
    }

    public boolean isKeepLegacyColumns()
    {
        return keepLegacyColumns;
    }

    /**
     * Files e under the first matching flag in the order bitfield, template, field bus, manifest,
     * schedule, server, so an entry carrying several flags lands only in the first list.
     * Definitions are appended unchecked, duplicates included. Any other entry is appended only if
     * its non-null bitfield and template references name definitions already present; otherwise
     * IllegalArgumentException is thrown and nothing changes.
     */
    public void addEntry(CDIEntry e)
    {
        if (e.isBitfieldDefinition())
        {
            bitfields.add(e);
        }
        else if (e.isTemplateDefinition())
        {
            templates.add(e);
        }
        else if (e.isFieldBusDefinition())
        {
            fieldBuses.add(e);
        }
        else if (e.isManifestDefinition())
        {
            manifest.add(e);
        }
        else if (e.isScheduleDefinition())
        {
            schedules.add(e);
        }
        else if (e.isServerDefinition())
        {
            servers.add(e);
        }
        else
        {
            // The bitfield reference is tested first, so when both references are unknown the
            // exception names the bitfield.
            String s = e.getBitfieldReference();
            if (s != null && !containsBitfield(s)) { throw new IllegalArgumentException("BITFIELD reference '" + s
                    + "' is not defined in this CDI model."); }
            s = e.getTemplateReference();
            if (s != null && !containsTemplate(s)) { throw new IllegalArgumentException("TEMPLATE reference '" + s
                    + "' is not defined in this CDI model."); }
            entries.add(e);
        }
    }

    /**
     * Manifest, schedule and server tables each get their own header; every other table type, and
     * null, gets the main header.
     */
    public CDIHeader getHeader(CDITable.TableType type)
    {
        if (type == CDITable.TableType.MANIFEST)
        {
            return getManifestHeader();
        }
        if (type == CDITable.TableType.SCHEDULE)
        {
            return getScheduleHeader();
        }
        if (type == CDITable.TableType.SERVER)
        {
            return getServerHeader();
        }
        return getHeader();
    }

    /**
     * Returns null rather than throwing for an index outside 0..size-1; the other index getters
     * follow the same pattern.
     */
    public CDIEntry getEntry(int i)
    {
        if (i >= 0 && i < entries.size())
        {
            return entries.get(i);
        }
        else
        {
            return null;
        }
    }

    /**
     * Each call builds a new array, so reordering it does not change the model, but the entries in
     * it are the model's own objects.
     */
    public CDIEntry[] getEntries()
    {
        return entries.toArray(new CDIEntry[entries.size()]);
    }

    public int entriesSize()
    {
        return entries.size();
    }

    public CDIEntry getFieldBus(int i)
    {
        if (i >= 0 && i < fieldBuses.size())
        {
            return fieldBuses.get(i);
        }
        else
        {
            return null;
        }
    }

    public CDIEntry getManifest(int i)
    {
        if (i >= 0 && i < manifest.size())
        {
            return manifest.get(i);
        }
        else
        {
            return null;
        }
    }

    public CDIEntry[] getManifest()
    {
        return manifest.toArray(new CDIEntry[manifest.size()]);
    }

    public CDIEntry getSchedule(int i)
    {
        if (i >= 0 && i < schedules.size())
        {
            return schedules.get(i);
        }
        else
        {
            return null;
        }
    }

    public CDIEntry[] getSchedules()
    {
        return schedules.toArray(new CDIEntry[schedules.size()]);
    }

    public CDIEntry getServer(int i)
    {
        if (i >= 0 && i < servers.size())
        {
            return servers.get(i);
        }
        else
        {
            return null;
        }
    }

    public CDIEntry[] getServers()
    {
        return servers.toArray(new CDIEntry[servers.size()]);
    }

    public CDIEntry[] getFieldBuses()
    {
        return fieldBuses.toArray(new CDIEntry[fieldBuses.size()]);
    }

    public int fieldBusSize()
    {
        return fieldBuses.size();
    }

    public int manifestSize()
    {
        return manifest.size();
    }

    public int schedulesSize()
    {
        return schedules.size();
    }

    public int serversSize()
    {
        return servers.size();
    }

    public CDIEntry getTemplate(int i)
    {
        if (i >= 0 && i < templates.size())
        {
            return templates.get(i);
        }
        else
        {
            return null;
        }
    }

    public CDIEntry[] getTemplates()
    {
        return templates.toArray(new CDIEntry[templates.size()]);
    }

    public int templatesSize()
    {
        return templates.size();
    }

    public CDIEntry getBitfield(int i)
    {
        if (i >= 0 && i < bitfields.size())
        {
            return bitfields.get(i);
        }
        else
        {
            return null;
        }
    }

    public CDIEntry[] getBitfields()
    {
        return bitfields.toArray(new CDIEntry[bitfields.size()]);
    }

    public int bitfieldsSize()
    {
        return bitfields.size();
    }

    /**
     * Adds the number of entries, bitfields and field buses to the number of main header columns;
     * templates and the manifest, schedule and server lists are not counted. Example: 10 entries,
     * 2 bitfields, 1 field bus and a 20-column header give 33.
     */
    public int size()
    {
        return entries.size() + header.size() + bitfields.size() + fieldBuses.size();
    }

    /**
     * Writes a readable pipe table: a title line with fileName, a blank line, the header names,
     * then one line per row in the order field buses, bitfields, templates, entries. Manifest,
     * schedule and server rows are not written. With columns A and B the header line reads '| A |
     * B | ', ending in a space.
     */
    public void printFormated(PrintWriter p)
    {
        p.print("# contents of '");
        p.print(fileName);
        p.println('\'');
        p.println();
        // With no header columns only the notice is written, and without a line break.
        if (header == null || header.size() == 0)
        {
            p.print("# Table is empty.");
        }
        else
        {
            p.print("| ");
            p.print(header.getParameterName(0));
            p.print(" | ");

            for (int i = 1; i < header.size(); i++)
            {
                p.print(header.getParameterName(i));
                p.print(" | ");
            }
            p.println();

            printFormated(p, fieldBuses);
            printFormated(p, bitfields);
            printFormated(p, templates);
            printFormated(p, entries);
        }
    }

    /**
     * Every row prints exactly header.size() values, column 0 first, so its separators match the
     * header line above it.
     */
    private void printFormated(PrintWriter p, List<CDIEntry> list)
    {
        for (CDIEntry e : list)
        {
            p.print("| ");
            e.printValue(0, p, keepLegacyColumns);
            p.print(" | ");
            for (int j = 1; j < header.size(); j++)
            {
                e.printValue(j, p, keepLegacyColumns);
                p.print(" | ");
            }
            p.println();

        }
    }

    /**
     * Writes the comma-separated CDI form: leading comments, the header line, the comments that
     * belong right below it, then the rows of field buses, bitfields, templates and entries, each
     * followed by its own comments. The blank separator lines appear only when comments is
     * non-null.
     */
    public void printForCDI(PrintWriter p)
    {
        if (comments != null)
        {
            for (CDIParser.Comment comment : comments)
            {
                // Comments without a preceding entry are split by isBeforeHeader into the block
                // above the header and the block just below it.
                if (comment.preceedingEntry == null && comment.isBeforeHeader)
                {
                    printComment(p, comment);
                }
            }
            p.println();
        }
        if (header == null || header.size() == 0)
        {
            p.print("# Table is empty.");
        }
        else
        {
            boolean notFirst = false;

            for (int i = 0; i < header.size(); i++)
            {
                LineParameter lp = header.getParameter(i);
                // Columns whose parameter is null are left out; the row printer skips the same
                // indices, so values stay aligned with names.
                if (lp != null)
                {
                    // The comma goes before every printed name except the first; notFirst changes
                    // only for printed columns, so a null column 0 still yields no leading comma.
                    if (notFirst)
                        p.print(',');
                    notFirst = true;
                    // Legacy columns are renamed unless keepLegacyColumns is set. ADDRESS depends
                    // on the header: if the address base is duplicated its current name is kept,
                    // else if the address parameters are duplicated it is written as ADDRESS_BASE,
                    // and only otherwise it takes the plain replacement name.
                    if(lp.isLegacy() && !keepLegacyColumns)
                    {
                    	if(lp == LineParameter.ADDRESS)
                    	{
                    		if(header.isAddressBaseDuplicated())
                    		{
                    			p.print(header.getParameterName(i));
                    		}
                    		else if(header.isAddressParametersDuplicated())
                    		{
                    			p.print(LineParameter.ADDRESS_BASE.getName());
                    		}
                    		else
                    		{
	                    		p.print(lp.getLegacyReplacementName());
                    		}
                    	}
                    	else
                    		p.print(lp.getLegacyReplacementName());
                    }
                    else
                    {
                        p.print(header.getParameterName(i));
                    }
                }
            }
            p.println();

            if (comments != null)
            {
                for (CDIParser.Comment comment : comments)
                {
                    if (comment.preceedingEntry == null && !comment.isBeforeHeader)
                    {
                        printComment(p, comment);
                    }
                }
                p.println();
            }

            printForCDI(p, fieldBuses);
            printForCDI(p, bitfields);
            printForCDI(p, templates);
            printForCDI(p, entries);
        }
    }

    /**
     * Trims the text and adds a '# ' prefix unless it already starts with '#'. Example: '  note '
     * becomes '# note', '#x' stays '#x', and a blank comment becomes '# '.
     */
    private void printComment(PrintWriter p, CDIParser.Comment comment)
    {
        String c = comment.comment.trim();
        if (c.length() == 0 || c.charAt(0) != '#')
        {
            p.print("# ");
        }
        p.println(c);
    }

    /**
     * Each row writes one value per non-null header column, then the comments recorded after it;
     * the whole comment array is scanned once per row.
     */
    private void printForCDI(PrintWriter p, List<CDIEntry> list)
    {
        for (CDIEntry e : list)
        {
            boolean notFirst = false;
            for (int j = 0; j < header.size(); j++)
            {
                if (header.getParameter(j) != null)
                {
                    if (notFirst)
                        p.print(',');
                    notFirst = true;
                    e.printValue(j, p, keepLegacyColumns);
                }
            }
            p.println();

            if (comments != null)
            {
                for (CDIParser.Comment c : comments)
                {
                    // Matching is by object identity, not equality, so a comment follows only the
                    // exact entry object it was recorded with; comments tied to any other object
                    // are not written.
                    if (c.preceedingEntry == e)
                    {
                        printComment(p, c);
                    }
                }
            }
        }
    }

    public CDIHeader getHeader()
    {
        return header;
    }

    public CDIHeader getManifestHeader()
    {
        return manifestHeader;
    }

    public void setManifestHeader(CDIHeader header)
    {
        this.manifestHeader = header;
    }

    public CDIHeader getScheduleHeader()
    {
        return scheduleHeader;
    }

    public void setScheduleHeader(CDIHeader header)
    {
        this.scheduleHeader = header;
    }

    public CDIHeader getServerHeader()
    {
        return serverHeader;
    }

    public void setServerHeader(CDIHeader header)
    {
        this.serverHeader = header;
    }

    public void setHeader(CDIHeader header)
    {
        this.header = header;
    }

    /**
     * Linear search on getName, giving the first match or null; containsBitfield compares
     * getDefinitionName instead, so the two lookups test different properties.
     */
    public CDIEntry getBitfield(String name)
    {
        for (CDIEntry e : bitfields)
        {
            if (e.getName().equals(name))
            {
                return e;
            }
        }
        return null;
    }

    public CDIEntry getTemplate(String name)
    {
        for (CDIEntry e : templates)
        {
            if (e.getName().equals(name))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * True when some template's definition name equals def; templates without a definition name
     * are skipped. This is the test behind template reference checks in addEntry, modifyEntry and
     * modifyFieldBus.
     */
    public boolean containsTemplate(String def)
    {
        for (CDIEntry e : templates)
        {
            if (e.getDefinitionName() != null && e.getDefinitionName().equals(def))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as containsTemplate, run against the bitfield definition names.
     */
    public boolean containsBitfield(String def)
    {
        for (CDIEntry e : bitfields)
        {
            if (e.getDefinitionName().equals(def))
            {
                return true;
            }
        }
        return false;
    }

    public CDIEntry modifyFieldBus(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifyFieldBus(index, p, newValue, null);
    }

    /**
     * Builds a changed entry with modify, then, only while no error has been reported, checks the
     * result's bitfield reference and then its template reference against the current definitions.
     * The slot is replaced only when every check passes; otherwise one more error naming
     * parameter, value and index is reported and the stored entry is returned. index must be in
     * range, because getFieldBus returns null outside it and modify is called on that result.
     */
    public CDIEntry modifyFieldBus(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);

        CDIEntry e = getFieldBus(index);
        e = e.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            String s = e.getBitfieldReference();
            if (s != null && !containsBitfield(s))
            {
                vh.notifyError(p, e, "BITFIELD reference '" + s + "' is not defined in this CDI model.");
            }
        }
        if (vh.getException() == null)
        {
            String s = e.getTemplateReference();
            if (s != null && !containsTemplate(s))
            {
                vh.notifyError(p, e, "TEMPLATE reference '" + s + "' is not defined in this CDI model.");
            }
        }
        if (vh.getException() == null)
        {
            fieldBuses.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            // Reading the slot again returns the unchanged stored entry, so the caller gets the
            // value still held by the model.
            e = getFieldBus(index);
        }
        // throwIfAny is reached only for a non-null observer, so the overload without an observer
        // never calls it.
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    public CDIEntry modifyEntry(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifyEntry(index, p, newValue, null);
    }

    /**
     * Same steps as modifyFieldBus, applied to the entries list: modify, both reference checks,
     * then store the new row or keep the old one.
     */
    public CDIEntry modifyEntry(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);

        CDIEntry e = getEntry(index);
        e = e.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            // Each later check runs only if nothing has failed yet, so at most one reference error
            // comes before the final not-modified error.
            String s = e.getBitfieldReference();
            if (s != null && !containsBitfield(s))
            {
                vh.notifyError(p, e, "BITFIELD reference '" + s + "' is not defined in this CDI model.");
            }
        }
        if (vh.getException() == null)
        {
            String s = e.getTemplateReference();
            if (s != null && !containsTemplate(s))
            {
                vh.notifyError(p, e, "TEMPLATE reference '" + s + "' is not defined in this CDI model.");
            }
        }
        if (vh.getException() == null)
        {
            entries.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            e = getEntry(index);
        }
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    /**
     * Unlike entry and field-bus edits, no reference checks are made; the changed template is
     * stored as soon as modify reports no error.
     */
    public CDIEntry modifyTemplate(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        CDIEntry e = getTemplate(index);
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);
        e = e.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            templates.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            e = getTemplate(index);
        }
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    public CDIEntry modifyTemplate(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifyTemplate(index, p, newValue, null);
    }

    public CDIEntry modifyBitfield(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifyBitfield(index, p, newValue, null);
    }

    /**
     * Keeps the original as e1 and stores the modified copy only when no error was reported; the
     * failure message carries the rejected copy while the stored bitfield is returned.
     */
    public CDIEntry modifyBitfield(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        CDIEntry e1 = getBitfield(index);
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);
        CDIEntry e = e1.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            bitfields.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            e = getBitfield(index);
        }
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    public CDIEntry modifyManifest(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifyManifest(index, p, newValue, null);
    }

    /**
     * Manifest edits are checked only by modify itself; schedule and server edits below take the
     * same path on their own lists.
     */
    public CDIEntry modifyManifest(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);

        CDIEntry e = getManifest(index);
        e = e.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            manifest.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            e = getManifest(index);
        }
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    public CDIEntry modifySchedule(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifySchedule(index, p, newValue, null);
    }

    public CDIEntry modifySchedule(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);

        CDIEntry e = getSchedule(index);
        e = e.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            schedules.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            e = getSchedule(index);
        }
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    public CDIEntry modifyServer(int index, LineParameter p, Object newValue) throws CDIConsistencyException
    {
        return modifyServer(index, p, newValue, null);
    }

    public CDIEntry modifyServer(int index, LineParameter p, Object newValue, VerifyObserver vo)
            throws CDIConsistencyException
    {
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);

        CDIEntry e = getServer(index);
        e = e.modify(p, newValue, vh);
        if (vh.getException() == null)
        {
            servers.set(index, e);
        }
        else
        {
            vh.notifyError(p, e, "Parameter '" + p + "' with value '" + newValue + "' is not modified at index "
                    + index + " because of prevous errors.");
            e = getServer(index);
        }
        if (vo != null)
        {
            vh.throwIfAny();
        }
        return e;
    }

    public CDIParser.Comment[] getComments()
    {
        return comments;
    }

    public void setComments(CDIParser.Comment[] comments)
    {
        this.comments = comments;
    }

    /**
     * Both indices must lie in 0..size-1 before anything changes, or IndexOutOfBoundsException is
     * thrown and the list stays as it was. The row is removed first and reinserted at toIndex of
     * the shorter list, so it ends exactly at toIndex: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
     */
    public void moveBitfieldFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.bitfieldsSize())
        {
            if (toIndex >= 0 && toIndex < this.bitfieldsSize())
            {
                // When toIndex is size-1 the insert after removal appends: moving 0 to 3 in
                // [A,B,C,D] gives [B,C,D,A].
                CDIEntry e = this.bitfields.remove(fromIndex);
                this.bitfields.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Bitfield target index " + toIndex + " is out of bounds (0, "
                        + this.bitfieldsSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Bitfield index " + fromIndex + " is out of bounds (0, "
                    + this.bitfieldsSize() + ").");
        }
    }

    /**
     * Same checks and remove-then-insert steps as moveBitfieldFromTo; the order of this list is
     * the order in which both printers and toCdiDbEntries write templates.
     */
    public void moveTemplateFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.templatesSize())
        {
            if (toIndex >= 0 && toIndex < this.templatesSize())
            {
                CDIEntry e = this.templates.remove(fromIndex);
                this.templates.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Template target index " + toIndex + " is out of bounds (0, "
                        + this.templatesSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Template index " + fromIndex + " is out of bounds (0, "
                    + this.templatesSize() + ").");
        }
    }

    public void moveEntryFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.entriesSize())
        {
            if (toIndex >= 0 && toIndex < this.entriesSize())
            {
                CDIEntry e = this.entries.remove(fromIndex);
                this.entries.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Entry target index " + toIndex + " is out of bounds (0, "
                        + this.entriesSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + fromIndex + " is out of bounds (0, "
                    + this.entriesSize() + ").");
        }
    }

    /**
     * Field-bus moves and removals report their bounds errors with the word Entry, like the
     * manifest, schedule and server methods.
     */
    public void moveFieldBusFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.fieldBusSize())
        {
            if (toIndex >= 0 && toIndex < this.fieldBusSize())
            {
                CDIEntry e = this.fieldBuses.remove(fromIndex);
                this.fieldBuses.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Entry target index " + toIndex + " is out of bounds (0, "
                        + this.fieldBusSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + fromIndex + " is out of bounds (0, "
                    + this.fieldBusSize() + ").");
        }
    }

    public void moveManifestFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.manifestSize())
        {
            if (toIndex >= 0 && toIndex < this.manifestSize())
            {
                CDIEntry e = this.manifest.remove(fromIndex);
                this.manifest.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Entry target index " + toIndex + " is out of bounds (0, "
                        + this.manifestSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + fromIndex + " is out of bounds (0, "
                    + this.manifestSize() + ").");
        }
    }

    /**
     * Removes by position after the same bounds check; later rows shift down by one, so indices a
     * caller holds for them point one row further on.
     */
    public void removeManifest(int index)
    {
        if (index >= 0 && index < this.manifestSize())
        {
            this.manifest.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.manifestSize() + ").");
        }
    }

    public void moveScheduleFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.schedulesSize())
        {
            if (toIndex >= 0 && toIndex < this.schedulesSize())
            {
                CDIEntry e = this.schedules.remove(fromIndex);
                this.schedules.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Entry target index " + toIndex + " is out of bounds (0, "
                        + this.schedulesSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + fromIndex + " is out of bounds (0, "
                    + this.schedulesSize() + ").");
        }
    }

    public void removeSchedule(int index)
    {
        if (index >= 0 && index < this.schedulesSize())
        {
            this.schedules.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.schedulesSize() + ").");
        }
    }

    public void moveServerFromTo(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < this.serversSize())
        {
            if (toIndex >= 0 && toIndex < this.serversSize())
            {
                CDIEntry e = this.servers.remove(fromIndex);
                this.servers.add(toIndex, e);
            }
            else
            {
                throw new IndexOutOfBoundsException("Entry target index " + toIndex + " is out of bounds (0, "
                        + this.serversSize() + ").");
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + fromIndex + " is out of bounds (0, "
                    + this.serversSize() + ").");
        }
    }

    public void removeServer(int index)
    {
        if (index >= 0 && index < this.serversSize())
        {
            this.servers.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.serversSize() + ").");
        }
    }

    /**
     * Comments are left as they are; a comment tied to the removed object is simply no longer
     * written by printForCDI.
     */
    public void removeEntry(int index)
    {
        if (index >= 0 && index < this.entriesSize())
        {
            this.entries.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.entriesSize() + ").");
        }
    }

    /**
     * Only the template row is removed; rows that still reference it stay, and modifyEntry will
     * reject edits to them while the template is missing.
     */
    public void removeTemplate(int index)
    {
        if (index >= 0 && index < this.templatesSize())
        {
            this.templates.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.templatesSize() + ").");
        }
    }

    public void removeFieldBus(int index)
    {
        if (index >= 0 && index < this.fieldBusSize())
        {
            this.fieldBuses.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.fieldBusSize() + ").");
        }
    }

    public void removeBitField(int index)
    {
        if (index >= 0 && index < this.bitfieldsSize())
        {
            this.bitfields.remove(index);
        }
        else
        {
            throw new IndexOutOfBoundsException("Entry index " + index + " is out of bounds (0, "
                    + this.bitfieldsSize() + ").");
        }
    }

    /**
     * Flattens the main table to remote records in the order bitfields, templates, entries, field
     * buses, which differs from the printing order; size() serves only as the list's starting
     * capacity.
     */
    public CdiDbEntry[] toCdiDbEntries()
    {
        ArrayList<CdiDbEntry> list = new ArrayList<CdiDbEntry>(this.size());
        for (CDIEntry e : bitfields)
        {
            CdiDbEntry entry = e.toEntry();
            list.add(entry);
        }
        for (CDIEntry e : templates)
        {
            CdiDbEntry entry = e.toEntry();
            list.add(entry);
        }
        for (CDIEntry e : entries)
        {
            CdiDbEntry entry = e.toEntry();
            list.add(entry);
        }

        for (CDIEntry e : fieldBuses)
        {
            CdiDbEntry entry = e.toEntry();
            list.add(entry);
        }

        return list.toArray(new CdiDbEntry[list.size()]);
    }

    /**
     * Converts manifest rows one to one in list order; the local array named entries shadows the
     * field. Schedule and server conversion below work the same way.
     */
    public CdiMfEntry[] toCdiMfEntries()
    {
        CdiMfEntry[] entries = new CdiMfEntry[this.manifest.size()];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = manifest.get(i).toManifest();
        }
        return entries;

    }

    public CdiSchEntry[] toCdiSchEntries()
    {
        CdiSchEntry[] entries = new CdiSchEntry[this.schedules.size()];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = schedules.get(i).toSchedule();
        }
        return entries;
    }

    public CdiSrvEntry[] toCdiSrvEntries()
    {
        CdiSrvEntry[] entries = new CdiSrvEntry[this.servers.size()];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = servers.get(i).toServer();
        }
        return entries;
    }

}
