/*
 * Pager entry for the extra-shift tab: a fixed title, and a new TeamMemberExtraFragment built on
 * each newInstance call.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada;

import androidx.fragment.app.Fragment;

public class TeamMemberExtraPageItem implements TeamMemberPageItem
{
    private static final String title = "Terceiro Turno";

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fragment newInstance() {
        return new TeamMemberExtraFragment();
    }
}
