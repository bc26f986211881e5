// Stand-in for record_view's RecordView: a row shown only while recording, with the running time
// and the "slide to cancel" hint. RecordButton feeds it the touch gesture; it decides start, cancel,
// finish or too-short and calls the OnRecordListener. Timing uses SystemClock.uptimeMillis.
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Plays no sounds, unlike record_view's RecordView, which plays start and finish sounds unless
 * sound is disabled.
 */
public class RecordView extends LinearLayout {

    private OnRecordListener listener;
    private boolean lessThanSecondAllowed = true;
    private boolean recording;
    private long startTime;
    private final TextView timeText;
    private final TextView slideText;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            showTime(SystemClock.uptimeMillis() - startTime);
            postDelayed(this, 500);
        }
    };

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        timeText = new TextView(context);
        timeText.setTextColor(Color.RED);
        timeText.setPadding(pad, 0, pad, 0);
        slideText = new TextView(context);
        slideText.setTextColor(Color.GRAY);
        slideText.setGravity(Gravity.CENTER);
        slideText.setText("< Slide To Cancel");
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(slideText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        showTime(0);
        setVisibility(GONE); // shown only while a recording runs
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public void setSlideToCancelText(String text) {
        slideText.setText("< " + text);
    }

    public void setLessThanSecondAllowed(boolean allowed) {
        lessThanSecondAllowed = allowed;
    }

    boolean isRecording() {
        return recording;
    }

    // Finger down on the record button.
    void onActionDown() {
        recording = true;
        startTime = SystemClock.uptimeMillis();
        showTime(0);
        setVisibility(VISIBLE);
        removeCallbacks(ticker);
        postDelayed(ticker, 500);
        if (listener != null) listener.onStart();
    }

    // Finger lifted: finish, or report a too-short recording.
    void onActionUp() {
        if (!recording) return;
        long time = SystemClock.uptimeMillis() - startTime;
        end();
        if (listener == null) return;
        if (time < 1000 && !lessThanSecondAllowed) listener.onLessThanSecond();
        else listener.onFinish(time);
    }

    // Slid away or the gesture was cancelled.
    void onCancelRecord() {
        if (!recording) return;
        end();
        if (listener != null) listener.onCancel();
    }

    private void end() {
        recording = false;
        removeCallbacks(ticker);
        setVisibility(GONE);
    }

    private void showTime(long millis) {
        long s = millis / 1000;
        timeText.setText(String.format(Locale.US, "%d:%02d", s / 60, s % 60));
    }
}
