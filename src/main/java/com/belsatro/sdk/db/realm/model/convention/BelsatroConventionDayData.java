/*
 * Holds one day of a convention as read from JSON: an id, a title, texts shown above and below, a
 * start and end time and a style. All of these are reached only through getters.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import java.util.Date;

/**
 * One day of a convention.
 */
public class BelsatroConventionDayData extends RealmObject {

    /**
     * Not a primary key, so Realm does not keep this id unique. BelsatroTimeSlotData holds a day
     * id as a plain string rather than as a Realm link.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("top_text")
    private String topText;

    @Expose
    @SerializedName("bottom_text")
    private String bottomText;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
