/*
 * Declares the getter and setter Realm uses for each persisted field of the contest model, one
 * pair per field, matched by name. Linked records such as article, image, video, style and vote
 * counts come back as model objects, while shopKey is only a String.
 */
package io.realm;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import java.util.Date;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroContestData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroContestDataRealmProxyInterface {

    BelsatroArticleData realmGet$article();

    BelsatroContestConfig realmGet$contestConfig();

    String realmGet$contestType();

    /**
     * Four separate Date fields are stored: created, updated, internalUpdateTime and
     * firebaseDataUpdate. Any of them can be null, since Date is a reference type.
     */
    Date realmGet$created();

    BelsatroCustomData realmGet$customData();

    Date realmGet$firebaseDataUpdate();

    BelsatroImageData realmGet$image();

    /**
     * info has the same BelsatroArticleData type as article, so the two can be swapped by mistake
     * without any type error.
     */
    BelsatroArticleData realmGet$info();

    Date realmGet$internalUpdateTime();

    String realmGet$key();

    /**
     * participantCount is a long, unlike the int counts in the vote and ordering models.
     */
    long realmGet$participantCount();

    BelsatroShareSettings realmGet$share();

    String realmGet$shopKey();

    BelsatroStyle realmGet$style();

    String realmGet$text();

    String realmGet$title();

    Date realmGet$updated();

    String realmGet$veri();

    BelsatroVideoData realmGet$video();

    /**
     * VoteCountData is spelled out in full here and at its setter, even though it is imported;
     * both name the same class.
     */
    com.belsatro.sdk.db.realm.model.contest.VoteCountData realmGet$voteCountData();

    void realmSet$article(BelsatroArticleData article);

    void realmSet$contestConfig(BelsatroContestConfig contestConfig);

    void realmSet$contestType(String contestType);

    void realmSet$created(Date created);

    void realmSet$customData(BelsatroCustomData customData);

    void realmSet$firebaseDataUpdate(Date firebaseDataUpdate);

    void realmSet$image(BelsatroImageData image);

    void realmSet$info(BelsatroArticleData info);

    void realmSet$internalUpdateTime(Date internalUpdateTime);

    void realmSet$key(String key);

    void realmSet$participantCount(long participantCount);

    void realmSet$share(BelsatroShareSettings share);

    void realmSet$shopKey(String shopKey);

    void realmSet$style(BelsatroStyle style);

    void realmSet$text(String text);

    void realmSet$title(String title);

    void realmSet$updated(Date updated);

    void realmSet$veri(String veri);

    void realmSet$video(BelsatroVideoData video);

    void realmSet$voteCountData(com.belsatro.sdk.db.realm.model.contest.VoteCountData voteCountData);
}
