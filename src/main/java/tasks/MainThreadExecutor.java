/*
 * Executor that posts each Runnable to a Handler bound to the main looper, so the work runs later
 * on the main thread.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new com.google.android.gms.internal.tasks.zza(Looper.getMainLooper());

    public MainThreadExecutor()
    {
    }

    @Override
    public final void execute(Runnable runnable)
    {
        this.handler.post(runnable);
    }
}
