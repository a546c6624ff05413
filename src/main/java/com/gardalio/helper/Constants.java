package com.gardalio.helper;

/**
 * App-wide switches and settings.
 */
public class Constants {

    // Shows the home icon in the account screen's action bar.
    public static final boolean HaveHome = true;

    public static final boolean DEBUG = false;

    // The server's address; by default the stand-in in stubs/ on this machine.
    public static String SERVER = "http://127.0.0.1:8080/";

    // The home page opened by MainActivity.showHome().
    public static String HOME_URL = SERVER + "home";
}
