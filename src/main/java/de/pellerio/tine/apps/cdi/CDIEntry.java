/*
 * CDIEntry holds one row of a CDI table as an Object array of parsed column values, where slot i
 * belongs to the header's parameter i. A row is built from a comma-separated text line or from a
 * tagged structure. Each column goes through CDIRuleBox parsing; postProcess then derives
 * definition and field names plus bitfield and template references, and verifies the row. Problems
 * are gathered in a ParsingVerifyObserver and thrown together as one chained exception. Rows print
 * back to text and convert to database, manifest, schedule or server records, and modify returns a
 * re-verified copy instead of changing the row.
 */
package de.pellerio.tine.apps.cdi;

import de.pellerio.cdi.utils.CdiDbEntry;
import de.pellerio.cdi.utils.CdiMfEntry;
import de.pellerio.cdi.utils.CdiSchEntry;
import de.pellerio.cdi.utils.CdiSrvEntry;
import de.pellerio.tine.apps.cdi.rules.BitfieldReferenceRule;
import de.pellerio.tine.apps.cdi.rules.DefinitionNameRule;
import de.pellerio.tine.apps.cdi.rules.TemplateReferenceRule;
import de.pellerio.tine.structUtils.TTaggedStructure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Cloning goes through the copy constructor, so a clone gets its own data array but shares the
 * element objects with the source.
 */
public final class CDIEntry implements Cloneable {

    public static final String BITFIELD_BUS_NAME = "BITFIELD";
    public static final String TEMPLATE_BUS_NAME = "TEMPLATE";
    /**
     * Holds one slot per header column; a slot stays null when its column was empty or absent. The
     * casts below show the value types: int[] for LIMIT, Integer for MASK, String for ADDRESS and
     * CDIBus for BUS.
     */
    private Object[] data;
    private CDIHeader header;
    /**
     * The next four values are set only by initializedFields, and only for bitfield, template or
     * field-bus definitions; otherwise they stay null.
     */
    private String definitionName;
    private String fieldName;
    private String bitfieldReference;
    private String templateReference;

    /**
     * Treats warnings and errors alike: the first becomes the head exception and later ones are
     * chained onto it with addNext. Each is tagged with the row under construction and the current
     * pos, not with the e argument.
     */
    static class ParsingVerifyObserver implements VerifyObserver {

        public int pos;
        public CDIEntry entry;
        public CDIParseException ex;

        @Override
        public void notifyWarning(LineParameter p, CDIEntry e, String message) {
            CDIParseException pe = new CDIParseException(entry, message, pos);
            if (ex == null) {
                ex = pe;
            } else {
                ex.addNext(pe);
            }
        }

        @Override
        public void notifyError(LineParameter p, CDIEntry e, String message) {
            CDIParseException pe = new CDIParseException(entry, message, pos);
            if (ex == null) {
                ex = pe;
            } else {
                ex.addNext(pe);
            }
        }
    }
    /**
     * Set only in postProcess, just before the collected parse exception is thrown.
     */
    private boolean problematic = false;
    /**
     * Defaults to GENERAL, but both constructors overwrite it.
     */
    private CDIBus.PublicBusType busType = CDIBus.PublicBusType.GENERAL;

    /**
     * Reads every header column from the tagged structure by parameter. pos stays at 1 because no
     * text offsets exist here. A null header fails in the constructor before the null check on e.
     */
    public static CDIEntry parseLine(TTaggedStructure e, CDIHeader header, CDIBus.PublicBusType busType)
            throws CDIParseException {
        CDIEntry entry = new CDIEntry(header, busType);
        if (e == null) {
            throw new IllegalArgumentException("Entry is null.");
        }
        ParsingVerifyObserver vo = new ParsingVerifyObserver();
        vo.pos = 1;
        vo.entry = entry;
        int l = header.size();
        //  column read and separate
        for (int i = 0; i < l; i++) {
            entry.readChunk(TineToModel.getValue(e, header.getParameter(i)), i, header.getParameter(i), vo);
        }
        // postprocess
        return postProcess(entry, vo);
    }

