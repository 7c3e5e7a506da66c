package com.renveren.android.Park;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
