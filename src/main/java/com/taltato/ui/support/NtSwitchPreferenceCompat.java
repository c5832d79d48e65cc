/*
 * Compat switch preference that passes each click to a ClickHelper after the superclass has
 * toggled the value. The helper is created lazily from the application context and released on
 * detach, and a later click creates a new one.
 */
package com.taltato.ui.support;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import helper.ClickHelper;

public class NtSwitchPreferenceCompat extends SwitchPreferenceCompat {

    private ClickHelper clickHelper;

    /**
     * All four superclass constructors are passed through, so the preference can be inflated from
     * XML with or without style attributes, or built in code.
     */
    public NtSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NtSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NtSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NtSwitchPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        // The superclass runs first, so the checked state has already changed when the helper
        // handles the click.
        super.onClick();
        if (this.clickHelper == null) {
            this.clickHelper = new ClickHelper(getContext().getApplicationContext());
        }
        this.clickHelper.handleClick();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        ClickHelper clickHelper = this.clickHelper;
        // Release happens only if a click ever created a helper.
        if (clickHelper != null) {
            clickHelper.release();
            this.clickHelper = null;
        }
    }
}
