/*
 * Builder that collects a content target from setters or from a model object, turns it into an
 * Intent and starts it. makeData merges the internal url's link data, the explicit keys and the
 * extras bundle into one Bundle. makeIntent then branches on that bundle's content type to build a
 * screen, browser, TWA/CCT or other-app intent. openContent picks a context (the weakly held
 * activity, the clicked view's, or the settings context) and hands external ACTION_VIEW intents to
 * the web helper instead of starting them itself. Setters may be called in any order, since
 * nothing is resolved until an intent is made.
 */
package com.belsatro.sdk.activity.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.sdk.activity.web.BelsatroTWA;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.studio.content.BelsatroOtherAppLaunchActivity;

import java.lang.ref.WeakReference;

/**
 * Click listener that opens content: internal links and typed targets open BelsatroScreenActivity
 * with the extras LinkEngine and the screen read, "web" targets open in-app, in the browser or
 * (open_in_browser=twa/cct in the internal url) as a trusted web activity / custom tab, and "app"
 * targets open BelsatroOtherAppLaunchActivity.
 */
public class OnBelsatroContentClick implements View.OnClickListener {
    private static final String TAG = "OnBelsatroContentClick";

    private String internalUrl, errorInternalUrl, target, key;
    private String screenKey, articleKey, imageKey, contestKey, participantKey;
    private String webUrl, appUrl, intentPackage, shareText, text, videoUrl;
    /**
     * screenRequested records that setScreenKey was called, even with null, so a click without any
     * content type still opens the fallback screen.
     */
    private boolean openInBrowser, opaque, screenRequested;
    /**
     * Boxed so that null can mean no image selection was asked for; makeData switches to
     * select_image only when this is set.
     */
    private Integer imageRequestID;
    private String[] selected;
    /**
     * Holds the flags from the boolean setters and putData. makeData copies it last, so these
     * values override any value of the same name from the link or the explicit keys.
     */
    private final Bundle extras = new Bundle();
    /**
     * Held weakly so a listener kept by a view does not keep a finished activity alive; a cleared
     * reference falls back to another context at click time.
     */
    private WeakReference<Activity> activityRef;

    public static OnBelsatroContentClick internalUrl(String internalUrl) {
        return new OnBelsatroContentClick().setInternalUrl(internalUrl);
    }

