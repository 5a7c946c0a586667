/*
 * Defines the journey history tab; its title is matched against tab-change events, and each call
 * to newInstance builds a new history fragment.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberPageItem;

public class TeamMemberJourneyHistoryPageItem implements TeamMemberPageItem {
    public static final String title = "Histórico";

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fragment newInstance() {
        return new TeamMemberJourneyHistoryFragment();
    }
}
