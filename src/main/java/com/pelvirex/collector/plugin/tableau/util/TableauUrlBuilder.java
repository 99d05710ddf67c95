/*
 * Assembles a Tableau view URL from a server, an optional one-use trusted ticket, an optional site
 * and a report path, followed by query parameters kept in insertion order. Callers set the ticket
 * and site and add parameters, then call build once the URL is complete.
 */
package com.pelvirex.collector.plugin.tableau.util;

import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableauUrlBuilder {
    private static final Logger log = LoggerFactory.getLogger(TableauUrlBuilder.class);

    private String server;
    private String externalReport;

    private String format;
    private String trustedTicket;
    private String site;

    /**
     * Ordered name/values pairs; the constructor puts the format pair first, so build always has
     * at least one parameter to append.
     */
    private List<NameValuesPair> params = new ArrayList<>();

    public TableauUrlBuilder(String server, String externalReport, String format) {
        this.server = server;
        this.externalReport = externalReport;
        addParam("format", format);
    }

    public void setTrustedTicket(String trustedTicket) {
        this.trustedTicket = trustedTicket;
    }

    /**
     * Hands out the ticket only once: the field is cleared on read, so a second call throws and
     * hasTrustedTicket turns false.
     */
    public String getTrustedTicket() {
        if (trustedTicket == null) {
            throw new RuntimeException("UrlBuilder has no trusted ticket!");
        }
        String res = trustedTicket;
        trustedTicket = null;
        return res;
    }

    public boolean hasTrustedTicket() {
        return trustedTicket != null;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public TableauUrlBuilder addParam(String name, List<String> values) {
        params.add(new NameValuesPair(name, values));

        return this;
    }

    public TableauUrlBuilder addParam(String name, String... values) {
        params.add(new NameValuesPair(name, values));

        return this;
    }

    /**
     * Each call adds another pair rather than replacing one, so calling it twice puts :refresh in
     * the URL twice.
     */
    public TableauUrlBuilder setRefresh(boolean refresh) {
        return addParam(":refresh", refresh ? "yes" : "no");
    }

    public String build() {
        StringBuilder urlBaseBuilder = new StringBuilder();

        urlBaseBuilder.append(server);

        // trusted
        if (hasTrustedTicket()) {
            urlBaseBuilder.append("/trusted/").append(getTrustedTicket());
        }

        // A null, empty or whitespace-only site leaves out the /t/ segment.
        if (!StringUtils.isNullOrWhitespace(site)) {
            urlBaseBuilder.append("/t/").append(site);
        }

        urlBaseBuilder.append("/views/").append(externalReport);

        if (!params.isEmpty()) {
            urlBaseBuilder.append("?").append(format(params));
        }

        return urlBaseBuilder.toString();
    }

    private static String format(List<NameValuesPair> params) {
        List<String> encodedStrs = new ArrayList<>();
        for (NameValuesPair pair : params) {
            encodedStrs.add(pair.getEncodedString());
        }

        return StringUtils.join(encodedStrs, "&");
    }
}
