/*
 * Shows the stored fuel requests in a list and opens FuelPageActivity to create or edit one. It
 * reloads the list from TMFuel when that page returns or when an UpdateFuelRequest event arrives
 * on the Otto bus. Bus registration in onCreateView is paired with unregistration in
 * onDestroyView, so events reach the fragment only while its view exists.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.events.UpdateFuelRequest;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.adapters.FuelAdapter;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import com.squareup.otto.Subscribe;

import java.util.List;

public class FuelFragment extends Fragment {

    private final static String TAG = FuelFragment.class.getCanonicalName();

    /**
     * Request code for the fuel request page.
     */
    private final static int FUEL_REQUEST_VIEW_ACTIVITY = 0;

    /**
     * Holds the list first handed to the adapter; later refreshes go through the adapter and leave
     * this field unchanged.
     */
    private List<FuelEntity> mFuelRequests;

    private FuelAdapter mFuelRequestsListAdapter;

    /**
     * The hosting activity, set in onCreateView and used by getRequests and by the intents this
     * fragment builds.
     */
    private Context context;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The list is refreshed whatever the result of the fuel request page.
        updateList();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fuel_list, container, false);
        // Must be set before getRequests runs, because TMFuel reads the requests through this
        // context.
        context = getActivity();

        // Register for Otto events.
        MyApplication.bus.register(this);

        // Get the fuel request list.
        mFuelRequests = getRequests();

        // Create the adapter.
        mFuelRequestsListAdapter = new FuelAdapter(this, mFuelRequests);

        Button addFuelRequestButton = rootView.findViewById(R.id.fuel_request);
        addFuelRequestButton.setOnClickListener(new FuelRequestButton());

        ListView fuelRequestsListView = rootView.findViewById(R.id.fuel_list);
        fuelRequestsListView.setAdapter(mFuelRequestsListAdapter);
        fuelRequestsListView.setOnItemClickListener(new FuelRequestClickListener());

        // For the emptyView
        EmptyList emptyList = rootView.findViewById(R.id.empty_list);
        fuelRequestsListView.setEmptyView(emptyList);

        return rootView;
    }

    private List<FuelEntity> getRequests() {
        return TMFuel.getRequests(context);
    }

    /**
     * shouldFetchAutoFillData is true only for a request just created by the button and false when
     * an existing one is opened from the list; the id and flag travel as extras under these keys.
     */
    private void startFuelRequestActivity(int fuelId, boolean shouldFetchAutoFillData) {
        Intent intent = new Intent(context, FuelPageActivity.class);
        intent.putExtra("EXTRA_FUEL_ID", fuelId);
        intent.putExtra("EXTRA_SHOULD_FETCH_AUTO_FILL_DATA", shouldFetchAutoFillData);
        startActivityForResult(intent, FUEL_REQUEST_VIEW_ACTIVITY);
    }

    private void updateList() {
        // Loads a fresh list from TMFuel on each call instead of reusing mFuelRequests.
        mFuelRequestsListAdapter.refreshList(getRequests());
        Log.d(TAG, "onUpdateFuelRequest executed");
    }

    // Overrides to properly unregister the bus.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregister this Fragment from the Otto events.
        MyApplication.bus.unregister(this);
    }

    /**
     * Posting the refresh through runOnUiThread keeps the adapter update on the UI thread whatever
     * thread delivered the event.
     */
    @Subscribe
    public void onUpdateFuelRequest(UpdateFuelRequest event) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateList();
            }
        });

    }

    private class FuelRequestButton implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Create a new fuel request and store it.
            FuelEntity newRequest = new FuelEntity(getActivity());
            // The id returned by the insert is narrowed from long to int to match
            // startFuelRequestActivity's parameter.
            int id = (int) TMFuel.insert(getActivity(), newRequest);

            // Open the corresponding fuel request page.
            startFuelRequestActivity(id, true);
        }

    }

    private class FuelRequestClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter supplies FuelEntity items, so the clicked row's entity gives the id of
            // the request to open.
            FuelEntity clickedRequest = (FuelEntity) parent.getItemAtPosition(position);
            startFuelRequestActivity(clickedRequest.getId(), false);
        }

    }

}
