/*
 * Holds one typed query parameter: its ParameterType, its raw value, and the type's name kept for
 * display.
 */
package com.pelvirex.collector.plugin;

public class ParameterValue {
    /**
     * Gson skips this field because it is transient. An instance Gson builds through the no-arg
     * constructor leaves it null, so toString prints null for the type.
     */
    private transient String typeString;
    private Object value;
    private ParameterType type;

    public ParameterValue() {

    }

    public ParameterValue(String typeString, Object value) {
        // valueOf is case-sensitive, so the name must match a constant exactly, e.g. "TEXT".
        this(ParameterType.valueOf(typeString), value);
    }

    public ParameterValue(ParameterType type, Object value) {
        this.value = value;
        this.type = type;
        this.typeString = type.name();
    }

    public String getTypeString() {
        return typeString;
    }

    public Object getValue() {
        return value;
    }

    public String getStringValue() {
        // The value must be non-null here and in toString.
        return value.toString();
    }

    public ParameterType getType() {
        return type;
    }

    public void setValue(Object newVal) {
        this.value = newVal;
    }

    @Override
    public String toString() {
        return String.format("ParameterValue<%s>=%s", getTypeString(), getValue().toString());
    }
}
