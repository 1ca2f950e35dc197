package de.pellerio.mst.libs.framework.mstapp.util;

public class StringPadding implements IFormatAsString<String>{
    public static final String TRUNCATION_INDICATOR = "*";
    public final int STRING_SIZE;

    /**
     * <p>
     * Padding von String's, so dass sie immer STRING_SIZE (s.u.) Zeichen haben.
     * </p>
     * @param stringSize Ziel Länge inclusive des StringPadding.TRUNCATION_INDICATOR.
     */
    public StringPadding(final int stringSize) {
      // Size 1 leaves room only for the truncation indicator.
      if ( stringSize <= 0 )
        throw new IllegalArgumentException("Die String Size muss > 0 sein ist aber: " + stringSize);
      STRING_SIZE = stringSize;
    }

    /**
     * <p>Long Strings werden abgeschnitten mit einem {@link StringPadding#TRUNCATION_INDICATOR Hinweis}</p>
     * <p>Kurze Strings werden aufgefüllt.</p>
     * @param string Input String
     * @return String mit exakt STRING_SIZE Zeichen.
     */
    @Override
    public String format ( final String string) {
      if ( string == null )
        return format("");
      int length = string.length();
      if ( length == STRING_SIZE )
        return string;
      if ( length > STRING_SIZE )
        return string.substring(0, STRING_SIZE-1).concat(TRUNCATION_INDICATOR);
      StringBuffer sb = new StringBuffer(string);
      // Adds exactly STRING_SIZE minus length spaces: "ab" with size 5 gets 3.
      length++;
      for ( ; length <= STRING_SIZE; length++ )
        sb.append(' ');
      return sb.toString();
    }
  }
