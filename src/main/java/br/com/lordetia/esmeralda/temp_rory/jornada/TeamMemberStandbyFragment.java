package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.util.Pair;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

import java.util.Arrays;
import java.util.List;

/**
 * Card page for standby: statuses 21 (start) and 20 (end), using its own layout.
 */
public class TeamMemberStandbyFragment extends TeamMemberFragment
{
    private static final String TAG = "TeamMemberStandbyFragment";

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_team_member_standby;
    }

    @Override
    protected List<Pair<Integer, Integer>> getJourneyCardMap()
    {
        // Each pair is (card view id, status id).
        return Arrays.asList(
                new Pair<>(R.id.start_journey, TeamMembersEntity.IN_STANDBY),
                new Pair<>(R.id.end_journey, TeamMembersEntity.OUT_OF_STANDBY)
        );
    }
}
