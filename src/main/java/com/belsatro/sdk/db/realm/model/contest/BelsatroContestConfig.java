/*
 * Describes how a contest runs and is shown: its vote service and mode, participant visibility and
 * ordering, timing, sharing, vote button, confirm and thanks pop-ups, rating, and free, paid,
 * renewed and ad-earned votes. Gson fills each field from its snake_case JSON key, and Realm
 * persists the result with nested configs as linked records. Accessors read and write fields
 * directly; only getFree substitutes a default for a missing value. On a Realm-managed instance
 * the setters must run inside a write transaction, while unmanaged copies can be changed freely.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Date;

public class BelsatroContestConfig extends RealmObject {

    /**
     * Vote service, mode, visibilities and participant order are kept as raw strings. Nothing here
     * checks or limits their values, so any string from the JSON is stored.
     */
    @Expose
    @SerializedName("vote_service")
    private String voteService;

    @Expose
    @SerializedName(value = "mode")
    private String mode;

    @Expose
    @SerializedName(value = "vote_visibility")
    private String voteVisibility;

    @Expose
    @SerializedName(value = "participant_visibility")
    private String participantVisibility;

    /**
     * Boolean flags and int counts fall back to false and 0 when their JSON keys are missing, so
     * an absent key cannot be told apart from an explicit false or 0.
     */
    @Expose
    @SerializedName(value = "is_grid_hidden")
    private boolean isGridHidden;

    @Expose
    @SerializedName(value = "is_randomized")
    private boolean isRandomized;

    @Expose
    @SerializedName("participant_order")
    private String participantOrder;

    @Expose
    @SerializedName(value = "limit_result_amount")
    private int limitResultAmount;

    /**
     * Nested objects such as ordering and participantStyle stay null when their keys are absent;
     * their getters return them as they are, so callers must null-check.
     */
    @Expose
    @SerializedName(value = "ordering")
    private BelsatroContestOrderingData ordering;

    @Expose
    @SerializedName(value = "participant_style")
    private BelsatroStyle participantStyle;

    /**
     * The start, end and voteReveal dates are parsed with whatever date format the Gson instance
     * is configured with; null means the key was missing.
     */
    @Expose
    @SerializedName(value = "start")
    private Date start;

    @Expose
    @SerializedName(value = "end")
    private Date end;

    @Expose
    @SerializedName(value = "vote_reveal")
    private Date voteReveal;

    @Expose
    @SerializedName(value = "share_top_x")
    private int shareTopX;

    @Expose
    @SerializedName(value = "vote_button")
    private BelsatroVoteButtonConfigData voteButton;

    @Expose
    @SerializedName(value = "is_vote_removal_allowed")
    private boolean isVoteRemovalAllowed;

    /**
     * The field name drops the enabled suffix of its JSON key is_anonymous_voting_enabled, so
     * search by the JSON name when tracing this setting.
     */
    @Expose
    @SerializedName(value = "is_anonymous_voting_enabled")
    private boolean isAnonymousVoting;

    /**
     * The JSON keys voting_confirm and voting_thanks map to the PopupData fields. Renaming either
     * field leaves the wire format unchanged, but changing the annotation does not.
     */
    @Expose
    @SerializedName(value = "voting_confirm")
    private BelsatroPopUpVotingConfirmData votingConfirmPopupData;

    @Expose
    @SerializedName(value = "voting_thanks")
    private BelsatroPopUpVotingThanksData votingThanksPopupData;

    /**
     * Free, paid, renewed and ad-earned votes are each a separate nested record, read and set
     * independently.
     */
    @Expose
    @SerializedName(value = "rating")
    private BelsatroRatingConfig rating;

    @Expose
    @SerializedName(value = "free")
    private BelsatroFreeVote free;

    @Expose
    @SerializedName(value = "paid")
    private BelsatroPaidVote paid;

    @Expose
    @SerializedName(value = "renew_free_vote")
    private BelsatroRenewFreeVote renewFreeVote;

    @Expose
    @SerializedName(value = "earn_free_by_ad")
    private BelsatroEarnFreeVote earnFreeByAd;

    public BelsatroEarnFreeVote getEarnFreeByAd() {
        return this.earnFreeByAd;
    }

    public Date getEnd() {
        return this.end;
    }

    // Falls back to a fresh, unsaved default when no free-vote config is set
    public BelsatroFreeVote getFree() {
        // The fallback is created on every call and never assigned to the field, so edits to it
        // are lost unless the caller passes it to setFree. Two calls with no config return
        // different instances.
        return this.free == null ? new BelsatroFreeVote() : this.free;
    }

    public int getLimitResultAmount() {
        return this.limitResultAmount;
    }

    public String getMode() {
        return this.mode;
    }

    public BelsatroContestOrderingData getOrdering() {
        return this.ordering;
    }

    /**
     * Unlike getFree, this returns null when no paid-vote config was received.
     */
    public BelsatroPaidVote getPaid() {
        return this.paid;
    }

    public String getParticipantOrder() {
        return this.participantOrder;
    }

    public BelsatroStyle getParticipantStyle() {
        return this.participantStyle;
    }

    public String getParticipantVisibility() {
        return this.participantVisibility;
    }

    public BelsatroRatingConfig getRating() {
        return this.rating;
    }

    public BelsatroRenewFreeVote getRenewFreeVote() {
        return this.renewFreeVote;
    }

    public int getShareTopX() {
        return this.shareTopX;
    }

    public Date getStart() {
        return this.start;
    }

    public BelsatroVoteButtonConfigData getVoteButton() {
        return this.voteButton;
    }

    public Date getVoteReveal() {
        return this.voteReveal;
    }

    public String getVoteService() {
        return this.voteService;
    }

    public String getVoteVisibility() {
        return this.voteVisibility;
    }

    public BelsatroPopUpVotingConfirmData getVotingConfirmPopupData() {
        return this.votingConfirmPopupData;
    }

    public BelsatroPopUpVotingThanksData getVotingThanksPopupData() {
        return this.votingThanksPopupData;
    }

    public boolean isAnonymousVoting() {
        return this.isAnonymousVoting;
    }

    public boolean isGridHidden() {
        return this.isGridHidden;
    }

    public boolean isRandomized() {
        return this.isRandomized;
    }

    public boolean isVoteRemovalAllowed() {
        return this.isVoteRemovalAllowed;
    }

    public void setAnonymousVoting(boolean anonymousVoting) {
        this.isAnonymousVoting = anonymousVoting;
    }

    public void setEarnFreeByAd(BelsatroEarnFreeVote earnFreeByAd) {
        this.earnFreeByAd = earnFreeByAd;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * Passing null here makes getFree hand out a new default again rather than null.
     */
    public void setFree(BelsatroFreeVote free) {
        this.free = free;
    }

    public void setGridHidden(boolean gridHidden) {
        isGridHidden = gridHidden;
    }

    public void setLimitResultAmount(int limitResultAmount) {
        this.limitResultAmount = limitResultAmount;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setOrdering(BelsatroContestOrderingData ordering) {
        this.ordering = ordering;
    }

    public void setPaid(BelsatroPaidVote paid) {
        this.paid = paid;
    }

    public void setParticipantOrder(String participantOrder) {
        this.participantOrder = participantOrder;
    }

    public void setParticipantStyle(BelsatroStyle participantStyle) {
        this.participantStyle = participantStyle;
    }

    public void setParticipantVisibility(String participantVisibility) {
        this.participantVisibility = participantVisibility;
    }

    public void setRandomized(boolean randomized) {
        isRandomized = randomized;
    }

    public void setRating(BelsatroRatingConfig rating) {
        this.rating = rating;
    }

    public void setRenewFreeVote(BelsatroRenewFreeVote renewFreeVote) {
        this.renewFreeVote = renewFreeVote;
    }

    public void setShareTopX(int shareTopX) {
        this.shareTopX = shareTopX;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setVoteButton(BelsatroVoteButtonConfigData voteButton) {
        this.voteButton = voteButton;
    }

    public void setVoteRemovalAllowed(boolean voteRemovalAllowed) {
        isVoteRemovalAllowed = voteRemovalAllowed;
    }

    public void setVoteReveal(Date voteReveal) {
        this.voteReveal = voteReveal;
    }

    public void setVoteService(String voteService) {
        this.voteService = voteService;
    }

    public void setVoteVisibility(String voteVisibility) {
        this.voteVisibility = voteVisibility;
    }

    public void setVotingConfirmPopupData(BelsatroPopUpVotingConfirmData votingConfirmPopupData) {
        this.votingConfirmPopupData = votingConfirmPopupData;
    }

    public void setVotingThanksPopupData(BelsatroPopUpVotingThanksData votingThanksPopupData) {
        this.votingThanksPopupData = votingThanksPopupData;
    }
}
