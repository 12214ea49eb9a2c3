package com.lanbelor.system.light;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.group.GroupCfg;
import com.lanbelor.groups.cluster.group.GroupListener;
import com.lanbelor.groups.cluster.group.GroupRegistry;
import com.lanbelor.xds.codes.mapping.ClusterCodeMapper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Category;
import org.jgroups.Address;
import org.jgroups.ChannelClosedException;
import org.jgroups.ChannelException;
import org.jgroups.ChannelNotConnectedException;
import org.jgroups.PhysicalAddress;

/**
 * 
 * Only one instance used per JVM -> singleton
 * This class starts only a new Group instance, it is not intended for
 * communication 
 */

public class SystemLight implements GroupListener{
  

  /**
   * Lock guarding creation of the single instance in getInstance.
   */
  private static Object syncObj = new Object();
  private static volatile SystemLight instance = null;  

  private Group localGroup = null;

  private static Category           sysLog  = Category.getInstance(SystemLight.class.getName());

  /**
   * Listeners are notified of view changes and unregistration in the order they were added. The
   * listener from the first getInstance call is always first. addSystemListener rejects duplicates
   * by equals. The list is copied on write, so a listener added while the group thread passes on
   * a view change is never half seen.
   */
  private CopyOnWriteArrayList<SystemLightListener> listLocalSystemListener = new CopyOnWriteArrayList<SystemLightListener>();  
  
  // Listener object from very first initialization
  private SystemLightListener initSysListener = null;
  

  static {    
    // only to load the handler class in the JVM
    SystemLightHandler.instance();
  }  
  
	private SystemLight(SystemLightListener sysListener)throws ChannelException, UnknownHostException, Exception {
		super();
		
		this.initSysListener = sysListener;

    sysLog.info(" initLocalSys,  start to init local System ...");
	  sysLog.info("\n\n");
	  sysLog.info(" I N I T - L O C A L - S Y S T E M ");
	  
	  
	  // Both names are checked before any group is registered. A null name makes the constructor
	  // throw, so no instance is stored and the next getInstance call tries again.
	  if(sysListener.getLocalGroupName() == null){
	    throw new Exception ("SystemLightLocal getLocalGroupName == null");
	  }
	  
	  if(sysListener.getGroupListenerName() == null){
	    throw new Exception ("SystemLightLocal getListenerName == null");
	  }
	  
	  // Added directly without the duplicate check, since the list is still empty here.
	  listLocalSystemListener.add(sysListener);
	  sysLog.info(" initLocalSys, localGroup '"+sysListener.getLocalGroupName()+"', serverInstance '"+sysListener.getGroupListenerName());
	  
	  
	  // This instance, not the caller's listener, is registered as the group's listener. It passes
	  // view changes on to every SystemLightListener in the list.
	  this.localGroup = 
      GroupRegistry.instance().registerGroup(
          new GroupCfg(
              ClusterCodeMapper.instance().getCfgDir(),
              sysListener.getGroupListenerName(), 
              sysListener.getLocalGroupName(),
              "LocalSystem",
              null,
              true,
              false,
              10000),
          this);
	}

	/**
	 * Returns all members of the local group whose address matches the given regex.
	 */
	public ArrayList<Address> querySystem(String regex) throws ChannelNotConnectedException, ChannelClosedException,  Exception {
	  ArrayList<Address> listSys = new ArrayList<Address>();	  
	  
	  // Each member's toString() must match the whole regex, since String.matches anchors both
	  // ends. ".*" returns every member, and no match gives an empty list.
	  Vector<Address> v = this.localGroup.getAllMembers();
	  for(int i=0; i < v.size() ; i++){	    
	    if(v.get(i).toString().matches(regex)){
	      listSys.add(v.get(i));
	    }
	  }

	  return listSys;
	}
	
	/**
	 * Returns null until getInstance has completed once. It never creates the instance.
	 */
	public static SystemLight getNullAbleInstance(){
		return instance;
	}
	
	public String getGroupListenerName(){
		return initSysListener.getGroupListenerName();
	}
	
	/**
	 * The first call creates the instance and group from sysListener. Later calls only add
	 * sysListener as another listener, so their group names have no effect.
	 */
	public static SystemLight getInstance(SystemLightListener sysListener) throws ChannelException, Exception{
		// double check synchronization
		if(instance == null){
			synchronized (syncObj) {
				if(instance == null){
					sysLog.debug("SysLight getInstance -> instance is NULL -> create new one for sysInitiator '"+sysListener.getGroupListenerName()+"'");
					instance = new SystemLight(sysListener);
				}else{
					// another thread created the instance while this one waited for the lock
					instance.addSystemListener(sysListener);
				}
			}
		}else{
			instance.addSystemListener(sysListener);
		}
		
		return instance;
	}
	
	public void unRegisterLocalSystem() {    
    if(localGroup != null){
    	sysLog.info("unRegisterLocalSystem of group '"+localGroup.getGroupName()+"'");
      // Every listener gets beforeUnRegisterLocalSystem while the group is still registered, and
      // afterUnRegisterLocalSystem only after removeGroup.
      for (int i = 0; i < this.listLocalSystemListener.size(); i++) {
      	sysLog.debug("unRegisterLocalSystem '"+this.localGroup.getGroupName() + "', call SystemListener with sysID '"+
          this.listLocalSystemListener.get(i).getGroupListenerName() + "' for beforeUnRegisterLocalSystem");
      	
        this.listLocalSystemListener.get(i).beforeUnRegisterLocalSystem(this);
      }      
      
      this.localGroup = GroupRegistry.instance().removeGroup(this.localGroup);
      
      for (int i = 0; i < this.listLocalSystemListener.size(); i++) {
      	sysLog.debug("unRegisterLocalSystem '"+this.localGroup.getGroupName() + "', call SystemListener with sysID '"+
          this.listLocalSystemListener.get(i).getGroupListenerName() + "' for afterUnRegisterLocalSystem");
        this.listLocalSystemListener.get(i).afterUnRegisterLocalSystem(this);
      }     
  	}else{
  		sysLog.info("unRegisterLocalSystem -> local system already null");
  	}
	}
	
	public synchronized void addSystemListener(SystemLightListener sysListener) {
    // A null listener is ignored rather than stored.
    if(sysListener == null){
      sysLog.debug("addSystemListener given SysLightListener is NULL");
      return;
    }
		
		if(!listLocalSystemListener.contains(sysListener)){
      sysLog.debug("addSystemListener for initiatorName '"+sysListener.getGroupListenerName()+"'");
			listLocalSystemListener.add(sysListener);
		}else{
			sysLog.debug("do NOT addSystemListener for initiatorName '"+sysListener.getGroupListenerName()+"' is allready added !!");
		}
	}


	public Group getLocalGroup() {
		return localGroup;
	}
	
  public void newMemeber(Group group, Address addr) {    
  }

	
  public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {    
  }

	
  public void groupViewChanged(Group group) {
    if(sysLog.isDebugEnabled()){
      sysLog.debug("received viewChanged for system '"+getGroupListenerName()+"' group :" + group.toString());
    }
    
    // Forwards the view change to every listener in the order they were added.
    for (int i = 0; i < listLocalSystemListener.size(); i++) {
      
      if(sysLog.isDebugEnabled()){
        sysLog.debug("viewChanged '"+group.getGroupName() + "', call SystemListener with initName '"+
            listLocalSystemListener.get(i).getGroupListenerName() + "' for viewChanged");
      }
      listLocalSystemListener.get(i).groupViewChanged(group);
    }
   
  }

  public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {

  }
  
  
	
}
