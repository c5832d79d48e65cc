/*
 * Adapts a success listener to a CompletionCallback: on success it drops the Void result and calls
 * onComplete.
 */
package tasks;

import com.google.android.gms.tasks.OnSuccessListener;

final class CompletionAdapter implements OnSuccessListener<Void> {
    final CompletionCallback callback;

    CompletionAdapter(CompletableTask owner, CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Void result) {
        this.callback.onComplete();
    }
}
