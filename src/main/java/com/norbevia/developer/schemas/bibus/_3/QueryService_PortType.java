/*
 * Declares the fourteen remote operations of the query service. Eight cube operations share one
 * shape: they take a string array with parameter values and options and return an AsynchReply. run
 * and runSpecification return the same type. wait, cancel and release work on an AsynchRequest,
 * and testDataSourceConnection takes a connection string with credentials encoded as XML. Every
 * method throws RemoteException, as the java.rmi.Remote contract requires.
 */
package com.norbevia.developer.schemas.bibus._3;

public interface QueryService_PortType extends java.rmi.Remote {
    public void cancel(AsynchRequest conversation) throws java.rmi.RemoteException;
    public AsynchReply clearCubeWorkloadLog(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply getCubeState(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply refreshCubeDataCache(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply refreshCubeMemberCache(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply refreshCubeSecurity(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public void release(AsynchRequest conversation) throws java.rmi.RemoteException;
    public AsynchReply restartCubes(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply run(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply runSpecification(AsynchSpecification runSpecificationRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply startCubes(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    public AsynchReply stopCubes(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
    /**
     * One of the three void operations, alongside cancel and release. Its outcome reaches callers
     * only as a normal return or a RemoteException.
     */
    public void testDataSourceConnection(java.lang.String connectionString, XmlEncodedXML credentials) throws java.rmi.RemoteException;
    /**
     * A separate overload of Object.wait. A call with these three argument types binds here, not
     * to monitor waiting.
     */
    public AsynchReply wait(AsynchRequest waitRequest, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
}
