/*
 * Filters messages by log category: in STANDARD mode a message passes when its category's
 * isKategorie check against the configured category is true. A null category is replaced by
 * Logger.Any, so the field is never null after construction. Equality and the hash use the mode
 * and the category's ordinal.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.filter;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogFilterKategorie extends ALogFilter {
  private static final String NAME = "LogKategorienFilter";

  private static final String ATTRIBUTNAME = "Kategorie";

  private static final Logger DEFAULT_KATEGORIE = Logger.Any;

  private Logger kategorie;

  public LogFilterKategorie() {
    this(DEFAULT_KATEGORIE);
  }

  public LogFilterKategorie(Logger kategorie) {
    setKategorie(kategorie);
  }


  /**
   * Copies the mode and the category; with a null source the mode stays STANDARD and the category
   * becomes Logger.Any.
   */
  public LogFilterKategorie(LogFilterKategorie kategorie) {
    set(kategorie);
  }

  public Logger getKategorie() {
    return this.kategorie;
  }

  public void setKategorie(Logger kategorie) {
    this.kategorie = (kategorie == null) ? DEFAULT_KATEGORIE : kategorie;
  }

  @Override
  protected boolean passOnStandardModus(LogMsg logMsg) {
    // The null check repeats the one in ALogFilter.pass.
    return (logMsg == null) ? false : logMsg.getKategorie().isKategorie(getKategorie());
  }

  @Override
  protected String getName() {
    return NAME;
  }

  @Override
  protected void decorateElement(Document document, Element element) {
    element.setAttribute(ATTRIBUTNAME, getKategorie().toString());
  }

  public void set(LogFilterKategorie logFilterKategorie) {
    super.set(logFilterKategorie);

    Logger kategorie = (logFilterKategorie == null) ? null : logFilterKategorie.getKategorie();
    setKategorie(kategorie);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LogFilterKategorie) {
      LogFilterKategorie filter = (LogFilterKategorie) obj;

      return super.equals(filter) && (getKategorie().ordinal() == filter.getKategorie().ordinal());
    }
    return false;
  }

  public int hashCode() {
    // Uses the ordinal only, which matches equals, since equal filters share the same ordinal.
    return (getKategorie().ordinal());
  }
}
