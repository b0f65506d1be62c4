/*
 * Lets the user pick a picture, lay tattoo images over it, and save the composed screen as an
 * image file. The flow starts in onCreate, which wires the buttons and opens the image picker.
 * onActivityResult shows the chosen picture, scaled down to fit. The add button lists categories,
 * LoadTatus fills the strip with that category's thumbnails, and tatuclick places the chosen
 * tattoo as a new child of root. tatulevel and the add button's content description ("1" to add,
 * "0" to remove) track the latest tattoo. Time spent between onResume and onPause is added to a
 * stats file, encrypted with a key kept in a second file.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meltator.tattoocam.utils.Decoder;
import com.meltator.tattoocam.utils.GesturesView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class PhotoEdit extends Activity implements OnClickListener {

    /**
     * Request code passed to the picker in onCreate and matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    public static boolean flashavailable = false;
    /**
     * Filled from the display metrics in onCreate and used as size limits when decoding both the
     * background picture and each tattoo.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int fotoScaleWidth = 0;
    public static int fotoScaleHeight = 0;
    /* FOR AD */
    private AdView adView;

    private Button butaddremove;

    private Button galeria;
    private Button butnabit;
    private ImageView image;
    private Button shot;
    private Button cancel;


    private Bitmap screenShot;
    private Bitmap tattooImage;
    private Canvas canvas;
    private RelativeLayout root;
    private LinearLayout ll;
    private float density;
    private String imagen;
    /**
     * Number of tattoo views added to root. It is also the child index of the latest one: the
     * first tattoo goes in at index 1, the next at 2, and so on.
     */
    private int tatulevel = 0;
    private Decoder decoder = new Decoder();
    private ProgressBar pb;
    /**
     * Set on the main thread and read by LoadTatus on its worker thread, so a running load can be
     * told to stop.
     */
    private volatile boolean resetloading = false;
    private Handler handler = new Handler();
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    AudioManager audioManager;
    private SoundPool soundPool;
    private SparseIntArray soundPoolMap;
    int GUN = 0;
    /**
     * Holds the millisecond timestamp from onResume, briefly becomes a count of seconds inside
     * storeStatistics, and is then reset to the current time.
     */
    private long time = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_edit);

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        root = (RelativeLayout) findViewById(R.id.root);
        ll = (LinearLayout) findViewById(R.id.linearLayout);
        image = (ImageView) findViewById(R.id.imageView1);


        butaddremove = (Button) findViewById(R.id.button1);
        butnabit = (Button) findViewById(R.id.button2);
        shot = (Button) findViewById(R.id.button3);
        cancel = (Button) findViewById(R.id.button4);
        galeria = (Button) findViewById(R.id.button5);
        pb = (ProgressBar) findViewById(R.id.progressBar);

        butaddremove.setOnClickListener(this);
        butnabit.setOnClickListener(this);
        shot.setOnClickListener(this);
        cancel.setOnClickListener(this);
        galeria.setOnClickListener(this);


        // detect display prop.
        DisplayMetrics dm = new DisplayMetrics();
        // Density scales the thumbnail sizes and padding, and the pixel sizes bound image
        // decoding.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        // Listener set on every tattoo thumbnail by LoadTatus. The thumbnail's content description
        // is the drawable resource name, and that name is turned back into a resource id here.
        tatuclick = new OnClickListener() {

            public void onClick(View v) {
                int res = getResources().getIdentifier(
                        v.getContentDescription().toString(), "drawable",
                        getPackageName());

                // A name with no matching drawable does nothing.
                if (res == 0)
                    return;


                // A visible progress bar means LoadTatus is still adding thumbnails. The flag
                // makes it stop at its next check, and onPostExecute then clears the strip.
                if (pb.getVisibility() == View.VISIBLE) {
                    resetloading = true;

                }

                // Switches the add button to remove mode, so its next press removes this tattoo
                // instead of listing categories.
                butaddremove.setBackgroundResource(R.drawable.ic_action_cancel);
                butaddremove.setContentDescription("0");

                tattooImage = decoder.decode(getApplicationContext(), res,
                        screenWidth, screenHeight);
                GesturesView myView = new GesturesView(PhotoEdit.this,
                        tattooImage);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Inserting at the incremented index puts each new tattoo above the earlier ones
                // and below any children that come after them in root.
                root.addView(myView, ++tatulevel, params);
                ll.removeAllViews();
                butnabit.setVisibility(View.VISIBLE);

            }
        };

        checkSD();

        File folder = Environment.getExternalStorageDirectory();

        // The picker opens only when the folder already exists or can be created. Otherwise a
        // toast is shown and no background is chosen.
        File ff = new File(folder.getAbsolutePath() + "/Tattoo Cam");
        if (!ff.exists() && !ff.mkdirs()) {
            Toast toast = Toast.makeText(this, "No SD-card mounted",
                    Toast.LENGTH_SHORT);
            toast.show();

        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            startActivityForResult(
                    Intent.createChooser(intent, "Select image to edit:"),
                    SELECT_PICTURE);
        }

    }

    public void onStart() {
        // Load the sound

        audioManager = (AudioManager)this.getSystemService(Activity.AUDIO_SERVICE);
        int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A muted music stream is raised to level 5 so the shutter sound can be heard.
        if (Volumen == 0){audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5 , 0);}
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to 4 sounds can play at once. The key GUN maps to the sample id returned by load.
        // A start after a stop makes a new pool, so the one made by the last start is released.
        if (soundPool != null) soundPool.release();
        // Built here rather than in onCreate because onStart runs again after each stop.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new SparseIntArray();
        soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));

        super.onStart();
    }

    @Override
    public void onResume() {

// Set up timing stamp
        time = Calendar.getInstance().getTimeInMillis();

// Return to activity
        super.onResume();
    }

    public void onPause() {


// Store stats
        try {
            // Any failure while saving statistics is swallowed, so it never prevents the pause
            // from completing.
            storeStatistics();


        } catch (Exception e) {
        }

// Return to activity
        super.onPause();
    }

    public void onStop() {
        System.gc();

        super.onStop();
    }

    public void onDestroy() {
        ll.removeAllViews();

        // Frees the pool made by the latest onStart.
        soundPool.unload(soundPoolMap.get(GUN));
        soundPool.release();

        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        // Only the most recently decoded tattoo bitmap is held in this field, so it is the only
        // one recycled here.
        if (tattooImage != null) {
            tattooImage.recycle();
            tattooImage = null;
        }
        System.gc();

        super.onDestroy();
    }

    /**
     * Finish the activity when the back button is pressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the activity. The key event is still passed on to the superclass.
            finish();
            System.gc();
        }

        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener tatuclick;

    /**
     * Dispatches on the button id. Button1 toggles between listing categories and removing the
     * latest tattoo, button2 fixes it in place, button3 saves a picture, button4 closes, and
     * button5 opens the gallery.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button1:
                // The content description is either "1" or "0", as set by this method, tatuclick
                // and the initial layout. Any other value matches no case.
                switch (Integer.parseInt(v.getContentDescription().toString())) {

                    case 1: {
                        // Each name is a prefix for drawable names. loadCategories shows the one
                        // ending in "01" as the category's thumbnail.
                        String[] categories = {"aztec", "fairy", "flower", "newsc", "pinup",
                                "vine", "zodiac"};
                        loadCategories(categories);

                    }
                    break;
                    case 0: {
                        // remove the tattoo just added
                        butaddremove
                                .setBackgroundResource(R.drawable.ic_action_add_to_queue);
                        butaddremove.setContentDescription("1");
                        // Only the view at tatulevel is removed, and the counter goes down with it.
                        root.removeViewAt(tatulevel--);

                        butnabit.setVisibility(View.GONE);

                    }
                    break;

                }

                break;
            case R.id.button2:

                // fix the last added tattoo in place
                // Disabling the view fixes the tattoo so gestures no longer move it.
                root.getChildAt(tatulevel).setEnabled(false);
                // The fix button disappears once the tattoo is fixed. The add button goes back to
                // add mode, and the fixed view stays counted in tatulevel.
                butnabit.setVisibility(View.GONE);

                butaddremove
                        .setBackgroundResource(R.drawable.ic_action_add_to_queue);
                butaddremove.setContentDescription("1");

                break;
            case R.id.button3:
                // The strip is hidden first. After 150 ms on the main thread, the sound plays, the
                // other controls and the ad are hidden, and root is drawn, so the saved picture
                // shows only the photo and the tattoos.
                ll.setVisibility(View.GONE);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        playSound(GUN);
                        shot.setVisibility(View.GONE);
                        cancel.setVisibility(View.GONE);
                        galeria.setVisibility(View.GONE);
                        butaddremove.setVisibility(View.GONE);
                        butnabit.setVisibility(View.GONE);
                        adView.setVisibility(View.GONE);
                        shot.setEnabled(false);
                        shot();
                        // The shot button stays disabled for 3 seconds after each capture, and
                        // cameraon then enables it again.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                cameraon();

                            }
                        }, 3000);

                    }
                }, 150);

                break;
            case R.id.button4:

                finish();
                System.gc();
                break;

            case R.id.button5:

                // Opens the gallery only if the folder holds at least one file whose name ends in
                // ".jpg". A missing folder gives a null list, which also counts as empty.
                File folder = new File(Environment.getExternalStorageDirectory()
                        + "/Tattoo Cam");
                File[] listOfFiles = folder.listFiles();
                boolean empty = true;
                if (listOfFiles != null) {
                    for (int i = 0; i < listOfFiles.length; i++) {

                        if (listOfFiles[i].isFile()
                                && listOfFiles[i].getName().endsWith(".jpg")) {
                            empty = false;
                            break;
                        }

                    }
                }
                if (empty) {

                    Toast toast = Toast.makeText(this, "No photos yet!",
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    Intent in = new Intent(this, Gallery.class);

                    startActivity(in);

                }

                // The transition is applied whether or not the gallery was started.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                System.gc();
                break;

            default:
                break;
        }

    }

    public void cameraon() {
        shot.setEnabled(true);
    }

    /**
     * Draws root onto a new ARGB_8888 bitmap of the same size and writes it to a time-stamped
     * file. The controls hidden by onClick are shown again only when the folder exists or can be
     * created.
     */
    public void shot() {

        root.setDrawingCacheEnabled(true);
        System.gc();
        screenShot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);

        canvas = new Canvas(screenShot);
        root.draw(canvas);

        File folder = Environment.getExternalStorageDirectory();

        File dir = new File(folder.getAbsolutePath() + "/Tattoo Cam");

        if (dir.exists() || dir.mkdirs()) {

            // The name uses the current time in milliseconds, so each capture gets a new file, for
            // example tattoo1700000000000.jpg.
            File file = new File(dir, "tattoo"
                    + Calendar.getInstance().getTimeInMillis() + ".jpg");
            OutputStream fout = null;
            try {
                fout = new FileOutputStream(file.getPath());

                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // From API 16 on, the data is written as PNG, and earlier as JPEG. In both cases
                // the file name ends in ".jpg", which is what the gallery check in onClick looks
                // for.
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    screenShot.compress(Bitmap.CompressFormat.PNG, 100, fout);
                } else {
                    screenShot.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                }


                fout.flush();
                fout.close();

                Toast toast = Toast.makeText(this, "Image saved: " + file.toString(),
                        Toast.LENGTH_LONG);
                toast.show();

            } catch (IOException e) {
                Toast.makeText(this, "Image not saved", Toast.LENGTH_LONG).show();
            } finally {
                try { if (fout != null) fout.close(); } catch (IOException e) { }
            }

            // The fix button comes back only when the add button is still in remove mode ("0").
            ll.setVisibility(View.VISIBLE);
            shot.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            galeria.setVisibility(View.VISIBLE);
            butaddremove.setVisibility(View.VISIBLE);
            // A tattoo still being placed can still be fixed.
            if (butaddremove.getContentDescription().toString().equals("0")) butnabit.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Maps the storage state to two flags: mounted gives both true, read-only gives only
     * available, and any other state gives both false.
     */
    public void checkSD() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {

            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }


    public void playSound(int sound) {
/**
 * Play a given sound in the soundPool
 */
        AudioManager mgr = (AudioManager)this.getSystemService(Activity.AUDIO_SERVICE);
        // For example, level 5 of a maximum 15 gives 0.333 for each channel.
        float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stream volume, as a share of its maximum, is passed as the left and right levels.
        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);

    }


    /**
     * If the picker is cancelled or returns no OK result, the image view is left unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_PICTURE:
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = data.getData();
                    // Decoding works on a file path, so the content URI is turned into one first.
                    imagen = getPath(selectedImageUri);

                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagen, o);
                    // The picture is halved while it still fills the screen across or down, so it
                    // is decoded no larger than the screen shows it.
                    int scale = 1;
                    // Worked example: a 4000x3000 picture on a 1080x1920 screen. At scale 1,
                    // 4000/2=2000 is at least 1080, so scale becomes 2. At scale 2, 1000 is below
                    // 1080 and 750 is below 1920, so the loop stops. The picture is decoded at
                    // 2000x1500.
                    while (o.outWidth / (scale * 2) >= screenWidth || o.outHeight / (scale * 2) >= screenHeight) {
                        scale *= 2;
                    }
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    Bitmap bmp = BitmapFactory.decodeFile(imagen, o2);

                    image.setImageBitmap(bmp);
                }

        }
    }

    /**
     * Asks the media provider for the DATA column of the URI. When there is no cursor, no such
     * column, or a null value, it falls back to the URI's own path.
     */
    public String getPath(Uri uri) {

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        String selectedImagePath = null;
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // Only the first row is read, and only where the provider has the column.
            cursor.moveToFirst();
            if (column_index >= 0) selectedImagePath = cursor.getString(column_index);

        }
        if (selectedImagePath == null) {
            selectedImagePath = uri.getPath();

        }

        return selectedImagePath;

    }

    /**
     * Shows one 100 dp thumbnail per category in the strip, each tagged with its category name. A
     * click on one starts a LoadTatus for that category.
     */
    private void loadCategories(String[] catz) {
        ll.removeAllViews();
        for (int i = 0; i < catz.length; i++) {

            ImageView imgDyn = new ImageView(this);
            imgDyn.setScaleType(ScaleType.FIT_CENTER);
            imgDyn.setPadding((int) (density * 5), (int) (density * 5), (int) (density * 5),
                    (int) (density * 5));
            int res = getResources().getIdentifier(catz[i] + "01", "drawable",
                    getPackageName());
            // The first category without an "01" drawable ends the list, so later categories are
            // not shown either.
            if (res == 0)
                break;
            imgDyn.setImageResource(res);
            imgDyn.setContentDescription(catz[i]);
            imgDyn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LoadTatus loader = new LoadTatus();
                    loader.execute(v.getContentDescription().toString());
                }
            });

            ll.addView(imgDyn, new LinearLayout.LayoutParams((int) (density * 100),
                    (int) (density * 100)));
        }
    }



    /*
     * Background task to load the tattoos of a category from the drawable resources
	 */
    class LoadTatus extends AsyncTask<String, View, Object> {

        /**
         * Shows the progress bar and empties the strip before the worker starts publishing
         * thumbnails.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            ll.removeAllViews();
        }

        @Override
        protected Object doInBackground(String... params) {

            // Tries numbered drawables from 1 up to 999 and stops at the first missing one or when
            // resetloading is set.
            for (int i = 1; i < 1000; i++) {
                if (resetloading) {
                    /* reset loading by user action */
                    return null;
                }

                // Create a new imageview
                ImageView imgDyn = new ImageView(PhotoEdit.this);
                // Sets some properties, customizable
                imgDyn.setScaleType(ScaleType.FIT_CENTER);

                // padding scaled by display density
                imgDyn.setPadding((int) (density * 5), (int) (density * 5), (int) (density * 5),
                        (int) (density * 5));

                String ind;
                // Numbers below 10 get a leading zero. For example, "aztec" yields aztec01 to
                // aztec09, then aztec10.
                if (i > 9) {
                    ind = "";
                } else {
                    ind = "0";
                }
                String resname = params[0] + ind + String.valueOf(i);
                int res = getResources().getIdentifier(resname, "drawable", getPackageName());
                // If there are no more tattoos in the category, stop
                if (res == 0)
                    break;

                imgDyn.setImageResource(res);
                imgDyn.setContentDescription(resname);
                imgDyn.setOnClickListener(tatuclick);

                // The view is built here, but it is added to the strip in onProgressUpdate on the
                // main thread.
                publishProgress(imgDyn);

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(View... values) {
            super.onProgressUpdate(values);
            // Uses the same 100 dp square size as the category thumbnails.
            ll.addView(values[0], new LinearLayout.LayoutParams((int) (density * 100),
                    (int) (density * 100)));

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            pb.setVisibility(View.GONE);
            // The flag is cleared here, so the next load starts without being stopped.
            if (resetloading) {
                ll.removeAllViews();
                resetloading = false;
            }

        }

    }

    /*
	 * Here we calculate time spent
	 */
    void storeStatistics() throws Exception {

        // index.dat holds the serialized key and stats.dat holds the encrypted JSON. Both paths
        // sit under the data directory at /data/<package>/files.
        File indexFile = new File(Environment.getDataDirectory() + "/data/"
                + getApplication().getPackageName() + "/files", "index.dat");
        File statsFile = new File(Environment.getDataDirectory() + "/data/"
                + getApplication().getPackageName() + "/files", "stats.dat");

        // Index and stats must have been modified at about the same time,
        // otherwise both are discarded
        if ((statsFile.lastModified() - 5000 > indexFile.lastModified())
                || (indexFile.lastModified() > (statsFile.lastModified() + 5000))) {
            // lastModified gives 0 for a missing file, so two missing files pass the check, but
            // one file without the other fails it. For example, stats at 10,000 ms and index at
            // 3,000 ms gives 10,000 - 5,000 > 3,000, so both files are deleted.
            indexFile.delete();
            // if index deleted, delete stats since its statistics
            // and couldn't be read if there is no index
            statsFile.delete();

        }


        // Example: 12,700 ms since onResume gives 12,700 / 1000 = 12 with long division, so 12
        // seconds are stored.
        JSONObject o = new JSONObject();
        // Seconds spent since the activity was resumed
        time = Math.round(
                (Calendar.getInstance().getTimeInMillis() - time) / 1000);

        byte[] byteArray;
        // Whether the index file exists decides whether the earlier total is read and added to, or
        // a new total is started.
        if (indexFile.exists()) {
            // If the file exists stats no longer nulls

            byteArray = (byte[]) readFromFile("stats.dat");
            // The order matters here: decrypt must read index.dat before encrypt overwrites it
            // with a new key.
            o = new JSONObject(decrypt(byteArray));
            o.put("time", o.getInt("time") + time);
            byteArray = encrypt(o.toString());

            writeToFile("stats.dat", byteArray);
        } else {
            // If the file doesn't exists create it
            o.put("time", time);
            byteArray = encrypt(o.toString());

            writeToFile("stats.dat", byteArray);

        }
        // Restarts the timer, so the next pause counts only time after this save.
        time = Calendar.getInstance().getTimeInMillis();

    }

    /* ---- Encrypt function ---- */
    private byte[] encrypt(String message) throws Exception {
        // A new key is made on each call and saved to index.dat before stats.dat is written. Each
        // stats file is therefore readable only with the key written just before it.
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
        writeToFile("index.dat", key);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] ciphertext = cipher.doFinal(message.getBytes());
        return ciphertext;
    }

    /* ---- Decrypt function ---- */
    private String decrypt(byte[] message) throws Exception {
        // Uses the key last saved by encrypt. Both sides convert text with the platform default
        // charset.
        SecretKey key = (SecretKey) readFromFile("index.dat");

        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);

        String cleartext = new String(cipher.doFinal(message));
        return cleartext;
    }

    /**
     * Reads one Java-serialized object from the app's private files. Any failure to open or read
     * is printed and gives null.
     */
    private Object readFromFile(String filename) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream is = null;
        Object object = null;

        try {
            fis = this.openFileInput(filename);
            is = new ObjectInputStream(fis);
            object = is.readObject();

        } catch (Exception e) {

            // Handle or log or ignore
            // file could be empty
            // or there is no such file
            e.printStackTrace();
        } finally {
            // Do not forget to close any open
            // IO connections else you might
            // come across errors
            if (is != null)
                is.close();
            if (fis != null)
                fis.close();
        }

        return object;
    }

    /**
     * Serializes one object into a private file, replacing any earlier content. Failures are
     * printed, not thrown, but errors from closing the streams still propagate.
     */
    private void writeToFile(String filename, Object object) throws Exception {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;

        try {
            fos = this.openFileOutput(filename, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.flush();
        } catch (Exception e) {
            // Handle or log or ignore
            e.printStackTrace();

        } finally {
            if (os != null)
                os.close();
            if (fos != null)
                fos.close();
        }

    }


}
