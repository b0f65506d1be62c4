/*
 * Pin-up design list: shows DataPinup's designs, opens TattooCamPinup on a pick, and keeps the
 * picked index in a static field that outlives this activity.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.util.Pair;

import java.util.List;

public class ListPinup extends DesignList {

    /**
     * Index of the picked design, read by TattooCamPinup.
     */
    public static int posicion = 0;

    protected List<Pair<String, List<Composer>>> getData() {
        return DataPinup.getAllData();
    }

    protected Class<? extends Activity> getCamera() {
        return TattooCamPinup.class;
    }

    protected void setPosicion(int position) {
        posicion = position;
    }
}
