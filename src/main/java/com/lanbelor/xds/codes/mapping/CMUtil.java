package com.lanbelor.xds.codes.mapping;

/**
 * CMUtil - reads typed code item values of a code map.
 */
public class CMUtil {

	public static String getCIValue(CodeMap cm, String key, String dflt) {
		String value = cm.getCIValue(key);
		return value == null ? dflt : value;
	}

	/**
	 * @throws Exception naming the key and the map where the key is missing
	 */
	public static String getCINotNull(CodeMap cm, String key) throws Exception {
		String value = cm.getCIValue(key);
		if (value == null)
			throw new Exception("code item '" + key + "' not found in code map '" + cm.getName() + "'");
		return value;
	}

	public static boolean getCIValueBool(CodeMap cm, String key, boolean dflt) {
		return cm.getCIValueBool(key, dflt);
	}

	public static int getCIValueInt(CodeMap cm, String key, int dflt) {
		String value = cm.getCIValue(key);
		return value == null ? dflt : Integer.parseInt(value);
	}
}
