package br.com.lordetia.esmeralda.temp_rory.jornada;

import androidx.fragment.app.Fragment;

/**
 * Pager entry titled "Jornada". Each newInstance call builds a new fragment.
 */
public class TeamMemberStandardPageItem implements TeamMemberPageItem
{
    private static final String title = "Jornada";

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fragment newInstance() {
        return new TeamMemberStandardFragment();
    }
}
