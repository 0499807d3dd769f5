package de.dordatia.homecharger.ui.statistic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import de.dordatia.homecharger.R;

/**
 * Tells the user that the statistics could not be loaded from the wallbox.
 */
public class ErrorAlertDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.AlertView_Error_Title)
                .setMessage(R.string.TransferFailed)
                .setPositiveButton(R.string.AlertView_OK_Button, null)
                .create();
    }
}
