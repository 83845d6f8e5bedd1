/*
 * Stream front end for animated WebP. handles checks the type with the array pool's help. decode
 * buffers the whole stream in memory, then defers to ByteBufferWebpDecoder, so both sources share
 * one decode path and one resource type.
 */
package com.yy.base.imageloader.webpanim.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;

/** Reads an animated WebP stream into memory and hands it to the ByteBuffer decoder. */
public class StreamWebpDecoder implements ResourceDecoder<InputStream, WebpDrawable> {
    private final ByteBufferWebpDecoder byteBufferDecoder;
    private final ArrayPool arrayPool;

    public StreamWebpDecoder(ByteBufferWebpDecoder byteBufferDecoder, ArrayPool arrayPool) {
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) {
        return WebpImage.type(source, arrayPool) == WebpImage.ANIMATED;
    }

    @Override
    public Resource<WebpDrawable> decode(@NonNull InputStream source, int width, int height,
                                         @NonNull Options options) throws IOException {
        // The whole encoded file stays in memory. ByteBufferWebpDecoder's getSize counts this
        // buffer's limit in the resource size.
        return byteBufferDecoder.decode(ByteBufferUtil.fromStream(source), width, height, options);
    }
}
