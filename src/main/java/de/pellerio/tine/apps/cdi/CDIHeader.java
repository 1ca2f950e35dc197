/*
 * Builds the ordered column list for the first line of a CDI file, either from a fixed parameter
 * set through the static factories or by splitting a comma-separated line in parseLine. parseLine
 * passes each trimmed chunk to readChunk, which maps it to a LineParameter and rejects repeats. A
 * chunk that fails is still stored as an UNKNOWN column, so column indexes keep lining up with the
 * data fields. After the loop, checkRequired and checkLegacy run, and every error is thrown as a
 * CDIParseException that carries the partly built header. Lookups scan the list by column index,
 * and hashCode caches its result in hash.
 */
package de.pellerio.tine.apps.cdi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents 1st line of CDI file and describes the meaning of
 * all lines that follow it.
 * 
 * CDIHeader is immutable.
 * 
 *
 */
public final class CDIHeader {
    
    /**
     * ParameterWrapper holds LineParameters and Strings that are used
     * in place of undefined CDI parameters. This allows representing
     * non-CDI parameters in header.
     *
     */
    static class ParameterWrapper{

        /**
         * Holds UNKNOWN for a column that failed to parse, and null for a TARGET column rewritten
         * by withoutTarget.
         */
        public final LineParameter parameter;
        /**
         * Holds the column text as read: readChunk passes it trimmed, the UNKNOWN path in
         * parseLine passes it untrimmed, and the factories use getName().
         */
        public final String name; 
        
        ParameterWrapper(LineParameter parameter, String name){
            this.parameter = parameter;
            this.name = name;
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Combines the same two fields that equals compares, so equal wrappers always hash
            // alike.
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((parameter == null) ? 0 : parameter.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ParameterWrapper other = (ParameterWrapper) obj;
            if (name == null)
            {
                if (other.name != null)
                    return false;
            }
            else if (!name.equals(other.name))
                return false;
            // Compares parameters by reference, the same way the rest of this class tests
            // parameters with ==.
            if (parameter != other.parameter)
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            // Falls back to the raw column text when the column has no usable parameter.
            if (parameter == LineParameter.UNKNOWN || parameter == null){
                return name;
            }
            return parameter.toString();
        }
    }
    
    /**
     * Position i in this list is the i-th comma-separated field of the header line, so data lines
     * are read by these indexes.
     */
    private List<ParameterWrapper> parameters = new ArrayList<ParameterWrapper>(32);
    
    /**
     * Holds 0 until hashCode computes it; a header whose real hash is 0 is recomputed on every
     * call.
     */
    private int hash;

    /**
     * Set only by checkLegacy just before it throws, and copied by withoutTarget.
     */
    private boolean addressBaseDuplicated = false;

    private boolean addressParametersDuplicated = false;
    
    /**
     * Copies a fixed parameter set in its given order; unlike parseLine, no required-column or
     * legacy check is run on the result.
     */
    public static CDIHeader fromRemoteFields(){
        LineParameter[] parameters = LineParameter.getRemoteParameters();
        CDIHeader head = new CDIHeader();
        for (LineParameter lp : parameters){
            head.parameters.add(new ParameterWrapper(lp, lp.getName()));
        }
        return head;
    }

    public static CDIHeader newManifestHeader(){
        LineParameter[] parameters = LineParameter.getManifestParameters();
        CDIHeader head = new CDIHeader();
        for (LineParameter lp : parameters){
            head.parameters.add(new ParameterWrapper(lp, lp.getName()));
        }
        return head;
    }

    public static CDIHeader newScheduleHeader(){
        LineParameter[] parameters = LineParameter.getScheduleParameters();
        CDIHeader head = new CDIHeader();
        for (LineParameter lp : parameters){
            head.parameters.add(new ParameterWrapper(lp, lp.getName()));
        }
        return head;
    }

    public static CDIHeader newServerHeader(){
        LineParameter[] parameters = LineParameter.getServerParameters();
        CDIHeader head = new CDIHeader();
        for (LineParameter lp : parameters){
            head.parameters.add(new ParameterWrapper(lp, lp.getName()));
        }
        return head;
    }

