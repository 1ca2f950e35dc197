package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.Main;

/**
 * Base informations for a the Mst Application, it's gui and also helper structures.
 */
class BaseDataForTheUser extends ABaseDataOfMstIni {
  // static
  public final static String FILETYP = "Benutzer Einstellungen";
  public final static String SHORTDESCRIPTION = "Benutzer Einstellungen";
  public final static String NAME = "Benutzer";

  /**
   * And implicit Name "Benutzer".
   * @param appName the name of the Application
   */
  BaseDataForTheUser(String appName) {
    super(NAME, appName);
  }

  /**
   * The AppName is Main.getAppName();
   */
  BaseDataForTheUser() {
    // The app name is read from Main once, at construction.
    this(Main.getAppName());
  }
  
  //
  // ----------------------------------------------------------------------------------------
  //
  @Override
  protected String calcFileName(String appName) {
    // Uses the user path rather than the application path, with the same SRV_NAME and ".xml"
    // suffix.
    return LocalHome.calcLocalUserPath(ABaseData.SRV_NAME, cleanAppname(appName), ABaseData.FILE_SUFFIX);
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  @Override
  protected String calcWebAddress(String appName) {
    // Empty means there is no web address, so user settings are read from and written to the local
    // file only.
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
