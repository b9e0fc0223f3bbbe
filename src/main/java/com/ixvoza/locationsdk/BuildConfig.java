package com.ixvoza.locationsdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixvoza.locationsdk";
    public static final String VF_MAP_URL = "https://indoorapi.example/";
    public static final String VF_SERVER_URL = "https://indoorapi.example/indoor-server/";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.3";
    public static final boolean SHOW_MAPS = false;
}
