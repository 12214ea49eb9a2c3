package com.lanbelor.groups.test;

import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageHeader;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;

/**
 * example that shows how to implement a cluster group service member
 * 
 * start some JVM's with this main method to see what is happening 
 * 
 */
public class ServiceMemberExample extends BaseServiceMember {

	private Logger logger = null;
	
	/**
	 * example service member
	 * @param serviceType - the type of the service
	 * @param serviceInstance - the instance of this service - example the host the service is running on
	 * @throws Exception
	 */
	public ServiceMemberExample(String serviceType, String serviceInstance) throws Exception {
		// "myCluster" is the only configuration tried.
		super(new String[]{"myCluster"}, serviceType, serviceInstance);
		// getServiceTypeInstanceStr() is already set here because the super constructor has
		// finished.
		this.logger = Logger.getLogger("ServiceMemberExample-" + this.getServiceTypeInstanceStr());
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
		if (group.isCoordinator()) {
			this.logger.info("coordinatorChange, yea - I'm the coordinator - I will take over the control :)");
		} else {
			this.logger.info("coordinatorChange, I'm NOT the coordinator - coordinator is :" + group.getCoordinator());
		}
	}

	/**
	 * method call if a member of the group notifies that its service is ready to run
	 */
	public void serviceStart(Group group,Address addr,String serviceType,String serviceInstance,MessageHeader header,Message msg) {
		// This is an unchecked cast, so a header value that is not a HashMap throws
		// ClassCastException. A null value, as sent by the no-argument serviceStart(), passes the
		// cast. A null header is not checked here.
		HashMap<String, String> serviceInfo = (HashMap<String, String>) header.getValue();

		this.logger.info("****** received serviceStart for service serviceType :" + serviceType + ", serviceInstance :" + serviceInstance + ", from member :" + addr);
	}

	/**
	 * method call if a member of the group notifies that its service has left the ready state
	 */
	public void serviceStop(Group group,Address addr,PhysicalAddress phAddr,String serviceType,String serviceInstance,MessageHeader header,Message msg) {
		HashMap<String, String> serviceInfo = null;
		// Only serviceStop guards against a missing header.
		if (header != null) {
			serviceInfo = (HashMap<String, String>) header.getValue();
		}
		this.logger.info("****** received serviceStop for service serviceType :" + serviceType + ", serviceInstance :" + serviceInstance + ", from member :" + addr);
	}

	/**
	 * called to notify the service member about any service related changes or other service specific data exchange
	 * @param group
	 * @param addr
	 * @param phAddr
	 * @param serviceType
	 * @param serviceInstance
	 * @param header
	 * @param msg
	 */
	public void serviceNotification(Group group,Address addr,PhysicalAddress phAddr,String serviceType,String serviceInstance,MessageHeader header,Message msg) {
		// As in serviceStart, a null header or a non-HashMap value throws here.
		HashMap<String, String> serviceInfo = (HashMap<String, String>) header.getValue();

		// Decoding uses the default charset, matching getBytes() in main.
		this.logger.info("****** received serviceNotification for service serviceType :" + serviceType + ", serviceInstance :" + serviceInstance + ", from member :" + addr + ", msg :" + new String(msg.getBuffer()));
	}
	
	
	
	public static void main(String[] args) throws Exception {
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);

		// create service type "EhrBase" instance "SpiritEhrWsRemoting" as a group member
		ServiceMemberExample groupMember1 = new ServiceMemberExample("EhrBase", "SpiritEhrWsRemoting");
		// register member
		groupMember1.serviceStart();
		
        // The main thread pauses for 2000 ms before the second service member starts.
        Thread.currentThread().sleep(2000);
		
		// create service type "EhrBase" instance "SpiritEhrPortal" as a group member
		ServiceMemberExample groupMember2 = new ServiceMemberExample("EhrBase", "SpiritEhrPortal");
		// register member
		groupMember2.serviceStart();
		
		// send some test notifications
		groupMember1.notifyService(null, "This is a message from the PORTAL to all other PORTALS in my group".getBytes());
	}


}
