/*
 * Recovered-material page of the service order: it lists the activity's recovered materials, gives
 * the label, colour and empty text, and saves an edited quantity through TMRecoveredMaterialList
 * with the fragment's context.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMRecoveredMaterialList;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.RecoveredMaterialData;

import java.util.List;

public class OSItemRecoveredMaterialFragment extends OSItemMaterialFragment<RecoveredMaterialData> {

    @Override
    protected List<RecoveredMaterialData> getList(OSPageActivity activity) {
        // Reads from the activity's info on every call, so this fragment keeps no list of its own.
        return activity.getInfo().getRecoveredMaterialList();
    }

    @Override
    protected String getEmptyListText() {
        return "Nenhum Material Recuperado Encontrado";
    }

    @Override
    protected String quantityLabel() {
        return "Quantidade Recuperada";
    }

    @Override
    protected int colorResource() {
        return R.color.quantum_deeporange800;
    }

    @Override
    protected void updateQuantity(RecoveredMaterialData item) {
        // Called with the edited item; the store call needs a context, so it depends on the
        // fragment being attached.
        TMRecoveredMaterialList.updateQuantity(getContext(), item);
    }
}
