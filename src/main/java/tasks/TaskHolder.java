/*
 * Owns one CompletableTask; complete succeeds it with null, and repeated calls change nothing.
 */
package tasks;

public class TaskHolder
{
    private final CompletableTask source;

    public TaskHolder()
    {
        this.source = new CompletableTask();
    }

    public void complete()
    {
        this.source.completeWithNull();
    }

    public TaskBase getTask()
    {
        return this.source;
    }
}
