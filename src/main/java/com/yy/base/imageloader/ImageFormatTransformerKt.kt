/*
 * Helpers for rewriting a Uri path and for a lower-bound search over sorted sizes.
 */
@file:JvmName("ImageFormatTransformerKt")

package com.yy.base.imageloader

import android.net.Uri

// 二分查找 target 在有序列表中的插入位置，列表为空时返回 -1
private fun searchInsert(sizeList: List<Int>, target: Int): Int {
    if (sizeList.isEmpty()) return -1
    var left = 0
    var right: Int = sizeList.size
    while (left < right) {
        // Parses as (right - left) shr 1, which halves the gap without overflow.
        val mid = left + (right - left shr 1)
        if (sizeList[mid] < target) {
            left = mid + 1
        } else {
            right = mid
        }
    }
    // Gives the first index whose value is at least target: with [100, 200, 300], target 250 gives
    // 2 and target 350 gives 3.
    return right
}

//重新构建url
fun Uri.resetPath(newPaths: List<String>): String {
    // Scheme, authority, query and fragment are kept; only the path is replaced.
    val builder: Uri.Builder = this.buildUpon()
    // 设置一个空的路径，清除原来的路径值
    builder.path("")
    // 遍历新的路径列表，将每个路径段追加到 Uri.Builder 中
    for (path in newPaths) {
        builder.appendPath(path)
    }
    // 构建新的 Uri
    val newUri = builder.build()

    return newUri.toString()
}
