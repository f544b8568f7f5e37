/*
 * Robolectric tests of the map content screen started by the city-map link. Marker and list
 * entries are read as text inside the map container: markers show their keys, and list rows show
 * place title and marker text. settled() waits until the map fragment stops replacing its bottom
 * sheet, so taps land on the screen that stays. The tests cover search, favourites, the marker
 * sheet and its navigation intent, list-to-map zoom, marker zoom minimums, and a stub server
 * override that returns no markers.
 */
package com.belsatro.sdk.activity.content.map;

import static com.belsatro.studio.AppRunner.texts;
import static com.belsatro.studio.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.content.map.fragment.BelsatroMapFragment2;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Test
    public void mapAndListShowMarkersSearchFavouritesSheetsAndTargets() throws Exception {
        Activity screen = AppRunner.start("belsatro://map/city-map");
        View root = screen.getWindow().getDecorView();
        // the map first (start mode "map"), with the server's markers (labelled by their keys)
        View shown = root.findViewById(R.id.content_map_container);
        // Waits for all three markers in view and for the map's welcome text anywhere on the
        // screen before any interaction.
        Taps.await(shown, t -> t.containsAll(List.of("m1", "m2", "m3")) && texts(root).contains("Welcome to town"));
        BelsatroMapFragment2 content = settled(screen);

        // a suggestion chip's search on the map (Place 1 has the search term "museum")
        Taps.tap(root.findViewById(R.id.content_search_helps), "Museum");
        BelsatroSearchView search = root.findViewById(R.id.content_map_search_view);
        assertEquals("Museum", search.editText.getText().toString());
        Taps.await(shown, t -> t.contains("m1") && !t.contains("m3"));
        Taps.tap(search.clearButton);
        Taps.await(shown, t -> t.contains("m3"));

        // a marker tapped on the map opens its sheet: article, image, star, navigation to the place
        Taps.tap(shown, "m1");
        View sheet = root.findViewById(R.id.content_map_sheet);
        Taps.await(sheet, t -> t.containsAll(List.of("Place 1", "Marker 1", "The museum is open daily.")));
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_bottom_sheet_img).getVisibility());
        BelsatroFavouriteView star = root.findViewById(R.id.content_bottom_sheet_favourite_view);
        Taps.tap(star);
        waitUntil(() -> Boolean.TRUE.equals(star.favourite), 5_000);
        // Coordinates with six decimals, in both the geo path and the q parameter, as the
        // navigation button builds them.
        String place = "geo:60.170000,24.940000?q=60.170000,24.940000";
        // Registers a resolver for exactly this intent, so the navigation button finds the maps
        // app and targets its package.
        installMapsApp(place);
        Taps.tap(root.findViewById(R.id.content_bottom_sheet_navigation_button));
        Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(place, geo.getDataString());
        assertEquals("com.google.android.apps.maps", geo.getPackage());

        // favourites only, on the map
        View favourites = root.findViewById(R.id.content_map_favourites_button);
        // Only m1 was starred above, so the favourites filter leaves m1 and hides m2; a second tap
        // shows all again.
        Taps.tap(favourites);
        Taps.await(shown, t -> t.contains("m1") && !t.contains("m2"));
        Taps.tap(favourites);
        Taps.await(shown, t -> t.contains("m2"));

        // the toggle shows them in the list; favourites only there too
        Taps.tap(root.findViewById(R.id.content_map_left_button));
        Taps.await(shown, t -> t.containsAll(List.of("Place 1", "Place 2", "Place 3")));
        Taps.tap(favourites);
        // The exact list shows that one row, Place 1 with Marker 1, is the only favourite.
        Taps.await(shown, t -> t.equals(List.of("Place 1", "Marker 1")));
        Taps.tap(favourites);
        Taps.await(shown, t -> t.contains("Place 3"));

        // a marker tapped in the list: the map zooms to it (the marker's zoom, else the map's largest) and its sheet opens
        Taps.tap(shown, "Place 2");
        Taps.await(sheet, t -> t.containsAll(List.of("Place 2", "Marker 2")));
        GoogleMap map = content.mapFragment.mapView.map;
        // Zoom 15 and the marker's coordinates show the camera moved to Place 2.
        waitUntil(() -> map.getCameraPosition().zoom == 15 && map.getCameraPosition().target.equals(new LatLng(60.18, 24.95)), 5_000);

        // a marker with navigation opens its target (the map panned to it, as a finger would)
        screen.runOnUiThread(() -> map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(60.16, 24.93), 15)));
        AppRunner.idle(100);
        Taps.tap(shown, "m3");
        // The marker's navigation opens an article screen for key "third", which may take up to 20
        // seconds.
        Activity target = AppRunner.nextScreen(20_000);
        assertEquals("third", target.getIntent().getStringExtra("intent_belsatro_key"));
        assertEquals("article", target.getIntent().getStringExtra("intent_belsatro_content_type"));
    }

    @Test
    public void searchMatchesTitleOrDescriptionInAnyCaseAndMayFindNothing() throws Exception {
        Activity screen = AppRunner.start("belsatro://map/city-map");
        View root = screen.getWindow().getDecorView();
        View markers = root.findViewById(R.id.content_map_container);
        Taps.await(markers, t -> t.contains("m3"));
        settled(screen);
        Taps.tap(root.findViewById(R.id.content_map_left_button));
        Taps.await(markers, t -> t.contains("Place 3"));
        BelsatroSearchView search = root.findViewById(R.id.content_map_search_view);
        // "marker 2" and "PLACE 3" both match in different case, against description and title
        // respectively.
        search.editText.setText("marker 2");
        Taps.await(markers, t -> t.equals(List.of("Place 2", "Marker 2")));
        search.editText.setText("PLACE 3");
        Taps.await(markers, t -> t.equals(List.of("Place 3", "Marker 3")));
        search.editText.setText("harbour");
        // A term matching no title or description leaves the list empty.
        Taps.await(markers, List::isEmpty);
    }

    @Test
    public void aMarkerWithAZoomMinimumShowsOnlyFromThatZoom() throws Exception {
        Activity screen = AppRunner.start("belsatro://map/city-map");
        View shown = screen.findViewById(R.id.content_map_container);
        Taps.await(shown, t -> t.contains("m3"));
        GoogleMap map = settled(screen).mapFragment.mapView.map;
        // m4 (zoom_min 14) lies in view at the start's zoom 12, hidden as soon as it is added
        assertFalse(texts(shown).contains("m4"));
        // At zoom 14 the marker's minimum is met, so m4 appears.
        screen.runOnUiThread(() -> map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(60.17, 24.94), 14)));
        Taps.await(shown, t -> t.contains("m4"));
    }

    @Test
    public void aMapWithoutMarkersStopsAskingTheServerForThem() throws Exception {
        String markers = "maps/city-map_markers";
        // Replaces the markers response with an empty page; the finally block restores it with
        // null, so other tests get the stub data.
        AppRunner.server().override(markers, com.google.gson.JsonParser.parseString("{\"page_key\":\"0\",\"map_markers\":[]}").getAsJsonObject());
        try {
            Activity screen = AppRunner.start("belsatro://map/city-map");
            Taps.await(screen.getWindow().getDecorView(), t -> t.contains("Welcome to town"));
            // The first idle lets the start's fetches happen. The count must then stay the same
            // over a further 3 seconds.
            AppRunner.idle(3000);
            long asked = markerFetches();
            AppRunner.idle(3000);
            assertEquals(asked, markerFetches());
        } finally {
            AppRunner.server().override(markers, null);
        }
    }

    private static long markerFetches() throws java.io.IOException {
        // Counts the server's recorded calls that equal the markers GET exactly.
        return AppRunner.server().calls().stream().filter("GET /api/maps/city-map/markers"::equals).count();
    }

    /**
     * The map screen once set up for good: each load of its data (the start's, the live connection's)
     * sets it up again with a new sheet and all markers, so a person's first tap comes once that stays.
     */
    public static BelsatroMapFragment2 settled(Activity screen) {
        BelsatroMapFragment2 content = ContentRun.content(screen, BelsatroMapFragment2.class);
        Object sheet;
        // Reads the sheet reference, idles one second, and repeats while the fragment has replaced
        // it. It returns after a full second with the same sheet.
        do {
            sheet = content.bottomSheetFragment;
            AppRunner.idle(1000);
        } while (sheet != content.bottomSheetFragment);
        return content;
    }

    /** A maps app on the phone that takes the place's geo: link. */
    static void installMapsApp(String geo) {
        // A ResolveInfo naming the maps package and activity, returned for the matching VIEW
        // intent.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "com.google.android.maps.MapsActivity";
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(geo)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(info.activityInfo.packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
    }
}
