package de.pellerio.tine.apps.cdi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * CDIParser parses and entire CDI file providing iterator-like functionality.
 * Input Reader is wrapped in BufferedReader.<BR>
 * Exceptions do not stop parsing, return successfully parsed entries and header or
 * non-fatal exceptions with whatever was parsed before to throw. However, they
 * still have to be handled to get to next parsed line!<BR>
 * Parser collects comments.
 * Note: comments can be parsed but user still has to validate them!
 * 
 * @see Comment, hasNext, nextEntry, getHeader, getComments 
 */
public class CDIParser {

    private BufferedReader reader;
    
    /**
     * Comment is a string that starts with "#" sign or with "\"#" text.
     */
    static class Comment{

        final String comment;

        final CDIEntry preceedingEntry;
        
        final boolean isBeforeHeader;

        Comment(String comment, CDIEntry preceedingEntry, boolean isBeforeHeader){
            this.comment = comment;
            this.preceedingEntry = preceedingEntry;
            this.isBeforeHeader = isBeforeHeader;
        }
        
        /**
         * 
         * @return comment string
         */
        @Override
        public String toString()
        {
            return comment;
        }
    }

    /**
     * Counts lines read so far, including the lookahead held in nextLine.
     */
    private int line = 0;
    
    /**
     * One-line lookahead. Null means end of stream, and hasNext depends on it.
     */
    private String nextLine;
    
    private CDIHeader header;
    
    private List<Comment> comments = new ArrayList<Comment>();

    private CDIEntry lastEntry;

    /**
     * Constructs CDIParser and wraps Reader in BufferedReader and reads 1st header line. 
     * 
     * @see hasNext, nextEntry, getHeader 
     * @param r Reader from various stream sources.
     * @throws IOException
     */
    public CDIParser(Reader r) throws IOException
    {
        if (r instanceof BufferedReader){
            reader = (BufferedReader) r;
        } else {
            reader = new BufferedReader(r);
        }
        // Waits for the first line, as a pipe or socket may not have delivered it yet; an empty
        // stream leaves nextLine null.
        if ((nextLine = reader.readLine()) != null){
            line++;
        }
    }

    /**
     * Provides access to CDIHeader.
     * Note: Header is parsed even if exception is thrown!
     * 
     * @return CDIHeader parsed header or null if no more lines
     * @throws IOException on reading from Reader
     * @throws IllegalArgumentException if no valid header is found or it is empty
     * @throws CDIParseException if line contains non-fatal errors
     */
    public CDIHeader getHeader() throws IOException, IllegalArgumentException, CDIParseException{
        if (header == null && nextLine != null){
            String trim = nextLine.trim();
            // Skips every line that does not start with a letter. Only lines starting with '#' are
            // kept, as comments before the header.
            while (trim.length() == 0 
                   || (trim.length() > 0 && trim.charAt(0) == '#')
                   || !Character.isLetter(trim.charAt(0))
                   ){  // skipping empty lines
                if (trim.length() > 0 && trim.charAt(0) == '#'){  // preserving comments
                    comments.add(new Comment(trim, null, true));
                }
                line++;
                nextLine = reader.readLine();
                if (nextLine == null){
                    return null;
                }
                trim = nextLine.trim();
            }
            if (nextLine != null && Character.isLetter(trim.charAt(0))){  // build header
                                                                          // FIXME should check for NUMBER column here 
                try{
                    header = CDIHeader.parseLine(trim);
                }catch (CDIParseException headerError){
                    // Keeps the partly parsed header. Non-critical errors are not rethrown, so the
                    // caller sees a normal return.
                    header = headerError.getHeader();
                    if (headerError.isCritical()){
                        throw new CDIParseException(headerError.getHeader(), headerError.getMessage(), line, 
                                                    headerError.getLinePosition(), headerError.getCause());
                    }
                }finally{
                    // Advances even on an exception, so a later call does not re-parse the header
                    // line.
                    nextLine = reader.readLine(); // reading the next line OR null at EOF
                    line++;
                }
            }
        }
        return header;
    }

    /**
     * @return true if further calls of nextEntry() will return something
     */
    public boolean hasNext(){
        return nextLine != null;
    }

    /**
     * 
     * @return parsed CDIEntry or null if reached end-of-stream
     * @throws IOException
     * @throws CDIParseException
     */
    public CDIEntry nextEntry() throws IOException, CDIParseException{
        CDIEntry entry = null;
        if (nextLine == null){
            return null;
        }
        // triggers reading of 1st header line
        // returns null if no header was found before end-of-stream
        if (getHeader() == null){
            return null;
        }
        String trim = nextLine.trim();
        while (trim.length() == 0 
               || (trim.length() > 0 && trim.charAt(0) == '#')
               || trim.startsWith("NUMBER,") // hack to avoid parsing those header lines
               || trim.startsWith("\"#")     // quoted comment lines
              ){  // skipping empty lines
            if (trim.length() > 0 
                        && (trim.charAt(0) == '#' || trim.startsWith("\"#"))){
                comments.add(new Comment(trim, lastEntry, header == null));
            }
            line++;
            nextLine = reader.readLine();
            if (nextLine == null){
                // Can return null even though hasNext was true, when all remaining lines were
                // skipped.
                return null;
            }
            trim = nextLine.trim();
        }
        try{
            entry = CDIEntry.parseLine(nextLine, header, CDIBus.PublicBusType.GENERAL);
        } catch (CDIParseException parseError){
            // Adds the line number and keeps the partly parsed entry. The original exception
            // becomes the cause when it had none, so its trace is not lost.
            throw new CDIParseException(parseError.getEntry(), parseError.getMessage(), line, 
                                        parseError.getLinePosition(), 
                                        parseError.getCause()!=null?parseError.getCause():parseError);
        } finally {
            // Runs on failure too. The failing line is consumed, and lastEntry becomes null, so
            // comments that follow are attached to null.
            lastEntry = entry;
            nextLine = reader.readLine();
            line++;
        }
        return entry;
    }

    /**
     * 
     * @return line number just parsed
     */
    public int getLine()
    {
        // After getHeader or nextEntry this already counts the lookahead, so the line just parsed
        // is getLine()-1.
        return line;
    }

    /**
     * @return array of comments parsed up to current line prior to sub-system
     *         validation !
     */
    public Comment[] getComments(){
        // Returns a snapshot array. Comments added later do not appear in it.
        return comments.toArray(new Comment[comments.size()]);
    }

}
