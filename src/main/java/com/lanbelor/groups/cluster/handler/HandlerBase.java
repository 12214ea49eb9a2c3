package com.lanbelor.groups.cluster.handler;

import com.lanbelor.groups.cluster.msg.MessageAction;

import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * HandlerBase - Base object class for Handler implementations.<br>
 * Each action must be related to a handler instance.<br> 
 * Handler implementations should extend the base object.<br>
 * A <code>MessageAction</code> adds itself to its handler when it is created.<p>
 * 
 * To identify an actionCallback the handler must be registered in the handler-registry
 * <code>HandlerRegistry.getInstance().registerHandler (this);</code> 
 * 
 */
public abstract class HandlerBase {
    /** internal system logger for debugging purposes */
    private static Category sysLog = Category.getInstance  (HandlerBase.class.getName ());

    /** string which represents the handler type */
    private String handlerType = null;
    
    /** map of current actions */
    private HashMap<String, MessageAction> actions  = new HashMap<String, MessageAction> ();

    /**
     * @param handlerType String which represents the handler type
     */
    protected HandlerBase (String handlerType) {
	super ();
	this.handlerType = handlerType;
    }

    /**
     * @return the handlerType
     */
    public String getHandlerType () {
        return handlerType;
    }
    
    /**
     * @param action action to add related by current handler instance
     */
    public void addAction (MessageAction action) {
	if (actions.containsKey (action.getActionStr ())) {
	    sysLog.info ("Action already exists !! use OLD one !! :" + action.getActionStr ());
	    return;
	}   
        
        actions.put (action.getActionStr (), action);
    }
    
    /**
     * @param actionStr string which represent action identifier
     * @return action which represented by actionStr or null
     */
    public MessageAction getAction (String actionStr) {
        return actions.get (actionStr);
    }
}
