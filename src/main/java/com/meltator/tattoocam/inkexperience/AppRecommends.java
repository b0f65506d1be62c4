package com.meltator.tattoocam.inkexperience;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches and, on the third, recommends the maker's other apps once. AppRater is not
 * due before the fifth launch, so the two prompts never show together.
 */
public class AppRecommends {

    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    public static void app_launched(final Context mContext) {
        // This is its own preferences file, so its count runs apart from AppRater's, and no flag
        // ever stops it.
        SharedPreferences prefs = mContext.getSharedPreferences("apprecommends", Context.MODE_PRIVATE);
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        // Counted on every launch, even long after the prompt.
        prefs.edit().putLong("launch_count", launchCount).commit();

        // This is == so the prompt shows once: the count only rises and never comes back to 3.
        if (launchCount == LAUNCHES_UNTIL_PROMPT) {
            new AlertDialog.Builder(mContext)
                    .setTitle("More apps")
                    .setMessage("Do you like " + mContext.getString(R.string.app_name) + "? Have a look at our other apps.")
                    .setPositiveButton("More apps", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:%22ExampleStudio%22")));
                        }
                    })
                    .setNegativeButton("Not now", null)
                    .show();
        }
    }
}
