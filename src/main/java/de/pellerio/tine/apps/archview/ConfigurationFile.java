/*
 * Describes one archive configuration identified by name and context, and fetches its
 * Configuration entries from the handler only when first asked, keeping them for later calls. The
 * three-argument constructor marks it as a central archive file; the four-argument one also stores
 * a system and clears that flag.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.util.CommonException;

import java.util.Objects;

public class ConfigurationFile {
  private String configurationName;
  private ArchiverConfigurationHandler configurationHandler;
  private Configuration[] configurations;
  private boolean centralArchiveCF = true;
  private String context;
  private String system;

  ConfigurationFile(ArchiverConfigurationHandler configurationHandler, String configurationName,
      String context) {
    this.context = context;
    this.configurationName = configurationName;
    this.configurationHandler = configurationHandler;
    this.centralArchiveCF = true;
  }

  ConfigurationFile(ArchiverConfigurationHandler configurationHandler, String configurationName,
      String context, String system) {
    this.context = context;
    this.configurationName = configurationName;
    this.configurationHandler = configurationHandler;
    this.system = system;
    this.centralArchiveCF = false;
  }

  public String getSystem() {
    return this.system;
  }

  public String getContext() {
    return this.context;
  }

  public String getConfigurationName() {
    return this.configurationName;
  }

  public Configuration[] getConfigurations() throws CommonException {
    // Reads once and caches the result; if the read throws, or returns null, the field stays null
    // and the next call reads again.
    if (this.configurations == null) {
      this.configurations = configurationHandler.readConfigurationFile(this);
    }

    return this.configurations;
  }

  boolean isCentralArchiveCF() {
    return centralArchiveCF;
  }

  @Override
  public int hashCode() {
    return Objects.hash(configurationName, context);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    // Only name and context are compared, matching hashCode; system and the central flag are
    // ignored.
    if (obj != null && obj instanceof ConfigurationFile) {
      ConfigurationFile file = ((ConfigurationFile) obj);
      return this.configurationName.equals(file.configurationName)
          && this.context.equals(file.context);
    }

    return false;
  }

  @Override
  public String toString() {
    return getConfigurationName();
  }
}
