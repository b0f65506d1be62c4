/*
 * Fairy design list: shows DataFairy's designs, opens TattooCamFairy on a pick, and keeps the
 * picked index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListFairy extends DesignList {

    /**
     * Index of the picked design, read by TattooCamFairy.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataFairy.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamFairy.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
