package com.yy.base.utils.printview

import android.view.View

/**
 * One view of a printed hierarchy: its depth (root 0), its serial (the path of child indices from
 * the root, e.g. "0-2-1") and the view. toString gives the line printed for it.
 */
class ViewBean(val depth: Int, val serial: String, val view: View) {
    override fun toString(): String =
        "  ".repeat(depth) + serial + " " + view.javaClass.simpleName +
            " [" + view.left + "," + view.top + "," + view.right + "," + view.bottom + "]" +
            " visibility:" + view.visibility
}
