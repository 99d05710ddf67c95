package com.pelvirex.collector.plugin;

public enum ParameterType
{
    INTEGER(9), DECIMAL(3), DATE(2), TEXT(1), @Deprecated VARCHAR(1), @Deprecated STRING(1);

    private int weight;

    ParameterType(int weight)
    {
        this.weight = weight;
    }

    /**
     * Compares two parameter type objects, returning <code>true</code> if this type overrides the specified one.
     * @param other
     * @return <code>true</code> if this type overrides the specified {@link ParameterType}.
     */
    public boolean overrides(ParameterType other) {
        if (this.weight > other.weight) {
            // Either we are more specific (different base) or less specific (subtype).  Same type not possible.
            if (other.weight == 1) {
                // We cannot have weight 1 here, since our weight is larger.
                // Anything else overrides a text type.
                return true;
            }
            else return !(this.isSubTypeOf(other)) && other.isSubTypeOf(this);
        }
        else if (this.weight == 1)
        {
            // We are a text type, so we cannot override anything else.
            return false;
        }
        // Weight is smaller, so is other a subtype of us?
        return other.isSubTypeOf(this);
    }

    public boolean isSubTypeOf(ParameterType other) {
        if (this.weight < other.weight) return false;
        return this.weight % other.weight == 0;
    }

    public int getWeight()
    {
        return weight;
    }
};
