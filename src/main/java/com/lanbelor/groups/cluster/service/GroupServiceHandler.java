package com.lanbelor.groups.cluster.service;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

/**
 * Handler which broadcasts service start, stop and notify events to the group
 * and dispatches received events to the matching ServiceListeners.
 */
public class GroupServiceHandler extends HandlerBase {

	/**
	 * Calling this empty method forces the class to load, which runs the static block below and
	 * registers the handler.
	 */
	public static void init(){}
	
	public static final String TAG_ServiceInstance 	 = "instance";
	public static final String TAG_ServiceType 		= "type";
	
	
	public static final String MSG_ServiceStart = "serviceStart";
	public static final String MSG_ServiceStop = "serviceStop";
	public static final String MSG_ServiceNotify = "serviceNotify";
	public static final String MSG_GetServiceInfo = "getServiceInfo";

	Logger l = Logger.getLogger(GroupServiceHandler.class);
    /**
     * The second argument is a timeout in milliseconds (30000 = 30 s), as in processMessage. Used
     * for every broadcast that takes no explicit timeout.
     */
    private MessageCast waitForAllCast = new MessageCast(GroupRequest.GET_ALL, 30000);
    /**
     * Used only for the single request to the coordinator in getServiceListFromCoordinator.
     */
    private MessageCast waitForOneCast = new MessageCast(GroupRequest.GET_FIRST, 30000);

        
   /**
    * Start, stop and notify all share handleMessageReceived, which tells the events apart by the
    * action string. A send error yields a null RspList.
    */
   private MessageAction serviceStart  = new MessageAction(this, MSG_ServiceStart, ObjSerializer.IMPL_JavaObject, 
                                                    new MessageCallBack() {
        public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception{
			return handleMessageReceived(group, header, msg);            
        }
        
        public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
	    	return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(),th);
        }          

