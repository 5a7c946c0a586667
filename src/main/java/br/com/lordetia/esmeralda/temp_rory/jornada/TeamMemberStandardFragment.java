package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.util.Pair;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

import java.util.Arrays;
import java.util.List;

/**
 * Card page for the standard journey: statuses 1, 2, 3 and 0, using its own layout.
 */
public class TeamMemberStandardFragment extends TeamMemberFragment
{
    private static final String TAG = "TeamMemberStandardFragment";

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_team_member_standard;
    }

    @Override
    protected List<Pair<Integer, Integer>> getJourneyCardMap()
    {
        // Each pair is (card view id, status id).
        return Arrays.asList(
                new Pair<>(R.id.start_journey, TeamMembersEntity.IN_JOURNEY),
                new Pair<>(R.id.start_lunch, TeamMembersEntity.LUNCHING),
                new Pair<>(R.id.resume_journey, TeamMembersEntity.BACK_FROM_LUNCH),
                new Pair<>(R.id.end_journey, TeamMembersEntity.OUT_OF_JOURNEY)
        );
    }
}