    /**
     * Parses line and constructs CDIHeader.
     * 
     * @param s
     * @return CDIHeader
     * @throws CDIParseException
     * @throws IllegalArgumentException
     */
    public static CDIHeader parseLine(String s) throws CDIParseException, IllegalArgumentException{
        CDIHeader head = new CDIHeader();
        if (s == null){
            throw new IllegalArgumentException("Line is null.");
        }
        if (s.length() == 0){
            throw new IllegalArgumentException("Line is empty.");
        }
        // Rejects a line such as "#comment" or "1,2" before any splitting happens.
        if (!Character.isLetter(s.charAt(0))){
            throw new IllegalArgumentException("First character in line '" + s + "' is not a letter.");
        }
        // String.split drops trailing empty fields, so "NAME,ADDRESS," yields two chunks, while an
        // empty middle field as in "A,,B" reaches readChunk as "" and is rejected.
        String[] param = s.split(",");
        if (param == null){
            throw new IllegalArgumentException("Failed to split line '" + s + "' by ',' delimeters.");
        }
        // Holds the 1-based character offset where the current chunk starts, counted on untrimmed
        // text. For "NAME,ADDRESS", NAME is at 1 and ADDRESS at 1 + 4 + 1 = 6.
        int pos = 1;
        // Keeps the position of the first failing column; it stays -1 while every chunk parses.
        int line = -1;
        StringBuilder sb = new StringBuilder();
        // Any critical chunk error makes the final exception critical. readChunk marks an
        // unrecognised name as non-critical, but an empty or repeated column as critical.
        boolean critical = false;
        for (int i=0; i<param.length; i++){
            try {
                head.readChunk(param[i].trim(), pos);
            } catch (CDIParseException ex) {
                sb.append(ex.getMessage().trim());
                sb.append('\n');
                head.parameters.add(new ParameterWrapper(LineParameter.UNKNOWN, param[i])); // keeps the column as UNKNOWN so positions stay aligned
                if (line == -1){
                    line = ex.getLinePosition();
                }
                critical = critical || ex.isCritical();
            }
            // Advances by the chunk length plus its comma, so after "A,B" pos ends at 5, which is
            // two past the line length.
            pos += param[i].length() + 1;
        }
        // Runs only after every chunk is read. If a required column is missing, this exception
        // replaces the collected chunk messages in sb, and its position is the end-of-loop pos.
        Set<LineParameter> mis = head.checkRequired(); // verify required params are there
        if (mis!=null){
            throw new CDIParseException(head, "Following required parameters are missing from header " 
                                              + mis.toString() + ".", pos, null, critical);
        }
        // A legacy conflict is thrown before the collected chunk errors, so it also hides them.
        checkLegacy(head, s);
        
        if (sb.length() > 0){ // report collected column errors
            // Reached only when the required and legacy checks pass; it reports every column
            // message together at the first failing position.
            throw new CDIParseException(head, sb.toString(), line, null, critical);
        }
        return head;
    }

    /**
     * Treats an ADDRESS column as the older layout, so pairing it with ADDRESS_BASE or
     * ADDRESS_PARAMETERS is an error. When both are present, only the ADDRESS_BASE flag gets set,
     * because the first throw ends the check. The exception uses the four-argument constructor, so
     * it is critical.
     */
    private static void checkLegacy(CDIHeader header, String s) throws CDIParseException {
        int addressBase = header.getIndex(LineParameter.ADDRESS_BASE);
        int addressParameters = header.getIndex(LineParameter.ADDRESS_PARAMETERS);
        int address = header.getIndex(LineParameter.ADDRESS);
        if (address > -1){ // legacy mode
            if (addressBase > -1){
                header.addressBaseDuplicated = true;                   
                throw new CDIParseException(header, "ADDRESS and ADDRESS_BASE columns both found.", 
                                            s.indexOf("ADDRESS_BASE"), null);
            }
            if (addressParameters > -1){
                header.addressParametersDuplicated = true;                   
                throw new CDIParseException(header, "ADDRESS and ADDRESS_PARAMETERS columns both found.", 
                                            s.indexOf("ADDRESS_PARAMETERS"), null);
            }
        }
    }

    /**
     * Returns null when nothing is missing, otherwise the set of required parameters with no
     * column. An ADDRESS column also clears ADDRESS_BASE and ADDRESS_PARAMETERS from that set.
     */
    private Set<LineParameter> checkRequired()
    {
        LineParameter[] required = LineParameter.getDefaultRequiredParameters();
        Set<LineParameter> missing = new HashSet<LineParameter>(required.length);
        Collections.addAll(missing, required);
        for (ParameterWrapper lp : parameters){
            missing.remove(lp.parameter);
            // ADDRESS allows for omitting ADDRESS_BASE and ADDRESS_PARAMETERS
            if (lp.parameter == LineParameter.ADDRESS){
                missing.remove(LineParameter.ADDRESS_BASE);
                missing.remove(LineParameter.ADDRESS_PARAMETERS);
            }
        }
        if (missing.size()==0){
            return null;
        } else {
            return missing;
        }
    }

