/*
 * Factories for Play services tasks that are already complete when returned: with a given result,
 * with a null result, or failed with an exception. Each builds a fresh completion source,
 * completes it once and returns only its task, so no caller can complete it again.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public abstract class Tasks
{
    public static Task completedTask(Object result)
    {
        com.google.android.gms.tasks.TaskCompletionSource t = new com.google.android.gms.tasks.TaskCompletionSource();
        t.setResult(result);
        return t.getTask();
    }

    public static Task completedVoidTask()
    {
        com.google.android.gms.tasks.TaskCompletionSource t = new com.google.android.gms.tasks.TaskCompletionSource();
        t.setResult(null);
        return t.getTask();
    }

    public static Task failedTask(Exception exception)
    {
        com.google.android.gms.tasks.TaskCompletionSource t = new com.google.android.gms.tasks.TaskCompletionSource();
        t.setException(exception);
        return t.getTask();
    }
}
