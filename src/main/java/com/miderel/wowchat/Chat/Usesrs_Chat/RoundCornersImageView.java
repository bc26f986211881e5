/*
 * Draws an ImageView clipped to a rectangle with rounded corners. On every draw it builds a
 * rounded path the size of the view, clips the canvas to it and then lets ImageView draw, so
 * nothing outside the rounded corners is painted.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class RoundCornersImageView extends ImageView {

    public RoundCornersImageView(Context context) {
        super(context);
    }

    public RoundCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RoundCornersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * The four-argument ImageView constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundCornersImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Both layout overrides only delegate, so sizing behaves exactly as in ImageView.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The radius is in canvas pixels, not dp, so the corners look smaller on denser screens;
        // on a 100 by 60 view the clip rect is (0, 0, 100, 60) with 15-pixel corners.
        final float radius = 15.0f;
        final Path path = new Path();
        final RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must come before super.onDraw, otherwise the image would be drawn unclipped.
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

}
