/*
 * Supplies the dropdown of employee suggestions for an autocomplete field, filling it from a
 * server typeahead request for the typed text. Filtering makes the request in the Filter's worker
 * thread and publishes the result into resultList, which getView, isEnabled and getFromName all
 * read. When the search finds nobody or fails with an HTTP error, a single placeholder with
 * colcodigo -1 carrying the message is shown instead; it is drawn in red, cannot be picked and is
 * never returned by getFromName.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import br.com.lordetia.esmeralda.rest.models.MaterialTransferReceiver;
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferReceiverTypeaheadRequest;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;

import java.util.ArrayList;
import java.util.List;

public class ReceiverEmployeeAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    /**
     * Replaced as a whole in publishResults rather than edited in place; empty until the first
     * search returns.
     */
    private List<MaterialTransferReceiver> resultList = new ArrayList<>();

    public ReceiverEmployeeAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public MaterialTransferReceiver getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable from one result set to the next.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        MaterialTransferReceiver receiver = getItem(position);
        return receiver.getColcodigo() != -1; // Disable placeholder items ("not found" or error message)
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; the cast to TextView relies on the platform
        // one-line dropdown layout having a text view as its root.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        MaterialTransferReceiver receiver = getItem(position);
        ((TextView) convertView).setText(receiver.getName());

        // Apply red color to placeholder items
        if (receiver.getColcodigo() == -1) {
            ((TextView) convertView).setTextColor(0xFFFF0000); // Red color
        } else {
            ((TextView) convertView).setTextColor(0xFF000000); // Black color
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query leaves the results with count 0, so publishResults keeps
                // the previous list and only invalidates.
                if (constraint != null && constraint.length() > 0) {
                    List<MaterialTransferReceiver> receivers;
                    try {
                        // performFiltering runs on the Filter's worker thread, so the network
                        // request is made here and not on the UI thread.
                        receivers = findEmployees(mContext, constraint.toString());
                        if (receivers.isEmpty()) {
                            // Turns an empty answer into one unselectable entry, so the dropdown
                            // always shows something for a non-empty query.
                            receivers.add(new MaterialTransferReceiver(-1, "Colaborador não encontrado."));
                        }
                    } catch (HttpErrorException e) {
                        receivers = new ArrayList<>();
                        // The HTTP error message itself becomes the text of the placeholder entry.
                        receivers.add(new MaterialTransferReceiver(-1, e.getMessage()));
                    }
                    filterResults.values = receivers;
                    filterResults.count = receivers.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // For a non-empty query the count is at least 1 because of the placeholders, so
                // this branch normally applies.
                if (results != null && results.count > 0) {
                    resultList = (List<MaterialTransferReceiver>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<MaterialTransferReceiver> findEmployees(Context context, String query) {
        MaterialTransferReceiverTypeaheadRequest request = new MaterialTransferReceiverTypeaheadRequest(context, query);
        // The suggestions are read from the request right after send, with no callbacks passed.
        request.send(context, null, null);
        return request.response.suggestions;
    }

    public MaterialTransferReceiver getFromName(String name) {
        // Returns the first entry whose name matches exactly and case-sensitively; with duplicate
        // names only the first is ever found.
        for (MaterialTransferReceiver receiver : resultList) {
            if (name.equals(receiver.getName())) {
                // Don't return placeholder items
                if (receiver.getColcodigo() == -1) {
                    return null;
                }
                return receiver;
            }
        }
        return null;
    }
}
