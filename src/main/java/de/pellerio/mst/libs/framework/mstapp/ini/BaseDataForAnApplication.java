package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.Main;

/**
 * Base informations for a the Mst Application, it's gui and also helper structures.
 */
public class BaseDataForAnApplication extends ABaseDataOfMstIni {
  // static
  public final static String FILETYP = "Applications Einstellungen";
  public final static String SHORTDESCRIPTION = "Applications Einstellungen";
  public final static String NAME = "Applikation";

  /**
   * 
   * @param name as needed by ABaseData
   * @param appName the name of the Application
   */
  BaseDataForAnApplication(String name, String appName) {
    // Lets subclasses such as BaseDataForSystem choose both the name and the app name.
    super(name, appName);
  }
  
  /**
   * The name is set to NAME.
   * @param appName the name of the Application
   */
  BaseDataForAnApplication(String appName) {
    super(NAME, appName);
  }

  /**
   * The AppName is Main.getAppName();
   */
  BaseDataForAnApplication() {
    // The app name is taken from Main once, at construction. The file and web address stay tied to
    // that value.
    this(Main.getAppName());
  }
  
  //
  // ----------------------------------------------------------------------------------------
  //
  @Override
  protected String calcFileName(String appName) {
    // Local path and web address are built from the same parts: SRV_NAME, the cleaned app name and
    // ".xml".
    return LocalHome.calcLocalPath(ABaseData.SRV_NAME, cleanAppname(appName), ABaseData.FILE_SUFFIX);
  }
  //
  // ----------------------------------------------------------------------------------------
  //

  @Override
  protected String calcWebAddress(String appName) {
    return WebHome.calcWebAddress(ABaseData.SRV_NAME, cleanAppname(appName), ABaseData.FILE_SUFFIX);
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
