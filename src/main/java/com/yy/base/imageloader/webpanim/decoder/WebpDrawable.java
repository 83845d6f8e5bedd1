/*
 * Plays an animated WebP through one bitmap that WebpImage redraws in place, frame after frame, on
 * a canvas kept over it. start, stop and setVisible all go through schedule and unschedule, which
 * post or remove this Runnable via the Drawable callback. run moves to the next frame, counts
 * finished loops against loopCount and posts itself again after the shown frame's duration. show
 * does the rendering and invalidates. The state is plain fields with no locking.
 */
package com.yy.base.imageloader.webpanim.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.yy.base.logger.MLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An animated WebP: plays its frames (composed into one bitmap) while started and visible, for the
 * number of loops the file asks (0: forever). Made invisible it stops; setVisible(true, true)
 * restarts it from the first frame.
 */
public class WebpDrawable extends Drawable implements Animatable, Runnable {
    private static final String TAG = "WebpDrawable";
    private final WebpImage image;
    private final float scale;
    /**
     * The composed output that draw() paints; it is reused for every frame, because render draws
     * frame n over frame n-1.
     */
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Index of the frame now in the bitmap; run derives the next index from it.
     */
    private int frame;
    /**
     * Completed passes through all frames, compared with image.loopCount in run.
     */
    private int loops;
    private boolean started;
    /**
     * True while a run is posted; isRunning reports this, so a drawable that is started but hidden
     * counts as not running.
     */
    private boolean scheduled;

    WebpDrawable(WebpImage image, float scale, Bitmap bitmap) throws IOException {
        this.image = image;
        this.scale = scale;
        this.bitmap = bitmap;
        this.canvas = new Canvas(bitmap);
        // Frame 0 is drawn at once, so an IOException makes construction fail rather than yield a
        // blank drawable.
        image.render(canvas, 0, scale);
    }

    /** The original file, for the disk cache. */
    public ByteBuffer getBuffer() {
        return image.buffer;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void start() {
        started = true;
        schedule();
    }

    @Override
    public void stop() {
        started = false;
        unschedule();
    }

    @Override
    public boolean isRunning() {
        return scheduled;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            unschedule();
        } else {
            // Rewinds only if playback has moved past the first frame of the first loop. The
            // pending run is dropped first because it was timed for the old frame.
            if (restart && (frame != 0 || loops != 0)) {
                unschedule();
                loops = 0;
                show(0);
            }
            schedule();
        }
        return changed;
    }

    @Override
    public void run() {
        // Cleared first so that schedule() at the end can post again.
        scheduled = false;
        int next = frame + 1;
        // Wrapping past the last frame ends one loop. With loopCount 2 and 5 frames, the second
        // wrap gives ++loops = 2 and playback stops with frame 4 left on screen.
        if (next == image.frames.size()) {
            if (image.loopCount != 0 && ++loops >= image.loopCount) {
                started = false;
                return;
            }
            next = 0;
        }
        if (show(next)) {
            schedule();
        }
    }

    /**
     * Records the index only on success. On failure it logs, stops playback and returns false, so
     * run posts nothing more.
     */
    private boolean show(int index) {
        try {
            image.render(canvas, index, scale);
            frame = index;
            invalidateSelf();
            return true;
        } catch (IOException e) {
            MLog.error(TAG, "frame " + index, e);
            started = false;
            return false;
        }
    }

    private void schedule() {
        // Posts nothing for a single-frame image, while stopped or hidden, or without a callback
        // that could host scheduleSelf. The delay is the duration of the frame now shown.
        if (started && isVisible() && !scheduled && image.frames.size() > 1 && getCallback() != null) {
            scheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + image.frames.get(frame).duration);
        }
    }

    private void unschedule() {
        if (scheduled) {
            scheduled = false;
            unscheduleSelf(this);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Stretches the composed bitmap to the bounds; the paint carries alpha, the color filter
        // and bitmap filtering.
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Frames can hold alpha and cleared areas, so the result is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
