package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;

import org.apache.log4j.Logger;

/**
 * Base-class for group-members
 *
 */
public abstract class BaseGroupMember implements GroupListener, GroupCreationListener {

    private Logger logger = null;
    private String listenerName = null;
    private String[] clusterCfgOrder = null;
    private CodeMap usedCluterCfg = null;
    private Group group = null;
    private boolean initDone = false;

    /**
     *
     * @param clusterCfgOrder - all possible cluster configurations
     * @param listenerName - listener name to differntiate within the cluster
     * @throws java.lang.Exception
     */
    public BaseGroupMember(String[] clusterCfgOrder, String listenerName) throws Exception {
        // The listener name is appended with no separator, so each listener logs to its own
        // category. For example, "myListener111" gives "com.lanbelor.groups.cluster.groupMember" +
        // "myListener111".
        logger = Logger.getLogger("com.lanbelor.groups.cluster.groupMember" + listenerName);
        this.listenerName = listenerName;
        this.clusterCfgOrder = clusterCfgOrder;
        // iterate over possible configuration names and use the first one that has a cluster environment
        for (int i = 0; i < clusterCfgOrder.length && this.usedCluterCfg == null; i++) {
            // The loop stops at the first configuration that yields a map, so earlier names in
            // clusterCfgOrder win. If none yields one, usedCluterCfg stays null and the member
            // runs without a cluster. A null array throws at clusterCfgOrder.length.
            usedCluterCfg = GroupCfgUtil.getCodeMapForGroupCfgName(clusterCfgOrder[i], false);
            if (this.usedCluterCfg != null) {
                logger.info("BaseGroupMember found cluster environment for configuration '" + clusterCfgOrder[i] + "' and listenerName '" + listenerName + "' - start to register cluster group");
            } else {
                logger.debug("BaseGroupMember found NO cluster environment for configuration '" + clusterCfgOrder[i] + "' and listenerName '" + listenerName + "'");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.lanbelor.groups.cluster.group.GroupCreationListener#groupInstanceCreated(com.lanbelor.groups.cluster.group.Group)
     */
    public void groupInstanceCreated(Group group) {
        this.logger.debug("BaseGroupMember groupInstanceCreated called for usedCluterCfg '" + this.usedCluterCfg + "' and listenerName '" + this.listenerName + "'");
        // This is the group handed in by the registry callback. init() later overwrites the field
        // with whatever registerGroup returns.
        this.group = group;
    }

    /**
     * init this group member
     * @return true if a cluster environment is used and we are NOT the first group member, false otherwise
     * @throws java.lang.Exception
     */
    public boolean init() throws Exception {
        return this.init(true);
    }

    /**
     * init this group member
     * @param useVirtualCoordinatorTrigger if true and this member is not the first group member it will call the groupViewChanged and coordinatorChange methods to simulate a coordinator change and group view change to the call back methods
     * @return true if a cluster environment is used and we are NOT the first group member, false otherwise
     * @throws java.lang.Exception
     */
    public boolean init(boolean useVirtualCoordinatorTrigger) throws Exception {
        // The flag is set before registration and cleared again if registerGroup throws below, so
        // the next serviceStart calls init again.
        this.initDone = true;

        logger.debug("BaseGroupMember start to init cluster group for listenerName :" + this.listenerName);

        // try to register the group for the found configuration
        if (this.usedCluterCfg != null) {
            // This member is passed twice, once as group listener and once as creation listener.
            try {
                group = GroupRegistry.instance().registerGroup(GroupCfgUtil.getGroupCfgForMap(this.usedCluterCfg), this, this);
            } catch (Exception e) {
                this.initDone = false;
                throw e;
            }
            if (!group.isFirstListenerInGroup(this)) {
                // we are not the first listener within the group
                if (useVirtualCoordinatorTrigger) {
                    // trigger to get some values set
                    groupViewChanged(group);
                    // The old coordinator is passed as null because none was seen before joining.
                    // The view callback runs before the coordinator callback.
                    coordinatorChange(this.group, null, this.group.getCoordinator());
                }
                return true;
            }
            // The first listener in the group gets no simulated callbacks.
            return false;
        } else {
            logger.info("BaseGroupMember NO cluster environment found for :" + this.listenerName);
            return false;
        }
    }

    public boolean isClusterUsed() {
        return this.usedCluterCfg != null;
    }

    /**
     * returns the group in that this member instance is member of
     * @return
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @return - all possible cluster configurations
     */
    public String[] getClusterCfgOrder() {
        return clusterCfgOrder;
    }

    /**
     * @return the found usedCluterCfg or null if no configuration found
     */
    public CodeMap getUsedCluterCfg() {
        return usedCluterCfg;
    }

    @Override
    public String getGroupListenerName() {
        return listenerName;
    }

    public boolean isInitDone() {
        return initDone;
    }
}
