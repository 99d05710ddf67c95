/*
 * Stateless helpers for a Selenium RemoteWebDriver session: polling waits for a page element or an
 * active tab, a copy of browser cookies into an Apache HttpClient store, and class-name tests that
 * sort visual content into text area or table. Since it keeps no fields, one instance serves any
 * number of calls.
 */
package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.plugin.spotfire.entity.SpotfireObject;
import com.pelvirex.collector.plugin.spotfire.entity.SpotfireObjectType;

import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PJSManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PJSManager.class);


    /**
     * Polls up to 25 times, each after a 500 ms sleep, so it waits about 12.5 seconds at most. An
     * error overlay, checked before each sleep, ends the wait at once with false; finding the
     * selector returns true.
     */
    public boolean waitPageElementLoads(final RemoteWebDriver webDriver, final String selector){
        LOGGER.debug("");
        boolean success = false;
        for (int i = 0; i < 25; i++) {
            try {
                // findElementByCssSelector throws when nothing matches, so reaching the warning
                // means the overlay is present.
                webDriver.findElementByCssSelector("div.ui-widget-overlay");
                LOGGER.warn("The data table could not be opened. The data source may be missing or has been changed.");
                break;
            } catch (Exception ignored) {
                LOGGER.info("Document has Data");
                try {
                    Thread.sleep(500);
                    webDriver.findElementByCssSelector(selector);
                    success = true;
                } catch (Exception ignored1) {
                    LOGGER.info("Waiting for loading {} container...", selector);
                    // continue retries after a miss; the break below is reached only after
                    // success.
                    continue;
                }
                break;
            }
        }
        return success;
    }

    /**
     * Clicks the tab whose title attribute equals tabTitle, then polls up to 30 times at 500 ms
     * for the sfpc-active class, pausing one more second once it is active. The click sits outside
     * the try, so a missing or unclickable tab throws to the caller instead of returning false.
     */
    public boolean waitActiveTab(final RemoteWebDriver webDriver, final String tabTitle){
        boolean success = false;
        String tabCssSelector = String.format("div.sf-element-page-tab[title=\"%s\"]", tabTitle);

        webDriver.findElementByCssSelector(tabCssSelector).click();

        for (int j = 0; j < 30; j++) {
            try {
                Thread.sleep(500);
                WebElement activeTabContainer = webDriver
                        .findElementByCssSelector(tabCssSelector);

                if(activeTabContainer.getAttribute("class").contains("sfpc-active")){
                    Thread.sleep(1000);
                    success = true;
                    break;
                }
            } catch (Exception ignored) {
                LOGGER.info("Waiting for loading Title container...");
            }
        }
        return success;
    }

    /**
     * Same wait as the title version, but the tab is located by its tabindex attribute, so 2 gives
     * div.sf-element-page-tab[tabindex="2"].
     */
    public boolean waitActiveTab(final RemoteWebDriver webDriver, final int tabIndex){
        boolean success = false;
        String tabCssSelector = String.format("div.sf-element-page-tab[tabindex=\"%d\"]", tabIndex);

        webDriver.findElementByCssSelector(tabCssSelector).click();

        for (int j = 0; j < 30; j++) {
            try {
                Thread.sleep(500);
                WebElement activeTabContainer = webDriver
                        .findElementByCssSelector(tabCssSelector);

                if(activeTabContainer.getAttribute("class").contains("sfpc-active")){
                    Thread.sleep(1000);
                    success = true;
                    break;
                }
            } catch (Exception ignored) {
                LOGGER.info("Waiting for loading Title container...");
            }
        }
        return success;
    }

    /**
     * Copies only name, value, domain, expiry and path of each browser cookie into a new
     * BasicCookieStore; a cookie with no expiry keeps a null date and is treated as a session
     * cookie.
     */
    public CookieStore seleniumCookiesToCookieStore(final RemoteWebDriver webDriver){
        Set<Cookie> seleniumCookies = webDriver.manage().getCookies();
        BasicCookieStore store = new BasicCookieStore();
        for (Cookie seleniumCookie : seleniumCookies) {
            BasicClientCookie basicClientCookie = new BasicClientCookie(seleniumCookie.getName(), seleniumCookie.getValue());
            basicClientCookie.setDomain(seleniumCookie.getDomain());
            basicClientCookie.setExpiryDate(seleniumCookie.getExpiry());
            basicClientCookie.setPath(seleniumCookie.getPath());
            store.addCookie(basicClientCookie);
        }
        return store;
    }

    /**
     * Content is a text area when its class string contains the class name of no SpotfireObject
     * constant; the first match makes it false. contains is a substring test, so a name inside a
     * longer class also matches.
     */
    public boolean isVisualElementAsTextArea(final WebElement webElement) {
        boolean isTextArea = true;
        final String classes = webElement.getAttribute("class");
        final SpotfireObject[] list = SpotfireObject.values();
        for (SpotfireObject s : list) {
            if (classes.contains(s.getClassName())) {
                isTextArea = false;
                break;
            }
        }
        return isTextArea;
    }

    /**
     * True only when a constant whose class name appears in the class string has type TABLE;
     * matches of other types are passed over and the first table match ends the loop.
     */
    public boolean isTable(final WebElement webElement){
        boolean isTable = false;
        final String classes = webElement.getAttribute("class");
        final SpotfireObject[] list = SpotfireObject.values();
        for (SpotfireObject s : list) {
            if (classes.contains(s.getClassName()) && s.getObjectType().equals(SpotfireObjectType.TABLE)) {
                isTable = true;
                break;
            }
        }
        return isTable;
    }


}
