package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Base informations for a the Mst Application, it's gui and also helper structures.
 */
public class BaseDataForTheUserPreferences extends ABaseDataOfMstIni {
  // static
  public final static String FILETYP = "Benutzer Preference Einstellungen";
  public final static String SHORTDESCRIPTION = "Benutzer Preference Einstellungen";
  public final static String NAME = "BenutzerPref";

  /**
   * And implicit Name "BenutzerPref".
   * @param appName the name of the Application
   */
  BaseDataForTheUserPreferences(String appName) {
    super(NAME, appName);
  }

  //
  // ----------------------------------------------------------------------------------------
  //
  @Override
  protected String calcFileName(String appName) {
    // Stored under the user preference path. Otherwise it is built like the user settings file.
    return LocalHome.calcLocalUserPrefPath(ABaseData.SRV_NAME, cleanAppname(appName), ABaseData.FILE_SUFFIX);
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  @Override
  protected String calcWebAddress(String appName) {
    // Empty means there is no web address, so reads never touch the network and go straight to the
    // local file.
    return "";
  }

  //
  // ----------------------------------------------------------------------------------------
  //
  
  @Override
  protected String calcFileTyp() {
    return FILETYP;
  }

  @Override
  public String getShortDescription() {
    return SHORTDESCRIPTION;
  }
}
