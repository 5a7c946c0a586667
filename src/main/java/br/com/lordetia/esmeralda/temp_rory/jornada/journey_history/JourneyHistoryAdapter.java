/*
 * Feeds journey history rows to a RecyclerView, inflating a day-header layout or a journey layout
 * according to each item's type. The adapter keeps the list it was last given and reads selection
 * state from the items themselves. Each holder it creates gets a click callback that recounts the
 * selected items and reports the total to the optional listener. Replacing the list or clearing
 * the selection resets every item to unselected and reports zero.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JourneyHistoryAdapter extends RecyclerView.Adapter<JourneyHistoryHolder> {
    /**
     * Stores the resource ID of each view to be instantiated,
     * indexed by {@link JourneyHistoryItem.Type} value
     */
    private final Map<Integer, Integer> resources = new HashMap<>();
    private final Context context;
    private List<JourneyHistoryItem> journeyHistoryList = new ArrayList<>();
    /**
     * May be null; each of the three notification sites checks it before calling.
     */
    private OnSelectionChangedListener selectionListener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    public JourneyHistoryAdapter(Context context) {
        this(context, null);
    }

    public JourneyHistoryAdapter(Context context, OnSelectionChangedListener selectionListener) {
        this.context = context;
        this.selectionListener = selectionListener;

        resources.put(JourneyHistoryItem.Type.DAY.getValue(), R.layout.list_item_journey_history_day);
        resources.put(JourneyHistoryItem.Type.JOURNEY.getValue(), R.layout.list_item_journey_history_journey);
    }

    @Override
    public int getItemViewType(int position) {
        // The int returned here is the key that onCreateViewHolder looks up in resources.
        return journeyHistoryList.get(position).getType().getValue();
    }

    @Override
    public JourneyHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Turns the type value into a layout resource, so every item type must have an entry in
        // resources; a missing entry gives null, and unboxing it throws.
        viewType = resources.get(viewType);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        view = inflater.inflate(viewType, parent, false);
        // The callback ignores which item was clicked and recounts the whole list, so the reported
        // count is correct after any toggle.
        return new JourneyHistoryHolder(context, view, item -> {
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(getSelectedCount());
            }
        });
    }

    @Override
    public void onBindViewHolder(JourneyHistoryHolder holder, int position) {
        holder.bindItem(journeyHistoryList, position);
    }

    @Override
    public int getItemCount() {
        return journeyHistoryList.size();
    }

    /**
     * Keeps the given list by reference rather than copying it, and treats null as an empty list.
     * Items are unselected in place, so any caller sharing the list sees the reset too.
     */
    public void updateList(List<JourneyHistoryItem> journeyHistoryList) {
        if (journeyHistoryList == null) {
            journeyHistoryList = new ArrayList<>();
        }

        this.journeyHistoryList = journeyHistoryList;

        for (JourneyHistoryItem item : journeyHistoryList) {
            item.setSelected(false);
        }

        notifyDataSetChanged();

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(0);
        }
    }

    /**
     * Linear scan on each call, run once per toggle through the holder callback.
     */
    public int getSelectedCount() {
        int count = 0;

        for (JourneyHistoryItem item : journeyHistoryList) {
            if (item.isSelected()) {
                count++;
            }
        }

        return count;
    }

    public List<JourneyHistoryItem> getSelectedItems() {
        List<JourneyHistoryItem> selectedItems = new ArrayList<>();

        for (JourneyHistoryItem item : journeyHistoryList) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    /**
     * Unlike updateList, this keeps the current list and only clears the flags. It then rebinds
     * every row so highlighted views drop their state.
     */
    public void clearSelection() {
        for (JourneyHistoryItem item : journeyHistoryList) {
            item.setSelected(false);
        }

        notifyDataSetChanged();

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(0);
        }
    }
}
