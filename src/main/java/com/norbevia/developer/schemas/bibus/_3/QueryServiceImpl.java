/*
 * Implements the query service port with operations that do no work. Every method returning an
 * AsynchReply gives back null, and cancel, release and testDataSourceConnection return without
 * acting or throwing. No method reads its arguments or keeps state, so calls may come in any
 * order. Callers must handle a null reply.
 */
package com.norbevia.developer.schemas.bibus._3;

public class QueryServiceImpl implements QueryService_PortType {

  /**
   * Accepts any request, including null, and has no effect.
   */
  @Override
  public void cancel(AsynchRequest conversation)
      throws java.rmi.RemoteException {
  }

  @Override
  public AsynchReply clearCubeWorkloadLog(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    // Returns null for any cube list, including a null or empty one, so code that dereferences the
    // reply throws NullPointerException.
    return null;
  }

  @Override
  public AsynchReply getCubeState(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply refreshCubeDataCache(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply refreshCubeMemberCache(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply refreshCubeSecurity(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public void release(AsynchRequest conversation)
      throws java.rmi.RemoteException {
  }

  @Override
  public AsynchReply restartCubes(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply run(SearchPathSingleObject _searchPath,
      ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply runSpecification(AsynchSpecification runSpecificationRequest, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply startCubes(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  @Override
  public AsynchReply stopCubes(java.lang.String[] value, ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

  /**
   * Returns normally for any connection string and credentials, including null. No RemoteException
   * is raised from this method.
   */
  @Override
  public void testDataSourceConnection(java.lang.String connectionString, XmlEncodedXML credentials)
      throws java.rmi.RemoteException {
  }

  /**
   * Overloads Object.wait with different parameters, so it has no monitor semantics. Like the
   * other reply methods, it returns null.
   */
  @Override
  public AsynchReply wait(AsynchRequest waitRequest,
      ParameterValue[] parameterValues, Option[] options)
      throws java.rmi.RemoteException {
    return null;
  }

}
