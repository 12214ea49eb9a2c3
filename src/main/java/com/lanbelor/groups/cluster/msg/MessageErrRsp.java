package com.lanbelor.groups.cluster.msg;

/**
 * MessageErrRsp - ResponseObject class which is used for dynamic cast<br>
 * invocation of remote methods at receiver group instances.
 * This object class should represent any cast errors.<br> 
 * In case SGroup need a special kind of information, 
 * this class can be extended by the application.
 * 
 */
public class MessageErrRsp extends MessageRsp {
    /** constant which defines uid of the serialized object */
    private static final long serialVersionUID = -9079156066032449073L;

    public MessageErrRsp (MessageHeader header, Object rspObj) {
	super (header, rspObj);
    }

    public MessageErrRsp (MessageHeader header) {
	super (header);
    }

    @Override
    public String toString() {
	return "Error-" + super.toString();
    }
}
