// Stand-in for record_view's RecordButton: hold to record. Down starts, up finishes (or reports
// less than a second), sliding left past 120dp or a cancelled gesture cancels. With no image it
// draws a green circle with "Mic".
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * With no image set, this stub sizes itself to 48dp and paints a green circle labelled Mic,
 * whereas the library's button shows a microphone icon by default.
 */
public class RecordButton extends ImageView {

    private RecordView recordView;
    private boolean listenForRecord = true;
    private float downX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setListenForRecord(boolean listenForRecord) {
        this.listenForRecord = listenForRecord;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!listenForRecord || recordView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                recordView.onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!recordView.isRecording()) break;
                float dx = Math.min(0, event.getRawX() - downX);
                if (-dx > 120 * getResources().getDisplayMetrics().density) {
                    setTranslationX(0);
                    recordView.onCancelRecord();
                } else {
                    setTranslationX(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                setTranslationX(0);
                recordView.onActionUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                setTranslationX(0);
                recordView.onCancelRecord();
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getDrawable() != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            float w = getWidth(), h = getHeight();
            paint.setColor(Color.rgb(0x2E, 0x9E, 0x4F));
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.min(w, h) / 3.5f);
            canvas.drawText("Mic", w / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
        super.onDraw(canvas);
    }
}
