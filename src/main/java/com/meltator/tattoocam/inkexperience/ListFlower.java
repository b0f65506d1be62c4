/*
 * Flower design list: shows DataFlower's designs, opens TattooCamFlower on a pick, and keeps the
 * picked index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListFlower extends DesignList {

    /**
     * Index of the picked design, read by TattooCamFlower.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataFlower.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamFlower.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
