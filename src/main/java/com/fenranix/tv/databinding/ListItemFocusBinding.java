/*
 * Gives typed access to the list_item_focus layout. That layout's root is itself the single
 * CheckedTextView, so bind does no child lookup. It casts the root and stores it as both the root
 * and text1, which makes getRoot and text1 the same object.
 */
package com.fenranix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenranix.tv.R;

public final class ListItemFocusBinding implements ViewBinding {

    @NonNull
    private final CheckedTextView rootView;

    @NonNull
    public final CheckedTextView text1;

    private ListItemFocusBinding(@NonNull CheckedTextView rootView,
                                 @NonNull CheckedTextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public CheckedTextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemFocusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemFocusBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Attaching is done by hand after inflation, so parent must be non-null when
        // attachToParent is true.
        View view = inflater.inflate(R.layout.list_item_focus, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ListItemFocusBinding bind(@NonNull View rootView) {
        // Without this check, a null would pass the cast below and be stored as both fields.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // The layout's root view is the text1 view itself.
        CheckedTextView root = (CheckedTextView) rootView;
        // Any non-CheckedTextView root fails at the cast above. Passing the same view twice means
        // changes made through text1 show up on the root.
        return new ListItemFocusBinding(root, root);
    }
}
