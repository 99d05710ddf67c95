/*
 * Models the XML enumeration rolapOptionEnum, which has one allowed URI value whose fragment is
 * immediately. The single constant registers itself in a shared map when the class initializes.
 * fromValue, fromString and readResolve resolve strings through that map, and the Axis hooks
 * provide enum serialization and the type descriptor.
 */
package com.norbevia.developer.schemas.bibus._3;

public class RolapOptionEnum implements java.io.Serializable {
    private String _value_;
    /**
     * Declared before value1, so the map exists when value1's constructor stores itself.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected RolapOptionEnum(String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final String _value1 = "http://developer.norbevia.com/ceba/constants/rolapOptionEnum#immediately";
    public static final RolapOptionEnum value1 = new RolapOptionEnum(_value1);
    public String getValue() { return _value_;}
    public static RolapOptionEnum fromValue(String value)
          throws IllegalArgumentException {
        RolapOptionEnum enumeration =
            (RolapOptionEnum)
            _table_.get(value);
        // With only one entry, every string except the exact _value1 URI throws
        // IllegalArgumentException, including null and the bare word immediately.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static RolapOptionEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    public boolean equals(Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    /**
     * Keeps deserialized instances identical to value1, which equals relies on because it compares
     * references.
     */
    public Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * Both serialization hooks ignore mechType and build a new Axis object on every call.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
        }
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
        new org.apache.axis.description.TypeDesc(RolapOptionEnum.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "rolapOptionEnum"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
