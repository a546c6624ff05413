/*
 * Holds the session state that screens share through the application object: the tab container
 * they navigate through, the login flag, and the credentials that postWithLogin adds to each
 * authenticated request. It also tints drawables. All values live only in memory, in the one
 * instance DataManager keeps.
 */
package com.gardalio.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.gardalio.webtic2.R;

/**
 * Global state: the current tab container, the login and the credentials, and drawable tints.
 */
public class MyStateManager {

    /**
     * Set by MainActivity on each create and null before that, so callers of getCurFragment rely
     * on the activity having run.
     */
    private BaseContainerFragment curFragment;
    private boolean isLogged;
    /**
     * Both start empty; LoginFragment sets them before it checks them against the server.
     */
    private String username = "";
    private String password = "";

    public BaseContainerFragment getCurFragment() {
        return curFragment;
    }

    public void setCurFragment(BaseContainerFragment curFragment) {
        this.curFragment = curFragment;
    }

    public boolean isLogged() {
        return isLogged;
    }

    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Drawable setPrimaryDrawableColor(Context context, Drawable drawable) {
        return setDrawableColor(context, drawable, context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * mutate gives this drawable its own state, so the tint does not spread to other drawables
     * loaded from the same resource; SRC_IN keeps the shape and replaces its colors with color.
     */
    public Drawable setDrawableColor(Context context, Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
