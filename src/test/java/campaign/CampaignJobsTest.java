package campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.belsatro.sdk.activity.content.ContentRun;


import com.belsatro.studio.AppRunner;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {

    static CampaignTimerFragment timer(Activity screen) {
        return ContentRun.content(screen, CampaignTimerFragment.class);
    }

    @Test
    public void withNoCampaignModuleTheCampaignScreenEnds() throws Exception {
        Activity screen = AppRunner.start("belsatro://campaign/spring");
        AppRunner.waitUntil(screen::isFinishing, 5000);
    }

    @Test
    public void theLocalCampaignClaimsOnceAndCountsDownToItsEnd() throws Exception {
        Activity screen = AppRunner.start("belsatro://local-campaign/spring");
        AppRunner.waitUntil(() -> timer(screen) != null && timer(screen).claimButton.getVisibility() == View.VISIBLE, 5000);
        CampaignTimerFragment campaign = timer(screen);
        assertEquals(View.GONE, campaign.myCodesLayout.getVisibility());

        Taps.tap(campaign.claimButton);
        AppRunner.idle(200);
        assertEquals(View.GONE, campaign.claimButton.getVisibility());
        assertEquals(View.VISIBLE, campaign.myCodesLayout.getVisibility());
        String first = campaign.myCodeText.getText().toString();
        assertTrue(first, first.matches("(29:5\\d|30:00)"));
        AppRunner.waitUntil(() -> !first.equals(campaign.myCodeText.getText().toString()), 3000);
        assertTrue(campaign.myCodeErrorText.getText().toString(), campaign.myCodeErrorText.getVisibility() == View.VISIBLE);
    }
}
