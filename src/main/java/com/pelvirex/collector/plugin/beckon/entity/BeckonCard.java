/*
 * Models a card on a dashboard and turns it into an ExternalReport whose capabilities depend on
 * the card's type: charts offer data and image, embeddable cards offer image only, and panels
 * offer none. The external id nests the card under its parent dashboard, so setParent must be
 * called before getExternalId or toExternalReport.
 */
package com.pelvirex.collector.plugin.beckon.entity;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeckonCard extends BeckonObject {

    private BeckonDashboard parent;
    private BeckonCardType cardType;

    public BeckonDashboard getParent() {
        return parent;
    }

    public BeckonCard setParent(BeckonDashboard parent) {
        this.parent = parent;
        return this;
    }

    public BeckonCardType getCardType() {
        return cardType;
    }

    /**
     * Shared static lists returned by getCapabilities, so every card of one type gets the same
     * list instance.
     */
    private static final List<ReportCapability> CHART_CAPABILITIES = new ArrayList<>(Arrays.asList(
            ReportCapability.DATA,
            ReportCapability.IMAGE));

    private static final List<ReportCapability> EMBEDDABLE_CAPABILITIES = new ArrayList<>(Arrays.asList(
            ReportCapability.IMAGE));

    private static final List<ReportCapability> PANEL_CAPABILITIES = new ArrayList<>();

    private List<ReportCapability> getCapabilities() {
        // A null card type makes this switch throw NullPointerException. The default branch is
        // reached only by a constant added to BeckonCardType without a case here.
        switch (getCardType()) {
            case Chart:
                return CHART_CAPABILITIES;
            case Embeddable:
                return EMBEDDABLE_CAPABILITIES;
            case Panel:
                return PANEL_CAPABILITIES;
            default:
                throw new MIRuntimeException("Invalid card type");
        }
    }

    @Override
    public String getExternalId() {
        // For example, parent id 7 and card id 3 give "dashboard/7/card/3".
        return String.format("dashboard/%s/card/%s", getParent().getId(), super.getId());
    }

    @Override
    public ExternalReport toExternalReport() {
        ExternalReport report = new ExternalReport(getExternalId(), getName(), getCapabilities());
        report.setTitle("Beckon Card");
        return report;
    }

}
