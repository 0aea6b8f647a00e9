package app.deli.intelligence;

public final class BuildConfig {
    public static final String API_BASE_URL = "https://app.example/api/v1";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.deli.intelligence";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
}
