/*
 * Contract for one pager tab: its title and a factory that builds its fragment.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada;

import androidx.fragment.app.Fragment;

public interface TeamMemberPageItem
{
    String getTitle();


    Fragment newInstance();
}
