/*
 * Ties an application name and a developer-chosen file name to the shared ini read and write logic
 * of the base class. The file then lives under the ini service path, with no suffix added. The
 * file name is passed to the base class as its specific info. This lets the base constructor
 * compute and store the web address before this class's own field is set, and the local path is
 * recomputed from it on each lookup. A small file root holding the last read content is installed
 * when construction ends, and onNewIniAvailable can swap it later.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Base informations for a the Mst Application, it's gui and also helper structures.
 */
class BaseDataForTheDeveloper<FR extends IIniFileRoot> extends ABaseData<FR> {
  // static
  public final static String NAME = "EntwicklerDatei";

  /**
   * FileNamen should be called with file type suffix.
   */
  public final static String FILETYP = "Entwicklerspezifische Applications Einstellungen";
  public final static String SHORTDESCRIPTION = "Entwicklerspezifische Applications Einstellungen";
  /**
   * Empty, so the developer file name is used exactly as given; this hides the ".xml" FILE_SUFFIX
   * of the base class for the calls below.
   */
  public final static String FILE_SUFFIX = "";

  private final String developerFileName;
  
  /**
   * 
   * @param appName the name of the Application, must not be null
   * @param developerFileName the file name, must not be null
   */
  BaseDataForTheDeveloper(String appName, String developerFileName) {
    // The file name must go in as specific info because the base constructor already calls
    // calcWebAddress(appName, specificInfo) while developerFileName is still null.
    super(NAME, appName, developerFileName);
    
    if (appName == null) {
      throw new NullPointerException("The appName can not be null.");
    }

    if (developerFileName == null) {
      throw new NullPointerException("The fileName can not be null.");
    }
    this.developerFileName = developerFileName;

    setFileRoot(createFileRoot());
  }

  //
  // ----------------------------------------------------------------------------------------
  //
  @Override
  protected String calcFileName(String appName) {    
    // The field is null while the super constructor runs, so a call at that time reaches the
    // IllegalStateException in the two-argument overload.
    String fName = getDeveloperFileName();
    return calcFileName(appName, fName);
  }

  @Override
  protected String calcFileName(String appName, Object specificInfo) {
    if (specificInfo == null) {
      String msg = "The specificInfo is null, probably called before complete construction.";
      throw new IllegalStateException(msg);
    }
    // cast
    String fName = specificInfo.toString();
    // The base class's getFileName calls this overload directly with the stored specific info, so
    // the path is rebuilt on every call rather than cached.
    return LocalHome.calcLocalPath(ABaseData.SRV_NAME, cleanAppname(appName), fName, BaseDataForTheDeveloper.FILE_SUFFIX);
  }
  //
  // ----------------------------------------------------------------------------------------
  //

  @Override
  protected String calcWebAddress(String appName) {    
    String fName = getDeveloperFileName();
    return calcWebAddress(cleanAppname(appName), fName);
  }
  
  @Override
  protected String calcWebAddress(String appName, Object specificInfo) {
    if (specificInfo == null) {
      String msg = "The specificInfo is null, probably called before complete construction.";
      throw new IllegalStateException(msg);
    }
    // cast
    String fName = specificInfo.toString();
    return WebHome.calcWebAddress(ABaseData.SRV_NAME, cleanAppname(appName), fName, BaseDataForTheDeveloper.FILE_SUFFIX);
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
   * Overwitte
   * 
   * The iniBaumRoot may be null; then it is ignored.
   * 
   * @see de.pellerio.mst.libs.framework.mstapp.ini.IniManagerUser
   * @see de.pellerio.mst.libs.framework.mstapp.ini.IIniFileRoot
   */
  @Override
  @Deprecated
  @SuppressWarnings("unchecked")
  public void onNewIniAvailable(Object iniBaumRoot) {
    // A null root is ignored and the current root stays in place; any other object that is not an
    // IIniFileRoot raises IllegalArgumentException.
    if (iniBaumRoot instanceof IIniFileRoot) {
      setFileRoot((FR) iniBaumRoot);
    }
    else if (iniBaumRoot != null) {
      String errMsg =
        "iniBaumRoot is not of Type '" + IIniFileRoot.class.getName() + "', but of Type '" + iniBaumRoot.getClass().getName() + "'.";
      throw new IllegalArgumentException(errMsg);
    }
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  public String getDeveloperFileName() {
    return developerFileName;
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  @SuppressWarnings("unchecked")
  private FR createFileRoot() {
    
    return (FR)new IIniFileRoot() {
      // Starts as an empty string so the content is never null before the first read;
      // readAsStringWithoutIOManager replaces it with the text it read.
      private Object content = "";

      @Override
      public Object getContentRoot() {
        return content;
      }

      @Override
      public void setContentRoot(Object contentRoot) {
        content = contentRoot;
      }
    };
  }

}
