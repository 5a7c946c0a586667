/*
 * Shows the request-manager tasks that carry a description as list rows, and keeps each row
 * current as its request is sent, progresses, fails or succeeds. Attaching to a RecyclerView adds
 * an observer to the fragment lifecycle. On resume it resets the task list, registers a listener
 * with the RequestManager singleton and refreshes the whole list. On pause it unregisters that
 * listener. Each listener event finds its task's position and either redraws the visible holder
 * directly or asks for a rebind, and succeeded tasks fade for two seconds and are then removed.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder>
{
	private final Fragment fragment;
	private RequestManager.Listener listener;
	private DefaultLifecycleObserver observer;
	private List<RequestManager.Task<?>> tasks;

	public RequestAdapter(Fragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);

		// Attaching again first drops the earlier observer and listener, so events are not handled
		// twice.
		if(observer != null)
		{
			fragment.getLifecycle().removeObserver(observer);
			if(listener != null)
				RequestManager
						.getInstance(fragment.getActivity())
						.removeListener(listener);
		}

		observer = new DefaultLifecycleObserver() {
			@Override
			public void onResume(@NonNull LifecycleOwner owner)
			{
				// Each resume starts an empty list, which only onRequestQueued refills.
				tasks = new ArrayList<>();

				// Items queued during listener registration are covered by notifyDataSetChanged
				final boolean[] shouldUpdate = {false};
				listener = new RequestManager.Listener()
				{
					@Override
					public void onRequestQueued(RequestManager.Task<?> task)
					{
						// Tasks without a description never enter the list, so later events for
						// them stop at the indexOf check in updateView.
						if(task.request.description() != null)
						{
							tasks.add(task);

							// The flag is false while addListener runs and true after it, so from
							// then on each new row gets its own insert notice.
							if(shouldUpdate[0])
								RequestAdapter.this.notifyItemInserted(tasks.size() - 1);
						}
					}

					@Override
					public void onRequestBeingSent(RequestManager.Task<?> task)
					{
						RequestAdapter.this.updateView(task, recyclerView, holder -> setProgress(holder, task));
					}

					@Override
					public void onRequestProgress(RequestManager.Task<?> task)
					{
						RequestAdapter.this.updateView(task, recyclerView, holder -> setProgress(holder, task));
					}

					@Override
					public void onRequestFailure(RequestManager.Task<?> task)
					{
						RequestAdapter.this.updateView(task, recyclerView, holder -> {
							setError(holder, task);
							holder.progress.setVisibility(View.GONE);
						});
					}

					@Override
					public void onRequestSuccess(RequestManager.Task<?> task)
					{
						// Keeps a reference to the RecyclerView for the post call run when the
						// fade ends.
						final RecyclerView viewForPost = recyclerView;
						RequestAdapter.this.updateView(task, recyclerView, holder -> {
							setProgress(holder, task);
							holder.itemView
									.animate()
									.alpha(0.2f)
									.setDuration(2000)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation)
										{
											super.onAnimationEnd(animation);
											// Removal is posted to the view's queue instead of
											// running inside the animation callback. The index is
											// looked up again there because rows may have moved,
											// or the list may have been reset on resume, during
											// the two-second fade.
											viewForPost.post(() -> {
												int indexOf = tasks.indexOf(task);
												if(indexOf == -1)
													return;
												RequestAdapter.this.tasks.remove(indexOf);
												RequestAdapter.this.notifyItemRemoved(indexOf);
											});
										}
									});
						});
					}
				};
				RequestManager
						.getInstance(fragment.getActivity())
						.addListener(listener);
				shouldUpdate[0] = true;
				notifyDataSetChanged();
			}

			@Override
			public void onPause(@NonNull LifecycleOwner owner)
			{
				RequestManager
						.getInstance(fragment.getActivity())
						.removeListener(listener);
			}
		};
		fragment.getLifecycle().addObserver(observer);
	}

	private void updateView(
			RequestManager.Task<?> task, RecyclerView recyclerView, ViewHolderCallback callback)
	{
		// A position of -1 means the task is not listed, so there is no row to change.
		int pos = tasks.indexOf(task);
		if(pos == -1)
			return;

		// No holder is found when the row is off screen or not laid out yet; notifyItemChanged
		// then makes onBindViewHolder redraw it from the task's current state.
		ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
		if(holder != null)
			callback.onViewHolder(holder);
		else
			updateView(pos);
	}

	private void updateView(int pos)
	{
		notifyItemChanged(pos);
	}

	@Override
	public RequestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater vi = (LayoutInflater) parent.getContext()
		                                           .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = vi.inflate(R.layout.list_item_queue_request, parent, false);

		ViewHolder holder = new ViewHolder(v);
		holder.description = v.findViewById(R.id.description);
		holder.error = v.findViewById(R.id.error);
		holder.date = v.findViewById(R.id.date);
		holder.progress = v.findViewById(R.id.progress);

		v.setTag(holder);

		return holder;
	}

	@Override
	public void onBindViewHolder(RequestAdapter.ViewHolder holder, int position)
	{
		final int adapterPosition = holder.getAdapterPosition();
		final RequestManager.Task<?> task = tasks.get(adapterPosition);

		holder.description.setText(task.request.description());
		// The pattern gives day/month and a 24-hour time, such as "05/03 14:07".
		holder.date.setText(DateTimeUtils.format(task.time, "dd/MM HH:mm"));

		setError(holder, task);
		setProgress(holder, task);
	}

	/**
	 * A restarting task hides the bar. A null progress shows an indeterminate bar. Otherwise the
	 * value is shown, and reaching 100 also hides the error line, so a task that failed once and
	 * then completes loses its "Último erro" text.
	 */
	private void setProgress(ViewHolder holder, RequestManager.Task<?> task)
	{
		if(task.restart)
			holder.progress.setVisibility(View.GONE);
		else
		{
			holder.progress.setVisibility(View.VISIBLE);

			if(task.progress == null)
				holder.progress.setIndeterminate(true);
			else
			{
				holder.progress.setIndeterminate(false);
				holder.progress.setProgress(task.progress);

				if(task.progress == 100)
					holder.error.setVisibility(View.GONE);
			}
		}
	}

	private void setError(ViewHolder holder, RequestManager.Task<?> task)
	{
		// With no error the text is cleared and hidden, so a recycled holder shows no error from
		// another task.
		String error = "";
		int visibility = View.GONE;
		if(task.error != null)
		{
			error = "Último erro: " + task.error.getMessage();
			visibility = View.VISIBLE;
		}

		holder.error.setText(error);
		holder.error.setVisibility(visibility);
	}

	@Override
	public int getItemCount()
	{
		return this.tasks.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so an id follows the row's place in the list, not the task.
		return position;
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView description;
		TextView error;
		TextView date;
		ProgressBar progress;

		public ViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	/**
	 * Lets updateView apply event-specific changes only when the row's holder is bound.
	 */
	private interface ViewHolderCallback
	{
		void onViewHolder(RequestAdapter.ViewHolder holder);
	}
}
