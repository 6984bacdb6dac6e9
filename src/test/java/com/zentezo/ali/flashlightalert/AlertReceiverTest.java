/*
 * Drives the alert receiver through real broadcasts under Robolectric and checks the torch by
 * reading the receiver's camera field through reflection. Each test sets preferences, sends a
 * broadcast and idles the main looper, then inspects the camera's flash mode or the latest toast.
 * SMS timing is stepped with the looper's virtual clock, while call blinking is awaited in real
 * time. A static call-state counter in the receiver is zeroed before every test.
 */
package com.zentezo.ali.flashlightalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The tests expect the receiver to read these default preferences, so edits here configure
     * each alert.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Work posted to the main looper runs only when this shadow is idled, which lets the tests
     * control the clock.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        // The counter is static, as the null instance passed to setInt shows. Without this reset,
        // a value left by one test would leak into the next.
        Field callStateReports = AlertReceiver.class.getDeclaredField("callStateReports");
        callStateReports.setAccessible(true);
        callStateReports.setInt(null, 0);
    }

    private void withCamera() {
        // Without this feature flag the receiver toasts that the device has no camera, as the last
        // test shows.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private void receive(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling right after sending delivers the broadcast and anything it posts with no delay,
        // so the assertions see its effect.
        looper.idle();
    }

    /** As on a device, the torch shines only while the receiver holds the camera open in torch mode. */
    private String torch() throws Exception {
        Field field = AlertReceiver.class.getDeclaredField("camera");
        field.setAccessible(true);
        // Looks up the receiver instance registered for SMS_RECEIVED. A null camera is reported as
        // off.
        Camera camera = (Camera) field.get(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)).get(0));
        return camera == null ? Camera.Parameters.FLASH_MODE_OFF : camera.getParameters().getFlashMode();
    }

    private void awaitTorch(String mode) throws Exception {
        // Polls in real time for up to 300 × 10 ms, about 3 s, instead of idling the looper. The
        // final assert reports the mode last seen when time runs out.
        for (int i = 0; i < 300 && !mode.equals(torch()); i++) {
            Thread.sleep(10);
        }
        assertEquals(mode, torch());
    }

    @Test
    public void smsTogglesTheTorchAtTheIntervalThenEndsOff() throws Exception {
        withCamera();
        // With intensity 2 and duration 3, the test expects the torch on at 0 ms, off at 1000, on
        // at 2000 and off at 3000, one switch per 1000 ms of looper time.
        prefs.edit().putInt(context.getString(R.string.key_intensity), 2)
                .putInt(context.getString(R.string.key_duration_sms_alert), 3).apply();
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());

        // After intensity is set to 0, a new SMS still turns the torch on right after delivery.
        prefs.edit().putInt(context.getString(R.string.key_intensity), 0).apply();
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
    }

    @Test
    public void eachRingingCallBlinksTheTorchUntilIdleThroughOneListener() throws Exception {
        withCamera();
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        Set<PhoneStateListener> listeners = new HashSet<>();
        for (int call = 1; call <= 2; call++) {
            // Each pass rings once and then goes idle, so the second pass checks that a later call
            // behaves like the first.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
            receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            listeners.add(shadowOf(tm).getListener());
            // The receiver shows one toast per ringing call, with this exact text including the
            // trailing space.
            assertEquals(call, ShadowToast.shownToastCount());
            assertEquals("400 scheduled delay ", ShadowToast.getTextOfLatestToast());
            awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
            awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
            awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            listeners.add(shadowOf(tm).getListener());
            // The torch goes off as soon as the idle broadcast is handled. The 500 ms sleep checks
            // that no later toggle turns it back on.
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
            Thread.sleep(500);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
        }
        // All four broadcasts left the same listener registered, so the receiver reuses one rather
        // than adding one per call.
        assertEquals(1, listeners.size());
    }

    @Test
    public void alertsOffStopBeforeTheCameraCheckWhichToastsWithoutACamera() {
        // With alerts switched off nothing is shown, not even the no-camera toast, so the on/off
        // check comes before the camera check.
        prefs.edit().putBoolean(context.getString(R.string.key_flah_on_off), false).apply();
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        assertNull(ShadowToast.getLatestToast());

        prefs.edit().putBoolean(context.getString(R.string.key_flah_on_off), true).apply();
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        assertEquals("Your device doesn't have camera!", ShadowToast.getTextOfLatestToast());
    }
}
