/*
 * Lists the read-only fields that a consent setup and each of its sub consents share, so that one
 * piece of code can show or record either kind; BelsatroConsentData and BelsatroSubConsentData
 * implement it.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmList;

/**
 * A consent the user can give or refuse: the main consent of a setup or one of its sub consents.
 */
public interface BelsatroConsentInterface {

    String getKey();

    String getTitle();

    String getDescription();

    BelsatroStyle getStyle();

    boolean isDefaultSelected();

    String getConsentType();

    int getVersion();

    RealmList<String> getRequirementFor();
}
