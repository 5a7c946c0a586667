/*
 * Callbacks that a drag helper uses to report item moves and the start and end of drags.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onDragStart(RecyclerView.ViewHolder viewHolder);
    void onDragEnd();
}
