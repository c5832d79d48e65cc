/*
 * Holds shared executors created once at class load; MAIN_THREAD posts work to the main looper.
 */
package tasks;

import java.util.concurrent.Executor;

public abstract class TaskExecutors
{
    public static final Executor MAIN_THREAD;
    static final Executor DIRECT_EXECUTOR;

    static
    {
        MAIN_THREAD = new MainThreadExecutor();
        DIRECT_EXECUTOR = new DirectExecutor();
    }
}
