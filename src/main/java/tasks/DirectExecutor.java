package tasks;

import java.util.concurrent.Executor;

/**
 * Runs each runnable at once on the calling thread.
 */
final class DirectExecutor implements Executor
{
    @Override
    public final void execute(Runnable runnable)
    {
        runnable.run();
    }
}
