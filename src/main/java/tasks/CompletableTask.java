/*
 * Wraps a Play services TaskCompletionSource as a TaskBase. completeWithNull succeeds the task
 * once, and trySetResult ignores any repeat call. Callbacks added through addCompletionCallback
 * run on the main thread, and only on success.
 */
package tasks;

final class CompletableTask extends TaskBase
{
    private final com.google.android.gms.tasks.TaskCompletionSource source;

    CompletableTask()
    {
        this.source = new com.google.android.gms.tasks.TaskCompletionSource();
    }

    @Override
    public final boolean isDone()
    {
        return this.source.getTask().isComplete();
    }

    @Override
    public final TaskBase addCompletionCallback(CompletionCallback callback)
    {
        this.source.getTask().addOnSuccessListener(TaskExecutors.MAIN_THREAD, new CompletionAdapter(this, callback));
        return this;
    }

    public final void completeWithNull()
    {
        this.source.trySetResult(null);
    }
}
