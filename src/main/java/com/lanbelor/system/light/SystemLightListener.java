/*
 * Supplies the local group name to SystemLight and is called just before and just after that group
 * is removed.
 */
package com.lanbelor.system.light;

import com.lanbelor.groups.cluster.group.GroupListener;

/**
 * 
 * Listener for SystemLight.
 *
 * 
 */
public interface SystemLightListener extends GroupListener{
      
  
	public  String getLocalGroupName();
  
  public void beforeUnRegisterLocalSystem(SystemLight sys);
  
  public void afterUnRegisterLocalSystem(SystemLight sys);

  
  
  
}