    public OnBelsatroContentClick setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
        return this;
    }

    public OnBelsatroContentClick setErrorInternalUrl(String errorInternalUrl) {
        this.errorInternalUrl = errorInternalUrl;
        return this;
    }

    public OnBelsatroContentClick setTarget(String target) {
        this.target = target;
        return this;
    }

    public OnBelsatroContentClick setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Opens a screen; a null key opens the fallback screen.
     */
    public OnBelsatroContentClick setScreenKey(String screenKey) {
        this.screenKey = screenKey;
        this.screenRequested = true;
        return this;
    }

    public OnBelsatroContentClick setArticleKey(String articleKey) {
        this.articleKey = articleKey;
        return this;
    }

    public OnBelsatroContentClick setImageKey(String imageKey) {
        this.imageKey = imageKey;
        return this;
    }

    public OnBelsatroContentClick setContestKey(String contestKey) {
        this.contestKey = contestKey;
        return this;
    }

    public OnBelsatroContentClick setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
        return this;
    }

    public OnBelsatroContentClick setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    /**
     * Uri opened instead of the web url when the target opens in the browser (e.g. geo: links).
     */
    public OnBelsatroContentClick setAppUrl(String appUrl) {
        this.appUrl = appUrl;
        return this;
    }

    public OnBelsatroContentClick setIntentPackage(String intentPackage) {
        this.intentPackage = intentPackage;
        return this;
    }

    public OnBelsatroContentClick setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
        return this;
    }

    /**
     * An opaque screen has nothing to show behind it, so it is not closed by swiping.
     */
    public OnBelsatroContentClick setOpaque(boolean opaque) {
        this.opaque = opaque;
        return this;
    }

    public OnBelsatroContentClick setShareText(String shareText) {
        this.shareText = shareText;
        return this;
    }

    public OnBelsatroContentClick setText(String text) {
        this.text = text;
        return this;
    }

    public OnBelsatroContentClick setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    /**
     * Without another target the click opens the image selection ("select_image") that reports
     * to the image pick listeners of this request id.
     */
    public OnBelsatroContentClick setImageRequestID(int imageRequestID) {
        this.imageRequestID = imageRequestID;
        return this;
    }

    public OnBelsatroContentClick setCameraOnly(boolean cameraOnly) {
        extras.putBoolean("intent_camera_only", cameraOnly);
        return this;
    }

    public OnBelsatroContentClick setGalleryOnly(boolean galleryOnly) {
        extras.putBoolean("intent_gallery_only", galleryOnly);
        return this;
    }

    public OnBelsatroContentClick setEmptyAllowed(boolean emptyAllowed) {
        extras.putBoolean("intent_allow_empty", emptyAllowed);
        return this;
    }

    public OnBelsatroContentClick setMultiSelectAllowed(boolean multiSelectAllowed) {
        extras.putBoolean("intent_allow_multi_select", multiSelectAllowed);
        return this;
    }

    public OnBelsatroContentClick setMaxSelectCount(int maxSelectCount) {
        extras.putInt("intent_max_select_count", maxSelectCount);
        return this;
    }

    public OnBelsatroContentClick setSelected(String[] selected) {
        this.selected = selected;
        return this;
    }

    public OnBelsatroContentClick setShowResults(boolean showResults) {
        extras.putBoolean("intent_show_results", showResults);
        return this;
    }

    public OnBelsatroContentClick setIsPlaying(boolean isPlaying) {
        extras.putBoolean("intent_is_playing", isPlaying);
        return this;
    }

    public OnBelsatroContentClick setAutoPlay(boolean autoPlay) {
        extras.putBoolean("intent_auto_play", autoPlay);
        return this;
    }

    public OnBelsatroContentClick setSwipeToClose(boolean swipeToClose) {
        extras.putBoolean("intent_is_swipe_to_close", swipeToClose);
        return this;
    }

    public OnBelsatroContentClick putData(Bundle data) {
        // A null bundle is ignored; keys already present are replaced by the new values, as
        // Bundle.putAll does.
        if (data != null) extras.putAll(data);
        return this;
    }

    public OnBelsatroContentClick setActivity(Activity activity) {
        this.activityRef = activity != null ? new WeakReference<>(activity) : null;
        return this;
    }

    /**
     * Takes the target from a navigation, image, article, participant, video or update policy.
     */
    public OnBelsatroContentClick setData(Object data) {
        // Only the navigation branch leaves target unset, so the type then comes from the internal
        // url's link data; every other branch sets a target together with its key field.
        if (data instanceof BelsatroNavigationData) {
            BelsatroNavigationData navigation = (BelsatroNavigationData) data;
            setInternalUrl(navigation.getInternalUrl());
            setErrorInternalUrl(navigation.getErrorInternalUrl());
            BelsatroWebContent web = navigation.getWeb();
            if (web != null) {
                // The embed code and the controls serialized to JSON go into extras, because the
                // internal url does not carry them; this lets them reach the screen.
                extras.putString("intent_web_embed", web.getEmbed());
                if (web.getControls() != null) {
                    extras.putString("intent_web_controls", BelsatroRealm.getGsonParser().toJson(web.getControls()));
                }
            }
        } else if (data instanceof BelsatroImageData) {
            setTarget("image").setImageKey(((BelsatroImageData) data).getImageKey());
        } else if (data instanceof BelsatroArticleData) {
            setTarget("article").setArticleKey(((BelsatroArticleData) data).getKey());
        } else if (data instanceof BelsatroParticipantData) {
            BelsatroParticipantData participant = (BelsatroParticipantData) data;
            setTarget("participant").setParticipantKey(participant.getKey());
            // A contest key set earlier wins over the participant's own contest key.
            if (contestKey == null) setContestKey(participant.getContestKey());
        } else if (data instanceof BelsatroVideoData) {
            setTarget("video").setVideoUrl(((BelsatroVideoData) data).getUrl());
        } else if (data instanceof BelsatroUpdatePolicy) {
            setTarget("update").setKey(((BelsatroUpdatePolicy) data).getPolicy());
        } else if (data != null) {
            QLog.w(TAG, "Unknown data[%s]", data.getClass().getSimpleName());
        }
        return this;
    }

    @Nullable
    public Intent makeBelsatroContentIntent(Context context) {
        // A context that is not an Activity, such as the application context, can only start an
        // activity in a new task, so the flag is derived from the context's type.
        return makeBelsatroContentIntent(context, !(context instanceof Activity));
    }

    /**
     * @param newTask adds FLAG_ACTIVITY_NEW_TASK (needed when context is not an Activity)
     * @return null when there is nothing to open
     */
    @Nullable
    public Intent makeBelsatroContentIntent(Context context, boolean newTask) {
        Intent intent = makeIntent(context);
        if (intent != null && newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private Intent makeIntent(Context context) {
        Bundle data = makeData();
        String type = data.getString("intent_belsatro_content_type");
        // Opens nothing when no type came from the target, the url or an image request, unless a
        // screen was asked for explicitly or the link data carried a screen_key.
        if (type == null && !screenRequested && !data.containsKey("screen_key")) {
            QLog.w(TAG, "Nothing to open");
            return null;
        }
        // An internal url that LinkEngine reports as undefined navigation, or the type
        // "undefined", suppresses the click even when other fields are set.
        if (BelsatroUtil.link().isNavigationUndefined(internalUrl) || "undefined".equals(type)) {
            return null;
        }

        // "web" and "browser" share one path; only intent_open_in_browser decides between an
        // external view and the in-app web screen. That flag can come from setOpenInBrowser, from
        // the link data or from extras.
        if ("web".equals(type) || "browser".equals(type)) {
            // An explicit web url wins over one found in the link data.
            String url = webUrl != null ? webUrl : data.getString("intent_url");
            if (data.getBoolean("intent_open_in_browser", false)) {
                // The open_in_browser query parameter of the internal url selects the TWA or
                // custom tab activity. Any other value, or no internal url at all, leads to a
                // plain ACTION_VIEW.
                String mode = internalUrl != null ? BelsatroUtil.link(internalUrl).getQueryParameterValue("open_in_browser") : null;
                if ("twa".equals(mode) || "cct".equals(mode)) {
                    Intent intent = new Intent(context, "twa".equals(mode) ? BelsatroTWA.class : BelsatroCCT.class);
                    intent.putExtra("intent_url", url);
                    return intent;
                }
                // The app url replaces the web url only on this external path; when both are null
                // or empty, nothing opens.
                String uri = appUrl != null ? appUrl : url;
                if (TextUtils.isEmpty(uri)) return null;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // BROWSABLE limits resolution to activities that accept links from a browser, and
                // a non-empty package pins the handling app.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (!TextUtils.isEmpty(intentPackage)) intent.setPackage(intentPackage);
                return intent;
            }
            // A "browser" type that is not opened outside is rewritten to "web", so the in-app
            // screen only ever sees one web type.
            data.putString("intent_belsatro_content_type", "web");
        } else if ("app".equals(type)) {
            Intent intent = new Intent(context, BelsatroOtherAppLaunchActivity.class);
            // The other-app screen receives only the key; the rest of the bundle is not passed on.
            intent.putExtra(BelsatroOtherAppLaunchActivity.APP_KEY, data.getString("intent_belsatro_key"));
            return intent;
        } else if ("screen".equals(type) || "altscreen".equals(type)) {
            // The screen resolves its content type from its own navigation.
            data.remove("intent_belsatro_content_type");
        }

        // All remaining types, and web content opened in-app, fall through to the screen activity
        // with the whole bundle as its extras.
        Intent intent = new Intent(context, BelsatroScreenActivity.class);
        intent.putExtras(data);
        return intent;
    }

    private Bundle makeData() {
        // Works on local copies, so building the bundle never changes the builder's fields and
        // repeated calls give the same bundle.
        String type = target;
        String linkKey = key;
        // An image request id on its own, e.g. setImageRequestID(5) with no target and no internal
        // url, turns the click into select_image with intent_select_image_request_id 5.
        if (type == null && internalUrl == null && imageRequestID != null) {
            type = "select_image";
        }
        String url = internalUrl;
        if (url == null && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(linkKey)) {
            url = "belsatro://" + type + "/" + linkKey;
        }

        Bundle data = new Bundle();
        if (url != null) {
            LinkEngine link = BelsatroUtil.link(url);
            data.putAll(link.getData());
            // An explicit target keeps precedence over the type parsed from the link.
            if (type == null) type = link.getType();
        }
        if (type != null) data.putString("intent_belsatro_content_type", type);
        if (linkKey != null) data.putString("intent_belsatro_key", linkKey);
        putString(data, "intent_error_internal_url", errorInternalUrl);
        putString(data, "screen_key", screenKey);
        putString(data, "intent_article_key", articleKey);
        putString(data, "intent_image_key", imageKey);
        putString(data, "intent_contest_key", contestKey);
        putString(data, "intent_participant_key", participantKey);
        // The share text is stored under the intent_share_url key.
        putString(data, "intent_share_url", shareText);
        putString(data, "intent_text", text);
        // A web url takes this slot ahead of a video url; with both null nothing is written, so an
        // intent_url from the link data survives.
        putString(data, "intent_url", webUrl != null ? webUrl : videoUrl);
        if (openInBrowser) data.putBoolean("intent_open_in_browser", true);
        if (imageRequestID != null) data.putInt("intent_select_image_request_id", imageRequestID);
        if (selected != null) data.putStringArray("intent_selected", selected);
        if (opaque) data.putBoolean("intent_is_swipe_to_close", false);
        // Applied last, so for example setSwipeToClose(true) in extras overrides the false written
        // for an opaque screen just above.
        data.putAll(extras);
        return data;
    }

    private static void putString(Bundle data, String name, String value) {
        if (value != null) data.putString(name, value);
    }

    public void openContent() {
        // Without a view, the activity is used while it is still alive; otherwise the settings
        // context is used, which then gets FLAG_ACTIVITY_NEW_TASK.
        Activity activity = activityRef != null ? activityRef.get() : null;
        openContent(activity != null ? activity : BelsatroSettings.getContext());
    }

    private void openContent(Context context) {
        Intent intent = makeBelsatroContentIntent(context);
        if (intent == null) {
            return;
        }
        // Only external view intents with a data uri take this path. TWA, CCT, screen and
        // other-app intents have no action set and are started directly below.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // Logs the analytics and falls back to in-app web content when nothing resolves it.
            BelsatroUtil.web().openInBrowser(intent.getData(), intent.getPackage());
            return;
        }
        QLog.d(TAG, "open[%s]", intent.getExtras());
        ContextCompat.startActivity(context, intent, null);
    }

    @Override
    public void onClick(View v) {
        // A click prefers the stored activity, then the clicked view's context, and only then the
        // settings context.
        Activity activity = activityRef != null ? activityRef.get() : null;
        openContent(activity != null ? activity : v != null ? v.getContext() : BelsatroSettings.getContext());
    }
}
