/*
 * Builds a dialog fragment with an optional title, a message and one OK button. createDialog
 * stores the title and message in the fragment's arguments, and onCreateDialog reads them back
 * when the dialog is built, so both are still there when the system recreates the fragment.
 */
package de.dordatia.homecharger.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dordatia.homecharger.R;

/**
 * A message dialog with a single OK button that only closes it.
 */
public class OneButtonDialog extends DialogFragment {
    public static final String TAG = OneButtonDialog.class.getSimpleName();

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    public static OneButtonDialog createDialog(String message) {
        return createDialog(null, message);
    }

    /**
     * A null title shows the message alone.
     */
    public static OneButtonDialog createDialog(String title, String message) {
        OneButtonDialog dialog = new OneButtonDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing KEY_TITLE and a stored null both read back as null here.
        String title = getArguments().getString(KEY_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(getArguments().getString(KEY_MESSAGE));
        builder.setPositiveButton(R.string.AlertView_OK_Button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Back and taps outside do not close the dialog, so the OK button is the only way out.
        setCancelable(false);
        return builder.create();
    }

    /**
     * Shows the dialog under the fixed TAG, so findFragmentByTag(TAG) finds it while it is shown.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }
}
