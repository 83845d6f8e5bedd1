/*
 * Lets Glide's disk cache store an animated WebP as its source bytes instead of decoded frames:
 * the strategy is SOURCE, and encode copies the drawable's buffer to the file, returning false
 * after an I/O error.
 */
package com.yy.base.imageloader.webpanim.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.ByteBufferUtil;
import com.yy.base.logger.MLog;

import java.io.File;
import java.io.IOException;

/** Writes the original bytes of a WebpDrawable, which the WebP decoders read back from the disk cache. */
public class WebpDrawableEncoder implements ResourceEncoder<WebpDrawable> {
    private static final String TAG = "WebpDrawableEncoder";

    @NonNull
    @Override
    public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        return EncodeStrategy.SOURCE;
    }

    @Override
    public boolean encode(@NonNull Resource<WebpDrawable> data, @NonNull File file, @NonNull Options options) {
        try {
            // Writes from a duplicate, so the write moves its own position and not that of the
            // buffer getBuffer returns.
            ByteBufferUtil.toFile(data.get().getBuffer().duplicate(), file);
            return true;
        } catch (IOException e) {
            MLog.error(TAG, "encode failed", e);
            return false;
        }
    }
}
