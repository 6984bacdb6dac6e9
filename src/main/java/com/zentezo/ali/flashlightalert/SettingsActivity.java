/*
 * Shows the preference screen from an XML resource, along with interstitial ads. An ad starts
 * loading on creation. Three seconds later it is shown if loaded and a fresh one is requested, and
 * the back key does the same. Each ads() call replaces the interstitial field with a new object,
 * so displayInterstitial only checks the latest one.
 */
package com.zentezo.ali.flashlightalert;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SettingsActivity extends PreferenceActivity {
    InterstitialAd interstitial;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ads();
        // The 1000 ms ticks are empty, so only onFinish acts.
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                displayInterstitial();
                ads();
            }
        }.start();
        setupSimplePreferencesScreen();
    }
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        addPreferencesFromResource(R.xml.preferances);
    }
    public void displayInterstitial() {
        // Does nothing if the latest ad has not finished loading.
        if (interstitial.isLoaded())
            interstitial.show();
    }
    public void ads() {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitial.loadAd(interstitialRequest);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                displayInterstitial();
                ads();
        }
        // Back shows an ad and reloads, then closes the screen as usual. Other keys work as usual.
        return super.onKeyDown(keyCode, event);
    }
}
