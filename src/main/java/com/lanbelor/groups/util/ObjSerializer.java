/*
 * A process-wide singleton that turns objects into bytes and back with one of four strategies
 * chosen by an int index: Java object streams, java.beans XML encoding, XStream XML, and JGroups
 * Util buffer conversion. The IMPL_ constants are positions in the seriealizer array, so their
 * values and the array order must stay in step. toByteContainer stores the index with the bytes in
 * a SerializeContainer, so fromByteArr(container) decodes with the same strategy. Each conversion
 * logs the strategy and the elapsed time at debug level.
 */
package com.lanbelor.groups.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Category;
import org.jgroups.util.Util;

/**
 * mittlerweile gibt es 4 
 * */
public class ObjSerializer implements Serializable {
	
	private static final long serialVersionUID = 1043350943919973616L;
	
	public static final int IMPL_JavaObject = 0;
	public static final int IMPL_XmlEncoder = 1;
	public static final int IMPL_XStream = 2;
	public static final int IMPL_JGroups = 3;
	
	/**
	 * Each position equals its IMPL_ constant; an index outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException in every lookup.
	 */
	private ObjSerializerInterface seriealizer[] = {
			new SunObjSerializer()
			, new SunXmlSerializer()
			, new XStreamXmlSerializer()
			, new JGroupsConverter()
	};
	private static ObjSerializer  instance = new ObjSerializer();
	
	private static Category sysLog = Category.getInstance(ObjSerializer.class.getName());
	/**
	 * When true, each buffer is also logged as a string in the platform charset.
	 */
	private boolean printBuffer = false;
	private ObjSerializer() {
		super();
		
	}
	public static ObjSerializer instnace(){
		return instance; 
	}
	  

	public String getSerializerName(int serializer){
		return seriealizer[serializer].name();
	}
	/**
	 * Uses Java object serialization by default, which needs o to be Serializable.
	 */
	public SerializeContainer toByteContainer(Object o) throws Exception{
		return toByteContainer(o, IMPL_JavaObject);
	}
	
	public SerializeContainer toByteContainer(Object o, int impl) throws Exception{
		return new SerializeContainer(toByteArr(o, impl), impl);
	}
	
	public byte[] toByteArr(Object o) throws Exception{
		return toByteArr(o,  IMPL_JavaObject);
	}

	public byte[] toByteArr(Object o, int impl) throws Exception{
		long startTime = System.currentTimeMillis();
		sysLog.debug("toByteArr, usedSerializer :"+impl);
		ObjSerializerInterface objSeri = seriealizer[impl];
		sysLog.debug("toByteArr, usedSerializer :"+objSeri.name());
		byte[] bytes = objSeri.toByteArr(o);
			
		sysLog.debug("toByteArr, bLen :"+bytes.length+" bytes, done in :"+(System.currentTimeMillis()-startTime));
		if(printBuffer)
			sysLog.debug("buffer :"+new String(bytes));
				
		return bytes;
	}
	
	/**
	 * Decodes with the strategy index stored in the container, so it matches whatever
	 * toByteContainer used.
	 */
	public Object fromByteArr(SerializeContainer container) throws Exception{
		return fromByteArr(container.getB(), container.getType());
	}
	
	
	public Object fromByteArr(byte[] data, int impl) throws Exception{
		long startTime = System.currentTimeMillis();
		sysLog.debug("fromByteArr, usedSerializer :"+impl);
		ObjSerializerInterface objSeri = seriealizer[impl];
		sysLog.debug("fromByteArr, usedSerializer :"+objSeri.name());
		Object result = objSeri.fromByteArr(data);
			sysLog.debug("fromByteArr, bLen :"+data.length+", done in :"+(System.currentTimeMillis()-startTime));
			if(printBuffer)
				sysLog.debug("buffer :"+new String(data));
				
		return result;
	}
	
	/**
	 * The strategy classes are inner, not static, so each one needs an ObjSerializer instance; the
	 * array initializer supplies it.
	 */
	public class JGroupsConverter implements ObjSerializerInterface {
		@Override
		public byte[] toByteArr(Object o) throws Exception {
			return Util.objectToByteBuffer(o);
		}

		@Override
		public Object fromByteArr(byte[] data) throws Exception {
			return Util.objectFromByteBuffer(data);
		}

		@Override
		public String name() {
			return "JGroupsObjSerializer";
		}
	}

	
	public class XStreamXmlSerializer implements ObjSerializerInterface {
		@Override
		public byte[] toByteArr(Object o) throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream( );
			// A new XStream is built on every call, in both directions.
			XStream xStream = new XStream(new DomDriver());
			xStream.toXML(o, bos);
			return bos.toByteArray();
		}

 
		@Override
		public Object fromByteArr(byte[] data) throws Exception {
			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			XStream xStream = new XStream(new DomDriver());
			return xStream.fromXML(bis);
		}

		@Override
		public String name() {
			return "XStreamXmlSerializer";
		}
	}
	public class SunXmlSerializer implements ObjSerializerInterface {
		@Override
		public byte[] toByteArr(Object o) throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream( );
			XMLEncoder encoder = new XMLEncoder(bos);
			encoder.writeObject(o);
			// XMLEncoder writes its output on close, so bos is complete only after this call.
			encoder.close();
			return bos.toByteArray();
		}

 
		@Override
		public Object fromByteArr(byte[] data) throws Exception {
			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			XMLDecoder decoder = new XMLDecoder(bis);
			Object o = decoder.readObject();
			decoder.close();
			return o;
		}

		@Override
		public String name() {
			return "SunXmlSerializer";
		}
	}
	public class SunObjSerializer implements ObjSerializerInterface {
		@Override
		public Object fromByteArr(byte[] data) throws Exception {
			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			ObjectInputStream ois = new ObjectInputStream(bis);
			Object o = ois.readObject();
			ois.close();
			return o;
		}
 
		@Override
		public byte[] toByteArr(Object o) throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream( );
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			// Flushing and closing before toByteArray makes sure all buffered object data has
			// reached bos.
			oos.flush();
			oos.close();
			return bos.toByteArray();
		}

		@Override
		public String name() {
			return "SunObjSerializer";
		}
	}
	
}
