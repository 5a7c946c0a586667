/*
 * Backs a dropdown of model names that the user can narrow by typing. The filter keeps the names
 * that contain the typed text. When nothing matches, it puts in a single message row that is drawn
 * in red and cannot be selected. Filtering scans the full list given to the constructor, while the
 * rows shown come from the current filtered list.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;

import java.util.ArrayList;
import java.util.List;

public class ONUModelAdapter extends BaseAdapter implements Filterable {

    private static final String NOT_FOUND = "Modelo de ONU não encontrado.";

    private final Context mContext;
    private List<String> modelList;
    /**
     * Starts as the same list object as modelList and is replaced by a new list each time a filter
     * publishes results; getCount, getItem and getView read only this list.
     */
    private List<String> filteredList;

    public ONUModelAdapter(Context context, List<String> properties) {
        mContext = context;
        modelList = properties;
        this.filteredList = properties;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public String getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Stops the message row from being chosen, since it is not a model.
        return !getItem(position).equals(NOT_FOUND);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cto_option, viewGroup, false);
        }

        String item = getItem(i);

        TextView cto = view.findViewById(R.id.cto);
        cto.setText(item);
        // Both branches set a color because a recycled view may still be red from an earlier
        // message row.
        if (item.equals(NOT_FOUND))
            cto.setTextColor(Color.RED);
        else
            cto.setTextColor(Color.BLACK);

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A null query leaves the count at zero, so publishResults invalidates the data
                // and keeps the previous filtered list.
                if (charSequence != null) {
                    List<String> resultList = new ArrayList<>();
                    // Matching is a case-sensitive substring test: typing "AB" keeps "XAB1" but
                    // not "xab2".
                    for (String property : modelList)
                        if (property.contains(charSequence))
                            resultList.add(property);
                    // An empty match still publishes a count of one, with the message as its only
                    // entry, so the else branch in publishResults runs.
                    if (resultList.size() == 0) resultList.add(NOT_FOUND);
                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults == null || filterResults.count <= 0) {
                    notifyDataSetInvalidated();
                } else {
                    filteredList = (List<String>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Compares exactly, case included, against the unfiltered list, so a partly typed name is
     * rejected.
     */
    public boolean isValid(String property) {
        for (String i : modelList)
            if (i.equals(property))
                return true;
        return false;
    }
}
