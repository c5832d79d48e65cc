package tasks;

/**
 * When the watched task completes, this completes the source's task with a null result.
 */
final class SourceCompleter implements CompletionCallback
{
    final TaskCompletionSource source;

    SourceCompleter(TaskCompletionSource source)
    {
        this.source = source;
    }

    @Override
    public final void onComplete()
    {
        try
        {
            TaskCompletionSource.getSource(this.source).setResult(null);
        }
        catch (IllegalStateException alreadyComplete)
        {
            // The source's task was already completed elsewhere; nothing to set.
        }
    }
}
