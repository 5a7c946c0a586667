/*
 * Renders one member's journey edition requests as RecyclerView rows. Each row shows a coloured
 * status label, the request time, the reason, one nested row per time entry, and a refusal block
 * that appears only for refused requests. The adapter keeps its own copy of the list plus one
 * timezone string; updateList replaces both and forces a full rebind, and onBindViewHolder passes
 * that timezone to each Holder. findPositionByRequestId maps a request id back to a row index so
 * the caller can scroll to it. All timestamps arrive in seconds and are formatted in that single
 * timezone.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_edition_requests;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.JourneyEditionRequestsEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class JourneyEditionRequestsAdapter
        extends RecyclerView.Adapter<JourneyEditionRequestsAdapter.Holder> {

    private final Context context;
    /**
     * updateList copies the caller's items into this list, so later changes to the caller's list
     * do not reach the rows until the next updateList.
     */
    private final List<JourneyEditionRequestsEntity.Request> requests = new ArrayList<>();
    /**
     * Shared by every row and null until the first updateList; no row is bound before then,
     * because getItemCount is 0.
     */
    private String timezone;

    public JourneyEditionRequestsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent without attaching gives the row the parent's layout params, while
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_journey_edition_request, parent, false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(requests.get(position), timezone);
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * Linear scan that returns the first matching index, or -1. Non-positive ids short-circuit to
     * -1, so 0 works as "no target". Example: for ids [7, 12, 12], looking up 12 gives 1.
     */
    public int findPositionByRequestId(int requestId) {
        if (requestId <= 0) {
            return -1;
        }

        for (int index = 0; index < requests.size(); index++) {
            if (requests.get(index).getId() == requestId) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Null items act like an empty list. notifyDataSetChanged rebinds every row, which matters
     * because a new timezone changes rows even when their requests are unchanged.
     */
    public void updateList(List<JourneyEditionRequestsEntity.Request> items, String timezone) {
        requests.clear();
        if (items != null) {
            requests.addAll(items);
        }
        this.timezone = timezone;
        notifyDataSetChanged();
    }

    public class Holder extends RecyclerView.ViewHolder {

        private final TextView status;
        private final TextView createdAt;
        private final TextView reason;
        private final TextView refusalReason;
        private final View refusalBlock;
        private final LinearLayout entriesContainer;

        Holder(View itemView) {
            super(itemView);
            status = itemView.findViewById(R.id.request_status);
            createdAt = itemView.findViewById(R.id.request_created_at);
            reason = itemView.findViewById(R.id.request_reason);
            refusalReason = itemView.findViewById(R.id.request_refusal_reason);
            refusalBlock = itemView.findViewById(R.id.request_refusal_block);
            entriesContainer = itemView.findViewById(R.id.request_entries);
        }

        /**
         * Sets every view on each call, because the holder may be recycled from another request.
         */
        void bind(JourneyEditionRequestsEntity.Request request, String timezone) {
            status.setText(statusLabel(request.getStatus()));
            status.setTextColor(ContextCompat.getColor(context, statusColor(request.getStatus())));
            createdAt.setText(context.getString(R.string.journey_edition_request_requested_at,
                    format(request.getCreatedAtUtc(), timezone)));
            reason.setText(request.getReason());

            // A recycled holder still holds the entry views of its previous request; without this
            // clear they would pile up.
            entriesContainer.removeAllViews();
            List<JourneyEditionRequestsEntity.Entry> entries = request.getEntries();
            if (entries != null) {
                for (JourneyEditionRequestsEntity.Entry entry : entries) {
                    // Entry views are inflated fresh on every bind rather than recycled, and they
                    // are inflated unattached so addView below places each one once.
                    View entryView = LayoutInflater.from(context)
                            .inflate(R.layout.list_item_journey_edition_request_entry, entriesContainer, false);
                    TextView entryStatus = entryView.findViewById(R.id.entry_status);
                    TextView oldTime = entryView.findViewById(R.id.entry_previous_time);
                    TextView newTime = entryView.findViewById(R.id.entry_new_time);

                    entryStatus.setText(journeyStatusLabel(entry.getStatus()));
                    oldTime.setText(format(entry.getOldTimeUtc(), timezone));
                    newTime.setText(format(entry.getNewTimeUtc(), timezone));

                    entriesContainer.addView(entryView);
                }
            }

            // -1 is the code statusLabel maps to refused. The else branch hides and clears both
            // views so that a recycled holder from a refused row shows no stale refusal text.
            if (request.getStatus() == -1) {
                refusalBlock.setVisibility(View.VISIBLE);
                refusalReason.setVisibility(View.VISIBLE);
                refusalReason.setText(request.getRefusalReason());
            } else {
                refusalBlock.setVisibility(View.GONE);
                refusalReason.setVisibility(View.GONE);
                refusalReason.setText(null);
            }
        }

        /**
         * Seconds are scaled to milliseconds before the call; the 1000L keeps the product in long
         * arithmetic, so 1_700_000_000 becomes 1_700_000_000_000 without int overflow.
         */
        private String format(long timeInSeconds, String timezone) {
            return DateTimeUtils.format(timeInSeconds * 1000L, "dd/MM/yyyy HH:mm", timezone);
        }

        /**
         * Only 1 and -1 have their own labels; every other code, including 0, reads as pending.
         */
        private String statusLabel(int statusCode) {
            switch (statusCode) {
                case 1:
                    return context.getString(R.string.journey_edition_request_status_approved);
                case -1:
                    return context.getString(R.string.journey_edition_request_status_refused);
                default:
                    return context.getString(R.string.journey_edition_request_status_pending);
            }
        }

        /**
         * The pairs do not follow period order: for example, OUT_OF_JOURNEY gives end of second
         * period while EXTRA_OUT_OF_JOURNEY gives end of fourth. Edit each case on its own rather
         * than assuming a sequence. Unlisted codes get the unknown label.
         */
        private String journeyStatusLabel(int statusCode) {
            switch (statusCode) {
                case TeamMembersEntity.IN_JOURNEY:
                    return context.getString(R.string.journey_status_start_first_period);
                case TeamMembersEntity.LUNCHING:
                    return context.getString(R.string.journey_status_end_first_period);
                case TeamMembersEntity.BACK_FROM_LUNCH:
                    return context.getString(R.string.journey_status_start_second_period);
                case TeamMembersEntity.EXTRA_OUT_OF_JOURNEY:
                    return context.getString(R.string.journey_status_end_fourth_period);
                case TeamMembersEntity.EXTRA_IN_JOURNEY:
                    return context.getString(R.string.journey_status_start_third_period);
                case TeamMembersEntity.EXTRA_START_BREAK:
                    return context.getString(R.string.journey_status_end_third_period);
                case TeamMembersEntity.EXTRA_BACK_FROM_BREAK:
                    return context.getString(R.string.journey_status_start_fourth_period);
                case TeamMembersEntity.OUT_OF_JOURNEY:
                    return context.getString(R.string.journey_status_end_second_period);
                default:
                    return context.getString(R.string.journey_status_unknown);
            }
        }

        /**
         * Returns a colour resource id, not a colour; bind resolves it with
         * ContextCompat.getColor. The codes match statusLabel, so text and colour stay consistent.
         */
        private int statusColor(int statusCode) {
            switch (statusCode) {
                case 1:
                    return R.color.green_accepted;
                case -1:
                    return R.color.red_refused;
                default:
                    return R.color.orange_waiting;
            }
        }
    }
}
