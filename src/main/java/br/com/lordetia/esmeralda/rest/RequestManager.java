/*
 * Runs REST requests either at once on the thread pool or through persisted queues, and passes
 * their progress and outcome to listeners tied to views. The single instance loads pending normal
 * and timed tasks from the database; enqueue stores a task, then on the main thread appends it to
 * its list and starts it. Normal tasks go through the serial executor one at a time; timed tasks
 * run only when first in their type/subtype group. DirectRequest records status, progress and
 * error on the task, which addListener replays to late listeners.
 */
package br.com.lordetia.esmeralda.rest;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMMessageQueue;
import br.com.lordetia.esmeralda.data.TMTimedMessageQueue;
import br.com.lordetia.esmeralda.events.FileProgress;
import br.com.lordetia.esmeralda.rest.requests.NormalRequest;
import br.com.lordetia.esmeralda.rest.requests.RequestInterface;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import java9.util.function.Predicate;

public class RequestManager {
    public static final int OS_TYPE = 1;
    public static final int JOURNEY_TYPE = 2;
    public static final int FUEL_TYPE = 3;

    /**
     * State of one request shared between its DirectRequest, which writes status, progress and
     * error, and its listeners; subclasses decide how it is stored, deleted and started.
     */
    public static abstract class Task<T extends RequestInterface> {
        public T request;
        /**
         * Null until the first progress update; cancel uses null and 100 to decide whether to
         * interrupt a send.
         */
        public Integer progress = null;
        public Exception error;
        public int id;
        public long time;

        /**
         * Non-null only while a send is in flight: set in onPreExecute, cleared by clearTask.
         */
        public DirectRequest asyncTask = null;

        private int status = STATUS_WAITING;
        private static final int STATUS_WAITING = 1;
        private static final int STATUS_RUNNING = 2;
        private static final int STATUS_FAILED = 3;
        private static final int STATUS_FINISHED = 4;
        private static final int STATUS_CANCELLED = 5;

        /**
         * Set by a deferred cancel; TaskRequest.onFailure then cancels the task.
         */
        private boolean cancelAfterFailure = false;

        private List<RequestListener> listeners = new ArrayList<>();

        public abstract void delete();
        protected abstract long insert();
        protected abstract void executeIfNext();

        /**
         * One container per task: adding a listener for another view first drops the listeners of
         * the previous one.
         */
        private ViewGroup container;

        private void clearContainer() {
            if (container != null) {
                List<Task<?>> list = mManager.tasksList.get(container);
                if (list != null) {
                    list.remove(this);
                }
                if (listeners.isEmpty()) {
                    container = null;
                }
            }
        }

