/*
 * Binds the share_interaction_item_invalide_layout layout, whose only referenced view is its
 * FrameLayout root. bind does no child lookups and stores that root twice, as root and rootAlias.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;

import com.taltato.hearthstone.R;

public final class ShareInteractionInvalidBinding implements ViewBinding {
    private final FrameLayout root;

    public final FrameLayout rootAlias;

    private ShareInteractionInvalidBinding(FrameLayout root, FrameLayout rootAlias) {
        this.root = root;
        this.rootAlias = rootAlias;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static ShareInteractionInvalidBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and added only when asked. A null parent with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.share_interaction_item_invalide_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShareInteractionInvalidBinding bind(@NonNull View rootView) {
        // The check runs even though rootView is marked @NonNull, because that annotation is not
        // enforced at run time. A root that is not a FrameLayout fails the cast below with
        // ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ShareInteractionInvalidBinding((FrameLayout) rootView, (FrameLayout) rootView);
    }
}
