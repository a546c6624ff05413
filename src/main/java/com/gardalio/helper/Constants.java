package com.gardalio.helper;

public class Constants {

    public static final boolean HaveHome = true;

    public static final boolean DEBUG = false;

    // By default the stand-in in stubs/ on this machine.
    public static String SERVER = "http://127.0.0.1:8080/";

    /**
     * This is built once, at class load, from the SERVER value at that moment. Later changes to
     * SERVER leave it unchanged.
     */
    public static String HOME_URL = SERVER + "home";
}
