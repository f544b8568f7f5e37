/*
 * Robolectric tests of where the launch goes: to sign-up for an anonymous user, to the first
 * screen, or to a forced or suggested update prompt when the store reports a newer version. They
 * also test the buttons and back handling of the prompt itself. Two pieces of state outlive a
 * test: the system property store.versionCode and a server override of apps/studio-update-app. The
 * @After method clears both, so a raised store version or a suggested policy doesn't reach the
 * next test. startWithANewerVersionInTheStore sets the store version one above the installed one
 * and checks that the launch is sent to the update content.
 */
package com.belsatro.studio.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.belsatro.studio.android.R;
import com.belsatro.studio.profile.StudioSignUpFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudioStartTest {

    @After
    public void storeAndAppDataAsGiven() throws Exception {
        // Without the property, the check sees no newer store version, as in the test that goes
        // straight to main.
        System.clearProperty("store.versionCode");
        // A null override goes back to the app data as given, undoing the suggested policy set by
        // one test.
        AppRunner.server().override("apps/studio-update-app", null);
    }

    @Test
    public void anAnonymousUserIsTakenToSignUpBeforeTheFirstScreen() throws Exception {
        // Signing out first makes the start run with an anonymous user, as the assertion below
        // confirms.
        FirebaseAuth.getInstance().signOut();
        BelsatroSettings.start().setAltStartingApp("studio-login-app");
        Activity signUp = AppRunner.start(null);
        // The fragment counts as present only once its view exists, so the wait covers attaching
        // and inflating.
        AppRunner.waitUntil(() -> signUp(signUp) != null, 5000);
        assertTrue(BelsatroSettings.user().isAnonymous());

        // System.nanoTime gives each run a different email address.
        View form = signUp(signUp).getView();
        ((EditText) form.findViewById(R.id.studio_profile_input_email_edit_text)).setText("start" + System.nanoTime() + "@example.com");
        ((EditText) form.findViewById(R.id.studio_profile_input_password_edit_text)).setText("Secret123");
        Taps.tap(form.findViewById(R.id.studio_sign_up_ok_text));
        AppRunner.waitUntil(signUp::isFinishing, 5000);
        // A finished sign-up turns the anonymous user into a signed-in one.
        assertFalse(BelsatroSettings.user().isAnonymous());
        // Sign-up also starts a profile screen, read from Robolectric's queue of started
        // activities by its intent_internal_url extra.
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("belsatro://studio/profile", profile.getStringExtra("intent_internal_url"));

        // Only after the sign-up activity is handed back does the first screen follow, and it must
        // be main.
        AppRunner.finished(signUp);
        BelsatroScreenActivity first = (BelsatroScreenActivity) AppRunner.nextScreen(5000);
        assertEquals("main", first.getScreenKey());
    }

    @Test
    public void withTheInstalledVersionInTheStoreTheStartGoesToTheFirstScreen() throws Exception {
        BelsatroSettings.start().setAltStartingApp("studio-update-app");
        // With the store version cleared, the start activity is itself the first screen, so the
        // cast holds.
        BelsatroScreenActivity first = (BelsatroScreenActivity) AppRunner.start(null);

        assertEquals("main", first.getScreenKey());
        // No content type extra means the launch was not sent to update content.
        assertEquals(null, first.getIntent().getStringExtra("intent_belsatro_content_type"));
    }

    @Test
    public void aNewerVersionInTheStoreShowsTheForcedUpdatePromptAtStart() throws Exception {
        Taps.await(startWithANewerVersionInTheStore(), "Update the app to go on.");
    }

    @Test
    public void aNewerVersionInTheStoreShowsTheSuggestedUpdatePromptAtStart() throws Exception {
        // The data as given yields the forced prompt, as the test above shows. Setting
        // update_policy.policy to suggested and overriding the served copy switches it to the
        // suggested prompt.
        JsonObject app = AppRunner.data("apps/studio-update-app");
        app.getAsJsonObject("update_policy").addProperty("policy", "suggested");
        AppRunner.server().override("apps/studio-update-app", app);
        Taps.await(startWithANewerVersionInTheStore(), "A new version of the app is available.");
    }

    @Test
    public void theUpdatePromptLeadsToTheStoreAndASuggestedUpdateCanBePutOff() throws Exception {
        // Opening the prompt by link skips the store check, so only the prompt's own behaviour is
        // tested.
        Activity prompt = AppRunner.start("belsatro://update/suggested");
        View root = prompt.getWindow().getDecorView();
        Taps.await(root, texts -> texts.contains("A new version of the app is available."));
        TextView later = Taps.find(root, "Not now");
        // The Not now text colour must differ from its parent's background colour; the cast
        // requires that background to be a plain colour.
        assertNotEquals(((ColorDrawable) ((View) later.getParent()).getBackground()).getColor(), later.getCurrentTextColor());
        while (ContentRun.started() != null) ;
        Taps.tap(root, "Update");
        // Update opens the Play Store details page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + prompt.getPackageName(), ContentRun.started().getDataString());
        // Not now is allowed only on the suggested prompt, and it finishes the activity.
        Taps.tap(root, "Not now");
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void backOnAForcedUpdatePromptLeavesItStanding() throws Exception {
        Activity prompt = AppRunner.start("belsatro://update/forced");
        View root = prompt.getWindow().getDecorView();
        Taps.await(root, "Update the app to go on.");
        // Back doesn't close a forced prompt: after a pause the activity is still running.
        prompt.onBackPressed();
        AppRunner.idle(300);
        assertFalse(prompt.isFinishing());
        // The forced prompt shows only the message and Update, with no Not now.
        assertEquals(List.of("This version of the app is no longer supported. Update the app to go on.", "Update"), AppRunner.texts(root));
    }

    private static View startWithANewerVersionInTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Store version is the installed versionCode plus one, e.g. installed 7 gives "8", so the
        // store always looks newer.
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        System.setProperty("store.versionCode", String.valueOf(installed + 1));
        BelsatroSettings.start().setAltStartingApp("studio-update-app");
        Activity prompt = AppRunner.start(null);
        // A newer store version makes the launch open content of type update instead of the first
        // screen.
        assertEquals("update", prompt.getIntent().getStringExtra("intent_belsatro_content_type"));
        return prompt.getWindow().getDecorView();
    }

    /**
     * Returns only an exact StudioSignUpFragment (not a subclass) whose view exists, else null;
     * the waits poll on that null.
     */
    private static Fragment signUp(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.getClass() == StudioSignUpFragment.class && f.getView() != null) return f;
        }
        return null;
    }
}
