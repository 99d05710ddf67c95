/*
 * Service lookup for the planning runtime port. It reports an address string and returns the port,
 * with or without an explicit URL.
 */
package com.norbevia.developer.schemas.bibus._3;

public interface PlanningRuntimeService_Service extends javax.xml.rpc.Service {
    public String getplanningRuntimeServiceAddress();

    public PlanningRuntimeService_PortType getplanningRuntimeService() throws javax.xml.rpc.ServiceException;

    public PlanningRuntimeService_PortType getplanningRuntimeService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
