/*
 * Persisted contest record that Realm stores and Gson fills from JSON, plus the rules that turn
 * its config into runtime answers. Loading goes through getContest, which looks up the contest and
 * its vote count by the same key and either links them inside a write transaction or returns
 * detached copies. The state, vote-limit, visibility and renew checks all read the config through
 * getContestConfig, which substitutes an empty config when none is stored, and compare dates
 * against BelsatroUtil.time().getDateNow(). Every public getter and setter goes through a
 * realmGet$/realmSet$ pair, which Realm's generated proxy overrides on managed objects.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;


import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroContestDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.json.JSONObject;

public class BelsatroContestData extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface,
        com_belsatro_sdk_db_realm_model_contest_BelsatroContestDataRealmProxyInterface {

    /**
     * Lifecycle label for a contest, with value holding the lowercase string form. getContestState
     * never returns SETUP, so that constant is only reachable from other code.
     */
    public enum ContestState {
        RUNNING("running"),
        FINISHED("finished"),
        ANNOUNCED("announced"),
        SETUP("setup");

        public final String value;

        ContestState(String value) {
            this.value = value;
        }

        /**
         * Derives the state from dates in a fixed order. A future start wins over everything, so a
         * contest whose start is tomorrow and whose end was yesterday is ANNOUNCED. A past end
         * then gives FINISHED, and only after that is isRunning asked. With neither start nor end
         * the result is RUNNING, because isRunning treats a missing end as open.
         */
        public static ContestState getContestState(BelsatroContestData contest) {
            Date now = BelsatroUtil.time().getDateNow();
            Date start = contest.getContestConfig().getStart();
            Date end = contest.getContestConfig().getEnd();
            if (start != null && start.after(now)) {
                return ANNOUNCED;
            } else if (end != null && end.before(now)) {
                return FINISHED;
            } else if (contest.isRunning()) {
                return RUNNING;
            } else {
                // Reached when the end is neither before nor after the current time, for example
                // an end equal to now to the millisecond, because isRunning then returns false.
                return FINISHED;
            }
        }
    }

    /**
     * String values expected in contest_type. The nested annotation has SOURCE retention and no
     * members, so it only marks intended use for tooling and is absent from the class files.
     */
    public static class ContestType {
        @Retention(RetentionPolicy.SOURCE)
        public @interface BelsatroContestType {}
        public static final String PARTICIPATE = "participate";
        public static final String VOTE_ONLY = "voteonly";
        public static final String RATING = "rating";
        public static final String SUB_RATING = "sub_rating";
        public static final String ORDERING = "ordering";
    }

    /**
     * Raw vote_visibility strings that isVotesHidden switches on. The constant names differ from
     * their values: HIDDEN is "never", SHOW is "always" and HIDDEN_UNTIL_VOTE is "after_vote".
     */
    public static class ContestVisibility {
        public static final String HIDDEN = "never";
        public static final String SHOW = "always";
        public static final String UNTIL_REVEAL = "until_reveal";
        public static final String HIDDEN_UNTIL_END = "hidden_until_end";
        public static final String HIDDEN_UNTIL_VOTE = "after_vote";
    }

    /**
     * Loads a contest by primary key and attaches the VoteCountData that has the same key. Returns
     * null when no contest matches.
     */
    public static BelsatroContestData getContest(Realm realm, String contestKey) {
        BelsatroContestData contestData = RealmQueryHelper.findFirstByField(realm, BelsatroContestData.class, "key", contestKey);
        if (contestData != null) {
            com.belsatro.sdk.db.realm.model.contest.VoteCountData voteCountData = RealmQueryHelper.findFirstByField(realm, com.belsatro.sdk.db.realm.model.contest.VoteCountData.class, "key", contestKey);
            // Realm only allows a managed object to be changed inside a write transaction. Here
            // the link is therefore written into the stored contest, and it is set to null when no
            // vote count exists.
            if (realm.isInTransaction()) {
                contestData.setVoteCountData(voteCountData);
            } else {
                // Outside a transaction the contest is detached first, so the vote count can be
                // set on the copy without writing to the database. The returned object no longer
                // follows later Realm updates.
                contestData = realm.copyFromRealm(contestData);
                if (voteCountData != null) {
                    contestData.setVoteCountData(realm.copyFromRealm(voteCountData));
                }
            }
        }
        return contestData;
    }

    /**
     * Primary key. Both lookups in getContest match on this value.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("veri")
    private String veri;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("shop_key")
    private String shopKey;

    @Expose
    @SerializedName("contest_type")
    private String contestType;

    private Date internalUpdateTime;

    private Date firebaseDataUpdate;

    @Expose
    @SerializedName("share")
    private BelsatroShareSettings share;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    @Expose
    @SerializedName("info")
    private BelsatroArticleData info;

    @Expose
    @SerializedName("contest_config")
    private BelsatroContestConfig contestConfig;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    @Expose
    @SerializedName("participant_count")
    private long participantCount;

    /**
     * Vote tally, not read from JSON. getContest fills it from the VoteCountData row with the same
     * key.
     */
    private com.belsatro.sdk.db.realm.model.contest.VoteCountData voteCountData;

    /**
     * Never returns null. When nothing is linked, it builds a VoteCountData from the contest key,
     * passed as both arguments, and does not store it on this contest.
     */
    public com.belsatro.sdk.db.realm.model.contest.VoteCountData getVoteCountData() {
        return realmGet$voteCountData() != null ? realmGet$voteCountData() : com.belsatro.sdk.db.realm.model.contest.VoteCountData.create(realmGet$key(), realmGet$key());
    }

    /**
     * Each of the four limit getters returns 0 when the free or paid section is missing from the
     * config. They differ only in which section they read and whether they read the contest-wide
     * or the per-participant limit.
     */
    public int getMaxFreeVotesInContest() {
        BelsatroFreeVote freeVote = getContestConfig().getFree();
        if (freeVote == null) return 0;
        return freeVote.getMaxContest();
    }

    public int getMaxPaidVotesInContest() {
        BelsatroPaidVote paidVote = getContestConfig().getPaid();
        if (paidVote == null) return 0;
        return paidVote.getMaxContest();
    }

    public int getMaxFreeVotesPerParticipant() {
        BelsatroFreeVote freeVote = getContestConfig().getFree();
        if (freeVote == null) return 0;
        return freeVote.getMaxParticipant();
    }

    public int getMaxPaidVotesPerParticipant() {
        BelsatroPaidVote paidVote = getContestConfig().getPaid();
        if (paidVote == null) return 0;
        return paidVote.getMaxParticipant();
    }

    /**
     * With an end date the contest runs only while that end lies strictly after now. Without one,
     * it counts as running indefinitely.
     */
    public boolean isRunning() {
        // Always passes; only the end date decides whether the contest is running
        if (!ContestState.RUNNING.value.equals("running")) return false;
        Date end = getContestConfig().getEnd();
        Date now = BelsatroUtil.time().getDateNow();
        if (end != null) {
            return end.after(now);
        } else {
            return true;
        }
    }

    /**
     * Paid voting needs a paid section, a contest-wide paid limit other than 0 and a non-empty
     * shop key. For example, maxContest 10 with an empty shop key still gives false.
     */
    public boolean isPaidVoteAllowed() {
        BelsatroPaidVote paidVote = getContestConfig().getPaid();
        if (paidVote == null) return false;
        return paidVote.getMaxContest() != 0 && !CTextUtils.isEmpty(getShopKey());
    }

    public boolean isRemoveVoteAllowed() {
        return getContestConfig().isVoteRemovalAllowed();
    }

    /**
     * Decides from the vote_visibility string whether vote counts are hidden. An empty or
     * unrecognised value shows them.
     */
    public boolean isVotesHidden() {
        BelsatroContestConfig config = getContestConfig();
        String visibility = config.getVoteVisibility();
        if (!CTextUtils.isEmpty(visibility)) {
            switch (visibility) {
                // Hidden while the contest runs, and shown once it has ended.
                case ContestVisibility.HIDDEN_UNTIL_END:
                    return isRunning();
                case ContestVisibility.HIDDEN_UNTIL_VOTE:
                    // Reads the raw link rather than getVoteCountData. A contest loaded without
                    // vote data therefore counts as not voted and stays hidden while running.
                    boolean hasVoted = false;
                    if (realmGet$voteCountData() != null) {
                        hasVoted = realmGet$voteCountData().hasVoted();
                    }
                    return isRunning() && !hasVoted;
                case ContestVisibility.HIDDEN:
                    return true;
                case ContestVisibility.UNTIL_REVEAL:
                    // Hidden until the reveal date passes, regardless of whether the contest is
                    // still running.
                    Date reveal = config.getVoteReveal();
                    if (reveal != null) {
                        Date now = BelsatroUtil.time().getDateNow();
                        return reveal.after(now);
                    }
                    // without a reveal date the votes are shown
                case ContestVisibility.SHOW:
                    return false;
            }
        }
        return false;
    }

    /**
     * Because && binds tighter than ||, renewal is on when free votes and a renew section both
     * exist and either the cooldown is positive or a time is set with daysBetween above 0. For
     * example, cooldown 0 with a time and daysBetween 1 gives true, and cooldown 0 with no time
     * gives false.
     */
    public boolean isRenewEnabled() {
        return getContestConfig().getFree() != null
                && getContestConfig().getRenewFreeVote() != null &&
                (getContestConfig().getRenewFreeVote().getCooldown() > 0
                        || getContestConfig().getRenewFreeVote().getTime() != null && getContestConfig().getRenewFreeVote().getDaysBetween() > 0
                );
    }

    /**
     * Falls back to "default" only when there is no style. A style whose modifier is null yields
     * null.
     */
    public String getSkinType() {
        if (realmGet$style() != null) {
            return realmGet$style().getModifier();
        }
        return "default";
    }

    /**
     * On a Realm proxy subclass the object context is injected first, as Realm-generated
     * constructors do, before the realmSet$ call runs. Every new instance then gets
     * internalUpdateTime set to now.
     */
    public BelsatroContestData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$internalUpdateTime(BelsatroUtil.time().getDateNow());
    }

    /**
     * Both overloads delegate to the shared image utility with this contest as the
     * ImageIdentifierInterface source. The second overload also passes the requested size.
     */
    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize ratio) {
        return BelsatroUtil.image().getImageChooser(this, ratio);
    }

    public BelsatroArticleData getArticle() {
        return realmGet$article();
    }

    /**
     * Never returns null. A missing config becomes a new, unsaved BelsatroContestConfig, so the
     * checks above need no null test, but changes made to that fallback are not kept on the
     * contest.
     */
    public BelsatroContestConfig getContestConfig() {
        return realmGet$contestConfig() == null ? new BelsatroContestConfig() : realmGet$contestConfig();
    }

    public String getContestType() {
        return realmGet$contestType();
    }

    public Date getCreated() {
        return realmGet$created();
    }

    /**
     * Unwraps the stored custom data to JSON, or returns null when none is stored.
     */
    public JSONObject getCustomData() {
        return realmGet$customData() != null ? realmGet$customData().getJSON() : null;
    }

    public Date getFirebaseDataUpdate() {
        return realmGet$firebaseDataUpdate();
    }

    @Override
    public BelsatroImageData getImage() {
        return realmGet$image();
    }

    public BelsatroArticleData getInfo() {
        return realmGet$info();
    }

    @Override
    public Date getInternalUpdateTime() {
        return realmGet$internalUpdateTime();
    }

    public String getKey() {
        return realmGet$key();
    }

    public long getParticipantCount() {
        return realmGet$participantCount();
    }

    public BelsatroShareSettings getShare() {
        return realmGet$share();
    }

    public String getShopKey() {
        return realmGet$shopKey();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getText() {
        return realmGet$text();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public Date getUpdated() {
        return realmGet$updated();
    }

    public String getVeri() {
        return realmGet$veri();
    }

    public BelsatroVideoData getVideo() {
        return realmGet$video();
    }

    public void setArticle(BelsatroArticleData article) {
        realmSet$article(article);
    }

    public void setContestConfig(BelsatroContestConfig config) {
        realmSet$contestConfig(config);
    }

    public void setContestType(String contestType) {
        realmSet$contestType(contestType);
    }

    public void setCreated(Date created) {
        realmSet$created(created);
    }

    public void setCustomData(BelsatroCustomData customData) {
        realmSet$customData(customData);
    }

    public void setFirebaseDataUpdate(Date firebaseDataUpdate) {
        realmSet$firebaseDataUpdate(firebaseDataUpdate);
    }

    public void setImage(BelsatroImageData imageData) {
        realmSet$image(imageData);
    }

    public void setInfo(BelsatroArticleData info) {
        realmSet$info(info);
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        realmSet$internalUpdateTime(internalUpdateTime);
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    public void setParticipantCount(long participantCount) {
        realmSet$participantCount(participantCount);
    }

    public void setShare(BelsatroShareSettings share) {
        realmSet$share(share);
    }

    public void setShopKey(String shopKey) {
        realmSet$shopKey(shopKey);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setText(String text) {
        realmSet$text(text);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setUpdated(Date updated) {
        realmSet$updated(updated);
    }

    public void setVeri(String veri) {
        realmSet$veri(veri);
    }

    public void setVideo(BelsatroVideoData video) {
        realmSet$video(video);
    }

    public void setVoteCountData(com.belsatro.sdk.db.realm.model.contest.VoteCountData voteCountData) {
        realmSet$voteCountData(voteCountData);
    }

    /**
     * Key of the contest image for ImageIdentifierInterface, or null when there is no image.
     */
    @Override
    public String getImageKey() {
        return getImage() != null ? getImage().getKey() : null;
    }

    /**
     * On an unmanaged object these proxy-interface accessors read and write the plain fields. On a
     * managed one, Realm's generated subclass overrides them to access the database, which is why
     * the public accessors never touch the fields directly.
     */
    @Override
    public BelsatroArticleData realmGet$article() {
        return article;
    }

    @Override
    public BelsatroContestConfig realmGet$contestConfig() {
        return contestConfig;
    }

    @Override
    public String realmGet$contestType() {
        return contestType;
    }

    @Override
    public Date realmGet$created() {
        return created;
    }

    @Override
    public BelsatroCustomData realmGet$customData() {
        return customData;
    }

    @Override
    public Date realmGet$firebaseDataUpdate() {
        return firebaseDataUpdate;
    }

    @Override
    public BelsatroImageData realmGet$image() {
        return image;
    }

    @Override
    public BelsatroArticleData realmGet$info() {
        return info;
    }

    @Override
    public Date realmGet$internalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public long realmGet$participantCount() {
        return participantCount;
    }

    @Override
    public BelsatroShareSettings realmGet$share() {
        return share;
    }

    @Override
    public String realmGet$shopKey() {
        return shopKey;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public Date realmGet$updated() {
        return updated;
    }

    @Override
    public String realmGet$veri() {
        return veri;
    }

    @Override
    public BelsatroVideoData realmGet$video() {
        return video;
    }

    @Override
    public com.belsatro.sdk.db.realm.model.contest.VoteCountData realmGet$voteCountData() {
        return voteCountData;
    }

    @Override
    public void realmSet$article(BelsatroArticleData article) {
        this.article = article;
    }

    @Override
    public void realmSet$contestConfig(BelsatroContestConfig contestConfig) {
        this.contestConfig = contestConfig;
    }

    @Override
    public void realmSet$contestType(String contestType) {
        this.contestType = contestType;
    }

    @Override
    public void realmSet$created(Date created) {
        this.created = created;
    }

    @Override
    public void realmSet$customData(BelsatroCustomData customData) {
        this.customData = customData;
    }

    @Override
    public void realmSet$firebaseDataUpdate(Date firebaseDataUpdate) {
        this.firebaseDataUpdate = firebaseDataUpdate;
    }

    @Override
    public void realmSet$image(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public void realmSet$info(BelsatroArticleData info) {
        this.info = info;
    }

    @Override
    public void realmSet$internalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    /**
     * Set the key before the object is stored, because Realm refuses to change the primary key of
     * a managed object.
     */
    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$participantCount(long participantCount) {
        this.participantCount = participantCount;
    }

    @Override
    public void realmSet$share(BelsatroShareSettings share) {
        this.share = share;
    }

    @Override
    public void realmSet$shopKey(String shopKey) {
        this.shopKey = shopKey;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$updated(Date updated) {
        this.updated = updated;
    }

    @Override
    public void realmSet$veri(String veri) {
        this.veri = veri;
    }

    @Override
    public void realmSet$video(BelsatroVideoData video) {
        this.video = video;
    }

    /**
     * Writes only the link. getContest is where it is paired with the contest that has the same
     * key.
     */
    @Override
    public void realmSet$voteCountData(com.belsatro.sdk.db.realm.model.contest.VoteCountData voteCountData) {
        this.voteCountData = voteCountData;
    }

}
