/*
 * Inflates or wraps the agreement_dialog layout and holds its root LinearLayout and four TextViews
 * as fields. inflate always inflates without attaching, adds the root to parent itself when asked,
 * and then hands the view to bind. bind looks up each child under that root by its id and casts
 * the root to LinearLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.taltato.hearthstone.R;

/**
 * View binding for agreement_dialog: the terms title and text with agree and disagree buttons.
 */
public final class AgreementDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView contentText;

    @NonNull
    public final TextView agreeButton;

    @NonNull
    public final TextView disagreeButton;

    private AgreementDialogBinding(@NonNull LinearLayout root, @NonNull TextView titleText, @NonNull TextView contentText,
                                   @NonNull TextView agreeButton, @NonNull TextView disagreeButton) {
        this.root = root;
        this.titleText = titleText;
        this.contentText = contentText;
        this.agreeButton = agreeButton;
        this.disagreeButton = disagreeButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static AgreementDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attach false, inflate returns the layout's own root view rather than parent, and
        // bind needs that view for its cast; any attaching is done by addView below.
        View root = inflater.inflate(R.layout.agreement_dialog, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null, since it is dereferenced here
            // even though the parameter is marked nullable.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AgreementDialogBinding bind(@NonNull View root) {
        // The cast requires the layout's root to be a LinearLayout; each of the four children is
        // found by id under that root only.
        return new AgreementDialogBinding((LinearLayout) root, root.findViewById(R.id.title_text), root.findViewById(R.id.content_text),
                root.findViewById(R.id.agree_button), root.findViewById(R.id.disagree_button));
    }
}
