/*
 * Registers one handler under the "SystemHandler" type when the class loads and hands it out
 * through a registry lookup. The handler carries a "SayHello" action whose callback prints the
 * incoming header value and replies with a success response. sayHelloToOne builds a message for
 * that action, addresses it to one member, sends it through the given group with a get-first cast
 * and returns the reply's header value as a string. Other code can attach more actions to the same
 * handler instance.
 */
package com.lanbelor.system.light;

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

import java.util.Vector;

import org.apache.log4j.Category;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class SystemLightHandler extends HandlerBase{
  public static final String HANDLER_TYPE_SYSTEM  = "SystemHandler";
  
  static{
    try {
      // Runs once, when the class is first loaded; a failure is only printed, and class loading
      // goes on.
      HandlerRegistry.getInstance().registerHandler(new SystemLightHandler());
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  public static SystemLightHandler instance(){
    // Looks the handler up by type rather than keeping a static field, so callers get the object
    // registered in the static block above.
    return (SystemLightHandler)HandlerRegistry.getInstance().getHandler(HANDLER_TYPE_SYSTEM);
  }
  
  private static  Category sysLog        = Category.getInstance(SystemLightHandler.class.getName());
  
  /**
   * System handler stores a couple of action.
   * All Actions are defined here.
   */

  
  private MessageAction sayHelloAction = new MessageAction(
      this,
      "SayHello",
      ObjSerializer.IMPL_JavaObject,
      new MessageCallBack() {        

        
        // Replies with a fixed header value, so every caller of sayHelloToOne gets the same string
        // back.
        public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg)  throws Exception{
          System.out.println("received "+header.getValue()+", from :" + msg.getSrc()) ;                 
        
          return GroupUtil.successRsp(header.getAction(),"return hello :)", null);
        }
        public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception{
          return null;
        }
        public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable t) throws Exception{                   
          return null;
        }
        
      }
    );
  
  
  /**
   * One cast object is shared by every sayHelloToOne call; GET_FIRST means the send returns after
   * the first response.
   */
  private MessageCast castGetFirst = new MessageCast(GroupRequest.GET_FIRST, 5000, false);
  
 
  
  
  /**
   * Creates the handler and registers its actions.
   *
   */
  protected SystemLightHandler() throws Exception {
    super(HANDLER_TYPE_SYSTEM);    
    
    // Without this, messages naming "SayHello" would have no callback on this handler.
    this.addAction(this.sayHelloAction);      
  }
    
  public String sayHelloToOne(String hello, Address adr, Group group) throws Exception{
  	SMessage msg = GroupUtil.emptyMsg(sayHelloAction); 
  	msg.getHeaderRef().setValue(hello);
  	msg.setDest(adr);
  	
  	RspList rspList = group.sendMsg(null, msg, castGetFirst);  	
  	// Picks the response of the addressed member out of the returned list.
  	Rsp rsp = GroupUtil.checkRspForDst(rspList, msg.getDest()) ;  	
  	
  	// The header value here is the string set by successRsp in the receiving callback, for example
  	// "return hello :)".
  	return (String)((MessageRsp)rsp.getValue()).getHeader().getValue();
  }
  
}
