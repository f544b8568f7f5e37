/*
 * Image sizes, each carrying its lowercase param string.
 */
package com.belsatro.sdk.util.image;

public enum BelsatroImageSize {
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large");

    public final String param;

    BelsatroImageSize(String param) {
        this.param = param;
    }
}
