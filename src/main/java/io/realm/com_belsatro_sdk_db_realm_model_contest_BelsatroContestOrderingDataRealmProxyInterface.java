/*
 * Declares the accessor pairs for an ordering contest's settings. These are two flags, an icon and
 * a style for positions, the skin name as a String, and the list of positions.
 */
package io.realm;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroContestOrderingDataRealmProxyInterface {

    /**
     * The flags are primitive booleans, so an unset value reads as false, never null.
     */
    boolean realmGet$isAllOrderingsRequired();

    boolean realmGet$isSubmitButton();

    BelsatroImageData realmGet$positionIcon();

    BelsatroStyle realmGet$positionStyle();

    RealmList<BelsatroContestOrderingPositionData> realmGet$positions();

    String realmGet$skin();

    void realmSet$isAllOrderingsRequired(boolean isAllOrderingsRequired);

    void realmSet$isSubmitButton(boolean isSubmitButton);

    void realmSet$positionIcon(BelsatroImageData positionIcon);

    void realmSet$positionStyle(BelsatroStyle positionStyle);

    void realmSet$positions(RealmList<BelsatroContestOrderingPositionData> positions);

    void realmSet$skin(String skin);
}
