/*
 * Shows the main layout, asks at start for the camera, SMS-receive and phone-state permissions
 * under request code 0, and opens the settings screen when the settings view is tapped.
 */
package com.zentezo.ali.flashlightalert;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The alerts need these at run time on SDK 23 and later.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE}, 0);

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This is an explicit intent, so SettingsActivity has to be declared in the
                // manifest to start.
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

}
