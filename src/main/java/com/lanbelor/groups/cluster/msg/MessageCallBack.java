package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.cluster.group.Group;

import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

/**
 * MessageCallBack - Interface definition for call back interfaces.
 * 
 */
public interface MessageCallBack extends MessageCallBackExt {

    /**
     * Callback method if a message is received.<br>
     * This method should be managed from Handlers 
     * (and mostly extended by <code>HandlerBase</code>) and should
     * contain the method implementation to handle the message.
     * 
     * @param group Group on which the method should be handled
     * @param messageHeader header which contains the original SMessage.MessageHeader
     * @param msg containing content to handle
     * @return handler returns a valid response 
     * 
     * @throws Exception if any error occurs during handling
     */
    public MessageRsp receiveMsg (Group group, MessageHeader messageHeader, Message msg) throws Exception;

    /**
     * Callback method if a message receiving should result in an error.<br>
     * 
     * @param group group on which the method should be handled
     * @param msg containing content to handle
     * @param error error which occurred
     * @return valid error response handler should not throw an error at this point
     * this callBack is to avoid error handler chains
     * @throws Exception if any error occurs during handling
     */
    public MessageRsp errorReceiveMsg (Group group, Message msg, Throwable error) throws Exception;

    /**
     * Callback method if a message sending should result in an error.<br>
     * 
     * @param dests destinations which were destination of the failure
     * @param group group on which the method should be handled
     * @param msg containing content to handle
     * @return valid response handler should not throw an error at this point
     * this callBack is to avoid error handler chains
     * @throws Exception if any error occurs during handling
     */
    public RspList errorSendMsg (Vector<Address> dests, Group group, SMessage msg) throws Exception;

}
