/*
 * Declares the accessor pairs for a voting confirmation popup: title, description, a style, an
 * articleKey String, and separate positive and negative BelsatroButtonData buttons.
 */
package io.realm;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingConfirmData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroPopUpVotingConfirmDataRealmProxyInterface {

    String realmGet$articleKey();

    String realmGet$description();

    /**
     * The two buttons are separate fields of one type, so each has its own getter and setter.
     */
    BelsatroButtonData realmGet$negativeButton();

    BelsatroButtonData realmGet$positiveButton();

    BelsatroStyle realmGet$style();

    String realmGet$title();

    void realmSet$articleKey(String articleKey);

    void realmSet$description(String description);

    void realmSet$negativeButton(BelsatroButtonData negativeButton);

    void realmSet$positiveButton(BelsatroButtonData positiveButton);

    void realmSet$style(BelsatroStyle style);

    void realmSet$title(String title);
}
