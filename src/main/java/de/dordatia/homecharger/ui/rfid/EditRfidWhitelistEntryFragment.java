/*
 * Edits or creates one RFID whitelist entry. newInstance packs the entry (null for a new one) and
 * the master flag into the arguments, onCreateView reads them back to prefill the name, UID and
 * master switch, and onClickRfidSaveEntry posts the form to the wallbox through NetworkHandler.
 * The host must be a BaseHomeChargerActivity, and saving also needs a RfidAdministrationActivity,
 * which supplies pin2 and handles an empty UID. The whitelistEntry field links these steps: it
 * picks the header text and decides whether leaving asks for confirmation. After a save it holds
 * the posted entry, so a later save compares against that entry.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.util.RfidNameInputFilter;

import java.io.UnsupportedEncodingException;

public class EditRfidWhitelistEntryFragment extends BaseHomeChargerFragment {

    public static final String TAG = EditRfidWhitelistEntryFragment.class.getSimpleName();

    public static final String KEY_BUNDLE_ARG_WHITELIST_ENTRY = "key.bundle.arg.whitelist.entry";
    public static final String KEY_BUNDLE_ARG_CAN_BE_MASTER = "key.bundle.arg.can.be.master";

    private EditText mIdentifierView;
    private EditText mRFIDView;
    private WhitelistEntry whitelistEntry;

    /**
     * Static, so every instance of this fragment shares it; onStart refreshes the header only
     * while it is false.
     */
    private static boolean stopped = false;

    /**
     * Pass null as whitelistEntry to create a new entry; the header text and the back-press
     * confirmation both branch on that.
     */
    public static EditRfidWhitelistEntryFragment newInstance(WhitelistEntry whitelistEntry, boolean rfidsHaveMasterRfid) {

        EditRfidWhitelistEntryFragment fragment = new EditRfidWhitelistEntryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_BUNDLE_ARG_WHITELIST_ENTRY, whitelistEntry);
        bundle.putBoolean(KEY_BUNDLE_ARG_CAN_BE_MASTER, rfidsHaveMasterRfid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_rfid_add_rfid_entry, container, false);

        mIdentifierView = (EditText) contentView.findViewById(R.id.rfid_add_new_entry_edt_identifier);
        // RfidNameInputFilter limits what can be typed as the entry name.
        mIdentifierView.setFilters(new InputFilter[] {new RfidNameInputFilter()});

        whitelistEntry = (WhitelistEntry) getArguments().getSerializable(KEY_BUNDLE_ARG_WHITELIST_ENTRY);
        boolean rfidsHaveMasterRfid = getArguments().getBoolean(KEY_BUNDLE_ARG_CAN_BE_MASTER);

        RelativeLayout switchMasterLayout = (RelativeLayout) contentView.findViewById(R.id.rfid_add_new_entry_layout_rfid_master);
        Switch masterRfidSwitch = (Switch) contentView.findViewById(R.id.rfid_add_new_entry_tb_master);
        // The master switch row is made visible only under this flag, and on save the switch is
        // read only under the same flag.
        if (rfidsHaveMasterRfid) {
            switchMasterLayout.setVisibility(View.VISIBLE);
        }

        // find the input fields of the view
        mRFIDView = (EditText) contentView.findViewById(R.id.rfid_add_new_entry_edt_uid);

        // For a new entry the fields stay empty; otherwise the name, the UID and, where allowed,
        // the master state are copied into the form.
        if (whitelistEntry != null) {
            mIdentifierView.setText(whitelistEntry.name);
            mRFIDView.setText(whitelistEntry.uid);
            if (rfidsHaveMasterRfid) {
                masterRfidSwitch.setChecked(whitelistEntry.master);
            }
        }

        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!stopped) {
            onStateChange();
        }
    }

    @Override
    public void onStateChange() {
        showWallboxNameInFragmentHeader();
        if (whitelistEntry == null) {
            showWallboxSubtitleFragmentHeader(getString(R.string.RFIDEdit_NewRFID_HeaderLabel));
        } else {
            showWallboxSubtitleFragmentHeader(getString(R.string.RFIDEdit_EditRFID_HeaderLabel));
        }

    }

    @Override
    public boolean onBackPressed() {
        // Set when either field has text, so a new entry with unsaved input still asks for
        // confirmation; it stays false when the view no longer exists.
        boolean isFormular = false;
        if (getView() != null) {
            ((BaseHomeChargerActivity) getActivity()).closeKeyboard(mIdentifierView.getWindowToken());
            ((BaseHomeChargerActivity) getActivity()).closeKeyboard(mRFIDView.getWindowToken());

            String newIdentifier = mIdentifierView.getText().toString();
            String newRFID = mRFIDView.getText().toString();

            if (!newIdentifier.isEmpty() || !newRFID.isEmpty()) {
                isFormular = true;
            }
        }
        // Returning true consumes the back press, and the fragment goes away only if the user
        // confirms. Example: a new entry with both fields empty skips the dialog and falls through
        // to the default handling.
        if (whitelistEntry != null || isFormular) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setCancelable(false);
            alert.setTitle(getText(R.string.AlertView_CloseAlert_Title));
            alert.setMessage(getText(R.string.AlertView_CloseAlert_Message));
            alert.setNegativeButton(getText(R.string.AlertView_DeleteAlert_Abort), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.setPositiveButton(getText(R.string.AlertView_CloseAlert_Confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The fragment is removed first and the back stack is popped after, which
                    // brings back the screen behind it.
                    getFragmentManager().beginTransaction()
                            .remove(EditRfidWhitelistEntryFragment.this)
                            .commit();
                    getFragmentManager().popBackStack();
                    dialog.cancel();
                }
            });
            alert.show();

            return true;
        } else {
            return super.onBackPressed();
        }
    }

    public void onClickRfidSaveEntry() {

        // hide the keyboard
        ((BaseHomeChargerActivity) getActivity()).closeKeyboard(mIdentifierView.getWindowToken());
        ((BaseHomeChargerActivity) getActivity()).closeKeyboard(mRFIDView.getWindowToken());

        String name;
        String uid;

        // Each text is rebuilt as a UTF-8 string from its bytes; if that charset is reported as
        // unsupported, the raw field text is used instead.
        try {
            name = new String(mIdentifierView.getText().toString().getBytes(), "UTF-8");
            uid = new String(mRFIDView.getText().toString().getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            name = mIdentifierView.getText().toString();
            uid = mRFIDView.getText().toString();
        }

        // an empty uid is not a valid card id
        if (uid.isEmpty()) {
            ((RfidAdministrationActivity) getActivity()).onRfidCardStoredIdIsInvalid();
            return;
        }

        // pin2 is held by the host activity after the pin check and is sent with each whitelist
        // call.
        String pin2 = ((RfidAdministrationActivity) getActivity()).getPin2();
        boolean master = false;
        boolean rfidsHaveMasterRfid = getArguments().getBoolean(KEY_BUNDLE_ARG_CAN_BE_MASTER);
        if (rfidsHaveMasterRfid) {
            Switch masterRfidSwitch = (Switch) getView().findViewById(R.id.rfid_add_new_entry_tb_master);
            master = masterRfidSwitch.isChecked();
        }

        // The UIDs are compared ignoring case, so changing "04ab" to "04AB" counts as unchanged
        // and sends no delete. The result is always false for a new entry.
        boolean uidChanged = whitelistEntry != null && !whitelistEntry.uid.equalsIgnoreCase(uid);

        // create new entry
        WhitelistEntry entry = new WhitelistEntry(name, uid, master);

        // execute store webservice call
        NetworkHandler networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
        // The edited entry is posted before the old UID is deleted, so when the UID changes the
        // new entry is sent first.
        networkHandler.postWhitelistEntry(getActivity(), entry, pin2);

        // Only a changed UID triggers the delete of the old entry; with the same UID only the post
        // is sent.
        if (uidChanged) {
            networkHandler.deleteWhitelistEntry(getActivity(), whitelistEntry, pin2);
        }

        // store local copy
        this.whitelistEntry = entry;
    }
}
