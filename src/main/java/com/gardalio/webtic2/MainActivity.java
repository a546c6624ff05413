/*
 * On create, finds or builds the tab container tagged account and, only when it is new, fills it
 * with the account or login screen according to the saved login flag. It then registers the tab in
 * the state manager as the current tab, which the other screens navigate through. showHome opens
 * the web screen on the home URL.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

/**
 * The launcher: hosts the account tab, the primary navigation fragment, so Back pops its stack.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyStateManager stateManager = ((DataManager) getApplicationContext()).getStateManager();
        // After a re-creation the fragment manager brings back the tagged tab with its child
        // stack, so only a missing tab gets a fresh screen.
        BaseContainerFragment tab = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("account");
        if (tab == null) {
            tab = new BaseContainerFragment();
            // commitNow adds the tab at once, before its own child transaction is queued in the
            // next statement.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab, "account")
                    .setPrimaryNavigationFragment(tab).commitNow();
            tab.replaceFragment(stateManager.isLogged() ? new WebticFragment() : new LoginFragment(), false);
        }
        // Runs on every create, re-creation included, so the state manager points at this
        // activity's tab and not at one from an earlier instance.
        stateManager.setCurFragment(tab);
    }

    // Opens the home page in WebActivity.
    public void showHome() {
        // WebActivity passes these extras on to its WebFragment as arguments.
        startActivity(new Intent(this, WebActivity.class).putExtra("title", getString(R.string.Home))
                .putExtra("url", Constants.HOME_URL));
    }
}
