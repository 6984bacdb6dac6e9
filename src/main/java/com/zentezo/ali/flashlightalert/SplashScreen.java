/*
 * Shows the splash layout for three seconds, then opens MainActivity and finishes itself so that
 * back does not return to the splash.
 */
package com.zentezo.ali.flashlightalert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

public class SplashScreen extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // requestFeature has to come before setContentView. A failure is printed and the
            // layout still loads.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.splash);

        // The interval equals the total, so only onFinish does any work.
        new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Intent nextAc = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(nextAc);
                finish();
            }
        }.start();
    }

}
