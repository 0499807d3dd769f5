package de.dordatia.homecharger.ui;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;

/**
 * Base of the app's fragments. The hosting activity asks the fragment on top first when Back is
 * pressed, and tells it about state changes of the wallbox.
 */
public class BaseHomeChargerFragment extends Fragment {

    public BaseHomeChargerActivity getBaseActivity() {
        return (BaseHomeChargerActivity) getActivity();
    }

    /**
     * Called when the wallbox state changed. Shows the wallbox name in the page header.
     */
    public void onStateChange() {
        showWallboxNameInFragmentHeader();
    }

    /**
     * Returns true when the fragment handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Shows the name of the current wallbox in the page header, if the screen has one.
     */
    public void showWallboxNameInFragmentHeader() {
        TextView name = findHeaderView(R.id.common_page_header_tv_wallbox_name);
        if (name != null) {
            name.setText(StateController.getInstance(false).getWallboxName());
        }
    }

    /**
     * Shows the subtitle of the page in the page header, if the screen has one.
     */
    public void showWallboxSubtitleFragmentHeader(String subtitle) {
        TextView description = findHeaderView(R.id.common_page_header_tv_wallbox_description);
        if (description != null) {
            description.setText(subtitle);
        }
    }

    public void showWallboxSubtitleFragmentHeader(int subtitleResId) {
        showWallboxSubtitleFragmentHeader(getString(subtitleResId));
    }

    /**
     * Hides the soft keyboard.
     */
    public void closeKeyboard() {
        if (getActivity() == null) {
            return;
        }
        View view = getActivity().getCurrentFocus() != null ? getActivity().getCurrentFocus() : getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The header is part of the fragment's layout or else of the activity's layout.
     */
    private TextView findHeaderView(int id) {
        View view = getView() == null ? null : getView().findViewById(id);
        if (view == null && getActivity() != null) {
            view = getActivity().findViewById(id);
        }
        return (view instanceof TextView) ? (TextView) view : null;
    }
}
