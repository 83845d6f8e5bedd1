/*
 * Loads images through Glide into RecycleImageView and other targets, and keeps the state of each
 * view's request in view tags. A load starts in a loadImage overload or a Builder, which stores an
 * ImageData under yy_image_data_id. loadImage(view, data) then rewrites the URL, moves to the main
 * thread, and loadImageInner cancels the previous request and hands off to the animated-WebP, GIF
 * or normal path in ImageLoaderType. Bitmap loads use a CustomTarget kept under yy_glide_target_id
 * so the next load can cancel it, and their results can go into a separate URL-keyed ImageCache.
 * recycle and recovery read the same tags to drop a view's drawable and later reload it; init
 * registers the model loader and sets pool sizes before the pools are lazily created.
 */
package com.yy.base.imageloader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.PerformanceData;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.customcache.ImageCache;
import com.yy.base.imageloader.customcache.YYLruBitmapPool;
import com.yy.base.imageloader.customcache.YYLruResourceCache;
import com.yy.base.imageloader.transform.BlurTransformation;
import com.yy.base.imageloader.transform.YYBitmapTransformation;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.logger.MLog;
import com.yy.base.logger.perf.PerfActionLog;
import com.yy.base.memoryrecycle.views.YYImageView;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.ResourceUtils;
import com.yy.base.utils.SdkVersionUtils;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.SystemUtils;
import com.yy.base.utils.URLUtils;
import com.yy.base.utils.YYFileUtils;
import com.yy.base.utils.YYImageUtils;
import com.yy.base.utils.filestorage.FileOperatorQ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 图片加载辅助类
 *
 */
public class ImageLoader {
  private static final String TAG = "ImageLoader";

  /**
   * Above API 20 (KITKAT_WATCH) this is 20 * 1024 * 1024 = 20,971,520 bytes, otherwise 10,485,760;
   * it is the starting value of sBitmapPoolSize, which init replaces only with a positive size.
   */
  private static final int MAX_BITMAP_POOL_SIZE =
      Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH
          ? 20 * 1024 * 1024
          : 10 * 1024 * 1024;
  /**
   * Same split as the bitmap pool: 20,971,520 bytes above API 20, 10,485,760 at or below; it seeds
   * sResourceCacheSize.
   */
  private static final int MAX_RESOURCE_BITMAP_POOL_SIZE =
      Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH
          ? 20 * 1024 * 1024
          : 10 * 1024 * 1024;

  /**
   * Debug logging of URLs in loadBitmapInner, recycle and recovery happens only when this is true
   * and the build is debuggable.
   */
  public static boolean sDebugSwitch = false;

  /**
   * sGlideCache and sBitmapPool are created on first access with the sizes current at that moment,
   * so later changes to the size fields do not resize an existing instance.
   */
  private static volatile YYLruResourceCache sGlideCache;
  private static volatile YYLruBitmapPool sBitmapPool;
  /**
   * A BitmapDrawable cache separate from Glide's caches, keyed either by the plain URL or by a
   * size-prefixed URL (see getCacheKey); the loadBitmap and preloadBitmap paths fill it.
   */
  private static volatile ImageCache sNormalCache;

  /**
   * 初始化
   */
  public static void init(
      int bitmapPoolSize,
      int memCacheSize,
      ModelLoaderFactory<GlideUrl, InputStream> modelLoaderFactory) {
    // The custom GlideUrl model loader factory is registered before anything else in init.
    GlideRegistry.registry(modelLoaderFactory);
    // A non-positive size keeps the API-dependent default, and a size only takes effect if it is
    // set before getBitmapPool or getResourceCache first runs, because both create their object
    // once.
    if (bitmapPoolSize > 0) {
      sBitmapPoolSize = bitmapPoolSize;
    }
    if (memCacheSize > 0) {
      sResourceCacheSize = memCacheSize;
    }
    // GifHandler and BigPicRecycler take an Application, so the recycle hooks are wired only when
    // the runtime context is one; otherwise neither handler is initialized.
    if (RuntimeContext.sApplicationContext instanceof Application) {
      // The recycler sends callbacks back into the private recycle and recovery methods, so the
      // handlers reuse this class's tag bookkeeping instead of keeping their own.
      IRecycler recycler =
          new IRecycler() {
            @Override
            public boolean recycle(RecycleImageView imageView) {
              return ImageLoader.recycle(imageView);
            }

            @Override
            public boolean recovery(RecycleImageView imageView) {
              return ImageLoader.recovery(imageView);
            }
          };
      GifHandler.init(((Application) RuntimeContext.sApplicationContext), recycler);
      BigPicRecycler.init(((Application) RuntimeContext.sApplicationContext), recycler);
    }
  }

  private static volatile boolean sLoadOrigin = false;
  /**
   * When false, recycle does nothing, and recovery and onImageDrawableUpdated remove the stored
   * ImageData from the view.
   */
  private static volatile boolean sRecycleImageViewOn = true;
  private static volatile boolean sBigImageAutoRecycle = true;
  /**
   * Passed to BigPicRecycler together with sBigImageAutoRecycle; it starts at 5.
   */
  private static volatile int sBigRecycleSizeMultiplier = 5;

  public static void updateSwitchs(
      boolean loadOrigin,
      boolean recycleImageViewOn,
      boolean bigImageAutoRecycle,
      int bigImageAutoRecycleSizeMultiplier) {
    sLoadOrigin = loadOrigin;
    sRecycleImageViewOn = recycleImageViewOn;
    sBigImageAutoRecycle = bigImageAutoRecycle;
    // A non-positive multiplier keeps the current value, so passing 0 leaves it at 5 (or at
    // whatever was last set).
    if (bigImageAutoRecycleSizeMultiplier > 0) {
      sBigRecycleSizeMultiplier = bigImageAutoRecycleSizeMultiplier;
    }
    // BigPicRecycler always receives the effective values, including a multiplier kept from an
    // earlier call.
    BigPicRecycler.updateParams(sBigImageAutoRecycle, sBigRecycleSizeMultiplier);
  }

  /**
   * Stays null until setExecutor receives a non-null executor; fillExecutor reads it when the
   * Glide builder is configured.
   */
  private static GlideExecutor sExecutor;

  public static void setExecutor(GlideExecutor executor) {
    if (executor != null) {
      sExecutor = executor;
    }
  }

  /**
   * Returns true only when both the builder and a stored executor exist, so the caller can tell
   * whether Glide's source executor was replaced or left at Glide's default.
   */
  public static boolean fillExecutor(GlideBuilder glideBuilder) {
    if (glideBuilder != null && sExecutor != null) {
      glideBuilder.setSourceExecutor(sExecutor);
      return true;
    }
    return false;
  }

  /**
   * 获取mBitmapPool，首次调用时创建
   */
  public static YYLruBitmapPool getBitmapPool() {
    // The first call fixes the pool size from sBitmapPoolSize; any init after that point no longer
    // affects the pool.
    if (sBitmapPool == null) {
      sBitmapPool = new YYLruBitmapPool(sBitmapPoolSize);
    }
    return sBitmapPool;
  }

  /**
   * 获取mGlideCache，首次调用时创建
   */
  public static YYLruResourceCache getResourceCache() {
    if (sGlideCache == null) {
      sGlideCache = new YYLruResourceCache(sResourceCacheSize);
    }
    return sGlideCache;
  }

  /**
   * Created on first use over the application context; all add, get and remove cache methods go
   * through this getter or read sNormalCache directly.
   */
  private static ImageCache getYYImageCache() {
    if (sNormalCache == null) {
      sNormalCache = new ImageCache(RuntimeContext.sApplicationContext);
    }
    return sNormalCache;
  }

  public static void preloadImage(Context context, String url) {
    preloadImage(context, url, 0, 0);
  }

  /**
   * Warms Glide's caches for a URL without a view; an empty URL or a null context does nothing.
   */
  public static void preloadImage(Context context, String url, int width, int height) {
    if (context == null || StringUtils.isEmpty(url)) {
      return;
    }
    // A non-positive width or height becomes Target.SIZE_ORIGINAL, so preloadImage(ctx, url) asks
    // Glide to decode at full size.
    if (width <= 0) {
      width = Target.SIZE_ORIGINAL;
    }

    if (height <= 0) {
      height = Target.SIZE_ORIGINAL;
    }
    // The URL is rewritten with a null view, so no view-specific transform is applied.
    url = ImageLoaderBackUrl.urlTransform(null, url);
    // In debuggable builds with this setting flag on, a non-empty backup URL replaces the
    // rewritten one; the same switch appears in every URL-rewriting path of this class.
    if (RuntimeContext.sIsDebuggable
        && SettingFlags.getBoolean("DEBUGOOS_USE_WANGSU", false)) {
      String backUrl = ImageLoaderBackUrl.getBackupUrl(url);
      if (StringUtils.isNotEmpty(backUrl)) {
        url = backUrl;
      }
    }
    MLog.debug("preloadImage", "preload url: %s , width: %d, height: %d", url, width, height);
    // Animated WebP is preloaded with Glide's default type; a GIF URL is preloaded as a GIF
    // except on a low-end phone (PHONE_LOW), so there it falls through and is preloaded as a
    // static bitmap.
    if (ImageUtil.isWebPAnim(url)) {
      Glide.with(context)
          .load(url)
          .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
          .preload(width, height);
    } else if (RuntimeContext.getPhoneType() != RuntimeContext.PHONE_LOW
        && ImageUtil.isGifUrl(url)) {
      Glide.with(context).asGif().load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
          .preload(width, height);
    } else {
      Glide.with(context).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
          .preload(width, height);
    }
  }

  /**
   * 默认设置的是25
   *
   * @param v
   * @param url
   */
  public static boolean loadBlurImage(
      final RecycleImageView v, final String url, int placeholderId) {
    // Blur radius 25 is the default every blur helper here uses.
    return loadBlurImageRadius(v, url, 25, placeholderId);
  }

