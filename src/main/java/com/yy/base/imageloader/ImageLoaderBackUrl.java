/*
 * Rewrites image URLs before loading. getBackupUrl swaps a URL between paired regional CDN hosts.
 * urlTransform tidies OSS image-processing parameters: it strips them from non-HTTP sources and
 * unsupported images, collapses duplicates, and appends a WebP format step when the device and
 * image allow it. On the HTTP path, every result then passes through the HTTPS scheme strategy.
 */
package com.yy.base.imageloader;

import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.httptohttpsstrategyimpl.HttpsSchemeTransformStrategy;
import com.yy.base.imageloader.strategy.StrategySelector;
import com.yy.base.imageloader.strategy.StrategyStatus;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.URLUtils;
import com.yy.base.utils.YYImageUtils;

public class ImageLoaderBackUrl {
    /**
     * Marks OSS image-processing parameters; every search, strip and WebP append below keys on
     * this prefix.
     */
    public static final String OSS_PARAM_MATCH_RULE = "?x-oss-process=image";

    public static String getBackupUrl(String url) {
        if (!RuntimeContext.sIsMainProcess) {
            return null;
        }
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String supportUrl = "http://o-sg.imgcdn-a.example";
        String replaceUrl = null;

        if (url.startsWith(supportUrl)) {
            replaceUrl = "http://o-ws-bts-ali-sg.imgcdn-a.example";
            // replaceFirst treats the prefix as a regular expression, but the URL starts with this
            // exact text, so the first match is at position 0 and only the host part is swapped.
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        supportUrl = "https://o-sg.imgcdn-a.example";
        if (!RuntimeContext.sIsDebuggable
                && url.startsWith(supportUrl)) {
            replaceUrl = "https://o-ws-bts-ali-sg.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        supportUrl = "http://o-id.imgcdn-a.example";
        if (url.startsWith(supportUrl)) {
            replaceUrl = "http://o-ws-bts-ali-id.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        supportUrl = "https://o-id.imgcdn-a.example";
        if (!RuntimeContext.sIsDebuggable
                && url.startsWith(supportUrl)) {
            replaceUrl = "https://o-ws-bts-ali-id.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        // Debuggable builds stop here. They get no HTTPS rules and no reverse rules, and any URL
        // not matched above yields null.
        if (RuntimeContext.sIsDebuggable) {
            return null;
        }

        supportUrl = "http://o-ws-bts-ali-sg.imgcdn-a.example";
        if (url.startsWith(supportUrl)) {
            replaceUrl = "http://o-sg.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        supportUrl = "https://o-ws-bts-ali-sg.imgcdn-a.example";
        if (url.startsWith(supportUrl)) {
            replaceUrl = "https://o-sg.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        supportUrl = "http://o-ws-bts-ali-id.imgcdn-a.example";
        if (url.startsWith(supportUrl)) {
            replaceUrl = "http://o-id.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }

        supportUrl = "https://o-ws-bts-ali-id.imgcdn-a.example";
        if (url.startsWith(supportUrl)) {
            replaceUrl = "https://o-id.imgcdn-a.example";
            return url.replaceFirst(supportUrl, replaceUrl);
        }
        // In release builds, a URL on none of the listed hosts comes back unchanged rather than
        // null.
        return url;
    }

    /**
     * 去除oss图片格式化参数
     */
    private static String removeOssFormat(String originalUrl, String processInfo) {

        // Returns null for text that starts with the literal null or with the marker, with or
        // without a leading slash. Otherwise it cuts from the first marker, so
        // a.jpg?x-oss-process=image/resize,w_50 becomes a.jpg.
        if (!originalUrl.startsWith("null") &&
                !originalUrl.startsWith(processInfo) &&
                !originalUrl.startsWith("/" + processInfo)) {
            int index = originalUrl.indexOf(processInfo);
            if (index > 0) {
                originalUrl = originalUrl.substring(0, index);
            }
            return originalUrl;
        }
        return null;
    }

    private static boolean isHttpRequest(String url) {
        return StringUtils.isNotEmpty(url) && url.startsWith("http");
    }


    private static int containOssParamLastIndex(String url, String processInfo) {

        if (StringUtils.isNotEmpty(url)) {
            return url.lastIndexOf(processInfo);
        }
        return -1;
    }

    private static String removeDuplicatedOssParam(String url, String processInfo) {

        int startIndex;
        int endIndex;
        endIndex = containOssParamLastIndex(url, processInfo);

        // Acts only when the marker appears twice or more, away from index 0. It keeps the text
        // before the first marker plus the last marker onward:
        // a.jpg?x-oss-process=image/crop?x-oss-process=image/resize becomes
        // a.jpg?x-oss-process=image/resize. A single marker leaves the URL unchanged.
        if (endIndex > 0) {
            startIndex = url.indexOf(processInfo);
            if (startIndex != endIndex) {
                if (startIndex > 0) {
                    String endOssString = url.substring(endIndex);
                    url = url.substring(0, startIndex);
                    url += endOssString;
                }
            }
        }
        return url;
    }

    private static boolean canTransformToWebP(String url) {

        // All three checks must pass: device WebP support per YYImageUtils, an OSS processing
        // host, and a JPG or PNG image.
        if (YYImageUtils.canUseWebp() && isOssImageProcessHost(url) && supportImageFormat(url)) {
            return true;
        }
        return false;
    }

    /**
     * 是oss图片处理域名
     */
    private static boolean isOssImageProcessHost(String imageUrl) {
        // Each of these checks needs an http or https URL whose host starts with o- and whose text
        // contains the given CDN domain.
        if ((imageUrl.startsWith("http://o-") || imageUrl.startsWith("https://o-")) && imageUrl.contains(".imgcdn-a.example")) {
            return true;
        }

        if ((imageUrl.startsWith("http://o-") || imageUrl.startsWith("https://o-")) && imageUrl.contains(".imgcdn-b.example")) {
            return true;
        }

        if ((imageUrl.startsWith("http://o-") || imageUrl.startsWith("https://o-")) && imageUrl.contains(".imgcdn-c.example")) {
            return true;
        }
        if ((imageUrl.startsWith("http://o-") || imageUrl.startsWith("https://o-")) && imageUrl.contains(".imgcdn-d.example")) {
            return true;
        }

        boolean result = imageUrl.startsWith("http://media.imgcdn-e.example/") ||
                imageUrl.startsWith("https://media.imgcdn-e.example/") ||
                imageUrl.startsWith("http://media-yd.imgcdn-e.example/") ||
                imageUrl.startsWith("https://media-yd.imgcdn-e.example/");

        if (result) {
            return true;
        }

        // Only plain http passes this last rule.
        if (imageUrl.startsWith("http://o-") && URLUtils.isOurHostByUrl(imageUrl)) {
            return true;
        }

        return false;
    }


    private static String transformWebPUrl(String url) {
        int index = containOssParamLastIndex(url, OSS_PARAM_MATCH_RULE);
        // Without a marker, a new processing parameter is started. With one, the format step is
        // chained on with a slash unless WebP is already requested:
        // a.jpg?x-oss-process=image/resize,w_50 becomes
        // a.jpg?x-oss-process=image/resize,w_50/format,webp.
        if (index < 0) {
            //不存在oss处理参数
            url += "?x-oss-process=image/format,webp";
        } else {
            //已经存在oss处理参数
            if (!url.contains("format,webp"))
                url += "/format,webp";
        }
        return url;
    }


    /**
     * 如果不是gif原样返回
     */
    private static String transformWebPForGifUrl(String url) {
        // Same append as transformWebPUrl, but only for URLs that ImageUtil detects as GIF.
        if (ImageUtil.isGif(url)) {
            int index = containOssParamLastIndex(url, OSS_PARAM_MATCH_RULE);
            if (index < 0) {
                url += "?x-oss-process=image/format,webp";
            } else {
                if (!url.contains("format,webp"))
                    url += "/format,webp";
            }
        }
        return url;
    }


    public static String urlTransform(RecycleImageView target, String rawUrl) {

        if (StringUtils.isEmpty(rawUrl)) {
            return rawUrl;
        }

        // Non-HTTP sources such as local paths lose their OSS parameters, and removeOssFormat may
        // return null for them.
        if (!isHttpRequest(rawUrl)) {
            rawUrl = removeOssFormat(rawUrl, OSS_PARAM_MATCH_RULE);
            return rawUrl;
        }

        // Duplicates are collapsed first, so the checks below see at most one marker.
        rawUrl = removeDuplicatedOssParam(rawUrl, OSS_PARAM_MATCH_RULE);

        // A null target counts as opting in to automatic WebP conversion.
        if (target == null || target.autoTransforToWebp()) {
            if (canTransformToWebP(rawUrl)) {
                rawUrl = transformWebPUrl(rawUrl);
            } else {
                // When conversion is not allowed, recognised OSS images keep their parameters and
                // only GIFs are switched to WebP. Anything else has its OSS parameters stripped.
                // Views that opt out follow the same fallback below.
                if (isOssImageProcessHost(rawUrl) && (supportImageFormat(rawUrl) || ImageUtil.isWebPUrl(rawUrl) || ImageUtil.isGif(rawUrl))) {
                    if (ImageUtil.isGif(rawUrl)) {
                        rawUrl = transformWebPForGifUrl(rawUrl);
                    }
                } else {
                    rawUrl = removeOssFormat(rawUrl, OSS_PARAM_MATCH_RULE);
                }
            }
        } else {
            if (isOssImageProcessHost(rawUrl) && (supportImageFormat(rawUrl) || ImageUtil.isWebPUrl(rawUrl) || ImageUtil.isGif(rawUrl))) {
                if (ImageUtil.isGif(rawUrl)) {
                    rawUrl = transformWebPForGifUrl(rawUrl);
                }
            } else {
                rawUrl = removeOssFormat(rawUrl, OSS_PARAM_MATCH_RULE);
            }
        }

        // Runs last, on every HTTP URL, whichever branch was taken.
        rawUrl = StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class).strategySelectorResult(StrategyStatus.FINAL, rawUrl);

        return rawUrl;

    }


    /**
     * 是否支持格式
     */
    private static boolean supportImageFormat(String url) {
        // Only JPG and PNG qualify for WebP conversion; the callers handle WebP and GIF
        // separately.
        return ImageUtil.isJpg(url) || ImageUtil.isPng(url);
    }


}
