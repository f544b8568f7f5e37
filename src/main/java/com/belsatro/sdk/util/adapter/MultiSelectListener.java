/*
 * Asked when an item's selection changes, and may refuse the change.
 */
package com.belsatro.sdk.util.adapter;

public interface MultiSelectListener {
    /**
     * @return true when the selection change was accepted
     */
    boolean onItemSelected(boolean selected, long id);
}
