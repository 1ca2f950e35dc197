package de.pellerio.mst.libs.framework.mstapp.logging.filter;

/**
 * STANDARD: der Filter entscheidet selbst; ALWAYS_PASS und NEVER_PASS entscheiden ohne ihn.
 */
public enum FilterModus {
	STANDARD,
	ALWAYS_PASS,
	NEVER_PASS
}
