/*
 * Base for pager items; each supplies the page view that SlideAdapter attaches.
 */
package com.galtetec;

import android.view.View;

public abstract class SlideItem<T> {
    public abstract View createView();
}
