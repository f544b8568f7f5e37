/*
 * String checks that treat null and empty alike. isContains needs both strings non-empty, and
 * isSame treats two nulls as equal.
 */
package com.belsatro.sdk.util;

public class CTextUtils {
    
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isContains(String part, String full) {
        return !isEmpty(full) && !isEmpty(part) && full.contains(part);
    }

    public static boolean isSame(String string1, String string2) {
        if (string1 == null && string2 == null) return true;
        return string1 != null && string1.equals(string2);
    }

    public static boolean isWhitespaceString(String toBeValidated) {
        // Unlike the others, this throws NullPointerException on null. It returns true for "" and
        // for strings made only of whitespace.
        return toBeValidated.matches("\\s*");
    }

}
