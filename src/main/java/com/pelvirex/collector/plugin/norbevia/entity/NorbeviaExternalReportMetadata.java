/*
 * Adds a content store id and a path reference to the common external report metadata; Lombok
 * builds the accessors, equality that includes superclass fields, and a constructor named storeId,
 * pathRef.
 */
package com.pelvirex.collector.plugin.norbevia.entity;

import com.pelvirex.collector.plugin.pluginterface2.entity.CommonExternalReportMetadata;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"storeId", "pathRef"})))
public class NorbeviaExternalReportMetadata extends CommonExternalReportMetadata {
	private String storeId;
	private String pathRef;
}
