/*
 * Holds one Gson-mapped record with id, scheme, host and regex strings and a nested action object,
 * each read from the JSON key in its SerializedName and marked with Expose for builders that skip
 * unmarked fields.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebInterceptData {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("scheme")
    @Expose
    private String scheme;

    @SerializedName("host")
    @Expose
    private String host;

    @SerializedName("regex")
    @Expose
    private String regex;

    /**
     * Deserialized as a nested object; it stays null when the JSON has no "action" key, so callers
     * of getAction must allow for null.
     */
    @SerializedName("action")
    @Expose
    private WebInterceptActionData action;

    public WebInterceptActionData getAction() {
        return action;
    }

    public String getHost() {
        return host;
    }

    public String getId() {
        return id;
    }

    public String getRegex() {
        return regex;
    }

    public String getScheme() {
        return scheme;
    }

    public void setAction(WebInterceptActionData action) {
        this.action = action;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
