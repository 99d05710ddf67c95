/*
 * Models the XML enumeration rssOptionEnum as seven singleton objects whose values are plain words
 * rather than URIs. The constructor records each constant in a shared map as static fields
 * initialize. fromValue and fromString turn received strings back into those constants, and
 * readResolve does the same after Java deserialization so reference equality holds. Axis obtains
 * the enum serializer, deserializer and XML type descriptor through the static methods.
 */
package com.norbevia.developer.schemas.bibus._3;

public class RssOptionEnum implements java.io.Serializable {
    private String _value_;
    /**
     * Written only by the constructor. It must stay above the constants so it is non-null when
     * they register.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected RssOptionEnum(String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    /**
     * These strings are the exact lookup keys and match the Java field names, so
     * fromValue("itemURI") returns itemURI.
     */
    public static final String _createItem = "createItem";
    public static final String _deleteItem = "deleteItem";
    public static final String _itemDescription = "itemDescription";
    public static final String _itemName = "itemName";
    public static final String _itemScreenTip = "itemScreenTip";
    public static final String _itemTarget = "itemTarget";
    public static final String _itemURI = "itemURI";
    public static final RssOptionEnum createItem = new RssOptionEnum(_createItem);
    public static final RssOptionEnum deleteItem = new RssOptionEnum(_deleteItem);
    public static final RssOptionEnum itemDescription = new RssOptionEnum(_itemDescription);
    public static final RssOptionEnum itemName = new RssOptionEnum(_itemName);
    public static final RssOptionEnum itemScreenTip = new RssOptionEnum(_itemScreenTip);
    public static final RssOptionEnum itemTarget = new RssOptionEnum(_itemTarget);
    public static final RssOptionEnum itemURI = new RssOptionEnum(_itemURI);
    public String getValue() { return _value_;}
    public static RssOptionEnum fromValue(String value)
          throws IllegalArgumentException {
        RssOptionEnum enumeration =
            (RssOptionEnum)
            _table_.get(value);
        // Matching is case-sensitive with no trimming, so "itemuri", " itemURI" or null all throw
        // IllegalArgumentException.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static RssOptionEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    public boolean equals(Object obj) {return (obj == this);}
    /**
     * Consistent with identity equals: two references to the same constant share one string and
     * therefore one hash.
     */
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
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
        new org.apache.axis.description.TypeDesc(RssOptionEnum.class);

    static {
        // Sets the XML type name once during class initialization, after typeDesc has been
        // constructed.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "rssOptionEnum"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
