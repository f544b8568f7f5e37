package com.belsatro.studio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belsatro.studio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesLoadTest {

    @Test
    public void appResourcesComeFromTheLinkedApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Belsatro Studio", context.getString(R.string.app_name));
        assertEquals(context.getString(R.string.app_name), context.getString(com.belsatro.sdk.R.string.app_name));
    }
}
