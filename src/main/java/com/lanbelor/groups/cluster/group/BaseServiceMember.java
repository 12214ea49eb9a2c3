package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.service.GroupServiceHandler;
import com.lanbelor.groups.cluster.service.ServiceListener;

import java.util.HashMap;
import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.util.RspList;

/**
 * This is the base class that must be used by service "listener"/tasks
 * to participate in:
 *  - service start/stop notifications
 *  - service specific notifications
 *
 * All services give out service start and service stop notifications:
 * Example: service "EhrBase" on node "idnode1" starts (sends out a service start notification for  "EhrBase"/"idnode1" to all other group members)
 * Example: service "EhrBase" on node "idnode1" entered lock mode (sends out a service stop notification for  "EhrBase"/"idnode1" to all other group members)
 *
 * Services may send each other service specific notifications
 * Example: service "EhrBase" on node "idnode1" sends out the notification "UnlockYourLocks" to all other services of the group of type "EhrBase"
 *
 * So every time a service is available - it must be registered by calling {@link #serviceStart()}.
 *
 */
public abstract class BaseServiceMember extends BaseGroupMember implements ServiceListener {

    /**
     * the type of the service
     */
    private String serviceType;
    /**
     * instance value of this service, for example the host where
     * the service is running in sense of a host that is part of a cluster
     */
    private String serviceInstance;

    /**
     * type & instance string: "serviceType/serviceInstance"
     */
    private String serviceTypeInstanceStr = null;

    static {
        // This runs once when the class is loaded, before any service member is constructed.
        // GroupServiceHandler is therefore initialised before the first lookup of
        // "GroupServiceHandler" below.
        GroupServiceHandler.init();
    }

    /**
     * constructor for new service
     *
     * @param clusterCfgOrder - all possible cluster configurations
     * @param serviceType - the type of the service
     * @param serviceInstance - instance value of this service, for example the host where the service is running in sense of a host that is part of a cluster
     */
    public BaseServiceMember(String[] clusterCfgOrder, String serviceType, String serviceInstance) throws Exception {
        // The listener name is "type/instance", for example "EhrBase" and "SpiritEhrPortal" give
        // "EhrBase/SpiritEhrPortal". The same string is kept in serviceTypeInstanceStr.
        super(clusterCfgOrder, serviceType + "/" + serviceInstance);
        this.serviceType = serviceType;
        this.serviceInstance = serviceInstance;
        this.serviceTypeInstanceStr = serviceType + "/" + serviceInstance;
    }

    /**
     * returns the type of the service
     * @return
     */
    public String getServiceType() {
        return this.serviceType;
    }

    /**
     * returns the type & instance string: "serviceType/serviceInstance"
     * @return
     */
    public String getServiceTypeInstanceStr() {
        return this.serviceTypeInstanceStr;
    }

    /**
     * returns the instance value of this service, for example the host where the service is running in sense of a host that is part of a cluster
     * @return
     */
    public String getServiceInstance() {
        return serviceInstance;
    }

    /**
     * returns the type instance string that is also used as message filter for the messages that are send to only this serviceType&serviceInstance
     * @return
     */
    public String getTypeInstanceFilter() {
        // This uses "#" rather than "/", for example "EhrBase#SpiritEhrPortal". Do not swap it
        // with getServiceTypeInstanceStr(), which yields a different string.
        return this.serviceType + "#" + this.serviceInstance;
    }

    /**
     * method that should be called to notify the cluster that the service has started and everything is "ready to run"
     */
    public RspList serviceStart() throws Exception {
        // Sends no service info and no buffer.
        return this.serviceStart(null, null);
    }

    /**
     * method that should be called to notify the cluster that the service has started and everything is "ready to run"
     */
    public RspList serviceStart(HashMap<String, String> serviceInfo, byte[] buffer) throws Exception {
        // This is a lazy registration through init(), which uses the virtual coordinator trigger.
        // groupViewChanged and coordinatorChange may therefore fire before the start broadcast is
        // sent.
        if (!isInitDone()) {
            this.init();
        }
        // Without a cluster configuration nothing is sent and null is returned. Callers of every
        // broadcast method here must accept a null RspList.
        if (this.isClusterUsed()) {
            // notify other group members about this event
            GroupServiceHandler handler = (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
            return handler.broadcastStart(this, serviceInfo, buffer);
        }
        return null;
    }

    /**
     * method that should be called to notify the cluster that the service has stopped
     */
    public RspList serviceStop() throws Exception {
        return this.serviceStop(null, null);
    }

    /**
     * method that should be called to notify the cluster that the service has stopped
     */
    public RspList serviceStop(HashMap<String, String> serviceInfo, byte[] buffer) throws Exception {
        // Unlike serviceStart, this does not call init(). isClusterUsed() reflects only the
        // configuration found in the constructor, not whether the member registered.
        if (this.isClusterUsed()) {
            // notify other group members about this event
            GroupServiceHandler handler = (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
            return handler.broadcastStop(this, serviceInfo, buffer);
        }
        return null;
    }

    /**
     * returns the service handler
     */
    public GroupServiceHandler getGroupServiceHandler() {
        // The broadcast methods in this class cast the same registry lookup.
        return (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
    }

    /**
     * call this method to notify other group members about service changes or other service specific data exchange
     * @param serviceInfo - any value object that should be transported to the other members (must be serializable)
     * @param buffer - any byte array that should be transported to the other members
     */
    public RspList notifyService(HashMap<String, String> serviceInfo, byte[] buffer) throws Exception {
        if (this.isClusterUsed()) {
            // notify other group members about this event
            GroupServiceHandler handler = (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
            return handler.broadcastNotify(this, serviceInfo, buffer);
        }
        return null;
    }

    /**
     * call this method to notify other service nodes about service changes or other service specific data exchange
     * @param toAdd - specific nodes to that the message should be send to
     * @param serviceInfo - any value object that should be transported to the other members (must be serializable)
     * @param buffer - any byte array that should be transported to the other members
     * @param timeout - timeout if > 0
     */
    public RspList notifyService(Vector<Address> toAdd, HashMap<String, String> serviceInfo, byte[] buffer, int timeout) throws Exception {
        if (this.isClusterUsed()) {
            // notify other group members about this event
            GroupServiceHandler handler = (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
            // Only the addresses in toAdd are addressed. The timeout applies only when it is
            // greater than 0.
            return handler.broadcastNotify(toAdd, this, serviceInfo, buffer, timeout);
        }
        return null;
    }

    /**
     * call this method to notify other service nodes about service changes or other service specific data exchange
     * @param toAdd - specific nodes to that the message should be send to
     * @param action - the message action to send - this will be passed to the handler at the receiver side so the correct callback can be called
     * @param headerObj - any value object that should be transported to the other members (must be serializable)
     * @param buffer - any byte array that should be transported to the other members
     * @param timeout - timeout if > 0
     */
    public RspList processMessage(Vector<Address> toAdd, MessageAction action, Object headerObj, byte[] buffer, int timeout) throws Exception {
        if (this.isClusterUsed()) {
            // notify other group members about this event
            GroupServiceHandler handler = (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
            // The action travels with the message and selects the callback on the receiving side.
            return handler.processMessage(toAdd, action, this, headerObj, buffer, timeout);
        }
        return null;
    }
}
