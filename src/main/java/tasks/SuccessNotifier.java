/*
 * Runnable posted by SuccessDispatcher; while holding the dispatcher's lock, it hands the finished
 * task itself to the OnCompleteListener if one is still set.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class SuccessNotifier implements Runnable
{
    final SuccessDispatcher owner;
    final Task task;

    SuccessNotifier(SuccessDispatcher owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run()
    {
        synchronized(SuccessDispatcher.getLock(this.owner))
        {
            if (SuccessDispatcher.getListener(this.owner) != null)
            {
                SuccessDispatcher.getListener(this.owner).onComplete(task);
            }

        }
    }
}
