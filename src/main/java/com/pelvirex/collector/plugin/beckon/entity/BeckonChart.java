/*
 * A standalone chart exported as a data-only report, with an external id of "chart/" followed by
 * its id; each call builds a new single-item capability list.
 */
package com.pelvirex.collector.plugin.beckon.entity;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.ArrayList;
import java.util.Collections;

public class BeckonChart extends BeckonObject {

    @Override
    public String getExternalId() {
        return String.format("chart/%s", super.getId());
    }

    @Override
    public ExternalReport toExternalReport() {
        ExternalReport report = new ExternalReport(
                getExternalId(),
                getName(),
                new ArrayList<>(Collections.singletonList(ReportCapability.DATA)));
        report.setTitle("Beckon Card");
        return report;
    }


}
