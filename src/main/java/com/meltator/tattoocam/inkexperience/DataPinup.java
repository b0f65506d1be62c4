/*
 * Holds a fixed set of twenty-six design entries under a single section title, each a Composer
 * made from two empty strings and a drawable resource id. getOneSection rebuilds the set on each
 * call. getAllData wraps it as a list of (title, entries) pairs, and getFlattenedData returns just
 * the entries as a mutable list.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataPinup
{
    /**
     * Holds "DataPinup", the simple class name.
     */
    public static final String TAG = DataPinup.class.getSimpleName();
    public static List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<>();
        // One pass for the one section. The bound must match the array lengths in getOneSection or
        // the extra pass throws.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));}
        return res;
    }

    public static List<Composer> getFlattenedData()
    {
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);}
        return res;
    }

    /**
     * Only i == 0 is accepted; other values throw ArrayIndexOutOfBoundsException at sections[i].
     */
    public static Pair<String, List<Composer>> getOneSection(int i)
    {
        String[] sections = new String[1];
        Composer[][] composer = new Composer[1][];

        // The five leading spaces are kept as part of the returned title.
        sections[0] = "     Pin up designs";
        // Holds 26 entries, pinup01 at index 0 through pinup26 at index 25; the trailing comma
        // adds nothing.
        composer[0] = new Composer[]{
                new Composer("", "", R.drawable.pinup01),
                new Composer("", "", R.drawable.pinup02),
                new Composer("", "", R.drawable.pinup03),
                new Composer("", "", R.drawable.pinup04),
                new Composer("", "", R.drawable.pinup05),
                new Composer("", "", R.drawable.pinup06),
                new Composer("", "", R.drawable.pinup07),
                new Composer("", "", R.drawable.pinup08),
                new Composer("", "", R.drawable.pinup09),
                new Composer("", "", R.drawable.pinup10),
                new Composer("", "", R.drawable.pinup11),
                new Composer("", "", R.drawable.pinup12),
                new Composer("", "", R.drawable.pinup13),
                new Composer("", "", R.drawable.pinup14),
                new Composer("", "", R.drawable.pinup15),
                new Composer("", "", R.drawable.pinup16),
                new Composer("", "", R.drawable.pinup17),
                new Composer("", "", R.drawable.pinup18),
                new Composer("", "", R.drawable.pinup19),
                new Composer("", "", R.drawable.pinup20),
                new Composer("", "", R.drawable.pinup21),
                new Composer("", "", R.drawable.pinup22),
                new Composer("", "", R.drawable.pinup23),
                new Composer("", "", R.drawable.pinup24),
                new Composer("", "", R.drawable.pinup25),
                new Composer("", "", R.drawable.pinup26),
        };

        // Arrays.asList yields a fixed-size list, so add or remove on the entries throws
        // UnsupportedOperationException.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }

}
