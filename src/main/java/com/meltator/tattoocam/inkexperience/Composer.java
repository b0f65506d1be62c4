package com.meltator.tattoocam.inkexperience;

/**
 * One design of a section; the Data classes build each with two empty texts and the design's
 * drawable.
 */
public class Composer {

    private String name;
    private String author;
    private int image;

    public Composer(String name, String author, int image) {
        this.name = name;
        this.author = author;
        this.image = image;
    }

    /**
     * A drawable resource id. It is the only field with a getter, and the grids draw it.
     */
    public int getImage() {
        return image;
    }
}
