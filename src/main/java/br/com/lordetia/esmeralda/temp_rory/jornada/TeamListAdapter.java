/*
 * Shows a list of team members in an AdapterView, one row per member with their name and the
 * status label of their last journey. The adapter keeps the caller's list by reference, and
 * refreshList swaps in a new list and tells observers to rebind every visible row.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

import java.util.List;

public class TeamListAdapter extends BaseAdapter
{
    private Context context;
    private List<TeamMembersEntity> teamMemberItems;

    public TeamListAdapter(Context context, List<TeamMembersEntity> teamMembers) {
        this.context = context;
        this.teamMemberItems = teamMembers;
    }

    @Override
    public int getCount() {
        return teamMemberItems.size();
    }

    @Override
    public Object getItem(int i) {
        return teamMemberItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id, so ids are not stable after refreshList reorders or
        // replaces the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // A recycled row is reused as is; inflation happens only when the AdapterView has none to
        // offer.
        if (view == null)
        {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent is passed only for layout params; attachToRoot is false because the
            // AdapterView attaches the row itself.
            view = mInflater.inflate(R.layout.list_item_jornada_team_member, viewGroup, false);
        }

        TextView name = (TextView) view.findViewById(R.id.jtmi_name);
        TextView status = (TextView) view.findViewById(R.id.jtmi_status);

        name.setText(teamMemberItems.get(i).getName());

        status.setText(teamMemberItems.get(i).getLastJourney(context).getStatusLabel());

        return view;
    }


    public void refreshList(List<TeamMembersEntity> teamMembers) {
        this.teamMemberItems = teamMembers;
        // Without this notification the view would keep the old count and rows until something
        // else triggered a redraw.
        this.notifyDataSetChanged();
    }




}
