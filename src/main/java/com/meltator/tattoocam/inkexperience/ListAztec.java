/*
 * Aztec design list: shows DataAztec's designs, opens TattooCamAztec on a pick, and keeps the
 * picked index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListAztec extends DesignList {

    /**
     * Index of the picked design, read by TattooCamAztec.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataAztec.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamAztec.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
