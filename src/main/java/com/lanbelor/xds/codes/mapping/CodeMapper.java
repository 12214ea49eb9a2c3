package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * CodeMapper - the code maps of one folder, each file "&lt;name&gt;.properties" is the code map "&lt;name&gt;".
 */
public class CodeMapper {

	private static final String EXT = ".properties";

	private static Category sysLog = Category.getInstance(CodeMapper.class.getName());

	private HashMap<String, CodeMap> mapCodes = new HashMap<String, CodeMap>();

	public CodeMapper(File dir) throws Exception {
		File[] files = dir.listFiles();
		if (files == null)
			throw new Exception("code map folder not found :" + dir.getAbsolutePath());
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (!files[i].isFile() || !name.endsWith(EXT))
				continue;
			Properties items = new Properties();
			InputStream in = new FileInputStream(files[i]);
			try {
				items.load(in);
			} finally {
				in.close();
			}
			name = name.substring(0, name.length() - EXT.length());
			sysLog.debug("read code map '" + name + "' from :" + files[i].getAbsolutePath());
			mapCodes.put(name, new CodeMap(name, items));
		}
	}

	/**
	 * @return the code map or null where there is none
	 */
	public CodeMap getCodeMap(String name) {
		return mapCodes.get(name);
	}

	/**
	 * @return all code maps by name
	 */
	public HashMap<String, CodeMap> getMapCodes() {
		return mapCodes;
	}
}
