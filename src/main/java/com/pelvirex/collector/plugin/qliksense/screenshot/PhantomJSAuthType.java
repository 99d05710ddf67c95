/*
 * Names how a headless browser logs in to the server (by certificate, by password, or both) and
 * turns free text into one of these values. Each constant holds a list of aliases that ends with
 * its own name. fromString matches case-insensitively against every alias and throws with all
 * known aliases on null, empty or unknown input.
 */
package com.pelvirex.collector.plugin.qliksense.screenshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum PhantomJSAuthType {
    CERT,
    PASS("password", "pwd"),
    BOTH;

    private List<String> aliases;

    /**
     * A constant with no arguments gets an empty varargs array rather than null, so CERT and BOTH
     * end up with just their names and PASS ends up with password, pwd and PASS.
     */
    PhantomJSAuthType(String... aliases) {
        if (aliases == null) {
            this.aliases = new ArrayList<>();
        } else {
            this.aliases = new ArrayList<>(Arrays.asList(aliases));
        }
        this.aliases.add(this.toString());
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static PhantomJSAuthType fromString(String s) throws IllegalArgumentException {
        if (s != null && !s.isEmpty()) {
            s = s.toLowerCase();
            for (PhantomJSAuthType c : PhantomJSAuthType.values()) {
                for (String a : c.getAliases()) {
                    // Both sides are lowercased, so "Pwd", "PASSWORD" and "pass" all give PASS.
                    if (a.toLowerCase().equals(s)) {
                        return c;
                    }
                }
            }
        }
        throw new IllegalArgumentException(String.format("PhantomJSAuthType must be %s", StringUtils.join(getAllAliases(), ',')));
    }

    private static List<String> getAllAliases() {
        // A set removes repeated aliases, so the order of the list in the error message is not
        // fixed.
        Set<String> result = new HashSet<>();
        for (PhantomJSAuthType c : PhantomJSAuthType.values()) {
            result.addAll(c.getAliases());
        }
        return new ArrayList<>(result);
    }
}
