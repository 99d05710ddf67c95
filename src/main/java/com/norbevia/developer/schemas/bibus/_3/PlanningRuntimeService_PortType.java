/*
 * Declares the remote operations of the planning runtime service. run and runSpecification start
 * work and return an AsynchReply, wait takes an AsynchRequest with parameters and options, and
 * cancel and release take only the request.
 */
package com.norbevia.developer.schemas.bibus._3;

public interface PlanningRuntimeService_PortType extends java.rmi.Remote {
    public void cancel(AsynchRequest conversation) throws java.rmi.RemoteException;
    public void release(AsynchRequest conversation) throws java.rmi.RemoteException;
    public AsynchReply runSpecification(AsynchSpecification runSpecificationRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply wait(AsynchRequest waitRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply run(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
}
