/*
 * Runnable posted by ResultDispatcher; while holding the dispatcher's lock, it passes the task's
 * result to the success listener if one is still set.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class ResultNotifier implements Runnable
{
    final ResultDispatcher owner;
    final Task task;

    ResultNotifier(ResultDispatcher owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run()
    {
        synchronized(ResultDispatcher.getLock(this.owner))
        {
            if (ResultDispatcher.getListener(this.owner) != null)
            {
                ResultDispatcher.getListener(this.owner).onSuccess(task.getResult());
            }

        }
    }
}
