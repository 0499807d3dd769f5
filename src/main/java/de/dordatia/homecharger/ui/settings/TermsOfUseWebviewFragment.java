/*
 * Shows one of three bundled HTML documents in a WebView, chosen by an int type that newInstance
 * stores in the fragment arguments. onViewCreated reads that type, shows a progress dialog and
 * renders the HTML string built by loadHtmlData, which picks a raw resource stream and reads it
 * whole. The WebViewClient dismisses the dialog when the page finishes, re-renders the same
 * document instead of following links, and shows an error dialog on load errors. The action bar is
 * hidden in onCreateView and shown again in onStop.
 */
package de.dordatia.homecharger.ui.settings;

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

import java.io.IOException;
import java.io.InputStream;

public class TermsOfUseWebviewFragment extends BaseHomeChargerFragment {

    public static final String TAG = TermsOfUseWebviewFragment.class.getSimpleName();
    /**
     * Argument key read back in onViewCreated; it holds one of the TYPE_ constants.
     */
    private static final String KEY_TYPE_OF_DOCUMENT = "key.typeOfDocument";
    public static final int TYPE_TERMS_OF_USE = 0x01;
    public static final int TYPE_LICENSE = 0x02;
    public static final int TYPE_PRIVACY = 0x03;
    private ProgressDialog progressBar;

    /**
     * Any value other than the TYPE_ constants reaches the default branch of loadHtmlData and
     * renders an empty page.
     */
    public static TermsOfUseWebviewFragment newInstance(int pType) {
        TermsOfUseWebviewFragment fragment = new TermsOfUseWebviewFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE_OF_DOCUMENT, pType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hidden only while this fragment is visible; onStop restores it.
        getActivity().getActionBar().hide();
        return inflater.inflate(R.layout.fragment_settings_tos_webview, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final int typeOfDocument = getArguments().getInt(KEY_TYPE_OF_DOCUMENT);

        WebView browser = (WebView) view.findViewById(R.id.settings_tos_webview);
        browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Held in a field so the WebViewClient can dismiss it once the page finishes.
        progressBar = ProgressDialog.show(getActivity(), getString(R.string.AlertView_AttentionTitle), getString(R.string.AlertView_LoadWebsite_MoreInformation_Text));
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link click re-renders the same document instead of navigating; returning
                // true stops the WebView from loading the URL itself.
                view.loadDataWithBaseURL(null, loadHtmlData(typeOfDocument), "text/html", "UTF-8", null);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The check avoids dismissing twice, since onPageFinished can fire again after a
                // re-render.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "onReceivedError(): Error: " + description);
                final OneButtonDialog dialog = OneButtonDialog.createDialog(description);
                dialog.show(getFragmentManager());
            }
        });
        // Null base URL and history URL: the content comes from a string, not from a page address.
        browser.loadDataWithBaseURL(null, loadHtmlData(typeOfDocument), "text/html", "UTF-8", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getActionBar().show();
    }

    /**
     * Returns an empty string when the type is unknown, the stream reports no available bytes, or
     * reading fails.
     */
    private String loadHtmlData(int pType) {
        String content = "";
        InputStream is = null;

        switch (pType) {

            case TYPE_TERMS_OF_USE:
                is = loadTermsOfUse();
                break;
            case TYPE_LICENSE:
                is = loadLicense();
                break;

            case TYPE_PRIVACY:
                is = loadPrivacy();
                break;
            default:
                break;
        }

        try {
            if (is != null && is.available() > 0) {
                // available() is taken as the full size and a single read fills the buffer; new
                // String decodes with the platform default charset.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                content = new String(buffer);
            }
        } catch (IOException e) {
            Log.e(TAG, "loadHtmlData(): Exception", e);
        } finally {
            // Closing in finally releases the resource stream on both the success and the
            // exception path.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "loadHtmlData(): Unable to close stream ", e);
                }
            }
        }
        return content;
    }

    private InputStream loadTermsOfUse() {
        // TYPE_TERMS_OF_USE maps to the raw resource named license.
        return getResources().openRawResource(R.raw.license);
    }

    private InputStream loadLicense() {
        return getResources().openRawResource(R.raw.legal_notice);
    }

    private InputStream loadPrivacy() {
        return getResources().openRawResource(R.raw.privacy);
    }
}
