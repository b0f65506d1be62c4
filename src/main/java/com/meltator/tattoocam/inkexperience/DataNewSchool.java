/*
 * Defines a static catalog of fifty design entries under one section title, each a Composer given
 * two empty strings and a drawable resource id. getOneSection creates the title and entries afresh
 * on every call. getAllData returns them as a one-element list of (title, entries) pairs, and
 * getFlattenedData returns only the entries as a mutable list. Nothing is cached between calls.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataNewSchool
{
    /**
     * Holds the simple class name, "DataNewSchool".
     */
    public static final String TAG = DataNewSchool.class.getSimpleName();

    /**
     * Produces a one-element list holding the pair of the title and its fifty entries.
     */
    public static List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<>();
        // The loop runs once. Its bound must stay equal to the array lengths in getOneSection, or
        // getOneSection throws on the extra index.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));}
        return res;
    }

    /**
     * Returns all fifty entries in array order, newsc01 at index 0 through newsc50 at index 49, in
     * an ArrayList that accepts add and remove.
     */
    public static List<Composer> getFlattenedData()
    {
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);}
        return res;
    }

    /**
     * Valid only for i == 0; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, List<Composer>> getOneSection(int i)
    {
        // Length 1 for both arrays fixes the number of sections at one.
        String[] sections = new String[1];
        Composer[][] composer = new Composer[1][];

        sections[0] = "     New school designs";
        // Each entry's drawable number is its position plus one. The trailing comma after newsc50
        // adds no element.
        composer[0] = new Composer[]{
                new Composer("", "", R.drawable.newsc01),
                new Composer("", "", R.drawable.newsc02),
                new Composer("", "", R.drawable.newsc03),
                new Composer("", "", R.drawable.newsc04),
                new Composer("", "", R.drawable.newsc05),
                new Composer("", "", R.drawable.newsc06),
                new Composer("", "", R.drawable.newsc07),
                new Composer("", "", R.drawable.newsc08),
                new Composer("", "", R.drawable.newsc09),
                new Composer("", "", R.drawable.newsc10),
                new Composer("", "", R.drawable.newsc11),
                new Composer("", "", R.drawable.newsc12),
                new Composer("", "", R.drawable.newsc13),
                new Composer("", "", R.drawable.newsc14),
                new Composer("", "", R.drawable.newsc15),
                new Composer("", "", R.drawable.newsc16),
                new Composer("", "", R.drawable.newsc17),
                new Composer("", "", R.drawable.newsc18),
                new Composer("", "", R.drawable.newsc19),
                new Composer("", "", R.drawable.newsc20),
                new Composer("", "", R.drawable.newsc21),
                new Composer("", "", R.drawable.newsc22),
                new Composer("", "", R.drawable.newsc23),
                new Composer("", "", R.drawable.newsc24),
                new Composer("", "", R.drawable.newsc25),
                new Composer("", "", R.drawable.newsc26),
                new Composer("", "", R.drawable.newsc27),
                new Composer("", "", R.drawable.newsc28),
                new Composer("", "", R.drawable.newsc29),
                new Composer("", "", R.drawable.newsc30),
                new Composer("", "", R.drawable.newsc31),
                new Composer("", "", R.drawable.newsc32),
                new Composer("", "", R.drawable.newsc33),
                new Composer("", "", R.drawable.newsc34),
                new Composer("", "", R.drawable.newsc35),
                new Composer("", "", R.drawable.newsc36),
                new Composer("", "", R.drawable.newsc37),
                new Composer("", "", R.drawable.newsc38),
                new Composer("", "", R.drawable.newsc39),
                new Composer("", "", R.drawable.newsc40),
                new Composer("", "", R.drawable.newsc41),
                new Composer("", "", R.drawable.newsc42),
                new Composer("", "", R.drawable.newsc43),
                new Composer("", "", R.drawable.newsc44),
                new Composer("", "", R.drawable.newsc45),
                new Composer("", "", R.drawable.newsc46),
                new Composer("", "", R.drawable.newsc47),
                new Composer("", "", R.drawable.newsc48),
                new Composer("", "", R.drawable.newsc49),
                new Composer("", "", R.drawable.newsc50),
        };

        // The entries come back as a fixed-size view of this call's array, so add or remove throws
        // UnsupportedOperationException.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }
}
