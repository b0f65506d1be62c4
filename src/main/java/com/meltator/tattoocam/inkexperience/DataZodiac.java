/*
 * Provides a constant catalog of twenty-five design entries under one section title, each a
 * Composer built from two empty strings and a drawable resource id. getOneSection creates new
 * arrays and entries on each call. getAllData returns that section as a one-element list of
 * (title, entries) pairs, and getFlattenedData returns only the entries as a mutable list.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataZodiac
{
    /**
     * Holds the simple class name, "DataZodiac".
     */
    public static final String TAG = DataZodiac.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<>();
        // The loop runs once, for index 0; a bound above the array lengths in getOneSection would
        // make it throw.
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
     * Accepts only i == 0; any other index throws ArrayIndexOutOfBoundsException when sections[i]
     * is read.
     */
    public static Pair<String, List<Composer>> getOneSection(int i)
    {
        String[] sections = new String[1];
        Composer[][] composer = new Composer[1][];

        sections[0] = "     Zodiac designs";
        // Twenty-five entries, zodiac01 at index 0 through zodiac25 at index 24; the trailing
        // comma adds no element.
        composer[0] = new Composer[]{
                new Composer("", "", R.drawable.zodiac01),
                new Composer("", "", R.drawable.zodiac02),
                new Composer("", "", R.drawable.zodiac03),
                new Composer("", "", R.drawable.zodiac04),
                new Composer("", "", R.drawable.zodiac05),
                new Composer("", "", R.drawable.zodiac06),
                new Composer("", "", R.drawable.zodiac07),
                new Composer("", "", R.drawable.zodiac08),
                new Composer("", "", R.drawable.zodiac09),
                new Composer("", "", R.drawable.zodiac10),
                new Composer("", "", R.drawable.zodiac11),
                new Composer("", "", R.drawable.zodiac12),
                new Composer("", "", R.drawable.zodiac13),
                new Composer("", "", R.drawable.zodiac14),
                new Composer("", "", R.drawable.zodiac15),
                new Composer("", "", R.drawable.zodiac16),
                new Composer("", "", R.drawable.zodiac17),
                new Composer("", "", R.drawable.zodiac18),
                new Composer("", "", R.drawable.zodiac19),
                new Composer("", "", R.drawable.zodiac20),
                new Composer("", "", R.drawable.zodiac21),
                new Composer("", "", R.drawable.zodiac22),
                new Composer("", "", R.drawable.zodiac23),
                new Composer("", "", R.drawable.zodiac24),
                new Composer("", "", R.drawable.zodiac25),
        };

        // Arrays.asList wraps the array in a fixed-size list, so add or remove on the entries
        // throws UnsupportedOperationException.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }

}
