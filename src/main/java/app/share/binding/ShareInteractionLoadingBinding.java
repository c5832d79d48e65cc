/*
 * Binds the share_interaction_item_loading_layout layout: a FrameLayout root, exposed as both root
 * and rootAlias, with one required ProgressBar child found by id. bind throws a
 * NullPointerException naming the progress id when that child is absent.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

public final class ShareInteractionLoadingBinding implements ViewBinding {
    private final FrameLayout root;

    public final FrameLayout rootAlias;

    /**
     * The view is found under the progress id, and bind never returns an instance with this field
     * null.
     */
    public final ProgressBar progressBar;

    private ShareInteractionLoadingBinding(FrameLayout root, FrameLayout rootAlias,
            ProgressBar progressBar) {
        this.root = root;
        this.rootAlias = rootAlias;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static ShareInteractionLoadingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and then added only if requested. A null parent with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.share_interaction_item_loading_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShareInteractionLoadingBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            // The cast runs before the lookup, so a root that is not a FrameLayout throws
            // ClassCastException instead of the missing-view error.
            FrameLayout rootAlias = (FrameLayout) rootView;

            id = R.id.progress;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            return new ShareInteractionLoadingBinding((FrameLayout) rootView, rootAlias,
                    progressBar);
        }
        // This block has only one lookup, so id here is always R.id.progress.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
