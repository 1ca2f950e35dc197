package de.pellerio.acop.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the launcher: the program arguments as parameters and the acop properties.
 */
public final class Utilities {

    /** The class path resource with the acop properties of the site. */
    public static final String ACOP_PROPERTIES = "de/pellerio/acop/launcher/acop.properties";

    private static Properties acopProperties;

    private Utilities() {
    }

    /**
     * Parses program arguments of the form key=value.
     * 
     * @see #argsToParameters(String[], Map)
     */
    public static Map<String, String> argsToParameters(String[] args) {
        return argsToParameters(args, (Map<String, String>) null);
    }

    /**
     * Parses program arguments of the form key=value over defaults given as properties, e.g. the
     * system properties.
     * 
     * @see #argsToParameters(String[], Map)
     */
    public static Map<String, String> argsToParameters(String[] args, Properties defaults) {
        Map<String, String> map = new HashMap<String, String>();
        if (defaults != null) {
            for (String key : defaults.stringPropertyNames()) {
                map.put(key, defaults.getProperty(key));
            }
        }
        return argsToParameters(args, map);
    }

    /**
     * Parses program arguments of the form key=value. Each argument is split at its first '=', so
     * "a=b=c" gives the key "a" with the value "b=c"; an argument without '=' is a key with an empty
     * value. Later arguments override earlier ones and the defaults.
     * 
     * @param args the program arguments, may be null
     * @param defaults the parameters the arguments start from, may be null; it is not changed
     * @return the parameters, a new map
     */
    public static Map<String, String> argsToParameters(String[] args, Map<String, String> defaults) {
        Map<String, String> map = new HashMap<String, String>();
        if (defaults != null) {
            map.putAll(defaults);
        }
        if (args == null) {
            return map;
        }
        for (String arg : args) {
            if (arg == null) {
                continue;
            }
            int e = arg.indexOf('=');
            if (e > -1) {
                map.put(arg.substring(0, e), arg.substring(e + 1));
            } else {
                map.put(arg, "");
            }
        }
        return map;
    }

    /**
     * Returns an acop property: the system property of that name if it is set, else the value in the
     * class path resource {@value #ACOP_PROPERTIES}.
     * 
     * @param key the name, e.g. "about.webpage" or "spider.customAction"
     * @return the value, or null if it is set nowhere
     */
    public static String getAcopProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return getAcopProperties().getProperty(key);
    }

    private static synchronized Properties getAcopProperties() {
        if (acopProperties == null) {
            acopProperties = new Properties();
            try (InputStream in = Utilities.class.getClassLoader().getResourceAsStream(ACOP_PROPERTIES)) {
                if (in != null) {
                    acopProperties.load(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return acopProperties;
    }
}
