package com.lanbelor.groups.cluster.handler;

import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * HandlerRegistry - Registry singleton object managing handler instances.<br> 
 * 
 * To add a new handler it should extend the <code>HandlerBase<code> class.<br>
 * The handler is registered by using <code>HandlerRegistry.getInstance().registerHandler (this);<code>.<br>
 * 
 */
public class HandlerRegistry {
    /** internal system logger for debugging purposes */
    private static Category sysLog = Category.getInstance (HandlerRegistry.class.getName ());

    /** registry which holds added handler instances */
    private HashMap<String, HandlerBase> mapHandlerReg = new HashMap<String, HandlerBase> ();

    /** instance represents the static access object to reach the default registry */
    private static HandlerRegistry instance = new HandlerRegistry ();

    /**
     * @return instance to reach the default registry
     */
    public static HandlerRegistry getInstance () {
	return instance;
    }

    /**
     * Method to register a handler instance at the registry
     * <code>HandlerRegistry.getInstance().registerHandler (this);</code>
     * 
     * The HandlerRegistry ensures that only one instance for a key, represented 
     * by the handler type is registered.
     * 
     * @param handler base instance which represents handler
     * @return handler which has been passed to the call
     */
    public HandlerBase registerHandler (HandlerBase handler) {
	sysLog.info ("registerHandler '" + handler + "'");
	
	// only allow one handler registration per handler type
	synchronized (mapHandlerReg) {
	    HandlerBase oldHandler = mapHandlerReg.get (handler.getHandlerType ());
	    
            if (oldHandler == null) {
                if (sysLog.isDebugEnabled ()) {sysLog.debug ("registerHandler '" + handler.getHandlerType () + "' is NULL ... add new one");}
                if (sysLog.isDebugEnabled ()) {sysLog.debug ("registerHandler '" + handler.getHandlerType () + "' add to handlerRegistry");}
                mapHandlerReg.put (handler.getHandlerType (), handler);

            } else {
                if (sysLog.isDebugEnabled ()) {sysLog.debug ("registerHandler '" + handler.getHandlerType () + "' handler already added to handlerRegistry... do not add");}
            }
	}
	return handler;
    }

    /**
     * Checks whether the handler identified by the handler name exists.
     * 
     * @param handlerName name of the handler
     * @return true if the handler exists
     */
    public boolean handlerExists (String handlerName) {
	boolean exists;
	synchronized (mapHandlerReg) {
	    exists = mapHandlerReg.containsKey (handlerName);
	}
	if (sysLog.isDebugEnabled ()) {sysLog.debug ("handlerExists '" + handlerName + "', exists:" + exists);}
	return exists;
    }

    /**
     * Method to remove a registered handler instance at the registry.
     * 
     * @param handler instance to remove
     * @return unregistered handler instance or null
     */
    public HandlerBase removeHandler (HandlerBase handler) {
	HandlerBase h = removeHandler (handler.getHandlerType ());

	if (h != null){
	    if (sysLog.isDebugEnabled ()) {sysLog.debug ("removed h '" + handler + "' NOT null ");}
	}
	return h;
    }

    /**
     * Method to remove a handler instance at the registry.
     * 
     * @param handlerName handler identifier - handler type name
     * @return unregistered handler instance or null
     */
    public HandlerBase removeHandler (String handlerName) {
	sysLog.info ("removeHandler '" + handlerName + "'");
	HandlerBase base;

	// synchronized access to the registry map
	synchronized (mapHandlerReg) {
	    base = mapHandlerReg.remove (handlerName);
	}
	return base;
    }

    /**
     * Returns the handler registered under the given handler name.
     * 
     * @param handlerName logical name of the handler
     * @return handler instance or null
     */
    public HandlerBase getHandler (String handlerName) {
	synchronized (mapHandlerReg) {
	    return mapHandlerReg.get (handlerName);
	}
    }

    /**
     * @return string representation of the registry attributes
     */
    public String toString () {
	synchronized (mapHandlerReg) {
	    return mapHandlerReg.toString ();
	}
    }
}
