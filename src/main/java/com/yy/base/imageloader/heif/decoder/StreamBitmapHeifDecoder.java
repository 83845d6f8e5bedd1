package com.yy.base.imageloader.heif.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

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
}
