package com.lanbelor.xds.codes.mapping;

import com.lanbelor.groups.util.GroupUtil;

import java.io.File;

/**
 * ClusterCodeMapper - singleton giving the configuration folder and the code maps of the cluster.<br>
 * The configuration folder is "AldeZaCfg" under the working directory, or the folder named by the
 * system property "aldeza.cfg.dir". The code maps are the files "codemaps/&lt;name&gt;.properties" in it.
 */
public class ClusterCodeMapper {

	public static final String CFG_DIR_PROPERTY = "aldeza.cfg.dir";
	private static final String DEFAULT_CFG_DIR = "AldeZaCfg";
	private static final String CODEMAPS_DIR = "codemaps";

	private static ClusterCodeMapper instance = new ClusterCodeMapper();

	private ClusterCodeMapper() {
		super();
	}

	public static ClusterCodeMapper instance() {
		return instance;
	}

	public File getCfgDir() {
		return new File(System.getProperty(CFG_DIR_PROPERTY, DEFAULT_CFG_DIR));
	}

	public boolean mapperDirExists() {
		return new File(getCfgDir(), CODEMAPS_DIR).isDirectory();
	}

	/**
	 * @return the code maps as they are now in the codemaps folder
	 */
	public CodeMapper getMapper() throws Exception {
		return new CodeMapper(new File(getCfgDir(), CODEMAPS_DIR));
	}

	public File getPropFile(String path) {
		return GroupUtil.getPropFile(path, getCfgDir());
	}
}
