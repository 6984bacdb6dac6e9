/*
 * Walks the app's screens under Robolectric: the launcher entry, the splash hand-off to the main
 * activity, its permission request and settings button, then the settings screen's stored values
 * and back-key handling. Each test builds activities declared in the manifest and checks the
 * intents they start through their shadows.
 */
package com.zentezo.ali.flashlightalert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void splashHandsOnToMainWhoseButtonOpensSettings() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Three seconds of looper time is enough for the splash's delayed hand-off to have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Because the splash finishes, it is not left in the back stack under the main screen.
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Order matters here, because assertArrayEquals compares the arrays position by position
        // with what MainActivity passes.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsSaveWhatTheReceiverReadsAndBackClosesThem() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The screen holds four preferences. The reads below fall back to false and 0, so passing
        // proves the defaults were stored when the screen opened.
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertTrue(prefs.getBoolean(settings.getString(R.string.key_flah_on_off), false));
        assertTrue(prefs.getBoolean(settings.getString(R.string.key_enable_sms_alert), false));
        assertEquals(5, prefs.getInt(settings.getString(R.string.key_duration_sms_alert), 0));
        String intensity = settings.getString(R.string.key_intensity);
        assertEquals(5, prefs.getInt(intensity, 0));

        ((SeekBarPreference) settings.findPreference(intensity)).setProgress(8);
        assertEquals(8, prefs.getInt(intensity, 0));

        // Both down and up are sent, as on a device, since an Activity handles back on the key-up
        // event.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
    }
}
