package br.com.lordetia.esmeralda.temp_rory.jornada;

import androidx.fragment.app.Fragment;

/**
 * Pager entry titled "Sobreaviso". Each newInstance call builds a new fragment.
 */
public class TeamMemberStandbyPageItem implements TeamMemberPageItem
{
    private static final String title = "Sobreaviso";

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fragment newInstance() {
        return new TeamMemberStandbyFragment();
    }
}
