/*
 * Robolectric tests of the convo chat on a fixed 400 by 1000 dp screen: each starts a convo link,
 * types into the send field, taps send, then checks the shown texts and the server's request log,
 * whose entries are strings such as "POST /api/convos/helper/channels". The first send makes a
 * channel with one POST, and message posts then go to that channel's messages path; tests count
 * these from an index taken before sending. toolbarButton finds toolbar entries by their config
 * id, which is how the MORE menu is reached for the channel list and for deleting.
 */
package com.belsatro.sdk.activity.convo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ConvoJobsTest {

    @Test
    public void chatOpensSendsListsAndDeletesChannels() throws Exception {
        Activity screen = AppRunner.start("belsatro://convo/helper");
        View root = screen.getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Hello! Ask me anything."));

        // the first message makes a channel and brings the server's reply
        EditText input = root.findViewById(R.id.convo_messages_send_edit_text);
        input.setText("Hi there");
        Taps.tap(root.findViewById(R.id.convo_messages_send_button));
        // Both the user's message and the server's echo reply, prefixed "You said: ", must show.
        Taps.await(root, t -> t.containsAll(List.of("Hi there", "You said: Hi there")));

        // the channel list, from the toolbar's menu, on a fresh store (a second phone): the server keeps the messages
        com.belsatro.sdk.db.realm.BelsatroRealmHelper.transaction((io.realm.Realm.Transaction) realm -> realm.delete(com.belsatro.sdk.db.realm.model.convo.ConvoMessageData.class)).runTransactionSync();
        Taps.tap(toolbarButton(root, "MORE"));
        // The pause lets the MORE menu appear before its Conversations entry is tapped.
        AppRunner.idle(300);
        Taps.tap(root, "Conversations");
        View channels = root.findViewById(R.id.convo_channel_list_recycler_view);
        Taps.await(channels, t -> t.contains("Hi there"));
        // Tapping the channel reopens it, and both messages must load again from the server.
        Taps.tap(channels, "Hi there");
        Taps.await(root, t -> t.containsAll(List.of("Hi there", "You said: Hi there")));

        // deleting the open channel
        Taps.tap(toolbarButton(root, "MORE"));
        AppRunner.idle(300);
        Taps.tap(root, "Delete conversation");
        View left = root.findViewById(R.id.convo_channel_list_recycler_view);
        // After deleting, the channel list shows; the pause gives the deletion time to reach the
        // list before checking.
        AppRunner.idle(1000);
        assertFalse(AppRunner.texts(left).contains("Hi there"));
    }

    @Test
    public void laterMessagesGoToTheChannelTheFirstOneMade() throws Exception {
        View root = AppRunner.start("belsatro://convo/helper").getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Hello! Ask me anything."));
        // Request-log index before sending; posts and the channel count look only at calls after
        // it.
        int before = AppRunner.server().calls().size();
        EditText input = root.findViewById(R.id.convo_messages_send_edit_text);
        input.setText("One");
        Taps.tap(root.findViewById(R.id.convo_messages_send_button));
        Taps.await(root, t -> t.contains("You said: One"));
        AppRunner.idle(1100); // a later second: the newest reply is told by its date
        input.setText("Two");
        Taps.tap(root.findViewById(R.id.convo_messages_send_button));
        Taps.await(root, t -> t.contains("You said: Two"));
        AppRunner.waitUntil(() -> posts(before).size() == 2, 5_000);
        // Two message posts with identical strings means both went to the same channel id.
        assertEquals(posts(before).get(0), posts(before).get(1));
        // Exactly one channel-creating POST across both sends.
        assertEquals(1, AppRunner.server().calls().subList(before, AppRunner.server().calls().size()).stream().filter("POST /api/convos/helper/channels"::equals).count());
    }

    @Test
    public void aSecondSendBeforeTheChannelIsMadeMakesNoSecondChannel() throws Exception {
        View root = AppRunner.start("belsatro://convo/helper").getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Hello! Ask me anything."));
        int before = AppRunner.server().calls().size();
        EditText input = root.findViewById(R.id.convo_messages_send_edit_text);
        View send = root.findViewById(R.id.convo_messages_send_button);
        input.setText("One");
        // performClick is called directly with no wait, so the second press comes before the first
        // send's channel answer.
        send.performClick();
        input.setText("Two");
        send.performClick(); // a quick second press, before the channel's answer is in
        Taps.await(root, t -> t.contains("You said: One"));
        AppRunner.idle(1000);
        assertEquals(1, AppRunner.server().calls().subList(before, AppRunner.server().calls().size()).stream().filter("POST /api/convos/helper/channels"::equals).count());
        // The second text stays in the input instead of being sent or cleared.
        assertEquals("Two", input.getText().toString()); // kept, to send once the channel is there
    }

    @Test
    public void aRefusedFirstSendTakesTheSpinnerAndTypingCardAway() throws Exception {
        // A copy of the helper convo under the key gone is served only while the screen loads.
        com.google.gson.JsonObject gone = AppRunner.data("convos/helper");
        gone.addProperty("key", "gone");
        AppRunner.server().override("convos/gone", gone);
        Activity screen = AppRunner.start("belsatro://convo/gone");
        View root = screen.getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Hello! Ask me anything."));
        // Removing the override means the server no longer knows the convo.
        AppRunner.server().override("convos/gone", null); // taken down on the server: its channel post is refused
        standin.ContentServer server = AppRunner.server();
        int before = server.calls().size();
        EditText input = root.findViewById(R.id.convo_messages_send_edit_text);
        input.setText("Anyone?");
        Taps.tap(root.findViewById(R.id.convo_messages_send_button));
        // Waits until the refused channel POST is in the log, then gives the screen a second to
        // react.
        AppRunner.waitUntil(() -> server.calls().subList(before, server.calls().size()).contains("POST /api/convos/gone/channels"), 5_000);
        AppRunner.idle(1000);
        assertFalse(root.findViewById(R.id.convo_messages_send_loading_spinner).isShown());
        // Neither the send spinner nor the pending message card may stay visible after the
        // refusal.
        assertFalse(ContentRun.content(screen, ConvoSingleChannelFragment.class).pendingMessageCard.isShown());
    }

    @Test
    public void theChannelListShowsOnlyTheChannelsOfItsOwnConvo() throws Exception {
        com.google.gson.JsonObject other = AppRunner.data("convos/helper");
        other.addProperty("key", "other");
        AppRunner.server().override("convos/other", other);
        // One channel for each convo, created directly over HTTP.
        AppRunner.http("POST", "/api/convos/other/channels", "{\"title\":\"Elsewhere\"}");
        AppRunner.http("POST", "/api/convos/helper/channels", "{\"title\":\"Right here\"}");

        // the other convo's list stores its channel on this phone
        View elsewhere = AppRunner.start("belsatro://convo/other").getWindow().getDecorView();
        Taps.await(elsewhere, t -> t.contains("Hello! Ask me anything."));
        Taps.tap(toolbarButton(elsewhere, "MORE"));
        AppRunner.idle(300);
        Taps.tap(elsewhere, "Conversations");
        // Waiting for Elsewhere ensures the other convo's channel is stored before the helper list
        // is opened.
        Taps.await(elsewhere.findViewById(R.id.convo_channel_list_recycler_view), t -> t.contains("Elsewhere"));

        View root = AppRunner.start("belsatro://convo/helper").getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Hello! Ask me anything."));
        Taps.tap(toolbarButton(root, "MORE"));
        AppRunner.idle(300);
        Taps.tap(root, "Conversations");
        View channels = root.findViewById(R.id.convo_channel_list_recycler_view);
        Taps.await(channels, t -> t.contains("Right here"));
        // The helper list shows its own channel and not Elsewhere, even though both are stored on
        // the phone.
        assertFalse(AppRunner.texts(channels).contains("Elsewhere"));
    }

    /** The message posts the server had since call number {@code from}. */
    private static List<String> posts(int from) {
        // Reading the log can throw IOException, which is turned into an AssertionError.
        try {
            List<String> calls = AppRunner.server().calls();
            // Keeps only message posts; the channel id is any segment without a slash, so "POST
            // /api/convo_channels/abc/messages" matches.
            return calls.subList(from, calls.size()).stream().filter(c -> c.matches("POST /api/convo_channels/[^/]+/messages")).collect(java.util.stream.Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The toolbar button made from the button config of this id. */
    static View toolbarButton(View view, String id) throws Exception {
        // Reads the view's private config field by reflection and returns the view when its id
        // matches.
        if (view instanceof BelsatroNavigationView) {
            java.lang.reflect.Field f = BelsatroNavigationView.class.getDeclaredField("config");
            f.setAccessible(true);
            BelsatroButtonConfig config = (BelsatroButtonConfig) f.get(view);
            if (config != null && id.equals(config.getId())) return view;
        }
        if (view instanceof android.view.ViewGroup) {
            // Searches children depth-first in child order; the first match is returned, or null
            // when none is found.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = toolbarButton(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
