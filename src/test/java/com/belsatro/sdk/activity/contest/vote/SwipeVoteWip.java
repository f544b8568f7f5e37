package com.belsatro.sdk.activity.contest.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SwipeVoteWip {

    @Test
    public void probe() throws Exception {
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/swipe-contest");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Swipe entry 1"), 10_000);
        System.out.println("T0 " + AppRunner.texts(root));
    }
}
