/*
 * After the standard binding, finds the first Spinner among the direct children of the preference
 * row and gives its drop-down popup a custom background drawable and theme. If no child is a
 * Spinner, the row stays as the superclass bound it.
 */
package com.taltato.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.preference.DropDownPreference;
import androidx.preference.PreferenceViewHolder;

import com.taltato.hearthstone.R;

public class NtCustDropDownPreference extends DropDownPreference {
    public NtCustDropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup viewGroup = (ViewGroup) holder.itemView;
        Spinner spinner = null;
        int i = 0;
        // Only direct children are scanned, so a Spinner nested inside another layout is not
        // found.
        while (true) {
            if (i >= viewGroup.getChildCount()) {
                break;
            }
            View child = viewGroup.getChildAt(i);
            if (child instanceof Spinner) {
                spinner = (Spinner) child;
                break;
            }
            i++;
        }
        if (spinner != null) {
            spinner.setPopupBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.spinner_popup_background));
            // Changes the theme of the popup's own context, not the preference's context.
            spinner.getPopupContext().setTheme(R.style.SpinnerPopupTheme);
        }
    }
}
