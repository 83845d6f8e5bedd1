/*
 * Builds decoders for static and animated WebP and for HEIF images, then installs them in the
 * application's Glide registry along with a network loader for GlideUrl models that the caller
 * supplies. Every decoder draws on the bitmap and array pools of the Glide singleton. Each format
 * has one downsampler, which that format's stream and ByteBuffer decoders share. Each prepend puts
 * its component ahead of those already registered, so entries later in the chain are tried first.
 */
package com.yy.base.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableDecoder;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.heif.decoder.ByteBufferBitmapHeifDecoder;
import com.yy.base.imageloader.heif.decoder.HeifDownsampler;
import com.yy.base.imageloader.heif.decoder.StreamBitmapHeifDecoder;
import com.yy.base.imageloader.webpanim.decoder.AnimatedWebpBitmapDecoder;
import com.yy.base.imageloader.webpanim.decoder.ByteBufferAnimatedBitmapDecoder;
import com.yy.base.imageloader.webpanim.decoder.ByteBufferBitmapWebpDecoder;
import com.yy.base.imageloader.webpanim.decoder.ByteBufferWebpDecoder;
import com.yy.base.imageloader.webpanim.decoder.StreamAnimatedBitmapDecoder;
import com.yy.base.imageloader.webpanim.decoder.StreamBitmapWebpDecoder;
import com.yy.base.imageloader.webpanim.decoder.StreamWebpDecoder;
import com.yy.base.imageloader.webpanim.decoder.WebpDownsampler;
import com.yy.base.imageloader.webpanim.decoder.WebpDrawable;
import com.yy.base.imageloader.webpanim.decoder.WebpDrawableEncoder;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class GlideRegistry {

    /**
     * Every step reads RuntimeContext.sApplicationContext, so it must be set before this runs.
     * Because Glide.get returns one shared instance, each call prepends another full set of
     * decoders to the same registry.
     */
    public static void registry(ModelLoaderFactory<GlideUrl, InputStream> modelLoaderFactory) {
        final Resources resources = RuntimeContext.sApplicationContext.getResources();
        BitmapPool bitmapPool = Glide.get(RuntimeContext.sApplicationContext).getBitmapPool();
        ArrayPool arrayPool = Glide.get(RuntimeContext.sApplicationContext).getArrayPool();
        // Uses the registry's image header parsers, the display metrics and both pools. The static
        // WebP ByteBuffer and stream decoders below both wrap this one instance.
        WebpDownsampler webpDownsampler = new WebpDownsampler(
                Glide.get(RuntimeContext.sApplicationContext).getRegistry().getImageHeaderParsers(),
                resources.getDisplayMetrics(), bitmapPool, arrayPool);
        // This one decoder backs both animated-WebP Bitmap entries registered below, the
        // ByteBuffer one and the stream one.
        AnimatedWebpBitmapDecoder bitmapDecoder = new AnimatedWebpBitmapDecoder(arrayPool, bitmapPool);
        ByteBufferBitmapWebpDecoder byteBufferBitmapDecoder = new ByteBufferBitmapWebpDecoder(webpDownsampler);
        StreamBitmapWebpDecoder streamBitmapDecoder = new StreamBitmapWebpDecoder(webpDownsampler, arrayPool);

        // Also wrapped, together with the array pool, by the stream WebpDrawable decoder
        // registered below.
        ByteBufferWebpDecoder byteBufferWebpDecoder = new ByteBufferWebpDecoder(RuntimeContext.sApplicationContext, arrayPool, bitmapPool);

        // Built the same way as the WebP downsampler, and shared by the stream and ByteBuffer HEIF
        // Bitmap decoders.
        HeifDownsampler heifDownsampler = new HeifDownsampler(
                Glide.get(RuntimeContext.sApplicationContext).getRegistry().getImageHeaderParsers(),
                resources.getDisplayMetrics(), bitmapPool, arrayPool);
        StreamBitmapHeifDecoder streamBitmapHeifDecoder = new StreamBitmapHeifDecoder(heifDownsampler);
        ByteBufferBitmapHeifDecoder byteBufferBitmapHeifDecoder = new ByteBufferBitmapHeifDecoder(heifDownsampler);
        Registry registry = Glide.get(RuntimeContext.sApplicationContext).getRegistry();
        // replace drops Glide's existing GlideUrl-to-InputStream loaders, so network fetches for
        // GlideUrl go only through the given factory.
        if (modelLoaderFactory != null) {
            registry.replace(GlideUrl.class, InputStream.class, modelLoaderFactory);
        } else {
            // A missing factory crashes debuggable builds. In release builds nothing is replaced
            // and Glide's registered loaders stay.
            if (RuntimeContext.sIsDebuggable) {
                throw new RuntimeException("Glide network modelLoaderFactory is null");
            }
        }

        // Within one bucket and type pair, a later prepend wins. For InputStream to Bitmap, the
        // HEIF decoder added last is tried before the animated WebP one. For ByteBuffer to Bitmap,
        // the animated WebP decoder is tried before the HEIF one. WebpDrawableEncoder lets Glide
        // write WebpDrawable resources to its disk cache.
        registry
                //heif
                .prepend("Bitmap", ByteBuffer.class, Bitmap.class,
                        byteBufferBitmapHeifDecoder)
                //webp static
                .prepend("BitmapDrawable", ByteBuffer.class,
                        BitmapDrawable.class, new BitmapDrawableDecoder<>(resources, byteBufferBitmapDecoder))
                .prepend("BitmapDrawable", InputStream.class,
                        BitmapDrawable.class, new BitmapDrawableDecoder<>(resources, streamBitmapDecoder))

                //webp animation
                .prepend("Bitmap", ByteBuffer.class, Bitmap.class,
                        new ByteBufferAnimatedBitmapDecoder(bitmapDecoder))
                .prepend("Bitmap", InputStream.class, Bitmap.class,
                        new StreamAnimatedBitmapDecoder(bitmapDecoder))

                .prepend(ByteBuffer.class, WebpDrawable.class, byteBufferWebpDecoder)
                .prepend(InputStream.class, WebpDrawable.class, new StreamWebpDecoder(byteBufferWebpDecoder, arrayPool))
                .prepend(WebpDrawable.class, new WebpDrawableEncoder())
                .prepend("Bitmap", InputStream.class, Bitmap.class, streamBitmapHeifDecoder);
    }
}
