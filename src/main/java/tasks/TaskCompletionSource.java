/*
 * Thin wrapper around the Play services TaskCompletionSource that exposes its Task and completion
 * methods. The set methods throw if the task is already complete, while the try variants return
 * false instead.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public class TaskCompletionSource
{
    private final com.google.android.gms.tasks.TaskCompletionSource source;

    public TaskCompletionSource()
    {
        this.source = new com.google.android.gms.tasks.TaskCompletionSource();
    }

    /**
     * Links this source to another task: once that task completes successfully, SourceCompleter
     * sets a null result here. With a CompletableTask, the link fires on the main thread.
     */
    public TaskCompletionSource(TaskBase task)
    {
        this.source = new com.google.android.gms.tasks.TaskCompletionSource();
        task.addCompletionCallback(new SourceCompleter(this));
    }

    static com.google.android.gms.tasks.TaskCompletionSource getSource(TaskCompletionSource tcs)
    {
        return tcs.source;
    }

    public Task getTask()
    {
        return this.source.getTask();
    }

    public void setException(Exception e)
    {
        this.source.setException(e);
    }

    public void setResult(Object o)
    {
        this.source.setResult(o);
    }

    public boolean trySetException(Exception e)
    {
        return this.source.trySetException(e);
    }

    public boolean trySetResult(Object o)
    {
        return this.source.trySetResult(o);
    }
}
