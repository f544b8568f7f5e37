/*
 * Robolectric tests of the article screen, each started through AppRunner against the server's
 * data. loaded() finds the ArticleContentFragment in the main container and waits until its
 * recycler has rows and its load has finished. The tests then walk the rows: they check which view
 * holder each field type gets, catch the intents that taps start through ContentRun.started(), and
 * drive pull-to-refresh through the fragment's own listener. Others watch a countdown tick or
 * rebind image and participant rows to check that nothing from the earlier bind remains.
 */
package com.belsatro.sdk.activity.content.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.content.article.viewholder.ImageContentVH;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.ad.BelsatroAdImageView;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.view.survey.SurveyInputView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * The container in which the content fragment is looked up.
     */
    private static final int MAIN = R.id.belsatro_screen_main_fragment;

    private static RecyclerView loaded(Activity screen, String key) {
        ArticleContentFragment article = ContentRun.content(screen, MAIN, ArticleContentFragment.class);
        assertEquals(key, article.articleKey);
        RecyclerView list = article.articleView.findViewById(R.id.belsatro_article_content_recycler);
        // Waits for rows and for loading to be false, up to 10 000 ms, so a test starts only after
        // the load has finished.
        AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && !article.loading, 10_000);
        return list;
    }

    private static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    @Test
    public void everyFieldTypeOfTheServersArticleIsRendered() throws Exception {
        Activity screen = AppRunner.start(null);
        RecyclerView list = loaded(screen, "welcome");

        // The welcome article has 18 fields, one row each.
        assertEquals(18, list.getAdapter().getItemCount());
        Set<String> holders = new LinkedHashSet<>();
        for (int i = 0; i < 18; i++) {
            list.scrollToPosition(i);
            // A measure and layout at the list's own size, so the row scrolled to has a bound
            // holder before it is looked up.
            list.measure(exactly(list.getWidth()), exactly(list.getHeight()));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A missing holder is recorded as "none@" plus its position, so the comparison below
            // shows where it was; the linked set keeps first-seen order and holds each class name
            // once.
            holders.add(holder == null ? "none@" + i : holder.getClass().getSimpleName());
            // the relative stack shows its square image whole, at full width, the caption over it
            if (i == 6) assertEquals(list.getWidth(), holder.itemView.getHeight());
            // the participant field shows its participant, not a spinner
            if (i == 11) assertTrue(AppRunner.texts(holder.itemView).contains("Photo contest entry 1"));
            // the input field's answer belongs to the article
            if (i == 14) assertTrue(BelsatroRealm.getGsonParser().toJson(((SurveyInputView) holder.itemView).getAnswer()).contains("\"key\":\"welcomef-input\""));
            // the ad field carries only its key: the ad's data is fetched and its image shown
            if (i == 15) AppRunner.waitUntil(() -> ((BelsatroAdView) holder.itemView).getChildAt(0) instanceof BelsatroAdImageView, 5_000);
        }
        // 15 names for 18 positions, because the set holds a class seen at several positions only
        // once.
        assertEquals(List.of("TextContentVH", "ImageContentVH", "ArticleButtonViewHolder", "VideoContentVH", "FieldStackVH",
                "ArticleRelativeStackViewHolder", "SlidesStackVH", "ArticleVotingViewHolder", "ArticleVotingPollViewHolder",
                "ArticleVotingGridViewHolder", "ArticleParticipantViewHolder", "BelsatroArticleInputVH", "ArticleAdViewHolder",
                "ArticleFollowViewHolder", "WebEmbedVH"), List.copyOf(holders));
    }

    @Test
    public void aParticipantFieldWithoutTheContestsGridShowsTheServersVoteCount() throws Exception {
        Activity screen = AppRunner.start("belsatro://article/participant-only");
        RecyclerView list = loaded(screen, "participant-only");
        // The expected count is read from the server at test time, so the test does not depend on
        // a fixed number.
        String count = com.google.gson.JsonParser.parseString(AppRunner.http("GET", "/api/participants/p3", null))
                .getAsJsonObject().getAsJsonObject("vote_count").get("count").getAsString();
        Taps.await(list, texts -> texts.contains("Photo contest entry 3") && texts.contains(count));
    }

    @Test
    public void aButtonOpensItsNavigationAndAnImageOpensFullScreen() throws Exception {
        Activity screen = AppRunner.start(null);
        RecyclerView list = loaded(screen, "welcome");
        while (ContentRun.started() != null) ;

        list.scrollToPosition(2);
        // Lets the scrolled-to button row settle before it is tapped by its text.
        AppRunner.idle(100);
        Taps.tap(list, "Open the feed");
        Intent feed = ContentRun.started();
        assertEquals("feed", feed.getStringExtra("intent_belsatro_content_type"));
        assertEquals("news", feed.getStringExtra("intent_belsatro_key"));

        Taps.tap(((ImageContentVH) list.findViewHolderForAdapterPosition(1)).imageView);
        Intent image = ContentRun.started();
        assertEquals("image", image.getStringExtra("intent_belsatro_content_type"));
        assertEquals("img-green", image.getStringExtra("intent_image_key"));
    }

    @Test
    public void aPullFetchesTheArticleAgainAndAPullDuringALoadOnlyStopsTheSpinner() throws Exception {
        Activity screen = AppRunner.start(null);
        loaded(screen, "welcome");
        ArticleContentFragment article = ContentRun.content(screen, MAIN, ArticleContentFragment.class);

        // Mimics a user pull; the first onRefresh starts a load, and the second, made while
        // loading, only stops the spinner and leaves the load running.
        article.refreshLayout.setRefreshing(true);
        article.refreshListener.onRefresh();
        assertTrue(article.loading);
        article.refreshListener.onRefresh();
        assertFalse(article.refreshLayout.isRefreshing());
        assertTrue(article.loading);
        // Waits for that load to end so that none is still pending after the test.
        AppRunner.waitUntil(() -> !article.loading, 10_000);
    }

    @Test
    public void aCountdownTextCountsDownToItsEndTime() throws Exception {
        Activity screen = AppRunner.start("belsatro://article/tools");
        RecyclerView list = loaded(screen, "tools");
        TextView countdown = ((TextContentVH) list.findViewHolderForAdapterPosition(0)).textView;
        // For example "3 04:05:06": days, then hours, minutes and seconds.
        AppRunner.waitUntil(() -> countdown.getText().toString().matches("\\d+ \\d\\d:\\d\\d:\\d\\d"), 5_000);
        String first = countdown.getText().toString();
        // More than a second, so a ticking countdown must show new text.
        AppRunner.idle(1_200);
        assertNotEquals(first, countdown.getText().toString());
        assertTrue(countdown.getText().toString().matches("\\d+ \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void anImageRowReboundToAnImageWithoutTheCircleModifierIsNoLongerACircle() throws Exception {
        Activity screen = AppRunner.start(null);
        RecyclerView list = loaded(screen, "welcome");
        ImageContentVH row = (ImageContentVH) list.findViewHolderForAdapterPosition(1);
        // Left without its closing brace, so it can be completed either with a style or with a
        // plain "}".
        String image = "{\"id\":\"f-image\",\"type\":\"image\",\"image\":{\"key\":\"img-green\",\"image_key\":\"img-green\",\"ratio\":1.0}";
        // Reads the private modifier flags of the image view.
        java.lang.reflect.Field modifiers = BelsatroModifiableImageView.class.getDeclaredField("imageModifiers");
        modifiers.setAccessible(true);

        row.update(BelsatroRealm.getGsonParser().fromJson(image + ",\"style\":{\"modifier\":\"circle_modifier\"}}", ArticleFieldData.class));
        assertEquals(BelsatroModifiableImageView.CIRCLE_MODIFIER, modifiers.getInt(row.imageView));
        row.update(BelsatroRealm.getGsonParser().fromJson(image + "}", ArticleFieldData.class));
        // The rebind without a style must reset the flags instead of keeping the circle from the
        // earlier bind.
        assertEquals(BelsatroModifiableImageView.NO_MODIFIERS, modifiers.getInt(row.imageView));
    }

    @Test
    public void aParticipantRowReboundWithoutItsParticipantIsNotFilledByTheLoadOfItsEarlierBind() throws Exception {
        Activity screen = AppRunner.start(null);
        loaded(screen, "welcome");
        // Field 11 of the welcome article is its participant field, the row checked at position 11
        // above.
        com.google.gson.JsonObject field = AppRunner.data("articles/welcome").getAsJsonArray("content").get(11).getAsJsonObject();
        BelsatroParticipantView card = new BelsatroParticipantView(screen);
        ArticleParticipantViewHolder row = new ArticleParticipantViewHolder(card);

        // This first bind starts a contest load for its participant; the rebind below has no
        // participant and gets the spinner instead.
        row.update(BelsatroRealm.getGsonParser().fromJson(field, ArticleFieldData.class)); // loads its contest
        field.remove("participant");
        row.update(BelsatroRealm.getGsonParser().fromJson(field, ArticleFieldData.class));
        AppRunner.idle(1_000);
        // Child 0 is the skin container; it would turn visible if the earlier bind's load still
        // bound its participant here.
        assertEquals(android.view.View.INVISIBLE, card.getChildAt(0).getVisibility()); // the skin stays hidden
    }
}
