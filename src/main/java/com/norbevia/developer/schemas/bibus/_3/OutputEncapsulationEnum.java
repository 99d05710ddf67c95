/*
 * Models the XML enumeration outputEncapsulationEnum as a fixed set of singleton objects, one per
 * allowed string. The constructor registers each constant in a shared map as the static fields
 * initialize, and fromValue looks strings up in that map. readResolve routes deserialized copies
 * through the same lookup, so identity comparison keeps working. The static Axis hooks hand out an
 * enum serializer, an enum deserializer and a type descriptor naming the XML type.
 */
package com.norbevia.developer.schemas.bibus._3;

public class OutputEncapsulationEnum implements java.io.Serializable {
    private String _value_;
    /**
     * Maps each string to its one instance. It is declared above the constants so it exists before
     * their constructors call put. A duplicate string would replace the earlier entry.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected OutputEncapsulationEnum(String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final String _HTML = "HTML";
    public static final String _none = "none";
    public static final String _URL = "URL";
    public static final String _URLQueryString = "URLQueryString";
    public static final OutputEncapsulationEnum HTML = new OutputEncapsulationEnum(_HTML);
    public static final OutputEncapsulationEnum none = new OutputEncapsulationEnum(_none);
    public static final OutputEncapsulationEnum URL = new OutputEncapsulationEnum(_URL);
    public static final OutputEncapsulationEnum URLQueryString = new OutputEncapsulationEnum(_URLQueryString);
    public String getValue() { return _value_;}
    public static OutputEncapsulationEnum fromValue(String value)
          throws IllegalArgumentException {
        OutputEncapsulationEnum enumeration =
            (OutputEncapsulationEnum)
            _table_.get(value);
        // Lookup is exact and case-sensitive: "URL" finds the URL constant, while "url" or null
        // finds no entry and throws here.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static OutputEncapsulationEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    public boolean equals(Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    /**
     * Without this, a deserialized copy would not be the same object as the constant, so equals
     * would report false for it.
     */
    public Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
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
        new org.apache.axis.description.TypeDesc(OutputEncapsulationEnum.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "outputEncapsulationEnum"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
