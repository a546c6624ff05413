/*
 * On a click, blank fields show an error at once. Otherwise the trimmed email and the password are
 * stored in the state manager and used to fetch the registration data. A successful fetch marks
 * the session logged in and replaces this screen in the current tab with no back-stack entry. Any
 * failure shows the login error and leaves the stored credentials as they are.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIGetDatiIscrizione;

import java.util.HashMap;

/**
 * Login: the credentials are checked by fetching the user's registration data with them; on
 * success the account screen replaces this one.
 */
public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Read once here and shared by the click listener and the callbacks.
        final MyStateManager stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        final EditText email = (EditText) rootView.findViewById(R.id.email);
        final EditText password = (EditText) rootView.findViewById(R.id.password);

        rootView.findViewById(R.id.login).setOnClickListener(v -> {
            // The email is trimmed before the blank check but the password is not, so a password
            // made only of spaces passes.
            if (email.getText().toString().trim().equals("") || password.getText().toString().equals("")) {
                showError(R.string.CampiVuoti);
                return;
            }
            // Must be stored before the fetch, because postWithLogin reads the credentials from
            // the state manager, not from these fields.
            stateManager.setUsername(email.getText().toString().trim());
            stateManager.setPassword(password.getText().toString());
            new APIGetDatiIscrizione(getActivity(), new APIGetDatiIscrizione.APIGetDatiIscrizioneCallback() {
                @Override
                public void onAPIGetDatiIscrizioneOk(HashMap<String, String> data) {
                    stateManager.setIsLogged(true);
                    // false keeps the login screen off the back stack, so Back from the account
                    // screen does not lead here.
                    stateManager.getCurFragment().replaceFragment(new WebticFragment(), false);
                }

                @Override
                public void onAPIGetDatiIscrizioneError(String errMsg) {
                    // The server's message is dropped, so wrong credentials and network failures
                    // show the same text.
                    showError(R.string.LoginError);
                }
            }).getFullData();
        });

        return rootView;
    }

    private void showError(int message) {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Errore)).setMessage(getString(message))
                .setNegativeButton(getString(R.string.Ok), null).show();
    }
}
