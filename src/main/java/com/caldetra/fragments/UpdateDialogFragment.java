package com.caldetra.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldetra.R;

public class UpdateDialogFragment extends DialogFragment {
	AlertDialog alertDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 // It cannot be cancelled, so the user cannot dismiss it with back or an outside tap; the
		 // only way out is the update button.
		 alertDialog = new AlertDialog.Builder(requireActivity())
				 .setCancelable(false)
				 .setTitle(R.string.Update_available)
				 .setMessage(R.string.Update_to_continue)
				 .setPositiveButton(R.string.Update, null)
				 .create();

		// the click listener is set on show so that tapping the button does not dismiss the dialog
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {

				// The button only exists after show, which is why it is looked up here.
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The market scheme opens this app's page in the store app; without an app
						// that handles it, the store's web page opens instead.
						intent.setData(Uri.parse("market://details?id=" + requireActivity().getPackageName()));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName())));
						}
					}
				});
			}
		});

		return alertDialog;
	}

}
