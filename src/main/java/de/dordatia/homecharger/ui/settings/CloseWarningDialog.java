package de.dordatia.homecharger.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dordatia.homecharger.R;

/**
 * Asks whether to leave a screen with unsaved changes. The answer goes to the host activity
 * through NoticeDialogListener; the dialog's tag tells the host which dialog answered. A host
 * without a listener leaves the screen by popping its back stack on the positive answer.
 */
public class CloseWarningDialog extends DialogFragment {

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (activity instanceof NoticeDialogListener) ? (NoticeDialogListener) activity : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.AlertView_CloseAlert_Title);
        builder.setMessage(R.string.AlertView_CloseAlert_Message);
        builder.setPositiveButton(R.string.AlertView_CloseAlert_Confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogPositiveClick(CloseWarningDialog.this);
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        builder.setNegativeButton(R.string.AlertView_DeleteAlert_Abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogNegativeClick(CloseWarningDialog.this);
                }
            }
        });
        setCancelable(false);
        return builder.create();
    }
}
