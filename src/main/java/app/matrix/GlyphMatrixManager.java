/*
 * Connects to an external glyph service through Android service binding and forwards matrix frames
 * and on/off state to it. A single process-wide instance from getInstance holds the Context, the
 * bound IGlyphService and a single-thread executor. The service field is filled only in
 * onServiceConnected. Callers must therefore bind, wait for Callback.onConnected, and only then
 * call setTargetDevice, setFrame or setEnabled; before that these calls throw or just log.
 * renderAsync and setFrame share pendingTask, so a direct frame cancels a queued background
 * render.
 */
package app.matrix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GlyphMatrixManager {
    /**
     * Created on the first getInstance call; later calls return this instance and ignore their
     * Context argument.
     */
    private static GlyphMatrixManager instance;
    private Callback callback;
    private Context context;
    private String deviceName;
    private ExecutorService executor;
    /**
     * Holds only the most recently submitted task, so cancelPendingTask reaches no earlier one.
     */
    private Future pendingTask;
    private IGlyphService service;
    private GlyphServiceConnection serviceConnection = new GlyphServiceConnection();
    /**
     * Result of the last register call; it stays false until a registration succeeds.
     */
    private boolean bound = false;

    public interface Callback {
        void onConnected(ComponentName componentName);

        void onServiceDisconnected(ComponentName componentName);
    }

    private class GlyphServiceConnection implements ServiceConnection {
        private GlyphServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("GlyphMatrixManager", "Service connected");
            // Wraps the binder in the IGlyphService proxy; from this point the other methods can
            // reach the service.
            GlyphMatrixManager.this.service = IGlyphService.Stub.asInterface(iBinder);
            if (GlyphMatrixManager.this.callback != null) {
                GlyphMatrixManager.this.callback.onConnected(componentName);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("GlyphMatrixManager", "Service disconnected");
            // Clearing the proxy makes setEnabled and setFrame throw, and a queued render log,
            // instead of calling the lost binder.
            GlyphMatrixManager.this.service = null;
            if (GlyphMatrixManager.this.callback != null) {
                GlyphMatrixManager.this.callback.onServiceDisconnected(componentName);
            }
        }
    }

    private GlyphMatrixManager(Context context) {
        this.pendingTask = null;
        this.deviceName = null;
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
    }

    private void cancelPendingTask() {
        Future future = this.pendingTask;
        if (future != null) {
            future.cancel(true);
        }
    }

    public static GlyphMatrixManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlyphMatrixManager(context);
        }
        return instance;
    }

    private void submitTask(Runnable runnable) {
        this.pendingTask = this.executor.submit(runnable);
    }

    /**
     * The callback is stored before binding so it is in place when the connection arrives.
     * BIND_AUTO_CREATE starts the target service if it is not already running.
     */
    public void bind(Callback callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setPackage("com.taltato.thirdparty");
        intent.setAction("com.taltato.thirdparty.bind_glyphservice");
        intent.setComponent(new ComponentName("com.taltato.thirdparty", "com.taltato.thirdparty.GlyphService"));
        this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * With no connected service, the register call throws and the generic catch logs it; the
     * method then returns the earlier value of bound. The device name is stored even when
     * registration fails.
     */
    public boolean setTargetDevice(String device) {
        try {
            this.deviceName = device;
            this.bound = this.service.register(device);
        } catch (RemoteException e) {
            Log.e("GlyphMatrixManager", e.getMessage());
        } catch (Exception e) {
            Log.e("GlyphMatrixManager", e.getMessage(), e);
        }
        Log.w("GlyphMatrixManager", "You are targeting " + device + " as your device.");
        return this.bound;
    }

    public void unbind() {
        this.context.unbindService(this.serviceConnection);
    }

    /**
     * A missing service is reported by an unchecked throw of the checked GlyphMatrixException,
     * while binder failures are only logged.
     */
    public void setEnabled(boolean enabled) {
        if (this.service == null) {
            // The checked exception is thrown without being declared.
            throw sneakyThrow(new GlyphMatrixException("Please use it after service connected."));
        }
        try {
            this.service.setEnabled(enabled);
        } catch (RemoteException e) {
            Log.e("GlyphMatrixManager", e.getMessage());
        }
    }

    public void setFrame(int[] frame) throws GlyphMatrixException {
        if (this.service == null) {
            throw new GlyphMatrixException("Please use it after service connected.");
        }
        try {
            // Cancelling first keeps a queued renderAsync frame from overwriting this one after it
            // is sent.
            cancelPendingTask();
            this.service.setMatrixFrame(frame);
        } catch (RemoteException e) {
            Log.e("GlyphMatrixManager", e.getMessage());
        }
    }

    public void renderAsync() {
        cancelPendingTask();
        // The service field is read when the task runs, not when it is queued, so a render queued
        // before connection still succeeds if the service arrives first. The single-thread
        // executor keeps tasks in submission order.
        submitTask(new Runnable() {
            @Override
            public void run() {
                IGlyphService glyphService = GlyphMatrixManager.this.service;
                if (glyphService == null) {
                    Log.e("GlyphMatrixManager", "Please use it after service connected.");
                    return;
                }
                try {
                    glyphService.setMatrixFrame(new GlyphMatrixFrame.FrameBuilder().build(GlyphMatrixManager.this.context).buildBuffer());
                } catch (RemoteException e) {
                    Log.e("GlyphMatrixManager", e.getMessage());
                }
            }
        });
    }

    /**
     * Erasure turns the cast into a no-op, so the throwable leaves unchanged without a throws
     * clause. The declared return type only lets callers write throw at the call site; the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
