package com.meltator.tattoocam.inkexperience;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches MenuPrincipal as a phone would and writes its window to
 * target/menu_principal.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The decor view holds the whole window, not only the content.
        View window = Robolectric.buildActivity(MenuPrincipal.class).setup().get().getWindow().getDecorView();
        Bitmap picture = Phone.drawn(window);
        // The path is relative to the working directory, so a target folder must exist there.
        FileOutputStream out = new FileOutputStream("target/menu_principal.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
