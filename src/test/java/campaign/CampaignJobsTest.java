/*
 * Drives campaign screens through AppRunner links and Taps. It checks the code handed out for each
 * claim, the sold-out message, an unknown campaign closing its screen, and the local campaign's
 * countdown.
 */
package campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.belsatro.sdk.activity.content.ContentRun;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {

    /**
     * Finds a CampaignTimerFragment anywhere among the screen's fragments through
     * ContentRun.content.
     */
    static CampaignTimerFragment timer(Activity screen) {
        return ContentRun.content(screen, CampaignTimerFragment.class);
    }

    @Test
    public void aCampaignTheServerDoesNotKnowEndsItsScreen() throws Exception {
        Activity screen = AppRunner.start("belsatro://campaign/no-such");
        // The test passes only if the screen starts finishing within five seconds.
        AppRunner.waitUntil(screen::isFinishing, 5000);
    }

    /** Opens the campaign and taps its button for a code; returns the screen's campaign. */
    static CampaignFragment claim(String link) throws Exception {
        CampaignFragment campaign = ContentRun.content(AppRunner.start(link), CampaignFragment.class);
        View root = campaign.getView();
        // Waiting for the button text first keeps the tap from running before the button exists.
        Taps.await(root, t -> t.contains("Get a code"));
        Taps.tap(root, "Get a code");
        // A hidden spinner marks the claim as done, so the returned fragment's code fields have
        // settled.
        AppRunner.waitUntil(() -> campaign.spinner.getVisibility() == View.GONE, 5000);
        return campaign;
    }

    @Test
    public void eachClaimGetsTheNextCodeAndACampaignWithoutCodesSaysSo() throws Exception {
        CampaignFragment spring = claim("belsatro://campaign/spring");
        assertEquals("SPRING-1", spring.myCodeText.getText().toString());
        Taps.await(spring.getView(), t -> t.contains("Use the code"));

        // another user: the app signed out starts as a new one
        BelsatroSettings.user().logout();
        // A second user claiming the same campaign gets the next code.
        assertEquals("SPRING-2", claim("belsatro://campaign/spring").myCodeText.getText().toString());

        CampaignFragment soldOut = claim("belsatro://campaign/sold-out");
        Taps.await(soldOut.getView(), t -> t.contains("No codes are left"));
        // When no code is left, the codes area stays hidden.
        assertEquals(View.GONE, soldOut.myCodesLayout.getVisibility());
    }

    @Test
    public void theLocalCampaignClaimsOnceAndCountsDownToItsEnd() throws Exception {
        // timeout=600000 milliseconds is ten minutes, where the countdown starts; article_key
        // names the article shown with it.
        Activity screen = AppRunner.start("belsatro://local-campaign/spring?article_key=welcome&timeout=600000");
        // Both checks sit inside the wait, so the claim button is only read once a timer fragment
        // has been found.
        AppRunner.waitUntil(() -> timer(screen) != null && timer(screen).claimButton.getVisibility() == View.VISIBLE, 5000);
        CampaignTimerFragment campaign = timer(screen);
        assertEquals(View.GONE, campaign.myCodesLayout.getVisibility());

        Taps.tap(campaign.claimButton);
        // A short idle lets the claim's result reach the views before their visibility is checked.
        AppRunner.idle(200);
        assertEquals(View.GONE, campaign.claimButton.getVisibility());
        assertEquals(View.VISIBLE, campaign.myCodesLayout.getVisibility());
        String first = campaign.myCodeText.getText().toString();
        // The pattern accepts 10:00 or any 09:5x, which allows for a few seconds passing before
        // the read.
        assertTrue(first, first.matches("(09:5\\d|10:00)")); // the link's ten minutes
        Taps.await(screen.getWindow().getDecorView(), "This is the demo app"); // the link's article
        // The text changing within three seconds shows that the countdown is ticking.
        AppRunner.waitUntil(() -> !first.equals(campaign.myCodeText.getText().toString()), 3000);
        assertTrue(campaign.myCodeErrorText.getText().toString(), campaign.myCodeErrorText.getVisibility() == View.VISIBLE);
    }
}
