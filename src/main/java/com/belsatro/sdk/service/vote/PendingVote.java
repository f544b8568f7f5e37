/*
 * Holds one vote that has not been submitted yet. Five identifying strings are fixed at
 * construction. The free and paid vote counts, the optional sub-ratings, the waiting-for-submit
 * flag and the two callbacks stay mutable and are changed only through setters.
 */
package com.belsatro.sdk.service.vote;

import java.util.Map;

class PendingVote {
    private final String uuid, contestKey, participantKey, type, veri;
    /**
     * Null until setSubRatings is called; the map reference given there is stored and returned as
     * is, so changes made by the caller show through getSubRatings.
     */
    private Map<String, Integer> subRatings;
    /**
     * Both counts start at zero and the setters accept any int, including negatives, without
     * checks.
     */
    private int freeVoteCount = 0, paidVoteCount = 0;
    /**
     * Defaults to false until setWaitingSubmit(true) is called.
     */
    private boolean isWaitingSubmit;
    private VoteErrorListener errorListener;
    private VoteListener voteListener;

    public PendingVote(String uuid, String contestKey, String participantKey, String type, String veri) {
        this.uuid = uuid;
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.type = type;
        this.veri = veri;
    }

    //<editor-fold desc="Getters and setters">
    public String getContestKey() {
        return contestKey;
    }

    public VoteErrorListener getErrorListener() {
        return errorListener;
    }

    public int getFreeVotes() {
        return freeVoteCount;
    }

    public int getPaidVotes() {
        return paidVoteCount;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public Map<String, Integer> getSubRatings() {
        return subRatings;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVeri() {
        return veri;
    }

    public VoteListener getVoteListener() {
        return voteListener;
    }

    public boolean isWaitingSubmit() {
        return isWaitingSubmit;
    }

    public void setErrorListener(VoteErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setFreeVotes(int freeVoteCount) {
        this.freeVoteCount = freeVoteCount;
    }

    public void setPaidVotes(int paidVoteCount) {
        this.paidVoteCount = paidVoteCount;
    }

    public void setSubRatings(Map<String, Integer> subRatings) {
        this.subRatings = subRatings;
    }

    public void setVoteListener(VoteListener voteListener) {
        this.voteListener = voteListener;
    }

    public void setWaitingSubmit(boolean waitingSubmit) {
        isWaitingSubmit = waitingSubmit;
    }
    //</editor-fold>
}
