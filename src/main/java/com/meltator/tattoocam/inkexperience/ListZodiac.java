/*
 * Zodiac design list: shows DataZodiac's designs, opens TattooCamZodiac on a pick, and keeps the
 * picked index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListZodiac extends DesignList {

    /**
     * Index of the picked design, read by TattooCamZodiac.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataZodiac.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamZodiac.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
