/*
 * Shared setup for material pages whose quantities are edited through the adapter. Subclasses
 * provide the label text, its color resource and the way a changed item is saved.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import br.com.lordetia.esmeralda.temp_rory.os.info.MaterialData;

public abstract class OSItemMaterialFragment<T extends MaterialData<?>> extends OSItemQuantityFragment<T> {
    protected abstract int colorResource();

    protected abstract String quantityLabel();

    protected abstract void updateQuantity(T dialogMaterial);

    @Override
    void createView() {
        mAdapter.setQuantityLabel(quantityLabel());
        mAdapter.setQuantityLabelColor(getResources().getColor(colorResource()));
        // Every edit is passed to updateQuantity and accepted, with no validation at this level.
        mAdapter.setOnQuantityEdited((updatedItem, error) -> {
                    T updated = (T) updatedItem;
                    updateQuantity(updated);
                    return true;
                }
        );
    }
}
