/*
 * Wraps a ServiceListener as a ServiceInfo, taking its instance and type and keeping the listener
 * itself.
 */
package com.lanbelor.groups.cluster.service;

public class LocalServiceInfo extends ServiceInfo {

    private ServiceListener listener = null;

    public LocalServiceInfo(ServiceListener listener) {
        // A null listener throws NullPointerException here, before any field is set.
        super(listener.getServiceInstance(), listener.getServiceType());
        this.listener = listener;
    }

    public ServiceListener getListener() {
        return listener;
    }
}
