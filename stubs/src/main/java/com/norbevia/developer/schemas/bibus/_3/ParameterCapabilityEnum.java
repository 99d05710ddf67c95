/*
 * Replacement of outside code: a class of the report vendor's bibus SOAP SDK, which no registry serves.
 * Written from the collector's callers (the norbevia plugin), with only the members they use; Axis 1.4 carries it on
 * the wire (see BiBusStub).
 */
package com.norbevia.developer.schemas.bibus._3;

/** The constant names are the values on the wire; getValue and fromString serve the Axis enum (de)serializer. */
public enum ParameterCapabilityEnum {
    optional;

    public String getValue() {
        return name();
    }

    public static ParameterCapabilityEnum fromString(String value) {
        return valueOf(value);
    }
}
