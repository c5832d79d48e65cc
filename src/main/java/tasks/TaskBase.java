/*
 * Minimal task contract: report whether it is done and attach completion callbacks, returning the
 * task for chaining.
 */
package tasks;

public abstract class TaskBase
{
    public abstract boolean isDone();

    public abstract TaskBase addCompletionCallback(CompletionCallback callback);
}
