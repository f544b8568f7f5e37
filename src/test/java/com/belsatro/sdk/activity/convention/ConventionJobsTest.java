/*
 * Tests the convention screen against its test data. The tests cover the day tabs, the timeline
 * and list views with the venue grouping, and search with hints. They also cover starring a slot,
 * the favourites-only filter and the reminder settings stored in BelsatroSettings. Reminders are
 * WorkManager jobs tagged for convention notifications; they are scheduled when the screen pauses,
 * and the enqueued helpers count them. One test runs a reminder and its show step at once to check
 * the notification and the article it opens.
 */
package com.belsatro.sdk.activity.convention;

import static com.belsatro.studio.AppRunner.texts;
import static com.belsatro.studio.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The tall window keeps the timeline, the list and the settings card in one laid-out screen for
 * the height and shown checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ConventionJobsTest {

    @Test
    public void conventionShowsDaysTimelineListAndSearch() throws Exception {
        Activity screen = AppRunner.start("belsatro://convention/summer-con");
        View root = screen.getWindow().getDecorView();
        // Day 1 is the default day, and Talk 3 belongs to day 2, so it must be absent at first.
        Taps.await(root, t -> t.containsAll(List.of("Day 1", "Day 2", "Main hall", "Small hall", "Talk 1", "Talk 2")));
        assertFalse(texts(root).contains("Talk 3"));

        // The tap looks for "Day 2" only inside the day layout, so the same text elsewhere is not
        // hit.
        Taps.tap(root.findViewById(R.id.convention_view_day_layout), "Day 2");
        Taps.await(root, t -> t.contains("Talk 3") && !t.contains("Talk 1"));
        Taps.tap(root.findViewById(R.id.convention_view_day_layout), "Day 1");
        Taps.await(root, t -> t.contains("Talk 1"));

        // the list, by time and by venue
        Taps.tap(root.findViewById(R.id.belsatro_convention_change_button));
        View list = root.findViewById(R.id.belsatro_convention_list_view);
        Taps.await(list, t -> t.containsAll(List.of("Talk 1", "Talk 2")));
        Taps.tap(root.findViewById(R.id.convention_view_list_control_right_button_venues));
        // An exact list: each venue is followed by its slots in time order, each slot giving its
        // time, title and session.
        Taps.await(list, t -> t.equals(List.of("Main hall", "08:15", "Talk 1", "Session 1", "Small hall", "08:30", "Talk 2", "Session 2")));

        // search with hints
        Taps.tap(root.findViewById(R.id.convention_search_button));
        BelsatroSearchView search = root.findViewById(R.id.convention_view_search_view);
        // The hints show before anything is typed. Tapping one copies it into the edit text and
        // filters the list, which then keeps Talk 1 and drops Talk 2.
        Taps.await(search, t -> t.containsAll(List.of("Keynote", "Talk 2")));
        Taps.tap(search, "Keynote");
        assertEquals("Keynote", search.editText.getText().toString());
        Taps.await(list, t -> t.contains("Talk 1") && !t.contains("Talk 2"));
    }

    @Test
    public void aSecondConventionShowsItsOwnTimeSlots() throws Exception {
        Taps.await(AppRunner.start("belsatro://convention/summer-con").getWindow().getDecorView(), t -> t.contains("Talk 1"));
        // the live node of the second tells of no change since (its slots come with the convention's own fetch)
        com.google.firebase.database.FirebaseDatabase.getInstance(RuntimeEnvironment.getApplication().getString(com.belsatro.studio.android.R.string.firebase_database_url))
                .getReference("conventions/winter-con").setValue(java.util.Map.of("updated_firebase", "2026-01-01T00:00:00Z"));
        View winter = AppRunner.start("belsatro://convention/winter-con").getWindow().getDecorView();
        Taps.await(winter, t -> t.containsAll(List.of("Winter day 1", "Ice hall", "Snow talk")));
    }

    /** The convention's screen with Talk 1 starred, in the list of favourites only. */
    private static Activity talk1FavouriteOnly() throws Exception {
        Activity screen = AppRunner.start("belsatro://convention/summer-con");
        View root = screen.getWindow().getDecorView();
        Taps.await(root, t -> t.containsAll(List.of("Talk 1", "Talk 2")));
        BelsatroFavouriteView star = slotPart(root, "Talk 1", R.id.time_slot_favourite_image);
        star.performClick();
        waitUntil(() -> Boolean.TRUE.equals(star.favourite), 5_000);
        Taps.tap(root.findViewById(R.id.belsatro_convention_change_button));
        assertTrue(Taps.find(root, "Favourites").isShown());
        // 0.8 of the button's width puts the tap on its label rather than its icon.
        Taps.tap(root.findViewById(R.id.convention_favourites_only_button), 0.8f); // on its word
        return screen;
    }

    @Test
    public void favouriteSlotsFilterAndGetRemindersThatShowAndOpenTheirArticle() throws Exception {
        // Posting notifications needs this permission, so it is granted before any reminder can
        // show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity screen = talk1FavouriteOnly();
        View root = screen.getWindow().getDecorView();
        View list = root.findViewById(R.id.belsatro_convention_list_view);
        Taps.await(list, t -> t.contains("Talk 1") && !t.contains("Talk 2"));

        // notification settings: off and on again, 30 minutes before
        Taps.tap(root.findViewById(R.id.convention_notification_button));
        ConventionNotificationSettingsView settings = root.findViewById(R.id.convention_view_notification_settings_view);
        Taps.tap(settings.enableCheckbox);
        // Each check passes the opposite value as the default, so a pass proves that the tap wrote
        // the setting.
        assertFalse(BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", true));
        Taps.tap(settings.enableCheckbox);
        assertTrue(BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", false));
        // The picker's listener is called directly, from 15 to 30 minutes; 15 is also the default
        // that loadInt would fall back to.
        shadowOf(settings.timePicker).getOnValueChangeListener().onValueChange(settings.timePicker, 15, 30);
        assertEquals(30, BelsatroSettings.preferences().loadInt("time_before_convention_notification", 15));
        // the settings card (its next favourite slot a row high) leaves the bell free to close it
        View card = root.findViewById(R.id.convention_notification_settings_next_timeslot_card);
        waitUntil(card::isShown, 5_000);
        View row = (View) card.findViewById(R.id.time_slot_click_view).getParent();
        // The row must take the larger of its minimum height and its content's height, so the card
        // holds one row.
        assertEquals(Math.max(row.getMinimumHeight(), card.findViewById(R.id.time_slot_content_frame).getHeight()), row.getHeight());
        Taps.tap(root.findViewById(R.id.convention_notification_button));
        waitUntil(() -> !settings.isShown(), 5_000);

        // leaving the screen schedules the favourite slot's reminder
        AppRunner.controller.pause();
        WorkManager work = WorkManager.getInstance(screen);
        waitUntil(() -> reminders(work) == 1, 5_000);

        // the reminder comes due (its work run now): the notification opens the slot's article
        String due = enqueued(work).get(0).getId().toString();
        androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance(screen);
        // startWork runs the reminder now, whatever its delay.
        wm.startWork(due);
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> { // its second step, which shows the notification, run as it comes due
            // The show step is enqueued by the reminder's run, so each poll starts whatever show
            // steps are queued until a notification exists.
            enqueued(work, "com.belsatro.sdk.service.notifications.BelsatroShowPushWork").forEach(w -> wm.startWork(w.getId().toString()));
            return !shadowOf(manager).getAllNotifications().isEmpty();
        }, 10_000);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Talk 1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("belsatro_default_channel_1.0", shown.getChannelId());
        // The pending intent's saved intent is launched as an activity, which is what tapping the
        // notification would do.
        Activity opened = AppRunner.launch(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("third", opened.getIntent().getStringExtra("intent_belsatro_key"));
        assertTrue(texts(opened.getWindow().getDecorView()).contains("This is the third story."));
        // The screen is resumed, so tapping the slot afterwards acts on a live screen.
        AppRunner.controller.resume();

        slotPart(list, "Talk 1", R.id.time_slot_click_view).performClick();
        // Opening the article from a list tap can take longer, so the wait here is 20 seconds.
        Activity article = AppRunner.nextScreen(20_000);
        assertEquals("third", article.getIntent().getStringExtra("intent_belsatro_key"));
    }

    @Test
    public void favouritesOnlyKeepsToTheDayWhileASearchLooksAtAllDays() throws Exception {
        Activity screen = talk1FavouriteOnly();
        View root = screen.getWindow().getDecorView();

        // Day 2 has no favourite (Talk 1 is on day 1): an empty list and the no-favourites popup
        Taps.tap(root.findViewById(R.id.convention_view_day_layout), "Day 2");
        View list = root.findViewById(R.id.belsatro_convention_list_view);
        // The popup shows that the favourites filter applies per day, since Talk 1 is on day 1
        // only.
        waitUntil(() -> root.findViewById(R.id.convention_view_popup).getVisibility() == View.VISIBLE, 5_000);
        assertFalse(texts(list).contains("Talk 1"));

        // a search passes over days and favourites: 08:30 is the time of Talk 2 (day 1) and Talk 3 (day 2)
        Taps.tap(root.findViewById(R.id.convention_search_button));
        ((BelsatroSearchView) root.findViewById(R.id.convention_view_search_view)).editText.setText("08:30");
        Taps.await(list, t -> t.containsAll(List.of("Talk 2", "Talk 3")) && !t.contains("Talk 1"));
    }

    @Test
    public void theReminderIsDueTheChosenMinutesBeforeTheSlotAndTurningOffCancelsIt() throws Exception {
        Activity screen = AppRunner.start("belsatro://convention/summer-con");
        View root = screen.getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Talk 1"));
        BelsatroFavouriteView star = slotPart(root, "Talk 1", R.id.time_slot_favourite_image);
        star.performClick();
        waitUntil(() -> Boolean.TRUE.equals(star.favourite), 5_000);
        Taps.tap(root.findViewById(R.id.convention_notification_button));
        ConventionNotificationSettingsView settings = root.findViewById(R.id.convention_view_notification_settings_view);
        // A 45 minute lead is chosen so the delay below differs from the 15 minute default.
        shadowOf(settings.timePicker).getOnValueChangeListener().onValueChange(settings.timePicker, 15, 45);

        AppRunner.controller.pause();
        WorkManager work = WorkManager.getInstance(screen);
        waitUntil(() -> reminders(work) == 1, 5_000);
        String id = enqueued(work).get(0).getId().toString();
        // The work spec is read on a fresh single thread and get() waits for it; initialDelay is
        // the delay in milliseconds before the job may run.
        long delay = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                androidx.work.impl.WorkManagerImpl.getInstance(screen).getWorkDatabase().workSpecDao().getWorkSpec(id).initialDelay).get();
        long due = java.time.Instant.parse("2031-07-01T08:15:00Z").toEpochMilli() - java.util.concurrent.TimeUnit.MINUTES.toMillis(45);
        // The expected delay is the slot's start minus 45 minutes (2,700,000 ms) minus the current
        // time, allowed to differ by one minute for the time the test takes.
        assertEquals(due - System.currentTimeMillis(), delay, 60_000);

        AppRunner.controller.resume();
        // The screen is resumed for the tap and paused again, so the schedule is redone with
        // reminders off and the enqueued count drops to 0.
        Taps.tap(settings.enableCheckbox);
        AppRunner.controller.pause();
        waitUntil(() -> reminders(work) == 0, 5_000);
    }

    /** The part of the slot row that shows the title. */
    private static <T extends View> T slotPart(View root, String title, int id) {
        // The search climbs from the title's view through its parents until one holds a view with
        // the id, so the part returned belongs to that title's row.
        View row = Taps.find(root, title);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    private static int reminders(WorkManager work) {
        return enqueued(work).size();
    }

    private static List<WorkInfo> enqueued(WorkManager work) {
        // Reminders are counted by their shared tag, while the show step is looked up by its class
        // name as the tag.
        return enqueued(work, "belsatro_convention_notification");
    }

    private static List<WorkInfo> enqueued(WorkManager work, String tag) {
        try {
            // Only ENQUEUED work is kept, so jobs already run or cancelled do not count; get()
            // blocks on the future.
            return work.getWorkInfosByTag(tag).get().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).collect(java.util.stream.Collectors.toList());
        } catch (Exception e) {
            // Checked exceptions from the future become AssertionErrors, so the helper can be
            // called inside waitUntil lambdas.
            throw new AssertionError(e);
        }
    }
}
