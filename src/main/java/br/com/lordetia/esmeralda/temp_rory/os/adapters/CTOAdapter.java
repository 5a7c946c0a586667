/*
 * Supplies CTO suggestions for a search term, fetched from the server on every filtering pass. The
 * Filter calls findCTOs with the typed text and replaces resultList in publishResults. Failures
 * and empty answers become a single placeholder with id -1, which is drawn in red, cannot be
 * selected, and makes getFromName return null.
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
import br.com.lordetia.esmeralda.rest.models.CTO;
import br.com.lordetia.esmeralda.rest.requests.CTOList;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;

import java.util.ArrayList;
import java.util.List;

public class CTOAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private List<CTO> resultList = new ArrayList<>();

    public CTOAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public CTO getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Placeholder rows (id -1) are disabled so they can't be picked.
        return getItem(position).getId() != -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cto_option, parent, false);
        }
        CTO cto = getItem(position);
        TextView view = convertView.findViewById(R.id.cto);
        view.setText(cto.getName());

        if (cto.getId() == -1) {
            view.setTextColor(Color.RED);
        } else {
            view.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call; Android runs performFiltering on a worker thread,
        // so the network call happens off the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves the results empty with count 0, which publishResults
                // treats as invalidation while keeping the previous list.
                if (constraint != null) {
                    List<CTO> ctoList;

                    try {
                        ctoList = findCTOs(mContext, constraint.toString());
                    } catch (HttpErrorException e) {
                        // An HTTP error becomes one disabled row whose text is the exception
                        // message, so the user sees why nothing was found.
                        ctoList = new ArrayList<>();
                        ctoList.add(new CTO(-1, e.getMessage()));
                    }

                    if (ctoList.size() == 0) {
                        ctoList.add(new CTO(-1, "CTO não encontrada."));
                    }

                    filterResults.values = ctoList;
                    filterResults.count = ctoList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the list; since performFiltering adds a
                // placeholder whenever the term is non-null, count is 0 only for a null term.
                if (results != null && results.count > 0) {
                    resultList = (List<CTO>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<CTO> findCTOs(Context context, String term) {
        CTOList ctoList = new CTOList(context, term);
        // The response is read right after send returns, so this relies on send having filled
        // ctoList.response.
        ctoList.send(context, null, null);
        return ctoList.response.ctos;
    }

    /**
     * Returns the first row whose name equals name exactly; null when nothing matches or when the
     * match is a placeholder.
     */
    public CTO getFromName(String name) {
        for (CTO cto : resultList) {
            if (name.equals(cto.getName())) {
                if (cto.getId() == -1) return null;
                return cto;
            }
        }

        return null;
    }
}
