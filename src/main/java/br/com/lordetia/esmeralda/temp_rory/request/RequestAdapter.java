/*
 * Shows a list of RequestManager tasks, one row each with description, date, progress bar and last
 * error, and keeps each row's progress live. A view holder subscribes a RequestListener to its
 * task when its view is attached to the window and unsubscribes when it is detached, when the task
 * succeeds or when it is cancelled. onBindViewHolder swaps the holder's task, moving an existing
 * subscription to the new task. The listener callbacks drive setProgress and setError, which share
 * the progress bar and error view.
 */
package br.com.lordetia.esmeralda.temp_rory.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.List;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.RequestViewHolder> {

    /**
     * Its view fields are filled in by onCreateViewHolder, not by the constructor, so a holder
     * built elsewhere has null views.
     */
    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        public TextView description;
        TextView error;
        TextView date;
        public ProgressBar progressBar;
        Drawable defaultDrawable;
        /**
         * Non-null only while subscribed to task; removeListeners and onBindViewHolder use it as
         * the "is listening" flag.
         */
        RequestManager.RequestListener requestListener;
        /**
         * Container is the one passed as parameter of
         * {@link RequestManager.Task#addListener(RequestManager.RequestListener, ViewGroup)}
         */
        protected ViewGroup container;
        /**
         * Task the row currently shows; onViewAttachedToWindow subscribes to this one, so
         * onBindViewHolder must set it first.
         */
        RequestManager.Task<?> task;

        public RequestViewHolder(View itemView) {
            super(itemView);
        }

        public void setDescription(String description) {
            this.description.setText(description);
        }

        /**
         * @param task the task whose progress is shown; the parent view is used as container
         */
        @SuppressLint("SetTextI18n")
        protected void setRequestListener(RequestManager.Task<?> task) {
            // Keeps the bar's original progress drawable once, so setProgress can put it back when
            // leaving the indeterminate state.
            if(defaultDrawable == null)
                defaultDrawable = progressBar.getProgressDrawable();

            final Context context = itemView.getContext();
            // Hides any error from an earlier task and hides the bar before the new subscription
            // starts reporting.
            setError(context, null);
            this.task = task;
            // The listener is stored in requestListener so removeListeners can later detach
            // exactly this instance; container is handed to addListener with it.
            task.addListener(requestListener = new RequestManager.RequestListener() {
                @Override
                public void onRequestBeingSent() {
                    setProgress(0);
                }

                @Override
                public void onRequestProgress(int progress) {
                    setProgress(progress);
                }

                @Override
                public void onRequestFailure(Exception e) {
                    setError(context, e);
                }

                @Override
                public void onRequestCancelled() {
                    // A cancel is shown as an error and ends the subscription, while a plain
                    // failure shows the error but leaves the listener attached.
                    setError(context, new Exception("Cancelado"));
                    onRequestFinish();
                }

                @Override
                public void onRequestSuccess() {
                    // Success forces a full bar, which also hides any earlier error, then
                    // unsubscribes.
                    setProgress(100);
                    onRequestFinish();
                }
            }, container);
        }

        /**
         * @param e if exception is null the error text is hidden; the progress bar is always hidden
         */
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        protected void setError(Context context, Exception e) {
            String message;
            int visibility;
            // With an exception the error line reads "Último erro: " plus its message; with null
            // the text is emptied and the view removed from layout.
            if(e != null) {
                visibility = View.VISIBLE;
                message = "Último erro: " + e.getMessage();
            } else {
                visibility = View.GONE;
                message = "";
            }
            error.setText(message);
            error.setVisibility(visibility);
            // The bar is hidden in both branches, so any error or reset clears visible progress.
            progressBar.setVisibility(View.GONE);
        }

        private void setProgress(int progress) {
            progressBar.setVisibility(View.VISIBLE);
            // Zero comes from onRequestBeingSent, before any real figure is known, so the bar
            // spins instead of showing an empty determinate bar.
            if(progress == 0) {
                progressBar.setIndeterminate(true);
            } else {
                // Restores the drawable saved in setRequestListener before switching back to
                // determinate mode, e.g. progress 40 after the indeterminate phase shows 40.
                progressBar.setProgressDrawable(defaultDrawable);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
                // Reaching 100 clears an error left from an earlier attempt on the same task.
                if(progress == 100 && error != null)
                    error.setVisibility(View.GONE);
            }
        }

        protected void onRequestFinish() {
            removeListeners();
        }

        public void removeListeners() {
            // Safe to call twice: after the first call requestListener is null and it returns at
            // once.
            if(requestListener == null) return;
            task.removeListener(requestListener);
            requestListener = null;
        }
    }

    private List<RequestManager.Task<?>> tasks;

    public RequestAdapter(List<RequestManager.Task<?>> tasks) {
        this.tasks = tasks;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_queue_request, parent, false);
        RequestViewHolder viewHolder = new RequestViewHolder(v);
        viewHolder.description = (TextView)v.findViewById(R.id.description);
        viewHolder.error = (TextView)v.findViewById(R.id.error);
        viewHolder.date = (TextView)v.findViewById(R.id.date);
        viewHolder.progressBar = (ProgressBar)v.findViewById(R.id.progress);
        viewHolder.container = parent;
        v.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RequestViewHolder viewHolder, int position) {

        // The position argument is replaced by the holder's adapter position before use.
        position = viewHolder.getAdapterPosition();

        RequestManager.Task task = tasks.get(position);

        // Rebinding order matters: remember whether the holder was subscribed, detach from the old
        // task, point at the new task, and subscribe again only if it had been listening; detached
        // holders get subscribed later by onViewAttachedToWindow.
        boolean listening = viewHolder.requestListener != null;
        viewHolder.removeListeners();
        viewHolder.task = task;
        if(listening)
            viewHolder.setRequestListener(task);
        viewHolder.setDescription(task.request.description());
        // Shows the task time as day/month hour:minute, e.g. "05/03 14:07".
        viewHolder.date.setText(DateTimeUtils.format(task.time, "dd/MM HH:mm"));
    }

    @Override
    public void onViewAttachedToWindow(RequestViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Subscribes when the row becomes visible, using the task set in onBindViewHolder.
        holder.setRequestListener(holder.task);
    }

    @Override
    public void onViewDetachedFromWindow(RequestViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops updates for rows that scroll off, so callbacks don't touch views no longer on
        // screen.
        holder.removeListeners();
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id equals the position, so it changes when tasks move in the list.
        return position;
    }
}
