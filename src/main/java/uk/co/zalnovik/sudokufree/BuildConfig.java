package uk.co.zalnovik.sudokufree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uk.co.zalnovik.sudoku";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paidProd";
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "2.08";
  // Fields from product flavor: paid
  public static final String FLAVOR_version = "paid";
  // Fields from product flavor: prod
  public static final String FLAVOR_buildtype = "prod";
}
