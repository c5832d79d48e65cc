/*
 * Relays successful tasks to an OnSuccessListener on a chosen executor and drops failed and
 * cancelled ones. The listener is checked under the lock before a ResultNotifier is posted. The
 * notifier rechecks it under the same lock before calling it, and the static accessors expose that
 * lock and listener to it.
 */
package tasks;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ResultDispatcher implements CompletionListener
{
    private final Object lock;
    private final Executor executor;
    private OnSuccessListener listener;

    public ResultDispatcher(Executor executor, OnSuccessListener listener)
    {
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    static OnSuccessListener getListener(ResultDispatcher dispatcher)
    {
        return dispatcher.listener;
    }

    static Object getLock(ResultDispatcher dispatcher)
    {
        return dispatcher.lock;
    }

    @Override
    public final void onComplete(Task task)
    {
        if (task.isSuccessful())
        {
            synchronized (this.lock)
            {
                if (this.listener == null)
                {
                    return;
                }
            }

            this.executor.execute(new ResultNotifier(this, task));
        }
    }
}
