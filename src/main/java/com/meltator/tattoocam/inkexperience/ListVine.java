/*
 * Vine design list: shows DataVine's designs, opens TattooCamVine on a pick, and keeps the picked
 * index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListVine extends DesignList {

    /**
     * Index of the picked design, read by TattooCamVine.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataVine.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamVine.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
