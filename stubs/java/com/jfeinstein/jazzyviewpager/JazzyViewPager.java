/*
 * Stand-in for JazzyViewPager, which no registry serves: a ViewPager that records each page's
 * view and, with TransitionEffect.ZoomIn, scales the two visible pages while swiping.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard,
        ZoomIn
    }

    /** Smallest scale of a page, reached when it is fully swiped out. */
    private static final float ZOOM_MIN = 0.5f;

    private final Map<Integer, Object> mObjects = new HashMap<Integer, Object>();
    private TransitionEffect mEffect = TransitionEffect.Standard;

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect;
    }

    public void setObjectForPosition(Object object, int position) {
        mObjects.put(position, object);
    }

    /**
     * The recorded view of a page, or null when none was recorded or it left the pager.
     */
    public View findViewFromObject(int position) {
        Object o = mObjects.get(position);
        if (o instanceof View && ((View) o).getParent() == this) {
            return (View) o;
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (mEffect == TransitionEffect.ZoomIn) {
            // The leaving page shrinks as the entering one grows back to full size.
            escala(findViewFromObject(position), 1 - offset);
            escala(findViewFromObject(position + 1), offset);
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    private void escala(View page, float visible) {
        if (page != null) {
            float scale = ZOOM_MIN + (1 - ZOOM_MIN) * visible;
            page.setPivotX(page.getWidth() * 0.5f);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
