/*
 * Relays failed tasks to an OnFailureListener on a chosen executor. onComplete drops successes and
 * cancellations, checks the listener under the lock, then posts a FailureNotifier. The notifier
 * rechecks the listener under the same lock before calling it. The static accessors give the
 * notifier that lock and listener.
 */
package tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class FailureDispatcher implements CompletionListener
{
    private final Object lock;
    private final Executor executor;
    private OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener listener)
    {
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    static OnFailureListener getListener(FailureDispatcher dispatcher)
    {
        return dispatcher.listener;
    }

    static Object getLock(FailureDispatcher dispatcher)
    {
        return dispatcher.lock;
    }

    @Override
    public final void onComplete(Task task)
    {
        if (!task.isSuccessful() && !task.isCanceled())
        {
            synchronized (this.lock)
            {
                if (this.listener == null)
                {
                    return;
                }
            }

            this.executor.execute(new FailureNotifier(this, task));
        }
    }
}
