/*
 * Builds the URL that is actually requested for an image by adding a format and size suffix to its
 * originUrl. getRealRequestUrl calls getUrlSuffix, which gives the webp thumbnail suffix. For HEIF
 * it first checks that the path holds heif, then v1, then a size list with an entry within
 * levelSwing of the longer side. If that passes, getHeifUrlSuffix strips those three segments from
 * the passed object's originUrl and returns "_heif_<size>"; otherwise the webp suffix is used.
 * getRealRequestUrl reads originUrl only after the suffix is built, so it joins the stripped URL.
 */
package com.yy.base.imageloader

import android.net.Uri
import android.text.TextUtils
import com.yy.base.utils.FP
import com.yy.base.utils.YYImageUtils
import kotlin.math.abs
import kotlin.math.max

object ImageFormatTransformer {
    /**
     * @return url 中带有受支持版本的 heif 信息，且长边尺寸落在支持的尺寸范围内时返回 true
     */
    private fun isHeifSupport(imgFormatInfo: ImgFormatInfo): Boolean {
        val originUrl = imgFormatInfo.originUrl
        val oldUri = Uri.parse(originUrl)
        val pathList: List<String> = oldUri.pathSegments
        if (FP.empty(pathList)) return false
        //判断是否有heif
        if (!pathList.contains(HEIF)) return false
        // The segment after "heif" is the protocol version; null if "heif" is the last segment.
        val heifPath = pathList.getOrNull(pathList.indexOf(HEIF) + 1)
        if (heifPath != PROTOCOL_VERSION) return false //版本号不支持，继续使用原逻辑
        // 判断长边尺寸是否在支持的尺寸范围内
        val longSideSize = getLongSideSize(imgFormatInfo)
        val supportSizeList = getSupportSizeList(imgFormatInfo)
        // Empty when the size list segment is missing or not numbers.
        if (supportSizeList.isEmpty()) return false
        supportSizeList.forEach {
            // For example, width 800 and height 600 with segments heif, v1, 480x790 give a long
            // side of 800, and |790 - 800| = 10 <= 10, so HEIF is used.
            if (abs(it - longSideSize) <= levelSwing) return true
        }
        return false
    }

    private fun getWebpUrlSuffix(imgFormatInfo: ImgFormatInfo): String {
        return YYImageUtils.getThumbnailPostfixPx(imgFormatInfo.width, imgFormatInfo.height, true)
    }


    private fun getHeifUrlSuffix(imgFormatInfo: ImgFormatInfo): String {
        val originUrl = imgFormatInfo.originUrl
        val oldUri = Uri.parse(originUrl)
        //长边尺寸
        val longSize = getLongSideSize(imgFormatInfo)
        // 支持热加载的尺寸数组
        val supportSizeList = getSupportSizeList(imgFormatInfo)
        //此处必须保证原始 url中必须要有heif
        val indexOfHeif = oldUri.pathSegments.indexOf(HEIF)
        val resultList = oldUri.pathSegments.toMutableList()
        // Clearing this subList view removes heif, the version and the size list from resultList.
        // isHeifSupport has already shown that both following segments exist, so the range is in
        // bounds.
        val subList = resultList.subList(indexOfHeif, indexOfHeif + 3)
        subList.clear()
        val newUrl = oldUri.resetPath(resultList)
        // Writes the stripped URL back into the caller's object, so a second call on the same
        // object no longer finds heif and falls back to the webp suffix.
        imgFormatInfo.originUrl = newUrl
        var suffixSize = 0
        // Keeps the last size in list order that is within levelSwing, not necessarily the closest
        // one.
        supportSizeList.forEach {
            if (abs(it - longSize) <= levelSwing) {
                suffixSize = it
            }
        }
        return "_${HEIF}_$suffixSize"
    }

    private fun getSupportSizeList(imgFormatInfo: ImgFormatInfo): List<Int> {
        val originUrl = imgFormatInfo.originUrl
        val oldUri = Uri.parse(originUrl)
        // 支持热加载的尺寸数组
        val supportSizeString = oldUri.pathSegments.getOrNull(oldUri.pathSegments.indexOf(HEIF) + 2) ?: return emptyList()
        val split = supportSizeString.split(SIZE_DIVIDER)
        // This return leaves getSupportSizeList, so a single non-numeric entry such as "abc" makes
        // the whole list empty.
        return split.map { it.toIntOrNull() ?: return emptyList() }
    }

    private fun getLongSideSize(imgFormatInfo: ImgFormatInfo): Int {
        val width = imgFormatInfo.width
        val height = imgFormatInfo.height
        return max(width, height)
    }

    /**
     * 检查图片原始格式，根据实际情况返回需要加载的格式
     */
    private fun getUrlSuffix(imgFormatInfo: ImgFormatInfo): String {
        return when (imgFormatInfo.prioritFormat) {
            ImgFormat.WEBP -> {
                getWebpUrlSuffix(imgFormatInfo)
            }
            ImgFormat.HEIF -> {
                if (isHeifSupport(imgFormatInfo)) getHeifUrlSuffix(imgFormatInfo) else getWebpUrlSuffix(
                    imgFormatInfo
                )
            }
            else -> ""
        }
    }

    @JvmStatic
    fun getRealRequestUrl(imgFormatInfo: ImgFormatInfo): String {
        val urlSuffix = getUrlSuffix(imgFormatInfo)
        return if (TextUtils.isEmpty(urlSuffix)) imgFormatInfo.originUrl else "${imgFormatInfo.originUrl}$urlSuffix"
    }

    private const val SIZE_DIVIDER = "x"

    //图片后缀尺寸的误差值，尺寸在这个范围之内可以用同一张图
    val levelSwing = 10
    const val HEIF = "heif"
    const val PROTOCOL_VERSION = "v1"
}
