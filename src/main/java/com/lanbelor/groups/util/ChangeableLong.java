/*
 * A named long counter that logs every change at debug level; increase and decrease step it by one
 * and return the new value, and setCnt overwrites it.
 */
package com.lanbelor.groups.util;

import org.apache.log4j.Category;

public class ChangeableLong {

	private long cnt = -1;
	private String name = null;
	private static Category sysLog;
	static{
		sysLog = Category.getInstance(ChangeableLong.class.getName());
	}
	public ChangeableLong(String name, long cnt) {
		super();
		this.cnt = cnt;
		this.name = name;
		if(sysLog.isDebugEnabled())sysLog.debug("create ChangeableLong :"+name+", cnt :"+cnt);
	}

	public long getCnt() {
		return cnt;
	}

	public void setCnt(long cnt) {
		if(sysLog.isDebugEnabled())sysLog.debug( name+" setCnt cnt to :"+cnt+", old:"+this.cnt);
		this.cnt = cnt;
	}

	/**
	 * There is no overflow check, so increasing Long.MAX_VALUE wraps to Long.MIN_VALUE.
	 */
	public long increase(){
		cnt = cnt +1;
		if(sysLog.isDebugEnabled())sysLog.debug(name+" increase cnt to :"+cnt);
		return cnt;
	}
	public long decrease(){
		cnt = cnt -1;
		if(sysLog.isDebugEnabled())sysLog.debug( name+" decrease cnt to :"+cnt);
		return cnt;
	}

	public String getName() {
		return name;
	}

}
