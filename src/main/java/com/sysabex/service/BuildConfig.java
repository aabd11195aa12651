package com.sysabex.service;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
