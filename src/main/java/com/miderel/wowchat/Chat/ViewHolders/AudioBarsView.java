/*
 * AudioBarsView draws five bars, centred vertically, with their heights taken from levels. The
 * visualizer's waveform callback writes into that same array. A Runnable redraws the view every
 * 150 ms while it is shown, whether or not a visualizer is feeding it. setAudioSessionId replaces
 * any earlier visualizer. Hiding or detaching the view releases the visualizer, so after that the
 * bars only move again after a new setAudioSessionId.
 */
package com.miderel.wowchat.Chat.ViewHolders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.miderel.wowchat.R;

/**
 * The moving bars a voice-note row shows in place of its play button while the note plays. Given
 * the player's audio session it follows the sound through android.media.audiofx.Visualizer; with
 * no session, or when the visualizer cannot be opened (no record-audio permission, no audio
 * effects), the bars stand still.
 */
public class AudioBarsView extends View {
    private static final int BARS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each level is a fraction of the drawable height. These starting values form the still
     * pattern. After a release the last captured levels stay.
     */
    private final float[] levels = {0.3f, 0.6f, 0.9f, 0.6f, 0.3f};
    private Visualizer visualizer;

    /**
     * The Runnable reposts itself to loop; removeCallbacks is the only thing that stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, 150);
        }
    };

    public AudioBarsView(Context context) {
        this(context, null);
    }

    public AudioBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.green_color));
    }

    public void setAudioSessionId(int audioSessionId) {
        // Releasing first stops a visualizer opened for an earlier session from staying open.
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            // Index 0 of the range is the smallest capture size the device allows.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            // Only waveform data is asked for (FFT is off), at half the highest capture rate.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    // 8-bit unsigned samples around 128: each bar is the loudest sample of its slice.
                    int step = waveform.length / BARS;
                    // With a 128-sample capture, step is 25, so the bars read samples 0 to 124 and
                    // the last three samples are not read.
                    for (int i = 0; i < BARS; i++) {
                        int max = 0;
                        for (int j = i * step; j < (i + 1) * step; j++) {
                            max = Math.max(max, Math.abs((waveform[j] & 0xFF) - 128));
                        }
                        // A slice peak of 64 gives 0.1 + 0.9 × 64 / 128 = 0.55. Silence gives 0.1,
                        // so a bar never disappears, and the largest peak (128) gives 1.0.
                        levels[i] = 0.1f + 0.9f * max / 128f;
                    }
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (Throwable e) {
            // Any failure, such as a missing permission or an unavailable effect, leaves
            // visualizer null, and the bars keep the levels they had.
            release();
        }
    }

    private void release() {
        if (visualizer != null) {
            try {
                visualizer.release();
            } catch (Throwable ignored) {
            }
            // Setting the field to null makes further calls to release do nothing.
            visualizer = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Removing the tick before posting it means repeated visibility changes never run two
        // redraw loops.
        removeCallbacks(tick);
        // isShown also needs every ancestor to be visible, so hiding a parent view releases the
        // visualizer as well.
        if (isShown()) {
            post(tick);
        } else {
            release();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight(), h = getHeight() - top - getPaddingBottom();
        // The width is split into nine equal slots, with bars in the even slots and gaps in the
        // odd ones. For w = 90, each bar is 10 wide and starts at 0, 20, 40, 60 and 80.
        float bar = w / (2 * BARS - 1);
        for (int i = 0; i < BARS; i++) {
            // Each bar extends half its height above and below the vertical centre, so a level of
            // 1 fills h.
            float half = h * levels[i] / 2;
            canvas.drawRect(left + 2 * i * bar, top + h / 2 - half, left + 2 * i * bar + bar, top + h / 2 + half, paint);
        }
    }
}
