/*
 * Formats a request may prefer, each paired with a lowercase name.
 */
package com.yy.base.imageloader

enum class ImgFormat(val format: String) {
	ORGIN("origin"), WEBP("webp"), HEIF("heif")
}
