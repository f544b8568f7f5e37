/*
 * Checks the favourite star on a place's bottom sheet. The test opens the map screen, reaches
 * Place 2 through the map's list, taps the star and waits for its favourite flag. It then destroys
 * the activity and rebuilds it from the same intent to see the flag come back true, taps it off,
 * and last taps the Place 2 search hint and checks the search field's text. placeTwoFromTheList
 * holds the steps to reach the star and is run again on the rebuilt screen, because the first
 * screen's views belong to the destroyed activity.
 */
package com.belsatro.sdk.activity.favourite;

import static com.belsatro.studio.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.belsatro.sdk.activity.content.map.MapJobsTest;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouriteJobsTest {

    @Test
    public void starTogglesAndSurvivesARestartOfTheScreenAndHintsFillTheSearch() throws Exception {
        Activity screen = AppRunner.start("belsatro://map/city-map");
        BelsatroFavouriteView star = placeTwoFromTheList(screen);
        Taps.tap(star);
        // favourite is compared with Boolean.TRUE rather than unboxed, so a null value while the
        // sheet is still loading counts as not yet favourite instead of throwing.
        waitUntil(() -> Boolean.TRUE.equals(star.favourite), 5_000);

        // the screen closed and opened again
        AppRunner.controller.pause().stop().destroy();
        // Rebuilt from the first screen's intent so the same map link opens again; setup drives
        // the new activity through create, start and resume.
        Activity reopened = Robolectric.buildActivity(BelsatroScreenActivity.class, screen.getIntent()).setup().get();
        // Kept for the search checks at the end, which run after the star has been toggled off
        // again.
        View again = reopened.getWindow().getDecorView();
        BelsatroFavouriteView restored = placeTwoFromTheList(reopened);
        waitUntil(() -> Boolean.TRUE.equals(restored.favourite), 5_000);
        // The restored true value shows the favourite outlived the destroyed screen; tapping now
        // must turn it back to false.
        Taps.tap(restored);
        waitUntil(() -> Boolean.FALSE.equals(restored.favourite), 5_000);

        // Tapping the Place 2 hint must copy that text into the map's search field.
        Taps.tap(again.findViewById(R.id.content_search_helps), "Place 2");
        assertEquals("Place 2", ((BelsatroSearchView) again.findViewById(R.id.content_map_search_view)).editText.getText().toString());
    }

    /**
     * Place 2 opened from the map's list, once the markers are on the map and the screen has settled
     * (the map's data comes twice, stored then fetched, each time with a new sheet); its sheet's star.
     */
    private static BelsatroFavouriteView placeTwoFromTheList(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Waits until the map container's texts include m3, so the markers are drawn before the
        // list is used.
        Taps.await(root.findViewById(R.id.content_map_container), t -> t.contains("m3"));
        MapJobsTest.settled(screen);
        Taps.tap(root.findViewById(R.id.content_map_left_button)); // the list
        Taps.await(root, t -> t.containsAll(List.of("Place 2", "Marker 2")));
        Taps.tap(root.findViewById(R.id.content_map_list_recycler_view), "Place 2");
        // Looked up after the tap, so it is the star of the sheet just opened for Place 2; each
        // data load builds a new sheet, and a view found earlier could belong to a replaced one.
        return root.findViewById(R.id.content_bottom_sheet_favourite_view);
    }
}
