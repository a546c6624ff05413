/*
 * When the arguments hold modifica true and a user map, the form is filled from that map: text
 * fields as they are, sex as a radio button, the yyyyMMdd date shown as dd/MM/yyyy, and both
 * spinners matched by code. Saving needs a non-blank name and surname. It builds the same fields
 * in reverse, sends them with the saved credentials, and on success pops this screen off the
 * current tab's stack. On failure the form stays and an error is shown.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.api.APISetDatiIscrizione;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Edits the registration data: with "modifica" the form is filled from "user" (the data fetched
 * by the account screen); saving sends it to the server and returns to the account screen.
 */
public class RegistratiFragment extends Fragment {

    private EditText nome;
    private EditText cognome;
    private EditText datanascita;
    private EditText citta;
    private EditText cap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registrati, container, false);

        nome = (EditText) rootView.findViewById(R.id.nome);
        cognome = (EditText) rootView.findViewById(R.id.cognome);
        datanascita = (EditText) rootView.findViewById(R.id.datanascita);
        citta = (EditText) rootView.findViewById(R.id.citta);
        cap = (EditText) rootView.findViewById(R.id.cap);

        final RadioGroup sesso = (RadioGroup) rootView.findViewById(R.id.sesso);
        final Spinner provincia = (Spinner) rootView.findViewById(R.id.provincia);
        final Spinner nazione = (Spinner) rootView.findViewById(R.id.nazione);
        final String[] provinceValues = getResources().getStringArray(R.array.provinceValues);
        final String[] nazioniValues = getResources().getStringArray(R.array.nazioniValues);

        // Assumes arguments are always set, holding modifica and, when editing, a serializable
        // user map.
        HashMap<String, String> user = (HashMap<String, String>) getArguments().getSerializable("user");
        if (getArguments().getBoolean("modifica") && user != null) {
            nome.setText(user.get("nome"));
            cognome.setText(user.get("cognome"));
            citta.setText(user.get("citta"));
            cap.setText(user.get("cap"));
            String s = user.get("sesso");
            // Any non-blank value other than M checks F; a blank or missing value leaves both
            // buttons unchecked.
            if (s != null && !s.trim().equals(""))
                sesso.check(s.equals("M") ? R.id.sessoM : R.id.sessoF);
            // Dates come as yyyyMMdd, and 20000101 means none.
            String d = user.get("datanascita");
            // Reorders the text, so 19850317 becomes 17/03/1985; a value of another length, or the
            // no-date value, leaves the field empty.
            if (d != null && d.length() == 8 && !d.equals("20000101"))
                datanascita.setText(d.substring(6, 8) + "/" + d.substring(4, 6) + "/" + d.substring(0, 4));
            // A missing code becomes the text null and matches nothing, while upper-casing lets a
            // stored mi match MI. An unmatched code gives -1, which Math.max turns into the first
            // entry.
            provincia.setSelection(Math.max(0, Arrays.asList(provinceValues).indexOf(String.valueOf(user.get("provincia")).toUpperCase())));
            nazione.setSelection(Math.max(0, Arrays.asList(nazioniValues).indexOf(String.valueOf(user.get("nazione")).toUpperCase())));
        }

        rootView.findViewById(R.id.salva).setOnClickListener(v -> {
            // text() trims, so a name made only of spaces counts as empty.
            if (text(nome).equals("") || text(cognome).equals("")) {
                showError(R.string.NomeCognomeObbligatori);
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("nome", text(nome));
            data.put("cognome", text(cognome));
            data.put("citta", text(citta));
            data.put("cap", text(cap));
            // Sends an empty string when neither button is checked.
            data.put("sesso", sesso.getCheckedRadioButtonId() == R.id.sessoM ? "M" : sesso.getCheckedRadioButtonId() == R.id.sessoF ? "F" : "");
            // Starts as the no-date value, which is kept when the typed text is empty or not a
            // valid dd/MM/yyyy date.
            String date = "20000101";
            try {
                SimpleDateFormat typed = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
                // Non-lenient parsing rejects impossible dates such as 31/02/1990 instead of
                // rolling them over into March.
                typed.setLenient(false);
                // A typed 17/03/1985 is sent as 19850317.
                date = new SimpleDateFormat("yyyyMMdd", Locale.ITALY).format(typed.parse(text(datanascita)));
            } catch (ParseException ignored) {
            }
            data.put("datanascita", date);
            // Spinner positions index the values arrays, so each spinner's entries must line up
            // one to one with its values array.
            data.put("provincia", provinceValues[provincia.getSelectedItemPosition()]);
            data.put("nazione", nazioniValues[nazione.getSelectedItemPosition()]);

            new APISetDatiIscrizione(getActivity(), new APISetDatiIscrizione.APISetDatiIscrizioneCallback() {
                // Success pops this screen off the current tab's stack, back to the screen that
                // pushed it with a back-stack entry.
                @Override
                public void onAPISetDatiIscrizioneOk(String result) {
                    ((DataManager) getActivity().getApplicationContext()).getStateManager().getCurFragment().popFragment();
                }

                @Override
                public void onAPISetDatiIscrizioneError(String errMsg) {
                    // The server's message is dropped, and the form keeps what was typed so the
                    // user can save again.
                    showError(R.string.SalvaError);
                }
            }).setDatiIscrizione(data);
        });

        return rootView;
    }

    /**
     * Trims, so the checks and the saved values ignore leading and trailing spaces.
     */
    private String text(EditText field) {
        return field.getText().toString().trim();
    }

    private void showError(int message) {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Errore)).setMessage(getString(message))
                .setNegativeButton(getString(R.string.Ok), null).show();
    }
}
