/*
 * Validates the extra-item page of an order. When the order has finished status and the subclass
 * marks the item as mandatory, at least one item with a positive quantity is required, either in
 * this page's extra list or in the list of the paired normal fragment. Subclasses supply the
 * paired fragment, the title used in the message and the mandatory rule.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.text.Html;
import android.text.Spanned;

import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.ExtraItemData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;

import java.util.List;

public abstract class OSItemExtraFragment extends OSItemQuantityFragment<ExtraItemData> {
    @Override
    public Spanned invalidMessage(OSPageActivity activity) {
        // A null result means the page is valid. The status check runs first, so isMandatory is
        // not asked for orders that have not finished.
        if (activity.getStatus() != MainData.STATUS_FINISHED || !isMandatory(activity)) {
            return null;
        }

        List<ExtraItemData> extraList = getList(activity);
        List<? extends QuantityItem> normalList = getNormalFragment().getList(activity);

        boolean anyFilled = false;

        // The extra list is scanned first, then the normal list. break leaves only the inner loop,
        // but once anyFilled is true the result cannot change.
        for (List<? extends QuantityItem> items : new List[]{extraList, normalList}) {
            for (QuantityItem item : items) {
                if (item.getQuantity() > 0) {
                    anyFilled = true;
                    break;
                }
            }
        }

        if (anyFilled) {
            return null;
        } else {
            // With the title "Material", the message asks for at least one Material or Material
            // Extra.
            return Html.fromHtml("O preenchimento de pelo menos 1 <b>" + getTitle() + "</b> ou <b>" + getTitle() + " Extra" + "</b> é obrigatório.");
        }
    }

    protected abstract OSItemQuantityFragment<? extends QuantityItem> getNormalFragment();

    protected abstract String getTitle();

    protected abstract boolean isMandatory(OSPageActivity activity);
}
