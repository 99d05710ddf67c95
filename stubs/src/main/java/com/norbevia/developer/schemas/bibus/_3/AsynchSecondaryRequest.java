/*
 * Replacement of outside code: a class of the report vendor's bibus SOAP SDK, which no registry serves.
 * Written from the collector's callers (the norbevia plugin), with only the members they use; Axis 1.4 carries it on
 * the wire (see BiBusStub).
 */
package com.norbevia.developer.schemas.bibus._3;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AsynchSecondaryRequest implements java.io.Serializable {
    private String name;
}
