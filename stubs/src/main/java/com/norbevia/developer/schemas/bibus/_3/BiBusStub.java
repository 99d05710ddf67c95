/*
 * Replacement of outside code: the binding stub of the report vendor's bibus SOAP SDK, which no registry
 * serves. Written from the collector's callers (the norbevia plugin): the locators hand it out for both ports, and the
 * collector casts it to an Axis Stub to read and set the biBusHeader. Calls go out as SOAP 1.1 rpc/encoded
 * messages through Axis 1.4, one operation element per call in the bibus namespace.
 */
package com.norbevia.developer.schemas.bibus._3;

import java.beans.Introspector;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;

public class BiBusStub extends org.apache.axis.client.Stub implements ContentManagerService_PortType, ReportService_PortType {
    public static final String NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";

    private static final Class<?>[] TYPES = { AncestorInfo.class, AncestorInfoArrayProp.class, StringProp.class, BaseClass.class,
            BaseParameter.class, Parameter.class, ParmValueItem.class, SimpleParmValueItem.class, ParameterValue.class,
            Option.class, RunOptionBoolean.class, RunOptionStringArray.class, Sort.class, QueryOptions.class,
            AsynchRequest.class, AsynchSecondaryRequest.class, AsynchReply.class, AsynchDetail.class,
            AsynchDetailReportStatus.class, AsynchDetailReportOutput.class, AsynchDetailParameters.class, BiBusHeader.class,
            XmlEncodedXML.class, SearchPathSingleObject.class, SearchPathMultipleObject.class, ClassEnum.class,
            ParameterCapabilityEnum.class, ParameterDataTypeEnum.class, RunOptionEnum.class, PropEnum.class,
            AsynchReplyStatusEnum.class, AsynchDetailReportStatusEnum.class };

    public BiBusStub(URL endpoint, javax.xml.rpc.Service service) {
        super.service = service;
        super.cachedEndpoint = endpoint;
    }

    /**
     * Maps each bibus type to the QName of its class name with a small first letter (BiBusHeader is
     * {bibus}biBusHeader). The report-server stand-in registers the same mapping.
     */
    public static void registerTypes(TypeMapping mapping) {
        for (Class<?> type : TYPES) {
            QName xmlType = new QName(NAMESPACE, Introspector.decapitalize(type.getSimpleName()));
            if (type.isEnum() || type == ClassEnum.class) {
                mapping.register(type, xmlType, new EnumSerializerFactory(type, xmlType), new EnumDeserializerFactory(type, xmlType));
            } else {
                mapping.register(type, xmlType, new BeanSerializerFactory(type, xmlType), new BeanDeserializerFactory(type, xmlType));
            }
        }
    }

    private Object invoke(String operation, Object... arguments) throws RemoteException {
        try {
            Call call = _createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            call.setProperty(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
            registerTypes(call.getTypeMapping());
            call.setOperationName(new QName(NAMESPACE, operation));
            setRequestHeaders(call);
            return call.invoke(arguments);
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        }
    }

    @Override
    public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws RemoteException {
        invoke("logon", credentials, roles);
    }

    @Override
    public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
            throws RemoteException {
        Object[] objects = (Object[]) invoke("query", search, properties, sortBy, options);
        BaseClass[] result = new BaseClass[objects.length];
        System.arraycopy(objects, 0, result, 0, objects.length);
        return result;
    }

    @Override
    public AsynchReply run(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke("run", _searchPath, parameterValues, options);
    }

    @Override
    public AsynchReply wait(AsynchRequest waitRequest, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke("wait", waitRequest, parameterValues, options);
    }

    @Override
    public AsynchReply getOutput(AsynchRequest outputRequest, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke("getOutput", outputRequest, parameterValues, options);
    }

    @Override
    public AsynchReply getParameters(SearchPathSingleObject _searchPath, ParameterValue[] parameterValues, Option[] options)
            throws RemoteException {
        return (AsynchReply) invoke("getParameters", _searchPath, parameterValues, options);
    }
}
