/*
 * Describes the edition-requests tab; its title also serves as the key that the fragment compares
 * against tab-change events.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_edition_requests;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberPageItem;

public class TeamMemberJourneyEditionRequestsPageItem implements TeamMemberPageItem {

    public static final String title = "Solicitações";

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fragment newInstance() {
        // Returns a new fragment on every call.
        return new TeamMemberJourneyEditionRequestsFragment();
    }
}
