/*
 * Binds the first pedometer share page, whose StickerView root holds a ShareProgressView. The
 * single-argument inflate builds the page detached. bind finds the progress view and returns root
 * and stickerAlias as the same StickerView, or throws naming share_walking_view if that view is
 * absent.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.cardservice.brarefen.sticker.StickerView;
import com.taltato.hearthstone.R;
import com.taltato.hearthstone.pedometer.ui.ShareProgressView;

public final class SharePedometerPage1Binding implements ViewBinding {
    private final StickerView root;

    public final ShareProgressView shareWalkingView;

    /**
     * This is the same reference as root, so either field can be used.
     */
    public final StickerView stickerAlias;

    private SharePedometerPage1Binding(StickerView root, ShareProgressView shareWalkingView,
            StickerView stickerAlias) {
        this.root = root;
        this.shareWalkingView = shareWalkingView;
        this.stickerAlias = stickerAlias;
    }

    @Override
    @NonNull
    public StickerView getRoot() {
        return root;
    }

    @NonNull
    public static SharePedometerPage1Binding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means no container supplies layout params and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SharePedometerPage1Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is always false here. The caller's flag only controls the addView that follows,
        // which needs a non-null parent.
        View root = inflater.inflate(R.layout.item_share_pedometer_page1, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SharePedometerPage1Binding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            id = R.id.share_walking_view;
            // Here the lookup comes before the root cast, so a missing child is reported even when
            // the root is not a StickerView. Swapping these steps would change which exception
            // surfaces.
            ShareProgressView shareWalkingView = ViewBindings.findChildViewById(rootView, id);
            if (shareWalkingView == null) {
                break missingId;
            }

            StickerView stickerAlias = (StickerView) rootView;

            return new SharePedometerPage1Binding((StickerView) rootView, shareWalkingView, stickerAlias);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
