/*
 * Holds a keyword and its alias, both set at construction and returned unchanged by the getters.
 */
package de.pellerio.tine.stringUtils;

/**
 * A keyword with its alias.
 */
public class KeyAliasPair {

	private final String keyword;
	private final String alias;

	public KeyAliasPair(String keyword, String alias) {
		this.keyword = keyword;
		this.alias = alias;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getAlias() {
		return alias;
	}
}
