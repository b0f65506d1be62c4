/*
 * Tests the free camera TattooCam: placing a design twice, a shot cut off by pause, a photo saved
 * after the camera is gone, and the torch toggle. assertOnePhotoOnTheFrame and assertColor check a
 * saved photo and are also used by CatalogueTest.
 */
package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.widget.RelativeLayout;

import com.meltator.tattoocam.stubs.PhoneCamera;
import com.meltator.tattoocam.utils.GesturesView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FreeCameraTest {

    @Test
    public void placesADesignAndSavesItOnTheCameraFrame() throws Exception {
        Phone.runTasksAtOnce();
        // Menu button btn1 opens the free camera.
        TattooCam cam = Phone.open(Phone.menu(), R.id.btn1);

        Phone.pickFifthAztecDesign(cam);
        RelativeLayout root = cam.findViewById(R.id.root);
        assertTrue(root.getChildAt(1) instanceof GesturesView);
        // Removed and placed again, the design takes the same place, under the controls.
        cam.findViewById(R.id.button1).performClick();
        Phone.pickFifthAztecDesign(cam);
        assertTrue(root.getChildAt(1) instanceof GesturesView);

        // button6 is the free camera's shutter.
        Phone.touch(cam.findViewById(R.id.button6), 5, 5);
        Phone.wait(1000);

        // (320, 240) is the middle of the 640 by 480 photo, where a freshly placed design is
        // centred.
        File photo = assertOnePhotoOnTheFrame(0xFFD2691E, 320, 240);
        assertTrue(photo.getName().matches("Inkshot\\d+\\.jpg"));
    }

    @Test
    public void aCameraPausedBeforeTheShotTakesNoPictureAndShowsItsControls() {
        ActivityController<TattooCam> cam = Robolectric.buildActivity(TattooCam.class).setup();
        View shutter = cam.get().findViewById(R.id.button6);
        Phone.touch(shutter, 5, 5);
        cam.pause();
        Phone.wait(1000);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        // listFiles gives null when the folder is not there, so nothing was saved and the folder
        // was not even made.
        assertNull(Phone.photoDir().listFiles());
    }

    @Test
    public void aPhotoIsSavedWhenTheCameraIsLeftWhileSaving() {
        // Set by hand, as if picked in ListVine, because TattooCamVine is built directly without
        // the list.
        ListVine.posicion = 4;
        for (Class<? extends Activity> type : Arrays.asList(TattooCam.class, TattooCamVine.class)) {
            List<Runnable> saves = Phone.holdTasks();
            ActivityController<? extends Activity> cam = Robolectric.buildActivity(type).setup();
            RelativeLayout root = cam.get().findViewById(R.id.root);
            // The free camera's shutter has the id button6; the vine camera's shutter is the last
            // child of its root.
            View shutter = type == TattooCam.class ? root.findViewById(R.id.button6) : root.getChildAt(root.getChildCount() - 1);
            Phone.touch(shutter, 5, 5);
            Phone.wait(200);
            // The activity is torn down 200 ms after the touch, while its save is still held in
            // saves.
            cam.pause().stop().destroy();
            assertEquals(1, saves.size());
            Phone.run(saves.get(0));
            // Deleted so the second pass of the loop again finds exactly one photo.
            assertOnePhotoOnTheFrame(PhoneCamera.FRAME_COLOR, 2, 2).delete();
        }
    }

    @Test
    public void theTorchTurnsOnAndOff() {
        TattooCam cam = Phone.open(Phone.menu(), R.id.btn1);
        // Reads the private camera field to check the flash mode that was really set.
        Camera camera = ReflectionHelpers.getField(cam, "mCamera");
        View flash = cam.findViewById(R.id.button3);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // getCreatedFromResId tells which drawable the button's background was made from.
        assertEquals(R.drawable.flash_on, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off, shadowOf(flash.getBackground()).getCreatedFromResId());
    }

    /** The one saved photo is the camera's frame at the picture size, with the design's colour at (x, y). */
    static File assertOnePhotoOnTheFrame(int designColor, int x, int y) {
        File[] photos = Phone.photoDir().listFiles();
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertColor(PhoneCamera.FRAME_COLOR, photo.getPixel(2, 2));
        assertColor(designColor, photo.getPixel(x, y));
        return photos[0];
    }

    /**
     * Compares blue, green and red (shifts 0, 8, 16) within 6 each and skips alpha, since JPEG
     * shifts colours slightly. For example, expected 0xFFD2691E passes against 0xFFD06A1F, with
     * differences of 1, 1 and 2.
     */
    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 6);
        }
    }
}
