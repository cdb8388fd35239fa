/*
 * A ViewPager subclass that adds no behaviour; both constructors pass their arguments straight to
 * ViewPager.
 */
package com.galtetec;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerEx extends ViewPager {
    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
