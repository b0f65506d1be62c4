/*
 * Main menu screen: ten image buttons open the other screens, open web or store pages, show an
 * about dialog or share text, each with a 10 ms vibration. A banner ad loads on creation. An
 * interstitial ad is shown when a 7-second countdown ends while the screen is visible, or when the
 * user leaves with a double Back press. Each pause stores the time spent here and a creation count
 * as encrypted JSON in private files: the key goes in index.dat and the data in stats.dat.
 * onResume marks the start of each timed span.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class MenuPrincipal extends Activity {

    /**
     * Static, so it outlives single instances: set to 1 in each onCreate and reset to 0 once added
     * to the stored total, so one created menu is counted only once however often it pauses.
     */
    static int startgame = 0;

    private AdView adView;
    private ImageButton btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn10;

    private InterstitialAd interstitialAd;


    private Vibrator vibe;
    /**
     * True for 2 seconds after a first Back press; a second press inside that window exits.
     */
    private boolean exit = false;

    /**
     * Holds a start timestamp in milliseconds set in onResume, briefly replaced by elapsed seconds
     * inside storeStatistics.
     */
    private long time = 0;

    /**
     * Counts 7000 ms in 1000 ms ticks; started in onStart and cancelled in onStop, so its finish
     * fires only while the screen stays visible.
     */
    timer timer = new timer(7000, 1000);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_principal);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Loaded up front so it can be ready for the countdown or the exit.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(new AdRequest.Builder().build());

        startgame = 1;

        btn1 = (ImageButton) findViewById(R.id.btn1);
        btn2 = (ImageButton) findViewById(R.id.btn2);
        btn3 = (ImageButton) findViewById(R.id.btn3);
        btn4 = (ImageButton) findViewById(R.id.btn4);
        btn5 = (ImageButton) findViewById(R.id.btn5);
        btn6 = (ImageButton) findViewById(R.id.btn6);
        btn7 = (ImageButton) findViewById(R.id.btn7);
        btn8 = (ImageButton) findViewById(R.id.btn8);
        btn9 = (ImageButton) findViewById(R.id.btn9);
        btn10 = (ImageButton) findViewById(R.id.btn10);
        vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);


        // One listener serves all ten buttons and picks the action by comparing the clicked view
        // with each field, so every field must be assigned before a click arrives.
        View.OnClickListener clickbtn = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == btn1) {
                    Intent cameraPage = new Intent(MenuPrincipal.this, TattooCam.class);
                    startActivity(cameraPage);
                    vibe.vibrate(10);
                } else if (v == btn2) {
                    Intent designPage = new Intent(MenuPrincipal.this, MenuTattooDesign.class);
                    startActivity(designPage);
                    vibe.vibrate(10);
                    overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                } else if (v == btn3) {
                    // The gallery opens only if the folder holds at least one regular file whose
                    // name ends in lowercase .jpg; listFiles gives null when the folder is missing
                    // or unreadable, which also counts as no photos.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
                    File[] filelist = dir.listFiles();
                    boolean nofiles = true;
                    if (filelist != null) {
                        for (int i = 0; i < filelist.length; i++) {
                            if (filelist[i].isFile()) {
                                if (filelist[i].getName().endsWith(".jpg")) {
                                    nofiles = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (nofiles) {
                        Toast.makeText(MenuPrincipal.this, "No photos yet!", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent galleryPage = new Intent(MenuPrincipal.this, Gallery.class);
                        startActivity(galleryPage);
                    }
                    vibe.vibrate(10);
                } else if (v == btn4) {
                    Intent editPage = new Intent(MenuPrincipal.this, PhotoEdit.class);
                    startActivity(editPage);
                    vibe.vibrate(10);
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
                } else if (v == btn5) {
                    visit();
                    vibe.vibrate(10);
                } else if (v == btn6) {
                    about();
                    vibe.vibrate(10);
                } else if (v == btn7) {
                    share();
                    vibe.vibrate(10);

                } else if (v == btn8) {
                    more();
                    vibe.vibrate(10);
                } else if (v == btn9) {
                    Intent getmore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.examplestudio.tattoocam"));
                    startActivity(getmore);
                    vibe.vibrate(10);
                } else if (v == btn10) {
                    Intent statsPage = new Intent(MenuPrincipal.this, Statistics.class);
                    startActivity(statsPage);
                    overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                    vibe.vibrate(10);
                }
            }
        };

        btn1.setOnClickListener(clickbtn);
        btn2.setOnClickListener(clickbtn);
        btn3.setOnClickListener(clickbtn);
        btn4.setOnClickListener(clickbtn);
        btn5.setOnClickListener(clickbtn);
        btn6.setOnClickListener(clickbtn);
        btn7.setOnClickListener(clickbtn);
        btn8.setOnClickListener(clickbtn);
        btn9.setOnClickListener(clickbtn);
        btn10.setOnClickListener(clickbtn);
        AppRater.app_launched(this);
        AppRecommends.app_launched(this);
    }

    public void onStart() {
        super.onStart();
        // Each start begins a fresh full 7-second countdown.
        timer.start();
    }

    @Override
    public void onResume() {
        Calendar cal = Calendar.getInstance();
        // Start of the span that storeStatistics measures on the next pause.
        time = cal.getTimeInMillis();
        super.onResume();
    }

    public void onPause() {
        // Any failure while storing statistics is swallowed, so pausing never crashes but that
        // span is then not recorded.
        try {
            storeStatistics();
        } catch (Exception e) {
        }
        super.onPause();
    }

    public void onStop() {
        super.onStop();
        timer.cancel();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On versions below ECLAIR_MR1 the Back key is routed to onBackPressed here, and the event
        // is still passed on to the superclass.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        if (exit) {
            finish();
            System.gc();
            // The interstitial appears after finish() only if one has already loaded.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } else {
            // Message 1 clears the flag; returning false lets the Handler's own handleMessage run
            // as well.
            Handler.Callback hc = new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            exit = false;
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            };
            Handler h = new Handler(hc);
            exit = true;
            Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show();
            // The flag resets 2000 ms after the first press: presses at 0 s and 1.5 s exit, while
            // presses at 0 s and 2.5 s just show the toast twice.
            h.sendEmptyMessageDelayed(1, 2000);
        }
    }

    /**
     * Makes a fresh DES key on every call and overwrites index.dat with it before encrypting, so
     * the stored key matches only the latest ciphertext; the string is encoded with the platform
     * default charset.
     */
    private byte[] encrypt(String s) throws Exception {
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
        writeToFile("index.dat", key);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] bytes = s.getBytes();
        byte[] encrypted = cipher.doFinal(bytes);
        return encrypted;
    }

    /**
     * Relies on index.dat holding the key that produced these bytes, which holds as long as
     * stats.dat is written right after each encrypt call.
     */
    private String decrypt(byte[] bytes) throws Exception {
        SecretKey key = (SecretKey) readFromFile("index.dat");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(bytes);
        return new String(decrypted);
    }

    /**
     * Deserializes one object from a private app file; read errors are printed and give null,
     * while errors from closing still propagate.
     */
    private Object readFromFile(String filename) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object obj = null;

        try {
            fis = openFileInput(filename);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                ois.close();
            }

            if (fis != null) {
                fis.close();
            }
        }
        return obj;
    }

    /**
     * Serializes one object into a private app file, replacing its contents; write errors are
     * printed and not rethrown.
     */
    private void writeToFile(String filename, Object data) throws Exception {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = openFileOutput(filename, MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                oos.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Called from onPause: turns the time since onResume into seconds, adds it and startgame to
     * the stored totals or starts new totals, re-encrypts and saves them, then restarts the span.
     */
    void storeStatistics() throws Exception {
        File f1 = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "index.dat");
        File f2 = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "stats.dat");
        // Key and statistics files are written together; if their times drift apart, start over
        if (f2.lastModified() - 5000 > f1.lastModified() || f2.lastModified() + 5000 < f1.lastModified()) {
            // lastModified is 0 for a missing file, so a lone file is deleted here. Stats at
            // 100000 ms and key at 103000 ms differ by 3000 and are kept; two missing files both
            // read 0 and delete nothing.
            f1.delete();
            f2.delete();
        }
        JSONObject jsonObject = new JSONObject();
        Calendar cal3 = Calendar.getInstance();
        // Whole seconds since the start mark: the division is on longs, so 7500 ms becomes 7
        // before rounding.
        time = Math.round((cal3.getTimeInMillis() - time) / 1000);
        byte[] bytes;
        // An existing key means existing totals: both counters are read, increased and written
        // back under a new key.
        if (f1.exists()) {
            bytes = (byte[]) readFromFile("stats.dat");
            jsonObject = new JSONObject(decrypt(bytes));
            jsonObject.put("time", jsonObject.getInt("time") + time);
            jsonObject.put("startgame", jsonObject.getInt("startgame") + startgame);
            bytes = encrypt(jsonObject.toString());
            writeToFile("stats.dat", bytes);
        } else {
            jsonObject.put("time", time);
            jsonObject.put("startgame", startgame);
            bytes = encrypt(jsonObject.toString());
            writeToFile("stats.dat", bytes);
        }

        // Restarting the span and clearing the flag means a later pause without a new onCreate
        // adds only new time and no extra count.
        time = Calendar.getInstance().getTimeInMillis();
        startgame = 0;
    }

    private void more() {
        Intent getmore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:%22ExampleStudio%22"));
        startActivity(getmore);
    }

    private void visit() {
        Intent getmore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));
        startActivity(getmore);
    }

    /**
     * Offers a chooser of apps that accept plain text, with the app name as subject and the
     * shareLink string as body.
     */
    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.app_name);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareLink));
        startActivity(Intent.createChooser(sharingIntent, "Share via:"));
    }

    private void about() {
        // The about text may hold links, which become tappable below.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon).setTitle(R.string.app_name)
                .setMessage(R.string.about).create();
        alertDialog.show();
        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); // Make the textview clickable. Must be called after show()
    }

    /**
     * Countdown behind the delayed interstitial; it reads the activity's interstitialAd field,
     * which is why it is an inner class.
     */
    class timer extends CountDownTimer {

        public timer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        /**
         * Shows the interstitial only if it has loaded by the time 7 seconds have passed;
         * otherwise nothing happens until the next onStart restarts the count.
         */
        public void onFinish() {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        /**
         * Ticks are ignored; only the finish matters.
         */
        public void onTick(long millisUntilFinished) {

        }

    }
}
