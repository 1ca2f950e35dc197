package de.pellerio.acop.about;

import java.awt.Frame;

/**
 * The About dialog of the applications, filled from their {@link ApplicationInfo}: the person
 * responsible and, in the title, the version.
 */
public class AboutDialog extends de.pellerio.tine.apps.common.beans.about.AboutDialog {

    private static final long serialVersionUID = 1L;

    private final ApplicationInfo applicationInfo;

    public AboutDialog(Frame owner, ApplicationInfo applicationInfo) {
        super(owner);
        this.applicationInfo = applicationInfo;
        if (applicationInfo != null) {
            setApplicationTitle(applicationInfo.getName());
            setResponsible(applicationInfo.getResponsible(), applicationInfo.getEmail(), applicationInfo.getPhone());
        }
    }

    /**
     * Sets the title, followed by the version when the application info has one.
     */
    @Override
    public void setApplicationTitle(String applicationName) {
        String version = applicationInfo == null ? null : applicationInfo.getVersion();
        super.setApplicationTitle(version == null ? applicationName : applicationName + " " + version);
    }
}
