/*
 * Drives PhotoEdit from the main menu's btn4 under Robolectric. Each test opens the screen, which
 * at once starts a picture chooser for result, and answers that chooser with a picture Uri. It
 * then checks what the screen shows, places and saves. The place helper puts a design on the root
 * layout through Phone.pickFifthAztecDesign and finds it as the one enabled GesturesView, and drag
 * moves a finger across a design. One test registers NoFilePaths as a content provider to stand
 * for a gallery whose rows carry only a display name.
 */
package com.meltator.tattoocam.inkexperience;

import static com.meltator.tattoocam.inkexperience.FreeCameraTest.assertColor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltator.tattoocam.utils.GesturesView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {

    /**
     * Fill colour of the written source picture; the tests check it on a corner of what is shown
     * and saved, away from the design.
     */
    static final int PICTURE_COLOR = 0xFF3366CC;
    /**
     * Colour expected at the centre of the saved photo, where the placed design is expected to
     * cover the picture.
     */
    static final int DESIGN_COLOR = 0xFFD2691E;

    @Before
    public void setUp() {
        // Each AsyncTask started from here on runs inside the call that starts it, and one that
        // throws fails the test, so the checks can follow a click or result directly.
        Phone.runTasksAtOnce();
    }

    @Test
    public void placesADesignOnAPickedPictureAndSavesIt() throws Exception {
        PhotoEdit edit = Phone.open(Phone.menu(), R.id.btn4);
        // Opening PhotoEdit starts the chooser for result at once; the test keeps that intent
        // because receiveResult matches the reply to it.
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());

        // A camera's picture, four times the screen: it is shown sampled down to the screen.
        File file = Phone.writePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"),
                1280, 1880, PICTURE_COLOR, Bitmap.CompressFormat.JPEG);
        // Answers the chooser as a gallery would, with a file Uri; idle then lets the loaded
        // picture reach imageView1.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Phone.idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // 1280 / 4 = 320, so this width shows the picture was sampled down by four.
        assertEquals(320, shown.getWidth());
        assertColor(PICTURE_COLOR, shown.getPixel(10, 10));

        place(edit);
        edit.findViewById(R.id.button3).performClick();
        // Advances the paused main looper's clock by 3.2 s, so that work the save posts, delayed
        // or not, runs before the folder is read.
        Phone.wait(3200);

        File[] photos = Phone.photoDir().listFiles();
        // Exactly one file means the save wrote once, under the name tattoo, then digits, then
        // .jpg.
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName(), photos[0].getName().matches("tattoo\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
        // The point (40, 40) lies away from the centred design, so it keeps the picture's colour.
        assertColor(PICTURE_COLOR, saved.getPixel(40, 40));
        assertColor(DESIGN_COLOR, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Test
    public void aPictureFromAProviderWithoutFilePathsIsShown() throws Exception {
        File file = Phone.writePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"),
                320, 470, PICTURE_COLOR, Bitmap.CompressFormat.JPEG);
        Robolectric.setupContentProvider(NoFilePaths.class, "pictures");
        PhotoEdit edit = Phone.open(Phone.menu(), R.id.btn4);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures" + file.getPath())));
        Phone.idle();
        ImageView picture = edit.findViewById(R.id.imageView1);
        assertColor(PICTURE_COLOR, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(10, 10));
    }

    /** A picture provider that names its pictures but has no file path column. */
    public static class NoFilePaths extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every query with one row holding only OpenableColumns.DISPLAY_NAME, taken from
         * the Uri's last segment, whatever projection is asked for.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor names = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[] {uri.getLastPathSegment()});
            return names;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The writing operations change nothing, since the test only reads through this provider.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPlacedDesignCanBeRemovedOrFixedInPlace() throws Exception {
        PhotoEdit edit = Phone.open(Phone.menu(), R.id.btn4);
        RelativeLayout root = edit.findViewById(R.id.root);
        View addRemove = edit.findViewById(R.id.button1), fix = edit.findViewById(R.id.button2);

        GesturesView removed = place(edit);
        // The design's index among root's children is its stacking level, kept to compare with the
        // next placed design.
        int level = root.indexOfChild(removed);
        // While a design is placed, addRemove's content description reads 0 and fix is visible;
        // after removal it reads 1 and fix is gone.
        assertEquals("0", addRemove.getContentDescription());
        assertEquals(View.VISIBLE, fix.getVisibility());
        addRemove.performClick();
        assertEquals(-1, root.indexOfChild(removed));
        assertEquals(View.GONE, fix.getVisibility());
        assertEquals("1", addRemove.getContentDescription());

        GesturesView design = place(edit);
        assertEquals("placed again at the same level", level, root.indexOfChild(design));
        // Pixels drawn before the drag: a loose design drawn after a drag must differ from them,
        // while a fixed one must match them exactly.
        Bitmap start = Phone.drawn(design);
        drag(design);
        assertFalse("a loose design follows the finger", start.sameAs(Phone.drawn(design)));
        fix.performClick();
        assertEquals(View.GONE, fix.getVisibility());
        Bitmap fixed = Phone.drawn(design);
        drag(design);
        assertTrue("a fixed design stays", fixed.sameAs(Phone.drawn(design)));
    }

    /** Places the fifth aztec design and returns it, the one design still loose. */
    private static GesturesView place(PhotoEdit edit) {
        Phone.pickFifthAztecDesign(edit);
        RelativeLayout root = edit.findViewById(R.id.root);
        GesturesView placed = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            // An enabled GesturesView counts as the loose design, and the assertion fails if a
            // second one is enabled, so earlier designs must be disabled once fixed.
            if (root.getChildAt(i) instanceof GesturesView && root.getChildAt(i).isEnabled()) {
                assertNull("one loose design", placed);
                placed = (GesturesView) root.getChildAt(i);
            }
        }
        assertNotNull(placed);
        return placed;
    }

    private static void drag(View view) {
        // All three events share down time t, with the move and the up 10 and 20 ms later. They
        // shift the finger by (60, 40) from the view's centre, for example from (100, 80) to (160,
        // 120) on a 200 by 160 view.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 60, y + 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 60, y + 40, 0));
    }
}
