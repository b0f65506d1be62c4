/*
 * Serves a hard-coded catalog of forty-three entries grouped under a single section title, each a
 * Composer given two empty strings and a drawable resource id. getOneSection is the only place the
 * data lives, and it rebuilds the data on each call. getAllData collects its result as a list of
 * (title, entries) pairs, while getFlattenedData merges the entries into one growable list. No
 * fields change, so the methods can be called in any order and each call gets new objects.
 */
package com.meltator.tattoocam.inkexperience;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataFlower
{
    /**
     * Holds "DataFlower", the simple class name.
     */
    public static final String TAG = DataFlower.class.getSimpleName();

    /**
     * Returns a new ArrayList on each call, so a caller may add or remove sections without
     * affecting later calls; the inner entries lists stay fixed-size.
     */
    public static List<Pair<String, List<com.meltator.tattoocam.inkexperience.Composer>>> getAllData()
    {
        List<Pair<String, List<com.meltator.tattoocam.inkexperience.Composer>>> res = new ArrayList<>();
        // Loops over section index 0 only. Raising this bound without adding array slots in
        // getOneSection makes the call at i == 1 throw.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));}
        return res;
    }

    /**
     * Gives the entries without their title, for example a 43-element list whose first item uses
     * flower01 and whose last uses flower43.
     */
    public static List<com.meltator.tattoocam.inkexperience.Composer> getFlattenedData()
    {
        List<com.meltator.tattoocam.inkexperience.Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            // addAll copies the entries out of the fixed-size view, so the returned list accepts
            // add and remove.
            res.addAll(getOneSection(i).second);}
        return res;
    }

    /**
     * Accepts only i == 0; any other value throws ArrayIndexOutOfBoundsException when sections[i]
     * is read.
     */
    public static Pair<String, List<com.meltator.tattoocam.inkexperience.Composer>> getOneSection(int i)
    {
        // Both arrays have length 1, which makes 0 the only valid section index.
        String[] sections = new String[1];
        // Composer is written with its full package name, which is this class's own package, so it
        // names the same type as an unqualified Composer would.
        com.meltator.tattoocam.inkexperience.Composer[][] composer = new com.meltator.tattoocam.inkexperience.Composer[1][];

        // The five leading spaces are part of the title string that is returned.
        sections[0] = "     Flower designs";
        // A new Composer is constructed for every entry on every call, so two calls never share
        // entry objects.
        composer[0] = new com.meltator.tattoocam.inkexperience.Composer[]{
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower01),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower02),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower03),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower04),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower05),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower06),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower07),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower08),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower09),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower10),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower11),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower12),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower13),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower14),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower15),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower16),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower17),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower18),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower19),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower20),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower21),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower22),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower23),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower24),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower25),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower26),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower27),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower28),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower29),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower30),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower31),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower32),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower33),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower34),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower35),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower36),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower37),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower38),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower39),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower40),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower41),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower42),
                new com.meltator.tattoocam.inkexperience.Composer("", "", R.drawable.flower43),

        };

        // The trailing comma and blank line before the closing brace add no element. Arrays.asList
        // wraps this call's new array, so a set on the result changes only that array.
        return new Pair<>(sections[i], Arrays.asList(composer[i]));
    }
}
