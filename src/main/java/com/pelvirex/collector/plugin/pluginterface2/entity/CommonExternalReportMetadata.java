package com.pelvirex.collector.plugin.pluginterface2.entity;

import lombok.Data;

/**
 * Metadata shared by every external report; plugins extend it with their own fields.
 */
@Data
public class CommonExternalReportMetadata {
	private String title;
}
