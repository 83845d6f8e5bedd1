/*
 * Copies the pixels out as ARGB ints, blurs them with six blurRows calls alternating between two
 * arrays, and writes the result into a pooled ARGB_8888 bitmap.
 */
package com.yy.base.imageloader.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Blurs the image with three box-blur passes of the given radius (in pixels) across and down,
 * which comes close to a Gaussian blur.
 */
public class BlurTransformation extends YYBitmapTransformation {
    private final int mRadius;

    public BlurTransformation(int radius) {
        mRadius = radius;
    }

    @Override
    protected String getId() {
        // Adding the radius keeps cached results of different radii apart.
        return super.getId() + mRadius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        toTransform.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < 3; i++) {
            // each call blurs rows and writes them transposed, so the second call blurs columns
            blurRows(pixels, temp, w, h);
            // After both transposed passes, the data is back in pixels in its original
            // orientation.
            blurRows(temp, pixels, h, w);
        }
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private void blurRows(int[] in, int[] out, int w, int h) {
        // A negative radius acts as 0, so div is 1 and the pass only transposes.
        int r = Math.max(mRadius, 0);
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, g = 0, b = 0;
            // Indices outside the row clamp to its ends, so edge pixels repeat. With r = 1 at x =
            // 0, the window reads indices 0, 0 and 1.
            for (int i = -r; i <= r; i++) {
                int c = in[row + Math.min(Math.max(i, 0), w - 1)];
                // The unsigned shift keeps alpha from turning negative through the sign bit.
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // The window slides one step: the pixel at x - r leaves and the one at x + r + 1
                // enters, both clamped to the row. Each sum stays that of div pixels.
                int cOut = in[row + Math.max(x - r, 0)];
                int cIn = in[row + Math.min(x + r + 1, w - 1)];
                a += (cIn >>> 24) - (cOut >>> 24);
                red += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }
}
