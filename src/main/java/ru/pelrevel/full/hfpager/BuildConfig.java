package ru.pelrevel.full.hfpager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.pelrevel.full.hfpager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 350;
  public static final String VERSION_NAME = "3.50";
  // Fields from build type: release
  public static final String sid = "F/Bn/XLBGpThSfTrRDlqrqkyNiQ=";
  // Fields from the variant
  public static final String flavorId = "ru.pelrevel.full.hfpager";
}
