/*
 * Replacement of outside code: a class of the report vendor's bibus SOAP SDK, which no registry serves.
 * Written from the collector's callers (the norbevia plugin), with only the members they use; Axis 1.4 carries it on
 * the wire (see BiBusStub).
 */
package com.norbevia.developer.schemas.bibus._3;

/** Hands out an Axis stub that calls the port at the given address. */
public class ReportService_ServiceLocator extends org.apache.axis.client.Service {
    public ReportService_PortType getreportService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new BiBusStub(portAddress, this);
    }
}
