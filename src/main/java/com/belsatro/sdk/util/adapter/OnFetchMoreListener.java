/*
 * Asked to load more items, given the token of the next page.
 */
package com.belsatro.sdk.util.adapter;

public interface OnFetchMoreListener {
    void onFetchMore(String nextToken);
}
