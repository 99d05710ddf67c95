/*
 * Keeps cookies as a name-to-value map filled from raw Set-Cookie strings, and renders them as one
 * Cookie request header. addCookies parses each string and hands it to addCookie, and getAsHeader
 * reads the map.
 */
package com.pelvirex.collector.plugin.tableau.httpclient;

import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class HttpUrlConnectionCookieStore {

    public static class Cookie {
        private String name;
        private String value;

        public Cookie(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    private static final Logger log = LoggerFactory.getLogger(HttpUrlConnectionCookieStore.class);

    /**
     * Captures the text before the first '=' as the name and up to the first ';' as the value.
     * "sid=abc; Path=/" gives sid and abc, "a=; Path=/" gives an empty value, and a string with no
     * '=' does not match.
     */
    private static final Pattern cookiePattern = Pattern.compile("^(?<name>[^;=]+)=(?<value>[^;]*).*$");

    /**
     * Keyed by name, so a repeated name replaces the earlier value.
     */
    private Map<String, String> cookies = new HashMap<>();


    public void addCookie(String name, String value) {
        log.debug("Adding cookie: {}", name);
        cookies.put(name, value);
    }

    public void addCookies(List<String> cookieList) {
        if (cookieList == null) return;

        for (String cookieStr : cookieList) {
            Matcher matcher = cookiePattern.matcher(cookieStr);
            if (!matcher.matches()) {
                log.warn("Malformed cookie: '{}'", cookieStr);
                continue;
            }
            String name = matcher.group("name");
            String value = matcher.group("value");
            addCookie(name, value);
        }
    }

    public boolean isEmpty() {
        return cookies.isEmpty();
    }

    /**
     * HashMap order is unspecified, so pairs such as "a=1; b=2" may come out in either order.
     */
    public String getAsHeader() {
        List<String> cookiesStr = new ArrayList<>();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            cookiesStr.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
        }
        return StringUtils.join(cookiesStr, "; ");
    }
}
