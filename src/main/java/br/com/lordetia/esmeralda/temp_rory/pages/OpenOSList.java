/*
 * Pending tab of the order list. It loads pending orders from local storage and puts orders with
 * an open return trip at the top. Those orders also stay even when their status would otherwise
 * drop them. Each resume also asks the server for a fresh order list, and the create button
 * follows the manual-option event.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import android.view.View;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.events.ManualOSOptionChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import java.util.List;

public class OpenOSList extends OSList {

    private static final String TAG = "OpenOSList";

    @Override
    List<MainData> getOSList() {
        return TMOS.getPendingOSList(getActivity());
    }

    @Override
    String getLabel() {
        return "Pendente";
    }

    @Override
    String getTabName() {
        return "Pendentes";
    }

    @Override
    protected boolean canAdd(MainData mainData) {
        // An open return trip keeps an order here even if it is finished or canceled.
        return super.canAdd(mainData) || TMOS.hasOpenReturnTravel(getActivity(), mainData);
    }

    @Override
    protected List<Integer> getTopPriorityOSIds(List<MainData> mOSItems) {
        // Orders with an open return trip are the ones sorted to the top.
        return TMOS.getOpenReturnTravelOSIds(getActivity(), mOSItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume has reloaded and sorted the local list; the server request
        // is sent at once with no callback.
        RequestManager.getInstance(requireActivity()).send(new br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList(requireActivity()), null);
    }

    @Override
    public void onManualOSOptionChanged(ManualOSOptionChanged event) {
        // Shows or hides the create button from the event; the click listener was already attached
        // in setupManualButton.
        getView().findViewById(R.id.create_manual_os).setVisibility(event.isEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    boolean removeButton() {
        return false;
    }
}
