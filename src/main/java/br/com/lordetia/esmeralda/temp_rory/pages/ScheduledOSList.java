/*
 * Scheduled tab of the order list: it loads scheduled orders from local storage and keeps only
 * valid ones that have a schedule start time.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import java.util.List;

public class ScheduledOSList extends OSList {

    private static final String TAG = "ScheduledOSList";

    @Override
    List<MainData> getOSList() {
        return TMOS.getScheduledOSList(getActivity());
    }

    @Override
    String getLabel() {
        return "Agendada";
    }

    @Override
    String getTabName() {
        return "Agendadas";
    }

    @Override
    protected boolean canAdd(MainData mainData) {
        // A start schedule time of 0 means no schedule, so such orders are dropped from or kept
        // out of this tab.
        return super.canAdd(mainData) && mainData.getStartScheduleTime() != 0;
    }

    @Override
    boolean removeButton() {
        return false;
    }
}
