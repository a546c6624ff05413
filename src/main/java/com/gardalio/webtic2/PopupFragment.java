/*
 * Builds an alert with the privacy title and text whose Ok button has no listener, so pressing it
 * only dismisses the dialog and, with it, this DialogFragment.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog with the privacy notice; Ok closes it.
 */
public class PopupFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Privacy))
                .setMessage(getString(R.string.PrivacyText)).setNegativeButton(getString(R.string.Ok), null).create();
    }
}
