/*
 * getNextPageKey gives the key of the following page, and createNextPageRequest turns that key
 * into a new request of the same kind.
 */
package com.belsatro.sdk.service.web.request;

/**
 * A request whose answer may go on in further pages.
 */
public interface NextPageRequest<S, F> {
    BaseBelsatroRequest<S, F> createNextPageRequest(String nextPageKey);

    String getNextPageKey();
}
