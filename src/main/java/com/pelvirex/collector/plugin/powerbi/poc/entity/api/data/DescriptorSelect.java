/*
 * Describes one requested column: a value key, a kind code where KIND_TEXT marks text, and a
 * format string where "G" marks datetime values. Kind defaults to -1 and format to empty, so
 * neither check is true until the setter runs; setters chain.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api.data;

public class DescriptorSelect {
    public static final int KIND_TEXT = 1;

    private String valueKey;
    private int kind = -1;
    private String format = "";

    public DescriptorSelect(String valueKey) {
        this.valueKey = valueKey;
    }

    public DescriptorSelect setKind(int kind) {
        this.kind = kind;
        return this;
    }

    public String getValueKey() {
        return valueKey;
    }

    public boolean isText() {
        return this.kind == KIND_TEXT;
    }

    /**
     * True only for exactly "G"; a null format gives false.
     */
    public boolean ifGFormat() {
        return "G".equals(format);
    }

    public DescriptorSelect setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public String toString() {
        return "DescriptorSelect{" +
                "valueKey='" + valueKey + '\'' +
                ", kind=" + kind +
                '}';
    }
}
