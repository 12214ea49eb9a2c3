package com.lanbelor.groups.cluster.service;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageHeader;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;

public interface ServiceListener {

	public Group getGroup(); 

	public String getServiceTypeInstanceStr();
	
	public String getServiceType();
	
	public String getServiceInstance();
	
	/**
	 * Regex matched in full against "type#instance" of each incoming event. For example, "db#.*"
	 * accepts every instance of type "db".
	 */
	public String getTypeInstanceFilter();
	
	/**
	 * srcAddr is the sender's group address. The handler records the service before this call.
	 */
	public void serviceStart(Group gr, Address srcAddr, String type, String id, MessageHeader header, Message msg);
	
	/**
	 * srcAddr is the sender's physical address. The service's entry is still in the map during
	 * this call.
	 */
	public void serviceStop(Group gr, Address serviceAddr, PhysicalAddress srcAddr, String type, String id, MessageHeader header, Message msg);

    /**
     * The method serviceNotification is invoked if a msg is send with the {@see MessageFilter}
     *
     * @param gr
     * @param serviceAddr, Address
     * @param srcAddr, MembersAddr
     * @param type, String, ServiceType
     * @param id,    String,  ServiceInstance
     * @param header, MessageHeader
     * @param msg, Message
     */
	public void serviceNotification(Group gr, Address serviceAddr, PhysicalAddress srcAddr, String type, String id, MessageHeader header, Message msg) throws Exception;
}
