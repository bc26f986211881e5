// Stand-in for samehadar iosdialog's CamomileSpinner: an iOS-style ring of petals. start() turns
// it while it is shown, stop() halts it; neither changes the visibility (callers do that).
package com.gmail.samehadar.iosdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CamomileSpinner extends View {

    private static final int PETALS = 12;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private int step;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (!running || !isShown()) return;
            step = (step + 1) % PETALS;
            invalidate();
            postDelayed(this, 80);
        }
    };

    public CamomileSpinner(Context context) {
        this(context, null);
    }

    public CamomileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        running = true;
        removeCallbacks(turn);
        postDelayed(turn, 80);
    }

    public void stop() {
        running = false;
        removeCallbacks(turn);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (running && isShown()) start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setStrokeWidth(r / 5);
        for (int i = 0; i < PETALS; i++) {
            int age = (step - i + PETALS) % PETALS; // the leading petal is darkest
            paint.setColor(Color.argb(255 - age * 200 / PETALS, 90, 90, 90));
            canvas.save();
            canvas.rotate(i * 360f / PETALS, cx, cy);
            canvas.drawLine(cx, cy - r * 0.45f, cx, cy - r * 0.85f, paint);
            canvas.restore();
        }
    }
}
