/*
 * Null-tolerant checks: null counts as empty, and eq treats two nulls as equal but null versus
 * non-null as unequal.
 */
package com.yy.base.utils;

import java.util.Collection;

public class FP {

    public static boolean empty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean empty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
