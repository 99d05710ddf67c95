/*
 * Common contract for pulled items: a composite id, a display title and their capabilities.
 */
package com.pelvirex.collector.plugin.qliksense.entities.base;

import com.pelvirex.collector.plugin.ReportCapability;

import java.util.List;

public interface QlikSensePullable {

  String getMIId();

  String getMITitle();

  List<ReportCapability> getCapabilities();

}
