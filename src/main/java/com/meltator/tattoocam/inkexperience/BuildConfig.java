package com.meltator.tattoocam.inkexperience;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
