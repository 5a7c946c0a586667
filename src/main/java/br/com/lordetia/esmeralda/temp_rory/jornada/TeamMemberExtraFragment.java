/*
 * Sets up the shared team-member journey screen for the extra shift. It supplies its own layout
 * and maps its four cards to extra-shift statuses, and the base fragment then enables, dims and
 * dispatches those cards.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.util.Pair;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

import java.util.Arrays;
import java.util.List;

public class TeamMemberExtraFragment extends TeamMemberFragment
{
    private static final String TAG = "TeamMemberExtraFragment";

    /**
     * Arrays.asList gives a fixed-size list, so adding to it or removing from it throws
     * UnsupportedOperationException.
     */
    public static final List<Integer> ALLOWED_IN_JOURNEY_STATUSES = Arrays.asList(TeamMembersEntity.IN_JOURNEY, TeamMembersEntity.BACK_FROM_LUNCH);

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_team_member_extra;
    }

    @Override
    protected List<Pair<Integer, Integer>> getJourneyCardMap()
    {
        // Each pair holds a card view id first and a status id second; getCardViewFromJourney uses
        // the first pair whose status matches.
        return Arrays.asList(
                new Pair<>(R.id.start_journey, TeamMembersEntity.EXTRA_IN_JOURNEY),
                new Pair<>(R.id.start_break, TeamMembersEntity.EXTRA_START_BREAK),
                new Pair<>(R.id.resume_journey, TeamMembersEntity.EXTRA_BACK_FROM_BREAK),
                new Pair<>(R.id.end_journey, TeamMembersEntity.EXTRA_OUT_OF_JOURNEY)
        );
    }
}
