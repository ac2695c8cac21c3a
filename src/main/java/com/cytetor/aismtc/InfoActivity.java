/*
 * Shows an about screen: the layout is set once on creation, and each start reads this app's own
 * package record to put its version name into the version text view.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * This activity will display an about screen in the application
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Try to retrieve info on application
        Context ctx = this.getApplicationContext();
        PackageInfo packageInfo = null;
        // If the package manager cannot find the app's own package name, the stack trace is
        // printed and onStart returns early, leaving the version view with the layout's text.
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        //noinspection ConstantConditions
        String currentVersion = packageInfo.versionName;

        // Display current version
        ((TextView) findViewById(R.id.currentVersionValueTextView)).setText(currentVersion);
    }
}
