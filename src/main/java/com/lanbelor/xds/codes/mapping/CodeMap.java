package com.lanbelor.xds.codes.mapping;

import java.util.Properties;

/**
 * CodeMap - a named map of code items, key and value.
 */
public class CodeMap {

	private String name = null;
	private Properties items = null;

	public CodeMap(String name, Properties items) {
		this.name = name;
		this.items = items;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value of the code item, or null where the key is missing
	 */
	public String getCIValue(String key) {
		String value = items.getProperty(key);
		return value == null ? null : value.trim();
	}

	public boolean getCIValueBool(String key, boolean dflt) {
		String value = getCIValue(key);
		if (value == null)
			return dflt;
		return Boolean.parseBoolean(value);
	}

	public String toString() {
		return "CodeMap '" + name + "' " + items;
	}
}
