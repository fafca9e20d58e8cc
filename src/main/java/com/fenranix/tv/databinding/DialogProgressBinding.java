/*
 * Gives typed access to the views of the dialog_progress layout. The inflate overloads build the
 * view tree from that layout and pass its root to bind. bind looks up the progress bar and the
 * status text by id and stores them with the root. If either child is absent, it throws an
 * exception that names the missing id's resource.
 */
package com.fenranix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.tv.R;

public final class DialogProgressBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView statusText;

    private DialogProgressBinding(@NonNull LinearLayout rootView,
                                  @NonNull ProgressBar progressBar,
                                  @NonNull TextView statusText) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflated root gets no layout params from a container and is not attached
     * to anything.
     */
    public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The inflater always gets false for attaching, and the view is added by hand afterwards.
        // Passing parent still lets the inflater build layout params for it. If attachToParent is
        // true, parent must be non-null or addView fails.
        View root = inflater.inflate(R.layout.dialog_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogProgressBinding bind(@NonNull View rootView) {
        // id always holds the id currently being looked up. So after a break out of the labeled
        // block, it names the first view that was not found, with progressBar checked before
        // statusText.
        int id;
        missingId:
        {
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId;

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) break missingId;

            // The cast requires the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new DialogProgressBinding((LinearLayout) rootView, progressBar, statusText);
        }
        // getResourceName turns the numeric id into a readable resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
