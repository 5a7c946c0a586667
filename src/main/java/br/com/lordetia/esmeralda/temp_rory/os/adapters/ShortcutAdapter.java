/*
 * Shows shortcuts in a RecyclerView, each row with a title and an icon. Every row view gets the
 * single click listener passed to the constructor. The holder is also stored as the view's tag, so
 * code given the clicked view can get the holder back through getTag.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.pages.ShortcutList;

import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter {

    /**
     * Its constructor leaves both fields null; onCreateViewHolder fills them right after
     * construction.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private List<ShortcutList.Shortcut> shortcuts;
    private View.OnClickListener listener;

    public ShortcutAdapter(List<ShortcutList.Shortcut> shortcuts, View.OnClickListener listener) {
        this.shortcuts = shortcuts;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inf = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.shortcut_item, viewGroup, false);

        // The same listener is shared by all rows and receives the row view, not a position.
        v.setOnClickListener(listener);
        ViewHolder holder = new ViewHolder(v);

        holder.title = v.findViewById(R.id.title);
        holder.icon = v.findViewById(R.id.icon);

        v.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ShortcutList.Shortcut shortcut = shortcuts.get(i);

        ViewHolder holder = (ViewHolder)viewHolder;
        holder.title.setText(shortcut.getTitle());
        holder.icon.setImageResource(shortcut.getIcon());
        Log.d(ShortcutAdapter.class.getName(), "SETTING: " + shortcut.getTitle());
    }

    @Override
    public int getItemCount() {
        return shortcuts.size();
    }

    @Override
    public long getItemId(int i) {
        // The item id is the position itself, so ids change whenever the list order changes.
        return i;
    }
}