	    public RspList errorSendMsg(Vector<Address> dst, Group group,SMessage msg)  throws Exception{
	        return null;
	    }       
        
 	});
   
   
   private MessageAction serviceStop  = new MessageAction(this, MSG_ServiceStop, ObjSerializer.IMPL_JavaObject, 
                                                    new MessageCallBack() {
        public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception{
			return handleMessageReceived(group, header, msg);            
        }
        
    	public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
	    	return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(),th);
	    }  

	    public RspList errorSendMsg(Vector<Address> dst, Group group,SMessage msg)  throws Exception{
	        return null;
	    }       
         
 	});

    /**
     * serviceNotify
     */
    private MessageAction serviceNotify  = new MessageAction(this, MSG_ServiceNotify, ObjSerializer.IMPL_JavaObject,
            new MessageCallBack() {
                public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception{
                    return handleMessageReceived(group, header, msg);
                }

                public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
                    return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(),th);
                }

                public RspList errorSendMsg(Vector<Address> dst, Group group,SMessage msg)  throws Exception{
                    return null;
                }

            });

    /**
     * getServiceInfo
     */
    private MessageAction getServiceInfo  = new MessageAction(this, MSG_GetServiceInfo, ObjSerializer.IMPL_JavaObject,
            new MessageCallBack() {
                public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception{
                    l.info("received " +MSG_GetServiceInfo+ " from member '"+msg.getSrc());
                    // The reply is this member's address-to-service map.
                    // getServiceListFromCoordinator casts it to HashMap<String,
                    // ArrayList<ServiceInfo>> keyed by address string.
                    return new MessageRsp(new MessageHeader(header.getAction()), group.getAddressToServiceListMap());
                }

                public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
                    return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(),th);
                }

                public RspList errorSendMsg(Vector<Address> dst, Group group,SMessage msg)  throws Exception{
                    return null;
                }

            });

	
    /**
     *
     * <p>This method is called on a recently joined member and synch the ServiceList with the Coord member.</p>
     *
     * @param gr
     * @throws Exception
     */
    public void getServiceListFromCoordinator(Group gr) throws Exception{
    	// The coordinator is the source of the list, so it never syncs from itself.
    	if(gr.isCoordinator()) 
    		return;
    	
    	l.info("start to synch addressToServiceListMap from coordinator :"+gr.getCoordinator());
        Rsp rsp = gr.sendMsgToOne(gr.getCoordinator(), GroupUtil.emptyMsg(this.getServiceInfo), waitForOneCast);
        // On an error response nothing is merged and the caller gets the exception.
        if(GroupUtil.isErrorRsp(rsp)){
            throw new Exception(rsp.toString());
        }
        HashMap<String, ArrayList<ServiceInfo>> servInfo = (HashMap<String, ArrayList<ServiceInfo>>)((MessageRsp)rsp.getValue()).getRspObj();
        // Drops the entry keyed by this member's physical address string, so the coordinator's view
        // of this member is not copied back into the local map.
        servInfo.remove(gr.getPhysicalAddress(gr.getLocalAddress())+"");
        Iterator<String> it = servInfo.keySet().iterator();
        while(it.hasNext()){
            String adr = it.next();
            ArrayList<ServiceInfo> list = servInfo.get(adr);
            // Entries are merged one by one into the existing map rather than replacing it.
            for(int i = 0; i < list.size(); i++){
                gr.addServiceInfo(adr, list.get(i));
            }
        }
    	l.info("synchronized addressToServiceListMap from coordinator :"+gr.getCoordinator());
        if(l.isDebugEnabled()){
            l.debug("new addressToServiceListMap from coordinator :"+gr.toString());
        }
    }	
	
     /**
	 * The message received by this handler is dispatched to all matching ServiceListeners
	 * @param group, the Group
	 * @param header, the MessageHeader
	 * @param msg, the Message
	 * @return MessageRsp, a Rsp for the caller
	 * @throws Exception
	 */
	private MessageRsp handleMessageReceived(Group group, MessageHeader header, Message msg) throws Exception{
		
		String msgEvent = header.getAction().getActionStr();
		ArrayList<ServiceListener> serviceListeners = group.getServiceListeners();
		// The header value must be the map built by getServiceInfoMap. A missing tag becomes the
		// string "null" through +"".
		HashMap<String, String> serviceInfo = (HashMap<String, String>)header.getValue();
		
		String instance = serviceInfo.get(TAG_ServiceInstance)+"";
		String type = serviceInfo.get(TAG_ServiceType)+"";
		// Example: type "db" and instance "a1" give the key "db#a1".
		String key = type+"#"+instance;
		l.info("received "+msgEvent+" for '"+key+"' from member :"+msg.getSrc()+", found '"+serviceListeners.size()+"' serviceListeners");
		boolean debug = l.isDebugEnabled();
		boolean trace = l.isTraceEnabled();
		for(int i = 0; i < serviceListeners.size(); i ++){
			ServiceListener service = serviceListeners.get(i);
			String filter = service.getTypeInstanceFilter();
			
			// String.matches needs the filter regex to match the whole key. "db#.*" matches
			// "db#a1"; "db" alone does not.
			if(key.matches(filter)){
				if(debug){l.debug("typeNameFilter match - dispatch "+msgEvent+" to listener :"+service.getServiceTypeInstanceStr());}
				if(msgEvent.equals(MSG_ServiceStart)){
		            // The remote service is recorded only when at least one listener matches, and
		            // once for each matching listener.
		            group.addServiceInfo(group.getPhysicalAddress(msg.getSrc())+"", new ServiceInfo(instance, type));
					service.serviceStart(group, msg.getSrc(), type, instance, header, msg);
				}
				else if(msgEvent.equals(MSG_ServiceStop)){
					// The listener is called before the entry is removed, so it can still find the
					// stopped service in the map.
					service.serviceStop(group, msg.getSrc(), group.getPhysicalAddress(msg.getSrc()), type, instance, header, msg);
                    group.removeServiceInfo(group.getPhysicalAddress(msg.getSrc())+"", new ServiceInfo(instance, type));
				}
				else if(msgEvent.equals(MSG_ServiceNotify)) {
					service.serviceNotification(group, msg.getSrc(), group.getPhysicalAddress(msg.getSrc()), type, instance, header, msg);
				}else{
					// An unknown action throws only if some listener matches. With no match the
					// normal response is returned.
					throw new Exception("unknown service msg even :"+msgEvent);
				}
			}else{
				if(trace){l.trace("typeNameFilter does NOT match - DO NOT dispatch serviceStart to listener :"+service.getServiceTypeInstanceStr());}
			}
		}
		return new MessageRsp(new MessageHeader(header.getAction()), msgEvent +" event dispatched on member :"+msg.getDest());  
	}
	
	public void fireStopEvent(){
		
		
	}
    public final static String SERVICE_HANDLER = "GroupServiceHandler";

    static {
        try {
            HandlerRegistry.getInstance().registerHandler(new GroupServiceHandler());
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	public GroupServiceHandler() {
		super(SERVICE_HANDLER);
		l.info("init and registering of handler done");
	}


    /**
	 * @param service, the ServiceListener which is started
	 * @param serviceInfo, a HashMap<String, String> with any Configuration param or <code>null</code>
	 * @param buffer, the message buffer
	 * @return the RspList, or <code>null</code> if this is the only member
	 * @throws Exception
	 */
	public RspList broadcastStart(ServiceListener service, HashMap<String, String> serviceInfo, byte[] buffer) throws Exception{
		// Puts type and instance into the caller's map, overwriting any values the caller set
		// under those keys.
		serviceInfo = getServiceInfoMap(service, serviceInfo);

        // add the msg's service to our addressToServiceListMap, so that we are able to have a list for further checks
        service.getGroup().addServiceInfo(service.getGroup().getPhysicalAddress(service.getGroup().getLocalAddress())+"", new ServiceInfo(service.getServiceInstance(), service.getServiceType()));


        // The local entry is added before the member check, so it is recorded even when this
        // member is alone.
        Vector<Address> vec = GroupUtil.onlyForeignMembers(service.getGroup());
		if(vec.size() == 0){
			l.debug("I'm the only member in the group - do not broadcastStart for :"+service.getServiceTypeInstanceStr());
			return null;
		}
		// Sent only to the other members. This member never dispatches its own start event to its
		// listeners.
		RspList rspList = service.getGroup().sendMsg(vec, createMessage(serviceStart, serviceInfo, buffer, service), this.waitForAllCast);
        handleReponse(rspList);
		return rspList;
	}

	
	/**
	 * @param service, the ServiceListener which is stopped
	 * @param serviceInfo, a HashMap<String, String> with any Configuration param or <code>null</code>
	 * @param buffer, the message buffer
	 * @return the RspList, or <code>null</code> if this is the only member
	 * @throws Exception
	 */
	public RspList broadcastStop(ServiceListener service, HashMap<String, String> serviceInfo, byte[] buffer) throws Exception{
		serviceInfo = getServiceInfoMap(service, serviceInfo);

        // The local entry is removed before sending, and also when no other member exists.
        service.getGroup().removeServiceInfo(service.getGroup().getPhysicalAddress(service.getGroup().getLocalAddress())+"", new ServiceInfo(service.getServiceInstance(), service.getServiceType()));

        Vector<Address> vec = GroupUtil.onlyForeignMembers(service.getGroup());
		if(vec.size() == 0){
			l.debug("I'm the only member in the group - do not broadcastStop for :"+service.getServiceTypeInstanceStr());
			return null;
		}
        RspList rspList = service.getGroup().sendMsg(vec, createMessage(serviceStop, serviceInfo, buffer, service), this.waitForAllCast);
        handleReponse(rspList);
		return rspList;
	}
	
	
	/**
	 * @param service, the ServiceListener which sends the notification
	 * @param serviceInfo, a HashMap<String, String> with any Configuration param or <code>null</code>
	 * @param buffer, the message buffer
     * @return the RspList, or <code>null</code> if this is the only member
	 * @throws Exception
	 */
	public RspList broadcastNotify(ServiceListener service, HashMap<String, String> serviceInfo, byte[] buffer) throws Exception{
		serviceInfo = getServiceInfoMap(service, serviceInfo);

        // Notify leaves the address-to-service map unchanged.
        Vector<Address> vec = GroupUtil.onlyForeignMembers(service.getGroup());
        if(vec.size() == 0){
			l.debug("I'm the only member in the group - do not broadcastNotify for :"+service.getServiceTypeInstanceStr());
			return null;
		}
        RspList rspList = service.getGroup().sendMsg(vec, createMessage(serviceNotify, serviceInfo, buffer, service), this.waitForAllCast);
        handleReponse(rspList);
		return rspList;
	}


    /**
     *
     * @param vec
     * @param service
     * @param serviceInfo
     * @param buffer
     * @param timeOutMillis
     * @return RspList
     * @throws Exception
     */
    public RspList broadcastNotify(Vector<Address> vec, ServiceListener service, HashMap<String, String> serviceInfo, byte[] buffer, int timeOutMillis) throws Exception{
		// No check for an empty destination list here. vec is used as given, with the caller's
		// timeout.
		serviceInfo = getServiceInfoMap(service, serviceInfo);

        RspList rspList = service.getGroup().sendMsg(vec, createMessage(serviceNotify, serviceInfo, buffer, service), new MessageCast(GroupRequest.GET_ALL, timeOutMillis));
        handleReponse(rspList);
		return rspList;
	}


    /**
	 * @param vec, the destination members
	 * @param action, the MessageAction to send
	 * @param service, the ServiceListener sending the message
	 * @param headerObj, the value for the message header
	 * @param buffer, the message buffer
	 * @param timeOutMillis, the timeout in milliseconds
	 * @return the RspList
	 * @throws Exception
	 */
	public RspList processMessage(Vector<Address> vec, MessageAction action, ServiceListener service, Object headerObj, byte[] buffer, int timeOutMillis) throws Exception{

		// The header value is sent as given. Receivers of this handler's start, stop and notify
		// actions cast it to HashMap<String, String>.
		SMessage msg = GroupUtil.emptyMsg(action);
		msg.getHeaderRef().setValue(headerObj);
		msg.setBuffer(buffer);
		l.info("process message '"+action.getActionStr()+"' for service :"+service.getServiceTypeInstanceStr());
		RspList rspList = service.getGroup().sendMsg(vec, msg, new MessageCast(GroupRequest.GET_ALL, timeOutMillis));
		handleReponse(rspList);
		return rspList;
	}





	/**
	 * function to create a simple object which identify the service, independent of the action
	 * 
	 * @param service
	 * @param serviceInfo
	 * @return HashMap<String, String>, the Map for the header.
	 */
	private HashMap<String, String> getServiceInfoMap(ServiceListener service, HashMap<String, String> serviceInfo) throws Exception {
		// A null map is replaced by a new one. Otherwise the caller's map is changed in place and
		// returned.
		if(service == null){
			throw new Exception("ServiceListener cannot be null");
		}		
		if(serviceInfo == null){
			serviceInfo = new HashMap<String, String>();
		}
		serviceInfo.put(TAG_ServiceType, service.getServiceType());
		serviceInfo.put(TAG_ServiceInstance, service.getServiceInstance());
		return serviceInfo;
	}

	private SMessage createMessage(MessageAction action, HashMap<String, String> serviceInfo, byte[] buffer, ServiceListener service) throws Exception{
		SMessage msg = GroupUtil.emptyMsg(action);
		msg.getHeaderRef().setValue(serviceInfo);
		msg.setBuffer(buffer);
		l.info("process message '"+action.getActionStr()+"' for service :"+service.getServiceTypeInstanceStr());
		return msg;
	}

    /**
     * Errors are checked and thrown only when debug logging is on. Otherwise the RspList is
     * returned unchecked. Either way the message has already been sent.
     */
    private void handleReponse(RspList rspList) throws Exception {
        if(l.isDebugEnabled()){
            ArrayList<Rsp> ERRORS = GroupUtil.splitRspList(rspList, false);
            l.debug("handleReponse success RspList :"+GroupUtil.splitRspList(rspList, true));
            l.debug("handleReponse error RspList :"+ERRORS);
            if(ERRORS.size() > 0 )
                throw new Exception("Errors on handleReponse :"+ERRORS);
        }
    }

}
