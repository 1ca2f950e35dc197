package de.pellerio.acop.displayers.tools;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Number formatting shared by the displayers' labels, tables and charts.
 */
public final class AcopUtilities {

    private AcopUtilities() {
    }

    /**
     * Formats a value with 3 decimals (6 with extra digits). Values whose magnitude is below 0.001
     * or from 100000 on are written in scientific notation with as many mantissa decimals.
     * 
     * @param value the value
     * @param extraDigits true for 6 decimals instead of 3
     * @return the text
     */
    public static String formatValue(double value, boolean extraDigits) {
        return formatValue(value, extraDigits, false);
    }

    /**
     * As {@link #formatValue(double, boolean)}; with trimZeros the trailing zeros of the decimals are
     * dropped ("1.500" is written "1.5", "2.000" is written "2").
     */
    public static String formatValue(double value, boolean extraDigits, boolean trimZeros) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        int digits = extraDigits ? 6 : 3;
        double abs = Math.abs(value);
        if (abs != 0 && (abs < 1e-3 || abs >= 1e5)) {
            String s = String.format(Locale.US, "%." + digits + "E", value);
            if (trimZeros) {
                int e = s.indexOf('E');
                s = trim(s.substring(0, e)) + s.substring(e);
            }
            return s;
        }
        String s = String.format(Locale.US, "%." + digits + "f", value);
        return trimZeros ? trim(s) : s;
    }

    private static String trim(String s) {
        if (s.indexOf('.') < 0) {
            return s;
        }
        String t = new BigDecimal(s).stripTrailingZeros().toPlainString();
        return "-0".equals(t) ? "0" : t;
    }

    /**
     * @param value the value
     * @return the value as "0x" and upper case hexadecimal digits
     */
    public static String formatHex(long value) {
        return "0x" + Long.toHexString(value).toUpperCase(Locale.US);
    }

    /**
     * Formats a value in engineering notation: the exponent is a multiple of 3 and the mantissa lies
     * in [1, 1000), e.g. 12345 becomes "12.345E3".
     */
    public static String formatValueInPowerOf3(double value, boolean extraDigits) {
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return formatValue(value, extraDigits);
        }
        int exponent = (int) Math.floor(Math.log10(Math.abs(value)));
        exponent = Math.floorDiv(exponent, 3) * 3;
        double mantissa = value / Math.pow(10, exponent);
        String m = String.format(Locale.US, "%." + (extraDigits ? 6 : 3) + "f", mantissa);
        return exponent == 0 ? m : m + "E" + exponent;
    }
}
