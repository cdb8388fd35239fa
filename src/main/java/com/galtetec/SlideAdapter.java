/*
 * Pager adapter over a list of SlideItem objects. Each page's view comes from the item's
 * createView, is added to the pager's container and is itself the page key, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.galtetec;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SlideAdapter extends PagerAdapter {
    private ArrayList<SlideItem> items;

    public SlideAdapter(ArrayList<SlideItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    // Always report the item as gone so views are rebuilt on data changes.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = this.items.get(position).createView();
        // Adding a view that already has a parent to another ViewGroup throws, so it is detached
        // first; a view already in this container is returned as is.
        if (view.getParent() != null) {
            if (view.getParent() == container) {
                return view;
            }
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
