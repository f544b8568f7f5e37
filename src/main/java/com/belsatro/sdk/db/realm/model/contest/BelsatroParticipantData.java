/*
 * Stores a contest participant as a Realm object filled from JSON by Gson, and joins it at read
 * time with the VoteCountData row that shares its key. The two static lookups find participants by
 * key or by contestKey and pair each one with its vote counts. Inside a write transaction they
 * attach the counts to the live object; otherwise they return detached copies. Accessors forward
 * to realmGet$/realmSet$ methods, which a managed Realm proxy overrides to reach the database.
 * Image lookups are delegated to BelsatroUtil.image() through ImageIdentifierInterface, and
 * internalUpdateTime serves DataUpdateInterface.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.belsatro.sdk.RealmQueryHelper;


import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroParticipantDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BelsatroParticipantData extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface,
        com_belsatro_sdk_db_realm_model_contest_BelsatroParticipantDataRealmProxyInterface {

    private final static String TAG = "C-ParticipantData";

    /**
     * Returns null for a null key or when no participant has that key. Otherwise it returns the
     * participant with voteCountData set to the VoteCountData found under the same key, which may
     * be null. Inside a write transaction the live managed object comes back and the link is
     * written to the database. Outside one, the result and its nested vote data are unmanaged
     * copies that stay usable after the Realm closes and can be changed without a transaction.
     */
    public static BelsatroParticipantData getContestParticipant(Realm realm, String participantKey) {
        if(participantKey == null) return null;

        BelsatroParticipantData participant = RealmQueryHelper.findFirstByField(
                realm, BelsatroParticipantData.class, "key", participantKey);

        if(participant == null) return null;

        // Vote counts are a separate object paired by key: a participant with key "p7" takes the
        // VoteCountData whose key is also "p7".
        VoteCountData voteCountData = RealmQueryHelper.findFirstByField(
                realm, VoteCountData.class, "key", participantKey);

        // Setting a link on a managed object is allowed only inside a write transaction, so here
        // the join is stored in the database rather than on a copy; a missing VoteCountData writes
        // a null link.
        if(realm.isInTransaction()) {
            participant.setVoteCountData(voteCountData);
            return participant;
        }

        // Outside a transaction a managed object cannot be modified, so the participant is first
        // detached and the counts are attached to the copy only.
        participant = realm.copyFromRealm(participant);
        if(voteCountData != null) {
            voteCountData = voteCountData.isManaged() ? realm.copyFromRealm(voteCountData) : voteCountData;
            BelsatroMyVotes myVotes = voteCountData.getMyVotes();
            // The nested myVotes object is detached separately when it is still managed, so the
            // returned graph holds no live Realm objects.
            if(myVotes.isManaged()) {
                myVotes = realm.copyFromRealm(myVotes);
                voteCountData.setMyVotes(myVotes);
            }
            participant.setVoteCountData(voteCountData);
        }
        return participant;
    }

    /**
     * Returns every participant whose contestKey equals the given key, in the requested order,
     * each paired with its VoteCountData as in getContestParticipant. The result is a new
     * ArrayList whose elements are all unmanaged.
     */
    public static List<BelsatroParticipantData> getContestParticipants(
            Realm realm, String contestKey, FetchContestParticipants.ParticipantOrder participantOrder){

        RealmResults<BelsatroParticipantData> participants;
        RealmQuery<BelsatroParticipantData> participantQuery =
                realm.where(BelsatroParticipantData.class).equalTo("contestKey", contestKey);

        // Every sort is descending: newest created first, highest total or own vote count first,
        // or highest running number first. The vote sorts follow the voteCountData link as
        // currently stored on each row, not the map built below.
        if(participantOrder != null) {
            switch (participantOrder) {
                case CONTEST_PARTICIPATION_TIME:
                    participants = participantQuery.sort("created", Sort.DESCENDING).findAll();
                    break;
                case HIGHEST_RATED:
                    participants = participantQuery.sort("voteCountData.totalVoteCount", Sort.DESCENDING).findAll();
                    break;
                case MY_HIGHEST_RATED:
                    participants = participantQuery.sort("voteCountData.myVotes.totalCount", Sort.DESCENDING).findAll();
                    break;
                case RUNNING_NUMBER:
                    participants = participantQuery.sort("runningNumber", Sort.DESCENDING).findAll();
                    break;
                default:
                    // Any other order value falls back to the same total-vote sort as
                    // HIGHEST_RATED.
                    participants = participantQuery.sort("voteCountData.totalVoteCount", Sort.DESCENDING).findAll();
                    break;
            }
        } else {
            // With no order, the results keep Realm's own order.
            participants = participantQuery.findAll();
        }

        List<BelsatroParticipantData> participantsCopy = new ArrayList<>();

        // No matching participants gives an empty, modifiable list, and the vote-count query is
        // skipped.
        if(participants == null || participants.isEmpty()) {
            return participantsCopy;
        }

        RealmResults<VoteCountData> voteCounts =
                realm.where(VoteCountData.class).equalTo("contestKey", contestKey).findAll();

        // One query for the whole contest replaces a lookup per participant; if two VoteCountData
        // rows share a key, the one iterated last wins.
        Map<String, VoteCountData> voteCountDataMap = new HashMap<>();
        for(VoteCountData data : voteCounts) {
            voteCountDataMap.put(data.getKey(), data);
        }

        for(BelsatroParticipantData participant : participants) {
            VoteCountData voteCountData = voteCountDataMap.get(participant.getKey());
            // In a transaction the link is stored on the managed row, including null when no
            // counts exist, which clears any earlier link.
            if(realm.isInTransaction()) {
                participant.setVoteCountData(voteCountData);
            } else {
                participant = realm.copyFromRealm(participant);
                if(voteCountData != null) {
                    voteCountData = voteCountData.isManaged() ? realm.copyFromRealm(voteCountData) : voteCountData;
                    BelsatroMyVotes myVotes = voteCountData.getMyVotes();
                    if(myVotes.isManaged()) {
                        myVotes = realm.copyFromRealm(myVotes);
                        voteCountData.setMyVotes(myVotes);
                    }
                    participant.setVoteCountData(voteCountData);
                }
            }

            // Only the transaction branch leaves the participant managed, so copying it here makes
            // both branches return detached objects, kept in the order of the query.
            if(participant.isManaged()) {
                participant = realm.copyFromRealm(participant);
            }
            participantsCopy.add(participant);
        }

        return participantsCopy;
    }

    /**
     * @return a list of subParticipants, empty when none are set
     */
    public RealmList<BelsatroSubParticipant> getAlts() {
        // The empty list returned for a null value is not stored on the participant, so items
        // added to it are lost.
        return realmGet$alts() == null ? new RealmList<>() : realmGet$alts();
    }

    public String getArticleKey() {
        return realmGet$articleKey();
    }

    public String getContestKey() {
        return realmGet$contestKey();
    }

    public Date getCreated() {
        return realmGet$created();
    }

    public BelsatroCustomData getCustomData() {
        return realmGet$customData();
    }

    public String getDescription() {
        return realmGet$description();
    }

    @Override
    public BelsatroImageData getImage() {
        return realmGet$image();
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize belsatroImageSize) {
        // Both image chooser overloads hand this participant to BelsatroUtil.image(); this
        // overload also passes the requested size along.
        return BelsatroUtil.image().getImageChooser(this, belsatroImageSize);
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public String getImageKey() {
        // Null when no image is set; otherwise the image's own key.
        return getImage() != null ? getImage().getKey() : null;
    }

    @Override
    public Date getInternalUpdateTime() {
        return realmGet$internalUpdateTime();
    }

    public String getKey() {
        return realmGet$key();
    }

    public String getNumberString() {
        return realmGet$numberString();
    }

    public int getRunningNumber() {
        return realmGet$runningNumber();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public Date getUpdated() {
        return realmGet$updated();
    }

    public BelsatroVideoData getVideo() {
        return realmGet$video();
    }

    public VoteCountData getVoteCountData() {
        // With no stored link, this builds a fresh object from VoteCountData.create using this
        // participant's key and contestKey. It is not saved, so each such call returns a new
        // instance and changes to it do not persist.
        if(realmGet$voteCountData() != null) {
            return realmGet$voteCountData();
        }
        return VoteCountData.create(realmGet$key(), realmGet$contestKey());
    }

    public BelsatroPopUpVotingThanksData getVotingThanksPopupData() {
        return realmGet$votingThanksPopupData();
    }

    public void setAlts(RealmList<BelsatroSubParticipant> altList) {
        realmSet$alts(altList);
    }

    public void setArticleKey(String articleKey) {
        realmSet$articleKey(articleKey);
    }

    public void setContestKey(String contestId) {
        realmSet$contestKey(contestId);
    }

    public void setCreated(Date created) {
        realmSet$created(created);
    }

    public void setCustomData(BelsatroCustomData customData) {
        realmSet$customData(customData);
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public void setImage(BelsatroImageData image) {
        realmSet$image(image);
    }

    @Override
    public void setInternalUpdateTime(Date updateTime) {
        realmSet$internalUpdateTime(updateTime);
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    public void setNumberString(String numberString) {
        realmSet$numberString(numberString);
    }

    public void setRunningNumber(int runningNumber) {
        realmSet$runningNumber(runningNumber);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setUpdated(Date updated) {
        realmSet$updated(updated);
    }

    public void setVideo(BelsatroVideoData video) {
        realmSet$video(video);
    }

    /**
     * On a managed object this needs an open write transaction, which is why the static lookups
     * choose between the managed object and a detached copy before calling it.
     */
    public void setVoteCountData(VoteCountData voteCountData) {
        realmSet$voteCountData(voteCountData);
    }

    public void setVotingThanksPopupData(BelsatroPopUpVotingThanksData votingThanksPopupData) {
        realmSet$votingThanksPopupData(votingThanksPopupData);
    }

    /**
     * A managed proxy overrides this and the other realmGet$/realmSet$ methods to reach the
     * database, so code outside should read through the public getters rather than the fields.
     */
    @Override
    public RealmList<BelsatroSubParticipant> realmGet$alts() {
        return alts;
    }

    @Override
    public String realmGet$articleKey() {
        return articleKey;
    }

    @Override
    public String realmGet$contestKey() {
        return contestKey;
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
    public String realmGet$description() {
        return description;
    }

    @Override
    public BelsatroImageData realmGet$image() {
        return image;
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
    public String realmGet$numberString() {
        return numberString;
    }

    @Override
    public int realmGet$runningNumber() {
        return runningNumber;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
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
    public BelsatroVideoData realmGet$video() {
        return video;
    }

    @Override
    public VoteCountData realmGet$voteCountData() {
        return voteCountData;
    }

    @Override
    public BelsatroPopUpVotingThanksData realmGet$votingThanksPopupData() {
        return votingThanksPopupData;
    }

    @Override
    public void realmSet$alts(RealmList<BelsatroSubParticipant> alts) {
        this.alts = alts;
    }

    @Override
    public void realmSet$articleKey(String articleKey) {
        this.articleKey = articleKey;
    }

    @Override
    public void realmSet$contestKey(String contestKey) {
        this.contestKey = contestKey;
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
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$image(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public void realmSet$internalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$numberString(String numberString) {
        this.numberString = numberString;
    }

    @Override
    public void realmSet$runningNumber(int runningNumber) {
        this.runningNumber = runningNumber;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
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
    public void realmSet$video(BelsatroVideoData video) {
        this.video = video;
    }

    @Override
    public void realmSet$voteCountData(VoteCountData voteCountData) {
        this.voteCountData = voteCountData;
    }

    @Override
    public void realmSet$votingThanksPopupData(BelsatroPopUpVotingThanksData votingThanksPopupData) {
        this.votingThanksPopupData = votingThanksPopupData;
    }

    /**
     * Objects made with new start with internalUpdateTime at the current time from
     * BelsatroUtil.time(); the proxy check injects a context only for Realm's generated
     * subclasses.
     */
    public BelsatroParticipantData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$internalUpdateTime(BelsatroUtil.time().getDateNow());
    }

    /**
     * Unlike the annotated fields, this one is filled through setContestKey, or by its own name
     * ("contestKey") from a single participant's data. The contest queries filter on it.
     */
    private String contestKey;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    /**
     * As the Realm primary key, it allows at most one participant row per key, and both static
     * lookups and the VoteCountData pairing rely on it.
     */
    @Expose
    @SerializedName("key")
    @PrimaryKey
    private String key;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("number_string")
    private String numberString;

    @Expose
    @SerializedName("running_number")
    private int runningNumber;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    @Expose
    @SerializedName("voting_thanks")
    private BelsatroPopUpVotingThanksData votingThanksPopupData;

    @Expose
    @SerializedName("alts")
    private RealmList<BelsatroSubParticipant> alts;

    /**
     * Not exposed to Gson, so JSON never sets it; it is filled only through setVoteCountData,
     * which the static lookups call.
     */
    private VoteCountData voteCountData;

    /**
     * Not exposed to Gson; it is set in the constructor and through setInternalUpdateTime from
     * DataUpdateInterface.
     */
    private Date internalUpdateTime;
}
