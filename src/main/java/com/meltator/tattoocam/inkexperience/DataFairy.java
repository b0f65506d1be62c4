/*
 * Provides one titled section of twenty-four design entries, each a Composer made from two empty
 * strings and a drawable resource id. getOneSection builds the section anew on each call.
 * getAllData and getFlattenedData both loop over that section: the first keeps the (title,
 * entries) pair and the second keeps only the entries.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataFairy
{
    public static final String TAG = DataFairy.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<>();
        // Running i from 0 to 0 yields a one-element list, so this bound has to match the array
        // sizes in getOneSection.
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
     * Any i other than 0 fails with ArrayIndexOutOfBoundsException, because both arrays have
     * length 1.
     */
    public static Pair<String, List<Composer>> getOneSection(int i)
    {
        String[] sections = new String[1];
        Composer[][] composer = new Composer[1][];

        sections[0] = "     Fairy designs";
        // The trailing comma after fairy24 is legal in an array initializer and adds no element,
        // so the list has 24 entries.
        composer[0] = new Composer[]{
                new Composer("", "", R.drawable.fairy01),
                new Composer("", "", R.drawable.fairy02),
                new Composer("", "", R.drawable.fairy03),
                new Composer("", "", R.drawable.fairy04),
                new Composer("", "", R.drawable.fairy05),
                new Composer("", "", R.drawable.fairy06),
                new Composer("", "", R.drawable.fairy07),
                new Composer("", "", R.drawable.fairy08),
                new Composer("", "", R.drawable.fairy09),
                new Composer("", "", R.drawable.fairy10),
                new Composer("", "", R.drawable.fairy11),
                new Composer("", "", R.drawable.fairy12),
                new Composer("", "", R.drawable.fairy13),
                new Composer("", "", R.drawable.fairy14),
                new Composer("", "", R.drawable.fairy15),
                new Composer("", "", R.drawable.fairy16),
                new Composer("", "", R.drawable.fairy17),
                new Composer("", "", R.drawable.fairy18),
                new Composer("", "", R.drawable.fairy19),
                new Composer("", "", R.drawable.fairy20),
                new Composer("", "", R.drawable.fairy21),
                new Composer("", "", R.drawable.fairy22),
                new Composer("", "", R.drawable.fairy23),
                new Composer("", "", R.drawable.fairy24),
        };

        // The entries list is a fixed-size view of the array, so add or remove on it throws
        // UnsupportedOperationException.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }
}
