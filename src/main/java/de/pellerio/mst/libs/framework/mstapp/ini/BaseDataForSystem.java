package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Base informations about the Mst Application System, it's gui, and also helper structures.
 * The needed Information for this data are:
 * - FileTyp: "Mst App System Einstellungen"
 * - Name of App: "_System"
 * 
 * Other Infos are not needed.
 */
public class BaseDataForSystem extends BaseDataForAnApplication {
  // static
  public final static String FILETYP = "Mst App System Einstellungen";
  public final static String SHORTDESCRIPTION = "Mst App System Einstellungen";
  public final static String NAME = "System";
  public final static String APPNAME_OF_THE_SYSTEM = "_System";

  BaseDataForSystem() {
    // Reuses the application path scheme with the fixed app name "_System".
    super(NAME, APPNAME_OF_THE_SYSTEM);
  }

  @Override
  protected String calcFileTyp() {
    // Returns a static constant, so it can be used while the base constructor is running.
    return FILETYP;
  }
  
  @Override
  public String getShortDescription() {
    return SHORTDESCRIPTION;
  }
}
