package com.lanbelor.groups.util;

/**
 * 
 * Container Object for Serialize and normal byte[]
 *
 */
public class SerializeContainer {
	private byte[] b=null;
	private int type=-1;
	/**
	 * Both fields are set only here. There are no setters.
	 */
	public SerializeContainer(byte[] b,int type){
		this.b=b;
		this.type=type;
	}
	public byte[] getB() {
		return b;
	}
	public int getType() {
		return type;
	}
}
