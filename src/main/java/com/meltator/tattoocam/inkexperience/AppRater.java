/*
 * Each call to app_launched counts one launch in the private preferences file "apprater", unless a
 * stop flag stored there is set. Once the count reaches the threshold, it shows a three-button
 * dialog. Every listener writes back through the one editor made during that call.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches and, from the fifth on, asks the user to rate the app. "Later" starts the
 * count over; "Rate" and "No, thanks" stop the question for good.
 */
public class AppRater {

    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // A set flag ends the method before counting, so later launches leave the stored count as
        // it was.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        // commit writes at once, so the new count is kept even if the dialog is never answered.
        editor.commit();

        // With >= rather than ==, a dialog dismissed without pressing a button keeps the count at
        // 5 or more, so every next launch asks again. After Later the count is 0, so launches 1 to
        // 4 stay quiet and the fifth asks.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            String appName = mContext.getString(R.string.app_name);
            new AlertDialog.Builder(mContext)
                    .setTitle("Rate " + appName)
                    .setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("dontshowagain", true).commit();
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                        }
                    })
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putLong("launch_count", 0).commit();
                        }
                    })
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("dontshowagain", true).commit();
                        }
                    })
                    .show();
        }
    }
}
