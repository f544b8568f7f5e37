/*
 * Realm record that groups navigation items into one block. It holds the ordered items, a shared
 * style, an orientation string, a pair of highlight colors, and an optional header and footer
 * article. All values come from JSON through Gson, and the getters return them unchanged.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A block of navigation items with its style, header and footer.
 */
public class BelsatroNavigationBlockData extends RealmObject {

    /**
     * Items keep the order of the JSON array; on a managed object the returned list is live.
     */
    @Expose
    @SerializedName("nav_list")
    private RealmList<BelsatroNavigationData> navList;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("orientation")
    private String orientation;

    /**
     * Colors stay the raw strings from the JSON and are not parsed or checked here, so callers
     * must handle null or malformed values.
     */
    @Expose
    @SerializedName("start_highlight_color")
    private String startHighlightColor;

    @Expose
    @SerializedName("end_highlight_color")
    private String endHighlightColor;

    /**
     * The header and footer reuse full article records, so each carries its own content and style.
     */
    @Expose
    @SerializedName("header")
    private BelsatroArticleData header;

    @Expose
    @SerializedName("footer")
    private BelsatroArticleData footer;

    public RealmList<BelsatroNavigationData> getNavList() {
        return navList;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getStartHighlightColor() {
        return startHighlightColor;
    }

    public String getEndHighlightColor() {
        return endHighlightColor;
    }

    public BelsatroArticleData getHeader() {
        return header;
    }

    public BelsatroArticleData getFooter() {
        return footer;
    }
}
