/*
 * Builds and starts Glide requests that put network images into a RecycleImageView: plain bitmaps,
 * GIFs, and animated WebP. Each request is configured from an ImageLoader.ImageData (placeholder,
 * error image, size, transforms, caching). Each request reports start, success and failure to
 * optional monitors and to the ImageData's listener, posting listener work to the main thread and
 * updating imageData.loadSuccess. Bitmap failures go through a retry chain: onCallbackFail decides
 * with enableRetry, executeRetryStrategy schedules the retry, and retryLoad re-enters
 * ImageLoader.loadImageInner with the view's current ImageData and retryTime + 1. The
 * HttpsSchemeTransformStrategy selector is told START on a first retry, SUCESS on a bitmap success
 * and FAIL when retrying stops, each keyed by loadId.
 */
package com.yy.base.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.PerformanceData;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.util.Util;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.httptohttpsstrategyimpl.HttpsSchemeTransformStrategy;
import com.yy.base.imageloader.strategy.StrategySelector;
import com.yy.base.imageloader.strategy.StrategyStatus;
import com.yy.base.imageloader.transform.GlideRoundTransform;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.ResolutionUtils;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.URLUtils;
import com.yy.base.utils.network.NetworkUtils;

/**
 * Only static helpers live here; the single static field is the shared cross-fade, and per-request
 * state is what each listener captures.
 */
public class ImageLoaderType {
	
	/**
	 * One instance is shared by every loadNormalImage request that allows animation and sets
	 * crossFade.
	 */
	private static BitmapTransitionOptions sCrossFade = BitmapTransitionOptions.withCrossFade(600);
	
	/**
	 * Applies the ImageView's scale type as an optional transform, since the loaders here call
	 * into() with a custom Target and Glide applies scale type by itself only for into(ImageView).
	 * Nothing changes when a transform is already set, transforms are not allowed, or the scale
	 * type is null. Each case works on a clone, so the builder passed in is left as it was.
	 * CENTER, MATRIX and any other scale type reach default and get no transform.
	 */
	public static <T> RequestBuilder<T> buildByScaleType(RequestBuilder<T> requestOptions, RecycleImageView imageView) {
		// 只有在未设置transformation的时候才会去考虑设置scaleType
		if (!requestOptions.isTransformationSet() && requestOptions.isTransformationAllowed() && imageView.getScaleType() != null) {
			switch (imageView.getScaleType()) {
				case CENTER_CROP:
					requestOptions = requestOptions.clone().optionalCenterCrop();
					break;
				case CENTER_INSIDE:
					requestOptions = requestOptions.clone().optionalCenterInside();
					break;
				case FIT_CENTER:
				case FIT_START:
				case FIT_END:
					requestOptions = requestOptions.clone().optionalFitCenter();
					break;
				case FIT_XY:
					// The ImageView uses a Matrix internally with FIT_XY so just don't further transform the Bitmap but preserve
					// the original aspect ratio so that we can centerCrop() to a given size in the Matrix for a smooth scaling effect.
					requestOptions = requestOptions.clone().optionalCenterInside();
					break;
				default:

			}
		}

		return requestOptions;
	}
	