    /**
     * Parses string for CDIEntry
     *
     * @param s string to parse
     * @param header header of the table
     * @param busType bus type to read
     * @return entry from string line
     * @throws CDIParseException if a critical parsing exception occurs
     * @throws IllegalArgumentException if string is null or empty
     */
    public static CDIEntry parseLine(String s, CDIHeader header, CDIBus.PublicBusType busType)
            throws CDIParseException, IllegalArgumentException {
        CDIEntry entry = new CDIEntry(header, busType);
        if (s == null) {
            throw new IllegalArgumentException("Line is null.");
        }
        if (s.length() == 0) {
            throw new IllegalArgumentException("Line is empty.");
        }
        // column chunks
        String[] param = s.split(",");
        //   extract " chunks
        ArrayList<String> filtered = new ArrayList<>();
        for (int i = 0; i < param.length; i++) {
            param[i] = param[i].trim();
            // A chunk that opens a quote but does not close it absorbs later chunks until one ends
            // with a quote, and the commas removed by split are put back. For the line a, "x, y",
            // b the chunks are a, "x, " y"" and " b"; "x becomes x, and the next chunk adds " y",
            // giving x, y. The inner loop moves i forward itself, so the outer i++ steps past the
            // closing chunk. If no closing quote is found, the rest of the line is joined with a
            // trailing comma.
            if (param[i].length() != 0 && param[i].charAt(0) == '\"') {
                StringBuilder sb = new StringBuilder();
                if (param[i].length() == 1 || param[i].charAt(param[i].length() - 1) != '\"') {
                    sb.append(param[i].substring(1));
                    sb.append(',');
                    for (i = i + 1; i < param.length; i++) {
                        if (param[i].length() > 0 && param[i].charAt(param[i].length() - 1) == '\"') {
                            sb.append(param[i].substring(0, param[i].length() - 1));
                            break;
                        } else {
                            sb.append(param[i]);
                            sb.append(',');
                        }
                    }
                    filtered.add(sb.toString());
                } else {
                    // A value quoted within one chunk only loses its quotes, so "abc" becomes abc.
                    sb.append(param[i].substring(1, param[i].length() - 1));
                    filtered.add(sb.toString());
                }
            } else {
                filtered.add(param[i]);
            }
        }
        param = filtered.toArray(new String[filtered.size()]);
        // parser internals
        ParsingVerifyObserver vo = new ParsingVerifyObserver();
        vo.pos = 1;
        vo.entry = entry;
        // Columns beyond the header's size are dropped; missing trailing columns leave their slots
        // null.
        int l = param.length;
        if (l > header.size()) {
            l = header.size();
        }
        //  column read and separate
        for (int i = 0; i < l; i++) {
            entry.readChunk(param[i].trim(), i, header.getParameter(i), vo);
            // pos moves by the filtered chunk length plus one separator. Quote characters removed
            // during filtering are not counted.
            vo.pos += param[i].length() + 1;
        }
        // postprocess
        return postProcess(entry, vo);
    }

    /**
     * References are derived first and the row is verified second. A CDIConsistencyException from
     * either step is printed and processing goes on. The result depends only on whether the
     * observer gathered anything: if it did, the row is flagged problematic and the chained
     * exception is thrown.
     */
    private static CDIEntry postProcess(CDIEntry entry, ParsingVerifyObserver vo)
            throws CDIParseException {
        try {
            entry.initializedFields(vo);
        } catch (CDIConsistencyException e1) {
            e1.printStackTrace();
        }
        // verify
        try {
            entry.verify(vo);
        } catch (CDIConsistencyException e) {
            e.printStackTrace();
        }
        if (vo.ex != null) {
            entry.problematic = true;
            throw vo.ex;
        } else {
            return entry;
        }
    }

    /**
     * Creates an empty entry.
     *
     * @param h CDI header
     * @param busType bus type of the entry
     */
    public CDIEntry(CDIHeader h, CDIBus.PublicBusType busType) {
        if (h == null) {
            throw new IllegalArgumentException("Header is null.");
        }
        this.header = h;
        this.busType = busType;
        this.data = new Object[header.size()];
    }

