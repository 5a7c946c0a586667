package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.util.Pair;

import br.com.lordetia.esmeralda.R;

import java.util.Arrays;
import java.util.List;

/**
 * Card page for statuses 11, 12, 13 and 10, using its own layout.
 */
public class TeamMemberExtraFragment extends TeamMemberFragment
{
    private static final String TAG = "TeamMemberExtraFragment";

    public static final List<Integer> ALLOWED_IN_JOURNEY_STATUSES = Arrays.asList(1, 3);

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_team_member_extra;
    }

    @Override
    protected List<Pair<Integer, Integer>> getJourneyCardMap()
    {
        // Each pair is (card view id, status id). onResume enables or dims each card from this
        // list, and getJourneyText finds a card's label by its status.
        return Arrays.asList(
                new Pair<>(R.id.start_journey, 11),
                new Pair<>(R.id.start_break, 12),
                new Pair<>(R.id.resume_journey, 13),
                new Pair<>(R.id.end_journey, 10)
        );
    }
}
