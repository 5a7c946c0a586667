/*
 * Shows service orders in a RecyclerView and pairs each list item with the copy stored locally
 * through TMOS to decide priority, team phase and whether a finished order counts as unproductive.
 * Each row is colored by status, and an open return travel, then unproductive, override that
 * color; odd rows are darkened on top. Tapping a row runs the check-in allowance check and, if
 * allowed, opens OSItemParentActivity with the order's internal id. Finished orders without an
 * open return travel get a delete button, which cancels the order locally, reports the deletion
 * once a location is found and removes the row. They also get a review button when a listener was
 * given.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSReportEvent;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java9.util.stream.StreamSupport;

public class OSListAdapter extends RecyclerView.Adapter implements Filterable {

    private static final String TIME_FORMAT = "dd/MM HH:mm";
    private static final String TAG = OSListAdapter.class.getName();

    /**
     * Its view fields are filled in onCreateViewHolder, not in the constructor, so a holder is
     * usable only after that method has set them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout statusWrapper;
        TextView name, position, status, distance, identifierText, limitDate;
        ImageView trash, review, checkInAvailableIcon;
        ConstraintLayout priority;

        ConstraintLayout teamPhaseNameWrapper;
        TextView teamPhaseName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the external id from getOSId, while the row click and the deletion use the internal
     * id from getId.
     */
    public interface OnReviewClickedListener {
        void onReviewClicked(int serviceOrderExternalId);
    }

    private Fragment fragment;
    private @Nullable String tabName;

    private OnReviewClickedListener reviewListener;
    private List<MainData> OSItems;

    public OSListAdapter(Fragment fragment, List<MainData> OSItems, @Nullable String tabName, @Nullable OnReviewClickedListener reviewListener) {
        this.fragment = fragment;
        this.OSItems = OSItems;
        this.tabName = tabName;
        this.reviewListener = reviewListener;
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller has to trigger a
     * refresh.
     */
    public void setOSItems(List<MainData> OSItems) {
        this.OSItems = OSItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.list_item_os, parent, false);

        ViewHolder viewHolder = new ViewHolder(rowView);

        // construct the holder with the new view
        viewHolder.name = rowView.findViewById(R.id.name);
        viewHolder.distance = rowView.findViewById(R.id.list_item_os_distance);
        viewHolder.statusWrapper = rowView.findViewById(R.id.status_wrapper);
        viewHolder.status = rowView.findViewById(R.id.status);
        viewHolder.identifierText = rowView.findViewById(R.id.identifier_text);
        viewHolder.limitDate = rowView.findViewById(R.id.limit_date);
        viewHolder.trash = rowView.findViewById(R.id.trash);
        viewHolder.review = rowView.findViewById(R.id.review);
        viewHolder.priority = rowView.findViewById(R.id.priority);
        viewHolder.teamPhaseNameWrapper = rowView.findViewById(R.id.team_phase_wrapper);
        viewHolder.teamPhaseName = rowView.findViewById(R.id.team_phase_name);

        viewHolder.checkInAvailableIcon = rowView.findViewById(R.id.check_in_available);

        viewHolder.position = rowView.findViewById(R.id.position);

        rowView.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewholder, int position) {
        // The item is looked up by the holder's adapter position, while the bound position
        // parameter is used only for the displayed row number; the delete callback below also
        // captures rowPosition.
        int rowPosition = viewholder.getAdapterPosition();

        ViewHolder holder = (ViewHolder) viewholder;

        MainData OSItem = OSItems.get(rowPosition);
        // Null when the order has no stored copy; each use below checks for that, and then
        // priority and team phase are hidden and the order counts as productive.
        OSData storedOS = TMOS.getOSItem(fragment.requireContext(), OSItem.getId());

        View itemView = holder.itemView;
        boolean hasOpenReturnTravel = TMOS.hasOpenReturnTravel(fragment.requireContext(), OSItem);

        // Stays GONE unless the finished branch below turns on the review button.
        int reviewVisibility = View.GONE;

        holder.priority.setVisibility((storedOS != null && storedOS.getMainData().hasPriority()) ? View.VISIBLE : View.GONE);
        @Nullable String teamPhaseName = storedOS != null ? storedOS.getMainData().getTeamPhaseName() : null;
        holder.teamPhaseNameWrapper.setVisibility((storedOS != null && teamPhaseName != null) ? View.VISIBLE : View.GONE);
        holder.teamPhaseName.setText(teamPhaseName);

        holder.checkInAvailableIcon.setVisibility(View.GONE);

        // Numbering starts at one: the first row shows "1".
        holder.position.setText(Integer.toString(position + 1));

        // status 4: finished
        if (OSItem.isManual()) {
            // Manual orders are checked before status, so even a finished manual order gets this
            // label and no delete or review button.
            holder.distance.setText("OS Manual");
            holder.trash.setVisibility(View.GONE);
        } else if (OSItem.getStatus() == MainData.STATUS_FINISHED) {
            holder.distance.setText("-");
            holder.trash.setVisibility(View.GONE);
            // The trash listener and visibility are set only when no return travel is open;
            // otherwise the button stays hidden and review stays GONE.
            if (!hasOpenReturnTravel) {
                    holder.trash.setOnClickListener(view -> {
                            new CustomDialogBuilder(fragment)
                                    .setMessage("Tem certeza que deseja deletar essa OS?")
                                    .setPositiveButton("Sim", (dialogInterface, i) -> {
                                        // Deletes by the position captured at bind time, once the
                                        // user confirms.
                                        deleteOS(view.getContext(), rowPosition);
                                    })
                                    .setNegativeButton("Não", null)
                                    .show();
                    });
                    holder.trash.setVisibility(View.VISIBLE);
                   // Without a listener the review button stays hidden, even on rows that can be
                   // deleted.
                   if (reviewListener != null) {
                       holder.review.setOnClickListener(view -> {
                               reviewListener.onReviewClicked(OSItem.getOSId());
                       });
                       reviewVisibility = View.VISIBLE;
                   }
            }
        } else {
            // Any other status shows the current distance to the order's location, inserted into
            // the string resource.
            holder.distance.setText(fragment.getString(R.string.os_list_item_distance, OSItem.getFormattedCurrentDistanceToLocation()));
            holder.trash.setVisibility(View.GONE);
        }

        holder.review.setVisibility(reviewVisibility);

        holder.name.setText(
                fragment.getResources().getString(R.string.os_list_item_name, OSItem.getOSId())
        );

        // The check-in icon was hidden above, so a recycled row shows it only for an unfinished
        // order that allows check-in.
        if (OSItem.getStatus() != MainData.STATUS_FINISHED && OSItem.isCheckInAvailable())
            holder.checkInAvailableIcon.setVisibility(View.VISIBLE);

        // An order is unproductive only if it is finished, has a stored copy, and has at least one
        // activity that is marked unproductive and has a quantity above zero.
        boolean isImproductive = storedOS != null && OSItem.getStatus() == MainData.STATUS_FINISHED ?
                    StreamSupport.stream(storedOS.getActivityList())
                                 .anyMatch(activityData -> activityData.isUnproductive() && activityData.getQuantity() > 0) :
                    false;

        // The label follows this order: open return travel, then unproductive, then the status
        // name in upper case.
        String statusText = hasOpenReturnTravel ? "RETORNO EM ANDAMENTO" :
                            isImproductive ? "IMPRODUTIVA" :
                            OSItem.getStatusName().toUpperCase();
        holder.status.setText(statusText);
        // Default text color; only the return-travel and unproductive cases below replace it.
        holder.status.setTextColor(fragment.getResources().getColor(R.color.team_member_list_status_text));

        // Mapping of status to the colors for each status
        Map<Integer, Integer> statusMap = new HashMap<Integer, Integer>();
        statusMap.put(MainData.STATUS_TRAVELING, R.color.quantum_lightgreenA100);
        statusMap.put(MainData.STATUS_EXECUTING, R.color.quantum_googgreen200);
        statusMap.put(MainData.STATUS_PAUSED, R.color.quantum_googyellow100);
        statusMap.put(MainData.STATUS_FINISHED, R.color.quantum_grey300);

        // Statuses missing from the map fall back to a blue background, and an open return travel
        // replaces whichever color was picked.
        int statusColor = statusMap.containsKey(OSItem.getStatus()) ? statusMap.get(OSItem.getStatus()) : R.color.quantum_googblue100;
            statusColor = hasOpenReturnTravel ? R.color.return_travel_background :
                    statusColor;
        itemView.setBackgroundColor(fragment.getResources().getColor(statusColor));

        // Mapping of status to the status wrapper colors for each status
        Integer _statusTextColor = R.color.quantum_googblue500;
        Map<Integer, Integer> statusTextMap = new HashMap<Integer, Integer>();
        statusTextMap.put(MainData.STATUS_TRAVELING, R.color.quantum_lightgreen700);
        statusTextMap.put(MainData.STATUS_EXECUTING, R.color.quantum_googgreen500);
        statusTextMap.put(MainData.STATUS_PAUSED, R.color.quantum_googyellow500);
        statusTextMap.put(MainData.STATUS_FINISHED, R.color.quantum_grey700);

        // The wrapper tint starts as dark blue, takes the status's darker shade when the status is
        // mapped, and is then replaced for return travel or unproductive orders, in the same order
        // as the label.
        if (statusTextMap.containsKey(OSItem.getStatus())) {
            _statusTextColor = statusTextMap.get(OSItem.getStatus());
        }
        if (hasOpenReturnTravel) {
            _statusTextColor = R.color.return_travel_status;
            holder.status.setTextColor(fragment.getResources().getColor(R.color.return_travel_status));
        } else if (isImproductive) {
            _statusTextColor = R.color.quantum_googred800;
            holder.status.setTextColor(fragment.getResources().getColor(_statusTextColor));
        }

        // Multiplies the wrapper's drawable by the chosen color, which tints it and keeps its
        // shape.
        holder.statusWrapper.getBackground().setColorFilter(fragment.getResources().getColor(_statusTextColor), PorterDuff.Mode.MULTIPLY);

        // Runs after the background color is set, because it filters the drawable that
        // setBackgroundColor just put in place.
        setGreyedLines(itemView, rowPosition);

        String identifierText = OSItem.getIdentifierText();
        // A null identifier becomes empty text so a recycled row never keeps an older value.
        holder.identifierText.setText(identifierText != null ? identifierText : "");

        holder.itemView.setOnClickListener(clickedView -> {
            MainData mainData = OSItem;
            // The activity opens only from onCheckInAllowed; when check-in is not allowed, the tap
            // does nothing here.
            mainData.checkCheckInAllowance(fragment, new MainData.CheckInAllowanceListener() {
                @Override
                public void onCheckInAllowed() {
                    Intent intent = new Intent(fragment.requireContext(), OSItemParentActivity.class);
                    // Passes the internal id, the same one used to read the stored copy through
                    // TMOS.
                    intent.putExtra("EXTRA_OS_ID", OSItem.getId());
                    fragment.startActivity(intent);
                }

                @Override
                public void onCheckInDisallowed() {}
            });
        });

        setLimitDate(holder, OSItem);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return OSItems.size();
    }

    /**
     * Picks one line of timing text in this order: the finish time for finished orders, else the
     * scheduled start, else the SLA limit, else nothing. A schedule or SLA time of zero means it
     * is not set. The color is reset to black on each bind so a reused row loses an earlier red.
     */
    private void setLimitDate(ViewHolder holder, MainData OSItem) {
        holder.limitDate.setTextColor(fragment.getResources().getColor(R.color.black));
        if (OSItem.getStatus() == MainData.STATUS_FINISHED)
            holder.limitDate.setText(
                    fragment.getResources().getString(
                            R.string.os_list_item_finish_date,
                            DateTimeUtils.getHumanizedTime(fragment.requireContext(), OSItem.getStatusTime())
                    )
            );
        else if (OSItem.getStartScheduleTime() != 0) {
            holder.limitDate.setText(
                    fragment.getResources().getString(
                            R.string.os_list_item_schedule_time,
                            OSItem.getHumanizedTimeToStartScheduleTime(fragment.requireContext())
                    )
            );
            // A negative time to the scheduled start means that start has passed, so the text
            // turns dark red; the SLA branch below follows the same rule.
            int color = OSItem.getTimeToStartScheduleTime(fragment.requireContext()) < 0 ? R.color.dark_red : R.color.black;
            holder.limitDate.setTextColor(fragment.getResources().getColor(color));
        } else if (OSItem.getSlaTime() != 0) {
            holder.limitDate.setText(
                    fragment.getResources().getString(
                            R.string.os_list_item_limit_date,
                            OSItem.getHumanizedTimeToSLA(fragment.requireContext())
                    )
            );
            int color = OSItem.getTimeToSLA(fragment.requireContext()) < 0 ? R.color.dark_red : R.color.black;
            holder.limitDate.setTextColor(fragment.getResources().getColor(color));
        }else {
            holder.limitDate.setText("");
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filter's list becomes the adapter's data, so later counts and deletions act
                // on it.
                OSItems = (ArrayList<MainData>)filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList<MainData> filteredArrayList = new ArrayList<>();

                charSequence.toString().toLowerCase();

                results.count = filteredArrayList.size();
                results.values = filteredArrayList;
                return results;
            }
        };
    }


    /**
     * Cancels the order at position i. The local status change and the row removal happen at once,
     * while the report waits for a location fix. The same timestamp, now, is used for the status
     * change and for the queued request.
     */
    private void deleteOS(Context context, int i) {
        // The id is read before the row is removed, because the location callback still needs it
        // after the list has shifted.
        int OSInternalId = OSItems.get(i).getId();
        long now = DateTimeUtils.now(context);

        // status 5: cancelled
        TMOS.updateStatus(context, OSInternalId, MainData.STATUS_CANCELED, now);
        NavigationUtils.getCoordinates(context, new NavigationUtils.OnPositionAcquiredListener() {
            @Override
            public void onSuccess(Location location, long locationAcquisitionTime) {
                // Queues the report under the OS type and the internal id, with a DELETED event
                // and the coordinates that were found.
                RequestManager rm = RequestManager.getInstance(context);
                rm.enqueue(
                        RequestManager.OS_TYPE,
                        OSInternalId,
                        now,
                        new OSReportEvent(
                                context,
                                OSInternalId,
                                Event.DELETED,
                                location.getLatitude(),
                                location.getLongitude()
                        )
                );
            }
        });

        // notifyDataSetChanged rebinds every row, so the numbering and the striping shift to the
        // new positions.
        OSItems.remove(i);
        notifyDataSetChanged();
    }


    /**
     * Even positions clear any filter and odd ones multiply the background by light grey, so rows
     * 0, 2 and 4 keep their status color and rows 1, 3 and 5 look slightly darker.
     */
    private void setGreyedLines(@NonNull View sign, int position) {
        if (position % 2 == 0)
            sign.getBackground().clearColorFilter();
        else
            sign.getBackground().setColorFilter(fragment.getResources().getColor(R.color.quantum_grey100), PorterDuff.Mode.MULTIPLY);
    }
}
