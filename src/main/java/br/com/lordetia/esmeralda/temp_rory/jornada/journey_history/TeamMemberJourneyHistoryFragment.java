/*
 * Shows a team member's journey history tab. It requests the history when its tab becomes
 * selected, receives the result or failure as bus events, and switches between loading, result,
 * empty and no-connection containers. Journeys that have a UTC time are shown in the employee's
 * time zone and grouped by local day, but only when that zone is valid; other journeys keep the
 * server's day labels. The adapter reports selection counts back to update the counter and the
 * edit button, and the button hands the selected items to the edit flow dialog.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.events.JourneyHistoryFailed;
import br.com.lordetia.esmeralda.events.JourneyHistoryReceived;
import br.com.lordetia.esmeralda.events.JourneyTeamMemberTabChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyHistoryEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.JourneyHistory;
import br.com.lordetia.esmeralda.temp_rory.fuel.decoration.ShadowVerticalSpaceItemDecorator;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberParentActivity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TeamMemberJourneyHistoryFragment extends Fragment {
    private static final String TAG = "TeamMemberJourneyHistoryFragment";
    protected View rootView;
    protected TeamMembersEntity mTeamMember;
    /**
     * Set only by tab-change events; history events that arrive while it is false are dropped.
     */
    private boolean thisTabIsSelected = false;

    private LinearLayout resultContainer;
    private ConstraintLayout emptyListContainer;
    private ConstraintLayout progressBarContainer;
    private ConstraintLayout noConnectionContainer;

    private JourneyHistoryAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView disclaimer;
    private TextView selectionCount;

    private Button requestEditButton;
    private Button noConnectionButton;

    private List<JourneyHistoryItem> journeyHistoryList;
    /**
     * Zone ID from the latest history event, or null after onResume; it drives formatting, day
     * grouping and the disclaimer.
     */
    private String employeeTimezone;
    /**
     * Holds the delayed no-connection switch posted on failure, so fetchData can cancel it.
     */
    private final Handler failureHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_team_member_journey_history, container, false);

        resultContainer = rootView.findViewById(R.id.result_container);
        progressBarContainer = rootView.findViewById(R.id.progress_bar_layout);
        noConnectionContainer = rootView.findViewById(R.id.no_connection);
        emptyListContainer = rootView.findViewById(R.id.empty_list_container);
        mRecyclerView = rootView.findViewById(R.id.journey_history_list);
        disclaimer = rootView.findViewById(R.id.disclaimer);
        selectionCount = rootView.findViewById(R.id.journey_history_selection_count);
        requestEditButton = rootView.findViewById(R.id.request_journey_edit);
        noConnectionButton = rootView.findViewById(R.id.no_connection_try_again);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Requires the host activity to be a TeamMemberParentActivity; the member supplies the ID
        // used by fetchData and the edit flow.
        mTeamMember = ((TeamMemberParentActivity) getActivity()).getMember();
        mAdapter = new JourneyHistoryAdapter(getActivity(), this::updateSelectionControls);
        // Sets the counter text and disables the edit button before any row is clicked.
        updateSelectionControls(0);

        ShadowVerticalSpaceItemDecorator itemDecorator = new ShadowVerticalSpaceItemDecorator(getActivity(), R.drawable.drop_shadow, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(itemDecorator);
        mRecyclerView.setAdapter(mAdapter);

        noConnectionButton.setOnClickListener(v -> fetchData());
        requestEditButton.setOnClickListener(v -> openJourneyEditFlow());
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Bus registration spans onCreate to onDestroy, so the tab flag, not registration, decides
        // whether history events are handled.
        MyApplication.bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyApplication.bus.unregister(this);
    }

    @Subscribe
    public void onTabChanged(JourneyTeamMemberTabChanged tabHasChanged) {
        // Matching is by title text, so the event title must equal the page item's title exactly.
        if (tabHasChanged.getTitle().equals(TeamMemberJourneyHistoryPageItem.title)) {
            thisTabIsSelected = true;
            fetchData();
            return;
        }

        // Leaving the tab resets the view to loading, so coming back shows the spinner until the
        // new fetch answers.
        showLoadingContainer();
        thisTabIsSelected = false;
    }

    @Subscribe
    public void onHistoryReceived(JourneyHistoryReceived history) {
        if (!thisTabIsSelected) {
            return;
        }

        // The disclaimer is refreshed before grouping, so it reflects the zone even when the
        // history is empty.
        this.employeeTimezone = history.getEmployeeTimezone();
        updateOfficialTimezoneDisclaimer();

        Map<String, OfficialDayGroup> groupsByDate = new HashMap<>();
        int historyInsertionOrder = 0;

        for (JourneyHistoryEntity.Day day : history.getHistory()) {
            for (JourneyHistoryEntity.Journey journey : day.getJourneys()) {
                String displayedDate = day.getMonthDay();
                String displayedTime = journey.getTime();
                String weekday = day.getWeekDay();
                // Legacy groups never read sortKey; they are ordered by insertionOrder instead.
                long sortKey = Long.MIN_VALUE;
                // A journey is official only when it has a UTC time and the zone is valid, so one
                // response can mix official and legacy groups.
                boolean officialDate = journey.getUtcTime() != null && JourneyTimezoneValidator.isValidIanaTimezone(employeeTimezone);

                if (officialDate) {
                    displayedDate = formatOfficialJourneyTime(journey.getUtcTime(), "dd/MM/yyyy");
                    displayedTime = formatOfficialJourneyTime(journey.getUtcTime(), "HH:mm");
                    weekday = formatOfficialWeekday(journey.getUtcTime());
                    sortKey = getOfficialDayStartUtc(journey.getUtcTime());
                }

                // The prefixes keep an official date and a legacy label with the same text in
                // separate groups, and all null legacy dates share one fixed key. Official
                // journeys on the same local day in the employee zone share a group even when the
                // server listed them under different days.
                String groupKey = officialDate ? "official:" + displayedDate : "legacy:" + (displayedDate == null ? "empty-day" : displayedDate);
                OfficialDayGroup group = groupsByDate.get(groupKey);

                if (group == null) {
                    // insertionOrder counts groups in the order their first journey appears, which
                    // preserves the server order for legacy days.
                    group = new OfficialDayGroup(displayedDate, weekday, officialDate, sortKey, historyInsertionOrder++);
                    groupsByDate.put(groupKey, group);
                }

                group.journeys.add(new JourneyHistoryItem(
                        displayedTime,
                        journey.getStatusDisplayText(),
                        JourneyHistoryItem.Type.JOURNEY,
                        displayedDate,
                        journey.getId(),
                        journey.getStatus(),
                        journey.getUtcTime(),
                        journey.isSelectableForEdit()
                ));
            }
        }

        List<OfficialDayGroup> groups = new ArrayList<>(groupsByDate.values());
        // Official days come first, newest first by local midnight; legacy days follow in
        // first-seen order.
        Collections.sort(groups, (first, second) -> {
            if (first.officialDate != second.officialDate) {
                return first.officialDate ? -1 : 1;
            }

            if (first.officialDate) {
                return Long.compare(second.sortKey, first.sortKey);
            }

            return Integer.compare(first.insertionOrder, second.insertionOrder);
        });

        List<JourneyHistoryItem> historyList = new ArrayList<>();
        for (OfficialDayGroup group : groups) {
            // Within a day, journeys run oldest first by UTC time, and those without one go last.
            // Collections.sort is stable, so those keep their received order among themselves.
            Collections.sort(group.journeys, (first, second) -> {
                if (first.getUtcTime() != null && second.getUtcTime() != null) {
                    return Long.compare(first.getUtcTime(), second.getUtcTime());
                }
                if (first.getUtcTime() == null && second.getUtcTime() != null) {
                    return 1;
                }
                if (first.getUtcTime() != null && second.getUtcTime() == null) {
                    return -1;
                }
                return 0;
            });

            // Each day header comes before its journeys, which gives the flat list the adapter
            // renders by item type.
            historyList.add(new JourneyHistoryItem(group.displayedDate, group.weekday, JourneyHistoryItem.Type.DAY));
            historyList.addAll(group.journeys);
        }

        // This also unselects all items and switches to the result or empty container.
        updateJourneyCallList(historyList);
    }

    private String formatOfficialJourneyTime(Long utcTime, String formatPattern) {
        // utcTime is in seconds since the epoch and is converted to milliseconds before formatting
        // in the employee zone.
        return DateTimeUtils.format(utcTime * 1000L, formatPattern, employeeTimezone);
    }

    private String formatOfficialWeekday(Long utcTime) {
        // The weekday name is in Brazilian Portuguese and computed in the employee zone, so it
        // agrees with the formatted date.
        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEEE", new Locale("pt", "BR"));
        weekdayFormatter.setTimeZone(TimeZone.getTimeZone(employeeTimezone));
        return weekdayFormatter.format(new Date(utcTime * 1000L));
    }

    /**
     * Example in zone UTC: utcTime 90000 becomes 90000000 ms, truncating to midnight gives
     * 86400000 ms, and the method returns 86400 seconds. Used only as the descending sort key for
     * official days.
     */
    private long getOfficialDayStartUtc(Long utcTime) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(employeeTimezone));
        calendar.setTimeInMillis(utcTime * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() / 1000L;
    }

    @Subscribe
    public void onHistoryFailed(JourneyHistoryFailed failedToGetHistory) {
        // Replaces whatever container is visible one second after the failure event, unless a new
        // fetch starts first.
        failureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNoConnectionContainer();
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forgets the previous zone and rows so stale history isn't shown. The empty container
        // chosen by updateJourneyCallList is replaced at once by the loading one.
        employeeTimezone = null;
        updateJourneyCallList(new ArrayList<>());
        showLoadingContainer();
        updateOfficialTimezoneDisclaimer();

        // Only the selected tab fetches here; otherwise the next tab-change event triggers the
        // fetch.
        if (thisTabIsSelected) {
            fetchData();
        }
    }

    private void hideAllContainers() {
        resultContainer.setVisibility(View.GONE);
        noConnectionContainer.setVisibility(View.GONE);
        progressBarContainer.setVisibility(View.GONE);
        emptyListContainer.setVisibility(View.GONE);
    }

    private void updateOfficialTimezoneDisclaimer() {
        // Skips the update when no disclaimer view is present.
        if (disclaimer == null) {
            return;
        }

        String text;

        // Three cases: a valid zone is named with its display name, a null or blank zone is
        // reported as not yet available, and any other string is reported as invalid.
        if (JourneyTimezoneValidator.isValidIanaTimezone(employeeTimezone)) {
            TimeZone timezone = TimeZone.getTimeZone(employeeTimezone);
            text = "* Marcações de ponto ainda não consolidadas. Sujeito a alteração conforme a legislação e as normas da empresa.\n"
                    + "Os horários são exibidos no fuso oficial do colaborador: <strong>" + employeeTimezone + "</strong>"
                    + " (" + timezone.getDisplayName() + ")";
        } else if (employeeTimezone == null || employeeTimezone.trim().isEmpty()) {
            text = "* Marcações de ponto ainda não consolidadas. Sujeito a alteração conforme a legislação e as normas da empresa.\n"
                    + "O fuso oficial do colaborador ainda não está disponível.";
        } else {
            text = "* Marcações de ponto ainda não consolidadas. Sujeito a alteração conforme a legislação e as normas da empresa.\n"
                    + "O fuso oficial recebido para o colaborador é inválido e a edição está bloqueada.";
        }

        // HTML rendering ignores plain newlines, so they become <br> to keep the line break, and
        // the bold zone ID is rendered as markup.
        disclaimer.setText(Html.fromHtml(text.replace("\n", "<br>")));
    }

    private void showLoadingContainer() {
        hideAllContainers();
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    private void showResultContainer() {
        hideAllContainers();
        resultContainer.setVisibility(View.VISIBLE);
    }

    private void showEmptyListContainer() {
        hideAllContainers();
        emptyListContainer.setVisibility(View.VISIBLE);
    }

    private void showNoConnectionContainer() {
        hideAllContainers();
        noConnectionContainer.setVisibility(View.VISIBLE);
    }

    private void fetchData() {
        // Drops a pending failure switch from an earlier request, which would otherwise replace
        // this loading container one second later.
        failureHandler.removeCallbacksAndMessages(null);
        showLoadingContainer();
        RequestManager.getInstance(requireActivity())
                .send(new JourneyHistory(getActivity(), mTeamMember.getId()), requireActivity()
                );
    }

    /**
     * Keeps the same list object the adapter holds, so selection flags changed through the adapter
     * are visible here too.
     */
    public void updateJourneyCallList(List<JourneyHistoryItem> journeyHistoryList) {
        this.journeyHistoryList = journeyHistoryList;
        mAdapter.updateList(journeyHistoryList);

        if (journeyHistoryList.isEmpty()) {
            showEmptyListContainer();
        } else {
            showResultContainer();
        }
    }

    private void updateSelectionControls(int selectedCount) {
        // Nothing is updated when either view is absent.
        if (selectionCount == null || requestEditButton == null) {
            return;
        }

        // The plural resource picks its form from selectedCount and also substitutes the number
        // into the text.
        selectionCount.setText(
                requireContext().getResources().getQuantityString(
                        R.plurals.journey_history_selected_count,
                        selectedCount,
                        selectedCount
                )
        );

        // The button is enabled only while at least one item is selected.
        requestEditButton.setEnabled(selectedCount > 0);
    }

    private void openJourneyEditFlow() {
        List<JourneyHistoryItem> selectedItems = mAdapter.getSelectedItems();

        // An empty selection is also rejected here with a toast, not only through the disabled
        // button.
        if (selectedItems.isEmpty()) {
            Toast.makeText(requireContext(), "Selecione ao menos uma marcação.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The callback clears the adapter selection, and through the listener that also resets the
        // counter and the button.
        JourneyEditFlowDialog.open(this, mTeamMember.getId(), mTeamMember.getName(), employeeTimezone, selectedItems, () -> mAdapter.clearSelection());
    }

    /**
     * One displayed day: its header text, its ordering data and the journeys collected for it
     * before sorting.
     */
    private static final class OfficialDayGroup {
        private final String displayedDate;
        private final String weekday;
        private final boolean officialDate;
        private final long sortKey;
        private final int insertionOrder;
        private final List<JourneyHistoryItem> journeys = new ArrayList<>();

        private OfficialDayGroup(String displayedDate, String weekday, boolean officialDate, long sortKey, int insertionOrder) {
            this.displayedDate = displayedDate;
            this.weekday = weekday;
            this.officialDate = officialDate;
            this.sortKey = sortKey;
            this.insertionOrder = insertionOrder;
        }
    }
}
