/*
 * Immutable row description; getID and getTypeID return the public id and type fields, so either
 * form works.
 */
package com.belsatro.sdk.util.adapter;

/**
 * One row of AdvancedAbstractAdapter: the item's string id, its view type and whether it is a
 * header row.
 */
public class AdapterItem {
    public final String id;
    public final int type;
    public final boolean isHeader;

    public AdapterItem(String id, int type, boolean isHeader) {
        this.id = id;
        this.type = type;
        this.isHeader = isHeader;
    }

    public String getID() {
        return id;
    }

    public int getTypeID() {
        return type;
    }
}
