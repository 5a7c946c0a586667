/*
 * Tab of executed service orders: it loads the closed list, accepts only finished orders that pass
 * the base checks and have no open return travel, and offers a review link only to users with a
 * reviewer id.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMUser;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.OSListAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.utils.IntentUtils;

import java.util.List;

public class ClosedOSList extends OSList {

    private static final String TAG = "ClosedOSList";

    List<MainData> getOSList() {
        return TMOS.getClosedOSList(getActivity());
    }

    @Override
    protected OSListAdapter.OnReviewClickedListener getReviewListener() {

        // A null reviewer yields a null listener, so no review action is offered; otherwise the id
        // is captured for every click.
        Integer reviewer = TMUser.getReviewer(getContext());
        if (reviewer == null) {
            return null;
        } else {
            return id -> reviewServiceOrder(id, reviewer);
        }
    }

    @Override
    String getLabel() {
        return "Executada";
    }

    @Override
    String getTabName() {
        return "Executadas";
    }

    @Override
    protected boolean canAdd(MainData mainData) {
        // Adds one rule to the base checks: an order with an open return travel is left out.
        return super.canAdd(mainData)
                && !TMOS.hasOpenReturnTravel(getContext(), mainData);
    }

    private void reviewServiceOrder(int osId, int reviewerId) {
        // For osId 42 the path is "/gestao/ordem-servico/revisar-os?id=42", opened for the
        // captured reviewer id.
        String urlPath = "/gestao/ordem-servico/revisar-os?id=" + osId;
        IntentUtils.launchEsmeraldaUrl(getContext(), reviewerId, urlPath);
    }

    @Override
    protected boolean isValidStatus(int statusId) {
        // Only the finished status counts as valid here.
        return statusId == MainData.STATUS_FINISHED;
    }

    @Override
    boolean removeButton() {
        return true;
    }
}
