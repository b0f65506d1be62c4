/*
 * Tests the photo gallery. With no photos or no folder, it opens nothing or shows an empty grid.
 * Only .jpg files count as photos. One photo can be deleted from the pager, all of them from the
 * menu or the bin button, and other files survive.
 */
package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() {
        Phone.runTasksAtOnce();
    }

    @Test
    public void withoutPhotosTheMenuSaysSoAndOpensNothing() {
        // null means the button started no activity; the toast says why.
        assertNull(Phone.open(Phone.menu(), R.id.btn3));
        assertEquals("No photos yet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesOtherThanJpgAreNoPhotos() throws Exception {
        TattooCam cam = Phone.open(Phone.menu(), R.id.btn1);
        write("keep.png", Bitmap.CompressFormat.PNG);
        text("notes.txt");

        // The camera's button5 also leads to the gallery, and it also refuses when only a .png and
        // a .txt are there.
        assertNull(Phone.open(cam, R.id.button5));
        assertEquals("No photos yet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesThePhotoOpenInThePager() throws Exception {
        File one = photo("tattoo1.jpg"), two = photo("tattoo2.jpg"), three = photo("tattoo3.jpg");
        // Sorted between the photos, a file that is no photo takes no place in the pager.
        File other = write("tattoo2b.png", Bitmap.CompressFormat.PNG);
        Gallery gallery = Phone.open(Phone.menu(), R.id.btn3);
        GridView grid = gallery.findViewById(R.id.gridview);
        // Three .jpg files make three cells; the .png is left out.
        assertEquals(3, grid.getCount());

        // Newest name first: tattoo3, tattoo2, tattoo1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Phone.idle();
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Pager page 1 matches grid position 1, so tattoo2 is the photo on show.
        assertEquals(1, pager.getCurrentItem());

        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.deletePhoto));
        answer(DialogInterface.BUTTON_POSITIVE);

        // Only the photo on show is gone; tattoo2b.png, which sorts right after it, is still
        // there.
        assertFalse(two.exists());
        assertTrue(one.exists() && three.exists() && other.exists());
        assertEquals(2, grid.getCount());
    }

    @Test
    public void openedBeforeThePhotoFolderExistsItShowsNoPhotos() {
        // Built directly, with no file written first, unlike the tests that go through the menu.
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        Phone.idle();
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gridview)).getCount());
    }

    @Test
    public void theBinDeletesEveryJpgAndKeepsOtherFiles() throws Exception {
        photo("tattoo1.jpg");
        photo("tattoo2.jpg");
        photo("tattoo3.jpg");
        write("keep.png", Bitmap.CompressFormat.PNG);
        text("notes.txt");
        Gallery gallery = Phone.open(Phone.menu(), R.id.btn3);
        GridView grid = gallery.findViewById(R.id.gridview);
        assertEquals(3, grid.getCount());

        // The grid menu's "Delete all" asks the same question; Cancel keeps every file.
        shadowOf(gallery).clickMenuItem(R.id.deleteAllPhotos);
        AlertDialog asked = answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Delete all photos?", shadowOf(asked).getTitle().toString());
        // All five files stay: three .jpg, one .png and one .txt.
        assertEquals(5, Phone.photoDir().list().length);

        View bin = gallery.findViewById(R.id.gallery_deleteall_button);
        // The bin button must be visible while the grid holds photos.
        assertEquals(View.VISIBLE, bin.getVisibility());
        bin.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        String[] left = Phone.photoDir().list();
        Arrays.sort(left);
        // Sorted first because File.list gives names in no set order.
        assertArrayEquals(new String[] {"keep.png", "notes.txt"}, left);
        assertEquals(0, grid.getCount());
    }

    /** The app asks before it deletes: the dialog shows, and the button is pressed. */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idles after the click so the work the button starts has run before the caller checks
        // files or the grid.
        Phone.idle();
        return dialog;
    }

    private static File photo(String name) throws Exception {
        return write(name, Bitmap.CompressFormat.JPEG);
    }

    private static File write(String name, Bitmap.CompressFormat format) throws Exception {
        // A 64 by 48 picture of one colour, written in the given format whatever the extension of
        // the name.
        return Phone.writePicture(new File(Phone.photoDir(), name), 64, 48, 0xFF3366CC, format);
    }

    private static void text(String name) throws Exception {
        File file = new File(Phone.photoDir(), name);
        // The folder may not exist yet when the first file is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a photo".getBytes("UTF-8"));
        }
    }
}
