/*
 * A strategy contract for turning objects into bytes and back, with a display name.
 */
package com.lanbelor.groups.util;

public interface ObjSerializerInterface {

	public byte[] toByteArr(Object o) throws Exception;
	public Object fromByteArr(byte[] data) throws Exception;

	public String name();

}
