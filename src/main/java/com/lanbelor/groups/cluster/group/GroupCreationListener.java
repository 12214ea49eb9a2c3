package com.lanbelor.groups.cluster.group;

/**
 * GroupCreationListener - Interface definition for group creation listeners.
 * 
 */
public interface GroupCreationListener {

    /**
     * This method is called after the group instance was created
     * and before the group is initialized.
     * 
     * @param group newly created group instance
     */
    public void groupInstanceCreated (Group group);

}
