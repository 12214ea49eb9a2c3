package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.cluster.handler.HandlerBase;

import java.io.Serializable;

/**
 * MessageAction - Transport object containing the necessary informations to create an action.<br>
 * The action object references to the handler name as well as to the specific action str.<br>
 * <br> 
 * This information is necessary to identify the callBack method within a handler by the receiver
 * which should handle the new incomming message.<p>
 * 
 * This object is handled internally and should normally not be used by application logic.
 * 
 */
public class MessageAction implements Serializable {
    /** constant defining version uid of the object */
    private static final long serialVersionUID = -4696850900632250190L;

    /** string representing the requested action */
    private String actionStr = null;

    /** name which represents the handler which contains the real callBack method */
    private String handlerName = null;
    
    /** hint to the serializers which should / can be used by the application */
    private int serializerType = 0;
        
    /** transient - the callBack is not serialized and only available locally */
    private transient MessageCallBack handlerCallBack = null;
    
    /**
     * @return the handlerCallBack
     */
    public MessageCallBack getHandleCallBack () {
        return handlerCallBack;
    }

    /**
     * @param handler handler which contains the real callBack method
     * @param actionStr represents proper identifier for msg handling
     * @param serializerType type of serializer which are used by handler
     * @param handlerCallBack direct call back to be executed before default handlers are used can be null
     */
    public MessageAction (HandlerBase handler, String actionStr, int serializerType, MessageCallBack handlerCallBack) {
	this.handlerName = handler.getHandlerType ();
	this.serializerType = serializerType;
	this.actionStr = actionStr;
	this.handlerCallBack = handlerCallBack;
	handler.addAction (this);
    }

    public String getActionStr () {
        return actionStr;
    }

    public String getHandlerName () {
        return handlerName;
    }

    /**
     * @return the serializerType
     */
    public int getSerializerType () {
        return serializerType;
    }

    @Override
    public String toString() {
	return "*** MessageAction: handlerName= " + this.handlerName + ", action= " + this.actionStr + "*";
    }
}
