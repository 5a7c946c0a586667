/*
 * Shows fuel requests in an AdapterView, one row per FuelEntity with status, odometer and request
 * time, colored by status. getView inflates or reuses a row, keeping its child views in a
 * ViewHolder stored as the row's tag, then binds the entity at that position. Rows whose status is
 * neither pending send nor waiting approval get a trash icon. The icon opens a confirmation
 * dialog; confirming deletes the record through TMFuel, removes it from the list the adapter
 * holds, and redraws.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.List;

public class FuelAdapter extends BaseAdapter {
    private static final String TIME_FORMAT = "dd/MM HH:mm";

    /**
     * Held by reference, not copied: deletions in confirmDeletion remove items from whichever list
     * the caller passed to the constructor or to refreshList.
     */
    private List<FuelEntity> fuelRequestItems;
    /**
     * Supplies the Context for inflation through requireContext, which throws if the fragment is
     * not attached, and hosts the confirmation dialog.
     */
    private Fragment fragment;

    public FuelAdapter(Fragment fragment, List<FuelEntity> fuelRequestItems)
    {
        this.fragment = fragment;
        this.fuelRequestItems = fuelRequestItems;
    }

    @Override
    public int getCount() {
        return this.fuelRequestItems.size();
    }

    @Override
    public Object getItem(int position) {
        return fuelRequestItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;

        // A null convertView means no recycled row is available, so one is inflated and its views
        // are looked up once; recycled rows reuse the ViewHolder kept in their tag.
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) this.fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_item_fuel_request, parent, false);
            view = new ViewHolder();

            view.odometer = convertView.findViewById(R.id.fr_odometer);
            view.status = convertView.findViewById(R.id.fr_status);
            view.date = convertView.findViewById(R.id.fr_date);
            view.trash = convertView.findViewById(R.id.trash);

            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        final FuelEntity fuelEntity = fuelRequestItems.get(position);

        view.status.setText(fuelEntity.getStatusLabel());
        // A reading of zero or below shows a dash; for example 1500 becomes "1500 km".
        String odometer = fuelEntity.getOdometer() > 0 ? fuelEntity.getOdometer() + " km" : "-";
        view.odometer.setText(odometer);
        // The stored request date is multiplied by 1000 before formatting, so it is read as
        // seconds; the long literal keeps the product in long arithmetic, for example 90 becomes
        // 90000.
        view.date.setText(DateTimeUtils.format(fuelEntity.getRequest_date()  * 1000L, TIME_FORMAT));

        // Requests still pending send or waiting approval cannot be deleted, so the icon is
        // hidden. Because rows are recycled, every other status must set VISIBLE again and attach
        // a listener for its own entity.
        if (fuelEntity.getStatus() == FuelEntity.PENDING_SEND || fuelEntity.getStatus() == FuelEntity.WAITING_APPROVAL) {
            view.trash.setVisibility(View.GONE);
        } else {
            view.trash.setVisibility(View.VISIBLE);

            view.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeletion(view.getContext(), fuelEntity);
                }
            });
        }

        String bgColor;
        String textColor;

        if (fuelEntity.getStatus() == FuelEntity.APPROVED) {
            bgColor = "#ccffcc";
            textColor = "#008000";

        } else if (fuelEntity.getStatus() == FuelEntity.REFUSED) {
            bgColor = "#ffd6cc";
            textColor = "#ff0000";

        } else if (fuelEntity.getStatus() == FuelEntity.NEW) {
            bgColor = "#ffffff";
            textColor = "#000000";

        } else {
            bgColor = "#ffffcc";
            textColor = "#999900";
        }

        convertView.setBackgroundColor(Color.parseColor(bgColor));

        view.status.setTextColor(Color.parseColor(textColor));
        view.odometer.setTextColor(Color.parseColor(textColor));
        view.date.setTextColor(Color.parseColor(textColor));

        return convertView;
    }

    public void refreshList(List<FuelEntity> entities)
    {
        this.fuelRequestItems = entities;
        this.notifyDataSetChanged();
    }

    private void confirmDeletion(final Context context, final FuelEntity fuel)
    {
        new CustomDialogBuilder(this.fragment)
                .setMessage("Tem certeza que deseja deletar essa solicitação?")
                .setPositiveButton("Sim", (dialog, which) -> {
                    TMFuel.delete(context, fuel.getId());
                    // fuel is a FuelEntity, so this is remove(Object), which matches by equals
                    // rather than by position.
                    fuelRequestItems.remove(fuel);
                    FuelAdapter.this.notifyDataSetChanged();
                })
                .setNegativeButton("Não", null)
                .show();
    }



    static class ViewHolder {
        TextView odometer;
        TextView status;
        TextView date;
        ImageView trash;
    }

}
