package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * This class should have all Mst Application - Ini Files.
 */
public abstract class ABaseDataOfMstIni extends ABaseData<MstIni> {
  
  /**
   * @param name von ABaseData
   * @param appName von ABaseData
   */
  public ABaseDataOfMstIni(String name, String appName) {
    super(name, appName);
    // The MstIni root is set right after the super constructor. It is therefore null only while
    // ABaseData's constructor runs.
    setFileRoot(new MstIni(this));
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  //
  // ----------------------------------------------------------------------------------------
  //

  /**
   * Dies gibt die Content Wurzel zurueck.
   */
  final Object getContentRoot() {
    // After construction getFileRoot cannot return null, because setFileRoot rejects null. The
    // same holds for the delegating methods below.
    return getFileRoot().getContentRoot();
  }

  /**
   * Dies gibt den DefaultIniBaum zurueck.
   * 
   * Der DefaultIniBaum ist ein Baum, der fuer die Ini Dateien dargestellt werden kann, wobei nur die Applikation Information besitzt.
   * Der Default IniBaum ist in der Benutzung des MstIniManagers eingeschraenkt.
   * 
   * 1) Bei eigener Verwaltung des IniManagers, (ohne InitManagerUser)
   * muss der Developer sicherstellen, dass der Rueckgabewert nicht abhanegig ist von der Reihenfolge der getDefaultIniBaumRoot() - Rueckgaben.
   * 2) Bei der Nutzung der Klasse In
   * itManagerUser, oder dessen direkter Nachfahren, ist die Berechnung des Defaults IniBaumRoot
   * abhaengig von der iniBaumRoot - Information.
   * 
   * Es ist keine IllegalStateException erlaubt!!!!!
   * Ausnahme ist, Ausnahme: 
   * Der Developer determiniert, dass das Objekt mit anderen (Sub)Objekten verbunden ist.
   * Diese Verbunde mussen mit einer IllegalStateException verbunden sein.
   */
  @Override
  public Object getDefaultIniBaumRoot() {
    // The default tree comes from the MstIni root instead of the base class's null.
    return getFileRoot().getDefaultIniBaumRoot();
  }

  /**
   * This returns if the new ini was read/searched and/or applied successfully or the read ini is rejected.
   * 
   * @param iniBaumRoot
   *  is the node previously returned by the IniObserver for this Ini Root or is null,
   *  if the default was returned or no previous iniBaumRoot exist..
   * 
   * @see de.pellerio.mst.libs.framework.mstapp.ini.IniManagerUser
   */
  @Override
  public void onNewIniAvailable(Object iniBaumRoot) {
    // Observer callbacks are forwarded unchanged to the MstIni root.
    getFileRoot().onNewIniAvailable(iniBaumRoot);
  }

  /** 
   * This returns the Ini Baum root of the public available Data, which is okay to export.
   * Or null, if there is nothing public accessible data, or nothing importantand no export is desired.
   */
  @Override
  public Object onPrepareForExport() {
    return getFileRoot().onPrepareForExport();
  }
}
