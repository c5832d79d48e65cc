/*
 * Material switch that passes every toggle to a ClickHelper after the state changes. toggle() runs
 * on user taps and on direct toggle() calls, but not on setChecked(). The helper is created on
 * first use and released when the view leaves the window.
 */
package com.taltato.ui.support;

import com.google.android.material.switchmaterial.SwitchMaterial;

import android.content.Context;
import android.util.AttributeSet;

import helper.ClickHelper;

public class NtMaterialSwitch extends SwitchMaterial {

    private ClickHelper clickHelper;

    public NtMaterialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        super.toggle();
        if (this.clickHelper == null) {
            // Built from the application context so the helper does not keep the view's context.
            this.clickHelper = new ClickHelper(getContext().getApplicationContext());
        }
        this.clickHelper.handleClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ClickHelper clickHelper = this.clickHelper;
        // The field is set to null so a later toggle after re-attaching builds a new helper.
        if (clickHelper != null) {
            clickHelper.release();
            this.clickHelper = null;
        }
    }
}
