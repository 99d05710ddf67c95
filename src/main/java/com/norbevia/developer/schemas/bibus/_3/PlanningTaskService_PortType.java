/*
 * Declares for the planning task service the same five remote operations as the planning runtime
 * port. Each throws RemoteException, and wait is a three-argument overload, not Object's monitor
 * wait.
 */
package com.norbevia.developer.schemas.bibus._3;

public interface PlanningTaskService_PortType extends java.rmi.Remote {
    public void cancel(AsynchRequest conversation) throws java.rmi.RemoteException;
    public void release(AsynchRequest conversation) throws java.rmi.RemoteException;
    public AsynchReply runSpecification(AsynchSpecification runSpecificationRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply wait(AsynchRequest waitRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply run(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
}
