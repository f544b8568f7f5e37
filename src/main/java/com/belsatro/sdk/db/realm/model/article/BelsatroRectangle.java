/*
 * Realm record of four side values in dp, used by styles for corner radii, margin and padding.
 * Unlike the other style records it has setters, so a side can change after parsing.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * Four side values, in dp.
 */
public class BelsatroRectangle extends RealmObject {

    /**
     * A side that is omitted from the JSON reads 0.
     */
    @Expose
    @SerializedName("top")
    private int top;

    @Expose
    @SerializedName("left")
    private int left;

    @Expose
    @SerializedName("right")
    private int right;

    @Expose
    @SerializedName("bottom")
    private int bottom;

    public int getTop() {
        return top;
    }

    /**
     * On a managed object, these setters need a Realm write transaction.
     */
    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
