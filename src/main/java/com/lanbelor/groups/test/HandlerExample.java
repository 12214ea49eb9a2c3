package com.lanbelor.groups.test;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.group.GroupCfg;
import com.lanbelor.groups.cluster.group.GroupRegistry;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.xml.DOMConfigurator;
import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.Message;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.util.RspList;

/**
 * this class shows how to implement a specific Handler
 * 
 * - extends {@link HandlerBase}
 * - static block to register the handler
 * - define actions and casts
 * - define action callbacks 
 *
 */
public class HandlerExample extends HandlerBase {

	// also create a handler specific logger
	private static Category sysLog = Category.getInstance(HandlerExample.class.getName());

	// static initializer that will instantiate a handler of this type and register it
	static {
		// Exceptions are only printed, so loading the class never fails here. A failed
		// registration shows up only as a stack trace, and the lookup in main then finds no
		// handler of this type.
		try {
			// create one instance of this handler and register it
			HandlerRegistry.getInstance().registerHandler(new HandlerExample());
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	// this is the cast that defines how a message should be distributed to the cluster (all other groupMembers or only one/one of the positive respond)
    private MessageCast testActionCast 			= new MessageCast(GroupRequest.GET_ALL, 5000);
	
	// Example: this is the action for the MessageType TestAction1 with a callback for incoming TestAction msg's
	private MessageAction testAction = new MessageAction(this, "TestAction1", ObjSerializer.IMPL_JGroups, new MessageCallBack() {
		// This is the receiver-side callback for "TestAction1". Its return value becomes this
		// member's entry in the sender's RspList.
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			// we just log the received values here, we should implement the business logic
			sysLog.info("receiveMsg #### from :" + msg.getSrc());
			sysLog.info("receiveMsg #### header :" + header);
			// Decoding uses the platform default charset, the same as getBytes() in
			// sendExampleMsg.
			sysLog.info("receiveMsg #### buffer :" + new String(msg.getBuffer()));
			
			// for testing purpose we respond with some values that should be included in the positive response
			ArrayList<String> someRspObj = new ArrayList<String>();
			someRspObj.add("rspVal1 from " + group.getChannel().getAddressAsString());
			someRspObj.add("rspVal2");
			
			// we return a positive response with some values that should be included in the positive response and the same MesssageHeader
			return new MessageRsp(new MessageHeader(header.getAction()), someRspObj);
		}
		// The error response is built with the action read back from the incoming message's
		// header.
		public MessageRsp errorReceiveMsg(Group group, Message msg,Throwable exc) throws Exception {
			// here it is handy to use the pre-defined load action error method
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), exc);
		}
		// Returning null means no RspList of its own is produced for a failed send.
		public RspList errorSendMsg(Vector<Address> toAdd,Group group,SMessage msg) throws Exception {
			// normally we shouldn't handle error sends by my own - the system should be enough to correctly handle this
			return null;
		}
	});


	// handler constructor that registers all actions for this group
	private HandlerExample() throws Exception {
		// HANDLER_TYPE_EXAMPLE is a compile-time constant, so it already holds "ExampleHandler"
		// even though it is declared after the static block. The field initialisers for
		// testActionCast and testAction run before this body, so addAction receives a non-null
		// action.
		super(HANDLER_TYPE_EXAMPLE);
		// register all actions
		this.addAction(this.testAction);
	}
    
	/**
	 * send sample group message
	 */
	public void sendExampleMsg(Group group) throws Exception {
		sysLog.info("sendExampleMsg start .............");
		
		// rember before we can add anything, we need a header object
		HashMap<String, String> optionalHeaderValue = new HashMap<String, String>();
		optionalHeaderValue.put("key1", "value1");
		
		// create empty message for the test action
		SMessage msg = GroupUtil.emptyMsg(this.testAction);
		
		// add optional header object
		msg.getHeaderRef().setValue(optionalHeaderValue);
		msg.setBuffer("some byte array as buffer".getBytes());
		
		// "lazy sending" without an exact destination - we DON'T care (Vector destination == null)
		RspList rspList = group.sendMsg(null, msg, this.testActionCast);
		
		// The flag selects which responses are split out: true for the ones logged as success,
		// false for the ones logged as error.
		sysLog.info("sendExampleMsg success RspList :" + GroupUtil.splitRspList(rspList, true));
		sysLog.info("sendExampleMsg error RspList :" + GroupUtil.splitRspList(rspList, false));
	}
	
    public final static String HANDLER_TYPE_EXAMPLE = "ExampleHandler";
    
    public static void main(String[] args) {
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);

    	try {
            // register group 
            Group group = GroupRegistry.instance().registerGroup(
            			new GroupCfg(new File("."), null, "sampleTestGr", "AldeZaCfg" + File.separatorChar + GroupCfg.DEFAULT_CLUSTER_CFG, null, true, false, 10000), null);
            
            
            // main belongs to this class, so the static block has already run and registered the
            // instance looked up here.
            HandlerExample handler = (HandlerExample)HandlerRegistry.getInstance().getHandler(HandlerExample.HANDLER_TYPE_EXAMPLE);
        	// Ten messages are sent one after another. Each send returns only after group.sendMsg
        	// does.
        	for (int i = 0 ; i<10 ; i++) {
        		// send a sample message to the group
        		handler.sendExampleMsg(group);
        	}
    	} catch (ChannelException cExc) {
    		// ChannelException must be caught before Exception. The reverse order would not
    		// compile, because the broader catch would already cover it.
    		cExc.printStackTrace();
    	} catch (Exception exc) {
    		exc.printStackTrace();
    	}
    	
		sysLog.info("end of main !!!!!!!!!!!");
    }
}
