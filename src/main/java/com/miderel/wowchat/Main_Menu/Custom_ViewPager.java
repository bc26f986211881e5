package com.miderel.wowchat.Main_Menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off. While paging is disabled, touches are neither
 * intercepted nor consumed, so they reach the page's own views and never change the page; pages
 * then change only through setCurrentItem (for example from a TabLayout).
 */
public class Custom_ViewPager extends ViewPager {

    /**
     * Swiping starts enabled; it stops only after setPagingEnabled(false).
     */
    private boolean enabled = true;

    public Custom_ViewPager(Context context) {
        super(context);
    }

    public Custom_ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, super is never called, so no drag starts, and false leaves the touch
        // unconsumed.
        return enabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, the pager never takes a gesture from its children.
        return enabled && super.onInterceptTouchEvent(event);
    }
}
