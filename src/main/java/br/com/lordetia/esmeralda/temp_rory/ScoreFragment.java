/*
 * Shows each employee's total score for a chosen month and year, fetched with a TeamScoreRequest
 * through RequestManager. The period starts from DateTimeUtils.now or from saved state and is
 * shown on a button. Picking a new period in the dialog, tapping retry or choosing the refresh
 * menu item all go through fetchData. fetchData cancels the pending request, shows the loading
 * panel and sends a request that remembers its own period. Its callbacks drop results if the view
 * is gone or the period has changed since; otherwise they fill ScoreAdapter and show the result,
 * empty or error panel. onDestroyView cancels the request and clears the view references, and
 * fetchData and isCurrentPeriod test for those cleared references.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.TeamScoreResponse;
import br.com.lordetia.esmeralda.rest.requests.TeamScoreRequest;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScoreFragment extends Fragment {
    /**
     * Fixed Brazilian Portuguese locale, so month names and the score number format do not follow
     * the device language.
     */
    private static final Locale LOCALE = new Locale("pt", "BR");
    private static final String MONTH_STATE = "score_month";
    private static final String YEAR_STATE = "score_year";

    /**
     * selectedMonth is 1-based (1..12), while Calendar.MONTH is 0-based; updatePeriodText
     * subtracts 1 to index the month-name array.
     */
    private int selectedMonth;
    private int selectedYear;
    private View rootView;
    private Button periodButton;
    private ScoreAdapter adapter;
    /**
     * Handle of the most recently sent request; it is cancelled when a newer fetch starts or the
     * view is destroyed.
     */
    private RequestManager.DirectRequest pendingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A time in March gives Calendar.MONTH 2, which is stored as selectedMonth 3.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateTimeUtils.now(requireContext()));
        // Saved state takes priority over the clock, so a recreated fragment keeps the period the
        // user picked.
        selectedMonth = savedInstanceState == null
                ? calendar.get(Calendar.MONTH)
                + 1
                : savedInstanceState.getInt(
                MONTH_STATE);
        selectedYear = savedInstanceState == null
                ? calendar.get(Calendar.YEAR)
                : savedInstanceState.getInt(
                YEAR_STATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_score, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        periodButton = view.findViewById(R.id.score_period);
        // periodButton must be assigned before this call, because updatePeriodText writes to it.
        updatePeriodText();
        periodButton.setOnClickListener(v -> selectPeriod());
        view.findViewById(R.id.score_retry)
                .setOnClickListener(v -> fetchData());
        RecyclerView list = view.findViewById(R.id.score_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.addItemDecoration(new DividerItemDecoration(requireContext(),
                DividerItemDecoration.VERTICAL));
        adapter = new ScoreAdapter();
        list.setAdapter(adapter);
        // Runs on every view creation, so a fragment whose view is rebuilt fetches again.
        fetchData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_material_transfer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_refresh is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_refresh) {
            fetchData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MONTH_STATE, selectedMonth);
        outState.putInt(YEAR_STATE, selectedYear);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops work for a view that no longer exists; callbacks that still arrive are
        // rejected by the rootView check in isCurrentPeriod.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            pendingRequest = null;
        }
        // With rootView null, fetchData does nothing and isCurrentPeriod returns false until a new
        // view is created.
        rootView = null;
        periodButton = null;
        adapter = null;
        super.onDestroyView();
    }

    private void updatePeriodText() {
        // getMonths is 0-indexed, so selectedMonth 3 reads index 2, the Portuguese name for March.
        String monthName = new DateFormatSymbols(LOCALE).getMonths()[selectedMonth
                - 1];
        periodButton.setText(getString(R.string.score_period,
                monthName,
                selectedYear));
    }

    private void selectPeriod() {
        View content = getLayoutInflater()
                .inflate(R.layout.dialog_score_period, null);
        NumberPicker monthPicker = content.findViewById(R.id.score_month);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // getMonths can return 13 entries, the last one empty; copying the first 12 matches the
        // picker's range of 1 to 12.
        monthPicker
                .setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(LOCALE)
                        .getMonths(), 12));
        monthPicker.setValue(selectedMonth);
        NumberPicker yearPicker = content.findViewById(R.id.score_year);
        // Wrapping is off, so scrolling past 9999 stops there instead of jumping back to 1900.
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(9999);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(selectedYear);
        new CustomDialogBuilder(this).setTitle(R.string.score_period_title)
                .setView(content)
                .setPositiveButton(R.string.score_consult,
                        (dialog, which) -> {
                            // Clearing focus commits any number typed into a picker's text field
                            // before getValue reads it.
                            monthPicker.clearFocus();
                            yearPicker.clearFocus();
                            selectedMonth = monthPicker.getValue();
                            selectedYear = yearPicker.getValue();
                            // The fields are updated before fetchData, so the new request captures
                            // the new period.
                            updatePeriodText();
                            fetchData();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void fetchData() {
        // Guards against calls that arrive after the view is destroyed, such as a dialog button
        // pressed late.
        if (rootView == null) return;
        if (pendingRequest != null) pendingRequest.cancel(true);
        showState(R.id.score_loading);
        // Local copies are captured by the request; if the user switches from month 3 to month 4
        // while the month-3 request runs, its response finds selectedMonth 4 ≠ 3 in
        // isCurrentPeriod and is ignored.
        int requestedMonth = selectedMonth;
        int requestedYear = selectedYear;
        TeamScoreRequest request = new TeamScoreRequest(requireContext(),
                requestedMonth,
                requestedYear) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
                if (!isCurrentPeriod(requestedMonth, requestedYear)) return;
                List<TeamScoreResponse.Employee> employees = getResponse().getEmployees();
                adapter.update(employees);
                // An empty employee list shows the empty panel instead of an empty result list.
                showState(employees.isEmpty()
                        ? R.id.score_empty
                        : R.id.score_result);
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo taskInfo) {
                if (isCurrentPeriod(requestedMonth, requestedYear)) {
                    showState(R.id.score_error);
                }
            }
        };
        // The returned handle is kept so that the next fetch or onDestroyView can cancel it.
        pendingRequest = RequestManager.getInstance(requireContext())
                .send(request, requireActivity());
    }

    private boolean isCurrentPeriod(int month, int year) {
        // True only while a view exists and the selection still matches the period the request was
        // sent for.
        return rootView != null && selectedMonth == month && selectedYear == year;
    }

    private void showState(int stateId) {
        // Exactly one of these four panels is visible afterwards; rootView must be non-null, which
        // fetchData's guard and isCurrentPeriod ensure for every caller.
        int[] states = new int[]{R.id.score_loading,
                R.id.score_result,
                R.id.score_empty,
                R.id.score_error};
        for (int id : states) {
            rootView.findViewById(id)
                    .setVisibility(id == stateId
                            ? View.VISIBLE
                            : View.GONE);
        }
    }

    /**
     * Static, so the adapter holds no reference to the fragment.
     */
    private static class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.Holder> {
        /**
         * Always two decimals in pt-BR style: 1234.5 is shown as "1.234,50".
         */
        private final NumberFormat scoreFormat = NumberFormat.getNumberInstance(LOCALE);
        private List<TeamScoreResponse.Employee> employees = new ArrayList<>();

        ScoreAdapter() {
            scoreFormat.setMinimumFractionDigits(2);
            scoreFormat.setMaximumFractionDigits(2);
        }

        void update(List<TeamScoreResponse.Employee> employees) {
            // Takes the given list reference as is and redraws every row.
            this.employees = employees;
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_score, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder,
                                     int position) {
            TeamScoreResponse.Employee employee = employees.get(position);
            holder.name.setText(employee.getName());
            holder.score.setText(scoreFormat.format(employee.getTotalScore()));
        }

        @Override
        public int getItemCount() {
            return employees.size();
        }

        /**
         * Holds the name and total views of one row, looked up once when the row is inflated.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView score;

            Holder(View itemView) {
                super(itemView);
                name = itemView
                        .findViewById(R.id.score_employee_name);
                score = itemView
                        .findViewById(R.id.score_employee_total);
            }
        }
    }
}
