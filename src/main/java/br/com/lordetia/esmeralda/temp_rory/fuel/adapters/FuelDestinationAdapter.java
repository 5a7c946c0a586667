/*
 * Backs a RecyclerView of fuel destinations that can be reordered by dragging, working with
 * SimpleItemTouchHelperCallback through ItemTouchHelperAdapter. The callback reports each move to
 * onItemMove, which shifts items in destinationList. It also brackets each drag with onDragStart
 * and onDragEnd, which flip isItemBeingDragged and rebind all rows so each holder can draw its
 * drag state. Taps on a row or its trash icon open the owning fragment's option dialog, except
 * when isDefined makes rows read-only. updateDestinationList must supply a list before the view
 * asks for a count.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;
import br.com.lordetia.esmeralda.temp_rory.fuel.holders.FuelDestinationHolder;
import br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments.FuelRequestDestinationFragment;

import java.util.Collections;
import java.util.List;

public class FuelDestinationAdapter extends RecyclerView.Adapter<FuelDestinationHolder> implements View.OnClickListener, ItemTouchHelperAdapter
{
    private List<FuelDestinationItem> destinationList;
    /**
     * Fixed at construction; when true, rows show no trash icon and get no click listeners.
     */
    private final boolean isDefined;
    private Context context;
    private final int itemResource;

    private boolean isItemBeingDragged = false;
    private boolean isDeleteActivated = false;
    private ItemTouchHelper touchHelper;
    private FuelRequestDestinationFragment mFuelRequestDestinationFragment;

    public FuelDestinationAdapter(Context context, int itemResource, boolean isDefined, FuelRequestDestinationFragment fuelRequestDestinationFragment)
    {
        this.context = context;
        this.itemResource = itemResource;
        this.isDefined = isDefined;
        this.mFuelRequestDestinationFragment = fuelRequestDestinationFragment;
    }

    @Override
    public FuelDestinationHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(this.itemResource, viewGroup, false);
        FuelDestinationHolder holder = new FuelDestinationHolder(this.context, view, this.isDefined);

        if (this.isDefined) {
            holder.trash.setVisibility(View.GONE);
            return holder;
        }

        holder.trash.setVisibility(View.VISIBLE);
        holder.trash.setOnClickListener(this);
        holder.itemView.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(FuelDestinationHolder holder, int position)
    {
        // The holder receives the whole list and the drag flag; afterwards the fragment adjusts
        // that holder's delete button.
        holder.bindDestination(this.destinationList, position, this.isItemBeingDragged);

        this.mFuelRequestDestinationFragment.onDeleteButtonChangeHandle(holder);
    }

    @Override
    public int getItemCount() {
        return destinationList.size();
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold its FuelDestinationHolder; getAdapterPosition gives the
        // row's current index after any moves.
        FuelDestinationHolder holder = (FuelDestinationHolder) v.getTag();
        this.mFuelRequestDestinationFragment.showDestinationOptionDialog(holder.getAdapterPosition());
    }

    @Override
    public long getItemId(int position)
    {
        // Ids follow the item's hashCode, so items that are equal share an id.
        return this.destinationList.get(position).hashCode();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // Position 0 is pinned: no item may leave it or move into it.
        if (fromPosition == 0 || toPosition == 0) {
            return false;
        }

        // Adjacent swaps carry the item one step at a time. Moving from 1 to 3 swaps (1,2) then
        // (2,3), so the items that were at 2 and 3 end at 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.destinationList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.destinationList, i, i - 1);
            }
        }

        this.notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onDragStart(RecyclerView.ViewHolder viewHolder)
    {
        // The callback may call this on every drawn frame; the flag makes only the first call
        // rebind.
        if (!this.isItemBeingDragged) {
            this.isItemBeingDragged = true;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onDragEnd()
    {
        if (this.isItemBeingDragged) {
            this.isItemBeingDragged = false;
            this.notifyDataSetChanged();
        }
    }

    public void updateDestinationList(List<FuelDestinationItem> destinationList)
    {
        this.destinationList = destinationList;
        this.notifyDataSetChanged();
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }
}
