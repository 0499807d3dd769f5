/*
 * Shows a two-button confirmation as a dialog fragment under a fixed tag. The positive button
 * finds the list fragment by its tag and calls it, and the negative button only closes the dialog.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dordatia.homecharger.R;

/**
 * Asks before the list saved on the phone replaces the wallbox whitelist. Confirm runs
 * RfidListFragment.addLocalEntries().
 */
public class AddLocalEntriesDialog extends DialogFragment {

    public static final String TAG = AddLocalEntriesDialog.class.getSimpleName();

    public static void showDialog(FragmentManager fragmentManager) {
        new AddLocalEntriesDialog().show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.RFIDList_AddLocal_Message)
                .setPositiveButton(R.string.RFIDList_AddLocal_Confirm, new DialogInterface.OnClickListener() {
                    // Needs the RfidListFragment to be added under RfidListFragment.TAG in this
                    // dialog's fragment manager; otherwise the lookup gives null and the call
                    // fails.
                    public void onClick(DialogInterface dialog, int id) {
                        ((RfidListFragment) getFragmentManager().findFragmentByTag(RfidListFragment.TAG)).addLocalEntries();
                    }
                })
                .setNegativeButton(R.string.RFIDList_DeleteAllEntriesAlert_Abort, null)
                .create();
    }
}
