/*
 * Binds one journey history item to a row view that shows its title and subtitle, and mirrors the
 * item's selected flag into the view's activated, selected and accessibility states. Only
 * selectable items get a click handler. A click flips the item's flag, refreshes those states in
 * place and then calls the callback supplied by the adapter.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;

import java.util.List;

public class JourneyHistoryHolder extends RecyclerView.ViewHolder {
    public interface OnJourneyClickListener {
        void onJourneyClick(JourneyHistoryItem item);
    }

    public final View mItemView;

    private final TextView title, subtitle;

    private final OnJourneyClickListener clickListener;

    private Context context;

    /**
     * Replaced on every bind, and the click handler reads this field, so it always acts on the
     * item the recycled view currently shows.
     */
    private JourneyHistoryItem item;

    public JourneyHistoryHolder(Context context, View itemView, OnJourneyClickListener clickListener) {
        super(itemView);

        this.context = context;
        this.clickListener = clickListener;
        this.mItemView = itemView;

        this.title = itemView.findViewById(R.id.title);
        this.subtitle = itemView.findViewById(R.id.subtitle);

        itemView.setTag(this);
    }

    public void bindItem(List<JourneyHistoryItem> items, int position) {
        item = items.get(position);

        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());

        boolean selectable = item.isSelectable();

        // Clickable and focusable follow selectability, so rows that can't be selected take
        // neither touch nor focus.
        itemView.setClickable(selectable);
        itemView.setFocusable(selectable);
        itemView.setActivated(item.isSelected());
        itemView.setSelected(item.isSelected());
        // The spoken description appends a selected marker only while the item is selected, and
        // the click handler rebuilds it after each toggle.
        itemView.setContentDescription(item.getTitle() + ", " + item.getSubtitle() + (item.isSelected() ? ", selecionada" : ""));

        if (selectable) {
            itemView.setOnClickListener(v -> {
                item.toggleSelected();
                itemView.setActivated(item.isSelected());
                itemView.setSelected(item.isSelected());
                itemView.setContentDescription(item.getTitle() + ", " + item.getSubtitle() + (item.isSelected() ? ", selecionada" : ""));

                if (clickListener != null) {
                    clickListener.onJourneyClick(item);
                }
            });
        } else {
            // Removes a handler left by an earlier item bound to this recycled view. Setting a
            // listener, even null, makes the view clickable again, hence the second call.
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }

    public JourneyHistoryItem getItem() {
        return item;
    }
}
