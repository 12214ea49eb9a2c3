package com.lanbelor.groups.test;

import com.lanbelor.groups.cluster.group.BaseGroupMember;
import com.lanbelor.groups.cluster.group.Group;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jgroups.Address;
import org.jgroups.PhysicalAddress;

/**
 * example that shows how to implement a cluster group member
 * 
 * start some JVM's with this main method to see what is happening 
 * 
 */
public class GroupMemberExample extends BaseGroupMember {

	private Logger logger = null;
	
	/**
	 * example group implementation
	 * @param listenerName - listener name to differentiate within the cluster
	 * @throws Exception
	 */
	public GroupMemberExample(String listenerName) throws Exception {
		// "myCluster" is the only configuration tried. If it has no cluster environment, init()
		// logs that and returns false, and no group is registered.
		super(new String[]{"myCluster"}, listenerName);
		this.logger = Logger.getLogger("GroupMemberExample-" + listenerName);
	}
	
	/**
	 * method call if a new group view is installed
	 */
	@Override
	public void groupViewChanged(Group group) {
		this.logger.info("groupViewChanged, new group size :" + group.viewSize());
	}
	
	/**
	 * method call if a new group member is found
	 * @param group
	 * @param addr
	 */
	public void newMemeber(Group group,Address addr) {
		this.logger.info("newMemeber, addr :" + addr);
	}
	
	/**
	 * method call if a group member left the group
	 * @param group
	 * @param addr
	 * @param phAddr
	 */
	public void lostMemeber(Group group,Address addr,PhysicalAddress phAddr) {
		this.logger.info("lostMemeber, addr :" + addr + " / " + phAddr);
	}
	
	/**
	 * method call if a new coordinator is determined
	 * @param group
	 * @param oldCoordinator
	 * @param newCoordinator
	 */
	@Override
	public void coordinatorChange(Group group,Address oldCoordinator,Address newCoordinator) {
		this.logger.info("coordinatorChange, oldCoordinator :" + oldCoordinator + ", newCoordinator :" + newCoordinator);
		// The role is decided by group.isCoordinator(), not by the newCoordinator argument. When
		// init() triggers this call, oldCoordinator is null.
		if (group.isCoordinator()) {
			this.logger.info("coordinatorChange, yea - I'm the coordinator - I will take over the control :)");
		} else {
			this.logger.info("coordinatorChange, I'm NOT the coordinator - coordinator is :" + group.getCoordinator());
		}
	}

	public static void main(String[] args) throws Exception {
        // log4j.xml is re-read every 60000 ms, that is 60 s.
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);

		// create group member
		GroupMemberExample groupMember = new GroupMemberExample("myListener111");
		// register member
		groupMember.init();
		
        // sleep is static, so this pauses the main thread for 5000 ms before the second member
        // registers.
        Thread.currentThread().sleep(5000);

		// create second group member
		groupMember = new GroupMemberExample("myListener222");
		// register member
		groupMember.init();
		
		
		
		// service example : create service type "EhrBase" instance "SpiritEhrWsRemoting" as a group member
		ServiceMemberExample serviceMember = new ServiceMemberExample("EhrBase", "SpiritEhrWsRemoting");
		// register member
		serviceMember.init();
		
		
        // This waits another 5 s before the second service member registers.
        Thread.currentThread().sleep(5000);
		
		// create service type "EhrBase" instance "SpiritEhrPortal" as a group member
		serviceMember = new ServiceMemberExample("EhrBase", "SpiritEhrPortal");
		// register member
		serviceMember.init();
	}


    
}
