/*
 * Lists OS identifiers as plain strings in an AdapterView, reusing row views through a ViewHolder
 * kept in each row's tag. When isDefined is false, each row shows a trash icon whose confirmation
 * dialog removes that string from the list the caller supplied and then redraws. When isDefined is
 * true, the list is read-only. updateOsList swaps in a new list and redraws.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.List;

public class FuelOsAdapter extends BaseAdapter
{
    private List<String> osList;
    private Fragment fragment;
    private boolean isDefined;

    public FuelOsAdapter(List<String> osList, Fragment fragment, boolean isDefined)
    {
        this.osList = osList;
        this.fragment = fragment;
        this.isDefined = isDefined;
    }

    @Override
    public int getCount() {
        return this.osList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.osList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        FuelOsAdapter.ViewHolder view;

        // Inflation needs the fragment attached, since requireContext throws otherwise.
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) this.fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.fuel_os_data, parent, false);
            view = new FuelOsAdapter.ViewHolder();

            view.os = convertView.findViewById(R.id.os);
            view.trash = convertView.findViewById(R.id.trash);

            convertView.setTag(view);
        } else {
            view = (FuelOsAdapter.ViewHolder) convertView.getTag();
        }

        final String osName = this.osList.get(index);
        // The index is copied into a final local so the click handler can capture it; it is the
        // position at bind time.
        final int position = index;

        view.os.setText(osName);

        // In read-only mode the row returns before any listener is set, so no removal is possible.
        if (this.isDefined) {
            view.trash.setVisibility(View.GONE);
            return convertView;
        }

        view.trash.setVisibility(View.VISIBLE);
        view.trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialogBuilder(FuelOsAdapter.this.fragment)
                        .setMessage("Tem certeza que deseja remover essa OS?")
                        .setPositiveButton("Sim", (dialog, which) -> {
                            // position is an int, so the index overload of remove is chosen rather
                            // than remove(Object).
                            osList.remove(position);
                            FuelOsAdapter.this.notifyDataSetChanged();
                        })
                        .setNegativeButton("Não", null)
                        .show();
            }
        });

        return convertView;
    }

    public void updateOsList(List<String> osList)
    {
        this.osList = osList;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView os;
        ImageView trash;
    }
}
