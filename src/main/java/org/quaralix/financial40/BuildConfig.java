package org.quaralix.financial40;

import org.quaralix.financial40.managers.DataSourceFactoryManager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.quaralix.financial40.ou";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ou";
  public static final int VERSION_CODE = 1030599;
  public static final String VERSION_NAME = "1.3.5";
  //From build.gradle
  public static final DataSourceFactoryManager FACTORY_MANAGER = new DataSourceFactoryManager(false);
}
