/*
 * New school design list: shows DataNewSchool's designs, opens TattooCamNewSchool on a pick, and
 * keeps the picked index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListNewSchool extends DesignList {

    /**
     * Index of the picked design, read by TattooCamNewSchool.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataNewSchool.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamNewSchool.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
