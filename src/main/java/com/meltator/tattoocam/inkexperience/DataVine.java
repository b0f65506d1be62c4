/*
 * Returns a hard-coded section of twenty-seven design entries, each a Composer created with two
 * empty strings and a drawable resource id, paired with a section title. getOneSection builds the
 * pair from scratch on each call. getAllData lists that pair, and getFlattenedData copies out only
 * its entries into a growable list.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataVine
{
    /**
     * Holds the simple class name, "DataVine".
     */
    public static final String TAG = DataVine.class.getSimpleName();
    public static List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<>();
        // Iterates over index 0 only; the bound has to equal the array lengths in getOneSection,
        // or the extra pass throws.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));}
        return res;
    }

    public static List<Composer> getFlattenedData()
    {
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            // Copying the entries into an ArrayList lets the caller add or remove items, which the
            // fixed-size source list forbids.
            res.addAll(getOneSection(i).second);}
        return res;
    }

    /**
     * Any i except 0 throws ArrayIndexOutOfBoundsException, because both arrays have length 1.
     */
    public static Pair<String, List<Composer>> getOneSection(int i)
    {
        String[] sections = new String[1];
        Composer[][] composer = new Composer[1][];

        sections[0] = "     Vine designs";
        // The 27 entries run from vine01 at index 0 to vine27 at index 26; the trailing comma adds
        // no element.
        composer[0] = new Composer[]{
                new Composer("", "", R.drawable.vine01),
                new Composer("", "", R.drawable.vine02),
                new Composer("", "", R.drawable.vine03),
                new Composer("", "", R.drawable.vine04),
                new Composer("", "", R.drawable.vine05),
                new Composer("", "", R.drawable.vine06),
                new Composer("", "", R.drawable.vine07),
                new Composer("", "", R.drawable.vine08),
                new Composer("", "", R.drawable.vine09),
                new Composer("", "", R.drawable.vine10),
                new Composer("", "", R.drawable.vine11),
                new Composer("", "", R.drawable.vine12),
                new Composer("", "", R.drawable.vine13),
                new Composer("", "", R.drawable.vine14),
                new Composer("", "", R.drawable.vine15),
                new Composer("", "", R.drawable.vine16),
                new Composer("", "", R.drawable.vine17),
                new Composer("", "", R.drawable.vine18),
                new Composer("", "", R.drawable.vine19),
                new Composer("", "", R.drawable.vine20),
                new Composer("", "", R.drawable.vine21),
                new Composer("", "", R.drawable.vine22),
                new Composer("", "", R.drawable.vine23),
                new Composer("", "", R.drawable.vine24),
                new Composer("", "", R.drawable.vine25),
                new Composer("", "", R.drawable.vine26),
                new Composer("", "", R.drawable.vine27),
        };

        // The entries list is a fixed-size view of this call's array, so add or remove throws
        // UnsupportedOperationException.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }

}
