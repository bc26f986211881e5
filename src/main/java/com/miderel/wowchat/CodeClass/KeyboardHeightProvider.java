package com.miderel.wowchat.CodeClass;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard with an invisible, zero-width popup as tall as the screen. The popup
 * is resized by the keyboard, so the screen height minus the bottom of its visible frame is the
 * keyboard height. What is covered while no keyboard is shown (a navigation bar) is taken off.
 */
public class KeyboardHeightProvider extends PopupWindow {

    private final Activity activity;
    private final View popupView;
    private final View parentView;
    private KeyboardHeightObserver observer;

    /**
     * Smallest covered height seen so far, taken as the part covered without a keyboard; -1 before
     * the first measure.
     */
    private int hidden_offset = -1;
    private int last_height = -1;
    private int last_orientation = -1;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            measure_keyboard();
        }
    };

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        popupView = new FrameLayout(activity);
        setContentView(popupView);
        // Resize mode makes the popup shrink when the keyboard shows, which is what the measure
        // reads.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Lets the popup lay out with the keyboard instead of over it.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Zero width with no touch or focus keeps the popup invisible and leaves the activity's
        // fields their focus and taps.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(false);
        setTouchable(false);
        parentView = activity.findViewById(android.R.id.content);
        // Added here and removed only by close; without close the listener stays registered.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    /**
     * Shows the popup; needs the activity window to be attached, otherwise does nothing.
     */
    public void start() {
        if (!isShowing() && parentView != null && parentView.getWindowToken() != null) {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Stops reporting and removes the popup.
     */
    public void close() {
        // Cleared first, so nothing is reported while the popup is being dismissed.
        observer = null;
        popupView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (isShowing()) {
            dismiss();
        }
    }

    private void measure_keyboard() {
        Rect visible = new Rect();
        popupView.getWindowVisibleDisplayFrame(visible);
        int screen_height = activity.getResources().getDisplayMetrics().heightPixels;
        View root = parentView == null ? null : parentView.getRootView();
        // heightPixels can leave out system bars; a taller root view is taken as the screen
        // height.
        if (root != null && root.getHeight() > screen_height) {
            screen_height = root.getHeight();
        }
        int covered = Math.max(0, screen_height - visible.bottom);
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation != last_orientation) {
            // The bars cover a different height after a turn, so the offset is measured again.
            last_orientation = orientation;
            hidden_offset = -1;
        }
        // e.g. a 126 px navigation bar gives covered 126 without a keyboard and 900 with one, so
        // height is 774. If the keyboard is already open at the first measure, its cover becomes
        // the offset and height reads 0 until it closes.
        if (hidden_offset < 0 || covered < hidden_offset) {
            hidden_offset = covered;
        }
        int height = covered - hidden_offset;
        // Only changes are reported, so repeated layouts with the same height stay silent.
        if (height != last_height) {
            last_height = height;
            if (observer != null) {
                observer.onKeyboardHeightChanged(height, orientation);
            }
        }
    }
}
