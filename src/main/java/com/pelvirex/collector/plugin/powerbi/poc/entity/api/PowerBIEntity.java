/*
 * Common contract for API objects that can become external reports and report their workspace.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;

public interface PowerBIEntity {

    PowerBIExternalReport toExternalReport();

    Workspace getWorkspace();

}
