/*
 * Holds what Tableau's auth document supplies for signing in: the modulus and exponent used to
 * encrypt the password, the authenticity token, the product version, and the relative login,
 * logout, workbooks and views URLs. Instances come only from parse, and the URL getters add the
 * query suffixes callers need.
 */
package com.pelvirex.collector.plugin.tableau.web;

import lombok.EqualsAndHashCode;
import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;

/**
 * Lombok generates equals and hashCode over all eight fields.
 */
@EqualsAndHashCode
public class AuthInfo {
    private String modulus;
    private String exponent;
    private String authenticityToken;
    private String productVersion;

    private String loginUrl;
    private String logoutUrl;

    private String workbooksUrl;
    private String viewsUrl;

    private AuthInfo() {}

    /**
     * Each field takes the text of the first element matching its selector, and a selector such as
     * 'LoginUrl url' matches a url element nested inside LoginUrl. If an element is missing,
     * first() returns null and text() throws NullPointerException.
     */
    public static AuthInfo parse(Document authDoc) {
        AuthInfo authInfo = new AuthInfo();

        authInfo.modulus = authDoc.select("modulus").first().text();
        authInfo.exponent = authDoc.select("exponent").first().text();
        authInfo.authenticityToken = authDoc.select("authenticity_token").first().text();
        authInfo.productVersion = authDoc.select("product_version").first().text();

        authInfo.loginUrl = authDoc.select("LoginUrl url").first().text();
        authInfo.logoutUrl = authDoc.select("LogoutUrl url").first().text();

        authInfo.workbooksUrl = authDoc.select("WorkbooksUrl url").first().text();
        authInfo.viewsUrl = authDoc.select("ViewsUrl url").first().text();

        return authInfo;
    }

    /**
     * The format=xml query is added here, so callers append further parameters with &, as in
     * ...?format=xml&all=true.
     */
    public String getWorkbooksUrl() {
        return this.workbooksUrl + "?format=xml";
    }

    public String getViewsUrl() {
        return this.viewsUrl + "?format=xml";
    }

    public String getLoginUrl() {
        // For product version exactly 8.3, the fixed path /manual/auth/login.xml replaces the
        // parsed login URL; any other version, such as 9.0, gets the parsed one.
        return StringUtils.equals("8.3", getProductVersion()) ? "/manual/auth/login.xml" : loginUrl;
    }

    public String getLogoutUrl() {
        return this.logoutUrl;
    }

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public String getAuthenticityToken() {
        return authenticityToken;
    }

    public String getProductVersion() {
        return productVersion;
    }
}
