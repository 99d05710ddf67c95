/*
 * Models the XML enumeration queryTaskOptionEnum as twenty-two singleton objects. Their values are
 * full URIs that share one prefix and differ in the fragment after '#'. Building each static
 * constant registers it in a shared map, and fromValue and fromString resolve a received string
 * through that map. readResolve sends deserialized objects through the same lookup, so values read
 * back compare equal to the constants under identity equality. Static Axis hooks supply the
 * serializer, deserializer and type descriptor.
 */
package com.norbevia.developer.schemas.bibus._3;

public class QueryTaskOptionEnum implements java.io.Serializable {
    private String _value_;
    /**
     * Keyed by the full URI string. It is declared ahead of the constants because static
     * initializers run top to bottom and the constructor writes here.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected QueryTaskOptionEnum(String value) {
        // Each call adds an entry. A second instance with an existing URI would displace the first
        // in lookups while the old object still exists.
        _value_ = value;
        _table_.put(_value_,this);
    }

    /**
     * The fragments run in alphabetical order, and value1 through value22 follow that order. Many
     * operations appear twice, with and without a Context suffix.
     */
    public static final String _value1 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache";
    public static final String _value2 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCacheContext";
    public static final String _value3 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearROLAPCubeWorkloadLog";
    public static final String _value4 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearROLAPCubeWorkloadLogContext";
    public static final String _value5 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#dumpCache";
    public static final String _value6 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#dumpCacheContext";
    public static final String _value7 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#getROLAPCubeState";
    public static final String _value8 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#getROLAPCubeStateContext";
    public static final String _value9 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#refreshROLAPCubeDataCache";
    public static final String _value10 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#refreshROLAPCubeDataCacheContext";
    public static final String _value11 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#refreshROLAPCubeMemberCache";
    public static final String _value12 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#refreshROLAPCubeMemberCacheContext";
    public static final String _value13 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#refreshROLAPCubeSecurity";
    public static final String _value14 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#refreshROLAPCubeSecurityContext";
    public static final String _value15 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#restartROLAPCubes";
    public static final String _value16 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#restartROLAPCubesContext";
    public static final String _value17 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#startROLAPCubes";
    public static final String _value18 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#startROLAPCubesAndSourceCubes";
    public static final String _value19 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#startROLAPCubesContext";
    public static final String _value20 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#stopROLAPCubes";
    public static final String _value21 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#stopROLAPCubesContext";
    public static final String _value22 = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#stopROLAPCubesImmediately";
    /**
     * Each assignment constructs and registers one constant. value1 becomes the map entry for the
     * URI ending in #clearCache.
     */
    public static final QueryTaskOptionEnum value1 = new QueryTaskOptionEnum(_value1);
    public static final QueryTaskOptionEnum value2 = new QueryTaskOptionEnum(_value2);
    public static final QueryTaskOptionEnum value3 = new QueryTaskOptionEnum(_value3);
    public static final QueryTaskOptionEnum value4 = new QueryTaskOptionEnum(_value4);
    public static final QueryTaskOptionEnum value5 = new QueryTaskOptionEnum(_value5);
    public static final QueryTaskOptionEnum value6 = new QueryTaskOptionEnum(_value6);
    public static final QueryTaskOptionEnum value7 = new QueryTaskOptionEnum(_value7);
    public static final QueryTaskOptionEnum value8 = new QueryTaskOptionEnum(_value8);
    public static final QueryTaskOptionEnum value9 = new QueryTaskOptionEnum(_value9);
    public static final QueryTaskOptionEnum value10 = new QueryTaskOptionEnum(_value10);
    public static final QueryTaskOptionEnum value11 = new QueryTaskOptionEnum(_value11);
    public static final QueryTaskOptionEnum value12 = new QueryTaskOptionEnum(_value12);
    public static final QueryTaskOptionEnum value13 = new QueryTaskOptionEnum(_value13);
    public static final QueryTaskOptionEnum value14 = new QueryTaskOptionEnum(_value14);
    public static final QueryTaskOptionEnum value15 = new QueryTaskOptionEnum(_value15);
    public static final QueryTaskOptionEnum value16 = new QueryTaskOptionEnum(_value16);
    public static final QueryTaskOptionEnum value17 = new QueryTaskOptionEnum(_value17);
    public static final QueryTaskOptionEnum value18 = new QueryTaskOptionEnum(_value18);
    public static final QueryTaskOptionEnum value19 = new QueryTaskOptionEnum(_value19);
    public static final QueryTaskOptionEnum value20 = new QueryTaskOptionEnum(_value20);
    public static final QueryTaskOptionEnum value21 = new QueryTaskOptionEnum(_value21);
    public static final QueryTaskOptionEnum value22 = new QueryTaskOptionEnum(_value22);
    public String getValue() { return _value_;}
    /**
     * Needs the whole URI. Passing the full string held in _value5 returns value5, while the bare
     * fragment dumpCache, any other spelling or null throws an IllegalArgumentException with no
     * message.
     */
    public static QueryTaskOptionEnum fromValue(String value)
          throws IllegalArgumentException {
        QueryTaskOptionEnum enumeration =
            (QueryTaskOptionEnum)
            _table_.get(value);
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    /**
     * Delegates to fromValue unchanged, so it adds no trimming or case folding.
     */
    public static QueryTaskOptionEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Reference comparison works because each URI has exactly one registered instance. hashCode
     * uses the string, so equal objects still hash alike.
     */
    public boolean equals(Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    /**
     * Java deserialization invokes this to replace the freshly read object with the registered
     * constant. An unknown URI in the stream surfaces as IllegalArgumentException rather than an
     * ObjectStreamException.
     */
    public Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * mechType is ignored. Each call returns a new Axis enum serializer for the given Java class
     * and XML type name.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
        }
    /**
     * Counterpart of getSerializer: returns a fresh Axis enum deserializer and likewise ignores
     * mechType.
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
        }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(QueryTaskOptionEnum.class);

    static {
        // Runs once during class initialization, after typeDesc is created just above, and
        // attaches the XML type name to that descriptor.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "queryTaskOptionEnum"));
    }
    /**
     * Returns the single shared descriptor itself, so any change made through it is seen by all
     * later callers.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
