/*
 * Centre-crops the image to the target size, then rounds its corners; both steps draw their
 * bitmaps from Glide's pool.
 */
package com.yy.base.imageloader.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.yy.base.utils.ResolutionUtils;

/**
 * Centre-crops the image to the target size and rounds its corners; the radius is in dp, as in
 * ImageData.round.
 */
public class GlideRoundTransform extends YYBitmapTransformation {
    private final int mRadius;

    public GlideRoundTransform(int radius) {
        mRadius = radius;
    }

    @Override
    protected String getId() {
        // The radius is part of the id, so each radius caches separately.
        return super.getId() + mRadius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        Bitmap result = TransformationUtils.roundedCorners(pool, cropped, ResolutionUtils.dip2Px(mRadius));
        // The intermediate crop goes back to the pool only when it is neither the caller's input
        // nor the returned bitmap.
        if (cropped != toTransform && cropped != result) {
            pool.put(cropped);
        }
        return result;
    }
}
