/*
 * Base fragment for the order pages. It calls refreshView once the host activity is created, and
 * it routes order data, request queueing and photo deletion through the hosting OSPageActivity.
 * The helpers that fetch the activity return null or do nothing when getActivity is null. By
 * default invalidMessage returns null, so a page blocks nothing unless a subclass overrides it.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.os.Bundle;
import android.text.Spanned;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;

import java9.util.function.Predicate;

/**
 * Classe com responsabilidades em comuns entre as pages de OS, para os códigos que não se
 * encaixam na estrutura genérica de page/item
 */
public abstract class OSItemFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // This runs after the host activity exists, so refreshView in subclasses can read
        // getServiceOrder.
        refreshView();
    }

    public abstract void refreshView();

    public OSData getServiceOrder() {
        OSPageActivity activity = (OSPageActivity) getActivity();
        if (activity == null) return null;
        return activity.getInfo();
    }

    public boolean isExecutingOtherServiceOrder() {
        MainData runningOS = TMOS.getRunningOS(getActivity());
        // Returns true and shows a long toast only when a running order exists and its id differs
        // from this page's order. If no order is running, or the running order is this one, it
        // returns false.
        if (runningOS != null && runningOS.getId() != getServiceOrder().getMainData().getId()) {
            Toast.makeText(getActivity(), "A OS " + runningOS.getOSId() + " está em execução. Faça check-out ou pendencie-a.", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    protected <T extends TimedRequest> void deletePhoto(Class<T> type,
                                                        Predicate<T> photoByPath,
                                                        TimedRequest deleteRequest) {
        OSPageActivity activity = (OSPageActivity) getActivity();
        if (activity == null)
            return;
        // A queued upload that matches the predicate is cancelled before the delete request is
        // enqueued, so the photo is not uploaded after its deletion is queued.
        RequestManager.TimedTaskInfo existingUpload = activity.getTask(type, photoByPath);
        if (existingUpload != null) {
            existingUpload.cancel(true);
        }
        activity.enqueue(deleteRequest);
    }

    protected void enqueue(TimedRequest request) {
        // When no timeout is given, -1 is passed on to the activity.
        enqueue(request, -1);
    }

    protected void enqueue(TimedRequest request, long timeOut) {
        OSPageActivity activity = (OSPageActivity) getActivity();
        if (activity != null) {
            activity.enqueue(request, timeOut);
        }
    }

    public Spanned invalidMessage(OSPageActivity activity) {
        return null;
    }
}
