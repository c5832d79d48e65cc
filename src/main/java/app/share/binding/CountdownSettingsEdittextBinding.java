/*
 * Abstract data-binding type for the countdown_settings_edittext layout that exposes its single
 * EditText. inflate creates it through the data-binding runtime with no parent, so the caller must
 * place getRoot() in a hierarchy.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.taltato.hearthstone.R;

public abstract class CountdownSettingsEdittextBinding extends ViewDataBinding {
    @NonNull
    public final EditText editText;

    /**
     * Hands the component, root and observed-field count to ViewDataBinding before storing the
     * EditText.
     */
    protected CountdownSettingsEdittextBinding(Object _bindingComponent, View _root, int _localFieldCount, EditText editText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.editText = editText;
    }

    @NonNull
    public static CountdownSettingsEdittextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CountdownSettingsEdittextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return (CountdownSettingsEdittextBinding) ViewDataBinding.inflateInternal(inflater, R.layout.countdown_settings_edittext, null, false, component);
    }
}
