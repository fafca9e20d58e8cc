/*
 * Gives typed access to the views of the item_hero layout: a play button, a backdrop image, an
 * overview text and a title text. inflate builds the view tree and passes its root to bind. bind
 * finds each child by id and returns a binding holding them with the root. Lookups run in a fixed
 * order, and the first one that finds nothing ends the lookup with an exception that names that
 * id.
 */
package com.fenranix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.tv.R;

public final class ItemHeroBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnHeroPlay;

    @NonNull
    public final ImageView heroBackdrop;

    @NonNull
    public final TextView heroOverview;

    @NonNull
    public final TextView heroTitle;

    private ItemHeroBinding(@NonNull FrameLayout rootView, @NonNull Button btnHeroPlay,
                            @NonNull ImageView heroBackdrop, @NonNull TextView heroOverview,
                            @NonNull TextView heroTitle) {
        this.rootView = rootView;
        this.btnHeroPlay = btnHeroPlay;
        this.heroBackdrop = heroBackdrop;
        this.heroOverview = heroOverview;
        this.heroTitle = heroTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemHeroBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the root has no container-derived layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHeroBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only so the inflater can create matching layout params; attaching is
        // done separately just below. attachToParent set to true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.item_hero, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemHeroBinding bind(@NonNull View rootView) {
        // Tracks the id of the current lookup so the error after the block names the exact missing
        // view. The checks run in order: btn_hero_play, hero_backdrop, hero_overview, hero_title.
        // For example, if only hero_overview is missing, the first two lookups succeed and the
        // error names hero_overview.
        int id;
        missingId: {
            id = R.id.btn_hero_play;
            Button btnHeroPlay = ViewBindings.findChildViewById(rootView, id);
            if (btnHeroPlay == null) {
                break missingId;
            }

            id = R.id.hero_backdrop;
            ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
            if (heroBackdrop == null) {
                break missingId;
            }

            id = R.id.hero_overview;
            TextView heroOverview = ViewBindings.findChildViewById(rootView, id);
            if (heroOverview == null) {
                break missingId;
            }

            id = R.id.hero_title;
            TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
            if (heroTitle == null) {
                break missingId;
            }

            // The layout's root must be a FrameLayout; otherwise this cast throws
            // ClassCastException.
            return new ItemHeroBinding((FrameLayout) rootView, btnHeroPlay, heroBackdrop,
                    heroOverview, heroTitle);
        }
        // Reached only through a break, when one of the four lookups returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