	/**
	 * 加载gif动图的具体实现
	 * @param context context
	 * @param imageView imageView
	 * @param useMemCache useMemCache
	 * @param gifUrl gifUrl
	 */
	public static void loadGifAnim(Context context, String gifUrl, RecycleImageView imageView, final ImageLoader.ImageData imageData, boolean useMemCache,
								   float sizeMultiplier, final int loadId, final ImageLoader.IMonitor monitor) {
		// A URL that carries the "/format,webp" marker and starts with "http" is handed to
		// loadWebPAnim, which loads it as a generic Drawable. The sizeMultiplier argument is not
		// passed on there.
		if (StringUtils.isNotEmpty(gifUrl) && gifUrl.contains("/format,webp") && gifUrl.startsWith("http")) {
			MLog.debug("GifHandler", "gif use loadWebPAnim url " + gifUrl + "  w " + imageData.width + " h " + imageData.height);
			loadWebPAnim(context, gifUrl, imageView, imageData, useMemCache, loadId, monitor);
			return;
		}

		// Any other URL has the marker removed, so the GIF request below is made for the URL
		// without it. A null URL passes through unchanged.
		gifUrl = gifUrl != null && gifUrl.contains("/format,webp") ? gifUrl.replace("/format,webp", "") : gifUrl;

		//这里要用asGif
		final String url = gifUrl;
		RequestBuilder<GifDrawable> requestBuilder = Glide.with(context)
				.asGif()
				.load(gifUrl)
				.diskCacheStrategy(imageData.skipDiskCache ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC);

		// A placeholder drawable wins over a resource id, and a placeholderId of -1 means none.
		// The error image below follows the same rule.
		if (imageData.placeholderDrawable != null) {
			requestBuilder = requestBuilder.placeholder(imageData.placeholderDrawable);
		} else if (imageData.placeholderId != -1) {
			requestBuilder = requestBuilder.placeholder(imageData.placeholderId);
		}
		if (RuntimeContext.sIsDebuggable && !MLog.isLogLevelAboveDebug()) {
			MLog.debug("GifHandler", "load gif:" + imageView.toString() + " url:" + (gifUrl == null ? "" : gifUrl) + "  w " + imageData.width + " h " + imageData.height);
		}
		if (imageData.errorDrawable != null) {
			requestBuilder = requestBuilder.error(imageData.errorDrawable);
		} else if (imageData.errorId != -1) {
			requestBuilder = requestBuilder.error(imageData.errorId);

		}

		// Only one transform is applied: an explicit transformations array, else a circle, else
		// GlideRoundTransform with the raw round value.
		if (imageData.transformations != null && imageData.transformations.length > 0) {
			requestBuilder = requestBuilder.transform(imageData.transformations);
		} else if (imageData.circle) {
			requestBuilder = requestBuilder.transform(new com.yy.base.imageloader.transform.GlideCircleTransform());
		} else if (imageData.round != -1) {
			requestBuilder = requestBuilder.transform(new GlideRoundTransform(imageData.round));
		}

		// The size is overridden only when ImageUtil.isValidDimension accepts both width and
		// height.
		if (ImageUtil.isValidDimension(imageData.width) && ImageUtil.isValidDimension(imageData.height)) {
			requestBuilder = requestBuilder.override(imageData.width, imageData.height);
		}

		// The argument's multiplier takes priority over imageData's, and either is used only when
		// strictly between 0 and 1. For example, 0.5 requests half the target size, while 0 or 1
		// leaves the size alone.
		if (sizeMultiplier > 0 && sizeMultiplier < 1) {//0-1
			requestBuilder = requestBuilder.sizeMultiplier(sizeMultiplier);
		} else if (imageData.sizeMultiplier > 0 && imageData.sizeMultiplier < 1) {//0-1
			requestBuilder = requestBuilder.sizeMultiplier(imageData.sizeMultiplier);
		}

		if (imageData.skipMemCache) {
			requestBuilder = requestBuilder.skipMemoryCache(true);
		}

		// The listener, and with it both onStart calls, is attached only when something will read
		// it: an ImageData listener, a debuggable runtime, or a monitor with a non-empty URL.
		if (imageData.listener != null || RuntimeContext.sIsDebuggable || (monitor != null && StringUtils.isNotEmpty(gifUrl))) {
			if (monitor != null) {
				// The external monitor gets the stripped URL, while the ImageData's monitor gets
				// imageData.originUrl.
				monitor.onStart(loadId, true, gifUrl, imageData.width, imageData.height);
			}
			if (imageData.monitor != null) {
				imageData.monitor.onStart(loadId, true, imageData.originUrl, imageData.width, imageData.height);
			}
			requestBuilder = requestBuilder.listener(new RequestListener<GifDrawable>() {
				@Override
				public boolean onLoadFailed(@Nullable final GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
					// Listener and ImageData-monitor calls are posted to the main thread; the
					// external monitor below is called directly on the thread Glide uses for this
					// callback. A null exception reaches the listener as an empty Exception.
					YYTaskExecutor.postToMainThread(new Runnable() {
						@Override
						public void run() {
							imageData.loadSuccess = false;
							if (imageData.listener != null) {
								if (e == null) {
									imageData.listener.onLoadFailed(new Exception(""));
								} else {
									imageData.listener.onLoadFailed(e);
								}
							}
							if (imageData.monitor != null) {
								imageData.monitor.onError(loadId, imageData.originUrl, e);
							}
						}
					});
					if (monitor != null) {
						monitor.onError(loadId, url, e);
					}
					MLog.error("ImageLoader", "loadImage error:" + url, e);

					// Returning false lets Glide go on and show the error image in the target.
					return false;
				}

				@Override
				public boolean onResourceReady(final GifDrawable resource, Object model, Target<GifDrawable> target, final DataSource dataSource, final boolean isFirstResource) {
					final PerformanceData performanceData = null; // Glide 4.16 reports no load timings
					//如果这里Gif是一个空或者不需要monitor则不需要计算大小
					int size = 0;
					// Getting a size means pulling a bitmap out of the GIF drawable, so it is done
					// only when some monitor will receive it; otherwise 0 is reported.
					if(resource != null && (imageData.monitor != null || monitor != null)){
						Bitmap bitmap = ImageLoader.getBitmapFromCustomDrawable(resource);
						size = ImageUtil.checkBitmapSize(bitmap,url);
					}

					final int gifSize = size;

					YYTaskExecutor.postToMainThread(new Runnable() {
						@Override
						public void run() {
							imageData.loadSuccess = true;
							if (imageData.listener != null) {
								imageData.listener.onResourceReady(resource, !isFirstResource, dataSource);
							}
							if (imageData.monitor != null) {
								imageData.monitor.onSuccess(loadId, imageData.originUrl, gifSize, !isFirstResource, dataSource,performanceData);
							}
						}
					});
					if (monitor != null) {
						monitor.onSuccess(loadId, url, size, !isFirstResource, dataSource,performanceData);
					}
					// Returning false lets the target still receive and display the drawable.
					return false;
				}
			});
		}

		// Applied last, so the scale type only matters when none of the transforms above was set.
		requestBuilder = ImageLoaderType.buildByScaleType(requestBuilder, imageView);
		// The base ImageViewTarget handles the placeholder and error image, and starts animatable
		// resources once they are ready. setResource just puts whatever drawable Glide hands it
		// into the view.
		requestBuilder.into(new ImageViewTarget<GifDrawable>(imageView) {
			@Override
			protected void setResource(@Nullable GifDrawable resource) {
				imageData.loadSuccess = true;
				view.setImageDrawable(resource);
			}
		});
	}
	
