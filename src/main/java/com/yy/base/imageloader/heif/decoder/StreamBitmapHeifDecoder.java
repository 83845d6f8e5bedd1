package com.yy.base.imageloader.heif.decoder;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import java.io.IOException;
import java.io.InputStream;

/** Decodes a HEIF image from an InputStream into a Bitmap. */
public class StreamBitmapHeifDecoder extends StreamBitmapDecoder {
    private final HeifDownsampler heifDownsampler;

    public StreamBitmapHeifDecoder(HeifDownsampler heifDownsampler) {
        super(heifDownsampler.downsampler, heifDownsampler.arrayPool);
        this.heifDownsampler = heifDownsampler;
    }

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) {
        return heifDownsampler.handles(source);
    }

    /** Fails, rather than giving way to the next decoder, where the platform cannot decode HEIF. */
    @Override
    public Resource<Bitmap> decode(@NonNull InputStream source, int width, int height,
                                   @NonNull Options options) throws IOException {
        return HeifDownsampler.check(super.decode(source, width, height, options));
    }
}
