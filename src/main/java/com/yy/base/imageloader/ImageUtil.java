/*
 * Turns drawable resources, image files and byte arrays into bitmaps scaled down toward a target
 * size, caches resource drawables in ImageLoader's cache under a size-aware key, and answers
 * simple questions about image URLs. The resource loaders resolve a name or id, then call
 * getBitmapDrawableFromResource, which checks ImageLoader's cache and on a miss decodes through
 * decodeSampledBitmapFromResourceId. Every decoder first reads only the bounds, then picks
 * inSampleSize with calculateInSampleSize, then decodes the pixels. The extension checks all go
 * through getFileExtensionFromUrl and its precompiled filename pattern, which, besides that cache,
 * is the only state the methods share.
 */
package com.yy.base.imageloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.logger.MLog;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYImageUtils;

import java.util.regex.Pattern;

public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/**
	 * A filename may contain only letters, digits, underscore, dot, hyphen, parentheses and
	 * percent; any other character makes getFileExtensionFromUrl report no extension.
	 */
	private static Pattern urlPattern = Pattern.compile("[a-zA-Z_0-9\\.\\-\\(\\)\\%]+");

	/**
	 * The key puts the size before the url, so one source cached at two sizes gets two entries;
	 * for example url "123" at 100x200 gives "#W100#H200123". An empty url yields null, and the
	 * extra 12 in the builder capacity only presizes it.
	 */
	private static String getCacheKey(String url, int imageWidth, int imageHeight) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		StringBuilder sb = new StringBuilder(url.length() + 12).append("#W").append(imageWidth).append("#H").append(imageHeight).append(url);
		return sb.toString();
	}

	/**
	 * Uses the config's precision size as the decode target and goes through the shared cache;
	 * imageConfig must be non-null because it is read without a check.
	 */
	public static void loadImageResource(int resource, RecycleImageView recycleImageView, ImageConfig imageConfig) {
		if (recycleImageView == null) {
			MLog.error(TAG, "recycleImageView is null");
			return;
		}
		BitmapDrawable bitmapDrawable = ImageUtil.getBitmapDrawableFromResource(imageConfig.getImagePrecision().getWidth(),
				imageConfig.getImagePrecision().getHeight(), resource);
		recycleImageView.setImageDrawable(bitmapDrawable);
	}

	public static void loadImageResource(String resource, RecycleImageView recycleImageView, ImageConfig imageConfig, int blankBitmapResource) {
		if (recycleImageView == null) {
			MLog.error(TAG, "recycleImageView is null");
			return;
		}
		// getIdentifier returns 0 when the app package has no drawable of that name, and that case
		// switches to blankBitmapResource.
		int id = RuntimeContext.sApplicationContext.getResources().getIdentifier(resource, "drawable", RuntimeContext.sApplicationContext.getPackageName());
		if (id == 0) {
			id = blankBitmapResource;
		}
		BitmapDrawable bitmapDrawable = ImageUtil.getBitmapDrawableFromResource(imageConfig.getImagePrecision().getWidth(),
				imageConfig.getImagePrecision().getHeight(), id);
		recycleImageView.setImageDrawable(bitmapDrawable);
	}

	public static void loadImageBackgroundResource(int resource, View view, ImageConfig imageConfig) {
		if (view == null) {
			return;
		}
		BitmapDrawable bitmapDrawable = ImageUtil.getBitmapDrawableFromResource(imageConfig.getImagePrecision().getWidth(),
				imageConfig.getImagePrecision().getHeight(), resource);
		// View.setBackground exists from API 16 (JELLY_BEAN); older devices need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(bitmapDrawable);
		} else {
			view.setBackgroundDrawable(bitmapDrawable);
		}
	}

	public static void loadImageBackgroundResource(String resource, View view, ImageConfig imageConfig, int blankBitmapResource) {
		if (view == null) {
			return;
		}
		int id = RuntimeContext.sApplicationContext.getResources().getIdentifier(resource, "drawable", RuntimeContext.sApplicationContext.getPackageName());
		if (id == 0) {
			id = blankBitmapResource;
		}
		BitmapDrawable bitmapDrawable = ImageUtil.getBitmapDrawableFromResource(imageConfig.getImagePrecision().getWidth(),
				imageConfig.getImagePrecision().getHeight(), id);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(bitmapDrawable);
		} else {
			view.setBackgroundDrawable(bitmapDrawable);
		}
	}

	/**
	 * Unlike the View overload, this one logs when the view is null and always sets the background
	 * through setBackgroundDrawable.
	 */
	public static void loadImageBackgroundResource(String resource, RecycleImageView recycleImageView, ImageConfig imageConfig, int blankBitmapResource) {
		if (recycleImageView == null) {
			MLog.error(TAG, "recycleImageView is null");
			return;
		}
		int id = RuntimeContext.sApplicationContext.getResources().getIdentifier(resource, "drawable", RuntimeContext.sApplicationContext.getPackageName());
		if (id == 0) {
			id = blankBitmapResource;
		}
		BitmapDrawable bitmapDrawable = ImageUtil.getBitmapDrawableFromResource(imageConfig.getImagePrecision().getWidth(),
				imageConfig.getImagePrecision().getHeight(), id);
		recycleImageView.setBackgroundDrawable(bitmapDrawable);
	}

	/**
	 * 读取和解析bitmapResource资源图片
	 * 
	 * @param loadingBitmapResource 待解析的图片资源ID
	 */
	public static BitmapDrawable getBitmapDrawableFromResource(int imageWidth, int imageHeight, int loadingBitmapResource) {
		String key = getCacheKey(String.valueOf(loadingBitmapResource), imageWidth, imageHeight);
		BitmapDrawable loadingBitmapDrawable = ImageLoader.getBitmapFromCache(key);
		// A resource id of zero or below is never decoded, so a cache miss for it returns null.
		if (loadingBitmapDrawable == null && loadingBitmapResource > 0) {
			Bitmap loadingBitmap = ImageUtil.decodeSampledBitmapFromResourceId(RuntimeContext.sApplicationContext, loadingBitmapResource, imageWidth, imageHeight, null);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				loadingBitmapDrawable = new BitmapDrawable(RuntimeContext.sApplicationContext.getResources(), loadingBitmap);
			} else {
				loadingBitmapDrawable = new BitmapDrawable(RuntimeContext.sApplicationContext.getResources(), loadingBitmap);
			}
			// Only a drawable with a decoded bitmap is cached; a drawable wrapping a null bitmap
			// is still returned, and the next call tries to decode again.
			if (loadingBitmap != null) {
				ImageLoader.addBitmapToCache(key, loadingBitmapDrawable);
			}
		}
		return loadingBitmapDrawable;
	}

	/**
	 * 读取和解析bitmapResource资源图片
	 * 
	 * @param loadingBitmapResource 待解析的图片资源ID
	 */
	public static BitmapDrawable getBitmapDrawableFromResource(int loadingBitmapResource, ImageConfig config) {
		// Same flow as the overload above, but the config is passed on, so its transparency
		// setting chooses the pixel format instead of the RGB_565 fallback used when no config is
		// given.
		String key = getCacheKey(String.valueOf(loadingBitmapResource), config.getImagePrecision().getWidth(), config.getImagePrecision().getHeight());
		BitmapDrawable loadingBitmapDrawable = ImageLoader.getBitmapFromCache(key);
		if (loadingBitmapDrawable == null && loadingBitmapResource > 0) {
			Bitmap loadingBitmap = ImageUtil.decodeSampledBitmapFromResourceId(RuntimeContext.sApplicationContext, loadingBitmapResource, config);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				loadingBitmapDrawable = new BitmapDrawable(RuntimeContext.sApplicationContext.getResources(), loadingBitmap);
			} else {
				loadingBitmapDrawable = new BitmapDrawable(RuntimeContext.sApplicationContext.getResources(), loadingBitmap);
			}
			if (loadingBitmap != null) {
				ImageLoader.addBitmapToCache(key, loadingBitmapDrawable);
			}
		}
		return loadingBitmapDrawable;
	}

	/**
	 * 解析图片文件
	 * 
	 * @param pathName 待解析的图片路径
	 * @param config 图片配置
	 */
	public static Bitmap decodeSampledBitmapFile(String pathName, ImageConfig config) {
		return decodeSampledBitmapFile(pathName, config, false);
	}

	/**
	 * When decoding runs out of memory, the error is logged, a collection is requested and bitmap
	 * stays null. Rotation with a null bitmap then fails inside rorateBitmap, which catches it and
	 * hands the null back.
	 */
	public static Bitmap decodeSampledBitmapFile(String pathName, ImageConfig config, boolean needRotate) {
		if (pathName == null || pathName.length() == 0) {
			return null;
		}
		Bitmap bitmap = null;
		try {
		// 首先解析图片的尺寸
			BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config.getImageTransparency().getBitmapConfig();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, and
		// calculateInSampleSize needs those two fields.
		options.inJustDecodeBounds = true;
		YYImageUtils.decodeFile(pathName, options);

		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, config.getImagePrecision().getWidth(), config.getImagePrecision().getHeight());
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;

		bitmap = YYImageUtils.decodeFile(pathName, options);
		} catch (OutOfMemoryError e) {
			MLog.error(TAG, "Decode file oom.");
			System.gc();
		}
		if (needRotate) {
			bitmap = rorateBitmap(pathName, bitmap);
		}
		return bitmap;
	}

	/**
	 * Example: source 4000x3000, target 1000x1000. The ratios round to 3 and 4, and the smaller
	 * one gives 3. Then 12,000,000 / 9 is about 1,333,333, under the cap of 2,000,000, and
	 * isBitmapOverSize(3, 4000, 3000) is false, so the result is 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// A source that fits within both target sides keeps 1, so images are never enlarged.
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			// A ratio can round to 0 when one side is under half its target. For example, height
			// 100 against 300 gives 0 while width 2000 against 1000 gives 2, so the minimum is 0
			// and is raised to 1.
			if (inSampleSize <= 0) {
				inSampleSize = 1;
			}
			final float totalPixels = width * height;
			// Anything more than 2x the requested pixels we'll sample down
			// further.
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			// The sample keeps growing until the pixels left per sampled image are at most twice
			// the requested area and, after isBitmapOverSize's rounding, neither side exceeds
			// 4096.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap || isBitmapOverSize(inSampleSize, width, height)) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Reads the EXIF orientation of the file and draws the bitmap through a matrix built from it.
	 * An orientation not listed below leaves an identity matrix, so the result is unrotated. Any
	 * throwable, such as an unreadable file or a null bitmap, is logged and the input bitmap is
	 * returned as it came.
	 */
	public static Bitmap rorateBitmap(String fileName, Bitmap bitmap) {
		Bitmap bmp = null;
		try {
			ExifInterface exif = new ExifInterface(fileName);
			int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix m = new Matrix();
			int transform = 0;
			switch (exifRotation) {
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				transform = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				transform = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				transform = 270;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				// Mirrored, then turned 270 degrees: together a flip across the diagonal.
				m.setScale(-1, 1);
				transform = 270;
				break;
			}
			m.postRotate(transform);
			// A quarter turn swaps width and height in the result; false turns off filtering while
			// the matrix is applied.
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
		} catch (Throwable e) {
			MLog.error(TAG, "RotateBitmap error");
			return bitmap;
		}
		return bmp;
	}

	/**
	 * Samples above 2 are rounded down to an even number first (3 becomes 2, 5 becomes 4), and
	 * then each side is tested against 4096. Width 9000 at sample 3 is treated as 2, giving 4500,
	 * which is over size; at sample 4 it gives 2250, which is not.
	 */
	public static boolean isBitmapOverSize(int inSampleSize, int width, int height) {
		if (inSampleSize > 2) {
			inSampleSize = 2 * (inSampleSize / 2);
		}
		if (width / inSampleSize > 4096 || height / inSampleSize > 4096) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 计算合适的压缩比率，根据配置中的宽高和res文件夹里面的图片解析出缩放后的图
	 * 
	 * @param config 图片配置，提供目标宽度和高度
	 */
	public static Bitmap decodeSampledBitmapFromResourceId(Context context, int resource, ImageConfig config) {
		return decodeSampledBitmapFromResourceId(context, resource, config.getImagePrecision().getWidth(),
				config.getImagePrecision().getHeight(), config);
	}

	/**
	 * 计算合适的压缩比率，根据传入的宽高和res文件夹里面的图片解析出缩放后的图
	 * 
	 * @param imageWidth 目标宽度
	 * @param imageHeight 目标高度
	 */
	public static Bitmap decodeSampledBitmapFromResourceId(Context context, int resourceId, int imageWidth, int imageHeight, ImageConfig imageConfig) {// 首先解析图片的尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Without a config the decode uses RGB_565, which has no alpha channel.
		options.inPreferredConfig = imageConfig != null ? imageConfig.getImageTransparency().getBitmapConfig() : Bitmap.Config.RGB_565;
		BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, imageWidth, imageHeight);
		options.inJustDecodeBounds = false;
		// Only the full pixel decode is guarded; when it runs out of memory, the method logs,
		// requests a collection and returns null.
		try {
			return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		} catch (OutOfMemoryError e) {
			MLog.error(TAG, "decodeSampledBitmapFromResourceId oom.");
			System.gc();
		}
		return null;
	}

	/**
	 * 计算合适的压缩比率，根据传入的宽高和图片数据解析出缩放后的图
	 * 
	 * @param imageWidth 目标宽度
	 * @param imageHeight 目标高度
	 */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int imageWidth, int imageHeight, Object cache, ImageConfig imageConfig) {
		// 首先解析图片的尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = imageConfig != null ? imageConfig.getImageTransparency().getBitmapConfig() : Bitmap.Config.RGB_565;
		// data must be non-null, since data.length is read with no check.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, imageWidth, imageHeight);
		options.inJustDecodeBounds = false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			addInBitmapOptions(options, cache);
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void addInBitmapOptions(BitmapFactory.Options options, Object cache) {
	}

	/**
	 * 解析图片
	 * 
	 * @param data 待解析的图片数组
	 * @param config 图片配置
	 */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, ImageConfig config) {
		// 首先解析图片的尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = config != null ? config.getImageTransparency().getBitmapConfig() : Bitmap.Config.RGB_565;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// 调用上面定义的方法计算inSampleSize值
		if (config == null) {
			// A null config takes its sampling size from ImageConfig.defaultImageConfig(), while
			// its pixel format has already fallen back to RGB_565 above.
			options.inSampleSize = ImageUtil.calculateInSampleSize(options, ImageConfig.defaultImageConfig().getImagePrecision().getWidth(),
					ImageConfig.defaultImageConfig().getImagePrecision().getHeight());
		} else {
			options.inSampleSize = ImageUtil.calculateInSampleSize(options, config.getImagePrecision().getWidth(), config.getImagePrecision().getHeight());
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Get the size in bytes of a bitmap.
	 * 
	 * @return size in bytes
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		// The condition selects API 13 and up; older platforms get the size as bytes per row times
		// the number of rows.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		}
		// API 12 and below
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * The nine-patch resource is the background while the image loads. A successful load clears
	 * it, and a failed load sets it again. The -1, -1 size arguments are passed to
	 * ImageLoader.loadImage unchanged.
	 */
	public static void loadCorpImageWithNineBg(final RecycleImageView recycleImageView, final String url, final int placeholderNinePngId) {
		if (recycleImageView == null) {
			return;
		}
		recycleImageView.setBackgroundResource(placeholderNinePngId);
		ImageLoader.loadImage(recycleImageView, url, -1, -1, new ImageLoader.ImageLoadListener() {
			@Override
			public void onResourceReady(final Object resource, final boolean immediately, DataSource dataSource) {
				if (recycleImageView != null) {
					recycleImageView.setBackgroundDrawable(null);
					Log.i("BannerLoad", "banner success null");
				}
				Log.i("BannerLoad", "banner success url:" + url);
			}

			@Override
			public void onLoadFailed(Exception e) {
				if (recycleImageView != null) {
					recycleImageView.setBackgroundResource(placeholderNinePngId);
				}
			}

		});
	}

	/**
	 * 是否是网络地址，其他的地址都认为是本地地址. 例如： http://www.a.example/a.jpg file://content/sdcard/a.jpg /sdcard/a.jpg drawable://123
	 */
	public static boolean isHttp(String url) {
		// This is only a prefix test, so "https" URLs count as network addresses, and so does any
		// other string that starts with "http".
		return (!StringUtils.isEmpty(url) && url.startsWith("http"));
	}

	public static boolean isWebPAnim(String url) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		// Both words may appear anywhere in the string and are matched case-sensitively; for
		// example "a.webp?anim=1" is true.
		if (url.contains("webp") && url.contains("anim")) {
			return true;
		}
		return false;
	}

	public static boolean isWebPUrl(String url) {
		return isMatchFileExtension(url, "webp");
	}

	public static boolean isGifUrl(String url){
		return isMatchFileExtension(url,"gif");
	}

	public static boolean isGif(String url) {
		return isGifUrl(url);
	}
	
	public static boolean isPng(String url){
		return isMatchFileExtension(url,"png");
	}
	public static boolean isJpg(String url){
		// The extension is compared ignoring case, so "JPG" and "JPEG" also match.
		return isMatchFileExtension(url,"jpg")||isMatchFileExtension(url,"jpeg");
	}

	public static boolean isHeif(String url){
		return isMatchFileExtension(url,"heic")||isMatchFileExtension(url,"HEIC");
	}

	private static boolean isMatchFileExtension(String url, String extName) {
		String ext = getFileExtensionFromUrl(url);
		return StringUtils.equalsIgnoreCase(extName, ext);
	}

	public static boolean isValidDimensions(final int width, final int height) {
		return isValidDimension(width) && isValidDimension(height);
	}

	public static boolean isValidDimension(final int dimen) {
		// Glide's Target.SIZE_ORIGINAL is accepted along with positive sizes; zero and other
		// negative values are rejected.
		return dimen > 0 || dimen == Target.SIZE_ORIGINAL;
	}

	/**
	 *  检测bitmap是否过大
	 */
	public static int checkBitmapSize(final Bitmap bitmap, final String url) {
		// A return of 0 means either nothing to measure or not measured: null inputs, release
		// builds and recycled bitmaps all give 0.
		if(url == null || bitmap == null) {
			return 0;
		}
		if (RuntimeContext.sIsDebuggable) {
			if(bitmap.isRecycled()) {
				return 0;
			}
			int size = Util.getBitmapByteSize(bitmap);
			// The thresholds are checked from largest to smallest, so each bitmap gets at most one
			// message. For example, 2.5 MiB logs only the 2M line, and only when
			// MLog.isLogLevelBlowInfo() is true.
			if (size > 3 * 1024 * 1024) {
				if (MLog.isLogLevelBlowInfo()) {
					MLog.info("ImageLoader", "bitmap is over 3M, please check! url:" + url);
				}
			} else if (size > 2 * 1024 * 1024) {
				if (MLog.isLogLevelBlowInfo()) {
					MLog.info("ImageLoader", "bitmap is over 2M, please check! url:" + url);
				}
			} else if (size > 1024 * 1024) {
				if (MLog.isLogLevelBlowInfo()) {
					MLog.info("ImageLoader", "bitmap is over 1M, please check! url:" + url);
				}
			}
			return size;
		} else {
			return 0;
		}
	}
	
	
	public static  String  getFileExtensionFromUrl(String url) {
		String extension = "";

		if (!TextUtils.isEmpty(url)) {
			int fragment = url.lastIndexOf('#');
			if (fragment > 0) {
				url = url.substring(0, fragment);
			}

			int query = url.lastIndexOf('?');
			if (query > 0) {
				url = url.substring(0, query);
			}

			int filenamePos = url.lastIndexOf('/');
			String filename = 0 <= filenamePos ? url.substring(filenamePos + 1) : url;

			// if the filename contains special characters, we don't
			// consider it valid for our matching purposes:
			if (!filename.isEmpty() && urlPattern.matcher(filename).matches()) {
				int dotPos = filename.lastIndexOf('.');
				if (0 <= dotPos) {
					extension = filename.substring(dotPos + 1);
				}
			}
		}
		return extension;
	}
}
