package com.lanbelor.xds.codes.mapping;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CodeItem - resolves links to code items.
 */
public class CodeItem {

	/** a link "@{MapName.key}" */
	private static final Pattern LINK = Pattern.compile("@\\{([^.}]+)\\.([^}]+)\\}");

	/**
	 * @return the text with each link "@{MapName.key}" replaced by that code item's value,
	 * a link to no known item stays as it is
	 */
	public static String setLink(String text, HashMap<String, CodeMap> mapCodes) {
		Matcher m = LINK.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			CodeMap cm = mapCodes.get(m.group(1));
			String value = cm == null ? null : cm.getCIValue(m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
