package com.belsatro.sdk.activity.content.map;

import static com.belsatro.studio.AppRunner.texts;
import static com.belsatro.studio.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Test
    public void mapListsMarkersSearchesFiltersFavouritesAndOpensSheetAndTargets() throws Exception {
        Activity screen = AppRunner.start("belsatro://map/city-map");
        View root = screen.getWindow().getDecorView();
        waitUntil(() -> root.findViewById(R.id.content_map_list_recycler_view) != null
                && texts(root).containsAll(List.of("Place 1", "Place 2", "Place 3", "Welcome to town")), 10_000);
        View markers = root.findViewById(R.id.content_map_list_recycler_view);

        // a suggestion chip fills the field and narrows the list (Place 1 has the search term "museum")
        Taps.tap(root.findViewById(R.id.content_search_helps), "Museum");
        BelsatroSearchView search = root.findViewById(R.id.content_map_search_view);
        assertEquals("Museum", search.editText.getText().toString());
        waitUntil(() -> texts(markers).equals(List.of("Place 1", "Marker 1")), 5_000);
        Taps.tap(search.clearButton);
        waitUntil(() -> texts(markers).contains("Place 3"), 5_000);

        // the marker's sheet: article, image, star, navigation to the place
        Taps.tap(markers, "Place 1");
        View sheet = root.findViewById(R.id.content_map_sheet);
        waitUntil(() -> texts(sheet).containsAll(List.of("Place 1", "Marker 1", "The museum is open daily.")), 5_000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_bottom_sheet_img).getVisibility());
        BelsatroFavouriteView star = root.findViewById(R.id.content_bottom_sheet_favourite_view);
        Taps.tap(star);
        waitUntil(() -> Boolean.TRUE.equals(star.favourite), 5_000);
        String place = "geo:60.170000,24.940000?q=60.170000,24.940000";
        installMapsApp(place);
        Taps.tap(root.findViewById(R.id.content_bottom_sheet_navigation_button));
        Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(place, geo.getDataString());
        assertEquals("com.google.android.apps.maps", geo.getPackage());

        // favourites only
        Taps.tap(root.findViewById(R.id.content_map_favourites_button));
        waitUntil(() -> texts(markers).equals(List.of("Place 1", "Marker 1")), 5_000);
        Taps.tap(root.findViewById(R.id.content_map_favourites_button));
        waitUntil(() -> texts(markers).contains("Place 3"), 5_000);

        // back closes the sheet over the list; a marker with navigation opens its target
        screen.onBackPressed();
        Taps.tap(markers, "Place 3");
        Activity target = AppRunner.nextScreen(20_000);
        assertEquals("third", target.getIntent().getStringExtra("intent_belsatro_key"));
        assertEquals("article", target.getIntent().getStringExtra("intent_belsatro_content_type"));
    }

    @Test
    public void searchMatchesTitleOrDescriptionInAnyCaseAndMayFindNothing() throws Exception {
        View root = AppRunner.start("belsatro://map/city-map").getWindow().getDecorView();
        waitUntil(() -> root.findViewById(R.id.content_map_list_recycler_view) != null && texts(root).contains("Place 3"), 10_000);
        View markers = root.findViewById(R.id.content_map_list_recycler_view);
        BelsatroSearchView search = root.findViewById(R.id.content_map_search_view);
        search.editText.setText("marker 2");
        waitUntil(() -> texts(markers).equals(List.of("Place 2", "Marker 2")), 5_000);
        search.editText.setText("PLACE 3");
        waitUntil(() -> texts(markers).equals(List.of("Place 3", "Marker 3")), 5_000);
        search.editText.setText("harbour");
        waitUntil(() -> texts(markers).isEmpty(), 5_000);
    }

    /** A maps app on the phone that takes the place's geo: link. */
    static void installMapsApp(String geo) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "com.google.android.maps.MapsActivity";
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(geo)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(info.activityInfo.packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
    }
}
