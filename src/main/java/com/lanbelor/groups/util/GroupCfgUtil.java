/*
 * Builds GroupCfg objects for cluster groups from named code maps held by ClusterCodeMapper.
 * getGroupCfgForMapCfgName finds the map through getCodeMapForGroupCfgName, and getGroupCfgForMap
 * then reads its entries (lock directory, channel prefix, group name, JGroups config file, flags
 * and monitor sleep) into a GroupCfg. The JGroups config file is rewritten with the mapper's codes
 * through CodeItem.setLink into a sibling _running.xml file, and that file's path replaces the
 * config file in the GroupCfg. The public static strings hold code map names for the different
 * clusters.
 */
package com.lanbelor.groups.util;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.groups.cluster.group.GroupCfg;
import com.lanbelor.xds.codes.mapping.CMUtil;
import com.lanbelor.xds.codes.mapping.ClusterCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;

import java.io.File;
import java.net.InetAddress;

import org.apache.log4j.Category;
import org.jgroups.ChannelException;

public class GroupCfgUtil {
	public static String DefaultGroupCfg_XDS = "XdsCluster_SpiritGroup";
	public static String DefaultGroupCfg_PIX = "PixCluster_SpiritGroup";
	public static String DefaultGroupCfg_Archive = "ArchiveCluster_SpiritGroup";
	public static String DefaultGroupCfg_Backend = "BackendCluster_SpiritGroup";
	public static String DefaultGroupCfg_FQ = "FQCluster_SpiritGroup";
	public static String DefaultGroupWsRemoting_Archive = "DefaultGroupWsRemoting_Archive";
	public static String DefaultGroupPortal_Archive = "PortalCluster_SpiritGroup";
	
	private static Category sysLog = Category.getInstance(GroupCfgUtil.class.getName());

	/**
	 * baut eine group cfg aus den werten einer mapstruktur
	 * */
	public static GroupCfg getGroupCfgForMapCfgName(String localChannelName, String grCodeMap) throws ChannelException, Exception {
		// Even with throwing enabled, a missing mapper directory or an inactive map comes back as
		// null, which the check below turns into an exception.
		CodeMap cm = getCodeMapForGroupCfgName( grCodeMap, true);
		if(cm == null)
			throw new Exception("Codemap not found :"+grCodeMap);
		return getGroupCfgForMap(cm);
	}
	public static GroupCfg getGroupCfgForMap(CodeMap cm) throws ChannelException, Exception {
		// masterLockFsDir is optional; when it is absent, the GroupCfg gets a null directory.
		String fs =CMUtil.getCIValue(cm, "masterLockFsDir", null);
		File f = null;
		if(fs!=null)
			f = new File(fs);
		
		String channelName = CMUtil.getCIValue(cm, "channelName", null);
		// Example: channelName 'xds' on host 'node1' gives the local channel name 'xds_node1';
		// without channelName it is just 'node1'.
		if(channelName==null)
			channelName="";
		else
			channelName=channelName+"_";
		// groupName and clusterCfgFile must be present; connectOnInit defaults to true,
		// useInitMembers to false and monitorThreadSleep to 60000.
		GroupCfg cfg = new GroupCfg(ClusterCodeMapper.instance().getCfgDir(),
				channelName+InetAddress.getLocalHost().getHostName(),
				CMUtil.getCINotNull(cm, "groupName"),
				CMUtil.getCINotNull(cm, "clusterCfgFile"),
				f,
				CMUtil.getCIValueBool(cm, "connectOnInit", true),
				CMUtil.getCIValueBool(cm, "useInitMembers", false),
				CMUtil.getCIValueInt(cm, "monitorThreadSleep", 60000) );
		/** den JGroups cfg file mit den werten der mapstruktur anpassen */
		cfg.setClusterCfgFile( createMappedJGroupsCfg( ClusterCodeMapper.instance().getPropFile(cfg.getClusterCfgFile()) ) );
		return cfg;
	}

	/**
	 * sucht das CodeMapper Objekt dass zu einem cluster Objekt gehoert
	 * */
	public static CodeMap getCodeMapForGroupCfgName(String grCfgName, boolean thorwErrorIfNotFound) throws Exception {
		if(!ClusterCodeMapper.instance().mapperDirExists())
			return null;  // todo exception mehr bedeuten als => null
		
		CodeMap cm = ClusterCodeMapper.instance().getMapper().getCodeMap(grCfgName);
		
		if(cm == null && thorwErrorIfNotFound){
			throw new Exception("SpiritGroupUtil CodeMap for name '"+grCfgName+"' not found");
		}
		if(cm == null)
			return null;
		
		// A map counts as active unless its isActive entry is false.
		if(cm.getCIValueBool("isActive", true))
			return cm;
		else{
			sysLog.debug("cluster group found but NOT active :"+grCfgName);
			return null; // todo exception mehr bedeuten als => null
		}
	}
	
	//---------------------------------------------------- private ------------------------------------------------------
	
	private static String createMappedJGroupsCfg(File orgFile) throws Exception{
		if(!orgFile.exists())
			throw new Exception("SpiritGroup - createMappedJGroupsCfg - file not found :"+orgFile.getAbsolutePath());
		sysLog.debug("createMappedJGroupsCfg for org file :"+orgFile.getAbsolutePath());
		String s = new String( FileSystemUtil.readFromFile(orgFile) );
		s = CodeItem.setLink(s, ClusterCodeMapper.instance().getMapper().getMapCodes() );
		// Example: /cfg/udp.xml becomes /cfg/udp_running.xml; replaceAll removes every '.xml'
		// anywhere in the path, and the escape keeps the dot literal.
		File f = new File(orgFile.getAbsolutePath().replaceAll("\\.xml", "")+"_running.xml");
		sysLog.debug("createMappedJGroupsCfg write changed file :"+f.getAbsolutePath());
		FileSystemUtil.writeBytesToFile(f, s.getBytes());
		return f.getAbsolutePath();
	}
}
