/*
 * Renders an Android view tree as text, one line per view. printViewHierarchy walks it
 * breadth-first with a queue and labels each view with a dash-joined path of child indices.
 * printViewLayer recurses depth-first and indents two spaces per level. Both stop descending at a
 * depth limit, counting the root as 0.
 */
package com.yy.base.utils.printview

import android.view.View
import android.view.ViewGroup
import java.util.Deque
import java.util.LinkedList

object PrintViewUtils {

    @JvmStatic
    fun printViewHierarchy(root: View, maxDepth: Int): String {
        val viewDeque: Deque<ViewBean> = LinkedList()
        val topBean = ViewBean(0, "0", root)
        // Children go to the tail and poll takes from the head, so views come out level by level;
        // the root's second child's third child gets serial "0-1-2".
        viewDeque.push(topBean)

        val result = StringBuilder()
        while (!viewDeque.isEmpty()) {
            val parentBean = viewDeque.poll()
            result.append(parentBean.toString()).append("\n")

            // With maxDepth 0 only the root is printed.
            if (parentBean.view is ViewGroup && parentBean.depth < maxDepth) {
                val parent = parentBean.view
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    viewDeque.addLast(ViewBean(parentBean.depth + 1, parentBean.serial + "-" + i, child))
                }
            }
        }
        return result.toString()
    }

    /**
     * @param maxDepth View的Hierarchy最大深度，根节点为0
     */
    @JvmStatic
    @JvmOverloads
    fun printViewLayer(root: View?, maxDepth: Int = Int.MAX_VALUE): String {
        val output = StringBuilder()
        printViewLayer(root, maxDepth, 0, output)
        return output.toString()
    }

    private fun printViewLayer(root: View?, maxDepth: Int, currentDepth: Int, outputString: StringBuilder) {
        // maxDepth drops by one per level, so at 0 this view prints but its children return at
        // once.
        if (maxDepth < 0 || root == null) {
            return
        }
        repeat(currentDepth) {
            outputString.append("  ")
        }
        // getResourceEntryName throws when the id has no resource entry, so such views print null.
        outputString.append("- ").append(root.javaClass.simpleName)
            .append(" - hashCode:").append(root.hashCode())
            .append(" - id: ").append(runCatching { root.resources.getResourceEntryName(root.id) }.getOrNull())
            .append(" - layoutLeft:").append(root.left)
            .append(" - layoutTop:").append(root.top)
            .append(" - layoutRight:").append(root.right)
            .append(" - layoutBottom:").append(root.bottom)
            .append(" - width:").append(root.width)
            .append(" - height:").append(root.height)
            .append(" - visible:").append(root.visibility)
            .append(" - alpha:").append(root.alpha)
            .append('\n')
        if (root !is ViewGroup) {
            return
        }
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            printViewLayer(child, maxDepth - 1, currentDepth + 1, outputString)
        }
    }
}
