/*
 * One-method listener; the contest key tells which contest the refused vote was for.
 */
package com.belsatro.sdk.service.vote;

/**
 * Receives the contest key when a vote is refused because the user is not signed in.
 */
public interface UnAuthorizedVoteListener {
    void onUnAuthorizedVote(String contestKey);
}