  /**
   * 按指定半径加载模糊图
   *
   * @param v
   * @param url
   */
  public static boolean loadBlurImageRadius(
      final RecycleImageView v, final String url, int radius, int placeholderId) {
    // resetData reuses or creates the ImageData on the view tag with originUrl set to url; the
    // blur callbacks compare against originUrl and drop their result if the view has since been
    // given another URL.
    ImageData imageData = Builder.resetData(v, url);
    Drawable drawable = null;
    if (placeholderId > 0) {
      drawable = ResourceUtils.getDrawable(placeholderId);
    }
    // The blur URL and the clear URL are the same, and checkMajorLoadSuccess is false, so the
    // blurred bitmap is shown whenever the view still belongs to this URL.
    loadBlur(v, imageData, url, url, drawable, radius, false);
    // This method always returns false, whether or not the load later succeeds.
    return false;
  }

  public static void loadBlurImageByBlurPlaceholder(
      final RecycleImageView v, final String clearUrl, byte[] blurByte) {
    // loadBlurImage always returns false, so the blur decoded from blurByte is also started; it
    // passes checkMajorLoadSuccess true and is dropped if the URL blur has already set
    // loadSuccess.
    if (!loadBlurImage(v, clearUrl, 0)) {
      loadBlur(v, Builder.check(v), blurByte, clearUrl, 25, true);
    }
  }

  public static void loadImageByBlurPlaceholder(
      final RecycleImageView v,
      final String clearUrl,
      byte[] blurByte,
      int width,
      int height) {
    // The size check is done here on the clear URL; the blur helper repeats it on the same URL.
    checkUrlSize(clearUrl);
    // The main load runs first; Builder.obtain resets the view's ImageData, so Builder.check(v)
    // below returns that same instance, with originUrl equal to clearUrl.
    Builder.obtain(v, clearUrl).override(width, height).load();
    // Non-http sources, such as local files, get no blur placeholder.
    if (!YYImageUtils.isHttpRequest(clearUrl)) {
      MLog.debug(TAG, "loadImageByBlurPlaceholder url: %s is not http, no need load blur placeholder");
      return;
    }
    // A null or empty byte array skips the blur step, leaving only the main load.
    if (blurByte != null && blurByte.length > 0) {
      // With checkMajorLoadSuccess true, the blurred bitmap is applied only if
      // imageData.loadSuccess is still false when it arrives.
      loadBlur(v, Builder.check(v), blurByte, clearUrl, 25, true);
    }
  }

  public static void loadImageByBlurPlaceholder(
      final RecycleImageView v,
      final String clearUrl,
      String blurUrl,
      int width,
      int height) {
    // Same order as the byte-array overload: the main load resets the tag data first, then the
    // blur request reuses it.
    Builder.obtain(v, clearUrl).override(width, height).load();
    if (!YYImageUtils.isHttpRequest(clearUrl)) {
      MLog.debug(TAG, "loadImageByBlurPlaceholder url: %s is not http, no need load blur placeholder");
      return;
    }
    // No placeholder drawable is passed, so the view keeps whatever the main load has already
    // shown.
    loadBlur(v, Builder.check(v), blurUrl, clearUrl, null, 25, true);
  }

  public static void loadImageByBlurPlaceholder(
          final RecycleImageView v,
          final String clearUrl,
          String blurUrl,
          int width,
          int height,
          @Nullable ImageLoadListener listener) {
    // The listener goes only to the blur request; the main load started here gets none.
    Builder.obtain(v, clearUrl).override(width, height).load();
    if (!YYImageUtils.isHttpRequest(clearUrl)) {
      MLog.debug(TAG, "loadImageByBlurPlaceholder url: %s is not http, no need load blur placeholder");
      return;
    }
    loadBlur(v, Builder.check(v), blurUrl, clearUrl, null, 25, true, listener);
  }

  /**
   * Decodes a blurred bitmap from raw bytes on a YYTaskExecutor worker into a CustomTarget at
   * Glide's default size. The bitmap is applied only while the view's ImageData still belongs to
   * clearUrl.
   */
  private static void loadBlur(
      final RecycleImageView v,
      final ImageData imageData,
      byte[] blurByte,
      String clearUrl,
      int radius,
      boolean checkMajorLoadSuccess) {
    checkUrlSize(clearUrl);
    YYTaskExecutor.execute(
        () -> {
          try {
            // The request uses the view's context, not the application context as loadImageInner
            // does.
            Glide.with(v.getContext())
                .asBitmap()
                .optionalTransform(new BlurTransformation(radius))
                .load(blurByte)
                .into(
                    new CustomTarget<Bitmap>() {
                      @Override
                      public void onResourceReady(
                          @NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // All three must hold: the ImageData exists, originUrl still equals
                        // clearUrl (the view was not reused), and not (checkMajorLoadSuccess and
                        // loadSuccess); for example, check true with loadSuccess true skips the
                        // bitmap.
                        if (imageData != null
                            && StringUtils.equal(clearUrl, imageData.originUrl)
                            && !(checkMajorLoadSuccess && imageData.loadSuccess)) {
                          // Setting loadSuccess here stops any later blur that passes
                          // checkMajorLoadSuccess true from replacing this bitmap.
                          imageData.loadSuccess = true;
                          v.setImageBitmap(resource);
                        }
                      }

                      // The target keeps no reference to the bitmap, so there is nothing to
                      // release when Glide clears it.
                      @Override
                      public void onLoadCleared(@Nullable Drawable placeholder) {

                      }
                    });
          } catch (Exception e) {
            // Exceptions while building the request on the worker thread are logged and not
            // rethrown, so the caller never sees them.
            MLog.error(TAG, "loadBlur error", e);
          }
        });
  }

