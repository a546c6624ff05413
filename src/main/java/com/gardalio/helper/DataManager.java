package com.gardalio.helper;

import android.app.Application;

/**
 * The application: holds the one global state manager.
 */
public class DataManager extends Application {

    /**
     * Callers cast the application context to this class, so it must be the app's Application.
     */
    private final MyStateManager stateManager = new MyStateManager();

    public MyStateManager getStateManager() {
        return stateManager;
    }
}
