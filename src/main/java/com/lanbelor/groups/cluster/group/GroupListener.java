package com.lanbelor.groups.cluster.group;

import org.jgroups.Address;
import org.jgroups.PhysicalAddress;

/**
 * GroupListener - Interface definition for group status listeners.
 * 
 */
public interface GroupListener {
    
    /**
     * @return String representation of the group listener name 
     */
    public String getGroupListenerName();
    
    /**
     * The view has changed, e.g. a member has been added, removed, or crashed.
     * 
     * @param group
     */
    public void groupViewChanged (Group group);

    /**
     * A new member has joined the group.
     * 
     * @param group
     * @param member
     */
    public void newMemeber (Group group, Address member);

    /**
     * A member has left the group.
     * 
     * @param group
     * @param member
     * @param physicalAddress
     */
    public void lostMemeber (Group group, Address member, PhysicalAddress physicalAddress);
    
   /**
    * Called when the coordinator has changed. 
    * 
    * @param group
    * @param oldCoord
    * @param newCoord
    */
   public void coordinatorChange (Group group, Address oldCoord, Address newCoord);
   
}
