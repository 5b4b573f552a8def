package com.galverix.eyecare;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
