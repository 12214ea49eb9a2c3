/*
 * Static helpers for the group layer: they build request and response messages, sort JGroups
 * responses into successes and errors, build address vectors, resolve a header's action through
 * the handler registry, and locate config files. Messages carry their MessageHeader under
 * Group.SGroupHeader; emptyMsg writes it there, and headerFromMsg and actionFromMsg read it back.
 * isErrorRsp is the single test that decides whether a response failed. checkRspForDst,
 * isSuccessRspForDst, splitRspList, listRspAddresses and isSuccesRsp all build on it. The class
 * holds no state apart from its logger.
 */
package com.lanbelor.groups.util;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageErrRsp;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class GroupUtil {
	private static Category sysLog=Category.getInstance(GroupUtil.class.getName());
	/**
	 * 
	 * @param adr
	 * @return groupBase.getLocalAddress().equals(adr)
	 */
	public static boolean isMyAddress(Address adr,Group groupBase){

		// Equality is tested on the group's local address, so a null adr simply yields false.
		if(groupBase.getLocalAddress().equals(adr)){
			return true;
		}
		return false;
	}

	public static SMessage emptyMsg(MessageAction action) throws Exception {
		// A null action is rejected up front, because every header built here needs an action to
		// resolve later.
		if(action==null){
			throw new Exception("action==null");
		}
		SMessage msg=new SMessage(null,null,null);
		MessageHeader header=new MessageHeader(action);
		// headerFromMsg and actionFromMsg read the header back under this same key.
		msg.putHeader(Group.SGroupHeader,header);
		msg.setHeaderRef(header);
		return msg;
	}
	/**
	 * The Throwable travels as the header value, which is where getErrorStr reads the error text
	 * back.
	 */
	public static MessageErrRsp errorRsp(MessageAction action,Throwable th){
		return new MessageErrRsp(new MessageHeader(action,th),null);
	}
	public static MessageErrRsp errorRsp(String err){
		return errorRsp(new Exception(err));
	}
	
	/**
	 * No action is attached here, so the header carries only the Throwable.
	 */
	public static MessageErrRsp errorRsp(Throwable th){
		return new MessageErrRsp(new MessageHeader(null,th),null);
	}

	/**
	 * headerObj goes into the header, while msgObj becomes the response body.
	 */
	public static MessageRsp successRsp(MessageAction action,Object headerObj,Object msgObj){
		return new MessageRsp(new MessageHeader(action,headerObj),msgObj);
	}
	public static MessageRsp successRsp(MessageAction action,Object msgObj){
		return new MessageRsp(new MessageHeader(action),msgObj);
	}

	public static Rsp checkRspForDst(RspList rspList,Address dest) throws Exception {
		// If the lookup yields null, isErrorRsp counts that as an error, so this method throws.
		Rsp rsp=rspForDst(rspList,dest);
		if(isErrorRsp(rsp)){
			throw new Exception("received ERRROR RSP from '"+dest+", rsp :"+rsp);
		}

		return rsp;
	}
	public static boolean isSuccessRspForDst(RspList rspList,Address dest) throws Exception {
		Rsp rsp=rspForDst(rspList,dest);
		if(isErrorRsp(rsp)){
			return false;
		}else{
			return true;
		}
	}

	public static Rsp rspForDst(RspList rspList,Address dst) throws Exception {
		if(rspList==null){
			throw new Exception("SGHandlerBase getRspForDst RspList == NULL");
		}
		return rspList.get(dst);
	}
	
	/**
	 * Partitions by isErrorRsp: with success true only non-error responses are kept, otherwise
	 * only error ones. For example, three responses with one suspected give two entries for true
	 * and one for false.
	 */
	public static ArrayList<Rsp> splitRspList(RspList rspList,boolean success) {
		ArrayList<Rsp> listRsps=new ArrayList<Rsp>();
		Iterator it=rspList.keySet().iterator();
		while(it.hasNext()){
			Rsp rsp=rspList.get(it.next());
			boolean isError=isErrorRsp(rsp);
			if(success&&!isError){
				listRsps.add(rsp);
			}else if(!success&&isError){
				listRsps.add(rsp);
			}
		}
		return listRsps;
	}
	/**
	 * Uses the same split as splitRspList but collects each response's sender instead of the Rsp
	 * itself.
	 */
	public static ArrayList<Address> listRspAddresses(RspList rspList,boolean success) {
		ArrayList<Address> listAddresses=new ArrayList<Address>();
		Iterator it=rspList.keySet().iterator();
		while(it.hasNext()){
			Rsp rsp=rspList.get(it.next());
			boolean isError=isErrorRsp(rsp);
			if(success&&!isError){
				listAddresses.add(rsp.getSender());
			}else if(!success&&isError){
				listAddresses.add(rsp.getSender());
			}
		}
		return listAddresses;
	}
	public static boolean isSuccesRsp(Rsp rsp){
		return !isErrorRsp(rsp);
	}
	public static boolean isErrorRsp(Rsp rsp){

		// Every failure mode counts as an error: no response, a suspected member, a missing reply,
		// an explicit MessageErrRsp, or a raw Throwable returned as the value.
		if(rsp==null||rsp.wasSuspected()||!rsp.wasReceived()||rsp.getValue()instanceof MessageErrRsp||rsp.getValue()instanceof Throwable){
			return true;
		}else{
			return false;
		}
	}
	public static String getErrorStr(ArrayList<Rsp> rspList){
		String s="";

		for(int i=0;i<rspList.size();i++){
			Rsp rsp=rspList.get(i);
			// Each response's text ends with its own newline, so two entries give "a\nb\n".
			s+=getErrorStr(rsp)+"\n";


		}
		return s;
	}
	public static String getErrorStr(Rsp rsp){
		if(rsp==null){
			return "response is NULL";
		}
		// The checks run in order: an explicit error reply wins over not-received, which wins over
		// suspected. Any other case yields null.
		if(rsp.getValue()instanceof MessageErrRsp){
			return "Dst: "+rsp.getSender()+"\n\t\t\t\t Msg :"+((MessageErrRsp)rsp.getValue()).getHeader().getValue();
		}else if(!rsp.wasReceived()){
			return "Destination did not receive the message";
		}else if(rsp.wasSuspected()){
			return "Destination is suspected";
		}else{
			return null; 			
		}
	}

	public static Vector<Address> onlyForeignMembers(Group group){

		Vector<Address> vec=group.getChannel().getView().getMembers();
		// Works on a clone so that removing the local address leaves the view's own member vector
		// unchanged.
		Vector<Address>newVec=(Vector<Address>)vec.clone();
		//delete your address
		newVec.remove(group.getChannel().getLocalAddress());
		return newVec;
	}
	/**
	 * gets a vector containing only the coordinator of the group
	 */
	public static Vector<Address> coordinatorInVec(Group group){
		Vector<Address> vec=new Vector<Address>();
		vec.add(group.getCoordinator());
		return vec;
	}
	/**
	 * gets a vector containing only given address
	 * @param address
	 */
	public static Vector<Address> addressInVec(Address address){
		Vector<Address> vec=new Vector<Address>();
		vec.add(address);
		return vec;
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String,Rsp> initMemperRsp(Group gr,RspList rspList ) throws Exception {
		// The result is seeded from the initial members, so an empty set of initial members is an
		// error.
		if(gr.getInitMempers().size()==0){
			throw new Exception("SGroup getInitMempers size == 0");
		}
		boolean debug=sysLog.isDebugEnabled();
		long startTime=System.currentTimeMillis();
		if(debug){
			sysLog.debug("crateInitMemperRsp.....");
		}
		// Members that did not respond keep their initial entry. Each responder's entry is
		// replaced by its Rsp, keyed by the string form of its physical address.
		HashMap<String,Rsp> mapRsp=(HashMap<String,Rsp>)gr.getInitMempers().clone();
		Iterator it=rspList.keySet().iterator();
		while(it.hasNext()){
			Rsp rsp=rspList.get(it.next());
			if(debug){
				sysLog.debug("crateInitMemperRsp rsp from : '"+rsp.getSender()+"', value: '"+rsp.getValue()+"', wasReceived: '"+rsp.wasReceived()+"', wasSuspected: '"+rsp.wasSuspected()+"'");
			}
			PhysicalAddress phAdr=gr.getPhysicalAddress(rsp.getSender());
			// One responder with no known physical address aborts the whole map.
			if(phAdr==null){
				throw new Exception("NO PhysicalAddress found for address :"+rsp.getSender());
			}

			mapRsp.put(phAdr+"",rsp);
		}
		if(debug){
			sysLog.debug("crateInitMemperRsp all done in :"+(System.currentTimeMillis()-startTime));
		}
		return mapRsp;

	}

	public static MessageHeader headerFromMsg(Message msg){
		return (MessageHeader)msg.getHeader(Group.SGroupHeader);
	}
	public static MessageAction actionFromMsg(Message msg) throws Exception {
		MessageHeader header=(MessageHeader)msg.getHeader(Group.SGroupHeader);
		if(header==null){
			throw new Exception( " msgHeader is null ");
		}
		if(sysLog.isDebugEnabled()){
			sysLog.debug("getActionForMsg, found header "+header);
		}
		 return actionFromHeader(header);
	}

	public static MessageAction actionFromHeader(MessageHeader header)
			throws Exception {
		if(header==null){
			throw new Exception( " msgHeader is null ");
		}

		// The action is checked for null before its handler name and action string are read.
		if(header.getAction()==null){
			throw new Exception( " action of header is null ");
		}
		HandlerBase handler=HandlerRegistry.getInstance().getHandler(header.getAction().getHandlerName());
		if(sysLog.isDebugEnabled()){
			sysLog.debug("getActionForMsg found handler '"+handler+"'");
		}
		if(handler==null){
			throw new Exception(" msgHandler '"+header.getAction().getHandlerName()+"' NOT found in SGroupMsgHandlerRegistry");
		}
		if(sysLog.isDebugEnabled()){
			sysLog.debug("getActionForMsg found action '"+header.getAction().getActionStr()+"'");
		}
		// The handler maps the action string back to its own MessageAction instance, and that
		// instance is what callers receive.
		MessageAction action=handler.getAction(header.getAction().getActionStr());
		if(action==null){
			throw new Exception("NO SGroupMsgAction found for actionStr :"+header.getAction().getActionStr());
		}
		return action;
	}

	/**
	 * craete a config-file from path
	 * 1) absolute  if path starts with '/'
	 * 2) the path after the '|' if path starts with '|'
	 * 3) relative to cfgDir otherwise
	 * @param path
	 * @param cfgDir
	 */
	public static File getPropFile(String path,File cfgDir){

		File propFile=null;
		// For example, "/etc/a.props" stays absolute, "|conf/a.props" becomes "conf/a.props"
		// resolved against the working directory, and "a.props" with cfgDir "/opt/cfg" gives
		// "/opt/cfg/a.props".
		if(path.startsWith("/")){
			propFile= new File(path);
		}else if(path.startsWith("|")){
			propFile= new File(path.substring(1));
		}else{
			propFile= new File(cfgDir,path);
		}
		return propFile;
		
	}		

}
