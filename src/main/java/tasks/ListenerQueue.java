/*
 * Holds CompletionListeners and hands each one a finished task once, removing it as it goes.
 * addListener appends under the lock. dispatch drains the queue and calls each listener outside
 * the lock, so a listener may add more listeners without deadlock.
 */
package tasks;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue
{
    private Queue listeners;
    private boolean dispatching;
    private final Object lock;

    public ListenerQueue()
    {
        this.lock = new Object();
    }

    public final void addListener(CompletionListener listener)
    {
        synchronized (this.lock)
        {
            if (this.listeners == null)
            {
                this.listeners = new ArrayDeque();
            }

            this.listeners.add(listener);
        }
    }

    public final void dispatch(Task task)
    {
        synchronized (this.lock)
        {
            // A dispatch that is already running makes this call return at once; listeners added
            // meanwhile are still picked up by the running loop. If no listener was ever added,
            // nothing happens and the flag stays false.
            if (this.listeners == null || this.dispatching)
            {
                return;
            }

            this.dispatching = true;
        }

        while (true)
        {
            CompletionListener listener;
            synchronized (this.lock)
            {
                listener = (CompletionListener) this.listeners.poll();
                if (listener == null)
                {
                    this.dispatching = false;
                    return;
                }
            }

            listener.onComplete(task);
        }
    }
}
