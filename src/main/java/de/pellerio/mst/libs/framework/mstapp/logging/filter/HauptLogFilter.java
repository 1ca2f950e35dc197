/*
 * Main filter of an appender: a message passes in STANDARD mode if the inherited StdLogFilter
 * rules pass it or if its own bypass filter passes it. The bypass filter is switched off by
 * putting it in NEVER_PASS and back on by putting it in STANDARD. ALWAYS_PASS or NEVER_PASS on the
 * main filter decides before the bypass filter is consulted. The XML description adds the bypass
 * filter's description, wrapped in an element named BypassFilter.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.filter;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HauptLogFilter extends StdLogFilter {
  public static final String NAME = "HauptLogFilter";

  private static final String BYPASS_FILTER = "BypassFilter";

  private final StdLogFilter bypassFilter;

  protected static final StdLogFilter createDefaultBypassFilter() {
    StdLogFilter bypassFilter = new StdLogFilter(new LogFilterKategorie(BYPASS_FILTER_DEFAULT_LOG_KATEGORIE),
        new LogFilterLogLvl(BYPASS_FILTER_DEFAULT_LOG_LVL));
    return bypassFilter;
  }

  public HauptLogFilter() {
    bypassFilter = createDefaultBypassFilter();
  }

  public HauptLogFilter(LogFilterKategorie kategorie, LogFilterLogLvl lvl) {
    super(kategorie, lvl);
    bypassFilter = createDefaultBypassFilter();
  }

  public HauptLogFilter(HauptLogFilter filter) {
    super(filter);
    // The bypass filter is copied as well, so changing the copy's bypass filter leaves the
    // original untouched.
    bypassFilter = new StdLogFilter(filter.getBypassFilter());
  }

  public HauptLogFilter(FilterModus modus) {
    this();
    setModus(modus);
  }

  protected boolean passOnStandardModus(LogMsg logMsg) {
    boolean logAdmin = super.passOnStandardModus(logMsg);

    // An OR of the two results: for example, a message the main rules reject still passes if the
    // bypass filter accepts it.
    return logAdmin || getBypassFilter().pass(logMsg);
  }

  protected String getName() {
    return NAME;
  }

  @Override
  protected void decorateElement(Document document, Element element) {
    super.decorateElement(document, element);


    Element BypassFilterElement = getBypassFilter().getBeschreibungAsElement(document);

    Element BypassFilterElementWrapIn = wrapInNamedElementWrapIn(document, BYPASS_FILTER, BypassFilterElement);

    element.appendChild(BypassFilterElementWrapIn);
  }

  public final StdLogFilter getBypassFilter() {
    return bypassFilter;
  }

  /**
   * ALWAYS_PASS also counts as enabled; only NEVER_PASS disables the bypass filter.
   */
  public final boolean isBypassFilterEnabled() {
    return FilterModus.NEVER_PASS != getBypassFilter().getModus();
  }

  public final void setBypassFilterEnabled(boolean enabled) {
    // The mode is changed only when the state differs, so enabling a bypass filter that is in
    // ALWAYS_PASS leaves it in ALWAYS_PASS rather than resetting it to STANDARD.
    if (enabled != isBypassFilterEnabled()) {
      if (enabled) {
        getBypassFilter().setModus(FilterModus.STANDARD);
      } else {
        getBypassFilter().setModus(FilterModus.NEVER_PASS);
      }
    }
  }

  public void set(HauptLogFilter wegWirfFilter) {
    super.set(wegWirfFilter);
    // The bypass filter's own settings are copied in addition to those of the main filter.
    getBypassFilter().set(wegWirfFilter.getBypassFilter());
  }

  public boolean equals(Object obj) {
    if (obj instanceof HauptLogFilter) {
      HauptLogFilter filter = (HauptLogFilter) obj;

      return super.equals(filter) && (getBypassFilter().equals(filter.getBypassFilter()));
    }
    return false;
  }

  public int hashCode() {
    return super.hashCode() + getBypassFilter().hashCode();
  }
}
