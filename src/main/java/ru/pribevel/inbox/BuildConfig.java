package ru.pribevel.inbox;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.pribevel.inbox";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.10";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String CRM_ORIGIN = "https://crm.example";
    public static final String CRM_START_PATH = "/inbox?tab=direct";
    public static final String BUILD_TYPE = "debug";
}
