/*
 * Base for log filters with a mode: ALWAYS_PASS and NEVER_PASS decide without looking at the
 * message, while STANDARD rejects null and leaves the rest to the subclass's check. The XML
 * description is an element named by the subclass, which carries the mode only when it is not
 * STANDARD, and then the subclass adds its own attributes. Equality and copying through set cover
 * the mode; subclasses add their own fields.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.filter;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.util.xml.AXmlBeschreibung;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ALogFilter extends AXmlBeschreibung implements ILogFilter {
  private static final String MODUS = "MODUS";

  private FilterModus modus = FilterModus.STANDARD;

  abstract protected boolean passOnStandardModus(LogMsg message);

  abstract protected String getName();

  abstract protected void decorateElement(Document document, Element element);

  @Override
  public final Element getBeschreibungAsElement(Document document) {
    Element element;
    if (document == null) {
      document = createDocument();
    }

    if (document == null) {
      return null;
    }
    element = document.createElement(getName());

    // STANDARD is the default, so only a different mode is written out.
    if (getModus() != FilterModus.STANDARD) {
      element.setAttribute(MODUS, getModus().toString());
    }

    decorateElement(document, element);
    return element;
  }

  public boolean pass(LogMsg logMsg) {
    if (getModus() == FilterModus.ALWAYS_PASS) {
      return true;
    } else if (getModus() == FilterModus.NEVER_PASS) {
      return false;
    }

    // Null is rejected here, so subclass checks never receive null in STANDARD mode.
    if (logMsg == null) {
      return false;
    }

    return passOnStandardModus(logMsg);
  }

  @Override
  public final boolean filter(LogMsg logMsg) {
    return !pass(logMsg);
  }

  public final FilterModus getModus() {
    return modus;
  }

  /**
   * Null is ignored, so the mode is never null.
   */
  public final void setModus(FilterModus modus) {
    if (modus != null) {
      this.modus = modus;
    }
  }

  public void set(ALogFilter wegWirfFilter) {
    if (wegWirfFilter != null) {
      setModus(wegWirfFilter.getModus());
    }
  }

  /**
   * Only the mode is compared here; subclasses add their own fields to the comparison.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ALogFilter) {
      ALogFilter filter = (ALogFilter) obj;

      return (getModus() == filter.getModus());
    }
    return false;
  }

  public int hashCode() {
    return getModus().hashCode();
  }

}
