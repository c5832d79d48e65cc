package tasks;

/**
 * Factories for tasks that are already finished when returned, either succeeded or failed.
 */
public abstract class Tasks
{
    public static Task completedTask(Object result)
    {
        TaskImpl t = new TaskImpl();
        t.setResult(result);
        return t;
    }

    public static Task completedVoidTask()
    {
        TaskImpl t = new TaskImpl();
        t.setResultNull();
        return t;
    }

    public static Task failedTask(Exception exception)
    {
        TaskImpl t = new TaskImpl();
        t.setException(exception);
        return t;
    }
}
