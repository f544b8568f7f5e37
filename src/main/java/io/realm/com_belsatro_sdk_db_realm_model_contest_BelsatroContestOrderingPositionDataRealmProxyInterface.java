/*
 * Declares the accessor pairs for one position of an ordering contest: an id, title, icon and
 * style, plus an int index and an int vote count.
 */
package io.realm;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroContestOrderingPositionDataRealmProxyInterface {

    BelsatroImageData realmGet$icon();

    String realmGet$id();

    /**
     * index and votes are primitive ints, so each reads 0 until set.
     */
    int realmGet$index();

    BelsatroStyle realmGet$style();

    String realmGet$title();

    int realmGet$votes();

    void realmSet$icon(BelsatroImageData icon);

    void realmSet$id(String id);

    void realmSet$index(int index);

    void realmSet$style(BelsatroStyle style);

    void realmSet$title(String title);

    void realmSet$votes(int votes);
}
