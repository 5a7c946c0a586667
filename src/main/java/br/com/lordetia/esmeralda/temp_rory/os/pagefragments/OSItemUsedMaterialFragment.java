/*
 * Used-material page of the service order: it lists the activity's material list, supplies label,
 * colour and empty text, saves quantity edits through TMMaterialList, and redraws the rows on
 * resume.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMMaterialList;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.UsedMaterialData;

import java.util.List;

public class OSItemUsedMaterialFragment extends OSItemMaterialFragment<UsedMaterialData> {

    @Override
    protected List<UsedMaterialData> getList(OSPageActivity activity) {
        return activity.getInfo().getMaterialList();
    }

    @Override
    protected String getEmptyListText() {
        return "Nenhum Material Encontrado";
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is only set once refreshView has run, so a resume before the first refresh
        // skips the redraw; otherwise every row is rebound from its current item.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String quantityLabel() {
        return "Quantidade Utilizada";
    }

    @Override
    protected int colorResource() {
        return R.color.quantum_amber900;
    }

    @Override
    protected void updateQuantity(UsedMaterialData item) {
        // Receives the item whose quantity was edited and passes it to the store along with the
        // fragment's context.
        TMMaterialList.updateQuantity(getContext(), item);
    }
}
