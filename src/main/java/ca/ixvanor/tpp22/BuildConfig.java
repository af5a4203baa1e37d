package ca.ixvanor.tpp22;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ca.ixvanor.tpp22";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202305;
  public static final String VERSION_NAME = "2023.05-Beta";
}