    /**
     * Creates a new entry as a copy from another entry. This method does not do
     * a deep copy, it just copies all field values.
     *
     * @param e entry to copy
     */
    public CDIEntry(CDIEntry e) {
        if (e == null) {
            throw new IllegalArgumentException("Entry is null.");
        }
        this.header = e.getHeader();
        this.data = new Object[header.size()];
        this.busType = e.busType;
        System.arraycopy(e.data, 0, this.data, 0, this.data.length);
        this.definitionName = e.definitionName;
        this.fieldName = e.fieldName;
        this.bitfieldReference = e.bitfieldReference;
        this.templateReference = e.templateReference;
    }

    /**
     * NAME is split by DefinitionNameRule into a definition name (index 0) and a field name (index
     * 1). FORMAT yields the bitfield reference. ADDRESS yields the template reference when the
     * header has that column, otherwise ADDRESS_PARAMETERS does. All three predicates need the
     * GENERAL bus type. getValue throws IllegalArgumentException when the header lacks FORMAT, or
     * lacks both address columns.
     */
    private void initializedFields(VerifyObserver vo) throws CDIConsistencyException {
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);
        // initialize bit/template refs
        if (this.isBitfieldDefinition() || this.isTemplateDefinition()) {
            String[] defs = (String[]) DefinitionNameRule.getInstance().parse(this.getName(), null, this, vh);
            if (defs == null) {
                vh.notifyError(null, this, "Failed to read definition.");
            } else {
                this.definitionName = defs[0];
                this.fieldName = defs[1];
            }
        }
        if (this.isBitfieldDefinition() || this.isTemplateDefinition() || this.isFieldBusDefinition()) {
            this.bitfieldReference = (String) BitfieldReferenceRule.getInstance().
                    parse((String) this.getValue(LineParameter.FORMAT), LineParameter.FORMAT, this, vh);
        }
        if (this.isTemplateDefinition() || this.isFieldBusDefinition()) {
            if (this.header.contains(LineParameter.ADDRESS)) {
                this.templateReference = (String) TemplateReferenceRule.getInstance().
                        parse((String) this.getValue(LineParameter.ADDRESS), LineParameter.ADDRESS, this, vh);
            } else {
                this.templateReference = (String) TemplateReferenceRule.getInstance().
                        parse((String) this.getValue(LineParameter.ADDRESS_PARAMETERS),
                        LineParameter.ADDRESS_PARAMETERS, this, vh);
            }
        }
        vh.throwIfAny();
    }

    /**
     * Returns header of this entry.
     *
     * @return header of this entry
     */
    public CDIHeader getHeader() {
        return this.header;
    }

    /**
     * Empty or null text leaves the slot null without calling any rule.
     */
    private void readChunk(String s, int index, LineParameter ent, VerifyObserver vo) {
        if (s == null || s.length() == 0) {
            return;
        }
        this.data[index] = CDIRuleBox.getInstance().parse(s, ent, this, vo);
        if (ent == LineParameter.ADDRESS) {
            // The parameters-duplicated check comes first. When parameters have their own column,
            // any ":params" suffix is removed from the address, so "base:7" is stored as "base".
            // When the base is duplicated instead, the address becomes "" and an error is
            // reported.
            if (this.header.isAddressParametersDuplicated()) {
                String o = (String) this.data[index];
                int idx = o.indexOf(':');
                if (idx > -1) {
                    this.data[index] = o.substring(0, idx);
                }
            } else if (this.header.isAddressBaseDuplicated()) {
                this.data[index] = ""; // base is ignored
                vo.notifyError(ent, this, "Address and address base duplicated. Address will be ignored.");
            }
        }
    }

    /**
     * Reads a slot directly by column index, with no lookup in the header.
     */
    public Object getValue(final int i) {
        return this.data[i];
    }

    /**
     * Returns the parsed value of the given column.
     *
     * @param p column parameter to search
     * @return value of the column
     */
    public Object getValue(LineParameter p) {
        // A column missing from the header throws here, whereas getValueAsStringSilently returns
        // "" for it.
        int i = this.header.getIndex(p);
        if (i < 0) {
            throw new IllegalArgumentException(
                    "Parameter '" + p + "' is not defined for this entry.");
        }
        return this.data[i];
    }

    public String getValueAsString(LineParameter p, boolean keepLegacyColumns) {
        int i = this.header.getIndex(p);
        if (i < 0) {
            throw new IllegalArgumentException(
                    "Parameter '" + p + "' is not define for this entry.");
        }
        return getValueAsString(i, keepLegacyColumns);
    }

    public String getValueAsStringSilently(LineParameter p, boolean keepLegacyColumns) {
        int i = this.header.getIndex(p);
        if (i < 0) {
            return "";
        }
        return getValueAsString(i, keepLegacyColumns);
    }

    /**
     * A String value is returned as stored and never reaches printValue. So an ADDRESS of "base:7"
     * comes back unchanged, and a string containing a comma is not quoted by this path.
     */
    public String getValueAsString(int i, boolean keepLegacyColumns) {
        Object o = this.data[i];
        if (o instanceof String) {
            return (String) o;
        }
        StringWriter sw = new StringWriter(128);
        PrintWriter pw = new PrintWriter(sw);
        printValue(i, pw, keepLegacyColumns);
        pw.flush();
        return sw.toString();
    }

    /**
     * A null value prints nothing.
     */
    public void printValue(int i, final PrintWriter pw, boolean keepLegacyColumns) {
        Object o = this.data[i];
        if (o == null) {
            pw.print("");
        } else if (this.header.getParameter(i) == LineParameter.LIMIT) {
            // Prints a LIMIT as "low:high", or as the single value if the array has one element.
            int[] d = (int[]) o;
            pw.print(d[0]);
            if (d.length > 1) {
                pw.print(':');
                pw.print(d[1]);
            }
        } else if (this.header.getParameter(i) == LineParameter.MASK) {
            // Prints a MASK in hex, zero-padded to at least three digits: 5 becomes 0x005, 171
            // becomes 0x0ab and 0x1234 stays 0x1234.
            int ii = ((Integer) o).intValue();
            String s = Integer.toHexString(ii);
            pw.print("0x");
            if (s.length() < 3) {
                pw.print('0');
            }
            if (s.length() < 2) {
                pw.print('0');
            }
            pw.print(s);
        } else if (this.header.getParameter(i) == LineParameter.ADDRESS) {
            // Legacy mode prints the raw address. Otherwise a "base:param" address prints as the
            // two CSV columns base,param. An address with no colon, or with a leading colon, gets
            // a trailing comma for an empty parameter column, so the column count is kept. When a
            // duplicated column holds the other part, only one part is printed.
            if (keepLegacyColumns) {
                pw.print(o);
            } else {
                String s = (String) o;
                int index = s.indexOf(':');
                if (this.header.isAddressParametersDuplicated()) {
                    if (index > 0) {
                        pw.print(s.substring(0, index));
                    } else {
                        pw.print(s);
                    }
                } else if (this.header.isAddressBaseDuplicated()) {
                    pw.print(o);
                } else if (index > 0) {
                    pw.print(s.substring(0, index));
                    pw.print(',');
                    if (s.length() > index + 1) {
                        pw.print(s.substring(index + 1));
                    }
                } else {
                    pw.print(s);
                    pw.print(',');
                }
            }
        } else {
            String s = String.valueOf(o);
            // 44 is the comma code, so values with a comma are wrapped in quotes, which parseLine
            // removes again. Embedded quote characters are not escaped.
            if (s.indexOf(44) >= 0) {
                s = '\"' + s + '\"';
            }
            pw.print(s);
        }
    }

    /**
     * Returns name of bus definition.
     *
     * @return name of bus definition
     */
    public String getName() {
        return (String) getValue(LineParameter.NAME);
    }

    /**
     * Returns null when the header has no BUS column, and also when the BUS slot is empty.
     */
    public CDIBus getBus() {
        try {
            return (CDIBus) getValue(LineParameter.BUS);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getAddress() {
        return (String) getValue(LineParameter.ADDRESS);
    }

    public String getFormat() {
        return (String) getValue(LineParameter.FORMAT);
    }

    /**
     * The bitfield, template and field-bus predicates hold only under the GENERAL bus type. The
     * manifest, schedule and server predicates hold either by bus type or by the BUS column's own
     * flags.
     */
    public boolean isBitfieldDefinition() {
        return (this.busType == CDIBus.PublicBusType.GENERAL
                && this.getBus() != null
                && this.getBus().isBitfield());
    }

    public boolean isTemplateDefinition() {
        return (this.busType == CDIBus.PublicBusType.GENERAL
                && this.getBus() != null
                && this.getBus().isTemplate());
    }

    public boolean isFieldBusDefinition() {
        return (this.busType == CDIBus.PublicBusType.GENERAL
                && this.getBus() != null
                && this.getBus().isFieldBus());
    }

    public boolean isManifestDefinition() {
        return (this.busType == CDIBus.PublicBusType.MANIFEST
                || (this.getBus() != null
                && this.getBus().isManifest()));
    }

    public boolean isScheduleDefinition() {
        return (this.busType == CDIBus.PublicBusType.SCHEDULE
                || (this.getBus() != null
                && this.getBus().isSchedule()));
    }

    public boolean isServerDefinition() {
        return (this.busType == CDIBus.PublicBusType.SERVER
                || (this.getBus() != null
                && this.getBus().isServer()));
    }

    public String getDefinitionName() {
        return this.definitionName;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * Returns the internal array itself, so writes through it skip parsing and verification.
     */
    public Object[] getData() {
        return this.data;
    }

    public String getBitfieldReference() {
        return this.bitfieldReference;
    }

    public String getTemplateReference() {
        return this.templateReference;
    }

    public boolean isProblematic() {
        return problematic;
    }

    /**
     * Verify this entry. If any of the consistency rules fail, a
     * CDIConsistencyException will be thrown.
     *
     * @throws CDIConsistencyException
     */
    public void verify() throws CDIConsistencyException {
        verify(null);
    }

    /**
     * Verify this entry. If invalid fields are detected, messages will be
     * passed to <i>vo</i> (in case if <i>vo</i> is null, a
     * CDIConsistencyException will be thrown).
     *
     * @param vo helper class that collects exceptions in case they are invalid.
     * @throws CDIConsistencyException
     */
    public void verify(VerifyObserver vo) throws CDIConsistencyException {
        // Entry-wide rules run first through the null parameter, then each column's rules in
        // header order. The method throws only when no observer was given; otherwise problems stay
        // in vo.
        VerifyObserverHelper voh = new VerifyObserverHelper(vo);
        CDIRuleBox rb = CDIRuleBox.getInstance();
        rb.verify(null, this, voh); // special verify rule for entry
        int size = this.header.size();
        for (int i = 0; i < size; i++) {
            rb.verify(this.header.getParameter(i), this, voh);
        }
        if (vo == null && voh.getException() != null) {
            throw voh.getException();
        }
    }

    public CDIEntry modify(LineParameter p, Object newValue) throws CDIConsistencyException {
        return modify(p, newValue, null);
    }

    /**
     * Works on a copy, so the original row is never changed. String values are parsed by the rule
     * box; other values are stored as they are but are still verified. readChunk's address
     * trimming is not applied here. With an observer, problems stay in it and the copy is returned
     * anyway.
     */
    public CDIEntry modify(LineParameter p, Object newValue, VerifyObserver vo) throws CDIConsistencyException {
        int i = this.header.getIndex(p);
        if (i < 0) {
            throw new IllegalArgumentException(
                    "Type '" + p + "' is not decleared for this entry.");
        }
        VerifyObserverHelper vh = new VerifyObserverHelper(vo);
        CDIEntry e = new CDIEntry(this);
        if (newValue instanceof String) {
            e.data[i] = CDIRuleBox.getInstance().parse((String) newValue, p, e, vh);
        } else {
            e.data[i] = newValue;
        }
        e.initializedFields(vh);
        e.verify(vh);
        if (vo == null) {
            vh.throwIfAny();
        }
        return e;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new CDIEntry(this);
    }

    @Override
    public String toString() {
        if (this.isManifestDefinition()) {
            return "Manifest::{}";
        } else if (this.isScheduleDefinition()) {
            return "Schedule::{}";
        } else if (this.isServerDefinition()) {
            return "Server::{}";
        }
        return "Entry::{" + this.getName() + '}';
    }

    /**
     * Base and parameters come from their own columns. When the base is empty, the raw ADDRESS is
     * split at ':' instead, so "dev:3" gives base dev and parameters 3. The empty catch covers a
     * header without ADDRESS.
     */
    public CdiDbEntry toEntry() {
        String base = getValueAsStringSilently(LineParameter.ADDRESS_BASE, false);
        String param = getValueAsStringSilently(LineParameter.ADDRESS_PARAMETERS, false);
        if (base == null || base.isEmpty()) {
            try {
                String[] s = getValueAsString(LineParameter.ADDRESS, false).split(":");
                base = s[0];
                if (s.length > 1) {
                    param = s[1];
                }
            } catch (IllegalArgumentException e) {}
        }
        // A missing column yields "", and parseInt then throws NumberFormatException, a subclass
        // of IllegalArgumentException; the catch leaves the number at 0.
        int line = 0;
        int number = 0;
        int interval = 0;
        try {
            line = Integer.parseInt(getValueAsStringSilently(LineParameter.LINE, false));
        } catch (IllegalArgumentException e) {}
        try {
            number = Integer.parseInt(getValueAsStringSilently(LineParameter.NUMBER, false));
        } catch (IllegalArgumentException e) {}
        try {
            interval = Integer.parseInt(getValueAsStringSilently(LineParameter.INTERVAL, false));
        } catch (IllegalArgumentException e) {}
        // MASK and LIMIT are not Strings, so they arrive in printValue's form, such as 0x005 or
        // 1:9.
        return new CdiDbEntry(
                getValueAsStringSilently(LineParameter.NAME, false),
                getValueAsStringSilently(LineParameter.BUS, false),
                getValueAsStringSilently(LineParameter.DESCRIPTION, false),
                base,
                param,
                getValueAsStringSilently(LineParameter.ADDRESS_MAP, false),
                getValueAsStringSilently(LineParameter.ACCESS, false),
                line,
                number,
                interval,
                getValueAsStringSilently(LineParameter.MASK, false),
                getValueAsStringSilently(LineParameter.PATTERN, false),
                getValueAsStringSilently(LineParameter.TOLERANCE, false),
                getValueAsStringSilently(LineParameter.FORMAT, false),
                getValueAsStringSilently(LineParameter.INPUT, false),
                getValueAsStringSilently(LineParameter.LIMIT, false),
                getValueAsStringSilently(LineParameter.RULE_RECV, false),
                getValueAsStringSilently(LineParameter.RULE_SEND, false)
        );
    }

    /**
     * Unlike toEntry, there is no fallback here: a missing or non-numeric ID, SIMULATE or
     * THRESHOLD throws NumberFormatException to the caller.
     */
    public CdiMfEntry toManifest() {
        return new CdiMfEntry(
                getValueAsStringSilently(LineParameter.BUS, false),
                getValueAsStringSilently(LineParameter.LIBRARY, false),
                getValueAsStringSilently(LineParameter.ENVIRONMENT, false),
                Integer.parseInt(getValueAsStringSilently(LineParameter.ID, false)),
                Integer.parseInt(getValueAsStringSilently(LineParameter.SIMULATE, false)),
                Integer.parseInt(getValueAsStringSilently(LineParameter.THRESHOLD, false))
        );
    }

    /**
     * Absent columns become empty strings.
     */
    public CdiSchEntry toSchedule() {
        return new CdiSchEntry(
                getValueAsStringSilently(LineParameter.PROPERTY, false),
                getValueAsStringSilently(LineParameter.DEVICE, false),
                getValueAsStringSilently(LineParameter.TOLERANCE_LARGE, false)
        );
    }

    /**
     * SIZE and TIMER are parsed strictly, like the manifest numbers. HISTORY is true only for
     * "true" in any letter case, so an absent column gives false.
     */
    public CdiSrvEntry toServer() {

        return new CdiSrvEntry(
                getValueAsStringSilently(LineParameter.PROPERTY, false),
                getValueAsStringSilently(LineParameter.DEVICE, false),
                getValueAsStringSilently(LineParameter.FORMAT_SHORT, false),
                getValueAsStringSilently(LineParameter.TOLERANCE_LARGE, false),
                Integer.parseInt(getValueAsStringSilently(LineParameter.SIZE, false)),
                Integer.parseInt(getValueAsStringSilently(LineParameter.TIMER, false)),
                Boolean.parseBoolean(getValueAsStringSilently(LineParameter.HISTORY, false))
        );
    }
}
