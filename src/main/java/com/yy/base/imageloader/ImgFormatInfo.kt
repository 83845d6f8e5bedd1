/*
 * Request input with width and height defaulting to -1; HEIF handling may rewrite originUrl.
 */
package com.yy.base.imageloader

class ImgFormatInfo @JvmOverloads constructor(var originUrl: String,
	val width: Int = -1,
	val height: Int = -1,
	var prioritFormat: ImgFormat = ImgFormat.WEBP,
)