  /**
   * Loads a blurred bitmap from blurUrl with submit(), so there is no target and the result
   * arrives only through the RequestListener. The view is updated on the main thread, guarded by
   * the same originUrl and loadSuccess checks as the byte-array version.
   */
  private static void loadBlur(
      final RecycleImageView v,
      final ImageData imageData,
      final String blurUrl,
      final String clearUrl,
      @Nullable Drawable drawable,
      int radius,
      boolean checkMajorLoadSuccess,
      @Nullable ImageLoadListener listener) {
    checkUrlSize(blurUrl);
    // The blur URL goes through the same rewrite and debug backup swap as the main loads.
    String lastUrl = ImageLoaderBackUrl.urlTransform(null, blurUrl);
    if (RuntimeContext.sIsDebuggable
        && SettingFlags.getBoolean("DEBUGOOS_USE_WANGSU", false)) {
      String backUrl = ImageLoaderBackUrl.getBackupUrl(lastUrl);
      if (StringUtils.isNotEmpty(backUrl)) {
        lastUrl = backUrl;
      }
    }
    // An effectively final copy of the rewritten URL for the log inside the listener.
    final String finalUrl = lastUrl;
    // Glide.with(v) binds the request to the lifecycle of the view's host.
    Glide.with(v)
        .asBitmap()
        .load(lastUrl)
        .optionalTransform(new BlurTransformation(radius))
        .placeholder(drawable)
        // Both callbacks return true, marking the event as handled by this listener.
        .listener(new RequestListener<Bitmap>() {
          @Override
          public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            // Failures are logged under the caller's blurUrl, not the rewritten one, and then
            // forwarded to the caller.
            MLog.error(TAG, "loadBlur:" + blurUrl + " error", e);
            if (listener != null) {
              listener.onLoadFailed(e);
            }
            return true;
          }

          @Override
          public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            // The caller's listener is told before the null or recycled check, so it may receive a
            // bitmap that is never shown; isFromMemoryCache is passed as !isFirstResource.
            if (listener != null) {
              listener.onResourceReady(resource, !isFirstResource, dataSource);
            }
            // A null or recycled bitmap is never put into the view.
            if (resource == null || resource.isRecycled()) {
              MLog.warn(TAG, "loadBlur onResourceReady resource is null or recycled");
              return true;
            }
            MLog.debug(
                "preloadImage",
                "loadBlur finish url: %s, dataSource: %s",
                finalUrl,
                dataSource.name());
            // submit() requests deliver their listener callbacks off the view's main thread, so
            // setting the bitmap is posted to it.
            YYTaskExecutor.postToMainThread(
                () -> {
                  // Same guard as the byte-array path: the view must still belong to clearUrl, and
                  // a true checkMajorLoadSuccess blocks the update once loadSuccess is set.
                  if (imageData != null
                      && StringUtils.equal(imageData.originUrl, clearUrl)
                      && !(checkMajorLoadSuccess && imageData.loadSuccess)) {
                    imageData.loadSuccess = true;
                    v.setImageBitmap(resource);
                  }
                });
            return true;
          }
        }).submit();
  }

  /**
   * Runs only in debuggable builds: it logs an error with a RuntimeException (to capture the
   * stack) when a URL accepted by URLUtils.isOurHostByUrl lacks a "resize," segment. It never
   * throws and never changes the URL.
   */
  private static void checkUrlSize(String url) {
    if (RuntimeContext.sIsDebuggable
        && StringUtils.isNotEmpty(url)
        && URLUtils.isOurHostByUrl(url)
        && !url.contains("resize,")) {
      MLog.error("图片加载违规", new RuntimeException("需要拼接尺寸：" + url));
    }
  }

  /**
   * Same as the listener overload of loadBlur but without a listener: failures are only logged,
   * and the guarded view update is posted to the main thread.
   */
  private static void loadBlur(
      final RecycleImageView v,
      final ImageData imageData,
      final String blurUrl,
      final String clearUrl,
      @Nullable Drawable drawable,
      int radius,
      boolean checkMajorLoadSuccess) {
    checkUrlSize(blurUrl);
    String lastUrl = ImageLoaderBackUrl.urlTransform(null, blurUrl);
    if (RuntimeContext.sIsDebuggable
        && SettingFlags.getBoolean("DEBUGOOS_USE_WANGSU", false)) {
      String backUrl = ImageLoaderBackUrl.getBackupUrl(lastUrl);
      if (StringUtils.isNotEmpty(backUrl)) {
        lastUrl = backUrl;
      }
    }
    final String finalUrl = lastUrl;
    Glide.with(v)
        .asBitmap()
        .load(lastUrl)
        .optionalTransform(new BlurTransformation(radius))
        .placeholder(drawable)
        .listener(new RequestListener<Bitmap>() {
          @Override
          public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            MLog.error(TAG, "loadBlur:" + blurUrl + " error", e);
            return true;
          }

          @Override
          public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            if (resource == null || resource.isRecycled()) {
              MLog.warn(TAG, "loadBlur onResourceReady resource is null or recycled");
              return true;
            }
            MLog.debug(
                "preloadImage",
                "loadBlur finish url: %s, dataSource: %s",
                finalUrl,
                dataSource.name());
            YYTaskExecutor.postToMainThread(
                () -> {
                  if (imageData != null
                      && StringUtils.equal(imageData.originUrl, clearUrl)
                      && !(checkMajorLoadSuccess && imageData.loadSuccess)) {
                    imageData.loadSuccess = true;
                    v.setImageBitmap(resource);
                  }
                });
            return true;
          }

        }).submit();
  }

  /**
   * 只加载占位图
   *
   * @param recycleImageView UI控件
   * @param placeholderId 占位图片ID
   */
  public static void loadImage(RecycleImageView recycleImageView, int placeholderId) {
    // The placeholder id is also passed as the error id by the three-argument overload.
    loadImage(recycleImageView, null, placeholderId);
  }

  /**
   * 加载图片，不设置占位图
   *
   * @param recycleImageView UI控件
   * @param imageUrl 图片地址
   */
  public static void loadImage(RecycleImageView recycleImageView, String imageUrl) {
    // -1 means no placeholder or error image, because loadImageInner uses ids only when they are
    // greater than 0.
    loadImage(recycleImageView, imageUrl, ImageData.INVALID_ID);
  }

  /**
   * 加载图片
   *
   * @param recycleImageView UI控件
   * @param imageUrl 图片地址
   * @param placeholderId 占位图片Id，同时作为失败图
   */
  public static void loadImage(
      RecycleImageView recycleImageView, String imageUrl, int placeholderId) {
    // The same id serves as placeholder and error image.
    loadImage(recycleImageView, imageUrl, placeholderId, placeholderId);
  }

  public static void loadImage(
      RecycleImageView recycleImageView, String url, int placeholderId, boolean crossFade) {
    // The thumbnail and both drawables are null, and the crossFade flag goes through to
    // ImageData.crossFade.
    loadImage(
        recycleImageView,
        url,
        null,
        placeholderId,
        placeholderId,
        null,
        null,
        crossFade,
        null);
  }

  /**
   * 加载图片，指定占位图和失败图
   *
   * @param recycleImageView
   * @param imageUrl 图片地址
   * @param placeholderId 占位图片Id
   * @param errorId 失败图片Id
   */
  public static void loadImage(
      RecycleImageView recycleImageView, String imageUrl, int placeholderId, int errorId) {
    loadImage(recycleImageView, imageUrl, placeholderId, errorId, null);
  }

  public static void loadImage(
      RecycleImageView recycleImageView,
      String imageUrl,
      int placeholderId,
      int errorId,
      ImageLoadListener listener) {
    // No thumbnail and no drawables; the listener is kept on ImageData.listener.
    loadImage(
        recycleImageView, imageUrl, null, placeholderId, errorId, null, null, listener);
  }

  public static void loadImage(
      RecycleImageView recycleImageView,
      String imageUrl,
      String thumbnailUrl,
      int placeholderId,
      int errorId,
      ImageLoadListener listener) {
    // The thumbnail URL is passed as the thumbnail object stored on ImageData.
    loadImage(
        recycleImageView,
        imageUrl,
        thumbnailUrl,
        placeholderId,
        errorId,
        null,
        null,
        listener);
  }

  public static void loadImage(
      RecycleImageView recycleImageView, String imageUrl, Drawable placeholder) {
    // Ids of -1 mean only the given drawable acts as placeholder.
    loadImage(recycleImageView, imageUrl, null, ImageData.INVALID_ID, ImageData.INVALID_ID, placeholder, null, null);
  }

  public static void loadImage(
      RecycleImageView recycleImageView,
      String url,
      Drawable placeholder,
      Drawable error,
      ImageLoadListener listener) {
    // A debug-only warning for URLs without "resize," when the channel id is empty or the URL
    // contains "/uurl/"; the load below runs either way.
    if (RuntimeContext.sIsDebuggable
        && StringUtils.isNotEmpty(url)
        && !url.contains("resize,")
        && (StringUtils.isEmpty(RuntimeContext.getChannelId())
            || url.contains("/uurl/"))) {
      MLog.error("Waring", "请注意，加载的图片没有拼接尺寸，请参考以下用法：ImageLoader.loadImage(ivhead, newData.getIconUrl()"
              + " + YYImageUtils).getThumbSmall());");
    }
    loadImage(recycleImageView, url, null, ImageData.INVALID_ID, ImageData.INVALID_ID, placeholder, error, listener);
  }

  public static void loadImage(
      RecycleImageView recycleImageView,
      String url,
      Object thumbnail,
      Drawable placeholder,
      Drawable error,
      ImageLoadListener listener) {
    // Any object may be passed as thumbnail; ImageLoaderType loads it as the request's thumbnail.
    loadImage(recycleImageView, url, thumbnail, ImageData.INVALID_ID, ImageData.INVALID_ID, placeholder, error, listener);
  }

  /**
   * 取消该控件上的Glide请求
   *
   * @param recycleImageView
   */
  public static void clear(RecycleImageView recycleImageView) {
    // The request is cleared through the application-level RequestManager, and any Throwable is
    // printed instead of being propagated.
    try {
      Glide.with(RuntimeContext.sApplicationContext).clear(recycleImageView);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  public static void clear(@Nullable Target<?> target) {
    try {
      // Same error handling as clear(view); a null target goes straight to Glide.
      Glide.with(RuntimeContext.sApplicationContext).clear(target);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /** 清除disk */
  public static void clearDiskCache() {
    // Glide requires clearDiskCache to run off the main thread, so it goes to a worker.
    YYTaskExecutor.execute(
        () -> {
          Glide.get(RuntimeContext.sApplicationContext).clearDiskCache();
        });
  }

  /**
   * Loads a Uri straight into a YYImageView with center-crop at the given size, using the caller's
   * context. It skips ImageData, tags and cancellation of an earlier request, so recycle and
   * recovery know nothing about this load.
   */
  public static void loadImage(
      Context context,
      int imageWidth,
      int imageHeight,
      final Drawable placeholder,
      final YYImageView imageView,
      final Uri uri) {
    // The perf log entry is added only when the env settings screen is enabled.
    if (SystemUtils.isShowEnvSetting()) {
      PerfActionLog.add("ImageLoader_loadImage：%s", uri);
    }
    Glide.with(context)
        .load(uri)
        .placeholder(placeholder)
        .override(imageWidth, imageHeight)
        .priority(Priority.NORMAL)
        .centerCrop()
        .into(imageView);
  }

  private static void loadImage(
      RecycleImageView recycleImageView,
      String imageUrl,
      Object thumbnail,
      int placeholderId,
      int errorId,
      Drawable placeholder,
      Drawable error,
      ImageLoadListener listener) {
    // Every public overload passes through here with crossFade false, except the one that takes
    // crossFade directly.
    loadImage(
        recycleImageView,
        imageUrl,
        thumbnail,
        placeholderId,
        errorId,
        placeholder,
        error,
        false,
        listener);
  }

  private static void loadImage(
      RecycleImageView recycleImageView,
      String imageUrl,
      Object thumbnail,
      int placeholderId,
      int errorId,
      Drawable placeholder,
      Drawable error,
      boolean crossFade,
      ImageLoadListener listener) {
    // A null view, or one without a context, makes the call do nothing.
    if (recycleImageView == null || recycleImageView.getContext() == null) {
      return;
    }
    if (SystemUtils.isShowEnvSetting()) {
      PerfActionLog.add("ImageLoader_loadImage：%s", imageUrl);
    }
    // obtain resets the view's ImageData. Error id and drawables are set next, and
    // setSizeMultiplier(-1f) replaces the default of 0.85 or 1 before load() goes to
    // loadImage(view, data).
    Builder.obtain(recycleImageView, imageUrl, placeholderId)
        .thumbnail(thumbnail)
        .error(errorId)
        .error(error)
        .placeholder(placeholder)
        .setSizeMultiplier(-1f)
        .setCrossFade(crossFade)
        .setListener(listener)
        .load();
  }

  /**
   * The central entry for ImageData loads: it appends the YYImageUtils.getThumb suffix to url,
   * rewrites it with the view, optionally checks its size and swaps in a backup, then runs
   * loadImageInner on the main thread. originUrl is left untouched, so the blur guards still
   * compare against the caller's URL.
   */
  public static void loadImage(final RecycleImageView imageView, final ImageData imageData) {
    if (imageData == null || imageView == null) {
      return;
    }
    // data.url is read before it is rewritten; Builder sets it equal to originUrl.
    String originUrl = imageData.url;
    imageData.url =
        ImageLoaderBackUrl.urlTransform(
            imageView, originUrl + YYImageUtils.getThumb(imageView, false, originUrl));
    // recovery clears needCheckUrl, so reloading a recycled view skips the debug size warning.
    if (imageData.needCheckUrl) {
      checkUrlSize(imageData.url);
    }
    // Holds the URL from before the backup swap, so the log shows which URL was replaced.
    String useTestUrl = imageData.url;
    if (RuntimeContext.sIsDebuggable
        && SettingFlags.getBoolean("DEBUGOOS_USE_WANGSU", false)) {
      String backUrl = ImageLoaderBackUrl.getBackupUrl(imageData.url);
      if (StringUtils.isNotEmpty(backUrl)) {
        imageData.url = backUrl;
        MLog.debug(TAG, "useBackupUrl test %s", useTestUrl);
      }
    }
    // Glide requests and view updates must run on the main thread, so calls from other threads are
    // posted there.
    if (!YYTaskExecutor.isMainThread()) {
      YYTaskExecutor.postToMainThread(
          () -> {
            loadImageInner(imageView, imageData);
          });
    } else {
      loadImageInner(imageView, imageData);
    }
  }

  /** 以九图作为背景占位加载图片，加载成功后去掉背景 */
  public static void loadCorpImageWithNineBg(
      final RecycleImageView recycleImageView, String url, final int placeholderNinePngId) {
    loadCorpImageWithNineBg(recycleImageView, url, placeholderNinePngId, true);
  }

  /** 以九图作为背景占位加载图片，加载成功后去掉背景 */
  public static void loadCorpImageWithNineBg(
      final RecycleImageView recycleImageView,
      String url,
      final int placeholderNinePngId,
      boolean ani) {
    // A null view makes the call do nothing.
    if (recycleImageView == null) {
      return;
    }
    // The nine-patch is set as the background before the load, so it shows behind the image until
    // the listener below removes it on success; a failure sets it again.
    recycleImageView.setBackgroundResource(placeholderNinePngId);
    Builder builder = Builder.obtain(recycleImageView, url);
    // This listener replaces any listener on the fresh ImageData from Builder.obtain.
    builder.setListener(new ImageLoadListener() {

      @Override
      public void onLoadFailed(Exception e) {
        if (recycleImageView != null) {
          recycleImageView.setBackgroundResource(placeholderNinePngId);
        }
      }

      @Override
      public void onResourceReady(Object resource, boolean isFromMemoryCache, DataSource dataSource) {
        if (recycleImageView != null) {
          recycleImageView.setBackgroundDrawable(null);
        }
      }
    });
    // The ani flag is stored as ImageData.anim before load() starts the request.
    builder.anim(ani);
    builder.load();
  }

  protected static void loadImageInner(RecycleImageView imageView, ImageData imageData) {
    // Defaults for a first attempt: retry 0, memory cache on, size multiplier -1f, primary URL,
    // and a fresh monitor index.
    loadImageInner(imageView, imageData, 0, true, -1f, false, generateIndex());
  }

  protected static void loadImageInner(
      @NonNull RecycleImageView imageView,
      @NonNull ImageData imageData,
      int retryTime,
      boolean useMemCache,
      float sizeMultiplier,
      boolean useBackUpUrl,
      int index) {
    // An empty primary URL becomes null; for backup attempts imageData.url is left as it is.
    if (!useBackUpUrl && imageData.url != null && imageData.url.length() == 0) {
      imageData.url = null;
    }
    // Retries with useBackUpUrl load backUrl, and all other calls load url.
    String useUrl = useBackUpUrl ? imageData.backUrl : imageData.url;
    // This branch runs when the URL is empty and the "imageemptyurl2" flag (default true) or gray
    // mode is on. It cancels the old request and shows the first of placeholder drawable,
    // placeholder id, error drawable, error id, or null. With the flag off and gray off, an empty
    // URL goes on to Glide.
    if (StringUtils.isEmpty(useUrl)
        && (SettingFlags.getBoolean("imageemptyurl2", true)
            || RuntimeContext.isInGray())) {
      clearHeadRequest(imageView);

      if (imageData.placeholderDrawable != null) {
        imageView.setImageDrawable(imageData.placeholderDrawable);
      } else if (imageData.placeholderId > 0) {
        imageView.setImageResource(imageData.placeholderId);
      } else if (imageData.errorDrawable != null) {
        imageView.setImageDrawable(imageData.errorDrawable);
      } else if (imageData.errorId > 0) {
        imageView.setImageResource(imageData.errorId);
      } else {
        imageView.setImageDrawable(null);
      }
      return;
    }

    // A missing dimension is filled only when both layout dimensions are positive, and then both
    // are replaced: width -1 with a 120x80 layout becomes 120x80, while MATCH_PARENT (-1) or
    // WRAP_CONTENT (-2) layouts leave it as it is.
    if ((!ImageUtil.isValidDimension(imageData.width) || !ImageUtil.isValidDimension(imageData.height))
        && imageView.getLayoutParams() != null
        && imageView.getLayoutParams().width > 0
        && imageView.getLayoutParams().height > 0) {
      imageData.width = imageView.getLayoutParams().width;
      imageData.height = imageView.getLayoutParams().height;
    }

    // A destroyed Activity stops the load; a live Activity context is replaced by the application
    // context, so cancellation depends on clearHeadRequest and the tags, not on the Activity's
    // lifecycle.
    Context context = imageView.getContext();
    if (context instanceof Activity) {
      if (((Activity) context).isDestroyed()) {
        return;
      }
      context = RuntimeContext.sApplicationContext;
    }

    // Debuggable builds always log the URL; release builds log only in gray mode when the log
    // level allows info.
    if (RuntimeContext.sIsDebuggable) {
      MLog.debug(TAG, "url:" + useUrl);
    } else if (RuntimeContext.isInGray() && MLog.isLogLevelBlowInfo()) {
      MLog.info(TAG, "load url:%s!", useUrl);
    }

    // The previous request on this view is cancelled before a new one starts, so a late result for
    // an old URL cannot overwrite the new one.
    clearHeadRequest(imageView);

    if (SystemUtils.isShowEnvSetting()) {
      PerfActionLog.add("ImageLoader_loadImage：%s", useUrl);
    }
    // Animated WebP is checked first. The GIF path needs enableGif and either (not a low-end phone
    // and asGif) or a GIF URL, so a GIF URL is treated as GIF even on a low-end phone. Only the
    // normal path gets the retry count, the backup flag and hiidoMonitor.
    if (ImageUtil.isWebPAnim(useUrl)) {
      ImageLoaderType.loadWebPAnim(
          context, useUrl, imageView, imageData, useMemCache, index, sMonitor);
    } else if (imageData.enableGif
        && ((RuntimeContext.getPhoneType() != RuntimeContext.PHONE_LOW
                && imageData.asGif)
            || ImageUtil.isGifUrl(useUrl))) {
      ImageLoaderType.loadGifAnim(
          context, useUrl, imageView, imageData, useMemCache, sizeMultiplier, index, sMonitor);
    } else {
      ImageLoaderType.loadNormalImage(
          context,
          useUrl,
          imageView,
          imageData,
          useMemCache,
          retryTime,
          useBackUpUrl,
          index,
          sMonitor,
          hiidoMonitor);
    }
    // The ImageData goes onto the tag after the load is dispatched, with canRecycle set to true,
    // which makes the view eligible for recycle.
    setImageDataToTag(imageView, imageData);
  }

  private static String getCacheKey(String url) {
    // The plain key is the URL itself, so cache calls without an ImageConfig all share one entry
    // per URL.
    return url;
  }

  private static String getCacheKey(String url, int width, int height) {
    // With width 100 and height 200, URL u gives the key "#W100#H200u"; a null or empty URL is
    // returned as it is.
    return StringUtils.isEmpty(url) ? url : "#W" + width + "#H" + height + url;
  }

  /**
   * 把图片加入到内存缓存中
   *
   * @param url
   * @param bitmap
   */
  public static boolean addBitmapToCache(String url, BitmapDrawable bitmap) {
    // An empty URL returns false; otherwise the result is true, with the bitmap stored under the
    // plain URL key.
    if (StringUtils.isEmpty(url)) {
      return false;
    }
    ImageCache cache = getYYImageCache();
    if (cache != null) {
      cache.addBitmapToCache(getCacheKey(url), bitmap);
    }
    return true;
  }

  /**
   * The ImageConfig decides the key: with one, the key carries the config's precision width and
   * height, so the same config must be used later to get or remove the entry.
   */
  public static boolean addBitmapToCache(
      String url, BitmapDrawable bitmap, ImageConfig imageConfig) {
    if (StringUtils.isEmpty(url)) {
      return false;
    }
    ImageCache cache = getYYImageCache();
    if (cache != null) {
      if (imageConfig == null) {
        cache.addBitmapToCache(getCacheKey(url), bitmap);
      } else {
        cache.addBitmapToCache(
            getCacheKey(
                url,
                imageConfig.getImagePrecision().getWidth(),
                imageConfig.getImagePrecision().getHeight()),
            bitmap);
      }
    }
    return true;
  }

  /**
   * Removal uses the same key choice as addBitmapToCache; an empty URL does nothing.
   */
  public static void removeBitmapFromCache(String imageUrl, ImageConfig imageConfig) {
    if (StringUtils.isEmpty(imageUrl)) {
      return;
    }
    ImageCache cache = getYYImageCache();
    if (cache != null) {
      if (imageConfig == null) {
        cache.removeBitmapFromCache(getCacheKey(imageUrl));

      } else {
        cache.removeBitmapFromCache(
            getCacheKey(
                imageUrl,
                imageConfig.getImagePrecision().getWidth(),
                imageConfig.getImagePrecision().getHeight()));
      }
    }
  }

  /**
   * 获取BitmapDrawable
   *
   * @param url
   * @return BitmapDrawable
   */
  @Nullable
  public static BitmapDrawable getBitmapFromCache(String url) {
    return getBitmapFromCache(url, null);
  }

  /**
   * Looks only in the memory part of ImageCache and returns null for an empty URL or a miss; a
   * config gives the size-prefixed key.
   */
  public static BitmapDrawable getBitmapFromCache(String url, @Nullable ImageConfig imageConfig) {
    if (StringUtils.isEmpty(url)) {
      return null;
    }

    BitmapDrawable result = null;
    ImageCache cache = getYYImageCache();
    if (cache != null) {
      if (imageConfig == null) {
        result = cache.getBitmapFromMemCache(getCacheKey(url));
      } else {
        result =
            cache.getBitmapFromMemCache(
                getCacheKey(
                    url,
                    imageConfig.getImagePrecision().getWidth(),
                    imageConfig.getImagePrecision().getHeight()));
      }
    }
    return result;
  }

  public static void removeBitmapFromCache(String url) {
    // Removes only the entry stored without an ImageConfig.
    removeBitmapFromCache(url, null);
  }

  /** 以默认最大尺寸加载Bitmap */
  public static void loadBitmap(
      Context context, String url, BitmapLoadListener bitmapLoadListener) {
    // Uses 85% of the full-image config size as the limit, without skipping caches.
    loadBitmap(
        context,
        url,
        bitmapLoadListener,
        getDefaultMaxWidth(),
        getDefaultMaxHeight(),
        false);
  }

  public static void pauseRequests() {
    // Only the application-level RequestManager is paused; requests started with an Activity or
    // view context are not affected.
    Glide.with(RuntimeContext.sApplicationContext).pauseRequests();
  }

  public static void resumeRequests() {
    Glide.with(RuntimeContext.sApplicationContext).resumeRequests();
  }

  /**
   * Runs on the main thread and loads a bitmap into a CustomTarget limited to the max size. It
   * reports to the caller's BitmapLoadListener and the monitor, and when a view is given it stores
   * the target under yy_glide_target_id so clearHeadRequest can cancel it.
   */
  private static void loadBitmapInner(
      Context context,
      RecycleImageView recycleImageView,
      String url,
      final BitmapLoadListener bitmapLoadListener,
      int maxWidth,
      int maxHeight,
      boolean skipMemCache,
      boolean diskCacheStrategyNone,
      DecodeFormat decodeFormat,
      YYBitmapTransformation... transforms) {
    // The URL is rewritten with the view, which is null when called from the public loadBitmap
    // overloads.
    url = ImageLoaderBackUrl.urlTransform(recycleImageView, url);
    // The view's context, when present, takes precedence over the context passed in.
    if (recycleImageView != null && recycleImageView.getContext() != null) {
      context = recycleImageView.getContext();
    }
    // A destroyed Activity stops the load, and a live one is replaced by the application context.
    if (context instanceof Activity) {
      if (((Activity) context).isDestroyed()) {
        return;
      }
      context = RuntimeContext.sApplicationContext;
    }
    if (context == null) {
      return;
    }

    if (RuntimeContext.sIsDebuggable) {
      if (sDebugSwitch && MLog.isLogLevelBlowInfo()) {
        MLog.info(TAG, "url:" + url);
      }
    }
    if (SystemUtils.isShowEnvSetting()) {
      PerfActionLog.add("ImageLoader_loadBitmap：%s", url);
    }

    // A request still pending on the same view is cancelled first; with a null view this does
    // nothing.
    clearHeadRequest(recycleImageView);

    // Invalid limits become SIZE_ORIGINAL, so that side is not limited.
    int finalMaxWidth = ImageUtil.isValidDimension(maxWidth) ? maxWidth : Target.SIZE_ORIGINAL;
    int finalMaxHeight = ImageUtil.isValidDimension(maxHeight) ? maxHeight : Target.SIZE_ORIGINAL;
    final String finalUrl = url;
    // A weak reference keeps a pending target from holding the view in memory.
    final WeakReference<RecycleImageView> imageViewRef = new WeakReference<>(recycleImageView);
    final IMonitor monitor = sMonitor;
    // The index ties onStart, onSuccess, onError and onClear for this one request together in the
    // monitor.
    final int index = generateIndex();
    if (monitor != null && StringUtils.isNotEmpty(url)) {
      monitor.onStart(index, false, url, maxWidth, maxHeight);
    }
    // Each callback first clears the target tag on the view, so clearHeadRequest will not later
    // clear a request that has already finished.
    CustomTarget<Bitmap> target =
        new CustomTarget<Bitmap>(finalMaxWidth, finalMaxHeight) {
          @Override
          public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            RecycleImageView imageView = imageViewRef.get();
            if (imageView != null) {
              imageView.setTag(R.id.yy_glide_target_id, null);
            }
            if (bitmapLoadListener != null) {
              bitmapLoadListener.onResourceReady(resource);
            }
            // checkBitmapSize returns the size reported to the monitor.
            int size = ImageUtil.checkBitmapSize(resource, finalUrl);
            if (monitor != null && StringUtils.isNotEmpty(finalUrl)) {
              monitor.onSuccess(index, finalUrl, size, false, null, null);
            }
          }

          @Override
          public void onLoadCleared(@Nullable Drawable placeholder) {
            RecycleImageView imageView = imageViewRef.get();
            if (imageView != null) {
              imageView.setTag(R.id.yy_glide_target_id, null);
            }
            if (monitor != null) {
              monitor.onClear(index);
            }
          }

          @Override
          public void onLoadFailed(@Nullable Drawable errorDrawable) {
            RecycleImageView imageView = imageViewRef.get();
            if (imageView != null) {
              imageView.setTag(R.id.yy_glide_target_id, null);
            }

            // Glide does not give this callback an exception, so a new empty-message Exception is
            // passed to the listener and the monitor.
            Exception e = new Exception("");
            if (bitmapLoadListener != null) {
              bitmapLoadListener.onLoadFailed(e);
            }
            if (monitor != null) {
              monitor.onError(index, finalUrl, e);
            }
            MLog.error(TAG, "loadBitmap error: " + finalUrl);
          }
        };

    if (recycleImageView != null) {
      // Without this tag, clearHeadRequest would clear the view's own Glide request instead of
      // this target.
      recycleImageView.setTag(R.id.yy_glide_target_id, target);
    }
    RequestBuilder<Bitmap> loadBuilder = Glide.with(context).asBitmap().load(url);
    if (transforms != null && transforms.length > 0) {
      loadBuilder = loadBuilder.transform(transforms);
    }
    // AT_MOST decodes no larger than the target: a 4000x3000 image with a 1000x1000 limit is
    // sampled by 4 to 1000x750. PREFER_RGB_565, the default, uses 2 bytes per pixel instead of 4
    // for ARGB_8888.
    loadBuilder
        .apply(new RequestOptions().downsample(DownsampleStrategy.AT_MOST))
        .diskCacheStrategy(diskCacheStrategyNone ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
        .skipMemoryCache(skipMemCache)
        .format(decodeFormat != null ? decodeFormat : DecodeFormat.PREFER_RGB_565)
        .into(target);
  }

  public static void loadBitmap(
      Context context,
      String url,
      final BitmapLoadListener bitmapLoadListener,
      int maxWidth,
      int maxHeight,
      boolean skipCache) {
    // Defaults to RGB_565 and no transformations.
    loadBitmap(context, url, bitmapLoadListener, maxWidth, maxHeight, skipCache,
        DecodeFormat.PREFER_RGB_565, (YYBitmapTransformation[]) null);
  }

  /**
   * loadBitmap 接口多线程切换到主线程执行，业务方可以直接在子线程调用
   *
   * @param url 加载的图片url
   * @param maxHeight 最大的高度
   * @param maxWidth 最大的宽度
   */
  public static void loadBitmap(
      Context context,
      String url,
      final BitmapLoadListener bitmapLoadListener,
      int maxWidth,
      int maxHeight,
      boolean skipCache,
      DecodeFormat decodeFormat,
      YYBitmapTransformation... transforms) {
    // An empty URL returns without calling the listener.
    if (StringUtils.isEmpty(url)) {
      return;
    }
    checkUrlSize(url);
    // Callers on other threads are posted to the main thread, as the method's doc describes.
    if (!YYTaskExecutor.isMainThread()) {
      YYTaskExecutor.postToMainThread(
          () -> {
            // skipCache fills both skip flags, so one flag bypasses Glide's memory cache and its
            // disk cache.
            loadBitmapInner(
                context,
                null,
                url,
                bitmapLoadListener,
                maxWidth,
                maxHeight,
                skipCache,
                skipCache,
                decodeFormat,
                transforms);
          });
    } else {
      loadBitmapInner(
          context,
          null,
          url,
          bitmapLoadListener,
          maxWidth,
          maxHeight,
          skipCache,
          skipCache,
          decodeFormat,
          transforms);
    }
  }

  /**
   * The view-based variant used by loadBitmap(view, ...), where memory skipping and disk skipping
   * are set separately; imageView must be non-null, because getContext is called on it.
   */
  private static void loadBitmap(
      RecycleImageView imageView,
      String url,
      final BitmapLoadListener bitmapLoadListener,
      int maxWidth,
      int maxHeight,
      boolean skipMemCache,
      boolean diskCacheStrategyNone,
      YYBitmapTransformation... transforms) {
    if (StringUtils.isEmpty(url)) {
      return;
    }
    // 恢复回收的图片时不再检查尺寸
    if (SystemUtils.isShowEnvSetting() && (imageView == null
        || !(imageView.getTag(R.id.yy_recycled_check_url) instanceof Boolean))) {
      checkUrlSize(url);
    }

    // Posted to the main thread when called from elsewhere, like the context overload.
    if (!YYTaskExecutor.isMainThread()) {
      YYTaskExecutor.postToMainThread(
          () -> {
            loadBitmapInner(
                imageView.getContext(),
                imageView,
                url,
                bitmapLoadListener,
                maxWidth,
                maxHeight,
                skipMemCache,
                diskCacheStrategyNone,
                DecodeFormat.PREFER_RGB_565,
                transforms);
          });
    } else {
      loadBitmapInner(
          imageView.getContext(),
          imageView,
          url,
          bitmapLoadListener,
          maxWidth,
          maxHeight,
          skipMemCache,
          diskCacheStrategyNone,
          DecodeFormat.PREFER_RGB_565,
          transforms);
    }
  }

  public static void loadBitmap(
      Context context,
      String url,
      final BitmapLoadListener bitmapLoadListener,
      int maxWidth,
      int maxHeight) {
    // No cache skipping, RGB_565, no transformations.
    loadBitmap(context, url, bitmapLoadListener, maxWidth, maxHeight, false);
  }

  public static void preloadBitmap(String url, ImageConfig imageConfig, int resid) {
    // Without a config both sides stay -1, which preloadBitmap turns into the default limits.
    int width = -1;
    int height = -1;
    if (imageConfig != null) {
      // The config's precision is doubled, so 100x100 preloads at most 200x200.
      width = imageConfig.getImagePrecision().getWidth() * 2;
      height = imageConfig.getImagePrecision().getHeight() * 2;
    }
    preloadBitmap(url, imageConfig, resid, width, height);
  }

  private static int getDefaultMaxWidth() {
    // 85% of the full-image config width: 1080 gives 918. A non-positive result becomes
    // SIZE_ORIGINAL.
    int width = (int) (ImageConfig.fullImageConfig().getImagePrecision().getWidth() * 0.85f);
    if (width <= 0) {
      width = Target.SIZE_ORIGINAL;
    }
    return width;
  }

  private static int getDefaultMaxHeight() {
    // The height is computed the same way: 1920 gives 1632.
    int height = (int) (ImageConfig.fullImageConfig().getImagePrecision().getHeight() * 0.85f);
    if (height <= 0) {
      height = Target.SIZE_ORIGINAL;
    }
    return height;
  }

  /** maxHeight, maxWidth 不大于0时使用默认最大尺寸 */
  public static void preloadBitmap(
      final String url,
      final ImageConfig imageConfig,
      final int resid,
      int maxWidth,
      int maxHeight) {
    // A bitmap already cached under this URL and config's key makes the call do nothing.
    if (getBitmapFromCache(url, imageConfig) != null) {
      return;
    }
    checkUrlSize(url);
    if (resid > 0) {
      // A positive resid has ImageUtil decode that resource with the config; its result is not
      // used here.
      ImageUtil.getBitmapDrawableFromResource(resid, imageConfig);
    }
    // If either limit is non-positive, both are replaced by the defaults.
    if (maxHeight <= 0 || maxWidth <= 0) {
      maxWidth = getDefaultMaxWidth();
      maxHeight = getDefaultMaxHeight();
    }
    if (!StringUtils.isEmpty(url)) {
      // Glide caches are skipped (skipCache true); the decoded bitmap goes into ImageCache under
      // the config-dependent key, where getBitmapFromCache with the same config will find it.
      loadBitmap(
          RuntimeContext.sApplicationContext,
          url,
          new BitmapLoadListener() {

            @Override
            public void onLoadFailed(Exception e) {}

            @Override
            public void onResourceReady(Bitmap bitmap) {
              if (bitmap != null) {
                BitmapDrawable bitmapDrawable =
                    new BitmapDrawable(RuntimeContext.sApplicationContext.getResources(), bitmap);
                addBitmapToCache(url, bitmapDrawable, imageConfig);
              }
            }
          },
          maxWidth,
          maxHeight,
          true);
    }
  }

  private static ImageBitmapData getImageBitmapData(String url, int placeholderId) {
    // A fresh record of URL and placeholder, which recovery uses to reload through loadBitmap.
    ImageBitmapData imageBitmapData = new ImageBitmapData();
    imageBitmapData.url = url;
    imageBitmapData.placeholderId = placeholderId;
    return imageBitmapData;
  }

  /**
   * canRecycle is set to true on every store; passing null removes the tag, which makes recycle
   * and recovery ignore the view.
   */
  private static void setImageDataToTag(RecycleImageView imageView, final ImageData imageData) {
    if (imageData != null) {
      imageData.canRecycle = true;
    }
    imageView.setTag(R.id.yy_image_data_id, imageData);
  }

  /**
   * Shares the yy_image_data_id tag with ImageData, so storing one replaces the other.
   */
  private static void setImageBitmapDataToTag(
      RecycleImageView imageView, final ImageBitmapData imageBitmapData) {
    if (imageBitmapData != null) {
      imageBitmapData.canRecycle = true;
    }
    imageView.setTag(R.id.yy_image_data_id, imageBitmapData);
  }

  /**
   * A Target stored by loadBitmapInner is cleared and its tag dropped; without one, Glide's
   * request on the view itself is cleared.
   */
  private static void clearHeadRequest(RecycleImageView imageView) {
    if (imageView != null) {
      Object target = imageView.getTag(R.id.yy_glide_target_id);
      if (target instanceof Target) {
        clear((Target) target);
        imageView.setTag(R.id.yy_glide_target_id, null);
      } else {
        clear(imageView);
      }
    }
  }

  public static void loadBitmap(RecycleImageView imageView, String url, int placeResId) {
    if (url == null || imageView == null) {
      return;
    }
    // Loads at original size, still going through ImageCache.
    loadBitmap(imageView, url, placeResId, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
  }

  public static void loadBitmap(
      RecycleImageView imageView, String url, int placeResId, int maxWidth, int maxHeight) {
    if (url == null || imageView == null) {
      return;
    }
    // On a cache hit the pending request is cancelled, the cached drawable is shown, and the view
    // is tagged for recycling, with no Glide call.
    final BitmapDrawable drawableFromCache = getBitmapFromCache(url);
    if (drawableFromCache != null) {
      clearHeadRequest(imageView);
      imageView.setImageDrawable(drawableFromCache);
      setImageBitmapDataToTag(imageView, getImageBitmapData(url, placeResId));
      return;
    }
    // The placeholder shows at once while the bitmap loads.
    imageView.setImageResource(placeResId);

    final WeakReference<RecycleImageView> fImageView = new WeakReference<>(imageView);

    if (imageView != null) {
      // Tagging before the load lets recycle find the URL while the request is still pending.
      setImageBitmapDataToTag(imageView, getImageBitmapData(url, placeResId));
    }
    // Glide's memory cache is skipped and its disk cache kept; each result is added to ImageCache,
    // so the next call hits at the lookup above.
    loadBitmap(
        imageView,
        url,
        new BitmapLoadListener() {
          @Override
          public void onLoadFailed(Exception exception) {}

          @Override
          public void onResourceReady(Bitmap bitmap) {
            if (bitmap != null) {
              BitmapDrawable drawable =
                  new BitmapDrawable(RuntimeContext.sApplicationContext.getResources(), bitmap);
              addBitmapToCache(url, drawable);
              RecycleImageView theImageView = fImageView.get();
              if (theImageView != null) {
                theImageView.setImageDrawable(drawable);
                setImageBitmapDataToTag(imageView, getImageBitmapData(url, placeResId));
              }
            }
          }
        },
        maxWidth,
        maxHeight,
        true,
        false);
  }

  /**
   * A blocking save: waits for Glide to download the original into its disk cache, then copies
   * that file to saveto. It throws on an empty URL, a null target file or a missing cache file.
   */
  public static void savePhotoSync(String url, File saveto) throws Exception {
    // The main-thread guard applies only in debuggable builds; release builds block the calling
    // thread.
    if (RuntimeContext.sIsDebuggable && YYTaskExecutor.isMainThread()) {
      throw new RuntimeException("please don not call savePhotoSync in Main Thread!");
    }
    if (StringUtils.isEmpty(url) || saveto == null) {
      throw new RuntimeException("savePhotoSync : url or saveto is null");
    }
    FutureTarget<File> future =
        Glide.with(RuntimeContext.sApplicationContext).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    // future.get blocks until the download finishes and throws if it fails.
    File cacheFile = future.get();
    Glide.with(RuntimeContext.sApplicationContext).clear(future);
    if (cacheFile != null) {
      YYFileUtils.copyFile(cacheFile, saveto);
      // The cached file is then decoded as a bitmap at the default limits, and the result is
      // ignored.
      loadBitmap(
          RuntimeContext.sApplicationContext,
          cacheFile.getAbsolutePath(),
          new BitmapLoadListener() {

            @Override
            public void onResourceReady(Bitmap bitmap) {}

            @Override
            public void onLoadFailed(Exception e) {}
          });
    } else {
      throw new RuntimeException("savePhotoSync : load url error" + url);
    }
  }

  /**
   * 保存图片到外部设备
   *
   * @param url 图片地址
   * @param saveto 保存到路径
   * @param fileName Q 版本保存时的文件名
   */
  public static void savePhotoSyncToMedia(String url, File saveto, String fileName) throws Exception {
    // Debug-only guard against blocking the main thread, as in savePhotoSync.
    if (RuntimeContext.sIsDebuggable && YYTaskExecutor.isMainThread()) {
      throw new RuntimeException("please don not call savePhotoSyncToMedia in Main Thread!");
    }
    // Only the URL is checked; saveto may be null when scoped storage is in use, because that
    // branch does not use it.
    if (StringUtils.isEmpty(url)) {
      throw new RuntimeException("savePhotoSyncToMedia : url or saveto is null");
    }
    FutureTarget<File> future =
            Glide.with(RuntimeContext.sApplicationContext).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    File cacheFile = future.get();
    Glide.with(RuntimeContext.sApplicationContext).clear(future);
    if (cacheFile != null) {
      // With scoped storage, FileOperatorQ saves the cached file into media under fileName;
      // otherwise it is copied to saveto.
      if (SdkVersionUtils.hasScopedStorage()) {
        FileOperatorQ.INSTANCE.saveMediaFile(cacheFile.getAbsolutePath(), false, fileName);
      } else {
        YYFileUtils.copyFile(cacheFile, saveto);
      }
      loadBitmap(
              RuntimeContext.sApplicationContext,
              cacheFile.getAbsolutePath(),
              new BitmapLoadListener() {

                @Override
                public void onResourceReady(Bitmap bitmap) {}

                @Override
                public void onLoadFailed(Exception e) {}
              });
    } else {
      throw new RuntimeException("savePhotoSyncToMedia : load url error" + url);
    }
  }

  /**
   * Decodes the image at Glide's default size and writes it to saveto as PNG (lossless, so the
   * quality of 100 has no effect). Success or failure is always reported on the main thread.
   */
  private static void handlePhotoSave(
          @NonNull String url, @NonNull File saveto, ISavePicListener listener) {
    Glide.with(RuntimeContext.sApplicationContext).asBitmap().load(url).addListener(new RequestListener<Bitmap>() {
      @Override
      public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        YYTaskExecutor.postToMainThread(
            () -> {
              if (listener != null) {
                listener.onFailed(e);
              }
            });
        return true;
      }

      @Override
      public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        FileOutputStream output = null;
        try {
          output = new FileOutputStream(saveto);
          // Compression runs inside the Glide callback, on whatever thread submit() delivers it.
          resource.compress(Bitmap.CompressFormat.PNG, 100, output);
          YYTaskExecutor.postToMainThread(
              () -> {
                if (listener != null) {
                  listener.onSuccess();
                }
              });
        } catch (Exception e) {
          YYTaskExecutor.postToMainThread(
              () -> {
                if (listener != null) {
                  listener.onFailed(e);
                }
              });
        } finally {
          // The stream is closed in finally whether or not compress throws; a failure to close is
          // only printed.
          try {
            if (output != null) {
              output.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        return true;
      }

    }).submit();
  }

  public static void savePhotoSync(String url, File saveto, ISavePicListener listener) {
    // Bad arguments are still reported through the listener, posted to the main thread instead of
    // thrown.
    if (StringUtils.isEmpty(url) || saveto == null) {
      YYTaskExecutor.postToMainThread(
          () -> {
            if (listener != null) {
              listener.onFailed(new Exception("savePhotoSync fail, url or saveTo is null"));
            }
          });
      return;
    }
    // From the main thread the Glide submission moves to a worker; other threads submit directly.
    if (YYTaskExecutor.isMainThread()) {
      YYTaskExecutor.execute(
          () -> {
            ImageLoader.handlePhotoSave(url, saveto, listener);
          });
    } else {
      handlePhotoSave(url, saveto, listener);
    }
  }

  /**
   * Returns a GIF's first frame, a BitmapDrawable's bitmap, or the first BitmapDrawable layer of a
   * TransitionDrawable. Any other type, a null drawable or an exception gives null.
   */
  public static Bitmap getBitmapFromCustomDrawable(Drawable drawable) {
    try {
      if (drawable != null) {
        if (drawable instanceof GifDrawable) {
          return ((GifDrawable) drawable).getFirstFrame();
        } else if (drawable instanceof BitmapDrawable) {
          return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof TransitionDrawable) {
          TransitionDrawable td = (TransitionDrawable) drawable;
          int layerCount = td.getNumberOfLayers();
          for (int i = 0; i < layerCount; i++) {
            Drawable d = td.getDrawable(i);
            if (d instanceof BitmapDrawable) {
              return ((BitmapDrawable) d).getBitmap();
            }
          }
        }
      }
    } catch (Exception ex) {
      MLog.error(TAG, "getBitmapFromCustomDrawable error", ex);
    }
    return null;
  }

  /**
   * These sizes are read only when the pools are first created; init may raise them before that.
   */
  private static int sBitmapPoolSize = MAX_BITMAP_POOL_SIZE;

  private static int sResourceCacheSize = MAX_RESOURCE_BITMAP_POOL_SIZE;

  public static void clearMemory() {
    if (RuntimeContext.sApplicationContext != null) {
      // It must be called on the main thread.
      YYTaskExecutor.execute(
          () -> {
            // Glide.get may initialize Glide, so it runs on a worker and only clearMemory is
            // posted back.
            Glide glide = Glide.get(RuntimeContext.sApplicationContext);
            YYTaskExecutor.postToMainThread(
                () -> {
                  glide.clearMemory();
                });
          });
    }
    // ImageCache is cleared right away on the calling thread, without waiting for Glide.
    if (sNormalCache != null) {
      sNormalCache.cleanMemCache();
    }
  }

  public static void trimMemory(final int level) {
    if (MLog.isLogLevelBlowInfo()) {
      MLog.info(TAG, "trimMemory:  " + level);
    }
    if (RuntimeContext.sApplicationContext != null) {
      // It must be called on the main thread.
      YYTaskExecutor.execute(
          () -> {
            // The same worker-then-main order as clearMemory.
            Glide glide = Glide.get(RuntimeContext.sApplicationContext);
            YYTaskExecutor.postToMainThread(
                () -> {
                  glide.trimMemory(level);
                });
          });
    }
    if (sNormalCache != null) {
      // At TRIM_MEMORY_BACKGROUND (40) or above the whole memory cache is cleared; every level
      // then also trims half. For example, UI_HIDDEN (20) only halves, while MODERATE (60) empties
      // the cache.
      if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
        sNormalCache.cleanMemCache();
      }
      sNormalCache.cleanHalfMemCache();
    }
  }

  public static void loadImageResource(
      int resourceId, RecycleImageView recycleImageView, ImageConfig optimizationType) {
    // Passes straight to ImageUtil.
    ImageUtil.loadImageResource(resourceId, recycleImageView, optimizationType);
  }

  /**
   * 图片不可见时尝试回收显存
   */
  private static boolean recycle(@Nullable RecycleImageView imageView) {
    // Returns false when there is no view or when recycling is switched off.
    if (imageView == null || !sRecycleImageViewOn) {
      return false;
    }
    // A view already marked recycled and showing no drawable is not recycled a second time.
    if (imageView.getImageDrawableInner() == null) {
      Object recycled = imageView.getTag(R.id.yy_recycled);
      if (recycled instanceof Boolean && (boolean) recycled) {
        return false;
      }
    }
    String url = "";
    boolean canRecycle = true;
    // Only views tagged by this class are recycled; any other tag returns false.
    Object imageDataObject = imageView.getTag(R.id.yy_image_data_id);
    if (imageDataObject instanceof ImageData) {
      final ImageData imageData = (ImageData) imageDataObject;
      url = imageData.url;
      canRecycle = imageData.canRecycle;
    } else if (imageDataObject instanceof ImageBitmapData) {
      final ImageBitmapData imageBitmapData = (ImageBitmapData) imageDataObject;
      url = imageBitmapData.url;
      canRecycle = imageBitmapData.canRecycle;
    } else {
      return false;
    }
    // Needs a URL to reload from later, and canRecycle still true; onImageDrawableUpdated sets it
    // to false when something outside nulls the drawable.
    if (!StringUtils.isEmpty(url) && canRecycle) {
      if (RuntimeContext.sIsDebuggable && sDebugSwitch && !MLog.isLogLevelAboveDebug()) {
        MLog.debug(TAG, "RecycleImageView recycle url:" + url);
      }
      // The flag stays set across setImageDrawable(null), so onImageDrawableUpdated ignores this
      // null and canRecycle stays true for the next cycle.
      sResetDrawableToNulling = true;
      clear(imageView);
      imageView.setImageDrawable(null);
      // recovery reloads only views carrying this mark.
      imageView.setTag(R.id.yy_recycled, true);
      sResetDrawableToNulling = false;
      return true;
    }
    return false;
  }

  public static void recycleByNotVisible(final RecycleImageView imageView) {
    // The boolean result of recycle is discarded.
    recycle(imageView);
  }

  /**
   * 尝试恢复图片
   *
   * @return true:恢复成功；false:不可用
   */
  private static boolean recovery(RecycleImageView imageView) {
    if (imageView == null) {
      return false;
    }
    // Only views that recycle has marked are reloaded; others fall through to the switch check
    // below.
    Object recycled = imageView.getTag(R.id.yy_recycled);
    if (recycled instanceof Boolean && (boolean) recycled) {
      Object imageDataObject = imageView.getTag(R.id.yy_image_data_id);
      ImageData imageData = null;
      ImageBitmapData imageBitmapData = null;
      if (imageDataObject instanceof ImageData) {
        imageData = (ImageData) imageDataObject;
      } else if (imageDataObject instanceof ImageBitmapData) {
        imageBitmapData = (ImageBitmapData) imageDataObject;
      } else {
        return false;
      }
      // Exactly one of the two is non-null here, because any other tag type has already returned.
      String url = imageData != null ? imageData.url : imageBitmapData.url;
      if (!StringUtils.isEmpty(url)) {
        if (RuntimeContext.sIsDebuggable && sDebugSwitch && !MLog.isLogLevelAboveDebug()) {
          MLog.debug(TAG, "RecycleImageView recovery url:" + url);
        }

        if (imageData != null) {
          // Cleared so the reload skips the debug size check, which ran on the first load.
          imageData.needCheckUrl = false;
          loadImage(imageView, imageData);
        } else {
          imageBitmapData.needCheckUrl = false;
          // The view-based loadBitmap skips checkUrlSize when this tag holds a Boolean.
          if (SystemUtils.isShowEnvSetting()) {
            imageView.setTag(R.id.yy_recycled_check_url, false);
          }
          loadBitmap(imageView, url, imageBitmapData.placeholderId);
        }
        // The mark is cleared as soon as the reload starts, not when it finishes.
        imageView.setTag(R.id.yy_recycled, false);
        // With recycling switched off, the data is removed from the tag, so the view will not be
        // recycled again.
        if (!sRecycleImageViewOn) {
          setImageDataToTag(imageView, null);
        }
        return true;
      }
    }
    if (!sRecycleImageViewOn) {
      setImageDataToTag(imageView, null);
    }
    return false;
  }

  // 回收时置空图片期间为true，避免误标记为不可回收
  private static boolean sResetDrawableToNulling = false;

  public static void recoveryByBeVisible(RecycleImageView imageView) {
    // The boolean result of recovery is discarded.
    recovery(imageView);
  }

  /** 图片被外部置空时标记为不可回收 */
  public static void onImageDrawableUpdated(RecycleImageView imageView, Drawable drawable) {
    // GifHandler is told about every drawable change, before any recycle bookkeeping.
    GifHandler.onImageDrawableUpdated(imageView, drawable);
    // Ignores the null that recycle itself sets.
    if (sResetDrawableToNulling && drawable == null) {
      return;
    }
    if (sRecycleImageViewOn) {
      // A null set from outside marks the data as not recyclable and clears the recycled mark, so
      // neither recycle nor recovery touches the view afterwards.
      if (drawable == null) {
        Object imageDataObject = imageView.getTag(R.id.yy_image_data_id);
        if (imageDataObject instanceof ImageData) {
          final ImageData imageData = (ImageData) imageDataObject;
          imageData.canRecycle = false;
        } else if (imageDataObject instanceof ImageBitmapData) {
          final ImageBitmapData imageBitmapData = (ImageBitmapData) imageDataObject;
          imageBitmapData.canRecycle = false;
        }
        imageView.setTag(R.id.yy_recycled, false);
      }
    } else {
      // With recycling switched off, any drawable change removes the data from the tag and clears
      // the mark.
      setImageDataToTag(imageView, null);
      imageView.setTag(R.id.yy_recycled, false);
    }
  }

  public interface ImageLoadListener {
    void onLoadFailed(Exception e);

    /**
     * In the blur path isFromMemoryCache is passed as !isFirstResource, and resource may be null.
     */
    void onResourceReady(Object resource, boolean isFromMemoryCache, DataSource dataSource);
  }

  public interface BitmapLoadListener {
    void onLoadFailed(Exception e);

    void onResourceReady(Bitmap bitmap);
  }

  /**
   * handlePhotoSave and the async savePhotoSync post both callbacks to the main thread.
   */
  public interface ISavePicListener {
    void onFailed(Exception e);

    void onSuccess();
  }

  /**
   * The mutable load description stored on each view under yy_image_data_id. Builder fills it,
   * loadImageInner reads it, and the blur, recycle and recovery paths use originUrl, loadSuccess
   * and canRecycle as shared state.
   */
  public static class ImageData {
    public static final int INVALID_ID = -1;
    public static final int INVALID_SIZE = -1;

    public String url; // 最终拼接尺寸的url
    public String originUrl; // 传入的url，防止误加载图
    public String backUrl; // 备份域名的url，可不传
    public Object thumbnail;

    public Drawable placeholderDrawable;
    public Drawable errorDrawable;
    public int placeholderId = INVALID_ID;
    public int errorId = INVALID_ID;
    public int width = INVALID_SIZE;
    public int height = INVALID_SIZE;
    /**
     * 0.85 on a low-end phone (PHONE_LOW), otherwise 1; reset restores the same value, and
     * loadImage(view, url, ...) overwrites it with -1f.
     */
    public float sizeMultiplier = RuntimeContext.getPhoneType() == RuntimeContext.PHONE_LOW ? 0.85f : 1f;

    public boolean circle = false;
    public int round = -1;
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
    public boolean skipMemCache = false;
    public boolean skipDiskCache = false;
    public boolean useOriginalSize = false;
    public boolean anim = true;
    public boolean enableGif = true;
    public boolean asGif = false;
    public boolean crossFade = false;
    /**
     * Set to true each time the data is stored on the tag, and to false when the drawable is
     * nulled from outside.
     */
    public boolean canRecycle = true;
    /**
     * Reset to false for each new load; the blur paths set it and check it to decide whether a
     * later bitmap may replace the current one.
     */
    public boolean loadSuccess = false;
    public YYBitmapTransformation[] transformations;
    public ImageLoadListener listener;
    // 监听图片加载过程
    public IMonitor monitor;

    public boolean isOverrideSize = false; // 是否overrideSize
    public boolean needCheckUrl = true;

    /**
     * Instances are created only through Builder and resetData, which also store them on the view
     * tag.
     */
    private ImageData() {}

    /**
     * Restores the defaults so a view's existing instance can be reused for a new load; listener,
     * monitor, drawables and transformations are dropped, so the previous load's references do not
     * remain.
     */
    public void reset() {
      url = null;
      originUrl = null;
      backUrl = null;
      thumbnail = null;
      decodeFormat = DecodeFormat.PREFER_RGB_565;
      canRecycle = true;
      placeholderId = INVALID_ID;
      errorId = INVALID_ID;
      sizeMultiplier = RuntimeContext.getPhoneType() == RuntimeContext.PHONE_LOW ? 0.85f : 1;
      width = INVALID_SIZE;
      height = INVALID_SIZE;
      useOriginalSize = false;
      enableGif = true;
      asGif = false;
      crossFade = false;
      anim = true;
      circle = false;
      round = -1;
      listener = null;
      placeholderDrawable = null;
      errorDrawable = null;
      transformations = null;
      skipMemCache = false;
      skipDiskCache = false;
      loadSuccess = false;
      monitor = null;
      isOverrideSize = false;
      needCheckUrl = true;
    }
  }

  /**
   * Tag data for views filled by loadBitmap(view, ...); recovery reloads from its url and
   * placeholderId.
   */
  public static class ImageBitmapData {
    private static final int INVALID_ID = -1;
    public String url;
    public int placeholderId = INVALID_ID;
    public boolean canRecycle = true;
    public boolean needCheckUrl = true;

    private ImageBitmapData() {
    }
  }

  /**
   * Fills the ImageData on a view's tag and starts the load with load(). Each obtain resets the
   * view's existing data, so callers must set options after obtain and before load.
   */
  public static class Builder {
    private RecycleImageView mView;
    private ImageData mData;

    private Builder() {}

    Builder(RecycleImageView view, String url) {
      this(view, url, ImageData.INVALID_ID);
    }

    /**
     * An existing ImageData is reset and reused instead of replaced, so callbacks from an older
     * load that still hold it see the new originUrl and drop their result.
     */
    Builder(RecycleImageView view, String url, int placeHolderId) {
      mView = view;
      Object data = view.getTag(R.id.yy_image_data_id);
      if (data instanceof ImageData) {
        mData = (ImageData) data;
        mData.reset();
      } else {
        mData = new ImageData();
        view.setTag(R.id.yy_image_data_id, mData);
      }
      mData.originUrl = url;
      mData.url = url;
      mData.placeholderId = placeHolderId;
    }

    public static Builder obtain(RecycleImageView view, String url) {
      return new Builder(view, url);
    }

    public static Builder obtain(RecycleImageView view, String url, int placeHolderId) {
      return new Builder(view, url, placeHolderId);
    }

    /**
     * Returns the current data without resetting it, or null when the tag holds none.
     */
    public static ImageData check(RecycleImageView view) {
      Object data = view.getTag(R.id.yy_image_data_id);
      if (data instanceof ImageData) {
        return (ImageData) data;
      }
      return null;
    }

    /**
     * Like the constructor but without a placeholder id and without a Builder; the blur-only path
     * uses it.
     */
    public static ImageData resetData(RecycleImageView view, String url) {
      Object data = view.getTag(R.id.yy_image_data_id);
      if (data instanceof ImageData) {
        ImageData imageData = (ImageData) data;
        imageData.reset();
        imageData.originUrl = url;
        imageData.url = url;
        return imageData;
      } else {
        ImageData imageData = new ImageData();
        imageData.originUrl = url;
        imageData.url = url;
        view.setTag(R.id.yy_image_data_id, imageData);
        return imageData;
      }
    }

    /**
     * Replaces both the builder's data and the view tag with the caller's instance, which is used
     * as given without reset.
     */
    public Builder setImageData(RecycleImageView view, ImageData imageData) {
      mView = view;
      mData = imageData;
      view.setTag(R.id.yy_image_data_id, imageData);
      return this;
    }

    public Builder thumbnail(Object thumbnail) {
      mData.thumbnail = thumbnail;
      return this;
    }

    public Builder placeholder(int placeholder) {
      mData.placeholderId = placeholder;
      return this;
    }

    public Builder error(int errorId) {
      mData.errorId = errorId;
      return this;
    }

    public Builder placeholder(Drawable drawable) {
      mData.placeholderDrawable = drawable;
      return this;
    }

    public Builder error(Drawable drawable) {
      mData.errorDrawable = drawable;
      return this;
    }

    /**
     * Invalid dimensions leave the current size unchanged; a debug build logs at info level.
     */
    public Builder override(int width, int height) {
      if (ImageUtil.isValidDimensions(width, height)) {
        mData.width = width;
        mData.height = height;
      } else if (RuntimeContext.sIsDebuggable
          && MLog.isLogLevelBlowInfo()) {
        MLog.info(TAG, "override:" + "Width and height must be > 0");
      }
      return this;
    }

    public Builder useOriginalSize(boolean has) {
      mData.useOriginalSize = has;
      return this;
    }

    public Builder anim(boolean ani) {
      mData.anim = ani;
      return this;
    }

    public Builder setSizeMultiplier(float sizeMultiplier) {
      mData.sizeMultiplier = sizeMultiplier;
      return this;
    }

    public Builder setCircle(boolean circle) {
      mData.circle = circle;
      return this;
    }

    /**
     * The array is copied, so the caller changing its array later does not change this load; a
     * null or empty array clears the transformations.
     */
    public Builder setTransform(YYBitmapTransformation... transformation) {
      if (transformation != null && transformation.length > 0) {
        mData.transformations = new YYBitmapTransformation[transformation.length];
        for (int i = 0; i < transformation.length; i++) {
          mData.transformations[i] = transformation[i];
        }
      } else {
        mData.transformations = null;
      }
      return this;
    }

    public Builder enableGif(boolean enable) {
      mData.enableGif = enable;
      return this;
    }

    public Builder overrideSize(boolean override) {
      mData.isOverrideSize = override;
      return this;
    }

    public Builder asGif(boolean enable) {
      mData.asGif = enable;
      return this;
    }

    public Builder setRound(int round) {
      mData.round = round;
      return this;
    }

    public Builder setCrossFade(boolean crossFade) {
      mData.crossFade = crossFade;
      return this;
    }

    public Builder skipCache(boolean skip) {
      mData.skipMemCache = skip;
      return this;
    }

    public Builder skipDiskCache(boolean skip) {
      mData.skipDiskCache = skip;
      return this;
    }

    public Builder setListener(ImageLoadListener listener) {
      mData.listener = listener;
      return this;
    }

    public Builder setDecodeFormat(DecodeFormat decodeFormat) {
      // A null format keeps the current one (RGB_565 after reset).
      if (decodeFormat == null) {
        return this;
      }
      mData.decodeFormat = decodeFormat;
      return this;
    }

    public void load() {
      // Goes through loadImage(view, data), so the URL rewrite and the move to the main thread
      // apply.
      ImageLoader.loadImage(mView, mData);
    }
  }

  /** 图片加载监控 */
  public interface IMonitor {
    /**
     * 开始加载，index:index标识
     *
     * @param index
     * @param isGifDrawable
     * @param url
     * @param width
     * @param height
     */
    void onStart(int index, boolean isGifDrawable, String url, int width, int height);

    /**
     * 加载成功
     *
     * @param index
     * @param url
     * @param normalSize
     * @param isGifDrawable
     */
    void onSuccess(
        int index,
        String url,
        int normalSize,
        boolean isGifDrawable,
        DataSource dataSource,
        PerformanceData performanceData);

    /**
     * Gets the same index that onStart received for the request.
     */
    void onError(int index, String url, Exception e);

    /**
     * Has an empty default body, so implementations may leave it out.
     */
    default void onHappenHttpError(String url) {}

    /**
     * loadBitmapInner calls this when Glide clears its target, which includes cancellation by
     * clearHeadRequest.
     */
    void onClear(int index);
  }

  public static void setMonitor(IMonitor monitor) {
    // Read as each load starts, so a change affects only later requests.
    ImageLoader.sMonitor = monitor;
  }

  public static void setHiidoMonitor(IMonitor monitor) {
    // Only the normal-image path in loadImageInner receives this monitor.
    ImageLoader.hiidoMonitor = monitor;
  }

  private static volatile IMonitor sMonitor;
  /**
   * The last index handed out by generateIndex; it starts at 0, so the first request gets 1.
   */
  private static volatile int sIndex = 0;

  private static volatile IMonitor hiidoMonitor;

  private static int generateIndex() {
    // Each call returns one more than the last: 1, 2, 3, and so on.
    sIndex++;
    return sIndex;
  }

  public static void pause(Context context) {
    if (context == null) {
      return;
    }
    // Pauses the context's RequestManager together with those of its child fragments; a null
    // context does nothing.
    Glide.with(context).pauseRequestsRecursive();
  }

  public static void resume(Context context) {
    if (context == null) {
      return;
    }
    // Undoes pause for the same context and its children.
    Glide.with(context).resumeRequestsRecursive();
  }
}
