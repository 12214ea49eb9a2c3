package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.util.SerializeContainer;

import java.io.Serializable;

import org.jgroups.Address;
import org.jgroups.Message;

/**
 * SMessage - Message object class as framework implementation of <code>Message<code>.<br>
 * The SMessage class keeps a direct reference to its <code>MessageHeader</code>,
 * which records the serializer used for the message buffer.
 * 
 */
public class SMessage extends Message {

    /**
     * internal SMessage attribute to have a direct ref to the MessageHeader 
     * without extracting from the header map in each case
     */
    private MessageHeader headerRef = null;

    public SMessage () {
	super();
    }

    public SMessage (Address dest, Address src, byte[] buf, int offset, int length) {
	super(dest, src, buf, offset, length);
    }

    public SMessage (Address dest, Address src, byte[] buf) {
	super(dest, src, buf);
    }

    public SMessage (Address dest, Address src, Serializable obj) {
	super(dest, src, obj);
    }

    public SMessage (Address dest) {
	super(dest);
    }

    public SMessage (boolean create_headers) {
	super(create_headers);
    }

    /**
     * Sets the serialized content as message buffer and records the
     * used serializer type in the header.
     * 
     * @param serObj container holding the serialized content and its serializer type
     * @throws Exception if the serialized content could not be set
     */
    public void setObjBuffer (SerializeContainer serObj) throws Exception {
	setBuffer (serObj.getB ());
	headerRef.setUsedSerializer (serObj.getType ());
    }

    public MessageHeader getHeaderRef () {
	return headerRef;
    }

    public void setHeaderRef (MessageHeader headerRef) {
	this.headerRef = headerRef;
    }




}
