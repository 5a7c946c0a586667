/*
 * Manages the extra-material page of an order. An add button, set up only while the order is
 * unfinished, opens a dialog for a new item, and the adapter lets the user rename, requantify or
 * delete items. Each change is written through TMExtraMaterialList, keyed by the order's main-data
 * id, and then mirrored in the in-memory list. For validation the page is paired with the
 * used-material fragment. Materials are mandatory only for productive orders whose main data
 * requires them.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.view.View;
import android.widget.Button;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMExtraMaterialList;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.ExtraItemData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.List;

public class OSItemExtraMaterialFragment extends OSItemExtraFragment {
    @Override
    protected List<ExtraItemData> getList(OSPageActivity activity) {
        return activity.getInfo().getExtraMaterialList();
    }

    @Override
    protected String getEmptyListText() {
        return "Nenhum Material Extra Encontrado";
    }

    @Override
    void createView() {
        initAddExtraMaterial(rootView);
        mAdapter.setQuantityLabel("Quantidade Utilizada");
        mAdapter.setQuantityLabelColor(getResources().getColor(R.color.quantum_amber700));
        // Returning false rejects the edit. A zero quantity shows the error dialog and nothing is
        // stored.
        mAdapter.setOnQuantityEdited((editedItem, dialogMaterial) -> {
                    if (!isNewDataValid(editedItem.getQuantity()))
                        return false;
                    ExtraItemData edited = (ExtraItemData) editedItem, dialog = (ExtraItemData) dialogMaterial;
                    int id = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
                    // The dialog item's name is passed ahead of the edited name and quantity.
                    TMExtraMaterialList.updateMaterial(getContext(), id, dialog.getName(), edited.getName(), edited.getQuantity());
                    return true;
                }
        );
        mAdapter.setNameIsEditable(true);
        mAdapter.setDeletable(true);
        mAdapter.setOnItemDeleted(item -> {
            int id = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
            TMExtraMaterialList.delete(getContext(), id, item.getName());
            // The row is deleted from the store, then every in-memory item with the same name is
            // removed, so duplicates go too.
            getList().removeIf(material -> material.getName().equals(item.getName()));
        });
    }

    private void initAddExtraMaterial(View rootView) {
        // For a finished order the button is neither made visible nor given a listener.
        if (((OSPageActivity) getActivity()).isOSFinished())
            return;
        Button addExtraMaterialBtn = rootView.findViewById(R.id.add_item);
        addExtraMaterialBtn.setVisibility(View.VISIBLE);
        addExtraMaterialBtn.setText("Adicionar Material Extra");
        addExtraMaterialBtn.setOnClickListener(v -> {
            // A click is ignored when the activity reports that properties cannot be changed.
            if (!((OSPageActivity) getActivity()).canChangeProperty())
                return;
            // The dialog starts with an empty name and zero quantity, so confirming without a
            // quantity fails isNewDataValid.
            ExtraItemData blankMaterial = new ExtraItemData("", 0);
            mAdapter.showDialog(blankMaterial, (name, quantity, done) -> {
                if (!isNewDataValid(quantity))
                    return false;
                int id = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
                ExtraItemData materialToAdd = new ExtraItemData(name, quantity);
                // The item is inserted into the store first, then appended to the list, and the
                // adapter is refreshed so the new row shows.
                TMExtraMaterialList.insert(getContext(), id, materialToAdd);
                getList().add(materialToAdd);
                mAdapter.refreshList();
                return true;
            });
        });
    }

    private boolean isNewDataValid(float quantity) {
        // The comparison is exact. For example, 0.5 passes, while 0 opens an error dialog with a
        // single close button and returns false.
        if (quantity == 0) {
            new CustomDialogBuilder(this)
                    .create("Erro", "Insira a quantidade",
                            "Fechar", null,
                            null, null).show();
            return false;
        }
        return true;
    }

    @Override
    protected OSItemQuantityFragment<? extends QuantityItem> getNormalFragment() {
        // A new instance is created on each call, and validation uses only its getList(activity).
        return new OSItemUsedMaterialFragment();
    }

    @Override
    protected String getTitle() {
        return "Material";
    }

    @Override
    protected boolean isMandatory(OSPageActivity activity) {
        return !activity.isUnproductive() && activity.getInfo().getMainData().isMaterialMandatory();
    }
}