        /**
         * Scopes listener to container and replays the current state at once. For a new container,
         * a detach listener clears the listeners of all its tasks and drops its entry, so
         * callbacks stop once the view leaves the window.
         */
        public void addListener(RequestListener listener, final ViewGroup container) {
            if (this.container != container) {
                listeners.clear();
                clearContainer();
            }

            if (!mManager.tasksList.containsKey(container)) {
                mManager.tasksList.put(container, new ArrayList<Task<?>>());
                container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        // Removes itself so cleanup runs once; a later addListener on the same
                        // view registers again, since the entry is gone.
                        container.removeOnAttachStateChangeListener(this);
                        List<Task<?>> list = mManager.tasksList.get(container);
                        if (list == null) {
                            return;
                        }

                        for (Task<?> task : list) {
                            task.listeners.clear();
                            task.container = null;
                        }

                        list.clear();
                        mManager.tasksList.remove(container);
                    }
                });
            }

            this.container = container;

            Objects.requireNonNull(mManager.tasksList.get(container)).add(this);
            listeners.add(listener);

            if (status == STATUS_FINISHED) {
                listener.onRequestSuccess();
                return;
            }

            if (status == STATUS_CANCELLED) {
                listener.onRequestCancelled();
                return;
            }

            // An error from an earlier attempt is still reported, but unless status is FAILED the
            // sending and progress replays follow.
            if (error != null) {
                listener.onRequestFailure(error);
                if (status == STATUS_FAILED) {
                    return;
                }
            }

            if (asyncTask != null) {
                listener.onRequestBeingSent();
            }

            if (progress != null) {
                listener.onRequestProgress(progress.intValue());
            }
        }

        public void removeListener(RequestListener listener) {
            listeners.remove(listener);
            clearContainer();
        }

        /**
         * With a send in flight, a non-interrupting cancel before any progress, or any cancel at
         * progress 100, is deferred: the send continues and the task is cancelled only if it
         * fails. Otherwise the send is interrupted, the task deleted and listeners told, iterating
         * backwards so one may remove itself during the callback.
         */
        public void cancel(boolean interrupt) {
            if (asyncTask != null) {
                if (!interrupt && progress == null ||
                        progress != null && progress == 100) {
                    cancelAfterFailure = true;
                    return;
                }
                // Marking CANCELLED here tells onCancelled the cancel is already handled, so it
                // doesn't call cancel again.
                asyncTask.cancel(true);
                status = STATUS_CANCELLED;
            }
            delete();
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onRequestCancelled();
            }
        }

        public boolean isSame(Task<?> other) {
            return other.request.getClass().equals(request.getClass());
        }
    }

    public interface RequestListener {
        void onRequestBeingSent();
        void onRequestProgress(int progress);
        void onRequestSuccess();
        void onRequestFailure(Exception e);
        void onRequestCancelled();
    }

    /**
     * Queued task stored through TMMessageQueue; since it runs on the serial executor, queued
     * normal requests are sent one after another.
     */
    public static class TaskInfo extends Task<NormalRequest> {
        @Override
        protected long insert() {
            return TMMessageQueue.insert(mManager.mContext, request);
        }

        @Override
        public void delete() {
            // Removes the stored row by id and the in-memory entry; the next normal task needs no
            // trigger here, as enqueue and executeQueue submit each one to the serial executor.
            TMMessageQueue.delete(mManager.mContext, id);
            mManager.mNormalTasks.remove(TaskInfo.this);

        }

        @Override
        protected void executeIfNext() {
            if (asyncTask == null) {
                new NormalTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    /**
     * Queued task keyed by type, subtype and time in TMTimedMessageQueue. Only the first task of a
     * type/subtype group in mTimedTasks runs, and delete starts the next, so each group is sent in
     * list order while different groups run in parallel.
     */
    public static class TimedTaskInfo extends Task<TimedRequest> {
        public int type;
        public int subtype;

        @Override
        protected long insert() {
            return TMTimedMessageQueue.insert(mManager.mContext, type, subtype, time, request);
        }

        @Override
        public void delete() {
            TMTimedMessageQueue.delete(mManager.mContext, type, subtype, time);
            mManager.mTimedTasks.remove(TimedTaskInfo.this);
            TimedTaskInfo next = getFirstEntry();
            if (next != null) {
                next.executeIfNext();
            }
        }

        @Override
        protected void executeIfNext() {
            if (getFirstEntry() != this) {
                return;
            }
            if (asyncTask == null) {
                new TimedTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        private TimedTaskInfo getFirstEntry() {
            return mManager.findTask(type, subtype, item -> true);
        }

        @Override
        public boolean isSame(Task<?> other) {
            TimedTaskInfo task = (TimedTaskInfo) other;
            return task.type == type &&
                    task.subtype == subtype &&
                    super.isSame(other);
        }
    }

    /**
     * AsyncTask that sends one task's request in the background and records the outcome on the
     * task; used bare by send(), it passes only progress to listeners.
     */
    public static class DirectRequest extends AsyncTask<Void, FileProgress, Boolean> {
        protected Task<?> mTask;

        public DirectRequest(Task<?> task) {
            mTask = task;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread before executeOnExecutor returns, so asyncTask is already
            // set and a second executeIfNext won't start the task again.
            mTask.status = Task.STATUS_RUNNING;
            mTask.asyncTask = this;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A false return fails without touching error; a thrown exception is stored in
                // error for the failure callbacks and for later listeners.
                if (!mTask.request.send(mManager.mContext, mTask, this)) {
                    Log.e(TAG, "[" + mTask.request.getClass().getSimpleName() + "] Mensagem nao enviada.");
                    return false;
                }
            }
            catch (Exception e) {
                Log.d(TAG, "pegou a exception");
                mTask.error = e;
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared before the callbacks, so a failed task can be started again and a unique
            // request class can be sent again.
            clearTask();
            if (success) {
                onSuccess();
                return;
            }
            onFailure();
        }

        protected void onSuccess() {
            mTask.status = Task.STATUS_FINISHED;
            mTask.progress = 100;
            // onPost is called regardless a progress listener
            mTask.request.onPost(mManager.mContext, mTask);
        }

        protected void onFailure() {
            mTask.status = Task.STATUS_FAILED;
            // onFailure is called regardless a progress listener
            mTask.request.onFailure(mManager.mContext, mTask);
        }

        /**
         * Runs instead of onPostExecute after cancel(true). When Task.cancel started it, status is
         * already CANCELLED and nothing more is done; otherwise, as from the lifecycle observer in
         * send, Task.cancel(false) deletes the task and notifies listeners, since asyncTask is
         * null by then.
         */
        @Override
        protected void onCancelled(Boolean result) {
            boolean handled = mTask.status == Task.STATUS_CANCELLED;
            mTask.status = Task.STATUS_CANCELLED;
            clearTask();
            if (!handled) {
                mTask.cancel(false);
            }
        }

        @Override
        protected void onProgressUpdate(FileProgress... values) {
            mTask.progress = values[0].getProgress();
            for (RequestListener listener : mTask.listeners) {
                listener.onRequestProgress(values[0].getProgress());
            }
        }

        private void clearTask() {
            mTask.asyncTask = null;
            mManager.mUniqueTasks.remove(mTask);
        }

        /**
         * Lets request.send report progress from the background thread; onProgressUpdate then runs
         * on the main thread.
         */
        public void publish(FileProgress progress) {
            publishProgress(progress);
        }
    }

    /**
     * DirectRequest for queued tasks: it also announces sending, deletes the task after success
     * and applies a deferred cancel after failure.
     */
    private static abstract class TaskRequest<T extends RequestInterface> extends DirectRequest {
        public TaskRequest(Task<T> task) {
            super(task);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            for (RequestListener listener : mTask.listeners) {
                listener.onRequestBeingSent();
            }
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            // The task is deleted before listeners hear of success; for a timed task this also
            // starts the next task of its group.
            mTask.delete();
            for (int i = mTask.listeners.size() - 1; i >= 0; i--) {
                mTask.listeners.get(i).onRequestSuccess();
            }
        }

        @Override
        protected void onFailure() {
            super.onFailure();
            for (int i = mTask.listeners.size() - 1; i >= 0; i--) {
                mTask.listeners.get(i).onRequestFailure(mTask.error);
            }
            if (mTask.cancelAfterFailure) {
                mTask.cancel(false);
            }
        }
    }

    private static class NormalTask extends TaskRequest<NormalRequest> {
        public NormalTask(TaskInfo task) {
            super(task);
        }
    }

    private static class TimedTask extends TaskRequest<TimedRequest> {
        public TimedTask(TimedTaskInfo task) {
            super(task);
        }
    }

    public interface QueueListener {
        void onRequestQueued(Task<?> task);
    }

    private static final String TAG = RequestManager.class.getName();

    private static RequestManager mManager = null;

    private Context mContext;

    private List<TaskInfo> mNormalTasks;

    private List<TimedTaskInfo> mTimedTasks;

    /**
     * Unique requests in flight via send(); each leaves when its DirectRequest finishes or is
     * cancelled.
     */
    private List<Task<?>> mUniqueTasks;

    private List<QueueListener> listeners;

    /**
     * Tasks per container view; weak keys let a view be collected even if the detach cleanup never
     * runs.
     */
    private WeakHashMap<ViewGroup, List<Task<?>>> tasksList;


    public static synchronized RequestManager getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Synchronized so one instance is built; db is used only on that first call, falling back to
     * DBHelper's readable database when null.
     */
    public static synchronized RequestManager getInstance(Context context, SQLiteDatabase db) {
        // inicializando RequestManager
        if (mManager == null) {
            if (db == null) {
                db = DBHelper.getInstance(context).getReadableDatabase();
            }

            mManager = new RequestManager(context, db);
        }

        return mManager;
    }

    private RequestManager(Context context, SQLiteDatabase db) {
        mContext = context.getApplicationContext();
        // Stored tasks are loaded but not started; executeQueue starts them.
        mNormalTasks = TMMessageQueue.get(db);
        mTimedTasks = TMTimedMessageQueue.getAll(db);
        mUniqueTasks = new ArrayList<>();
        listeners = new ArrayList<>();
        tasksList = new WeakHashMap<>();
    }

    public DirectRequest send(NormalRequest request, @Nullable final Context activityContext) {
        TaskInfo task = new TaskInfo();
        task.request = request;
        task.time = DateTimeUtils.now(mContext);
        return send(task, activityContext);
    }

    public DirectRequest send(int mssgType, int mssgSubtype, TimedRequest request, @Nullable final Context activityContext) {
        TimedTaskInfo task = new TimedTaskInfo();
        task.type = mssgType;
        task.subtype = mssgSubtype;
        task.time = DateTimeUtils.now(mContext);
        task.request = request;
        return send(task, activityContext);
    }

    /**
     * Sends a task at once on the thread pool, outside the queues. A unique request returns null,
     * sending nothing, if one of the same class is in flight via send() or waiting in the normal
     * queue. Given an activity context, the send is cancelled when the nearest LifecycleOwner is
     * destroyed.
     */
    public DirectRequest send(final Task<?> task, final @Nullable Context activityContext) {
        if (task.request.isUnique()) {
            for (List<? extends Task<?>> list : new List[] {mUniqueTasks, mNormalTasks}) {
                for (Task<?> t : list) {
                    if (t.request.getClass().equals(task.request.getClass())) {
                        return null;
                    }
                }
            }

            mUniqueTasks.add(task);
        }

        final DirectRequest request = new DirectRequest(task);
        if (activityContext != null) {
            Context c = activityContext;
            // Unwraps ContextWrappers, such as a theme wrapper around an activity, until a
            // LifecycleOwner turns up or the chain ends.
            while (true) {
                if (c instanceof LifecycleOwner) {
                    ((LifecycleOwner) c).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                        @Override
                        public void onDestroy(@NonNull LifecycleOwner o) {
                            request.cancel(true);
                        }
                    });
                    break;
                }
                if (c instanceof ContextWrapper) {
                    c = ((ContextWrapper) c).getBaseContext();
                } else {
                    break;
                }
            }
        }

        return (DirectRequest) request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void enqueue(NormalRequest request) {
        TaskInfo task = new TaskInfo();
        task.request = request;
        task.time = DateTimeUtils.now(mContext);
        enqueue(task, mNormalTasks);
    }

    /**
     * The caller's time, together with type and subtype, identifies the stored row that delete
     * removes.
     */
    public void enqueue(int mssgType, int mssgSubtype, long time, TimedRequest request) {
        TimedTaskInfo task = new TimedTaskInfo();
        task.type = mssgType;
        task.subtype = mssgSubtype;
        task.time = time;
        task.request = request;
        enqueue(task, mTimedTasks);
    }

    /**
     * Stores the task on the calling thread, narrowing the row id to an int id, then does the rest
     * on the main thread so the lists and listeners change on one thread.
     */
    private <T extends Task<?>> void enqueue(T task, List<T> tasks) {
        task.id = (int) task.insert();
        Runnable run = () -> {
            // a unique request cancels an already queued, cancellable task of the same kind
            if (task.request.isUnique()) {
                T t = ListUtils.find(tasks,
                        x -> x.isSame(task) && x.request.isCancellable());
                // For a task in flight with no progress yet, cancel(false) only defers: that task
                // is dropped only if its send fails.
                if (t != null) t.cancel(false);
            }

            for (QueueListener listener : listeners) {
                listener.onRequestQueued(task);
            }

            tasks.add(task);
            task.executeIfNext();
        };

        // Runs inline on the main thread, so the task is queued before enqueue returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        }
        else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    public void executeQueue() {
        for (TimedTaskInfo task : mTimedTasks) {
            task.executeIfNext();
        }

        for (TaskInfo task : mNormalTasks) {
            task.executeIfNext();
        }
    }

    /**
     * Finds the first timed task of the group whose request is a mssgSubclass instance and passes
     * filter; the instance check runs first, so filter never sees another type.
     */
    public <T extends TimedRequest> TimedTaskInfo getTask(final int mssgType,
                                                          final int mssgSubtype,
                                                          final Class<T> mssgSubclass,
                                                          final Predicate<T> filter) {
        return findTask(mssgType, mssgSubtype, item -> mssgSubclass.isInstance(item.request) && ((Predicate<TimedRequest>)filter).test(item.request));
    }

    private TimedTaskInfo findTask(final int mssgType,
                                   final int mssgSubtype,
                                   final Predicate<TimedTaskInfo> filter) {
        return ListUtils.find(mTimedTasks, item ->
           item.type == mssgType &&
           item.subtype == mssgSubtype &&
           filter.test(item));
    }

    /**
     * Looks in mTimedTasks when clazz is TimedRequest or a subtype, otherwise in mNormalTasks,
     * matching requests that are clazz instances and pass filter.
     */
    public <T> Task<?> findTask(Class<T> clazz, Predicate<T> filter) {
        return ListUtils.find(TimedRequest.class.isAssignableFrom(clazz) ? mTimedTasks : mNormalTasks,
                task -> clazz.isInstance(task.request) && filter.test(((T)task.request))
        );
    }

    /**
     * Replays every queued task, normal ones first, so a new listener starts from the full current
     * queue.
     */
    public void addListener(QueueListener listener) {
        listeners.add(listener);
        for (TaskInfo task : mNormalTasks) {
            listener.onRequestQueued(task);
        }
        for (TimedTaskInfo task : mTimedTasks) {
            listener.onRequestQueued(task);
        }
    }

    public void removeListener(QueueListener listener) {
        listeners.remove(listener);
    }

}
