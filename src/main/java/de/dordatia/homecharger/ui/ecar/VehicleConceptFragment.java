/*
 * Lets the user choose the vehicle concept of the current wallbox, stored as vehicleType 1 for PEV
 * and 0 for PHEV. The visible symbol marks the current choice: onCreateView shows the stored type,
 * and tapping a row moves the symbol there and enables Save only when the choice differs from the
 * stored type. Save writes the choice through WallboxDao and pops the back stack. While a change
 * is unsaved, onBackPressed shows a CloseWarningDialog and consumes the back press.
 */
package de.dordatia.homecharger.ui.ecar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;

public class VehicleConceptFragment
		extends BaseHomeChargerFragment
		implements View.OnClickListener
{

	public final static String TAG = VehicleConceptFragment.class.getSimpleName();
	private ImageView symbolPHEV;
	private ImageView symbolPEV;
	private Button	btnSave;
	private CloseWarningDialog warningDialog;
	/**
	 * True only while the visible choice differs from the stored type and has not been saved.
	 */
	private boolean valuesChanged = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View view = inflater.inflate(R.layout.fragment_ecar_concept, container, false);

		// Reset on each view creation because a fragment taken from the back stack keeps its
		// fields.
		valuesChanged = false;
		view.findViewById(R.id.rl_ecar_concept_pev).setOnClickListener( this );
        view.findViewById(R.id.rl_ecar_concept_phev).setOnClickListener( this );
        btnSave = (Button)view.findViewById(R.id.btn_ecar_concept_save);
        btnSave.setOnClickListener( this );



        symbolPHEV = (ImageView) view.findViewById(R.id.iv_ecar_concept_phev_symbol);
        symbolPEV = (ImageView) view.findViewById(R.id.iv_ecar_concept_pev_symbol);

        // Save starts disabled and half transparent since the shown choice equals the stored type.
        btnSave.setEnabled(false);
        btnSave.setAlpha( .5f );


        int vehicleType = StateController.getInstance(false).getWallbox().vehicleType;


        // vehicle type 1 is PEV, anything else is PHEV
        if (vehicleType == 1) {
            symbolPEV.setVisibility(View.VISIBLE);
            symbolPHEV.setVisibility(View.INVISIBLE);
        } else {
            symbolPHEV.setVisibility(View.VISIBLE);
            symbolPEV.setVisibility(View.INVISIBLE);
        }


		return view;
	}

    @Override
    public void onStart()
    {
        super.onStart();

        // call onStateChange to update the UI
        onStateChange();

    }

	@Override
	public void onStateChange()
	{
		super.onStateChange();

		showWallboxSubtitleFragmentHeader(getString(R.string.VehicleConcept_HeaderLabel));
	}

	@Override
	public boolean onBackPressed()
	{
		// We want to consume/block the event if this
		// fragment has unsaved data/user triggered calls.
		boolean willConsumeEvent = false;

		// Returning true tells the caller the back press was handled, so the screen stays open
		// behind the warning.
		if (valuesChanged )
		{
			willConsumeEvent = true;

			// Any earlier warning is dismissed first so repeated back presses do not stack
			// dialogs.
			if (this.warningDialog != null)
			{
				this.warningDialog.dismiss();
				this.warningDialog = null;
			}

			this.warningDialog = new CloseWarningDialog();

			this.warningDialog.show(
					this.getFragmentManager(),
					CloseWarningDialog.class.getSimpleName()
			);

		}

		return willConsumeEvent;
	}

    private void onClickConceptChange( View view )
    {
        valuesChanged = true;
        // The choice is compared with the stored type, not the previous tap, e.g. stored 1, tap
        // PHEV enables Save; tapping PEV again disables it and clears valuesChanged.
        int vehicleType_old = StateController.getInstance( false ).getWallbox().vehicleType;

        if( view.getId() == R.id.rl_ecar_concept_phev )
        {
            symbolPHEV.setVisibility( View.VISIBLE );
            symbolPEV.setVisibility( View.INVISIBLE );

            if( vehicleType_old == 1 )
            {
                btnSave.setEnabled( true );
                btnSave.setAlpha( 1f );
            }
            else
            {
                btnSave.setEnabled( false );
                btnSave.setAlpha( .5f );
                valuesChanged = false;
            }
        }
        else if( view.getId() == R.id.rl_ecar_concept_pev )
        {
            symbolPEV.setVisibility( View.VISIBLE );
            symbolPHEV.setVisibility( View.INVISIBLE );
            if( vehicleType_old == 1 )
            {
                btnSave.setEnabled( false );
                btnSave.setAlpha( .5f );
                valuesChanged = false;
            }
            else
            {
                btnSave.setEnabled( true );
                btnSave.setAlpha( 1f );
            }
        }


    }

    private void onClickSaveConcept( )
    {
        int newType;
        // The new type is read from the symbol state: PEV visible gives 1, otherwise 0.
        if( symbolPEV.getVisibility() == View.VISIBLE )
        {
            newType = 1;
        }
        else
        {
            newType = 0;
        }

        WallboxDao wallboxDao = new WallboxDao( getActivity() );
        WallboxDao.Entity deviceEntity = StateController.getInstance( false ).getWallbox();
        deviceEntity.vehicleType = newType;
        wallboxDao.persistData( deviceEntity );
        // Cleared so a later back press on this fragment is not blocked by the warning.
        valuesChanged = false;

        getFragmentManager().popBackStack();
    }

	@Override
	public void onClick(View view)
	{
        // Save and both concept rows share this listener and are told apart by view id.
        switch (view.getId())
        {
            case R.id.btn_ecar_concept_save:

                onClickSaveConcept();
                break;
            case R.id.rl_ecar_concept_phev:
            case R.id.rl_ecar_concept_pev:
                onClickConceptChange(view);
                break;
        }
    }

}