	/**
	 * 加载普通图像的具体实现
	 * @param context context
	 * @param url url
	 * @param imageView imageView
	 * @param useMemCache useMemCache
	 */
	public static void loadNormalImage(final Context context, final String url, final RecycleImageView imageView, final ImageLoader.ImageData imageData, boolean useMemCache, final int retryTime, final boolean useBackUpUrl, final int loadId, final ImageLoader.IMonitor monitor, final ImageLoader.IMonitor hiidoMonitor) {
		// Disk caching is AUTOMATIC unless skipDiskCache is set, the same rule the GIF and WebP
		// paths use.
		RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
				.asBitmap()
				.load(url)
				.diskCacheStrategy(imageData.skipDiskCache ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC);

		// The optional thumbnail request is shown until the full bitmap arrives. Its listener only
		// logs and returns false, so the thumbnail still displays.
		if (imageData.thumbnail != null) {
			requestBuilder = requestBuilder.thumbnail(Glide.with(context).asBitmap().load(imageData.thumbnail).addListener(new RequestListener<Bitmap>() {
				@Override
				public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
					MLog.error("ImageLoader", "loadNormalImage thumbnail Error %s %s", e, model, imageView);
					return false;
				}

				@Override
				public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
					MLog.debug("ImageLoader", "loadNormalImage thumbnail %s %s Source: %s", model, imageView, dataSource);
					return false;
				}
			}));
		}
		MLog.debug("ImageLoader", "loadNormalImage thumbnail  Start %s %s", imageData.url, imageView);

		if (imageData.placeholderDrawable != null) {
			requestBuilder = requestBuilder.placeholder(imageData.placeholderDrawable);
		} else if (imageData.placeholderId != -1) {
			requestBuilder = requestBuilder.placeholder(imageData.placeholderId);
		}

		if (imageData.errorDrawable != null) {
			requestBuilder = requestBuilder.error(imageData.errorDrawable);
		} else if (imageData.errorId != -1) {
			requestBuilder = requestBuilder.error(imageData.errorId);
		}

		// An explicit override needs isOverrideSize and neither dimension equal to -1. Otherwise
		// useOriginalSize requests the full source size. With neither, Glide sizes to the target
		// view.
		if (imageData.isOverrideSize && imageData.width != -1 && imageData.height != -1) {
			requestBuilder = requestBuilder.override(imageData.width, imageData.height);
		} else if (imageData.useOriginalSize) {
			requestBuilder = requestBuilder.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
		}

		if (imageData.sizeMultiplier > 0 && imageData.sizeMultiplier < 1) {//0-1
			requestBuilder = requestBuilder.sizeMultiplier(imageData.sizeMultiplier);
		}

		// Unlike the GIF path, rounding here is CenterCrop followed by RoundedCorners, with the
		// radius converted by ResolutionUtils.dip2Px rather than passed raw.
		if (imageData.transformations != null && imageData.transformations.length > 0) {
			requestBuilder = requestBuilder.transform(imageData.transformations);
		} else if (imageData.circle) {
			requestBuilder = requestBuilder.transform(new com.yy.base.imageloader.transform.GlideCircleTransform());
		} else if (imageData.round != -1) {
			requestBuilder = requestBuilder.transform(new CenterCrop(), new RoundedCorners(ResolutionUtils.dip2Px(imageData.round)));
		}
		// A low-end phone always disables animation, whatever imageData.anim says.
		if (RuntimeContext.getPhoneType() == RuntimeContext.PHONE_LOW || !imageData.anim) {
			requestBuilder = requestBuilder.dontAnimate();
		} else {
			if (imageData.crossFade) {
				requestBuilder = requestBuilder.transition(sCrossFade);
			}
		}

		// The skip is written back into imageData.skipMemCache, so a useMemCache of false stays
		// recorded on this ImageData object for anything that reads it later.
		if (imageData.skipMemCache || !useMemCache) {
			imageData.skipMemCache = true;
			requestBuilder = requestBuilder.skipMemoryCache(true);
		}

		// Both monitors hear onStart before the request is started. The hiido monitor is only told
		// when the URL is non-empty, the same check its success and error reports use.
		if (monitor != null) {
			monitor.onStart(loadId, true, url, imageData.width, imageData.height);
		}
		if (hiidoMonitor != null && StringUtils.isNotEmpty(url)) {
			hiidoMonitor.onStart(loadId, true, url, imageData.width, imageData.height);
		}
		// retryUrl is the URL this request used; retryIgnore later compares it against the URL the
		// view holds by then.
		final String retryUrl = url;
		requestBuilder = requestBuilder.listener(new RequestListener<Bitmap>() {

			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
				// Failure handling is deferred by 50 ms through YYTaskExecutor.execute rather than
				// run inside Glide's callback. Returning false still lets the error image show.
				YYTaskExecutor.execute(()-> onCallbackFail(e, retryTime, url, imageView, useBackUpUrl, retryUrl, imageData, monitor, hiidoMonitor, loadId),
						50);
				return false;
			}

			@Override
			public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
				final PerformanceData performanceData = null; // Glide 4.16 reports no load timings
				MLog.debug("ImageLoader", "loadNormalImage %s %s Source: %s", model, imageView, dataSource);
				// Both the ImageData callbacks and the hiido report run inside one posted
				// main-thread task, the ImageData callbacks first.
				YYTaskExecutor.postToMainThread(()->{
					onCallbackSuccess(imageData,resource,dataSource,isFirstResource, url,monitor,loadId);
					// 只有网络下载和磁盘数据缓存命中时才上报
					if ((dataSource == DataSource.REMOTE || dataSource == DataSource.DATA_DISK_CACHE) && hiidoMonitor != null && !TextUtils.isEmpty(url)) {
						int size = 0;
						// Recycled bitmaps are skipped because Glide's size utility does not
						// accept them, leaving the reported size at 0.
						if(resource != null && !resource.isRecycled()){
							size = Util.getBitmapByteSize(resource);
						}
						hiidoMonitor.onSuccess(loadId, url, size, !isFirstResource, dataSource,performanceData);
					}
				});
				return false;
			}
		});

		requestBuilder = ImageLoaderType.buildByScaleType(requestBuilder, imageView);
		// The decode format is set last. The target override marks loadSuccess before the base
		// class puts the bitmap into the view.
		requestBuilder.format(imageData.decodeFormat).into(new BitmapImageViewTarget(imageView) {
			@Override
			public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
				imageData.loadSuccess = true;
				super.onResourceReady(resource, transition);
			}
		});
	}

	/**
	 * Runs on the main thread for a bitmap success. It marks success, reports SUCESS to the
	 * selector for this loadId, notifies the listener with !isFirstResource, and gives the monitor
	 * a size from ImageUtil.checkBitmapSize. The performance data passed to the monitor is always
	 * null.
	 */
	private static void onCallbackSuccess(final ImageLoader.ImageData imageData, final Bitmap resource, final DataSource dataSource
			, final boolean isFirstResource, final String url,final ImageLoader.IMonitor monitor, final int loadId) {
		imageData.loadSuccess = true;
		StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class)
				.strategySelectorStatus(StrategyStatus.SUCESS, loadId);

		if (imageData.listener != null) {
			imageData.listener.onResourceReady(resource, !isFirstResource, dataSource);
		}

		int size = 0;
		if (resource != null) {
			size = ImageUtil.checkBitmapSize(resource,url);
		}
		if (monitor != null) {
			monitor.onSuccess(loadId, url, size, !isFirstResource, dataSource,null);
		}

		MLog.debug("ImageLoader", "loadImage %s finished, isFirstResource: %b", url, isFirstResource);
	}

	private static void onCallbackFail(final @Nullable GlideException e, final int retryTime, final String url,
									   final RecycleImageView imageView, final boolean useBackUpUrl, final String retryUrl,
									   final ImageLoader.ImageData imageData, final ImageLoader.IMonitor monitor, final ImageLoader.IMonitor hiidoMonitor, final int loadId) {
		// A null exception gives empty text, which matches neither check below, so a retry is
		// still considered.
		String errInfo = e != null ? e.toString() : "";

		// When the error text holds this decoder message and the URL is http or https, the URL's
		// cached data file is deleted so a later attempt does not read it again. The file path is
		// Glide's photo cache directory plus SafeKeyGenerator's key for dataCacheKey(url), with
		// the ".0" suffix DiskLruCache uses for an entry's first value.
		if (errInfo.contains("setDataSource failed: status = 0x80000000") && (URLUtils.isHttpScheme(url) || URLUtils.isHttpsScheme(url))) {
			MLog.error("ImageLoader", "deleteExceptionCacheFile loadImage error:" + url, e);
			new java.io.File(Glide.getPhotoCacheDir(RuntimeContext.sApplicationContext), new com.bumptech.glide.load.engine.cache.SafeKeyGenerator().getSafeKey(dataCacheKey(url)) + ".0").delete();
		}

		// Any "404" in the error text skips retrying and goes straight to failure.
		if (!errInfo.contains("404")) {
			boolean bitmapError = isBitmapError(e);

			// The retry path returns early, so failCallback and the FAIL status only happen once a
			// retry is refused.
			if (enableRetry(bitmapError, retryTime, url)) {
				Runnable command = () -> retryLoad(imageView, useBackUpUrl, retryUrl, monitor, loadId, url, retryTime, bitmapError);
				executeRetryStrategy(command, retryTime);
				printErrorCauses(url, retryTime, e);
				return;
			}
		}
		// failCallback only posts its work, so FAIL reaches the selector right after posting and
		// may come before the listener and monitor calls run.
		failCallback(imageData, url, e, monitor, hiidoMonitor, loadId);
		StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class)
				.strategySelectorStatus(StrategyStatus.FAIL, loadId);
	}

	/**
	 * Runs everything on the main thread: clears loadSuccess, hands the listener an empty
	 * Exception when e is null, logs, then notifies the monitor and, for a non-empty URL, the
	 * hiido monitor.
	 */
	private static void failCallback(final ImageLoader.ImageData imageData, final String url, final Exception e
			, final ImageLoader.IMonitor monitor, final ImageLoader.IMonitor hiidoMonitor, final int loadId) {
		YYTaskExecutor.postToMainThread(() -> {
			imageData.loadSuccess = false;
			if (imageData.listener != null) {
				if (e == null) {
					imageData.listener.onLoadFailed(new Exception(""));
				} else {
					imageData.listener.onLoadFailed(e);
				}
			}

			MLog.error("ImageLoader", "loadImage error:" + url, e);

			if (monitor != null)
				monitor.onError(loadId, url, e);
			if (hiidoMonitor != null && StringUtils.isNotEmpty(url)) {
				hiidoMonitor.onError(loadId, url, e);
			}
		});
	}

	/**
	 * A non-empty backup URL from the caller is kept. Otherwise ImageLoaderBackUrl derives one
	 * from the origin URL, which may itself be empty.
	 */
	private static String getBackupUrl(String backUrl,String originUrl) {
		if (StringUtils.isEmpty(backUrl)) {
			backUrl = ImageLoaderBackUrl.getBackupUrl(originUrl);
		}

		return  backUrl;
	}

	/**
	 * Logs nothing for an empty URL. Otherwise it logs the retry count and error, then each root
	 * cause of the GlideException as its own entry.
	 */
	private static void printErrorCauses(String url, int retryTime, GlideException e) {
		if (StringUtils.isNotEmpty(url)) {
			MLog.error("ImageLoader", "loadImage error retry:" + retryTime + " " + url + " error:" + (e != null ? e.toString() : ""));
			if (e != null) {
				for (Throwable t : e.getRootCauses()) {
					MLog.error("ImageLoaderType", "Caused by", t);
				}
			}
		}
	}

	/**
	 * A first retry (retryTime 0) already on the main thread runs inline; every other case is
	 * posted to the main thread. The delay grows with the count: retryTime 0 posts with no delay,
	 * 1 waits 500 ms, and 2 or more waits 1000 ms.
	 */
	private static void executeRetryStrategy(Runnable runnable, int retryTime) {
		if ((YYTaskExecutor.isMainThread() && retryTime < 1)) {
			runnable.run();
			return;
		}

		int delay = 0;
		if (retryTime == 0) {
			delay = 0;
		} else if (retryTime == 1) {
			delay = 500;
		} else {
			delay = 1000;
		}

		YYTaskExecutor.postToMainThread(runnable, delay);
	}

	private static void retryLoad(RecycleImageView imageView, boolean useBackUpUrl, String retryUrl
			, ImageLoader.IMonitor monitor, int loadId, String originUrl, int retryTime, boolean bitmapError) {
		if (imageView == null) {
			return;
		}

		// Reads the ImageData the loader attached to the view under yy_image_data_id. This is the
		// view's current request, which can differ from the failing one.
		Object object = imageView.getTag(com.yy.base.R.id.yy_image_data_id);
		// Stops when the view has since been given another image, so a late retry cannot overwrite
		// the newer request.
		if (retryIgnore(object, useBackUpUrl, retryUrl)) {
			return;
		}

		boolean isUseBackupUrl = false;
		boolean isUseMemCache = false;
		ImageLoader.ImageData newImageData = (ImageLoader.ImageData) object;
		// On the first retry, the URL is passed through the selector's START result, and the
		// backup URL is filled in and transformed the same way. The backup is used when non-empty,
		// the memory cache is allowed, and the monitor is told about the HTTP error.
		if (retryTime == 0) {
			StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class)
					.strategySelectorStatus(StrategyStatus.START, loadId);
			newImageData.url = StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class)
					.strategySelectorResult(StrategyStatus.START, newImageData.url);
			newImageData.backUrl = getBackupUrl(newImageData.backUrl, newImageData.url);
			newImageData.backUrl = StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class)
					.strategySelectorResult(StrategyStatus.START, newImageData.backUrl);
			isUseBackupUrl = StringUtils.isNotEmpty(newImageData.backUrl);
			isUseMemCache = true;

			if (monitor != null) {
				monitor.onHappenHttpError(originUrl);
			}
			if (MLog.isLogLevelBlowInfo()) {
				MLog.info("ImageLoader", "use https retry!");
			}
		} else if (!bitmapError){
			//位图引起的异常重新加载时不使用内存缓存
			isUseMemCache = true;
		}

		MLog.error("ImageLoader", "retryLoad url:" + newImageData.url + " back url " + newImageData.backUrl + " isUseBackupUrl " + isUseBackupUrl);
		// Re-enters the loader with retryTime + 1, which is what enableRetry's limits count.
		// isUseBackupUrl can only be true on the first retry.
		ImageLoader.loadImageInner(imageView, newImageData, retryTime + 1, isUseMemCache, -1, isUseBackupUrl, loadId);
	}

	/**
	 * A plain text match on the exception's string; a null exception never counts as a bitmap
	 * error.
	 */
	private static boolean isBitmapError(GlideException e) {
		String errorInfo = e != null ? e.toString() : "";
		return StringUtils.isNotEmpty(errorInfo) && errorInfo.contains("Problem decoding into existing bitmap");
	}

	/**
	 * With no network there is never a retry. Other errors retry at retryTime 0 and 1, so at most
	 * two retries; bitmap errors retry through retryTime 3, so up to four. Only URLs starting with
	 * "http" qualify, which includes https.
	 */
	private static boolean enableRetry(boolean bitmapError, int retryTime, String url) {
		if (!NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext)) {
			MLog.error("ImageLoader", "loadImage Network not Available!");
			return false;
		} else if (bitmapError && retryTime > 3) {
			return false;
		} else {
			return (bitmapError || retryTime < 2) && StringUtils.isNotEmpty(url) && url.startsWith("http");
		}
	}

	/**
	 * Returns true to drop the retry when the view's tag is not an ImageData, or when its URL no
	 * longer matches retryUrl. The check uses backUrl when the failed load used the backup, and
	 * url otherwise. For example, a list cell rebound to another image while the retry was waiting
	 * is skipped.
	 */
	private static boolean retryIgnore(Object object, boolean useBackUpUrl, String retryUrl) {
		if (!(object instanceof ImageLoader.ImageData)) {
			MLog.error("ImageLoader", "loadImage ImageData not exist!");
			return true;
		}

		ImageLoader.ImageData newImageData = (ImageLoader.ImageData) object;
		if (!useBackUpUrl && !StringUtils.equal(newImageData.url, retryUrl)) {
			return true;
		}

		if (useBackUpUrl && !StringUtils.equal(newImageData.backUrl, retryUrl)) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the same data-cache key Glide uses for a GlideUrl with no signature, so
	 * onCallbackFail deletes exactly this URL's disk-cache file.
	 */
	private static Key dataCacheKey(String url) {
		return new GlideUrl(url); // hashes as Glide's DataCacheKey(GlideUrl, EmptySignature) does
	}

	/**
	 * 加载webp动图的具体实现
	 * @param context context
	 * @param imageView imageView
	 * @param useMemCache useMemCache
	 * @param gifUrl gifUrl
	 */
	public static void loadWebPAnim(Context context, String gifUrl, RecycleImageView imageView, final ImageLoader.ImageData imageData, boolean useMemCache,
									final int loadId, final ImageLoader.IMonitor monitor) {
		// Loads as a plain Drawable, so whichever decoder Glide has registered for the data
		// decides the resource type. Placeholder and error here accept only drawables, not
		// resource ids.
		RequestBuilder<Drawable> requestBuilder = Glide.with(context)
				.load(gifUrl)
				.diskCacheStrategy(imageData.skipDiskCache ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC);

		// This thumbnail has no listener, so its failures are not logged.
		if (imageData.thumbnail != null) {
			requestBuilder = requestBuilder.thumbnail(Glide.with(context).load(imageData.thumbnail));
		}

		if (imageData.placeholderDrawable != null) {
			requestBuilder = requestBuilder.placeholder(imageData.placeholderDrawable);
		}

		if (imageData.errorDrawable != null) {
			requestBuilder = requestBuilder.error(imageData.errorDrawable);
		}

		// Unlike the GIF path, any dimension other than -1 counts; there is no isValidDimension
		// check.
		if (imageData.width != -1 && imageData.height != -1) {
			requestBuilder = requestBuilder.override(imageData.width, imageData.height);
		}

		if (imageData.sizeMultiplier > 0 && imageData.sizeMultiplier < 1) {//0-1
			requestBuilder = requestBuilder.sizeMultiplier(imageData.sizeMultiplier);
		}

		if (imageData.transformations != null && imageData.transformations.length > 0) {

		} else if (imageData.circle) {
			// optionalTransform skips resource types that have no matching transformation instead
			// of failing the load.
			requestBuilder = requestBuilder.optionalTransform(new com.yy.base.imageloader.transform.GlideCircleTransform());
		} else if (imageData.round != -1) {
			requestBuilder = requestBuilder.optionalTransform(new GlideRoundTransform(imageData.round));
		}

		if (imageData.skipMemCache || !useMemCache) {
			imageData.skipMemCache = true;
			requestBuilder = requestBuilder.skipMemoryCache(true);
		}

		// Both onStart calls always fire here, with no gating as in the GIF path.
		if (monitor != null) {
			monitor.onStart(loadId, true, gifUrl, imageData.width, imageData.height);
		}
		if (imageData.monitor != null) {
			imageData.monitor.onStart(loadId, true, imageData.originUrl, imageData.width, imageData.height);
		}

		requestBuilder = requestBuilder.listener(new RequestListener<Drawable>() {

			@Override
			public boolean onLoadFailed(@Nullable final GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				// The external monitor is called directly on Glide's callback thread, before the
				// posted ImageData work.
				if (monitor != null)
					monitor.onError(loadId, gifUrl, e);
				YYTaskExecutor.postToMainThread(new Runnable() {
					@Override
					public void run() {
						imageData.loadSuccess = false;
						if (imageData.listener != null) {
							imageData.listener.onLoadFailed(e);
						}

						if (imageData.monitor != null) {
							imageData.monitor.onError(loadId, imageData.originUrl, e);
						}
					}
				});

				MLog.error("ImageLoader", "loadWebPAnim error:" + gifUrl, e);

				return false;
			}

			@Override
			public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
				final PerformanceData performanceData = null; // Glide 4.16 reports no load timings
				//不需要monitor则不需要计算大小
				int size = 0;
				// A bitmap is pulled from the drawable for sizing only when some monitor will
				// receive the size.
				if(monitor != null || imageData.monitor != null){
					Bitmap bitmap = ImageLoader.getBitmapFromCustomDrawable(resource);
					size = ImageUtil.checkBitmapSize(bitmap,gifUrl);
				}
				if (monitor != null) {
					monitor.onSuccess(loadId, gifUrl, size, !isFirstResource, dataSource,performanceData);
				}
				final int fSize = size;
				YYTaskExecutor.postToMainThread(new Runnable() {
					@Override
					public void run() {
						imageData.loadSuccess = true;
						if (imageData.listener != null) {
							imageData.listener.onResourceReady(resource, !isFirstResource, dataSource);
						}
						if (imageData.monitor != null) {
							imageData.monitor.onSuccess(loadId, imageData.originUrl, fSize, !isFirstResource, dataSource,performanceData);
						}
					}
				});

				return false;
			}
		});

		requestBuilder = ImageLoaderType.buildByScaleType(requestBuilder, imageView);
		// The decode format is applied last, and the target marks loadSuccess before the base
		// class shows the drawable.
		requestBuilder.format(imageData.decodeFormat).into(new DrawableImageViewTarget(imageView) {
			@Override
			public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
				imageData.loadSuccess = true;
				super.onResourceReady(resource, transition);
			}
		});
	}
}
