/*
 * Service lookup for the planning task port. It gives an address string and returns the port from
 * a no-argument call or for a supplied URL.
 */
package com.norbevia.developer.schemas.bibus._3;

public interface PlanningTaskService_Service extends javax.xml.rpc.Service {
    public String getplanningTaskServiceAddress();

    public PlanningTaskService_PortType getplanningTaskService() throws javax.xml.rpc.ServiceException;

    public PlanningTaskService_PortType getplanningTaskService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
