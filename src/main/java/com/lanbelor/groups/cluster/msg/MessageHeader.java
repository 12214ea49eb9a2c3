package com.lanbelor.groups.cluster.msg;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.jgroups.Header;

/**
 * MessageHeader - Header class which is attached to a message and carries
 * the action, an optional value and the serializer used for the message content.
 * 
 */
public class MessageHeader extends Header {
    /** data object to add a simple object value to header*/
    private Object value = null;

    /** manages defined action which should be 
     * handled/executed with containing the handler name
     */
    private MessageAction action = null;
    
    /** contains information about the used serializer of the parent message */
    private int usedSerializer = -1;

    public MessageAction getAction () {
        return action;
    }

    public MessageHeader () {
    }
    
    public int getUsedSerializer () {
        return usedSerializer;
    }

    public void setUsedSerializer (int usedSerializer) {
        this.usedSerializer = usedSerializer;
    }

    public MessageHeader (MessageAction action) {
	this.action = action;
    }

    public MessageHeader (MessageAction action, Object value) {
	this.value = value;
	this.action = action;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	action = (MessageAction)in.readObject ();
	value = in.readObject ();
	usedSerializer = in.readInt ();
    }

    public void writeExternal (ObjectOutput out) throws IOException {
	out.writeObject (action);
	out.writeObject (value);
	out.writeInt (usedSerializer);
    }

    public Object getValue() {
	return value;
    }

    public String toString() {
	return "***MessageHeader: action= " + this.action + ", value= " + this.value + " , usedSerializer= "+ usedSerializer + "*";
    }

    public void setValue(Object value) {
	this.value = value;
    }


}
