/*
 * Starts the orders request as soon as the view is inflated and fills the list when the answer
 * arrives on the UI thread. Each order gets a dettaglio entry that joins data and importo.
 * Two-line rows show descrizione above dettaglio, and the nessuno view shows only for an empty
 * list. A failed request shows the server error dialog.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.api.APIGetStoricoOrdini;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's orders: description, then date and amount; with none, a line says so.
 */
public class StoricoOrdiniFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_storico, container, false);

        new APIGetStoricoOrdini(getActivity(), new APIGetStoricoOrdini.APIGetStoricoOrdiniCallback() {
            @Override
            public void onAPIGetStoricoOrdiniOk(ArrayList<HashMap<String, String>> ordini) {
                // The answer can arrive after the fragment is detached; with no activity there is
                // nothing to build the adapter with, so the result is dropped.
                if (getActivity() == null)
                    return;
                // For example, data 12/03/2026 and importo 45,00 € give 12/03/2026 - 45,00 €; a
                // missing key prints as null.
                for (HashMap<String, String> ordine : ordini)
                    ordine.put("dettaglio", ordine.get("data") + " - " + ordine.get("importo"));
                ((ListView) rootView.findViewById(R.id.lista)).setAdapter(new SimpleAdapter(getActivity(), ordini,
                        android.R.layout.simple_list_item_2, new String[]{"descrizione", "dettaglio"},
                        new int[]{android.R.id.text1, android.R.id.text2}));
                // Set GONE for any list with rows, so the line stays hidden whenever orders are
                // shown.
                rootView.findViewById(R.id.nessuno).setVisibility(ordini.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAPIGetStoricoOrdiniError(String errMsg) {
                // Every failure shows the same server error text, whatever the detail.
                if (getActivity() != null)
                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Errore))
                            .setMessage(getString(R.string.ServerError)).setNegativeButton(getString(R.string.Ok), null).show();
            }
        }).getOrdini();

        return rootView;
    }
}
