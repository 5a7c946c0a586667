/*
 * Keeps the list of service order numbers for a fuel request in a ListView and, unless the fuel
 * entity is defined, lets the user add numbers through a dialog. The list comes from the host
 * FuelPageActivity on first creation or from the saved instance state after recreation.
 * updateOsList hands a new list to the adapter, the activity and TMFuelOs storage.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuelOs;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.adapters.FuelOsAdapter;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.EmptyList;
import br.com.lordetia.esmeralda.widgets.HelpButton;

import java.util.ArrayList;
import java.util.List;

public class FuelRequestOSFragment extends Fragment {
	
	private static final String BUNDLE_OS_LIST = "BUNDLE_OS_LIST";

    private HelpButton addOsButton;
	
	private ListView mListView;
	
	private FuelOsAdapter mAdapter;
	
	/**
	 * The same list object is handed to the adapter; the add dialog appends to it in place.
	 */
	private List<String> osList;
	
	public FuelRequestOSFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_fuel_os_data, container, false);
		addOsButton = (HelpButton) v.findViewById(R.id.add);
		mListView = (ListView) v.findViewById(R.id.os_list);

		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            osList = ((FuelPageActivity) getActivity()).getOsList();
        } else {
            // Restored as an ArrayList, which the cast in onSaveInstanceState requires.
            osList = savedInstanceState.getStringArrayList(BUNDLE_OS_LIST);
        }

        boolean isDefined = ((FuelPageActivity) getActivity()).getFuelEntity().isDefined();
        if (isDefined) {
            addOsButton.setVisibility(View.GONE);
        } else {
            addOsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createAddOsDialog();
                }
            });
        }

        // The adapter gets the list, this fragment and the read-only flag.
        mAdapter = new FuelOsAdapter(osList, this, isDefined);
        mListView.setAdapter(mAdapter);
		// The ListView shows this view in place of rows whenever the adapter is empty.
		EmptyList emptyList = (EmptyList) getView().findViewById(R.id.empty_list);
		mListView.setEmptyView(emptyList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires the list to be an ArrayList.
        outState.putStringArrayList(BUNDLE_OS_LIST, (ArrayList<String>) osList);
    }

    /**
     * The null check allows calls before onActivityCreated has built the adapter. The instanceof
     * test also fails when no activity is attached, so storage is skipped then.
     */
    public void updateOsList(List<String> osList) {
        this.osList = osList;
        if (mAdapter != null) {
            mAdapter.updateOsList(osList);
        }

        if (getActivity() instanceof FuelPageActivity) {
            FuelPageActivity fuelPageActivity = ((FuelPageActivity) getActivity());
            fuelPageActivity.updateOsList(osList);
            TMFuelOs.insert(fuelPageActivity, fuelPageActivity.getFuelEntity().getId(), osList);
        }
    }

	/**
	 * Reuses the manual_os_dialog layout, hides its type label and spinner, and relabels the
	 * ticket field.
	 */
	private void createAddOsDialog() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.manual_os_dialog, null);
        TextView ticketLabel = dialogView.findViewById(R.id.ticketLabel);
        final EditText ticketName = dialogView.findViewById(R.id.ticket);

        TextView typeLabel = dialogView.findViewById(R.id.typeLabel);
        Spinner spinner = dialogView.findViewById(R.id.type);

        typeLabel.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        ticketLabel.setText("Número da Ordem de Serviço");

        // The positive button starts with no listener; its real one is attached after show, so a
        // blank entry does not close the dialog.
        AlertDialog dialog = new CustomDialogBuilder(this)
                .setView(dialogView)
                .setPositiveButton("Adicionar", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // The AllCaps filter turns typed letters into upper case.
        ticketName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Shows the keyboard as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // getButton returns the button only after show has built the dialog.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ticket = ticketName.getText().toString();
                // A blank or whitespace-only number shows a toast and leaves the dialog open.
                if (ticket.trim().equals("")) {
                    Toast.makeText(getActivity(), "Informe o número da Ordem de Serviço!", Toast.LENGTH_LONG).show();
                } else {
                    // Appends the number, refreshes the adapter, passes the list to the activity,
                    // then closes the dialog.
                    osList.add(ticket);
                    mAdapter.updateOsList(osList);
                    ((FuelPageActivity) getActivity()).updateOsList(osList);
                    dialog.dismiss();
                }
            }
        });
    }	
}
