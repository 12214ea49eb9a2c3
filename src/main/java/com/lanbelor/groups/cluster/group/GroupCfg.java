package com.lanbelor.groups.cluster.group;

import java.io.File;

/**
 * GroupCfg - Object class for SGroup configuration.
 * 
 */
public class GroupCfg {
    /**
     * name of the logical spirit group<br>
     * only one <code>Group</code> with the same name is held by the <code>GroupRegistry</code>
     */
    private String groupName;

    /**
     * name of the local cluster channel
     */
    private String localChannelName = null;

    /**
     * if set true cluster connect will be add directly
     * if false connect must be added by application later
     */
    private boolean connectOnInit = true;

    /**
     * if set true a defined list of initial clusterMembers (InetAddress:Port)
     * will be used to join cluster.
     */
    private boolean useInitMembers = false;

    /**
     * name of jgroups cfg file which must be located within config directory
     */
    private String clusterCfgFile;

    /**
     * path to the directory where the master lock files are located
     */
    private File masterLockFsDir;

    /**
     * internal attribute for interpreting and reading jgroups cluster cfg
     */
    private File cfgDir = null;

    private long monitorThreadSleep = 1000;


    /**
     * name of the default cluster configuration
     */
    public static final String DEFAULT_CLUSTER_CFG = "SGroupDefaultCluster";

    /**
     * Constructor to initialize a group configuration.
     * 
     * @param cfgDir directory which contains additional group configuration files
     * @param localChannelName internal channel name within Group
     * @param groupName logical name of the cluster group
     * @param clusterCfgFile special cluster configuration - if null groupName is used
     * @param masterLockFsDir path to the directory where the master lock files are located
     * @param connectOnInit if true connect will be invoked when initialization is done
     * @param useInitMembers if true a defined list of initial cluster members is used
     * @param monitorThreadSleep sleep time of the monitor thread
     */
    public GroupCfg(File cfgDir, String localChannelName, String groupName, String clusterCfgFile, File masterLockFsDir,
	    boolean connectOnInit, boolean useInitMembers, int monitorThreadSleep) {
	super();
	this.cfgDir = cfgDir;
	this.connectOnInit = connectOnInit;
	this.localChannelName = localChannelName;
	this.groupName = groupName;
	this.masterLockFsDir = masterLockFsDir;
	this.useInitMembers = useInitMembers;
	this.clusterCfgFile = clusterCfgFile;
	this.monitorThreadSleep = monitorThreadSleep;
	if (clusterCfgFile == null)
	    this.clusterCfgFile = groupName;

    }

    public GroupCfg(String groupName) {
	this.groupName = groupName;
	this.clusterCfgFile = groupName;
    }

    public String getLocalChannelName() {
	return localChannelName;
    }

    public void setLocalChannelName(String localChannelName) {
	this.localChannelName = localChannelName;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	return "groupName '" + groupName + "', localChannelName '" + localChannelName + "', connectOnInit '"
		+ connectOnInit + ", useInitMembers '" + useInitMembers + "', clusterCfgFile '" + clusterCfgFile
		+ "', masterLockFsDir '" + (masterLockFsDir != null ? masterLockFsDir.getAbsolutePath() : "null");
    }

    public File getMasterLockFsDir() {
	return masterLockFsDir;
    }

    public void setMasterLockFsDir(File masterLockFsDir) {
	this.masterLockFsDir = masterLockFsDir;
    }

    public String getGroupName() {
	return groupName;
    }

    public String getClusterCfgFile() {
	return clusterCfgFile;
    }

    public void setClusterCfgFile(String clusterCfgFile) {
	this.clusterCfgFile = clusterCfgFile;
    }

    public boolean isUseInitMembers() {
	return useInitMembers;
    }

    public void setUseInitMembers(boolean useInitMembers) {
	this.useInitMembers = useInitMembers;
    }

    public boolean isConnectOnInit() {
	return connectOnInit;
    }

    public void setConnectOnInit(boolean connectOnInit) {
	this.connectOnInit = connectOnInit;
    }

    public long getMonitorThreadSleep() {
	return monitorThreadSleep;
    }

    public void setMonitorThreadSleep(long monitorThreadSleep) {
	this.monitorThreadSleep = monitorThreadSleep;
    }

    /**
     * @return the cfgDir
     */
    public File getCfgDir() {
	return cfgDir;
    }

    /**
     * @param cfgDir the cfgDir to set
     */
    public void setCfgDir(File cfgDir) {
	this.cfgDir = cfgDir;
    }

}
