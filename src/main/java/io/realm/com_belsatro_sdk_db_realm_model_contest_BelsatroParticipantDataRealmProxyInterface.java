/*
 * Declares the accessor pairs for a contest participant's persisted fields. Its contest and
 * article are referred to by String keys. Image, video, style, vote counts and the thanks popup
 * are linked model objects, and alts is a RealmList of sub-participants.
 */
package io.realm;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingThanksData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubParticipant;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import java.util.Date;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroParticipantDataRealmProxyInterface {

    RealmList<BelsatroSubParticipant> realmGet$alts();

    String realmGet$articleKey();

    String realmGet$contestKey();

    /**
     * created, updated and internalUpdateTime are separate Date fields; unlike the contest model,
     * this one has no firebaseDataUpdate.
     */
    Date realmGet$created();

    BelsatroCustomData realmGet$customData();

    String realmGet$description();

    BelsatroImageData realmGet$image();

    Date realmGet$internalUpdateTime();

    String realmGet$key();

    /**
     * The number is stored twice, as numberString text and as an int runningNumber, each with its
     * own setter.
     */
    String realmGet$numberString();

    int realmGet$runningNumber();

    BelsatroStyle realmGet$style();

    String realmGet$title();

    Date realmGet$updated();

    BelsatroVideoData realmGet$video();

    /**
     * VoteCountData is the same linked type that the contest model uses for its counts.
     */
    VoteCountData realmGet$voteCountData();

    BelsatroPopUpVotingThanksData realmGet$votingThanksPopupData();

    void realmSet$alts(RealmList<BelsatroSubParticipant> alts);

    void realmSet$articleKey(String articleKey);

    void realmSet$contestKey(String contestKey);

    void realmSet$created(Date created);

    void realmSet$customData(BelsatroCustomData customData);

    void realmSet$description(String description);

    void realmSet$image(BelsatroImageData image);

    void realmSet$internalUpdateTime(Date internalUpdateTime);

    void realmSet$key(String key);

    void realmSet$numberString(String numberString);

    void realmSet$runningNumber(int runningNumber);

    void realmSet$style(BelsatroStyle style);

    void realmSet$title(String title);

    void realmSet$updated(Date updated);

    void realmSet$video(BelsatroVideoData video);

    void realmSet$voteCountData(VoteCountData voteCountData);

    void realmSet$votingThanksPopupData(BelsatroPopUpVotingThanksData votingThanksPopupData);
}
