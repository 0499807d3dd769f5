/*
 * Shows the web page named in a string resource inside a WebView with JavaScript on, and hides the
 * action bar from onCreateView until onStop. A progress dialog opens before loading and closes
 * when a page finishes. Link taps load in the same WebView, and load errors appear as a one-button
 * dialog with the error description.
 */
package de.dordatia.homecharger.ui.pairing;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;

/**
 * MoreInfo section
 */
public class MoreInfoWebviewFragment extends BaseHomeChargerFragment {

    // Constants for logging
    public static final String TAG = MoreInfoWebviewFragment.class.getSimpleName();
    private ProgressDialog progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().getActionBar().hide();

        View rootView = inflater.inflate(R.layout.fragment_startscreen_more_info, container, false);
        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        WebView webview = (WebView)view.findViewById(R.id.startscreen_moreinfo_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Shown before loadUrl so it covers the first page load. onPageFinished closes it, and
        // later pages open no new dialog.
        progressBar = ProgressDialog.show(getActivity(), getString(R.string.AlertView_AttentionTitle),
                getString(R.string.AlertView_LoadWebsite_MoreInformation_Text));

        // Webview client to intercept hyperlink requests to open within the WebView, not opening the default browser app
        webview.setWebViewClient(new WebViewClient() {
               
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.i(TAG, "Processing webview url click...");
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);

                // Return true because the URL is loaded in this WebView
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished loading URL: " + url);
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error: " + description);
                // The WebView's own error description is the dialog text. The progress dialog is
                // not closed in this method.
                OneButtonDialog.createDialog(description).show(getFragmentManager());

            }
        });

        webview.loadUrl(getString(R.string.Wallbox_Demo_Homepage));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the action bar hidden in onCreateView.
        getActivity().getActionBar().show();
    }
}
