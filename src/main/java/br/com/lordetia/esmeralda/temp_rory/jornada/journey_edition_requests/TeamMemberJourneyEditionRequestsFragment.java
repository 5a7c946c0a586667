/*
 * Shows one team member's journey edition requests as a tab page, loading them from the server
 * only while this tab is selected. Lifecycle callbacks, the retry button and bus tab-change events
 * all go through fetchData, where an in-flight flag blocks overlapping requests. A response is
 * checked for a valid timezone, handed to the adapter, and then scrolled to a request id the host
 * activity may hold. Four containers (loading, error, empty, result) are switched by the show
 * methods so that exactly one is visible. The host must be a TeamMemberParentActivity, which
 * supplies the member, the tab state and the pending request id.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_edition_requests;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.events.JourneyTeamMemberTabChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyEditionRequestsEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.JourneyEditionRequests;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberParentActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_history.JourneyTimezoneValidator;

import com.squareup.otto.Subscribe;

public class TeamMemberJourneyEditionRequestsFragment extends Fragment {

    private TeamMembersEntity teamMember;
    private View progressBarLayout;
    private View errorContainer;
    private View emptyListContainer;
    private View resultContainer;
    private TextView errorMessage;
    private RecyclerView requestsList;
    private JourneyEditionRequestsAdapter adapter;
    private JourneyEditionRequests.Callback requestsCallback;
    /**
     * Refreshed from the host in onActivityCreated and onResume and from bus events; it gates both
     * starting a fetch and applying its result.
     */
    private boolean selected;
    /**
     * Set just before sending and cleared in each callback and when send returns null.
     */
    private boolean requestInFlight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so tab events can arrive while the view
        // is gone; showLoading checks getView for that case.
        MyApplication.bus.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_member_journey_edition_requests, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws if the host is any other activity type.
        teamMember = ((TeamMemberParentActivity) requireActivity()).getMember();
        progressBarLayout = requireView().findViewById(R.id.progress_bar_layout);
        errorContainer = requireView().findViewById(R.id.error_container);
        emptyListContainer = requireView().findViewById(R.id.empty_list_container);
        resultContainer = requireView().findViewById(R.id.result_container);
        errorMessage = requireView().findViewById(R.id.error_message);
        requestsList = requireView().findViewById(R.id.journey_edition_requests_list);
        requestsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new JourneyEditionRequestsAdapter(requireContext());
        requestsList.setAdapter(adapter);

        Button tryAgain = requireView().findViewById(R.id.error_try_again);
        tryAgain.setOnClickListener(v -> fetchData());

        // Loading is shown even when the tab is not selected, so the page shows a spinner rather
        // than an empty layout until the first fetch.
        showLoading();
        selected = ((TeamMemberParentActivity) requireActivity()).isJourneyEditionRequestsTabSelected();
        if (selected) {
            fetchData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this runs right after onActivityCreated; if that call is still pending,
        // the in-flight check makes this one return early.
        selected = ((TeamMemberParentActivity) requireActivity()).isJourneyEditionRequestsTabSelected();
        if (selected) {
            fetchData();
        }
    }

    @Subscribe
    public void onTabChanged(JourneyTeamMemberTabChanged event) {
        // Matches the event title against the page item's title constant. Deselecting resets to
        // loading, so coming back shows a spinner instead of stale rows until the refetch
        // completes.
        selected = TeamMemberJourneyEditionRequestsPageItem.title.equals(event.getTitle());
        if (selected) {
            fetchData();
        } else {
            showLoading();
        }
    }

    private void fetchData() {
        // Skips when the tab is hidden, the fragment is detached, a request is pending, or there
        // is no member.
        if (!selected || !isAdded() || requestInFlight || teamMember == null) {
            return;
        }

        requestInFlight = true;
        showLoading();
        requestsCallback = new JourneyEditionRequests.Callback() {
            @Override
            public void onSuccess(JourneyEditionRequestsEntity body) {
                // The flag is cleared before the view checks, so a response that arrives after the
                // tab is left still allows the next fetch.
                requestInFlight = false;
                if (selected && isAdded() && getView() != null) {
                    String timezone = body.getEmployeeTimezone();
                    // Every row time is formatted in this timezone, so without a valid one no list
                    // is shown at all.
                    if (!JourneyTimezoneValidator.isValidIanaTimezone(timezone)) {
                        showError("O fuso oficial do colaborador não está disponível. As datas não podem ser exibidas com segurança.");
                        return;
                    }

                    // The pending request id is consumed in the empty case too, so it cannot be
                    // applied to a later load.
                    if (body.getRequests() == null || body.getRequests().isEmpty()) {
                        ((TeamMemberParentActivity) requireActivity()).consumeJourneyEditionRequestId();
                        showEmpty();
                    } else {
                        adapter.updateList(body.getRequests(), timezone);
                        showResult();
                        // The id is consumed after updateList, so findPositionByRequestId searches
                        // the new rows.
                        int targetRequestId = ((TeamMemberParentActivity) requireActivity()).consumeJourneyEditionRequestId();
                        scrollToRequest(targetRequestId);
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                requestInFlight = false;
                if (selected && isAdded() && getView() != null) {
                    // Falls back to a fixed message when the exception or its message is null.
                    showError(exception != null && exception.getMessage() != null
                            ? exception.getMessage() : "Não foi possível carregar as solicitações.");
                }
            }
        };

        // A null result from send means the request never started, so the flag is reset here,
        // because no callback will run.
        if (RequestManager.getInstance(requireActivity())
                .send(new JourneyEditionRequests(requireContext(), teamMember.getId(), requestsCallback), requireActivity()) == null) {
            requestInFlight = false;
            if (selected && isAdded() && getView() != null) {
                showError("Não foi possível iniciar a consulta. Tente novamente.");
            }
        }
    }


    /**
     * Ids of 0 or below, and ids not found in the adapter, leave the scroll position alone.
     */
    private void scrollToRequest(int requestId) {
        if (requestId <= 0 || requestsList == null) {
            return;
        }

        int position = adapter.findPositionByRequestId(requestId);
        if (position >= 0) {
            // Posting defers the scroll until after the layout pass triggered by
            // notifyDataSetChanged. The runnable checks isAdded again because the fragment may
            // have detached in the meantime.
            requestsList.post(() -> {
                if (isAdded() && requestsList != null) {
                    requestsList.scrollToPosition(position);
                }
            });
        }
    }

    private void showLoading() {
        if (getView() == null) return;
        progressBarLayout.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        emptyListContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
    }

    /**
     * Unlike showLoading, this does not check getView; every caller checks it first.
     */
    private void showError(String message) {
        progressBarLayout.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        emptyListContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        errorMessage.setText(message);
    }

    private void showEmpty() {
        progressBarLayout.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        emptyListContainer.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
    }

    private void showResult() {
        progressBarLayout.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        emptyListContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        MyApplication.bus.unregister(this);
        super.onDestroy();
    }
}
