/*
 * Guards a file with an OS-level FileChannel lock, so that its whole contents can be read or
 * replaced while the lock is held. The lock methods open the channel lazily and take a lock either
 * blocking or try-only. writeFile and readFile refuse to run unless both the lock and the channel
 * are present. releaseFileLock drops the lock and optionally closes the channel, so a caller can
 * relock through the same open channel. The class keeps no synchronization of its own around the
 * channel and lock fields.
 */
package com.lanbelor.groups.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Category;

public class SFileLock {
	private File file = null;
	private FileLock fLock = null;
	private FileChannel fChannel = null;

	private Category sysLog=null;

	public SFileLock(File f,String logExt){
		this.file = f;
		// Each logExt gets its own logger category, which keeps the logs of separate lock users
		// apart.
		sysLog=Category.getInstance("com.lanbelor.groups.util.SFileLock_"+logExt);
		if(f.getParentFile()!=null){
			f.getParentFile().mkdirs();
		}
		sysLog.info("craete new SFileLock for file :"+f.getAbsolutePath());

	}
	
	/**
	 * tries only to lock a file
	 * throws file-Exception unable to lock file
	 * @throws IOException
	 */
	public void tryLockFileForced() throws IOException{
		tryLockFile();
		// A null lock means tryLock found the region held by another program. The channel is then
		// closed before throwing, so no handle is left open.
		if(getFLock()==null){
			releaseFileLock(true);

			throw new IOException("unable to lock file :"+getFile().getAbsolutePath());
		}
	}
	
	/**
	 * wait for lock this file
	 * @throws IOException
	 */
	//wartet auf den lock
	public void lockFile() throws IOException{
		tryLockFile(false);
	}
	//	wartet auf den lock
	public void lockFile(String message) throws Exception{
		tryLockFile(false);
		if(message!=null)
			writeFile(message.getBytes());
		else writeFile("".getBytes());
	}
	
	/**
	 * tries to lock this file
	 * @throws IOException
	 */
	public void tryLockFile() throws IOException{
		tryLockFile(true);
	}
	
	private void tryLockFile(boolean onlyTry) throws IOException
	{
		sysLog.info("lockFile :"+this.file.getAbsolutePath()+", onlyTry :"+onlyTry);
		if(this.fChannel==null){
			sysLog.debug("create new FileChannel ");
			// Opening the file in "rw" mode creates it if it is missing. The channel is then
			// reused on later calls until a release closes it.
			this.fChannel = new RandomAccessFile(this.file, "rw").getChannel();
		}else{
			sysLog.debug("use old FileChannel ");	
		}
		// A lock that is still valid is kept, so a repeated lock call on the same object does not
		// try to lock again.
		if((this.fLock==null)||!this.fLock.isValid())
		{
			sysLog.debug("create new FileLock ");
			if(onlyTry){
				this.fLock = this.fChannel.tryLock();				
			}
			else{
				this.fLock = this.fChannel.lock();
			}
		}else{
			sysLog.debug("use old FileLock ");
		}

	}
	public void releaseFileLock() throws IOException{
		releaseFileLock(true);
	}
	public void releaseFileLock(boolean closeChannel) throws IOException{
		

		sysLog.info("releaseFileLock :"+this.file.getAbsolutePath()+", closeChannel :"+closeChannel);
		
		if(fLock!=null){
			fLock.release();
			fLock=null;
		}else{
			sysLog.info("unable to releaseFileLock ( fLock.release ) '"+this.file.getAbsolutePath()+"' FileLock is NULL !!!!!");
		}
		// With closeChannel false the channel stays open for the next lock call, as main does in
		// its loop.
		if(closeChannel&&this.fChannel!=null){
			this.fChannel.close();
			this.fChannel=null;
		}else{
			sysLog.info("unable to releaseFileLock ( fChannel.close ) '"+this.file.getAbsolutePath()+"' FileChannel is NULL !!!!!");			
		}
		
		
	}
	public void writeFile(byte[] b) throws IOException,Exception{
		long startTime=System.currentTimeMillis();
		if(this.fLock!=null&&this.fChannel!=null)
		{
			ByteBuffer bbuf = ByteBuffer.wrap(b);
			this.fChannel.write(bbuf,0);
			// Truncating after the write drops any tail left from longer earlier contents: a
			// 10-byte file rewritten with 4 bytes ends at 4 bytes.
			fChannel.truncate(b.length);
			sysLog.info("write to File :"+this.file.getName()+", b.len :"+b.length+", in :"+(System.currentTimeMillis()-startTime));
		}
		else{
			throw new Exception("file "+this.file.getAbsolutePath()+" not locked by me ( fLock or fChannel == null ) ");
		}
	}
	public byte[] readFile() throws IOException,Exception{
		long startTime=System.currentTimeMillis();
		if(this.fLock!=null&&this.fChannel!=null)
		{
			// The buffer is sized from the file length at call time and filled from position 0.
			byte[] b = new byte[(int) this.file.length()];
			ByteBuffer bbuf = ByteBuffer.wrap(b);
			this.fChannel.read(bbuf,0);
			sysLog.info("read from File :"+this.file.getName()+", b.len :"+this.file.length()+", in :"+(System.currentTimeMillis()-startTime));
			// The returned array is the same array the read filled.
			return bbuf.array();
		}
		else{
			throw new Exception("file "+this.file.getAbsolutePath()+" not locked by me ( fLock or fChannel == null ) ");
		}
	}

	
	public FileLock getFLock() {
		return fLock;
	}

	public File getFile() {
		return file;
	}
	
	public static void main(String[] args) throws Exception {

		SFileLock sfLock=new SFileLock(new File("lock"),"lockTest");
		String name= "B ";
		// Runs 100 rounds: each takes the blocking lock, holds it for 300 ms, then releases it
		// while keeping the channel open.
		for(int i=0;i<100;i++){
			System.out.println(name+"start to lock ");
			sfLock.lockFile();
			Thread.currentThread().sleep(300);
			System.out.println(name+"release lock ");
			sfLock.releaseFileLock(false);
		}
		
	}

}
