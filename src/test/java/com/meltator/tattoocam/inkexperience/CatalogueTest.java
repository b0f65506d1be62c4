/*
 * Checks the design catalogue through the app's own menus. Every category list must show its title
 * and all its designs. A picked vine design must show over its camera at its true width and end up
 * in a saved photo.
 */
package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltator.tattoocam.utils.GesturesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void eachCategoryListsItsTitleAndAllItsDesigns() {
        MenuTattooDesign designs = Phone.open(Phone.menu(), R.id.btn2);
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7};
        String[] titles = {"Aztec", "Fairy", "Flower", "New school", "Pin up", "Vine", "Zodiac"};
        // Expected design counts, in the same order as buttons and titles.
        int[] counts = {30, 24, 43, 50, 26, 27, 25};
        for (int i = 0; i < buttons.length; i++) {
            DesignList list = Phone.open(designs, buttons[i]);
            String title = ((TextView) list.findViewById(R.id.title)).getText().toString();
            // Compared lower-cased with contains, so the shown title may carry other words; the
            // title is the failure message.
            assertTrue(title, title.toLowerCase().contains(titles[i].toLowerCase()));
            assertEquals(counts[i], ((GridView) list.findViewById(R.id.grid)).getAdapter().getCount());
        }
    }

    @Test
    public void aPickedDesignShowsOverItsCameraAndIsSavedInAPhoto() {
        Phone.runTasksAtOnce();
        MenuTattooDesign designs = Phone.open(Phone.menu(), R.id.btn2);
        ListVine list = Phone.open(designs, R.id.button6);
        GridView grid = list.findViewById(R.id.grid);
        // Position 4 is the fifth design, since grid positions start at 0.
        grid.performItemClick(null, 4, 4);
        assertEquals(4, ListVine.posicion);
        TattooCamVine cam = Phone.follow(list);

        RelativeLayout root = cam.findViewById(R.id.root);
        // Child 1 of the camera's root is where the placed design sits.
        GesturesView design = (GesturesView) root.getChildAt(1);
        // vine05 is 65 px wide, its shape 8 px narrower
        assertEquals(57, paintedWidth(design), 1);

        // The vine camera's last child serves as its shutter.
        Phone.touch(root.getChildAt(root.getChildCount() - 1), 5, 5);
        Phone.wait(1000);
        FreeCameraTest.assertOnePhotoOnTheFrame(0xFF2E7D32, 340, 260);
    }

    static int paintedWidth(View view) {
        Bitmap drawn = Phone.drawn(view);
        int columns = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                // >>> 24 leaves the alpha byte as 0 to 255. A column counts once its first pixel
                // above half opacity is found, and break skips the rest of that column.
                if (drawn.getPixel(x, y) >>> 24 > 128) {
                    columns++;
                    break;
                }
            }
        }
        return columns;
    }
}
