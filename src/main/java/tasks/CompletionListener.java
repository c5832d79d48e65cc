/*
 * Receives a finished task; ListenerQueue hands the task to each queued listener once.
 */
package tasks;

import com.google.android.gms.tasks.Task;

interface CompletionListener
{
    void onComplete(Task task);
}
