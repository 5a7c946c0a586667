/*
 * Lists the service order's activities with an editable quantity, writes quantity edits to storage
 * and checks them before the order can be finished. getList picks the activities shown, filtered
 * by productivity unless the order is finished. invalidMessage reuses getList, so validation
 * checks the same subset the screen shows. createView configures the inherited adapter's label,
 * colour and edit callback.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.text.Html;
import android.text.Spanned;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMActivityList;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.ActivityData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OSItemActivityFragment extends OSItemQuantityFragment<ActivityData> {

    @Override
    protected String getEmptyListText() {
        return "Nenhuma Atividade Encontrada";
    }

    @Override
    public List<ActivityData> getList(OSPageActivity activity) {
        List<ActivityData> activities = activity.getInfo().getActivityList();
        // A finished order returns the full list, mixing productive and unproductive activities.
        if (activity.isOSFinished()) {
            return activities;
        }
        boolean isUnproductive = activity.isUnproductive();
        List<ActivityData> partialList = new ArrayList<>();
        for (ActivityData activityData: activities) {
            // Keeps only activities whose unproductive flag matches the order's; for example, a
            // productive order lists only productive activities.
            if (activityData.isUnproductive() == isUnproductive) {
                partialList.add(activityData);
            }
        }

        return partialList;
    }

    void createView() {
        mAdapter.setQuantityLabel("Quantidade Realizada");
        mAdapter.setQuantityLabelColor(getResources().getColor(R.color.quantum_googgreen700));
        mAdapter.setOnQuantityEdited((newData, oldData) -> {
            ActivityData activity = (ActivityData) newData;
            int osId = ((OSPageActivity) getActivity()).getInfo().getMainData().getId();
            // Stores the new quantity under this order's id; returning true accepts the edit in
            // the adapter.
            TMActivityList.updateQuantity(getContext(), osId, activity);
            return true;
        });
    }

    @Override
    public Spanned invalidMessage(final OSPageActivity activity) {
        // Validation applies only at STATUS_FINISHED; any other status yields null, meaning no
        // error.
        if (activity.getStatus() != MainData.STATUS_FINISHED) return null;
        List<ActivityData> activities = getList(activity);
        for (ActivityData act: activities) {
            // The first activity over its maximum produces the message. For example, quantity 12
            // with maximum 10 reports 10 formatted with two decimals and digit grouping in the
            // default locale.
            if (act.getQuantity() > act.getMaxQuantity()) {
                DecimalFormat df = new DecimalFormat("#,##0.00");
                String msg = "A quantidade da atividade <b>\"" + act.getName()
                        + "\"</b> não pode ser maior que " + df.format(act.getMaxQuantity()) + " .";
                return Html.fromHtml(msg);
            }
        }

        boolean mandatory = activity.getInfo().getMainData().isActivityMandatory();
        boolean canCloseWithExtraActivity = activity.getInfo().getMainData().hasExtraActivities();
        // The at-least-one check is skipped when activities are not mandatory or the order has
        // extra activities.
        if (!mandatory || canCloseWithExtraActivity) return null;
        for (ActivityData act : activities) {
            // Return if any item has quantity > 0
            if (act.getQuantity() > 0) return null;
        }
        
        // Reached only when no listed activity has a positive quantity, which includes an empty
        // list.
        return Html.fromHtml("O preenchimento de pelo menos 1 <b>Atividade</b> é obrigatório.");
    }
}
