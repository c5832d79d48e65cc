package tasks;

/**
 * TaskBase backed by a TaskImpl. Callbacks fire only on success and are delivered through
 * TaskExecutors.MAIN_THREAD.
 */
final class CompletableTask extends TaskBase
{
    private final TaskImpl source;

    CompletableTask()
    {
        this.source = new TaskImpl();
    }

    @Override
    public final boolean isDone()
    {
        return this.source.isComplete();
    }

    @Override
    public final TaskBase addCompletionCallback(CompletionCallback callback)
    {
        this.source.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new CompletionAdapter(this, callback));
        // Returns this so registrations can be chained.
        return this;
    }

    public final void completeWithNull()
    {
        this.source.trySetResult((Void)null);
    }
}
