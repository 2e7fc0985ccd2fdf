package es.caltafen.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

/**
 * Pager of the photo viewer. PhotoView's pinch zoom can make the pager's touch interception throw
 * IllegalArgumentException (pointer index out of range); that event is then not intercepted.
 */
public class HackyViewPager extends JazzyViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
