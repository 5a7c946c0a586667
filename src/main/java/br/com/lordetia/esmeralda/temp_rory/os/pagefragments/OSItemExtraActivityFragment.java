/*
 * Lists the order's extra activities and lets the user add them, rename them, change their
 * quantity and delete them. Each change is written to TMExtraActivityList under the order id and
 * the activity name, and is applied to the in-memory list the adapter shows. A zero quantity is
 * rejected with an error dialog. The class also gives the base fragment its title, mandatory flag
 * and OSItemActivityFragment as its normal counterpart.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.view.View;
import android.widget.Button;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMExtraActivityList;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.ExtraItemData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.List;

public class OSItemExtraActivityFragment extends OSItemExtraFragment {
    @Override
    protected String getEmptyListText() {
        return "Nenhuma Atividade Extra Encontrada";
    }

    @Override
    public List<ExtraItemData> getList(OSPageActivity osPageActivity) {
        return osPageActivity.getInfo().getExtraActivityList();
    }

    @Override
    protected String getTitle() {
        return "Atividade";
    }

    @Override
    protected boolean isMandatory(OSPageActivity activity) {
        // Mandatory status follows the order's activity-mandatory flag, the same flag
        // OSItemActivityFragment checks.
        return activity.getInfo().getMainData().isActivityMandatory();
    }

    @Override
    void createView() {
       // The add button is set up first, then the adapter's labels and callbacks.
       initAddExtraActivity(rootView);
       mAdapter.setQuantityLabel("Quantidade Realizada");
       mAdapter.setQuantityLabelColor(getResources().getColor(R.color.quantum_googgreen500));
       mAdapter.setOnQuantityEdited((newData, oldData) -> {
           // A zero quantity returns false, so the adapter rejects the edit and nothing is stored.
           boolean ok = isNewDataValid(newData.getQuantity());
           if (!ok) return false;
           ExtraItemData newActivity = (ExtraItemData) newData;
           ExtraItemData oldActivity = (ExtraItemData) oldData;
           int osId = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
           // Storage is looked up by the old name, so renaming updates the existing record instead
           // of adding one.
           TMExtraActivityList.updateActivity(getContext(), osId, oldActivity.getName(),
                   newActivity.getName(), newActivity.getQuantity());
           return true;
       });

       mAdapter.setNameIsEditable(true);
       mAdapter.setDeletable(true);
       mAdapter.setOnItemDeleted((item) -> {
           int osId = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
           TMExtraActivityList.delete(getContext(), osId, item.getName());
           // Removes every in-memory entry with the deleted name, keeping the list in step with
           // storage.
           getList().removeIf(act -> act.getName().equals(item.getName()));
       });
    }

    private void initAddExtraActivity(View rootView) {
        OSPageActivity activity = (OSPageActivity) getActivity();
        // For a finished order the add button is never made visible or wired.
        if (activity.isOSFinished()) return;
        Button addBtn = rootView.findViewById(R.id.add_item);
        addBtn.setVisibility(View.VISIBLE);
        addBtn.setText("Adicionar Atividade Extra");
        addBtn.setOnClickListener((clickedView) -> {
            if (!((OSPageActivity) getActivity()).canChangeProperty()) return;
            // The add dialog starts with an empty name and quantity 0.
            ExtraItemData emptyActivity = new ExtraItemData("", 0f);
            mAdapter.showDialog(emptyActivity, (name, quantity, data) -> {
                boolean ok = isNewDataValid(quantity);
                if (!ok) return false;
                int osId = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
                ExtraItemData newActivity = new ExtraItemData(name, quantity);
                // Stores the new activity under the order id, appends it to the in-memory list and
                // refreshes the adapter so it appears.
                TMExtraActivityList.insert(getContext(), osId, newActivity);
                getList().add(newActivity);
                this.mAdapter.refreshList();
                return true;
            });
        });
    }

    private boolean isNewDataValid(float quantity) {
        // Only an exact zero is rejected: 0.0 fails, while 0.5 passes.
        if (quantity == 0) {
            new CustomDialogBuilder(this).create("Erro", "Insira a quantidade", "Fechar", null, null, null).show();
            return false;
        }
        return true;
    }

    @Override
    protected OSItemQuantityFragment<? extends QuantityItem> getNormalFragment() {
        // Returns a new OSItemActivityFragment on every call.
        return new OSItemActivityFragment();
    }
}
