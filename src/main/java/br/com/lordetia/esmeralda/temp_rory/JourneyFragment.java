/*
 * Shows the journey team list. Member entities are read from TMTeam, each one's status is updated,
 * and the result feeds a TeamListAdapter inside a ListView. The list is rebuilt when a
 * RefreshTeamMembersListEvent arrives on the application bus, and also on every resume, which
 * sends requests to update team members and the journey profile. Bus registration in onCreateView
 * is paired with unregistration in onDestroyView. Tapping a row opens TeamMemberParentActivity for
 * that member.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.events.RefreshTeamMembersListEvent;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.JourneyProfileRequest;
import br.com.lordetia.esmeralda.rest.requests.UpdateTeamMembers;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamListAdapter;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberParentActivity;

import com.squareup.otto.Subscribe;

import java.util.List;

public class JourneyFragment extends Fragment {
	private static final String TAG = "br.com.lordetia.esmeralda.temp_rory.JourneyFragment";

	/**
	 * Replaced rather than changed in place on every refresh, and the adapter is handed the new
	 * list through refreshList.
	 */
	private List<TeamMembersEntity> mTeamMembers;
	private TeamListAdapter mTeamListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_jornada, container, false);

		MyApplication.bus.register(this);

		mTeamMembers = getTeamMembers();

		mTeamListAdapter = new TeamListAdapter(getActivity(), mTeamMembers);
		ListView lvTeamList = v.findViewById(R.id.jornada_team_list);
		lvTeamList.setAdapter(mTeamListAdapter);
		lvTeamList.setOnItemClickListener(new TeamListClickListener());

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Calls the bus handler directly, so the list is rebuilt on every return to the screen and
		// not only when an event is posted. It relies on onCreateView having already created the
		// adapter.
		onRefreshTeamMemberList(new RefreshTeamMembersListEvent());

		RequestManager.getInstance(requireActivity()).send(new UpdateTeamMembers(getActivity()), null);
		RequestManager.getInstance(requireActivity()).send(new JourneyProfileRequest(requireActivity()), null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the register call in onCreateView. Without it the bus would keep a reference
		// to this fragment and deliver events after its view is gone.
		MyApplication.bus.unregister(this);
	}

	/**
	 * Statuses are updated before the list is returned, so the first adapter and every refresh
	 * both get updated members.
	 */
	private List<TeamMembersEntity> getTeamMembers() {

		List<TeamMembersEntity> teamMembersEntityList = TMTeam.getFullMemberList(getActivity());
		checkTeamMembersStatus(teamMembersEntityList);
		return teamMembersEntityList;

	}

	@Subscribe
	public void onRefreshTeamMemberList(RefreshTeamMembersListEvent event) {
		mTeamMembers = getTeamMembers();
		mTeamListAdapter.refreshList(mTeamMembers);
	}

	private void checkTeamMembersStatus(List<TeamMembersEntity> memberList) {

		for(TeamMembersEntity teamMember : memberList) {

			teamMember.updateStatus(getActivity());

		}
	}

	private class TeamListClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Takes the entity from the adapter at the tapped position, so it matches what that
			// row displays.
			TeamMembersEntity entrada = (TeamMembersEntity) parent.getItemAtPosition(position);
			Intent intent = new Intent(getActivity(), TeamMemberParentActivity.class);
			// Only the member's id is passed, under the EXTRA_MEMBER_ID key, not the entity
			// itself.
			intent.putExtra("EXTRA_MEMBER_ID",entrada.getId());
			startActivity(intent);
		}
	}
}
