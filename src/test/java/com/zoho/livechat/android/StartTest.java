/*
 * Checks start-up under Robolectric. The init provider must hand out the very Application that
 * Host.start() returns. The manifest's launcher activity must come up with AppTheme and a support
 * action bar titled with app_name.
 */
package com.zoho.livechat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void providerGivesTheApplicationAndMainActivityComesUpWithToolbar() throws Exception {
        // assertSame compares identity, so a second, equal Application instance would still fail.
        assertSame(Host.start(), MobilistenInitProvider.getApplication());

        Activity main = StartTry.launchMain();
        ActivityInfo info = main.getPackageManager().getActivityInfo(main.getComponentName(), 0);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        AppCompatActivity activity = (AppCompatActivity) main;
        assertNotNull(activity.getSupportActionBar());
        assertEquals(main.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }
}
