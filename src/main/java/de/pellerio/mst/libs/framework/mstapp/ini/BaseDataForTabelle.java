package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Base informations for a the Mst Tabele for the ConfigsEditor.
 * 
 * The root object is set to the given default file root.
 * In the case a file exists, the root object will be overwitten.
 */
public class BaseDataForTabelle<FR extends IIniFileRoot> extends ABaseData<FR> {
  // static
  public final static String FILETYP = "Tabellen Daten Settings";

  public final String SHORTDESCRIPTION;
  
  /**
   * Creates the Settings instance.
   * 
   * The root object is set to the given default file root.
   * In the case a file exists, the root object will be overwitten.
   * 
   * @param tabId: define the table; it is used as name and app name.
   * @param defaultFileRoot: the initial file root, must not be null.
   */
  BaseDataForTabelle(String tabId, FR defaultFileRoot) {
    // tabId serves as both name and app name, so the file name and web address are derived from
    // it.
    super(tabId, tabId);

    // Assigned after super returns. getShortDescription would give null if called from the base
    // constructor, but ABaseData's constructor does not call it.
    this.SHORTDESCRIPTION = FILETYP + ": " + tabId;
    
    // A null defaultFileRoot is rejected here with a NullPointerException.
    setFileRoot(defaultFileRoot);
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  @Override
  protected String calcFileName(String fileName) {
    // The parameter receives the app name, which is tabId. Unlike the other data classes, it is
    // used here without cleanAppname.
    return LocalHome.calcLocalPath("TabData", "", fileName, ".xml");
  }
  //
  // ----------------------------------------------------------------------------------------
  //

  @Override
  protected String calcWebAddress(String appName) {
    return TabDataHome.calcWebAddress(appName);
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

  //
  // ----------------------------------------------------------------------------------------
  //

  /**
   * This returns if the new ini was read/searched and/or applied successfully or the read ini is rejected.
   * 
   * @param iniBaumRoot
   *  is the node previously returned by the IniObserver for this Ini Root or is null,
   *  if the default was returned or no previous iniBaumRoot exist..
   *  A null iniBaumRoot is ignored.
   * 
   * @see de.pellerio.mst.libs.framework.mstapp.ini.IniManagerUser
   * @see de.pellerio.mst.libs.framework.mstapp.ini.IIniFileRoot
   */
  @Override
  @SuppressWarnings("unchecked")
  public void onNewIniAvailable(Object iniBaumRoot) {
    if (iniBaumRoot instanceof IIniFileRoot) {
      // A null root keeps the current one. The cast is unchecked at runtime, so any IIniFileRoot
      // is accepted as FR.
      setFileRoot((FR) iniBaumRoot);
    }
    else if (iniBaumRoot != null) {
      String errMsg =
        "iniBaumRoot is not of Type '" + IIniFileRoot.class.getName() + "', but of Type '" + iniBaumRoot.getClass().getName() + "'.";
      throw new IllegalArgumentException(errMsg);
    }
  }

}
