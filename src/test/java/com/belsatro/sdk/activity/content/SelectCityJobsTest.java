package com.belsatro.sdk.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectCityJobsTest {

    static SelectLocationFragment select(Activity screen) {
        return ContentRun.content(screen, SelectLocationFragment.class);
    }

    static String myProfileOnTheServer() throws Exception {
        // Fetches the current user's profile by key, and the caller searches the result as plain
        // text.
        return AppRunner.http("GET", "/api/users/" + BelsatroSettings.user().getMyUserKey(), null);
    }

    static String myCity() {
        // A one-slot array lets the lambda pass its result out; the city is null when there is no
        // profile or no city.
        String[] city = new String[1];
        BelsatroRealmHelper.read(realm -> {
            com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile me = BelsatroSettings.user().getMyProfile(realm);
            city[0] = me != null && me.getCity() != null ? me.getCity().getCityName() : null;
        }).runTransactionSync();
        return city[0];
    }

    @Test
    public void aCityFoundThroughTheGeoSearchIsPickedSavedOnMyProfileAndSent() throws Exception {
        Activity screen = AppRunner.start("belsatro://select_location/city");
        AppRunner.waitUntil(() -> select(screen) != null && select(screen).citySearchView != null, 5000);
        SelectLocationFragment select = select(screen);

        select.onOkClick(); // nothing picked yet
        assertEquals(View.VISIBLE, select.errorText.getVisibility());

        // One letter is enough to bring up the two suggestions that the wait expects.
        select.citySearchView.getAutoCompleteText().setText("s");
        android.widget.ListAdapter list = select.citySearchView.getAutoCompleteText().getAdapter();
        AppRunner.waitUntil(() -> list.getCount() == 2, 5000); // Helsinki and Espoo
        // Row 1 is built with a throwaway parent so its view can be read and clicked like a row on
        // screen.
        View espoo = list.getView(1, null, new FrameLayout(screen));
        assertTrue(AppRunner.texts(espoo).toString(), AppRunner.texts(espoo).contains("Espoo"));
        espoo.performClick();
        assertEquals("c-esp", select.citySearchView.getSelectedCity().getUuid());
        // Picking a city hides the earlier error.
        assertEquals(View.GONE, select.errorText.getVisibility());

        select.onOkClick();
        // The city must be saved on the local profile first, and then the server must report the
        // city key c-esp.
        AppRunner.waitUntil(() -> "Espoo".equals(myCity()), 5000);
        AppRunner.waitUntil(() -> {
            try {
                return myProfileOnTheServer().contains("c-esp");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        AppRunner.idle(500); // the server's answer keeps the city
        assertEquals("Espoo", myCity());
    }

    @Test
    public void aPickedCityIsReplacedByTheCityTypedAfterIt() throws Exception {
        Activity screen = AppRunner.start("belsatro://select_location/city");
        AppRunner.waitUntil(() -> select(screen) != null && select(screen).citySearchView != null, 5000);
        SelectLocationFragment select = select(screen);

        select.citySearchView.getAutoCompleteText().setText("s");
        android.widget.ListAdapter list = select.citySearchView.getAutoCompleteText().getAdapter();
        AppRunner.waitUntil(() -> list.getCount() == 2, 5000); // Helsinki and Espoo
        list.getView(1, null, new FrameLayout(screen)).performClick();
        assertEquals("c-esp", select.citySearchView.getSelectedCity().getUuid());

        // the user changes their mind and types another city
        select.citySearchView.getAutoCompleteText().setText("Tamp");
        // Typing alone, with no tap on a suggestion, must switch the selection to c-tam.
        AppRunner.waitUntil(() -> "c-tam".equals(select.citySearchView.getSelectedCity().getUuid()), 5000);
    }
}
