package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meltator.tattoocam.stubs.PhoneCamera;
import com.meltator.tattoocam.utils.GesturesView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeCameraTest {

    @Test
    public void placesADesignAndSavesItOnTheCameraFrame() throws Exception {
        Phone.runTasksAtOnce();
        TattooCam cam = Phone.open(Phone.menu(), R.id.btn1);

        cam.findViewById(R.id.button1).performClick();
        LinearLayout strip = cam.findViewById(R.id.linearLayout);
        assertEquals(7, strip.getChildCount());
        strip.getChildAt(0).performClick();
        Phone.idle();
        assertEquals(30, strip.getChildCount());
        strip.getChildAt(4).performClick();
        RelativeLayout root = cam.findViewById(R.id.root);
        assertTrue(root.getChildAt(1) instanceof GesturesView);

        Phone.touch(cam.findViewById(R.id.button6), 5, 5);
        Phone.wait(1000);

        File[] photos = Phone.photoDir().listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("Inkshot\\d+\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertColor(PhoneCamera.FRAME_COLOR, photo.getPixel(2, 2));
        assertColor(0xFFD2691E, photo.getPixel(320, 240));
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 6);
        }
    }
}
