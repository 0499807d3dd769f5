/*
 * Callback through which a dialog reports a positive or a negative button press to its host.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.DialogFragment;

public interface NoticeDialogListener {
    void onDialogPositiveClick(DialogFragment dialog);
    void onDialogNegativeClick(DialogFragment dialog);
}
