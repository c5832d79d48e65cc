package tasks;

/**
 * Told once, without a value, that the task it was added to has finished.
 */
public interface CompletionCallback
{
    void onComplete();
}
