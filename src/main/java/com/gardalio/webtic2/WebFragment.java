/*
 * Shows one web page inside a fragment, loaded either from a "url" argument or from an inline
 * "html" argument, under an optional header with a title and a back button. onCreate copies the
 * arguments into fields, and onCreateView builds the view from them. It then shows an
 * indeterminate progress dialog, configures and starts the WebView, and installs a client that
 * keeps later links inside the same WebView and toggles the dialog around each load. The back
 * button walks the WebView history first and only then leaves the screen, either through the
 * hosting WebActivity or by popping the current tab container held by the shared state manager.
 */
package com.gardalio.webtic2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

public class WebFragment extends Fragment {

    /**
     * Shared state manager taken from the application object; its current container fragment is
     * used to pop this screen when it is not hosted by WebActivity.
     */
    private MyStateManager stateManager;
    private ActionBar actionBar;
    private TextView title;
    private View rootView;
    private RelativeLayout header;
    /**
     * Created once per view, shown before each load and hidden rather than dismissed when a page
     * finishes, so the same instance can be reused; it is dismissed only in onDestroyView.
     */
    private ProgressDialog pDialog;

    private boolean loaded = false;
    /**
     * Stays true unless the "header" argument sets it false, in which case onCreateView hides the
     * header bar that holds the title and back button.
     */
    private boolean haveHeader = true;

    /**
     * These start empty so that a missing argument reads as nothing to load in the checks in
     * onCreateView.
     */
    private String pagetitle = "";
    private String pageurl = "";
    private String html = "";

    public WebView browser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value is copied only when its key is present, so missing keys keep the field
        // defaults; onCreateView relies on these fields already being set.
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("title"))
                pagetitle = this.getArguments().getString("title");

            if (this.getArguments().containsKey("url"))
                pageurl = this.getArguments().getString("url");

            if (this.getArguments().containsKey("html"))
                html = this.getArguments().getString("html");

            if (this.getArguments().containsKey("header"))
                haveHeader = this.getArguments().getBoolean("header");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the host activity to portrait while this screen is built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get Global State Manager
        DataManager dataManager = (DataManager) getActivity().getApplicationContext();
        // The application object is cast to DataManager, so the app must run with that application
        // class for this line to succeed.
        stateManager = dataManager.getStateManager();

        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page history comes first, so after following two links one tap goes back one
                // page; with no history it leaves through the activity's back handling when hosted
                // by WebActivity, otherwise it pops this fragment from the current tab container.
                if (browser != null && browser.canGoBack()) {
                    browser.goBack();
                } else {
                    if (getActivity() != null && getActivity() instanceof WebActivity) {
                        getActivity().onBackPressed();
                    } else {

                        // Get Current Tab Manager
                        stateManager.getCurFragment().popFragment();

                    }
                }
            }
        });

        header = (RelativeLayout) rootView.findViewById(R.id.header);
        // GONE rather than INVISIBLE, so the header takes no layout space at all.
        if (!haveHeader)
            header.setVisibility(View.GONE);

        // Browser
        browser = (WebView) rootView.findViewById(R.id.webview);

        // Title
        title = (TextView) rootView.findViewById(R.id.page_title);
        title.setText(pagetitle);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getActivity().getString(R.string.Loading));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        // A failure to show the dialog is swallowed so that it cannot stop the page from loading
        // below.
        try {
            pDialog.show();
        } catch (Exception ignored){}

        // All settings and the load share one try block; a failure is only logged, and only in
        // debug builds, and the view is still returned.
        try {
            browser.getSettings().setJavaScriptEnabled(true);
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.getSettings().setLoadWithOverviewMode(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setSupportZoom(true);
            browser.getSettings().setUseWideViewPort(true);
            browser.getSettings().setPluginState(WebSettings.PluginState.ON);

            // A URL wins over HTML when both are given; with neither, nothing is loaded and the
            // dialog is hidden, since onPageFinished never fires. HTML goes as base64 to keep '#', '%'.
            if (pageurl != null && !pageurl.equals(""))
                browser.loadUrl(pageurl);
            else if (html != null && !html.equals(""))
                browser.loadData(Base64.encodeToString(html.getBytes("UTF-8"), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            else
                pDialog.hide();

        } catch (Exception e) {
            if (Constants.DEBUG)
                Log.e("WebFragment", e.getLocalizedMessage());
        }
        browser.setWebViewClient(new WebViewClient() {
            // Each link is loaded into this same WebView and true is returned, which keeps
            // navigation here instead of handing the link to another app; the progress dialog is
            // shown again for the new page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (pDialog != null) {
                    try {
                        pDialog.show();
                    } catch (Exception ignored){}
                }
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden instead of dismissed, so shouldOverrideUrlLoading can show the same
                // dialog again for the next link.
                if (pDialog != null) {
                    try {
                        pDialog.hide();
                    } catch (Exception ignored){}
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Action Bar
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Replaces the action bar title with a custom layout on a white background and writes the
        // page title into it; with no action bar this whole block is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            TextView abTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            abTitle.setText(pagetitle);
        }
    }

    // Lifecycle Events

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog was created against the activity in onCreateView, so it is dismissed here
        // with the view; the next onCreateView makes a fresh one.
        pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView once the fragment itself goes away; the null check covers a
        // fragment destroyed before its view was ever created.
        if (browser != null)
            browser.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
