/*
 * A dashboard that holds its cards and is exported as an image-only report under "dashboard/" plus
 * its id, the same prefix its cards put before their own ids.
 */
package com.pelvirex.collector.plugin.beckon.entity;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeckonDashboard extends BeckonObject {

    private List<BeckonCard> cards;

    @Override
    public String getExternalId() {
        return String.format("dashboard/%s", super.getId());
    }

    public List<BeckonCard> getCards() {
        return cards;
    }

    /**
     * Returns the cards whose type is among the given types, in list order. Duplicate types
     * collapse in the set, no types gives an empty list, and a null cards list throws. For
     * example, types Chart and Panel over cards typed Chart, Embeddable and Panel return the first
     * and third cards.
     */
    public List<BeckonCard> getCardsByTypes(BeckonCardType... types) {
        Set<BeckonCardType> cardTypes = new HashSet<>(Arrays.asList(types));
        List<BeckonCard> res = new ArrayList<>();
        for (BeckonCard card : getCards()) {
            if (cardTypes.contains(card.getCardType())) {
                res.add(card);
            }
        }
        return res;
    }

    @Override
    public ExternalReport toExternalReport() {
        ExternalReport report = new ExternalReport(
                getExternalId(),
                getName(),
                new ArrayList<>(Collections.singletonList(ReportCapability.IMAGE)));
        report.setTitle("Beckon Dashboard");
        return report;
    }

}
