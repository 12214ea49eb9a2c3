package com.lanbelor.groups.cluster.msg;

import java.io.Serializable;

/**
 * MessageRsp - ResponseObject class which is used for dynamic cast<br>
 * invocation of remote methods at receiver group instances.
 * This object is limited to receive <code>MessageHeader</code> and an generic object as
 * responseObj.<br> In case SGroup need a special kind of information, 
 * this class can be extended by the application.
 * 
 */
public class MessageRsp implements Serializable {
    /** constant which defines uid of the serialized object */
    private static final long serialVersionUID = 1090531628107738295L;

    /** attribute represents the header */
    private MessageHeader header = null;

    /** attribute represents the responseObj */
    private Object rspObj = null;

    /**
     * @param header header containing additional msg informations
     */
    public MessageRsp (MessageHeader header) {
	super();
	this.header = header;
    }

    /**
     * @param header header containing additional msg informations
     * @param rspObj response object containing the real content
     */
    public MessageRsp (MessageHeader header, Object rspObj) {
	super();
	this.header = header;
	this.rspObj = rspObj;
    }

    /**
     * @return the header
     */
    public MessageHeader getHeader() {
	return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(MessageHeader header) {
	this.header = header;
    }

    /**
     * @return the rspObj
     */
    public Object getRspObj() {
	return rspObj;
    }

    /**
     * @param rspObj the rspObj to set
     */
    public void setRspObj(Object rspObj) {
	this.rspObj = rspObj;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
	return "*** MessageRsp: header= " + this.header + ", rspObj= " + this.rspObj + " *";
    }

}
