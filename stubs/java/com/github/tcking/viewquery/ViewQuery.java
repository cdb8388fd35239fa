// Stand-in for ViewQuery (the `$` helper GiraffePlayer2 controllers use): finds a view under a root
// and changes it in chained calls. Written for this app; only the members it uses.
package com.github.tcking.viewquery;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewQuery {
    private final View root;
    private final SparseArray<View> cache = new SparseArray<>();
    private View view;

    public ViewQuery(View root) {
        this.root = root;
    }

    /** Makes the view with this id under the root (or null if there is none) the current one. */
    public ViewQuery id(int id) {
        view = cache.get(id);
        if (view == null) {
            view = root.findViewById(id);
            if (view != null) {
                cache.put(id, view);
            }
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view() {
        return (T) view;
    }

    public ViewQuery visibility(int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
        return this;
    }

    public ViewQuery visible() {
        return visibility(View.VISIBLE);
    }

    public ViewQuery gone() {
        return visibility(View.GONE);
    }

    public ViewQuery text(CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        return this;
    }

    public ViewQuery text(int resId) {
        if (view instanceof TextView) {
            ((TextView) view).setText(resId);
        }
        return this;
    }

    public ViewQuery image(int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
        return this;
    }

    public ViewQuery clicked(View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    public ViewQuery enabled(boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
        return this;
    }
}
