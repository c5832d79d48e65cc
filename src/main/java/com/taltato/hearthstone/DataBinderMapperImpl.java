/*
 * Maps a layout id and the tag on its root view to the binding class for one of two layouts, and
 * maps a tag back to its layout id. Only single-root bindings exist, and the only BR id with a
 * name is 0.
 */
package com.taltato.hearthstone;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.share.binding.CountdownSettingBindingImpl;
import app.share.binding.CountdownSettingsEdittextBindingImpl;

/**
 * The app's data-binding layouts (in the form the data-binding compiler generates): each layout's
 * root carries the tag "layout/<name>_0", by which its binding class is chosen.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        // The tag says which layout the root belongs to, so an untagged root cannot be bound.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // Layout ids are not constants here, so no switch.
        if (layoutId == R.layout.activity_countdown_setting) {
            // A layout id whose root carries a different tag fails here instead of binding the
            // wrong class.
            if ("layout/activity_countdown_setting_0".equals(tag)) {
                return new CountdownSettingBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_countdown_setting is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.countdown_settings_edittext) {
            if ("layout/countdown_settings_edittext_0".equals(tag)) {
                return new CountdownSettingsEdittextBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for countdown_settings_edittext is invalid. Received: " + tag);
        }
        // Any other layout id gets null.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No merge layouts.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/activity_countdown_setting_0".equals(tag)) {
            return R.layout.activity_countdown_setting;
        }
        if ("layout/countdown_settings_edittext_0".equals(tag)) {
            return R.layout.countdown_settings_edittext;
        }
        // 0 means the tag names none of these layouts.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Id 0 maps to "_all"; every other id has no name.
        return localId == 0 ? "_all" : null;
    }
}
