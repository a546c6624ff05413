/*
 * Shows the logged-in user's account page: profile details fetched from the server, plus actions
 * to edit the profile, browse past orders, read the privacy text, log out or disable the account.
 * onCreateView registers the parent container as the state manager's current tab container, wires
 * the buttons and calls refreshAction. The success callback of refreshAction fills each profile
 * row on the UI thread and hides rows that have no value. Every screen change goes through
 * stateManager.getCurFragment(), so that registration must happen before any button is pressed.
 * Logging out, acknowledging a disabled account and giving up after a load error each clear the
 * logged-in flag and replace this screen with a LoginFragment flagged "fromWebtic".
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIDisableLogin;
import com.gardalio.helper.api.APIGetDatiIscrizione;

import java.util.HashMap;

public class WebticFragment extends Fragment {

    /**
     * Shared state manager holding login state, the stored username and password, and the current
     * tab container used for all navigation from this screen.
     */
    private MyStateManager stateManager;
    private ActionBar actionBar;
    private View rootView;
    private Button modifica;
    private TextView title;
    private Button ordini;
    private ImageView logout;
    private ImageView trash;
    private TextView welcome;
    private boolean loaded = false;
    /**
     * Profile map from the last successful refreshAction; it stays null until that callback runs,
     * so the edit button passes null if tapped before the data arrives.
     */
    private HashMap<String, String> user = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webtic, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get Global State Manager
        DataManager dataManager = (DataManager) getActivity().getApplicationContext();
        stateManager = dataManager.getStateManager();
        // Must run before any handler below calls getCurFragment(); the cast requires the parent
        // fragment to be a BaseContainerFragment.
        stateManager.setCurFragment((BaseContainerFragment)getParentFragment());

        logout = (ImageView) rootView.findViewById(R.id.logout);
        Drawable logoutDrawable = getResources().getDrawable(R.drawable.logout);
        // The icon is replaced by the tinted drawable returned from the state manager; the trash
        // icon below gets the same treatment.
        logoutDrawable = stateManager.setPrimaryDrawableColor(getActivity(), logoutDrawable);
        logout.setImageDrawable(logoutDrawable);
        // Logout always asks for confirmation first; see logout().
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        trash = (ImageView) rootView.findViewById(R.id.trash);
        Drawable trashDrawable = getResources().getDrawable(R.drawable.icon_trash);
        trashDrawable = stateManager.setPrimaryDrawableColor(getActivity(), trashDrawable);
        trash.setImageDrawable(trashDrawable);
        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before disabling the account. "Si" sits on the negative button and "No" on
                // the neutral one, only "Si" calls doCancellaAccount, and setCancelable(false)
                // forces the user to pick one.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(getString(R.string.CancAccountMsg)).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        doCancellaAccount();
                    }
                }).setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        welcome = (TextView) rootView.findViewById(R.id.welcome);

        modifica = (Button) rootView.findViewById(R.id.modifica);
        modifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration form in edit mode with the "modifica" flag and the
                // current profile map. true is passed to replaceFragment here and for the orders
                // screen, while every path back to login passes false.
                RegistratiFragment registratiFragment = new RegistratiFragment();
                Bundle args = new Bundle();
                args.putBoolean("modifica", true);
                args.putSerializable("user", user);
                registratiFragment.setArguments(args);

                // Get Current Tab Manager
                stateManager.getCurFragment().replaceFragment(registratiFragment, true);
            }
        });

        // Opens the order history in the current tab container the same way as the edit form.
        ordini = (Button) rootView.findViewById(R.id.consulta);
        ordini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoricoOrdiniFragment storicoOrdiniFragment = new StoricoOrdiniFragment();

                // Get Current Tab Manager
                stateManager.getCurFragment().replaceFragment(storicoOrdiniFragment, true);
            }
        });

        Button privacyBtn = (Button) rootView.findViewById(R.id.privacyBtn);
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupFragment popupFragment = new PopupFragment();
                // Shows the privacy popup as a dialog fragment tagged "dialog".
                popupFragment.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });

        // Starts the asynchronous profile fetch; the view is returned before the reply, so rows
        // show their layout defaults until the callback fills them.
        refreshAction();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Set Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar color can only be set from Lollipop on; older devices keep their default.
            Window wn = getActivity().getWindow();
            wn.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            wn.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
        }

        // Action Bar
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Dark action bar with the logo layout and no up arrow, since this screen is a tab
            // root.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // The home icon is tinted white and shown only when Constants.HaveHome is set; its
            // click casts the host to MainActivity, so the flag only works where this fragment
            // runs inside MainActivity.
            if (Constants.HaveHome) {
                ImageView home = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);
                Drawable drawableHome = home.getDrawable();
                stateManager.setDrawableColor(getActivity(), drawableHome,
                        getActivity().getResources().getColor(R.color.white));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showHome();
                    }
                });
            }
        }
    }

    /**
     * Requests the full registration data. Both callbacks post their work to the UI thread and do
     * nothing once the fragment has no activity, for example after leaving the screen before the
     * reply arrives.
     */
    private void refreshAction() {
        // I dati dell'utente
        new APIGetDatiIscrizione(getActivity(), new APIGetDatiIscrizione.APIGetDatiIscrizioneCallback() {
            @Override
            public void onAPIGetDatiIscrizioneOk(final HashMap<String, String> data) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stored before any checks, so the edit button receives exactly the
                            // map the server returned.
                            user = data;

                            // The greeting is set only when both name parts are present and
                            // non-null, with the full name in bold via Html.fromHtml; otherwise
                            // the layout's own text stays.
                            if (data != null && data.containsKey("nome") && data.containsKey("cognome")
                                    && data.get("nome") != null && data.get("cognome") != null) {
                                welcome.setText(Html.fromHtml(getString(R.string.Benvenuto) + " <b>" +  data.get("nome") + " " + data.get("cognome") + "</b>"));
                            }

                            TextView email = (TextView) rootView.findViewById(R.id.email);
                            // The email row shows the stored login username, not a value from the
                            // server data.
                            email.setText(stateManager.getUsername());

                            TextView sesso = (TextView) rootView.findViewById(R.id.sesso);
                            // A missing or blank value hides both the row and its separator line.
                            // "M" shows Maschio, and any other non-blank value, such as "F", shows
                            // Femmina.
                            if (data.get("sesso") != null && !data.get("sesso").trim().equals("")) {
                                sesso.setText(data.get("sesso").equals("M") ? getString(R.string.Maschio) : getString(R.string.Femmina));
                            } else {
                                sesso.setText("");
                                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.sesso_view);
                                if (ll != null)
                                    ll.setVisibility(View.GONE);
                                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.sesso_line);
                                if (rl != null)
                                    rl.setVisibility(View.GONE);
                            }

                            TextView datanascita = (TextView) rootView.findViewById(R.id.datanascita);
                            // The date must be 8 characters as year, month and day, and is shown
                            // as day/month/year: "19851231" becomes "31/12/1985". Any other
                            // length, and the value "20000101", count as no date and hide the row.
                            if (data.get("datanascita") != null && !data.get("datanascita").equals("") &&
                                    data.get("datanascita").length() == 8 && !data.get("datanascita").equals("20000101")) {
                                datanascita.setText(data.get("datanascita").substring(6, 8) + "/" + data.get("datanascita").substring(4, 6) + "/" + data.get("datanascita").substring(0, 4));
                            } else {
                                // Row and separator are hidden only if the layout contains them;
                                // the same pattern repeats for each field below.
                                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.datanascita_view);
                                if (ll != null)
                                    ll.setVisibility(View.GONE);
                                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.datanascita_line);
                                if (rl != null)
                                    rl.setVisibility(View.GONE);
                            }

                            TextView citta = (TextView) rootView.findViewById(R.id.citta);
                            // City and postal code are shown exactly as received; blank values
                            // hide their rows.
                            if (data.get("citta") != null && !data.get("citta").trim().equals("")) {
                                citta.setText(data.get("citta"));
                            } else {
                                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.citta_view);
                                if (ll != null)
                                    ll.setVisibility(View.GONE);
                                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.citta_line);
                                if (rl != null)
                                    rl.setVisibility(View.GONE);
                            }

                            TextView cap = (TextView) rootView.findViewById(R.id.cap);
                            if (data.get("cap") != null && !data.get("cap").trim().equals("")) {
                                cap.setText(data.get("cap"));
                            } else {
                                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.cap_view);
                                if (ll != null)
                                    ll.setVisibility(View.GONE);
                                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.cap_line);
                                if (rl != null)
                                    rl.setVisibility(View.GONE);
                            }

                            TextView provincia = (TextView) rootView.findViewById(R.id.provincia);
                            if (data.get("provincia") != null && !data.get("provincia").trim().equals("")) {
                                // The stored province code is uppercased and matched against
                                // provinceValues, and the label at the same index in province is
                                // shown, so both arrays must keep the same length and order. If
                                // nothing matches, the loop ends without setting text and the row
                                // stays visible.
                                String[] array = getActivity().getResources().getStringArray(R.array.province);
                                String[] arrayValues = getActivity().getResources().getStringArray(R.array.provinceValues);
                                for (int i = 0; i < arrayValues.length; i++) {
                                    if (arrayValues[i].equals(data.get("provincia").toUpperCase())) {
                                        provincia.setText(array[i]);
                                        break;
                                    }
                                }
                            } else {
                                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.provincia_view);
                                if (ll != null)
                                    ll.setVisibility(View.GONE);
                                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.provincia_line);
                                if (rl != null)
                                    rl.setVisibility(View.GONE);
                            }

                            TextView nazione = (TextView) rootView.findViewById(R.id.nazione);
                            if (data.get("nazione") != null && !data.get("nazione").trim().equals("")) {
                                // Same index lookup as for the province, using nazioniValues for
                                // the codes and nazioni for the labels.
                                String[] array = getActivity().getResources().getStringArray(R.array.nazioni);
                                String[] arrayValues = getActivity().getResources().getStringArray(R.array.nazioniValues);
                                for (int i = 0; i < arrayValues.length; i++) {
                                    if (arrayValues[i].equals(data.get("nazione").toUpperCase())) {
                                        nazione.setText(array[i]);
                                        break;
                                    }
                                }
                            } else {
                                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.nazione_view);
                                if (ll != null)
                                    ll.setVisibility(View.GONE);
                                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.nazione_line);
                                if (rl != null)
                                    rl.setVisibility(View.GONE);
                            }

                        }
                    });
                }
            }

            @Override
            public void onAPIGetDatiIscrizioneError(String errMsg) {
                // A failed fetch goes to loadError on the UI thread, which offers a retry or a
                // return to login.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        }).getFullData();
    }

    private void doCancellaAccount() {
        // Sends the stored username and password to disable the account; the result is reported in
        // a dialog either way.
        new APIDisableLogin(getActivity(), new APIDisableLogin.APIDisableLoginCallback() {
            @Override
            public void onAPIDisableLoginOk(String result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(getString(R.string.AccuDisableOk)).setCancelable(false)
                        .setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // The local login is cleared and the login screen shown only after
                                // the user acknowledges the success message.
                                stateManager.setIsLogged(false);
                                LoginFragment loginFragment = new LoginFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("fromWebtic", true);
                                loginFragment.setArguments(bundle);
                                stateManager.getCurFragment().replaceFragment(loginFragment, false);

                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onAPIDisableLoginError(String errMsg) {
                // A failure only reports an error; login state and the current screen are left
                // unchanged.
                AlertDialog.Builder serverError = new AlertDialog.Builder(getActivity());
                serverError.setMessage(getString(R.string.AccuDisableError)).setCancelable(false)
                        .setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = serverError.create();
                alertDialog.show();
            }
        }).disableLogin(stateManager.getUsername(), stateManager.getPassword());
    }

    /**
     * Shown when the profile fetch fails. "Ok" gives up by logging out and returning to login, and
     * "Retry" calls refreshAction again, which leads back here if the server still fails.
     */
    private void loadError() {
        AlertDialog.Builder serverError = new AlertDialog.Builder(getActivity());
        serverError.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                stateManager.setIsLogged(false);
                LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromWebtic", true);
                loginFragment.setArguments(bundle);
                stateManager.getCurFragment().replaceFragment(loginFragment, false);

            }
        }).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                refreshAction();
            }
        });
        AlertDialog alertDialog = serverError.create();
        alertDialog.show();
    }

    /**
     * Asks before logging out: "Si" clears the logged-in flag and swaps in the login screen with
     * fromWebtic set, and "No" just closes the dialog.
     */
    private void logout() {
        AlertDialog.Builder logout = new AlertDialog.Builder(getActivity());
        logout.setMessage(getString(R.string.LogoutMessage)).setCancelable(false).setTitle(getString(R.string.Logout)).setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                stateManager.setIsLogged(false);
                LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromWebtic", true);
                loginFragment.setArguments(bundle);
                stateManager.getCurFragment().replaceFragment(loginFragment, false);

            }
        }).setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = logout.create();
        alertDialog.show();
    }

    // Lifecycle Events

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
