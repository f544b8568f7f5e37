/*
 * Robolectric tests that drive the launch consent screen. Each test selects the consent app
 * through BelsatroSettings, starts it with AppRunner, waits for the consent texts and taps buttons
 * through Taps. It then checks three things: the screen that follows, the consent rows that Realm
 * holds, and what reached the content server or the Firebase Analytics event log. The helpers
 * stored, sink and withSwitch read state that all tests share. Because the event log belongs to
 * the one application, the event tests count only entries added after the size they noted at their
 * start. Every run follows the same order: wait until the consent activity is finishing, pass it
 * to AppRunner.finished, then ask for nextScreen.
 */
package com.belsatro.studio.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.consent.ConsentTabFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class StartConsentTest {

    @Test
    public void startConsentIsShownAtLaunchAndTheChoicesAreStoredAndSent() throws Exception {
        BelsatroSettings.start().setAltStartingApp("studio-consent-app");
        Activity consent = AppRunner.start(null);
        View root = consent.getWindow().getDecorView();
        // The heading shows up some time after start, so the test polls for up to 5000 ms instead
        // of reading the texts at once.
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Your privacy"), 5000);
        // The list must match in full and in the order AppRunner.texts gives, so any extra or
        // reordered text fails the test.
        assertEquals(List.of("Your privacy", "We use your data to improve the app.", "Choose", "Accept all"), AppRunner.texts(root));

        // The more button opens the detailed tabs, and the pause lets their fragments attach
        // before the manager is read.
        Taps.tap(consent.findViewById(R.id.consent_fragment_more_button));
        AppRunner.idle(500);
        List<String> tabs = new ArrayList<>();
        // The tabs are the child fragments of the activity's first fragment; each entry joins
        // consentType to the list of its texts, e.g. "primary" + [Usage statistics] gives
        // "primary[Usage statistics]".
        for (Fragment f : ((FragmentActivity) consent).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof ConsentTabFragment) tabs.add(((ConsentTabFragment) f).consentType + AppRunner.texts(f.getView()));
        }
        assertEquals(List.of("primary[Usage statistics]", "interest[News by mail]"), tabs);
        // Opening the interests tab puts the news row into the view tree, so withSwitch can reach
        // it.
        Taps.tap(consent.findViewById(R.id.consent_fragment_interests_tab_text));
        CompoundButton news = withSwitch(root, "News by mail");
        // The switch starts off, so a stored consent-news=true can only come from the tap that
        // follows.
        assertFalse(news.isChecked());
        Taps.tap(news);
        // Confirming stores the choices and closes the consent activity, which the next wait
        // watches for.
        Taps.tap(consent.findViewById(R.id.consent_fragment_bottom_confirm_button));
        AppRunner.waitUntil(consent::isFinishing, 5000);

        AppRunner.finished(consent);
        BelsatroScreenActivity first = (BelsatroScreenActivity) AppRunner.nextScreen(5000);
        assertEquals("main", first.getScreenKey());
        // TreeMap sorts the keys, so the map's text is stable. Analytics is true as well, although
        // only the news switch was tapped.
        assertEquals("{consent-analytics=true, consent-news=true, start-consent=true}", stored().toString());
        standin.ContentServer server = AppRunner.server();
        // The consent is sent later than the screen change, so the test waits for the server to
        // record one and then checks only the last record.
        AppRunner.waitUntil(() -> server.consents().size() > 0, 5000);
        String sent = server.consents().get(server.consents().size() - 1).toString();
        assertTrue(sent, sent.contains("\"consent_key\":\"consent-news\"") && sent.contains("\"version\":2"));
    }

    @Test
    public void acceptedStartConsentLetsTheEventsReachTheSink() throws Exception {
        // The event log is shared by all tests, so only events after this index count.
        int before = sink().size();
        answerStartConsent(R.id.consent_fragment_yes_button);

        assertEquals("{consent-analytics=true, consent-news=true, start-consent=true}", stored().toString());
        // An app/open event among the new entries shows that events pass once consent is given.
        AppRunner.waitUntil(() -> sink().subList(before, sink().size()).stream().anyMatch(StartConsentTest::isAppOpen), 5000);
    }

    @Test
    public void refusedStartConsentKeepsTheEventsFromTheSink() throws Exception {
        int before = sink().size();
        answerStartConsent(R.id.consent_fragment_no_button);

        // Refusing stores false for every key, start-consent included.
        assertEquals("{consent-analytics=false, consent-news=false, start-consent=false}", stored().toString());
        // An absence can't be awaited, so the test waits a fixed 1000 ms before checking that no
        // app/open event arrived.
        AppRunner.idle(1000);
        assertFalse(sink().subList(before, sink().size()).stream().anyMatch(StartConsentTest::isAppOpen));
    }

    /**
     * Same launch path as the first test, but it presses yes or no on the detailed view and checks
     * that the first screen is main either way.
     */
    private static void answerStartConsent(int button) throws Exception {
        BelsatroSettings.start().setAltStartingApp("studio-consent-app");
        Activity consent = AppRunner.start(null);
        AppRunner.waitUntil(() -> AppRunner.texts(consent.getWindow().getDecorView()).contains("Your privacy"), 5000);
        Taps.tap(consent.findViewById(R.id.consent_fragment_more_button));
        AppRunner.idle(300);
        Taps.tap(consent.findViewById(button));
        AppRunner.waitUntil(consent::isFinishing, 5000);
        AppRunner.finished(consent);
        assertEquals("main", ((BelsatroScreenActivity) AppRunner.nextScreen(5000)).getScreenKey());
    }

    /** The launcher's own event, logged once it opens the first screen. */
    private static boolean isAppOpen(Pair<String, Bundle> event) {
        // "open".equals(...) keeps a missing action (a null string) from throwing; only an event
        // named app with action open matches.
        return event.first.equals("app") && "open".equals(event.second.getString("action"));
    }

    private static List<Pair<String, Bundle>> sink() {
        // Pairs of event name and parameter bundle, in logged order, from the Analytics instance
        // of the test application.
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
    }

    static Map<String, Boolean> stored() {
        // The consents are read inside a Realm read and handed out as a plain map; if two rows
        // share a key, the later row wins.
        return BelsatroRealmHelper.read(realm -> {
            Map<String, Boolean> map = new TreeMap<>();
            for (BelsatroUserConsentData c : realm.where(BelsatroUserConsentData.class).findAll()) map.put(c.getConsentKey(), c.isConsent());
            return map;
        }).getData();
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the title, ignoring case, and the
     * first match is used. With no match, get(0) throws. The loop then climbs through the parents
     * until one holds the row switch.
     */
    private static CompoundButton withSwitch(View root, String title) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (row.findViewById(R.id.belsatro_sub_consent_row_switch) == null) row = (View) row.getParent();
        // Returns the switch of the row that holds the title.
        return row.findViewById(R.id.belsatro_sub_consent_row_switch);
    }
}
