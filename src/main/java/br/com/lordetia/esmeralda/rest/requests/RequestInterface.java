package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;

/**
 * A request that RequestManager can send directly or keep in one of its queues. T is the task type
 * the request is sent with: RequestManager.TaskInfo for normal requests and
 * RequestManager.TimedTaskInfo for timed ones.
 */
public interface RequestInterface<T extends RequestManager.Task> {

    /**
     * Text shown for the request in the send queue screens. Null for requests that are not shown
     * to the user.
     */
    String description();

    /**
     * Runs on a background thread. Returns true when the request succeeded; false, or an
     * exception, counts as a failure. directRequest publishes progress for file transfers.
     */
    boolean send(Context context, T task, RequestManager.DirectRequest directRequest);

    /**
     * Called on the main thread after a successful send.
     */
    default void onPost(Context context, T task) {
    }

    /**
     * Called on the main thread after a failed send. task.error holds the exception, if any.
     */
    default void onFailure(Context context, T task) {
    }

    /**
     * A unique request is not sent while another request of the same class is being sent or
     * waits in the normal queue.
     */
    default boolean isUnique() {
        return false;
    }

    /**
     * Whether a newer unique request of the same kind may cancel this one while it is queued.
     */
    default boolean isCancellable() {
        return false;
    }
}
