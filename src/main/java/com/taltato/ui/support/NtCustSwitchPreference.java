/*
 * Switch preference that passes each click to a ClickHelper after the normal toggle. The helper is
 * created on the first click and released when the preference is detached.
 */
package com.taltato.ui.support;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import helper.ClickHelper;

public class NtCustSwitchPreference extends SwitchPreference {

    private ClickHelper clickHelper;

    public NtCustSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        super.onClick();
        if (this.clickHelper == null) {
            // Built from the application context so the helper does not keep an activity context.
            this.clickHelper = new ClickHelper(getContext().getApplicationContext());
        }
        this.clickHelper.handleClick();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        ClickHelper clickHelper = this.clickHelper;
        // The field is cleared after release so a click after re-attaching creates a new helper.
        if (clickHelper != null) {
            clickHelper.release();
            this.clickHelper = null;
        }
    }
}
