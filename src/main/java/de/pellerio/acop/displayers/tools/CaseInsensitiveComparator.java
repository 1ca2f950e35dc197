package de.pellerio.acop.displayers.tools;

import com.cosylab.util.NumericStringComparator;

/**
 * Natural order of the string forms ("dev2" before "dev10") that ignores the case of letters.
 */
public class CaseInsensitiveComparator extends NumericStringComparator {

    private static final CaseInsensitiveComparator DEFAULT = new CaseInsensitiveComparator();

    public static CaseInsensitiveComparator getDefault() {
        return DEFAULT;
    }

    @Override
    protected int compareChars(char c1, char c2) {
        return Character.toLowerCase(Character.toUpperCase(c1)) - Character.toLowerCase(Character.toUpperCase(c2));
    }
}
