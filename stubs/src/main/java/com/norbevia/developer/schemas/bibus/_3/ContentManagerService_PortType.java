/*
 * Replacement of outside code: a class of the report vendor's bibus SOAP SDK, which no registry serves.
 * Written from the collector's callers (the norbevia plugin), with only the members they use; Axis 1.4 carries it on
 * the wire (see BiBusStub).
 */
package com.norbevia.developer.schemas.bibus._3;

/** The content manager's port: logon opens a session, query reads the content store. */
public interface ContentManagerService_PortType extends java.rmi.Remote {
    public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws java.rmi.RemoteException;
    public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options) throws java.rmi.RemoteException;
}
