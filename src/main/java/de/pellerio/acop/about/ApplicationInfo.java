package de.pellerio.acop.about;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What the About dialog and the printouts tell of an application: its name, version, date and the
 * person responsible for it with e-mail and phone.
 * <p>
 * Each item is taken from the parameters as "app.ITEM" (e.g. "app.version", "app.responsible"),
 * else from the version resources (properties files on the class path) as "NAME.ITEM" for the
 * application NAME (the parameter "app.name"), else as "ITEM". The first resource that holds a key
 * wins.
 */
public class ApplicationInfo {

    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String DATE = "date";
    public static final String RESPONSIBLE = "responsible";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";

    private final Map<String, String> info = new HashMap<String, String>();

    /**
     * @param parameters the application's parameters (arguments over system properties)
     */
    public ApplicationInfo(Map<?, ?> parameters) {
        this(parameters, new String[0]);
    }

    /**
     * @param parameters the application's parameters (arguments over system properties)
     * @param versionResources class path resources, properties files with the version items
     */
    public ApplicationInfo(Map<?, ?> parameters, String[] versionResources) {
        Properties versions = new Properties();
        for (int i = versionResources.length - 1; i >= 0; i--) {
            try (InputStream in = ApplicationInfo.class.getClassLoader().getResourceAsStream(versionResources[i])) {
                if (in != null) {
                    versions.load(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Object name = parameters.get("app." + NAME);
        info.put(NAME, name == null ? null : name.toString());
        for (String item : new String[] { VERSION, DATE, RESPONSIBLE, EMAIL, PHONE }) {
            Object value = parameters.get("app." + item);
            if (value == null && name != null) {
                value = versions.getProperty(name + "." + item);
            }
            if (value == null) {
                value = versions.getProperty(item);
            }
            info.put(item, value == null ? null : value.toString());
        }
    }

    public String getName() {
        return info.get(NAME);
    }

    public String getVersion() {
        return info.get(VERSION);
    }

    public String getDate() {
        return info.get(DATE);
    }

    public String getResponsible() {
        return info.get(RESPONSIBLE);
    }

    public String getEmail() {
        return info.get(EMAIL);
    }

    public String getPhone() {
        return info.get(PHONE);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName() == null ? "" : getName());
        if (getVersion() != null) {
            sb.append(' ').append(getVersion());
        }
        if (getDate() != null) {
            sb.append(" (").append(getDate()).append(')');
        }
        return sb.toString().trim();
    }
}
