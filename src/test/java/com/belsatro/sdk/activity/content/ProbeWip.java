package com.belsatro.sdk.activity.content;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import com.belsatro.studio.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ProbeWip {
    @Test
    public void probe() throws Exception {
        String l = System.getProperty("probe.link"); Activity a = l == null ? AppRunner.start(null) : ContentRun.open(l);
        AppRunner.idle(3000);
        System.out.println("== activity " + a.getClass());
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) System.out.println("== frag " + f + " args " + f.getArguments());
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("== started " + next + " " + next.getExtras());
        java.io.File[] fs = com.belsatro.sdk.service.image.BelsatroImageService.getInstance().getImageDirectory().listFiles();
        System.out.println("== files " + (fs == null ? null : java.util.Arrays.toString(fs)));
        if (false) for (java.io.File f : fs) System.out.println("== decode " + f + " " + android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath()));
        dump(a.getWindow().getDecorView(), "");
        System.out.println("== texts " + AppRunner.texts(a.getWindow().getDecorView()));
    }

    static void dump(android.view.View v, String ind) {
        String extra = " a=" + v.getAlpha() + (v.getAnimation() != null ? " anim" : "");
        if (v instanceof android.widget.TextView) extra += " col=" + Integer.toHexString(((android.widget.TextView) v).getCurrentTextColor()) + " text=" + ((android.widget.TextView) v).getText();
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) extra += " d=" + ((android.widget.ImageView) v).getDrawable() + " dalpha=" + ((android.widget.ImageView) v).getDrawable().getAlpha() + " " + ((android.widget.ImageView) v).getDrawable().getBounds();
        System.out.println("== " + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + extra);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
