/*
 * Walks through the studio profile screens with Firebase Auth and the test content server:
 * sign-up, sign-in, password reset, editing and saving, picking an image, logging out and deleting
 * the account. Each test starts signed out and uses its own email address, so accounts made by one
 * test don't clash with another's. The shared steps sit in the helpers at the end: filling and
 * sending a form, waiting for the next screen, finding a shown fragment of an exact class through
 * child fragment managers, and tapping an entry of the top-right menu by its text.
 */
package com.belsatro.studio.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.Spinner;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belsatro.sdk.activity.content.image.upload.BelsatroSelectImageFragment;
import com.belsatro.sdk.activity.content.image.upload.SelectImageJobsTest;

import com.belsatro.sdk.activity.profile.user.BelsatroAgeAdapter;
import com.belsatro.sdk.activity.profile.user.BelsatroGenderAdapter;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.location.CitySearchView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.belsatro.studio.android.R;
import com.belsatro.studio.profile.edit.StudioEditProfileFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets an address with a
     * different nanoTime in it.
     */
    private final String email = "user" + System.nanoTime() + "@example.com";

    @Before
    public void signedOut() {
        // Signing out first makes the profile deep link open the sign-up form, with an anonymous
        // user in BelsatroSettings.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signUpCreatesTheUserAndOpensTheProfile() throws Exception {
        Activity signUp = AppRunner.start("belsatro://studio/profile");
        assertTrue(BelsatroSettings.user().isAnonymous());
        // submit returns the screen opened after sign-up, which should hold the edit-profile
        // fragment.
        Activity profile = submit(find(signUp, StudioSignUpFragment.class), email, "Secret123");

        assertNotNull(find(profile, StudioEditProfileFragment.class));
        assertFalse(BelsatroSettings.user().isAnonymous());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(AppRunner.texts(profile.getWindow().getDecorView()).contains(email));
        // the sign-up sent no name: the profile offers a generated one
        EditText name = field(find(profile, StudioEditProfileFragment.class), R.id.studio_profile_input_name_edit_text);
        AppRunner.waitUntil(() -> name.getText().length() > 0, 5000);
        // The generated name is "User", one digit, then four letters or digits, for example
        // User3aB9x.
        assertTrue(name.getText().toString(), name.getText().toString().matches("User\\d[A-Za-z0-9]{4}"));
    }

    @Test
    public void signUpShowsTheRuleErrorsAndSignsInWithAnEmailInUse() throws Exception {
        // The account is made straight through FirebaseAuth so that the email is already in use
        // when the form is sent. Signing out again returns to the signed-out start.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "Secret123");
        FirebaseAuth.getInstance().signOut();
        Activity signUp = AppRunner.start("belsatro://studio/profile");
        Fragment form = find(signUp, StudioSignUpFragment.class);

        // An address without an @ fails the email check, and the error is set on the email field.
        fill(form, "not-an-email", "Secret123");
        assertEquals("The email address is not valid.", field(form, R.id.studio_profile_input_email_edit_text).getError().toString());
        // the hint names the rules these passwords each break
        assertEquals("At least 8 characters, with a number, an upper case and a lower case letter.",
                ((TextView) form.getView().findViewById(R.id.studio_sign_up_password_hint_text)).getText().toString());
        // Each password breaks one rule from the hint: Secret1 has only 7 characters, secret123
        // has no upper case letter, SECRET123 has no lower case letter, and Secretxyz has no
        // number.
        for (String weak : new String[]{"Secret1", "secret123", "SECRET123", "Secretxyz"}) {
            fill(form, email, weak);
            assertEquals(weak, "The password is not valid.", field(form, R.id.studio_profile_input_password_edit_text).getError().toString());
        }
        // A valid password with the taken email passes the form checks, so the error is expected
        // only later from sign-up, hence the wait for it.
        fill(form, email, "Other1234");
        AppRunner.waitUntil(() -> field(form, R.id.studio_profile_input_email_edit_text).getError() != null, 5000);
        assertEquals("This email address is already in use.", field(form, R.id.studio_profile_input_email_edit_text).getError().toString());
        assertTrue(BelsatroSettings.user().isAnonymous());

        // Sending the same form with the account's right password signs in to the existing account
        // instead of failing.
        Activity profile = submit(form, email, "Secret123");
        assertNotNull(find(profile, StudioEditProfileFragment.class));
        assertFalse(BelsatroSettings.user().isAnonymous());
    }

    @Test
    public void signInAndForgottenPassword() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "Secret123");
        FirebaseAuth.getInstance().signOut();
        Activity signUp = AppRunner.start("belsatro://studio/profile");
        // The secondary button switches from sign-up to sign-in. The idle lets the fragment change
        // finish before find looks for the new form.
        Taps.tap(find(signUp, StudioSignUpFragment.class).getView().findViewById(R.id.studio_profile_secondary_button));
        AppRunner.idle(500);
        Fragment signIn = find(signUp, StudioSignInFragment.class);
        field(signIn, R.id.studio_profile_input_email_edit_text).setText(email);
        // The email typed on sign-in should be carried over into the reset form, as the assertion
        // below checks.
        Taps.tap(signIn.getView().findViewById(R.id.studio_sign_up_forgot_password));
        AppRunner.idle(500);
        Fragment reset = find(signUp, StudioResetPasswordFragment.class);
        assertEquals(email, field(reset, R.id.studio_profile_input_email_edit_text).getText().toString());
        Taps.tap(reset.getView().findViewById(R.id.studio_sign_up_ok_text));
        // The reset counts as sent once the "Done" toast shows, which is read through
        // Robolectric's ShadowToast.
        AppRunner.waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()), 5000);

        Activity profile = submit(signIn, email, "Secret123");
        assertNotNull(find(profile, StudioEditProfileFragment.class));
        assertFalse(BelsatroSettings.user().isAnonymous());
    }

    @Test
    public void editedProfileIsSavedToTheServerAndTheUserIdShared() throws Exception {
        Activity profile = submit(find(AppRunner.start("belsatro://studio/profile"), StudioSignUpFragment.class), email, "Secret123");
        Fragment edit = find(profile, StudioEditProfileFragment.class);
        String userKey = BelsatroSettings.user().getMyUserKey();
        // The user id text is filled in later, so the test waits until it equals the signed-in
        // user's key.
        AppRunner.waitUntil(() -> userKey.equals(((TextView) edit.getView().findViewById(R.id.studio_profile_user_id_text)).getText().toString()), 5000);

        Taps.tap(edit.getView().findViewById(R.id.studio_profile_user_id_share_button));
        // The share button starts another activity. Robolectric records it on the application's
        // shadow, and its share URL must end with the user key.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(share.getExtras().toString(), share.getStringExtra("intent_share_url").endsWith(userKey));

        field(edit, R.id.studio_profile_input_name_edit_text).setText("Maija Meikäläinen");
        Spinner gender = edit.getView().findViewById(R.id.studio_profile_input_gender_spinner);
        gender.setSelection(1);
        Spinner year = edit.getView().findViewById(R.id.studio_profile_input_age_spinner);
        // The year spinner lists years, so the position of 1990 comes from the adapter instead of
        // a fixed index.
        year.setSelection(((BelsatroAgeAdapter) year.getAdapter()).getPosition(1990));
        CitySearchView city = edit.getView().findViewById(R.id.studio_profile_city_picker_view);
        // Typing a city name starts a search, and the wait lasts until the view has picked a city.
        city.getAutoCompleteText().setText("Tampere");
        AppRunner.waitUntil(() -> city.getSelectedCity() != null, 5000);
        Taps.tap(edit.getView().findViewById(R.id.studio_sign_up_ok_button));

        // The save runs after the OK tap, so the server's copy of the profile is polled until the
        // new name shows up.
        AppRunner.waitUntil(() -> serverProfile(userKey).contains("Maija"), 5000);
        String saved = serverProfile(userKey);
        // The gender is checked against the adapter's value for item 1, the form it is stored in,
        // not its shown label.
        assertTrue(saved, saved.contains("\"gender\":\"" + ((BelsatroGenderAdapter) gender.getAdapter()).getItem(1).value + "\""));
        assertTrue(saved, saved.contains("\"year_of_birth\":1990"));
        assertTrue(saved, saved.contains("\"uuid\":\"c-tam\""));
        // A successful save finishes the profile screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aSavedProfileIsNotSavedAgainWhenTheScreenIsDestroyed() throws Exception {
        Activity profile = submit(find(AppRunner.start("belsatro://studio/profile"), StudioSignUpFragment.class), email, "Secret123");
        Fragment edit = find(profile, StudioEditProfileFragment.class);
        String userKey = BelsatroSettings.user().getMyUserKey();
        // Requests made before the save are counted, so that only the save and what follows are
        // examined.
        int before = AppRunner.server().calls().size();
        field(edit, R.id.studio_profile_input_name_edit_text).setText("Maija");
        Taps.tap(edit.getView().findViewById(R.id.studio_sign_up_ok_button));
        AppRunner.waitUntil(() -> serverProfile(userKey).contains("Maija") && profile.isFinishing(), 5000);
        // After the save has finished, the screen goes through pause, stop and destroy, which must
        // not send the profile again.
        AppRunner.controller.pause().stop().destroy();
        AppRunner.idle(1000);

        List<String> calls = AppRunner.server().calls();
        // After the count, exactly one PATCH, PUT or POST to this user's path may appear.
        assertEquals(1, calls.subList(before, calls.size()).stream().filter(c -> c.matches("(PATCH|PUT|POST) /api/users/" + userKey)).count());
    }

    @Test
    public void anImagePickedFromMyImagesIsShownAndSavedToTheServer() throws Exception {
        Activity profile = submit(find(AppRunner.start("belsatro://studio/profile"), StudioSignUpFragment.class), email, "Secret123");
        Fragment edit = find(profile, StudioEditProfileFragment.class);
        String userKey = BelsatroSettings.user().getMyUserKey();
        // The image is uploaded before the picker opens, so that it is there to be shown and
        // tapped.
        String image = SelectImageJobsTest.upload("Me");
        Taps.tap(edit.getView().findViewById(R.id.studio_profile_image_button_view));

        Activity select = AppRunner.nextScreen(5000);
        BelsatroSelectImageFragment images = find(select, BelsatroSelectImageFragment.class);
        AppRunner.waitUntil(() -> SelectImageJobsTest.shows(images, image), 5000);
        SelectImageJobsTest.tap(select, image);
        // Picking an image should close the select screen at once.
        assertTrue(select.isFinishing());

        android.widget.ImageView shown = edit.getView().findViewById(R.id.studio_profile_image_view);
        // The shown drawable is expected to become a TransitionDrawable whose second layer, at
        // index 1, is a bitmap. The wait lasts until the picked image has actually loaded.
        AppRunner.waitUntil(() -> shown.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) shown.getDrawable()).getDrawable(1) instanceof BitmapDrawable, 5000);
        Taps.tap(edit.getView().findViewById(R.id.studio_sign_up_ok_button));
        // The saved profile must contain what the upload returned for the image.
        AppRunner.waitUntil(() -> serverProfile(userKey).contains(image), 5000);

        // the account with its image signs in again, no longer anonymous
        tapMenu(profile, "Log out");
        // Starting the profile deep link after logging out opens sign-up again, from which the
        // secondary button leads to sign-in.
        Activity again = AppRunner.start("belsatro://studio/profile");
        Taps.tap(find(again, StudioSignUpFragment.class).getView().findViewById(R.id.studio_profile_secondary_button));
        AppRunner.idle(500);
        submit(find(again, StudioSignInFragment.class), email, "Secret123");
        assertFalse(BelsatroSettings.user().isAnonymous());
        // Signing in again must give back the same user key, not a new user.
        assertEquals(userKey, BelsatroSettings.user().getMyUserKey());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        Activity profile = submit(find(AppRunner.start("belsatro://studio/profile"), StudioSignUpFragment.class), email, "Secret123");
        find(profile, StudioEditProfileFragment.class);
        tapMenu(profile, "Log out");

        assertFalse(BelsatroSettings.user().isLoggedIn());
        // Logging out must end the Firebase session as well as the app's own login.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void deleteAccountReAuthenticatesThenDeletesTheUser() throws Exception {
        Activity profile = submit(find(AppRunner.start("belsatro://studio/profile"), StudioSignUpFragment.class), email, "Secret123");
        find(profile, StudioEditProfileFragment.class);
        String userKey = BelsatroSettings.user().getMyUserKey();
        // Deleting first asks for the password again on a separate screen opened for a result.
        tapMenu(profile, "Delete account");

        Activity reAuth = AppRunner.nextScreen(5000);
        Fragment form = find(reAuth, BelsatroReAuthFragment.class);
        fill(form, email, "Wrong1234");
        // A wrong password must leave the re-authentication screen open.
        assertFalse(reAuth.isFinishing());
        fill(form, email, "Secret123");
        AppRunner.waitUntil(reAuth::isFinishing, 5000);
        // Robolectric doesn't pass results between activities by itself, so the re-authentication
        // screen's result code and intent are handed to the profile screen for the request it
        // started.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                shadowOf(reAuth).getResultCode(), shadowOf(reAuth).getResultIntent());

        AppRunner.waitUntil(() -> !BelsatroSettings.user().isLoggedIn(), 5000);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        // The deleted user is gone from the server, which answers the user's path with a not_found
        // error.
        assertTrue(serverProfile(userKey), serverProfile(userKey).contains("not_found"));
    }

    private static String serverProfile(String userKey) {
        // Returns the user's profile as the server answers it, as raw text that the tests search.
        return AppRunner.http("GET", "/api/users/" + userKey, null);
    }

    /** Opens the screen's top-right menu and taps the entry with that text. */
    private static void tapMenu(Activity screen, String text) {
        Taps.tap(screen.findViewById(com.belsatro.sdk.R.id.belsatro_toolbar_top_right_button));
        // The idle lets the dropdown open before its entries are searched; the one after the tap
        // lets the chosen action run.
        AppRunner.idle(500);
        View entry = withText(screen.findViewById(com.belsatro.sdk.R.id.belsatro_screen_top_right_dropdown_recycler_view), text);
        assertNotNull(text, entry);
        while (!entry.isClickable()) entry = (View) entry.getParent();
        Taps.tap(entry);
        AppRunner.idle(500);
    }

    /**
     * Searches the view tree depth first, children in order, for a TextView showing exactly text.
     * The first match wins, and null means no match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Activity submit(Fragment form, String email, String password) throws Exception {
        fill(form, email, password);
        // Ten seconds are allowed here, twice the other waits, since signing up or in goes through
        // Firebase and the server before the next screen opens.
        return AppRunner.nextScreen(10_000);
    }

    private static void fill(Fragment form, String email, String password) {
        field(form, R.id.studio_profile_input_email_edit_text).setText(email);
        field(form, R.id.studio_profile_input_password_edit_text).setText(password);
        Taps.tap(form.getView().findViewById(R.id.studio_sign_up_ok_text));
        // The short idle lets the tap's checks run and set any errors before the caller reads
        // them.
        AppRunner.idle(300);
    }

    private static EditText field(Fragment form, int id) {
        // The id must name an EditText inside the fragment's view. The generic findViewById
        // supplies the cast.
        return form.getView().findViewById(id);
    }

    /** The shown fragment of that exact class, in any fragment manager of the screen. */
    static <T extends Fragment> T find(Activity activity, Class<T> cls) {
        // Waits up to five seconds for the fragment to show, then searches once more to return it.
        AppRunner.waitUntil(() -> find(((FragmentActivity) activity).getSupportFragmentManager(), cls) != null, 5000);
        return find(((FragmentActivity) activity).getSupportFragmentManager(), cls);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> cls) {
        for (Fragment f : manager.getFragments()) {
            // The class must match exactly, so subclasses are skipped. The fragment must be added,
            // not hidden, and have a view, so that tests can read views from it.
            if (f.getClass() == cls && f.isAdded() && !f.isHidden() && f.getView() != null) return (T) f;
            // Only added fragments are searched inside, since getChildFragmentManager throws on a
            // fragment that isn't attached.
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
