/*
 * Shows a fixed summary of a MainData as label and value rows: the address and the start time in
 * "dd/MM HH:mm" form, or no rows at all when the data is manual. Each getItem call builds a fresh
 * Info from the current MainData, so rows show its values at the time they are drawn.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

public class MainAdapter extends BaseAdapter {
    private static final String TIME_FORMAT = "dd/MM HH:mm";
    private MainData mainData;

    public MainAdapter(MainData mainData) {
        this.mainData = mainData;
    }

    @Override
    public int getCount() {
        // Manual entries show no summary rows.
        if (mainData.isManual()) {
            return 0;
        }

        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Any position other than 0 or 1 yields an Info whose field and description are null.
        Info info = new Info();

        switch (position) {
            case 0:
                info.field = "Endereço";
                info.description = mainData.getAddress();
                break;

            case 1:
                info.field = "Horário de Início";
                info.description = DateTimeUtils.format(mainData.getStartTime(), TIME_FORMAT);
                break;
        }

        return info;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Info info = (Info) getItem(position);
        MainAdapter.ViewHolder holder;

        // Inflates once per row and keeps the looked-up TextViews in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.template_list_view, parent, false);
            convertView.setFocusable(true);
            holder = new ViewHolder();
            holder.field = convertView.findViewById(R.id.field);
            holder.description = convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            holder = (MainAdapter.ViewHolder) convertView.getTag();
        }

        holder.field.setText(info.field);
        holder.description.setText(info.description);
        return convertView;
    }

    /**
     * One row's label and value, created on demand by getItem.
     */
    static class Info {
        String field;
        String description;
    }

    static class ViewHolder {
        TextView field;
        TextView description;
    }
}
