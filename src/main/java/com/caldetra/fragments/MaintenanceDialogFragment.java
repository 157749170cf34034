/*
 * Builds an alert dialog showing the maintenance error string with no buttons, keeping a reference
 * to it in a field.
 */
package com.caldetra.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldetra.R;

public class MaintenanceDialogFragment extends DialogFragment {
	AlertDialog alertDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 alertDialog = new AlertDialog.Builder(requireActivity())
				 .setMessage(R.string.error_maintanance)
				 .create();

		return alertDialog;
	}

}
