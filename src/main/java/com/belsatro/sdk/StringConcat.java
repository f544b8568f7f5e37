/*
 * Joins three strings into one with a single StringBuilder.
 */
package com.belsatro.sdk;

public abstract class StringConcat {
    public static String concat(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3).toString();
    }
}
