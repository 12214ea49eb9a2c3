/*
 * Keeps a map of named counters backed by one file guarded by an SFileLock. The constructor asks
 * for the lock with tryLockFile and, if the file already existed, parses its comma-separated
 * name=cnt pairs into ChangeableLong entries. save rewrites the whole file from the map through
 * the same lock, and releaseLock gives the lock up. The map is handed out directly by
 * getMapCntHolder, and syncObj is only an object that callers can synchronize on; no method here
 * locks it.
 */
package com.lanbelor.groups.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

public class FsLongGroup {
	private Object  syncObj = new Object();
	private HashMap<String, ChangeableLong> mapCntHolder = new HashMap<String, ChangeableLong>();
	private SFileLock fLock = null;
	private Category sysLog = null;
	private File f = null;
	/*
	 *  Dateiinhalt : name=cnt,name=cnt,
	 *  
	 *  hinter dem letzten eintrag kann ein , stehen, es wird vor dem einlesen entfernt
	 *  
	 * */
	public FsLongGroup(File f, String logExt) throws IOException, Exception {
		super();
		sysLog = Category.getInstance(FsLongGroup.class.getName()+logExt);
		// Checked before the SFileLock is built, so the read below runs only for a file that
		// existed beforehand.
		boolean fExists = f.exists();
		sysLog.info("create FileLock for file : "+f.getAbsolutePath());
		this.f = f;
		fLock = new SFileLock(f, logExt);
		fLock.tryLockFile();
		// Bad content throws; the file lock is released first, since no instance is left to release it.
		try{
			if(fExists){
				if(sysLog.isDebugEnabled())sysLog.debug("file exits read cnt from file :"+f.getName());
				String s = new String(fLock.readFile()).trim();
				if(s.endsWith(","))
					s = s.substring(0,s.length()-1);
				sysLog.info("fileBuffer : " + s);
				// Example: 'a=3,b=7,' is trimmed to 'a=3,b=7' and splits into two pairs; an empty
				// file gives no pairs, not one empty entry that would fail the length check.
				String[] cnts = s.length() == 0 ? new String[0] : s.split(",");
				for(int i=0; i<cnts.length; i++){
					String[] c = cnts[i].split("=");
					// A pair with a missing value or an extra '=' fails here; a non-numeric count
					// throws NumberFormatException from parseLong, which the catch below also
					// handles.
					if(c.length != 2)throw new Exception("unable to read FqClMsgCnts file c.length != 2 "+f.getAbsolutePath());
					ChangeableLong dcl = new ChangeableLong(c[0], Long.parseLong(c[1]));
					if(dcl.getName() != null){
						sysLog.info("init from file add :" +dcl.getName()+","+dcl.getCnt()  );
						mapCntHolder.put(dcl.getName(), dcl);
					}else
						throw new Exception("unable to read FqClMsgCnts file dcl.getName() == null "+f.getAbsolutePath());
				}
			}else{
				sysLog.debug("is new File :"+f.getAbsolutePath());
			}
		}catch(Exception e){
			fLock.releaseFileLock();
			throw e;
		}
	}
	public void save() throws IOException, Exception {
		sysLog.info("save cnts ...");
		long startTime = System.currentTimeMillis();
		Iterator<String> it = mapCntHolder.keySet().iterator();
		String s = "";
		while(it.hasNext()){
			String key = it.next();
			ChangeableLong c =mapCntHolder.get(key);
			sysLog.info("save name:" +key+", cnt:"+c.getCnt()  );
			// Every entry, the last included, gets a trailing comma, which the constructor strips
			// on the next read; the order follows HashMap iteration and is not stable.
			s=s+key+"="+c.getCnt()+",";
		}
		fLock.writeFile(s.getBytes());
		sysLog.info("save buffer : "+s+"\n , in :" + (System.currentTimeMillis()-startTime));
		
	}
	
	public Object getSyncObj() {
		return syncObj;
	}

	public void setSyncObj(Object syncObj) {
		this.syncObj = syncObj;
	}

	public HashMap<String, ChangeableLong> getMapCntHolder() {
		return mapCntHolder;
	}

	public void setMapCntHolder(HashMap<String, ChangeableLong> mapCntHolder) {
		this.mapCntHolder = mapCntHolder;
	}
	public void releaseLock() throws IOException{
		sysLog.info("releaseLock :"+fLock.getFile().getAbsolutePath());
		fLock.releaseFileLock();
	}
	public File getF() {
		return f;
	}
}
