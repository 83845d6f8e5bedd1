package com.yy.base.imageloader;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.yy.base.env.RuntimeContext;

/**
 * Decode limits for the bitmap helpers: a target size (ImagePrecision) and a pixel format
 * (ImageTransparency). fullImageConfig is the screen size in ARGB_8888, defaultImageConfig half
 * the screen in RGB_565.
 */
public class ImageConfig {
    private final ImagePrecision mImagePrecision;
    private final ImageTransparency mImageTransparency;

    private ImageConfig(ImagePrecision precision, ImageTransparency transparency) {
        mImagePrecision = precision;
        mImageTransparency = transparency;
    }

    public static ImageConfig defaultImageConfig() {
        DisplayMetrics dm = RuntimeContext.sApplicationContext.getResources().getDisplayMetrics();
        return new ImageConfig(new ImagePrecision(dm.widthPixels / 2, dm.heightPixels / 2),
                ImageTransparency.OPAQUE);
    }

    public static ImageConfig fullImageConfig() {
        DisplayMetrics dm = RuntimeContext.sApplicationContext.getResources().getDisplayMetrics();
        return new ImageConfig(new ImagePrecision(dm.widthPixels, dm.heightPixels),
                ImageTransparency.TRANSPARENT);
    }

    public ImagePrecision getImagePrecision() {
        return mImagePrecision;
    }

    public ImageTransparency getImageTransparency() {
        return mImageTransparency;
    }

    /** The size, in pixels, an image is decoded down to. */
    public static class ImagePrecision {
        private final int mWidth;
        private final int mHeight;

        ImagePrecision(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /** Whether the decoded bitmap keeps an alpha channel. */
    public enum ImageTransparency {
        OPAQUE(Bitmap.Config.RGB_565), TRANSPARENT(Bitmap.Config.ARGB_8888);

        private final Bitmap.Config mBitmapConfig;

        ImageTransparency(Bitmap.Config config) {
            mBitmapConfig = config;
        }

        public Bitmap.Config getBitmapConfig() {
            return mBitmapConfig;
        }
    }
}
