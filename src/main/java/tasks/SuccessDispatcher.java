/*
 * Unlike the result and failure dispatchers, this one applies no filter on the task's outcome. The
 * listener is checked under the lock before a SuccessNotifier is posted to the executor. The
 * notifier takes the same lock, rechecks the listener and passes it the whole task. The static
 * accessors let the notifier reach that lock and listener.
 */
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards every completion, whether it succeeded or not, to an OnCompleteListener on the given
 * executor.
 */
final class SuccessDispatcher implements CompletionListener
{
    private final Object lock;
    private final Executor executor;
    private OnCompleteListener listener;

    public SuccessDispatcher(Executor executor, OnCompleteListener listener)
    {
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(SuccessDispatcher dispatcher)
    {
        return dispatcher.listener;
    }

    static Object getLock(SuccessDispatcher dispatcher)
    {
        return dispatcher.lock;
    }

    @Override
    public final void onComplete(Task task)
    {
        synchronized (this.lock)
        {
            if (this.listener == null)
            {
                return;
            }
        }

        this.executor.execute(new SuccessNotifier(this, task));
    }
}