    /**
     * Appends one column or throws. An unparseable name, whether from an exception or a null
     * result, is non-critical; an empty chunk or a repeat is critical. A repeat is found only when
     * both the column text and the parsed parameter match an earlier wrapper.
     */
    private void readChunk(String s, int pos) throws CDIParseException
    {
        if (s==null || s.length()==0){
           throw new CDIParseException(this, "Parameter is empty or missing.", pos, null);
        } else {
            LineParameter p = null;
            try{
                p = LineParameter.parseParam(s);
            } catch (Exception ex){
                throw new CDIParseException(this, "Parameter '" + s + "' is not valid CDI name.", pos, ex, false);
            }
            if (p==null){
                throw new CDIParseException(this, "Parameter '" + s + "' is not valid CDI name.", pos, null, false);
            }
            ParameterWrapper pw = new ParameterWrapper(p, s); 
            if (parameters.contains(pw)){
                throw new CDIParseException(this, "Parameter '" + p + "' is defined twice.", pos, null);
            }
            parameters.add(pw);
        }
    }

    /**
     * 
     * @param i index of column
     * @return LineParameter of column or null
     */
    public LineParameter getParameter(int i){
        // List.get throws IndexOutOfBoundsException when i is out of range. The result may be
        // UNKNOWN, or null for a column rewritten by withoutTarget.
        return parameters.get(i).parameter;
    }

    /**
     * 
     * @param i index of column
     * @return String name or null
     */
    public String getParameterName(int i){
        return parameters.get(i).name;
    }
    
    /**
     * 
     * @return number of columns in header
     */
    public int size(){
        return parameters.size();
    }
    
    /**
     * 
     * @param p probed parameter
     * @return column index or -1 if not found
     */
    public int getIndex(LineParameter p){
        // Returns the first matching column. A null p matches TARGET columns rewritten by
        // withoutTarget.
        for (int i=0; i<parameters.size(); i++){
            if (parameters.get(i).parameter == p){
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks if given LineParameter exists in header.
     * @param p
     * @return true if parameter is found.
     */
    public boolean contains(LineParameter p){
        for (ParameterWrapper pw : parameters){
            if (pw.parameter == p){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            int len = parameters.size();
            for (int i=0; i<len; i++){
                // Folds the wrapper hashes in column order, so the same columns in a different
                // order give a different hash.
                h = 31*h + parameters.get(i).hashCode();
            }
            hash = h;
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof CDIHeader){
            // Compares only the column lists; the two duplication flags are ignored.
            return parameters.equals(((CDIHeader) obj).parameters);
        }
        return false;
    }

    /**
     * 
     * @return true if header contains both ADDRESS and ADDRESS_BASE columns
     */
    public boolean isAddressBaseDuplicated()
    {
        return addressBaseDuplicated;
    }

    /**
     * 
     * @return true if header contains both ADDRESS and ADDRESS_PARAMETERS columns
     */
    public boolean isAddressParametersDuplicated()
    {
        return addressParametersDuplicated;
    }

    /**
     * Converts header to use String TARGET not LineParameter TARGET. 
     * This is helpful when multiple CDI files use different TARGET entries.
     * 
     * @return new CDIHeader
     */
    public CDIHeader withoutTarget(){
        // The new header has getIndex(TARGET) == -1 and contains(TARGET) false, while
        // getParameterName still returns the original text. Wrappers other than TARGET are reused
        // rather than copied, and the new hash field starts at 0, so its hash is recomputed.
        CDIHeader header = new CDIHeader();
        header.addressBaseDuplicated = addressBaseDuplicated;
        header.addressParametersDuplicated = addressParametersDuplicated;
        List<ParameterWrapper> params = new ArrayList<ParameterWrapper>(parameters.size());
        for (ParameterWrapper p : parameters){
            if (p.parameter == LineParameter.TARGET){
                params.add(new ParameterWrapper(null, p.name));
            } else {
                params.add(p);
            }
        }
        header.parameters = params;
        return header;
    }
    
}
