/*
 * Runs by hand to join a group through SystemLight, list its members and exchange messages. main
 * builds one listener, which registers itself on construction; being the first caller, it creates
 * the singleton and the group "sampleGroup". It then lists every member, sends SayHello to the
 * first listed address, adds its own action to the shared handler and sends that action a header
 * value plus a serialized string array, printing the reply. Of the listener callbacks, only the
 * view change does anything.
 */
package com.lanbelor.system.light.test;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;
import com.lanbelor.system.light.SystemLight;
import com.lanbelor.system.light.SystemLightHandler;
import com.lanbelor.system.light.SystemLightListener;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.xml.DOMConfigurator;
import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class TestLightSystem implements SystemLightListener{

	private String groupName;
	private String sysID = null;
	
	/**
	 * The first object built this way supplies the group and listener names; any later one is only
	 * added to the listener list.
	 */
	TestLightSystem(String groupName, String sysID) throws ChannelException, Exception{		
		this.groupName = groupName;		
		this.sysID = sysID;
		SystemLight.getInstance(this);
	}
	
	
	public void afterUnRegisterLocalSystem(SystemLight sys) {

	}

	public void beforeUnRegisterLocalSystem(SystemLight sys) {

	}

	
	/**
	 * Must not return null, since SystemLight's constructor throws when the first listener's group
	 * name is null; the same holds for getGroupListenerName.
	 */
	public String getLocalGroupName() {
		return this.groupName;
	}
	
	public String getGroupListenerName() {
		return sysID;
	}
	
	public void groupViewChanged(Group group) {
		System.out.println("TestLightSystem .. viewChanged");
	}
	
	public static void main(String[] args) {		
		// Reloads log4j.xml when it changes, checking every 60 * 1000 = 60000 ms.
		DOMConfigurator.configureAndWatch( "log4j.xml", 60 * 1000 );
		
		try {
			new TestLightSystem("sampleGroup", "mySystem2");
			
			// Non-null only because the constructor above finished getInstance; the regex ".*"
			// matches every address string, so the list holds all current members.
			ArrayList<Address> addrList = SystemLight.getNullAbleInstance().querySystem(".*");
			System.out.println("############## query result :"+addrList);
			
			Group group = SystemLight.getNullAbleInstance().getLocalGroup();
			// Uses the first listed member; with one running process that is this process's own
			// address, and an empty list would throw here.
			SystemLightHandler.instance().sayHelloToOne("hello 123", addrList.get(0), group);
			
			//register a new Action
			MessageAction myAction = new MessageAction(
		      SystemLightHandler.instance(),
		      "myAction",
		      ObjSerializer.IMPL_JavaObject,
		      new MessageCallBack() {        

		        
		        public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg)  throws Exception{
		          // The buffer is printed as text when present, otherwise the word "null".
		          System.out.println("#### MY ACTION #### from :" + msg.getSrc() + ", "+header+", buffer :\n"+(msg.getBuffer() != null?new String(msg.getBuffer()):"null")) ;                 
		        
		          return GroupUtil.successRsp(header.getAction(),"return hello to MY ACTION :)", null);
		        }
		        public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception{
		          return null;
		        }
		        public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable t) throws Exception{                   
		          return null;
		        }
		        
		      }
		    );
			// Attaches the action to the shared handler so that messages naming "myAction" reach
			// this callback.
			SystemLightHandler.instance().addAction(myAction);
			
			SMessage msg = GroupUtil.emptyMsg(myAction);
			msg.getHeaderRef().setValue("some Header Object .");
			msg.setDest(addrList.get(0));
			// The payload is the serialized array, kept apart from the header value set above.
			msg.setObjBuffer(ObjSerializer.instnace().toByteContainer(new String[]{"hello1","hello2","hello3"}));
			
			MessageCast castGetFirst = new MessageCast(GroupRequest.GET_FIRST, 5000, false);
			
			RspList rspList = group.sendMsg(null, msg, castGetFirst);
			// Picks the response of addrList.get(0) out of the list; its header value is the
			// string returned by successRsp in myAction.
			Rsp myRsp = GroupUtil.checkRspForDst(rspList, msg.getDest());
			System.out.println("RSP from myAction :"+((MessageRsp)myRsp.getValue()).getHeader().getValue());

			
		} catch (ChannelException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	
  public void newMemeber(Group group, Address addr) {
    
  }
  
  public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
    
  }
  
  public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
    
  }
}
