/*
 * Runnable posted by FailureDispatcher that passes the task's exception to the listener while
 * holding the dispatcher's lock. checkNotNull throws if the task carries no exception.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class FailureNotifier implements Runnable
{
    final FailureDispatcher owner;
    final Task task;

    FailureNotifier(FailureDispatcher owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run()
    {
        synchronized(FailureDispatcher.getLock(this.owner))
        {
            if (FailureDispatcher.getListener(this.owner) != null)
            {
                FailureDispatcher.getListener(this.owner).onFailure(com.google.android.gms.common.internal.Preconditions.checkNotNull(task.getException()));
            }

        }
    }
}
