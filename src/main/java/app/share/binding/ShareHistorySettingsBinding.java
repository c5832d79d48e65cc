/*
 * Wraps the share_history_settings layout. inflate builds the LinearLayout root and passes it to
 * bind, which finds a fragment container and a nested title layout. The title layout is bound
 * through ShareTitleLayoutBinding.bind. Any missing required child stops binding with a
 * NullPointerException that names that child's resource.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

public final class ShareHistorySettingsBinding implements ViewBinding {
    private final LinearLayout root;

    public final FragmentContainerView fragmentContainer;

    /**
     * This is the same object as root, because bind casts the root view once for each field.
     */
    public final LinearLayout rootAlias;

    public final ShareTitleLayoutBinding shareTitleLayout;

    private ShareHistorySettingsBinding(LinearLayout root, FragmentContainerView fragmentContainer,
            LinearLayout rootAlias, ShareTitleLayoutBinding shareTitleLayout) {
        this.root = root;
        this.fragmentContainer = fragmentContainer;
        this.rootAlias = rootAlias;
        this.shareTitleLayout = shareTitleLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ShareHistorySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the view, so parent only supplies layout params. Attaching is
        // left to the branch below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.share_history_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShareHistorySettingsBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        // Each lookup assigns id before it searches, so a break leaves id on the child that was
        // absent. For example, if the title layout is missing, id is share_title_layout when the
        // message is built.
        missingId: {
            id = R.id.fragment_container_view;
            FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainer == null) {
                break missingId;
            }

            LinearLayout rootAlias = (LinearLayout) rootView;

            id = R.id.share_title_layout;
            View shareTitleLayout = ViewBindings.findChildViewById(rootView, id);
            if (shareTitleLayout == null) {
                break missingId;
            }
            // The nested view must itself contain the close, setting and title views, or this call
            // throws before any ShareHistorySettingsBinding is created.
            ShareTitleLayoutBinding binding_shareTitleLayout = ShareTitleLayoutBinding.bind(shareTitleLayout);

            return new ShareHistorySettingsBinding((LinearLayout) rootView, fragmentContainer,
                    rootAlias, binding_shareTitleLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
