package com.lanbelor.groups.cluster.service;

import java.io.Serializable;

/**
 * ServiceInfo - type and instance of a service running on a group member.<br>
 * Serializable, as the address-to-service map travels inside the getServiceInfo answer.
 */
public class ServiceInfo implements Serializable {

    private static final long serialVersionUID = 4301873598275624641L;

    private String instance = null;

    private String type = null;

    public ServiceInfo(String instance, String type) {
        this.instance = instance;
        this.type = type;
    }

    public String getInstance() {
        return instance;
    }

    public String getType() {
        return type;
    }
}
