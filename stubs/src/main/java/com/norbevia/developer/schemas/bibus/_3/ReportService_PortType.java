/*
 * Replacement of outside code: a class of the report vendor's bibus SOAP SDK, which no registry serves.
 * Written from the collector's callers (the norbevia plugin), with only the members they use; Axis 1.4 carries it on
 * the wire (see BiBusStub).
 */
package com.norbevia.developer.schemas.bibus._3;

/** The report service's port: every call starts or goes on with a conversation and answers an AsynchReply. */
public interface ReportService_PortType extends java.rmi.Remote {
    public AsynchReply run(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply wait(AsynchRequest waitRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply getOutput(AsynchRequest outputRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply getParameters(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
}
