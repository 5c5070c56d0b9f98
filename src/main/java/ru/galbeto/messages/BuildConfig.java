package ru.galbeto.messages;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.sampledate.messages";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionSampledate";
  public static final int VERSION_CODE = 1839;
  public static final String VERSION_NAME = "1.0.1839";
  public static final long TIMESTAMP = 1554890787989L;
  public static final String APP_NAME = "Sampledate.example";
  public static final String PICS_SERVER = "http://sampledate.example";
  public static final String ANDROID_MAIN_POINT = "http://sampledate.example/android.gcm.php";
  public static final String ANDROID_POLL_POINT = "http://poll.sampledate.example/sub";
  public static final boolean IS_DEVELOP = false;
  public static final String BASIC_AUTH = "";
  public static final String FILEPROVIDER = "ru.sampledate.messages.fileprovider";
  public static final String GOOGLE_GROUP = "https://groups.google.com/forum/#!forum/sampledateforum";
}
