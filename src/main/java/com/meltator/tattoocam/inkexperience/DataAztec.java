/*
 * Supplies a fixed catalog of thirty design entries under one section title, each entry a Composer
 * built from two empty strings and a drawable resource id. getOneSection holds the data and
 * rebuilds it on every call. getAllData wraps that one section in a list of (title, entries)
 * pairs, and getFlattenedData returns only the entries. No state is kept, so the three methods can
 * be called in any order.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataAztec
{
    /**
     * Holds the simple class name, "DataAztec".
     */
    public static final String TAG = DataAztec.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<>();
        // The bound of 1 must equal the array lengths in getOneSection; a larger bound would throw
        // ArrayIndexOutOfBoundsException on the second pass.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));}
        return res;
    }

    public static List<Composer> getFlattenedData()
    {
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            // Copying into an ArrayList makes the returned list accept add and remove, unlike the
            // fixed-size list that getOneSection returns.
            res.addAll(getOneSection(i).second);}
        return res;
    }

    /**
     * Only i == 0 is valid; any other index, negative ones included, throws
     * ArrayIndexOutOfBoundsException when sections[i] is read.
     */
    public static Pair<String, List<Composer>> getOneSection(int i)
    {
        String[] sections = new String[1];
        Composer[][] composer = new Composer[1][];

        sections[0] = "     Aztec designs";
        composer[0] = new Composer[]{
                new Composer("", "", R.drawable.aztec01),
                new Composer("", "", R.drawable.aztec02),
                new Composer("", "", R.drawable.aztec03),
                new Composer("", "", R.drawable.aztec04),
                new Composer("", "", R.drawable.aztec05),
                new Composer("", "", R.drawable.aztec06),
                new Composer("", "", R.drawable.aztec07),
                new Composer("", "", R.drawable.aztec08),
                new Composer("", "", R.drawable.aztec09),
                new Composer("", "", R.drawable.aztec10),
                new Composer("", "", R.drawable.aztec11),
                new Composer("", "", R.drawable.aztec12),
                new Composer("", "", R.drawable.aztec13),
                new Composer("", "", R.drawable.aztec14),
                new Composer("", "", R.drawable.aztec15),
                new Composer("", "", R.drawable.aztec16),
                new Composer("", "", R.drawable.aztec17),
                new Composer("", "", R.drawable.aztec18),
                new Composer("", "", R.drawable.aztec19),
                new Composer("", "", R.drawable.aztec20),
                new Composer("", "", R.drawable.aztec21),
                new Composer("", "", R.drawable.aztec22),
                new Composer("", "", R.drawable.aztec23),
                new Composer("", "", R.drawable.aztec24),
                new Composer("", "", R.drawable.aztec25),
                new Composer("", "", R.drawable.aztec26),
                new Composer("", "", R.drawable.aztec27),
                new Composer("", "", R.drawable.aztec28),
                new Composer("", "", R.drawable.aztec29),
                new Composer("", "", R.drawable.aztec30)
        };

        // Arrays.asList returns a fixed-size view of the new array, so add or remove throws
        // UnsupportedOperationException. Entry order follows the array: index 0 holds aztec01 and
        // index 29 holds aztec30.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }

}
