package com.yy.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class YYImageUtils {
    private static final String OSS_PROCESS = "?x-oss-process=image";

    /** Lossless and transparent WebP decode from Android 4.3 on. */
    public static boolean canUseWebp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean isHttpRequest(String url) {
        return StringUtils.isNotEmpty(url) && url.startsWith("http");
    }

    /**
     * The OSS resize suffix for an image of our CDN shown in the view, sized to the view (its laid
     * out size, else its fixed layout size). "" when the url is not ours, already has a query,
     * or the view's size is not known yet.
     */
    public static String getThumb(View view, boolean webp, String url) {
        if (view == null || !isHttpRequest(url) || url.contains("?") || !URLUtils.isOurHostByUrl(url)) {
            return "";
        }
        int w = view.getWidth();
        int h = view.getHeight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if ((w <= 0 || h <= 0) && lp != null) {
            w = lp.width;
            h = lp.height;
        }
        if (w <= 0 || h <= 0) {
            return "";
        }
        return getThumbnailPostfixPx(w, h, webp);
    }

    /**
     * "?x-oss-process=image/resize,m_lfit,w_W,h_H", without a side that is not positive, plus
     * "/format,webp" when webp is asked for. Neither side known: only the WebP step, or "".
     */
    public static String getThumbnailPostfixPx(int width, int height, boolean webp) {
        StringBuilder sb = new StringBuilder();
        if (width > 0 || height > 0) {
            sb.append("/resize,m_lfit");
            if (width > 0) {
                sb.append(",w_").append(width);
            }
            if (height > 0) {
                sb.append(",h_").append(height);
            }
        }
        if (webp) {
            sb.append("/format,webp");
        }
        return sb.length() == 0 ? "" : OSS_PROCESS + sb;
    }
}
