package com.belsatro.sdk.activity.sup;

import android.app.Activity;

import com.belsatro.studio.AppRunner;
import com.belsatro.studio.LinkRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreH13Wip {
    void show(String link) throws Exception {
        Activity screen = LinkRunner.open(link);
        AppRunner.idle(2000);
        com.belsatro.sdk.db.realm.BelsatroRealmHelper.read(realm -> {
            System.out.println("SUPS " + realm.where(com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData.class).findAll().size()
                + " profiles " + realm.where(com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile.class).findAll().size()
                + " profsups " + realm.where(com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile.class).findAll().get(0).getSups()
                + " parsed " + com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile.readSingleProfile(com.google.gson.JsonParser.parseString("{\"key\":\"k\",\"sups\":[{\"key\":\"a\"}]}").getAsJsonObject()).getSups()
                + " get " + com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData.getSup(realm, "news-post"));
        }).runTransactionSync();
        System.out.println("TEXTS " + link + " " + screen.getClass().getSimpleName() + " finishing=" + screen.isFinishing() + " " + AppRunner.texts(screen.getWindow().getDecorView()));
    }
    @Test public void survey() throws Exception { show("belsatro://survey/feedback"); }
    @Test public void selectImage() throws Exception { show("belsatro://select_image/x"); }
    @Test public void sup() throws Exception { show("belsatro://sup/news-post"); }
    @Test public void video() throws Exception { show("belsatro://video/x?url=http%3A%2F%2F127.0.0.1%3A8765%2Fapi%2Fvideos%2Fdemo.mp4"); }
    @Test public void campaign() throws Exception { show("belsatro://campaign/x"); }
    @Test public void localCampaign() throws Exception { show("belsatro://local-campaign/x"); }
    @Test public void selectLocation() throws Exception { show("belsatro://select_location/x"); }
}
