/*
 * Lowers the quality of webp-processed image URLs on slow networks. On 2g or 3g it inserts
 * "/quality,Q_50" or "/quality,Q_75" right after the first "format,webp"; other networks, and URLs
 * without that marker, come back unchanged.
 */
package com.yy.base.imageloader

import com.yy.base.env.RuntimeContext
import com.yy.base.utils.network.NetworkUtils

object ImageQualityTransformer {

    private const val WEBP_URL = "format,webp"

    private fun getQualityByNetworkType(network: String): Int {
        return when (network) {
            "2g" -> 50
            "3g" -> 75
            else -> 100
        }
    }

    fun getUrlWithQuality(url: String): String {
        if (!url.contains(WEBP_URL)) {
            return url
        }
        val network = NetworkUtils.getNetworkName(RuntimeContext.sApplicationContext)
        val quality = getQualityByNetworkType(network)
        if (quality == 100) {
            return url
        }

        return StringBuilder(url).insert(url.indexOf(WEBP_URL) + WEBP_URL.length,
                "/quality,Q_$quality").toString()
    }
}
