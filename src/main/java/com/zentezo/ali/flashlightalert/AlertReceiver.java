/*
 * Flashes the camera torch when an SMS arrives or a call rings, gated by shared preferences read
 * in onReceive. SMS broadcasts run a CountDownTimer that toggles the torch at an interval derived
 * from intensity, for a set duration, then switches it off. Phone-state broadcasts register one
 * static PhoneStateListener, which starts a repeating Timer when a call rings and cancels it when
 * the call goes idle. Switching the torch on opens the camera and leaves it open, and switching it
 * off releases it. The toggles are synchronized because both the Timer thread and the main thread
 * reach the camera.
 */
package com.zentezo.ali.flashlightalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Flashes the camera torch for incoming SMS and for ringing calls. The camera is held open while
 * the torch is on, and released when it goes off.
 */
public class AlertReceiver extends BroadcastReceiver {

    /**
     * Alert codes passed to blinkFlashLight; any other value falls to the default branch and does
     * nothing.
     */
    private static final int SMS_RECEIVED = 1;

    private static final int CALL_RINGING = 2;

    private static final int CALL_ENDED = 3;

    Camera.Parameters cameraParameters = null;

    private boolean isFlashOn = false;

    private Camera camera;

    Context context;

    Timer timer;
    TimerTask timerTask;

    private boolean callBlinking = false;

    /**
     * Numerator in milliseconds, divided by the intensity preference to get the interval between
     * toggles.
     */
    private int delayDevider = 2000;

    /**
     * Static, so the count spans every receiver instance in the process and is never reset.
     */
    private static int callStateReports = 0;

    /**
     * Created once per process. Because it is an inner class, call events run on the receiver
     * instance that created it, which is where timer and callBlinking live.
     */
    private static MyPhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When this preference is false, the broadcast is dropped before the camera check.
        boolean notify = defaultPrefs.getBoolean(context.getResources().getString(R.string.key_flah_on_off), true);
        if (notify) {
            // Kept for blinkForCall and blinkForSMS, which read preferences through this field.
            this.context = context;
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(context, "Your device doesn't have camera!", Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                    boolean smsEnabled = prefs.getBoolean(context.getString(R.string.key_enable_sms_alert), true);
                    if (smsEnabled) {
                        blinkFlashLight(SMS_RECEIVED);
                    }
                } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    boolean enableCall = prefs.getBoolean(context.getString(R.string.key_enable_sms_alert), true);
                    // Registration happens only once, and the listener then receives every call
                    // state change itself, so later phone-state broadcasts do nothing here.
                    if (enableCall && phoneListener == null) {
                        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        phoneListener = new MyPhoneStateListener(context);
                        tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        Context context;

        MyPhoneStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {

                blinkFlashLight(CALL_RINGING);

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // callStateReports counts the reports of the one listener in the process, so only
                // an IDLE reported first, when it registers, is skipped. Every later IDLE stops
                // call blinking.
                if (callStateReports >= 1) {
                    blinkFlashLight(CALL_ENDED);
                }
            }
            callStateReports++;
        }
    }

    /**
     * Turning the torch on opens the camera and leaves it open. Turning it off releases the
     * camera, so the next toggle reopens it. If the camera could not be opened, it returns without
     * changing isFlashOn.
     */
    private synchronized void changeFlashState() {
        initCamera();
        if (camera == null) {
            return;
        }
        if (isFlashOn) {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParameters);
            isFlashOn = false;
            releaseCamera();
        } else {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            isFlashOn = true;
        }
    }

    private void blinkFlashLight(int alertType) {
        switch (alertType) {
            case SMS_RECEIVED:
                blinkForSMS();
                break;

            case CALL_RINGING:
                blinkForCall();
                break;

            case CALL_ENDED:

                // Any exception, including one from a null timer when no call blinking was
                // started, is printed and skips the remaining steps.
                try {
                    timer.cancel();
                    timer = null;
                    // Forces the torch off in case the cancel landed while the torch was on.
                    offFlashLight();
                    callBlinking = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void blinkForCall() {
        // callBlinking stops repeated RINGING reports from starting a second timer.
        if (!callBlinking) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            int intensity = defaultPrefs.getInt(context.getResources().getString(R.string.key_intensity), 5);
            // A Timer is only created while timer is null, as it is again once a call ends. Each
            // Timer gets a new timerTask, as java.util.Timer will not schedule a task twice.
            if (timer == null) {
                // Integer milliseconds between toggles. For example, intensity 5 gives 2000 / 5 =
                // 400 ms, and 3 gives 666. Intensity 0 counts as 1, and intensity above 2000
                // gives 0, which scheduleAtFixedRate rejects.
                long delay = delayDevider / Math.max(intensity, 1);
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        changeFlashState();
                    }
                };
                Toast.makeText(context, delay + " scheduled delay ", Toast.LENGTH_SHORT).show();
                // With an initial delay of 0 the first toggle happens at once. Later toggles run
                // on the Timer's own thread until the call ends.
                timer.scheduleAtFixedRate(timerTask, 0, delay);
                callBlinking = true;
            }
        }
    }

    /**
     * The duration preference is in seconds. For example, duration 5 and intensity 5 give a 5000
     * ms countdown ticking every 400 ms. Each tick toggles the torch, and onFinish forces it off
     * whatever state the last tick left.
     */
    private void blinkForSMS() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int duration = defaultPrefs.getInt(context.getResources().getString(R.string.key_duration_sms_alert), 5);
        int intensity = defaultPrefs.getInt(context.getResources().getString(R.string.key_intensity), 5);
        long delay = delayDevider / Math.max(intensity, 1);

        new CountDownTimer(duration * 1000, delay) {

            public void onTick(long millisUntilFinished) {

                changeFlashState();

            }

            public void onFinish() {

                offFlashLight();

            }
        }.start();
    }

    /**
     * The parameters are reread on every call, so callers always edit those of the currently open
     * camera.
     */
    private void initCamera() {
        try {
            if (camera == null) {
                // If open() fails, the catch only prints. camera stays null, so callers leave the
                // torch as it is.
                camera = Camera.open();
            }
            cameraParameters = camera.getParameters();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the camera if needed just to switch the torch off, then releases it, so camera ends up
     * null whenever the open succeeded.
     */
    private synchronized void offFlashLight() {
        initCamera();
        if (camera == null) {
            return;
        }
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraParameters);
        isFlashOn = false;
        releaseCamera();
    }
}
