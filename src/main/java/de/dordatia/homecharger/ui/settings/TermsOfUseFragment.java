/*
 * Shows the legal information menu with the app's version name, and opens terms of use, privacy or
 * license text in a TermsOfUseWebviewFragment. SettingsActivity forwards the layout clicks to the
 * three public onClick methods. Each web view replaces this screen in the same container, using
 * TermsOfUseFragment.TAG as both the tag and the back stack name, so back returns to this menu.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

public class TermsOfUseFragment extends BaseHomeChargerFragment {


    public static final String TAG = TermsOfUseFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            // The version name is read from this app's own package info with no extra flags.
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = info.versionName;
            // The version name fills the placeholder of a format string resource.
            String textToDisplay = getResources().getString(R.string.WallboxSettings_Version, versionName);

            ((TextView) view.findViewById(R.id.btn_version)).setText(textToDisplay);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, only a warning is logged and the version label keeps
            // its layout text.
            Log.w(TAG, "versionName reading is failed");
        }

    }


    @Override
    public void onStart() {
        // Sets the subtitle header before the base onStart runs.
        onStateChange();
        super.onStart();
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_Terms_TitleLabel));

    }

    /**
     * The type constant chooses which text the web view fragment shows; the other two methods
     * differ only in that constant.
     */
    public void onClickTermsOfUse() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(TermsOfUseFragment.TAG);
        ft.replace(R.id.fragment_container, TermsOfUseWebviewFragment.newInstance(TermsOfUseWebviewFragment.TYPE_TERMS_OF_USE), TermsOfUseFragment.TAG);
        ft.commit();
    }

    public void onClickPrivacyInfo() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(TermsOfUseFragment.TAG);
        ft.replace(R.id.fragment_container, TermsOfUseWebviewFragment.newInstance(TermsOfUseWebviewFragment.TYPE_PRIVACY), TermsOfUseFragment.TAG);
        ft.commit();
    }

    public void onClickLicenseInfo() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(TermsOfUseFragment.TAG);
        ft.replace(R.id.fragment_container, TermsOfUseWebviewFragment.newInstance(TermsOfUseWebviewFragment.TYPE_LICENSE), TermsOfUseFragment.TAG);
        ft.commit();
    }
}
