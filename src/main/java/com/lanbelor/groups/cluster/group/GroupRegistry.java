package com.lanbelor.groups.cluster.group;

import java.util.HashMap;

import org.apache.log4j.Category;
import org.jgroups.ChannelException;

/**
 * GroupRegistry - Registry singleton object for managing group instances.
 * 
 */
public class GroupRegistry {
    /** internal system logger for debugging purposes */
    private static Category sysLog = Category.getInstance (GroupRegistry.class.getName ());

    /** registry which holds added group instances */
    private HashMap<String, Group> mapGrReg = new HashMap<String, Group>();

    /** instance represents the static access object to reach the default registry */
    private static GroupRegistry instance = new GroupRegistry ();

    /**
     * @return instance to reach the default registry
     */
    public static GroupRegistry instance () {
	return instance;
    }

    /**
     * Method to register a group instance at the registry.
     * The GroupRegistry ensures that only one instance for a key, represented 
     * by the group name is registered.
     * 
     * @param grCfg configuration for the group attributes
     * @param groupListener listener which receives group events
     * @return registered Group instance
     * 
     * @throws ChannelException jgroups channel exception if the group instance
     * could not be registered
     * @throws Exception if the group instance could not be registered
     */
    public Group registerGroup (GroupCfg grCfg, GroupListener groupListener) throws ChannelException, Exception {
	return registerGroup (grCfg, groupListener, null);

    }

    /**
     * Method to register a group instance at the registry.
     * The GroupRegistry ensures that only one instance for a key, represented 
     * by the group name is registered.
     * 
     * @param grCfg configuration for the group attributes
     * @param groupListener listener which receives group events
     * @param iniListener listener which will be notified if the group instance 
     * is created, before it is initialized
     * @return registered Group instance
     * 
     * @throws ChannelException jgroups channel exception if the group instance
     * could not be registered
     * @throws Exception if the group instance could not be registered
     */
    public Group registerGroup (GroupCfg grCfg, GroupListener groupListener, GroupCreationListener iniListener) throws ChannelException, Exception {
	sysLog.info ("registerGroup '" + grCfg + "' - hash :" + this.hashCode ());

	Group gr = null;

	// only allow one group registration to avoid invalid group instances
	synchronized (mapGrReg) {
	    gr = mapGrReg.get (grCfg.getGroupName ());

	    if (gr == null) {
		if (sysLog.isDebugEnabled ()) {sysLog.debug ("registerGroup '" + grCfg.getGroupName () + "' is NULL ... crate new one");}
		
		gr = new Group ();
		
		if (iniListener != null)
		    iniListener.groupInstanceCreated (gr); 

		gr.init (grCfg, groupListener);
		
		if (sysLog.isDebugEnabled ()) {sysLog.debug ("registerGroup '" + grCfg.getGroupName () + "' add to groupRegistry");}
		mapGrReg.put (grCfg.getGroupName (), gr);
		
	    } else {
		if (sysLog.isDebugEnabled ()) {sysLog.debug ("registerGroup '" + grCfg.getGroupName () + "' group already added to groupRegistry...");}
		gr.addGroupListener (groupListener);
	    }
	}
	return gr;
    }

    /**
     * Checks whether the group with the specified group name exists.
     * 
     * @param grName name of the group
     * @return true if the group exists
     */
    public boolean groupExists (String grName) {
	boolean exists;
	synchronized (mapGrReg) {
	    exists = mapGrReg.containsKey (grName);
	}
	if (sysLog.isDebugEnabled ()) {sysLog.debug ("groupExists '" + grName + "', exists:" + exists);}
	return exists;
    }


    /**
     * Method to remove a registered group instance at the registry.
     * <br> The group instance registered under the same name will be stopped. 
     * 
     * @param group instance to remove
     * @return unregistered Group instance or null
     */
    public Group removeGroup (Group group) {
	Group gr = removeGroup (group.getGroupName ());

	if (gr != null) {
	    if (sysLog.isDebugEnabled ()) {sysLog.debug ("removed group '" + group.getGroupName () + "' NOT null try to stop SGroup");}
	    gr.stop (true, true, true);
	}
	return gr;
    }

    /**
     * Method to remove a group instance at the registry.
     * The removed group is not stopped.
     * 
     * @param grName logical name of the group instance
     * @return unregistered group instance or null
     */
    public Group removeGroup (String grName) {
	sysLog.info ("removeGroup '" + grName + "'");
	Group gr;

	// synchronized access to the registry map
	synchronized (mapGrReg) {
	    gr = mapGrReg.remove (grName);
	}
	return gr;
    }

    /**
     * Returns the group registered under the given name.
     * 
     * @param grName logical name of the group
     * @return group instance or null
     */
    public Group getGroup (String grName) {
	if (sysLog.isDebugEnabled ()) {sysLog.debug ("getGroup '" + grName + "'");}
	synchronized (mapGrReg) {
	    return mapGrReg.get (grName);
	}
    }

    /**
     * @return current nr of registered group instances
     */
    public int size () {
	synchronized (mapGrReg) {
	    return mapGrReg.size ();
	}
    }

    /**
     * @return string representation of the registry attributes
     */
    public String toString () {
	synchronized (mapGrReg) {
	    return mapGrReg.toString ();
	}
    }
}
