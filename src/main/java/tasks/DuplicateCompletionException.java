/*
 * Builds the exception used when a task is completed twice, with a message naming how it first
 * completed. The factory returns the exception rather than throwing it.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public final class DuplicateCompletionException extends IllegalStateException
{
    private DuplicateCompletionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public static IllegalStateException createDuplicateException(Task task)
    {
        if (!task.isComplete())
        {
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        }
        else
        {
            Exception exception = task.getException();
            // Cases are checked in order: any exception gives "failure", then success gives the
            // result (for example "Complete with: result 42"), then cancellation, and otherwise
            // "unknown issue".
            String reason = exception != null ? "failure" : (task.isSuccessful() ? "result " + task.getResult() : (task.isCanceled() ? "cancellation" : "unknown issue"));
            return new DuplicateCompletionException("Complete with: " + reason, exception);
        }
    }
}
