/*
 * Binds the third pedometer share page: a StickerView root, exposed as root and stickerAlias, with
 * one required PedometerCalendarView under share_calendar. inflate builds the layout detached, or
 * attached on request. bind returns the binding or throws a NullPointerException naming
 * share_calendar.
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
import com.taltato.hearthstone.pedometer.ui.PedometerCalendarView;

public final class SharePedometerPage3Binding implements ViewBinding {
    private final StickerView root;

    public final StickerView stickerAlias;

    /**
     * This field is never null in a returned binding, because bind throws instead of storing a
     * missing calendar.
     */
    public final PedometerCalendarView calendar;

    private SharePedometerPage3Binding(StickerView root, StickerView stickerAlias,
            PedometerCalendarView calendar) {
        this.root = root;
        this.stickerAlias = stickerAlias;
        this.calendar = calendar;
    }

    @Override
    @NonNull
    public StickerView getRoot() {
        return root;
    }

    @NonNull
    public static SharePedometerPage3Binding inflate(@NonNull LayoutInflater inflater) {
        // This is shorthand for a detached page: no parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SharePedometerPage3Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_share_pedometer_page3, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SharePedometerPage3Binding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            // Unlike the first page's bind, the root cast here comes before the lookup. A wrong
            // root type therefore surfaces as ClassCastException even if the calendar is also
            // missing.
            StickerView stickerAlias = (StickerView) rootView;

            id = R.id.share_calendar;
            PedometerCalendarView calendar = ViewBindings.findChildViewById(rootView, id);
            if (calendar == null) {
                break missingId;
            }

            return new SharePedometerPage3Binding((StickerView) rootView, stickerAlias, calendar);
        }
        // There is only one lookup, so id here is always share_calendar.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
