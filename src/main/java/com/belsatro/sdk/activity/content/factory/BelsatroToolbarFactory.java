/*
 * Single callback interface that receives a screen's data, its toolbar data and the toolbar
 * already built, so that an implementation can change the toolbar in place.
 */
package com.belsatro.sdk.activity.content.factory;

import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

/**
 * Lets the app adjust a screen's toolbar after the SDK has set it up.
 */
public interface BelsatroToolbarFactory {

    void setupToolbar(BelsatroScreenData screenData, BelsatroToolbarData toolbarData, BelsatroToolbar toolbar);
}
