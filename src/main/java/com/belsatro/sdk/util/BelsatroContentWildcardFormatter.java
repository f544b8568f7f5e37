/*
 * Replaces {key} placeholders in text with values from Wildcard callbacks. Each callback is called
 * every time format runs, so values are read late. Subclasses fill the wildcards map directly.
 */
package com.belsatro.sdk.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class BelsatroContentWildcardFormatter {

    protected final Map<String, Wildcard> wildcards = new HashMap<>();

    private static String addCurlyAndEscape(String key) {
        if (key == null) {
            return null;
        }
        // The braces are escaped for the regex, but the key itself is not quoted. For example,
        // "price" becomes the pattern \{price\}.
        return "\\{" + key + "\\}";
    }

    public static String replaceWildcards(String source, Map<String, Wildcard> wildcardMap) {
        if (source == null) {
            return null;
        }
        for (Map.Entry<String, Wildcard> entry : wildcardMap.entrySet()) {
            final String annot = entry.getValue().get();
            // quoteReplacement keeps $ and \ in values literal, and a null value removes the
            // placeholder. HashMap order is unspecified, so if one value contains another
            // placeholder, that placeholder may or may not be replaced.
            source = source.replaceAll(addCurlyAndEscape(entry.getKey()), (annot != null) ? Matcher.quoteReplacement(annot) : "");
        }
        return source;
    }

    public BelsatroContentWildcardFormatter addTemplate(String key, String replace) {
        // The replacement string is captured now and returned unchanged on each format.
        wildcards.put(key, () -> replace);
        return this;
    }

    public String format(String source) {
        return replaceWildcards(source, wildcards);
    }

    public interface Wildcard {
        String get();

    }
}
